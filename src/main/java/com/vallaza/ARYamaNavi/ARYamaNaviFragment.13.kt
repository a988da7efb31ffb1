package com.vallaza.ARYamaNavi

import math.Quaternion
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.SizeF
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

class ARYamaNaviFragment : Fragment() {

    class PointOffset(x:Float,y:Float,dx:Float,dy:Float){
        val point = PointF(x, y)
        var offset = FloatPair(dx, dy)
    }

    /**
     * Every helper here reads instance, so it must be assigned before any of them is called, or
     * the lateinit access throws.
     */
    companion object NaviHelper {
        lateinit var instance: ARYamaNaviFragment
        var cameraPhotoBmp: Bitmap? = null
        private var qx: Quaternion = Quaternion()
        var devicerot = 0;
        private var scissorsize: SizeF = SizeF(1f,1f)
        var makerNote1: String = ""
        fun showDetail(name:String, latitude: Long, longitude: Long) {
            instance.changeFragment(
                ExListFragment(name,latitude,longitude),
                "DETAIL",
                true
            )
        }

        fun showFader() {
            val viroFader = instance.binding.fader
            viroFader.clearAnimation()
            viroFader.alpha = 1.0f
            viroFader.visibility = View.VISIBLE
        }

        fun logMemory() {
            val freeMemory = instance.availableMemory
            // Integer division by 1048576 (1024 × 1024) converts bytes to whole megabytes and
            // drops the remainder, so 3,670,016 bytes logs as 3 MB.
            val free = freeMemory.availMem / 1048576.toLong()
            val message = "Memory Check " + free + " MB  " + freeMemory.lowMemory.toString()
            FirebaseCrashlytics.getInstance().log(message)
        }

        fun hideFader() {
            val viroFader = instance.binding.fader
            // When the overlay is already gone, no fade is launched.
            if(viroFader.visibility != View.GONE)
                instance.scope.launch(Dispatchers.Main) {
                    // Fade the overlay out, then remove it from the layout
                    viroFader.animate().alpha(0f).withEndAction { viroFader.visibility = View.GONE }
                }
        }
        private fun isDoubleWidth(): Boolean {
            // cameraPhotoBmp must be set before this is called. It is true only for an exact 2:1
            // bitmap, such as 4096 × 2048.
            return cameraPhotoBmp!!.width == cameraPhotoBmp!!.height * 2
        }

        fun checkString(str:String){
            // The argument is not used.
        }

        fun setProjection(w:Float,x:Float, y:Float, z:Float){
            // The w argument comes first here but is passed last to Quaternion.
            qx = Quaternion(x,y,z,w)
        }

        fun setScissorSize2(w: Float, h :Float) {
            scissorsize = SizeF(w,h)
        }

    }

    enum class FilterType { kDensityFilter, kElevationFilter, kDistanceFilter, kTimeSlider, kResetFilter, kOpenList, kOtherFilter, kAdjustFieldOfView, kAdjustARDelay, kCalibrateGyro, kAdjustCompass }

    @Serializable
    data class JsonData(val result: JsonResult)

    @Serializable
    data class JsonGeometry(val location: JsonLocation)

    @Serializable
    data class JsonLocation(val lat: Double, val lng: Double)

    @Serializable
    data class JsonResult(val geometry: JsonGeometry)

}
