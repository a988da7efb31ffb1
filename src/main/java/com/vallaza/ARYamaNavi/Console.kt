/*
 * Buffers debug text and shows it in the activity's llLog view on flush; with isDebugMode fixed
 * false, both calls return at once.
 */
package com.vallaza.ARYamaNavi

import android.widget.TextView

class Console {
    companion object {
        private val isDebugMode = false
        private var logs = " "

        @JvmStatic
        fun log(text: String) {
            if(!isDebugMode)return

            logs += "$text\n"
        }

        @JvmStatic
        fun flush() {
            if(!isDebugMode)return
            if(logs=="")return

            val view = ARYamaNaviActivity.instance.findViewById<TextView>(R.id.llLog)
            view?.text = "DEBUG MODE\n$logs"
            view?.visibility = TextView.VISIBLE
            // Emptied so the next flush shows only new lines.
            logs = ""
        }

        @JvmStatic
        fun createTexture(text: String) {
        }
    }
}
