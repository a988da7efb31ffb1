/*
 * Shows a map screen where the user picks a location, then hands the camera center back to the
 * host activity. The host must implement OnLocationSetListener. onViewCreated adds or reuses the
 * child map fragment and requests the map, and onMapReady then wires the buttons, applies
 * preferences and centers the camera. The follow flag starts from LocationManager.locationHolder,
 * is cleared when the user pans the map and is set again by the my-location button. The go button
 * writes it back together with the center before popping the fragment.
 */
package com.vallaza.ARYamaNavi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.amazon.geo.mapsv2.AmazonMap
import com.amazon.geo.mapsv2.CameraUpdate
import com.amazon.geo.mapsv2.CameraUpdateFactory
import com.amazon.geo.mapsv2.OnMapReadyCallback
import com.amazon.geo.mapsv2.SupportMapFragment
import com.amazon.geo.mapsv2.model.LatLng

class MapaFragment : Fragment(),
    OnMapReadyCallback {

    companion object MapaCompanion {
        /**
         * Kept in the companion so the last zoom outlives any single instance of this fragment;
         * setLocation stores it, using 12 when no map is ready.
         */
        private var zoom:Float = 12f
    }
    private var listener: OnLocationSetListener? = null
    private var mMap: AmazonMap? = null
    private var follow:Boolean = LocationManager.locationHolder.isFollow
    /**
     * Last camera center seen by the camera listener; (0, 0) means no center is known yet, and a
     * move away from it does not clear follow.
     */
    private var targetLocation:LatLng =
        LatLng(
            0.0,
            0.0
        )

    interface OnLocationSetListener {
        fun onMapFragmentSetLocationEvent(location: Location)
    }

    /**
     * Meant to run while mMap is set; without a map the coordinates keep the defaults of a new
     * Location, and the listener still receives it.
     */
    private fun setLocation() {
        // --- 追従状態を保存
        LocationManager.locationHolder.isFollow = this.follow

        // --- 地図中心の位置
        val location = Location("")
        location.latitude = this.mMap?.cameraPosition?.target?.latitude ?: location.latitude
        location.longitude = this.mMap?.cameraPosition?.target?.longitude ?: location.longitude

        // --- callback interface でコール
        this.listener?.onMapFragmentSetLocationEvent(location)

        //--- Zoomの保存
        zoom = this.mMap?.cameraPosition?.zoom ?: 12f

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnLocationSetListener, otherwise this cast throws and
        // the fragment cannot attach.
        this.listener = context as OnLocationSetListener?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        val view:View = inflater.inflate(R.layout.fragment_mapa, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onMapReady(amazonMap: AmazonMap) {

        AppLog.logDebug("LifeCycle ==== FragmentOnMapReady ====")

        this.mMap = amazonMap

        // --- 現在位置ボタンのイベントリスナ
        mMap!!.setOnMyLocationButtonClickListener(AmazonMap.OnMyLocationButtonClickListener {

            // --- ターゲットLocationを初期化
            targetLocation = LatLng(
                0.0,
                0.0
            )

            // The target was reset to (0, 0) above so the camera move to the user's position is
            // not taken as a manual pan that would clear follow again.
            follow=true

            // Returning false lets the map run its default my-location handling.
            false
        })
        // --- ナビボタン定義 ---
        val buttonGo: Button? = this.view?.findViewById<View>(R.id.goButton) as Button?
        buttonGo?.setOnClickListener {
            // Posted so it runs after the click handler returns; location and follow are stored
            // before popBackStack is called.
            Handler(Looper.getMainLooper()).post {
                setLocation()

                this@MapaFragment.parentFragmentManager.popBackStack()
            }
        }

        //ナビゲーションアイコン定義
        val toolbar: Toolbar? = this.view?.findViewById(R.id.toolbar)
        // Leaving through the toolbar skips setLocation, so neither the center nor the follow
        // state is handed back.
        toolbar?.setNavigationOnClickListener {
            Handler(Looper.getMainLooper()).post{
                this@MapaFragment.parentFragmentManager.popBackStack()
            }
        }

        // --- 最後に取得した位置のうち最も精度の高い位置へカメラを移動
            if (ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION )
                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                val mLocationManager: android.location.LocationManager?
                mLocationManager = this.context!!.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                val providers = mLocationManager.getProviders(true)
                var bestLocation: Location? = null
                for (provider in providers) {
                    val lastKnown = mLocationManager.getLastKnownLocation(provider) ?: continue
                    // A lower accuracy value is a smaller error radius, so a 5 m fix beats a 30 m
                    // one; providers with no cached fix were skipped above.
                    if (bestLocation == null || lastKnown.accuracy < bestLocation.accuracy) {
                        bestLocation = lastKnown
                    }
                }
                if (bestLocation != null) {
                    val update: CameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        LatLng(bestLocation.latitude, bestLocation.longitude),
                        10.0f
                    )
                    mMap!!.moveCamera(update)
                }
            }

        // --- 手動でカメラが動かされたら追従を解除
        mMap!!.setOnCameraChangeListener(AmazonMap.OnCameraChangeListener { position ->
            val lat = position.target.latitude
            val lng = position.target.longitude
            val newZoom = position.zoom
            AppLog.logDebug("change before:$targetLocation.latitude, $targetLocation.longitude")
            AppLog.logDebug("change after :$lat, $lng, $newZoom")
            // Example: with target (35.0, 139.0), a move to (35.1, 139.0) clears follow; while the
            // target is still (0, 0), the change is only recorded.
            if (lat != targetLocation.latitude || lng != targetLocation.longitude) {
                if (targetLocation.latitude != 0.0 && targetLocation.longitude != 0.0) {
                    AppLog.logDebug("change !!")
                    follow = false
                }
            }
            targetLocation = LatLng(
                position.target.latitude,
                position.target.longitude
            )
        })

        //--- 現在値表示
        if ( ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.ACCESS_FINE_LOCATION )  == PackageManager.PERMISSION_GRANTED ) mMap!!.isMyLocationEnabled = true
        else if ( ContextCompat.checkSelfPermission( requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION )  == PackageManager.PERMISSION_GRANTED ) mMap!!.isMyLocationEnabled = true

        //--- UI管制
        mMap!!.uiSettings.isMyLocationButtonEnabled = true                   // 現在位置表示ボタン 有効化
        mMap!!.uiSettings.isZoomControlsEnabled = true                       // ズームUI 有効化
        mMap!!.uiSettings.isMapToolbarEnabled = true                         // マップツールバー 有効化
        mMap!!.uiSettings.setAllGesturesEnabled(true)                        // ジェスチャーによる操作 許可

        //--- 設定
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // --- 地図の種類
        val mapType = prefs.getString("segmentMapType", "0")
        // Preference values "0" to "3" map to types 1 to 4; a missing or unknown value falls back
        // to 1.
        when (mapType) {
            "0" -> mMap!!.setMapType(1)
            "1" -> mMap!!.setMapType(2)
            "2" -> mMap!!.setMapType(3)
            "3" -> mMap!!.setMapType(4)
            else -> mMap!!.setMapType(1)
        }
        // One preference switch drives both building and indoor display.
        mMap!!.setBuildingsEnabled( prefs.getBoolean("swMapBuilding", false) )   // 建物モード
        mMap!!.isIndoorEnabled = prefs.getBoolean("swMapBuilding", false)        // 建物モード

        //--- その他
        mMap!!.isTrafficEnabled = false                                     // 交通量モード OFF
        mMap!!.uiSettings.isRotateGesturesEnabled = false                   // 回転操作 無効化

        // 現在地表示
        val currentLocation:LatLng =
            LatLng(
                LocationManager.locationHolder.location.latitude,
                LocationManager.locationHolder.location.longitude
            )
        AppLog.logDebug("cuurent Location : "+currentLocation.latitude+", "+currentLocation.longitude)

        // newLatLng keeps the current zoom, so the zoom of 10 set above from the best last-known
        // fix stays while the center moves to the stored location.
        this.mMap!!.moveCamera(CameraUpdateFactory.newLatLng(currentLocation))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //地図の設定
        var mapFragment:Fragment? = this.childFragmentManager.findFragmentById(R.id.mapaView)
        // Reusing an existing child map fragment keeps a recreated view from adding a second one;
        // the !! cast below throws if the container holds another fragment type.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            this.childFragmentManager.m().n(R.id.mapaView, mapFragment).g()

        }
        // Retrieve the map and initialize it.
        (mapFragment as SupportMapFragment?)!!.getMapAsync(this)


    }
}
