/*
 * Draws terrain-data areas as rectangles on a Google map and lets the user download or delete the
 * data for each one. The companion object holds a shared list of areas filled through
 * setTerrainData, and confirmDialog can open this fragment over the activity. onMapReady turns
 * each area's tile bounds into a clickable polygon with a hidden marker. Tapping a polygon selects
 * it, and the marker or right button then calls didTapMarker, which either starts readUrl in a
 * coroutine or calls removeResource. An area's loaded value moves between 0 (unloaded), 1
 * (loading) and 2 (loaded), and setTerrainLoadedCpp reports the 0 and 2 states to native code. UI
 * changes from these paths are posted to the main looper and go through _binding?., so they do
 * nothing once the view is gone.
 */
package com.vallaza.ARYamaNavi

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import app.binding.FragmentHostBinding
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.vallaza.ARYamaNavi.DebugLog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.tanh

class TerrainDataMapFragment : PopupFragment(), OnMapReadyCallback {

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws if read while it is null.
     */
    private var _binding: FragmentHostBinding? = null
    private val binding get() = _binding!!

    /**
     * The area last selected by a polygon tap. The right button acts on it, and readUrl writes
     * download progress into the label only while it still equals the downloading area.
     */
    private var selectedData: TerrainData? = null
    // 選択ポリゴンの点滅アニメーション
    private var selectAnimation: ObjectAnimator? = null

    /**
     * Set in onMapReady; every polygon and marker is added through it.
     */
    private var mMap: GoogleMap? = null

    /**
     * Renders a vector drawable at its intrinsic size into an ARGB bitmap so it can be used as a
     * marker icon; the !! throws if the resource cannot be loaded.
     */
    private fun Context.bitmapDescriptorFromVector(@DrawableRes vectorResId: Int): BitmapDescriptor {
        return ContextCompat.getDrawable(this, vectorResId)!!.run {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /**
     * Works as a toggle: any nonzero loaded state (loading or loaded) is undone through
     * removeResource, which also cancels a running request, and only an unloaded area starts a
     * download. In both cases the selection marker and the blink are cleared first.
     */
    private fun didTapMarker(area: TerrainData) {
        area.marker?.isVisible = false
        selectAnimation?.cancel()
        selectAnimation = null
        if (area.loaded != 0) {
            // ロード中やロード済みの場合はリソース削除
            removeResource(area)
        } else {
            // load
            area.loaded = 1
            // loaded is set to 1 before the coroutine starts, so a second tap during the download
            // goes to removeResource instead of starting another download.
            Handler(Looper.getMainLooper()).post {
                _binding?.labelText?.text = resources.getString(R.string.cancelDownload)
                _binding?.rightButton?.text = resources.getString(R.string.cancelload)
            }
            // The Job is kept on the area so that removeResource can cancel it. The path is
            // relative, and readUrl adds the maps base URL in front of it.
            area.request = ARYama.instance.launch {
                val fName = "/GeoData/mapB/maps/${area.name}.maps"
                readUrl(area, fName)
            }
        }
    }

    /**
     * Receives the whole downloaded archive from readUrl, marks the area loaded, and unpacks the
     * archive's entries into files under dataPath/name.
     */
    private fun loadedResource(area: TerrainData, bytes: ByteArray) {
        // ダウンロード完了した
        area.loaded = 2
        // Native code is told the new state before any file is written.
        setTerrainLoadedCpp(area.name, 2)
        area.request = null
        setPolyColor(area)
        Handler(Looper.getMainLooper()).post {
            area.marker?.isVisible = false
            selectAnimation?.cancel()
            selectAnimation = null
            _binding?.labelText?.visibility = View.INVISIBLE
            _binding?.rightButton?.visibility = View.INVISIBLE
        }
        // Earlier files for the area are deleted first, so no entries from a previous download
        // remain mixed with the new ones.
        val areaPath = "${ARYama.dataPath}/${area.name}"
        val areaDir = File(areaPath)
        if (areaDir.exists()) {
            areaDir.deleteRecursively()
        }
        // 8-byte header, then repeated entries: id and size (little endian ints) followed by the data
        var i = 0
        val len = bytes.size
        // Only the first 4 header bytes are read as the map number, and i += 8 skips the rest. An
        // archive shorter than 4 bytes makes wrap throw, and readUrl handles that as a failed
        // download.
        val byteBuffer = ByteBuffer.wrap(bytes, i, 4)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val mapnum = byteBuffer.getInt()
        i += 8
        // Only an archive whose first int is 10 is unpacked; for any other value nothing is
        // written under areaPath.
        if (mapnum == 10) {
            val mapPath = "$areaPath/$mapnum"
            while (i < len) {
                // Each entry needs a full 8-byte id and size header. For example, 5 bytes left
                // over after the last entry cause a throw, which reaches readUrl's generic catch.
                if (len - i < 8) {
                    throw IndexOutOfBoundsException("Truncated entry header at $i")
                }
                val header = ByteBuffer.wrap(bytes, i, 8)
                header.order(ByteOrder.LITTLE_ENDIAN)
                val entryId = header.int
                // Files are grouped 1024 ids per directory: entryId 5000 gives groupId 4 and is written to
                // "<name>/10/4/5000.map".
                val groupId = entryId / 1024
                val size = header.int
                i += 8
                // The size must fit in what remains after the header. With len 100 and i 20, a
                // size of 80 writes the final entry exactly, while 81 throws.
                if (size < 0 || size > len - i) {
                    throw IndexOutOfBoundsException("Invalid entry size $size at $i")
                }
                val groupPath = "$mapPath/$groupId"
                val groupDir = File(groupPath)
                if (!groupDir.exists()) {
                    groupDir.mkdirs()
                }
                val filePath = "$groupPath/$entryId.map"
                val file = File(filePath)
                // use closes the stream even if write throws, and an existing file with the same
                // id is overwritten.
                FileOutputStream(file).use { fos -> fos.write(bytes, i, size) }
                i += size
            }
            // The empty "exist" file is created only after the loop ends without a throw, so it is
            // absent after a truncated or invalid archive.
            val existFile = File("$mapPath/exist")
            existFile.createNewFile()
        }
    }

    /**
     * Resets the area to unloaded, cancels its request and deletes its files. It is called from a
     * tap on a loading or loaded area and from readUrl's failure paths.
     */
    private fun removeResource(area: TerrainData) {
        area.loaded = 0
        setTerrainLoadedCpp(area.name, 0)
        setPolyColor(area)
        Handler(Looper.getMainLooper()).post {
            area.marker?.isVisible = false
            selectAnimation?.cancel()
            selectAnimation = null
            _binding?.labelText?.visibility = View.INVISIBLE
            _binding?.rightButton?.visibility = View.INVISIBLE
        }
        // If the download is suspended at a cancellable point, readUrl then sees a
        // CancellationException and rethrows it, so its failure path does not run.
        area.request?.cancel(CancellationException())
        area.request = null
        // 関連データ削除
        val areaPath = "${ARYama.dataPath}/${area.name}"
        val areaDir = File(areaPath)
        if (areaDir.exists()) {
            areaDir.deleteRecursively()
        }
    }

    /**
     * Fetches the area's archive and passes it to loadedResource. A URL containing "http:" is read
     * in one piece with HttpURLConnection; any other URL goes through
     * Downloader.downloadWithProgress, which reports the byte count so far.
     */
    private suspend fun readUrl(area: TerrainData, fname: String) {
        var fName = fname
        val parts = fName.split("/")
        val fileName = parts.last()
        DebugLog.logWarning("read: $fileName")
        // Only a path that contains a slash is prefixed with the base URL from R.string.maps, and
        // the path built in didTapMarker always contains one.
        if (fName.contains("/")) {
            val baseUrl = requireActivity().resources.getString(R.string.maps)
            fName = "$baseUrl$fName"
        }
        try {
            FirebaseCrashlytics.getInstance().log("readUrl:$fileName")
            val dialogMessage = resources.getString(R.string.downloadTerrainData)
            // This branch shows no progress, and read errors are logged and become null instead of
            // being thrown.
            val bytes: ByteArray? = if (fName.contains("http:")) {
                val connection = URL(fName).openConnection() as HttpURLConnection
                try {
                    val bis = BufferedInputStream(connection.inputStream)
                    bis.readBytes()
                } catch (e: Exception) {
                    DebugLog.logInfo(e.toString())
                    null
                } finally {
                    // The connection is closed whether the read succeeded or not.
                    connection.disconnect()
                }
            } else {
                // The progress callback changes the label only while this area is still selected,
                // and it posts the text to the main looper.
                Downloader.downloadWithProgress(fName) { len ->
                    DebugLog.logWarning("download:$len ${area.size}")
                    if (selectedData == area) {
                        // area.size is in KiB and len in bytes. With size 2048 and len 1048576,
                        // 1048576 / 2048 / 1024 × 100 = 50%.
                        val progress = String.format(dialogMessage, (len.toFloat() / area.size) / 1024f * 100f)
                        Handler(Looper.getMainLooper()).post {
                            _binding?.labelText?.text = progress
                            _binding?.labelText?.visibility = View.VISIBLE
                        }
                    }
                }
            }
            DebugLog.logWarning("size:${bytes?.size}")
            // A null result (a failed http read) is treated as a cancel and resets the area to
            // unloaded. A download cancelled by a tap was already reset by that tap, and the area
            // may hold a new download by now.
            if (bytes != null) {
                loadedResource(area, bytes)
            } else {
                Handler(Looper.getMainLooper()).post { Toaster.show("Cancel download") }
                if (currentCoroutineContext().isActive) removeResource(area)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post { Toaster.show("Download failed") }
            removeResource(area)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Type 0 areas are drawn with a translucent grey fill, and tapping their polygon only shows a
     * notice. Other types are drawn with a thin blue outline and no fill while loaded is 0 or 1,
     * and with a lighter fill and a 6px grey outline once loaded is 2. The update is posted
     * because it is also called from the download coroutine.
     */
    private fun setPolyColor(area: TerrainData) {
        Handler(Looper.getMainLooper()).post{
            if (area.type == 0) {
                area.polygon?.fillColor = Color.argb(100, 255, 255, 255)
                area.polygon?.strokeColor = Color.GRAY
                area.polygon?.strokeWidth = 2F
            } else {
                if (area.loaded < 2) {
                    area.polygon?.fillColor = 0
                    area.polygon?.strokeColor = Color.BLUE
                    area.polygon?.strokeWidth = 2F
                } else {
                    area.polygon?.fillColor = Color.argb(160, 255, 255, 255)
                    area.polygon?.strokeColor = Color.GRAY
                    area.polygon?.strokeWidth = 6F
                }
            }
        }
    }

    /**
     * Reports an area's loaded state to native code by name; the native library has to be loaded
     * before the first call.
     */
    private external fun setTerrainLoadedCpp(name:String, loaded:Int)

    companion object {

        // Shared by every instance of the fragment and kept between them. It is filled through
        // setTerrainData and read in onMapReady and in the click listeners.
        private val terraindataarea = mutableListOf<TerrainData>()

        fun getTerrainDataList():MutableList<TerrainData> { return terraindataarea }

        @JvmStatic
        fun confirmDialog() {
            val ctx = ARYamaNaviActivity.instance
            val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
            // The stored value is an epoch time in milliseconds; the default of 0 makes remaining
            // negative, so there is no snooze.
            val snoozeUntil = pref.getLong(keyNoTerrainLoad, 0)
            val remaining = snoozeUntil - Date().time
            if (remaining > 0) return
            val swNotice = pref.getBoolean("swTerrainDataNotification", true)
            if (!swNotice) {
                return
            }

            val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
            if (resultCode != ConnectionResult.SUCCESS) {
                return
            }

            // The three buttons open the map, turn the notice off for good, or snooze it for one
            // day.
            AlertDialog.Builder(ctx, R.style.Theme_ARYamaNavi_AlertDialog)
                .setMessage(R.string.terrainDataLoadNotice)
                .setPositiveButton(R.string.openMap) { dialog, which ->
                    openTerrainMapIfAvailable(dialog, which)
                }
                .setNegativeButton(R.string.noAlert) { dialog, which ->
                    disableTerrainNotice(pref, dialog, which)
                }
                .setNeutralButton(R.string.cancel) { dialog, which ->
                    snoozeTerrainNotice(pref, dialog, which)
                }
                .create()
                .show()
        }

        // A call with size 0 clears the list instead of adding an area. A nonzero size appends an
        // area without checking for an existing name.
        @JvmStatic
        fun setTerrainData(name:String, size:Int, minX:Int, minY:Int, maxX:Int, maxY:Int, type:Int, loaded:Int) {
            if (size == 0) {
                getTerrainDataList().clear()
            } else {
                val area = TerrainData(name, size, minX, minY, maxX, maxY, type, loaded)
                getTerrainDataList().add(area)
            }
        }

        private fun openTerrainMapIfAvailable(dialog: DialogInterface, which: Int) {
            // Play services are checked again when the button is tapped; if they are missing, the
            // tap only closes the dialog.
            val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ARYamaNaviActivity.instance)
            if (resultCode == ConnectionResult.SUCCESS) {
                Handler(Looper.getMainLooper()).post {
                    mapviewShow()
                }
            }
        }

        // Adds a new instance of this fragment over activityHost and pushes it on the back stack,
        // so the left button's popBackStack removes it.
        private fun mapviewShow() {
            val ft = ARYamaNaviActivity.instance.supportFragmentManager.beginTransaction()
            ft.addToBackStack("TerrainMap")
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            ft.add(R.id.activityHost, TerrainDataMapFragment(), "")
            ft.commit()
        }

        private fun disableTerrainNotice(pref: SharedPreferences, dialog: DialogInterface, which: Int) {
            pref.edit().putBoolean("swTerrainDataNotification", false).apply()
            // Also clears any snooze; the switched-off preference alone is enough to stop
            // confirmDialog.
            pref.edit().putLong(keyNoTerrainLoad,0).apply()
        }

        private fun snoozeTerrainNotice(pref: SharedPreferences, dialog: DialogInterface, which: Int) {
            // 86400000 ms is 24 hours, and confirmDialog returns early until that time has passed.
            val snoozeUntil = Date().time + 86400000
            pref.edit().putLong(keyNoTerrainLoad,snoozeUntil).apply()
        }

        private val keyNoTerrainLoad = "NoTerrainLoad"


    }



    /**
     * parent!! requires a container view. The map is looked up as a child fragment with id
     * fragmentHost, so the cast throws if the layout puts no SupportMapFragment there.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val window = requireActivity().window
        val insetsController = WindowInsetsControllerCompat(window, parent!!)
        insetsController.show(WindowInsetsCompat.Type.systemBars())

        _binding = FragmentHostBinding.inflate(inflater, parent, false)
        val view = binding.root

        for (fragment in this.childFragmentManager.fragments) {
            DebugLog.logWarning(fragment.id.toString())
        }

        // Map Region
        binding.topDivider.visibility = View.INVISIBLE
        binding.bottomDivider.visibility = View.INVISIBLE
        val mapFragment = this.childFragmentManager.findFragmentById(R.id.fragmentHost) as SupportMapFragment
        // The polygons are built later, when onMapReady is called.
        mapFragment.getMapAsync(this)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        DebugLog.logWarning("LifeCycle ==== FragmentOnMapReady ====")
        mMap = map
        map.uiSettings.isMyLocationButtonEnabled = true
        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isMapToolbarEnabled = true
        map.uiSettings.setAllGesturesEnabled(true)
        map.isBuildingsEnabled = false
        map.isIndoorEnabled = false
        map.isTrafficEnabled = false
        // 回転も禁止
        map.uiSettings.isRotateGesturesEnabled = false
        // The camera starts at the current location with zoom 4, and zoom is capped at 5.
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    LocationManager.getCurrentLocation().latitude,
                    LocationManager.getCurrentLocation().longitude
                ), 4f
            )
        )
        map.setMaxZoomPreference(5f)

        // Areas with a negative type are not drawn, so they can never be selected.
        for (area in terraindataarea) {
            if (area.type < 0) continue
            // Tile indices lie on a 1024-wide Web Mercator grid: x maps linearly to longitude, and
            // y goes through the inverse Mercator formula to latitude. Using max+1 gives the far
            // edge of the last tile. For example, minX 512 gives 0°, maxX 511 gives
            // (512/1024−0.5)×360 = 0°, and minY 512 gives latitude 0°.
            val X0 = (area.minX / 1024.0 - 0.5) * 360.0
            val X1 = ((area.maxX + 1.0) / 1024.0 - 0.5) * 360.0
            val Y0 = asin(tanh((0.5 - area.minY / 1024.0) * 2.0 * PI)) * (180.0 / PI)
            val Y1 = asin(tanh((0.5 - (area.maxY + 1.0) / 1024.0) * 2.0 * PI)) * (180.0 / PI)

            // The four corners are added in order and the first corner is repeated to close the
            // ring.
            val polygonOptions = PolygonOptions()
                .add(LatLng(Y0, X0))
                .add(LatLng(Y1, X0))
                .add(LatLng(Y1, X1))
                .add(LatLng(Y0, X1))
                .add(LatLng(Y0, X0))
            polygonOptions.clickable(true)
            area.polygon = mMap?.addPolygon(polygonOptions)
            // ロード状態で色をセット
            setPolyColor(area)
            // マークの作成
            val opt = MarkerOptions()
            // The marker sits at the center of the rectangle in degrees and stays hidden until the
            // area is selected.
            opt.position(LatLng((Y0 + Y1) / 2.0, (X0 + X1) / 2.0))
            opt.anchor(0.5f, 0.5f)
            opt.visible(false)
            area.marker = mMap?.addMarker(opt)
        }

        // The area is found by comparing marker identity, and a tap on a selected area's marker
        // toggles its download just as the right button does.
        mMap?.setOnMarkerClickListener() { marker ->
            val area = terraindataarea.firstOrNull { marker == it.marker }
            if (area != null) {
                didTapMarker(area)
            }
            // trueはカメラ移動キャンセル
            true
        }

        // A polygon tap toggles selection: a hidden marker means select, and a visible marker
        // means deselect.
        mMap?.setOnPolygonClickListener() { polygon ->
            DebugLog.logWarning("polygon:$polygon")
            val area = terraindataarea.firstOrNull() { polygon == it.polygon } ?: return@setOnPolygonClickListener
            if (area.type == 0) {
                Toaster.show(resources.getString(R.string.drawTypeNotice))
                return@setOnPolygonClickListener
            }
            if (area.marker?.isVisible == false) {
                // Only a different earlier selection is cleared here. Cancelling its blink runs
                // the cancel listener, which clears the fill of the polygon it was animating.
                if (selectedData != area) {
                    // 他のを選択解除
                    selectedData?.let {
                        it.marker?.isVisible = false
                        selectAnimation?.cancel()
                        selectAnimation = null
                    }
                }
                selectedData = area
                // マーカーテキスト
                val dialogMessage =requireContext().resources.getString(R.string.downloadTerrainTitle)
                // size is in KiB, so dividing by 1024 gives MiB: 2048 becomes "2.0".
                val sizeText = String.format("%.1f", area.size/1024f)
                val popupMessage =String.format(dialogMessage, sizeText)
                // For loaded 1 or 2, the button offers cancel or unload; in both cases it calls
                // didTapMarker, which goes to removeResource.
                if (area.loaded != 0) {
                    // 解除可能
                    area.marker?.setIcon(requireContext().bitmapDescriptorFromVector(R.drawable.ic_map_pointer_dl))
                    if (area.loaded == 1) {
                        _binding?.rightButton?.text = resources.getString(R.string.cancelload)
                    } else {
                        _binding?.rightButton?.text = resources.getString(R.string.unload)
                    }
                } else {
                    // ダウンロード可能
                    area.marker?.setIcon(requireContext().bitmapDescriptorFromVector(R.drawable.ic_map_pointer_ul))
                    _binding?.rightButton?.text = resources.getString(R.string.download)
                    // polygon点滅
                    selectAnimation = ObjectAnimator.ofArgb(area.polygon, "fillColor", 0, Color.argb(180,0,255,255)).apply {
                        repeatCount = ObjectAnimator.INFINITE
                        repeatMode = ObjectAnimator.REVERSE
                        duration = 1000
                    }

                    selectAnimation?.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        // Resets the fill to transparent, the unloaded style, because the animator
                        // would otherwise leave the fill at whatever value it had reached.
                        override fun onAnimationCancel(animation: Animator) {
                            area.polygon?.fillColor = Color.argb(0,0,0 ,0)
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })

                    selectAnimation?.start()
                }
                _binding?.labelText?.text = popupMessage
                _binding?.labelText?.visibility = View.VISIBLE
                _binding?.rightButton?.visibility = View.VISIBLE
                area.marker?.isVisible = true

            } else {
                // Deselecting hides the marker and the buttons but leaves selectedData set.
                area.marker?.isVisible = false
                _binding?.labelText?.visibility = View.INVISIBLE
                _binding?.rightButton?.visibility = View.INVISIBLE
                selectAnimation?.cancel()
                selectAnimation = null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBase))

        // Acts on the selected area exactly as a tap on its marker does.
        binding.rightButton.setOnClickListener() {
            selectedData?.let { didTapMarker(it) }
        }

        // Pops the back-stack entry that mapviewShow added, which removes this fragment.
        binding.leftButton.setOnClickListener() {
            Handler(Looper.getMainLooper()).post {
                parentFragmentManager.popBackStack()
            }
        }

        binding.toolbar.elevation = 4F
        // Toolbar touches are handled by the inherited popupTouchListener.
        binding.toolbar.setOnTouchListener { view1, event ->
            popupTouchListener(view1, event)
        }
    }

}
