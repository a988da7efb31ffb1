package com.vallaza.ARYamaNavi

/**
 * A preference that can write its XML default back to storage (settings reset).
 */
interface Committable {
    fun commit()
}
