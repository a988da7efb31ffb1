/*
 * Runs processPhotoCoroutine on the IO dispatcher in the given scope and suspends until it
 * finishes, logging each stage.
 */
package com.vallaza.ARYamaNavi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun ARYamaNaviFragment.photoRenderCoroutine(
    scope: CoroutineScope,
    save: Boolean,
) {
    DebugLog.logWarning("PhotoRender: photo disp cpp")

    val job = scope.async(Dispatchers.IO) {
        processPhotoCoroutine(save)
    }
    DebugLog.logWarning("PhotoRender: camera task wait")
    // await rethrows any failure from processPhotoCoroutine to the caller.
    job.await()

    DebugLog.logWarning("PhotoRender: photo output")
}
