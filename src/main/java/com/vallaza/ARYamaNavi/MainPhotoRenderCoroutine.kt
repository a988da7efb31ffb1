/*
 * Stores a bitmap rendered from the main surface in mainPhotoBmp, or null when the binding is
 * gone.
 */
package com.vallaza.ARYamaNavi

suspend fun ARYamaNaviFragment.mainPhotoRender() {
    mainPhotoBmp = _binding?.mainSurface?.photoRender()
    DebugLog.logWarning("PhotoRender: photo output")
}
