package com.vallaza.ARYamaNavi

import a3.G_2
import a3.V_2
import a3.g_2

suspend fun ARYamaNaviFragment.photoRenderCoroutine(
    scope: G_2,
    save: Boolean,
) {
    DebugLog.logWarning("PhotoRender: photo disp cpp")

    // Runs processPhotoCoroutine in the given scope, save flag unchanged.
    val job = g_2.b(scope, V_2.b()) {
        processPhotoCoroutine(save)
    }
    DebugLog.logWarning("PhotoRender: camera task wait")
    job.A0()

    DebugLog.logWarning("PhotoRender: photo output")
}
