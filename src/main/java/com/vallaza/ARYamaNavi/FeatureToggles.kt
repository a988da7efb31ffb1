/*
 * Exposes one flag, isEnabled, whose getter always returns true.
 */
package com.vallaza.ARYamaNavi

abstract class FeatureToggles {
    companion object {
        val isEnabled: Boolean
            get() = true
    }
}
