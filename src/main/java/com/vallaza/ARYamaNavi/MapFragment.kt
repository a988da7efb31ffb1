/*
 * Shows a Google Map inside a resizable popup panel, centred on the current location from
 * LocationManager, and can add one marker staged through the companion's static setter. The map is
 * usable only after onMapReady, which stores it, starts fused location updates when either
 * location permission is granted, wires the camera listeners, restores map type and zoom from
 * default shared preferences, and draws the staged marker. The camera target goes to the native
 * moveLocationCpp while the camera moves; when the camera settles, it goes to the host through
 * MapFragmentListener with the follow flag. Zoom lives in the companion object and is written to
 * preferences in onDestroy.
 */
package com.vallaza.ARYamaNavi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import app.binding.FragmentHostBinding
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin

class MapFragment : PopupFragment(), OnMapReadyCallback {
    private var _binding: FragmentHostBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because of the !!.
     */
    private val binding get() =  _binding!!

    private var mMap: GoogleMap? = null

    companion object {
        /**
         * Sphere radius in meters used by distance().
         */
        private val earthRadius = 6378137.0 // meters.

        /**
         * onMapReady resets this to false just before setMapCpp and checks it right after, so a
         * marker is drawn only when setlectMarker runs during setMapCpp.
         */
        private var markerF = false

        /**
         * Shared by every instance: starts at 12, is replaced by the saved preference in
         * onMapReady, and by the camera zoom in setLocation.
         */
        private var zoom = 12f
        private var zoomF = false
        /**
         * Last snapped ratio, reused as the popup height in portrait and the width in landscape.
         */
        private var defaultSnapRatio = 0.9f

        private var markerTitle = ""
        private var markerSnippet = ""
        private var markerIcon = ""
        private var markerLatLng = LatLng(0.0, 0.0)

        // Stores the marker that is placed once the map is ready.
        @JvmStatic
        fun setlectMarker(title: String, snippet: String, icon: String,
                                     latitude: Double, longitude: Double, zoomEvent: Boolean) {
            markerTitle = title
            markerSnippet = snippet
            markerIcon = icon
            markerLatLng = LatLng(latitude, longitude)
            markerF = true
            zoomF = zoomEvent
        }
    }

    /**
     * Lazy because requireContext fails until the fragment is attached.
     */
    val fusedLocationProviderClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(requireContext())
    }

    private var listener: MapFragmentListener? = null
    /**
     * While true, incoming locations recenter the camera; the my-location button sets it and a
     * user gesture clears it.
     */
    private var follow = LocationManager.isFollow()

    /**
     * Updates every 10 s, or as often as every 2 s, at high accuracy; they are requested only in
     * onMapReady.
     */
    val locationRequest = LocationRequest.create().apply {
        interval = 10000
        fastestInterval = 2000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Each location in a batch animates the camera, so the last one in the batch ends as
            // the target.
            if(!follow) return
            for(location in locationResult.locations) {
                DebugLog.logWarning("${location.latitude} ${location.longitude}")
                mMap?.animateCamera(CameraUpdateFactory.newLatLng(com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude)))
            }
        }
    }

    /**
     * Spherical law of cosines; coerceAtMost(1.0) stops rounding from pushing the acos argument
     * above 1, which would give NaN for identical points. Example: one degree of longitude on the
     * equator gives 6378137 × π/180 ≈ 111,319 m.
     */
    private fun distance(latLng1: LatLng, latLng2: LatLng): Double {
        val lng1 = latLng1.longitude * (Math.PI / 180.0)
        val lat1 = latLng1.latitude * (Math.PI / 180.0)
        val lng2 = latLng2.longitude * (Math.PI / 180.0)
        val lat2 = latLng2.latitude * (Math.PI / 180.0)
        return earthRadius * Math.acos((sin(lat1) * sin(lat2) + cos(lat1) * cos(lat2) * cos(lng2 - lng1)).coerceAtMost(1.0))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement MapFragmentListener.
        listener = context as MapFragmentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // container!! means this fragment must be added into a container view.
        WindowInsetsControllerCompat(requireActivity().window, container!!).show(WindowInsetsCompat.Type.systemBars())
        _binding = FragmentHostBinding.inflate(inflater, container, false)
        val view = binding.root
        childFragmentManager.fragments.forEach {
            DebugLog.logWarning(it.id.toString())
        }
        // The inflated layout must hold a SupportMapFragment under R.id.fragmentHost, or this cast
        // throws.
        val mapFragment = (childFragmentManager
            .findFragmentById(R.id.fragmentHost) as SupportMapFragment)
        mapFragment.getMapAsync(this)
        // Returning false lets the map still handle the touch after popupTouchListener sees it.
        mapFragment.view?.setOnTouchListener { v, event ->
            popupTouchListener(v!!, event!!)
            false
        }
        return view
    }

    override fun onDestroy() {
        // Runs before the zoom is saved, so the stored value is the last camera zoom, or 12 when
        // no map was ready.
        setLocation()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat("zoom", zoom).apply()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Stops updates so the callback no longer drives the camera once the view is gone.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.leftButton.setOnClickListener {
            // Posting runs popBackStack after the click handler has returned.
            Handler(Looper.getMainLooper()).post{
                parentFragmentManager.popBackStack()
            }
        }

        binding.toolbar.elevation = 4f
        // Unlike the map's listener, this returns popupTouchListener's own result, so the popup
        // can consume toolbar touches.
        binding.toolbar.setOnTouchListener { v, event ->
            popupTouchListener(v!!, event!!)
        }
        // Bound to this fragment's lifecycle, so back pops only while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            parentFragmentManager.popBackStack()
        }
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.surfaceContainer))
    }

    /**
     * Both axes store one ratio, because only height snaps in portrait and only width snaps in
     * landscape.
     */
    override fun popupViewSnapX(snapRatio: Float) {
        defaultSnapRatio = snapRatio
    }

    override fun popupViewSnapY(snapRatio: Float) {
        defaultSnapRatio = snapRatio
    }

    override fun getDefaultWidthRatio(): Float {
        return if (isPortrait()) {
            1.0f
        } else {
            defaultSnapRatio
        }
    }
    override fun getDefaultHeightRatio(): Float {
        return if (isPortrait()) {
            defaultSnapRatio
        } else {
            1.0f
        }
    }
    /**
     * In landscape, ROTATION_270 docks the panel left and any other rotation docks it right.
     */
    override fun getPopupAlignmentX(): PopupAlignmentX {
        if (isPortrait()){
            return PopupAlignmentX.center
        }
        else if (orientation == Surface.ROTATION_270){
            return PopupAlignmentX.left
        }
        else
            return PopupAlignmentX.right
    }
    /**
     * Portrait height snaps to 0, 40%, 90% or full; in landscape the height is either 0 or full.
     */
    override fun getHeightRatios(): FloatArray {
        return if (isPortrait()) {
            floatArrayOf(0.0f, 0.4f, 0.9f, 1.0f )
        } else {
            floatArrayOf(0.0f, 1.0f)
        }
    }

    override fun getWidthRatios(): FloatArray? {
        // Null in portrait gives no width snap points, matching the fixed full width there.
        if(isPortrait()) return null
        return floatArrayOf(0.0f, 0.4f, 0.9f, 1.0f )

    }

    private fun setLocation(){
        // When mMap is null, each elvis keeps the Location's own current coordinate.
        val location = Location("").apply {
            latitude = mMap?.cameraPosition?.target?.latitude ?: latitude
            longitude = mMap?.cameraPosition?.target?.longitude ?: longitude
        }
        listener?.onMapFragmentSetLocationEvent(location, follow)

        zoom = mMap?.cameraPosition?.zoom ?: 12f

    }

    /*
        callback関数
     */
    override fun onMapReady(googleMap: GoogleMap) {
        DebugLog.logWarning("LifeCycle ==== FragmentOnMapReady ====")
        mMap = googleMap
        if( ContextCompat.checkSelfPermission(requireContext(), ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(requireContext(), ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED){
            // Callbacks are delivered on the main looper, where map camera calls must run.
            fusedLocationProviderClient
                .requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }

        googleMap.setOnMyLocationButtonClickListener{
            follow = true
            false
        }

        // Only gesture-started moves cancel follow, so animations from locationCallback or code
        // keep it on.
        googleMap.setOnCameraMoveStartedListener {
            if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                follow = false
            }
        }

        googleMap.setOnCameraMoveListener {
            // Feeds the native side the target on every movement frame.
            val latlng = mMap?.cameraPosition?.target ?: return@setOnCameraMoveListener
            moveLocationCpp(latlng.latitude, latlng.longitude)
        }

        // On idle, sends the final target to native code, then notifies the host and refreshes
        // zoom through setLocation.
        googleMap.setOnCameraIdleListener {
            val latlng = mMap?.cameraPosition?.target
            if(latlng != null)
                moveLocationCpp(latlng.latitude, latlng.longitude)
            setLocation()
        }
        if (ContextCompat.checkSelfPermission(requireContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.isMyLocationEnabled = true
        }
        else if (ContextCompat.checkSelfPermission(requireContext(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.isMyLocationEnabled = true
        }


        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = true
        googleMap.uiSettings.isMapToolbarEnabled = true
        googleMap.uiSettings.setAllGesturesEnabled(true)

        PreferenceManager.getDefaultSharedPreferences(requireContext()).also{
            // Map type is stored as a string "0" to "3"; a missing or unknown value gives the
            // normal map.
            when (it.getString("segmentMapType", "0")) {
                "0" -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                "1" -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                "2" -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                "3" -> {
                    googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                else -> googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            }

            // The saved zoom wins, with the current value used as the fallback.
            zoom = it.getFloat("zoom", zoom)
        }
        googleMap.isTrafficEnabled = false
        googleMap.uiSettings.isRotateGesturesEnabled = false
        val cameraPosition = LatLng(LocationManager.getCurrentLocation().latitude, LocationManager.getCurrentLocation().longitude)
        DebugLog.logWarning("cuurent Location : ${cameraPosition.latitude}, ${cameraPosition.longitude}")
        // Applies the zoom first, then centres on LocationManager's current location.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(cameraPosition))

        markerF = false
        setMapCpp()
        if(markerF) {
            DebugLog.logWarning("markerIcon:$markerIcon")
            val marker = googleMap.addMarker(MarkerOptions().position(markerLatLng)
                .snippet(markerSnippet).title(markerTitle)
                .icon(BitmapDescriptorFactory.fromAsset(markerIcon)))
            marker?.showInfoWindow()

            // Zoom is chosen from meters per dp, taking the larger east-west or north-south gap.
            // Example: on the equator, with a 3800 m east-west gap, a 1080 px wide view and
            // density 2.75, diffX ≈ 3800/1080×2.75 ≈ 9.68 and zoom ≈ log2(38000/9.68) + 0.65 ≈
            // 11.94 + 0.65 ≈ 12.59.
            if (zoomF) {
                val centerLatlng = googleMap.cameraPosition.target
                val kmMarkerLatLng1 = LatLng(centerLatlng.latitude, markerLatLng.longitude)
                val kmMarkerLatLng2 = LatLng(markerLatLng.latitude, centerLatlng.longitude)

                val diffX = distance(centerLatlng, kmMarkerLatLng1) / requireView().width * resources.displayMetrics.density
                val diffY = distance(centerLatlng, kmMarkerLatLng2) / requireView().height * resources.displayMetrics.density
                googleMap.moveCamera(
                    CameraUpdateFactory.zoomTo(
                        (ln(38000.0 * cos(PI * centerLatlng.latitude / 180.0) / max(diffX, diffY)) / ln(2.0) + 0.65).toFloat()
                    )
                )
            }
        }
    }

    /**
     * External functions are bound through JNI; calling one before its native library is loaded
     * throws UnsatisfiedLinkError.
     */
    private external fun setMapCpp()

    private external fun moveLocationCpp(lat: Double, lng: Double)

    private external fun getBearingCpp(): Float
    /**
     * Implemented by the host context (checked in onAttach); it receives the settled camera centre
     * and the current follow flag.
     */
    interface MapFragmentListener {
        fun onMapFragmentSetLocationEvent(location: Location, follow: Boolean)
    }
}
