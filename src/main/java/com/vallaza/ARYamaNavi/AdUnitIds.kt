/*
 * Returns one fixed ad unit id string from a single function.
 */
package com.vallaza.ARYamaNavi

object AdUnitIds {
    fun appOpenAdUnitId(): String {
        return "ca-app-pub-0000000000000000/0000000000"
    }
}
