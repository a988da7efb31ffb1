/*
 * Only logs a warning that a PhotoRender pause timed out.
 */
package com.vallaza.ARYamaNavi

internal class PauseTimeoutRunnable : Runnable {
    override fun run() {
        DebugLog.logWarning("PhotoRender: pause timeout");
    }
}
