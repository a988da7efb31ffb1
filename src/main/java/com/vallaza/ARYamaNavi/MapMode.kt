/*
 * Enum of the three map modes kBirdView, kReverseView and kFreeView.
 */
package com.vallaza.ARYamaNavi

enum class MapMode {
    kBirdView,
    kReverseView,
    kFreeView
}
