/*
 * Shows an osmdroid map in a popup and keeps a "follow" state that says whether the map is
 * tracking the device position. The fragment is its own location source: onLocationChanged stores
 * each fix in the shared gpsLocation, and the MyLocationNewOverlay reads that back through
 * getLastKnownLocation. Each scroll measures how far the map center is from that fix, scaled by
 * zoom, to switch follow on or off. It also passes the center to native code. On leaving, the
 * center and follow flag go back to the host activity and LocationManager, and zoom is saved in
 * default preferences. The companion holds zoom, fix and snap ratio for all instances, and
 * onAttach requires the host to implement MapFragmentListener.
 */
package com.vallaza.ARYamaNavi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Acts as map listener, location provider for its own overlay, and Android location listener at
 * once.
 */
class MapoFragment : PopupFragment(), MapListener, IMyLocationProvider, LocationListener {
    /**
     * Receives the map center, not the GPS fix, together with the current follow flag, whenever
     * setLocation runs.
     */
    interface MapFragmentListener {
        fun onMapFragmentSetLocationEvent(location: Location, follow: Boolean)
    }

    private var _binding: app.binding.MapScreenBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * These live in the companion, so they carry over from one fragment instance to the next.
     */
    companion object {
        private var zoom = 13.0
        /**
         * Until the first fix or the follow seeding in onViewCreated, this has a null provider and
         * latitude and longitude 0.
         */
        private var gpsLocation = Location(null as String?)
        /**
         * Holds the last snap ratio from the popup, used as the default height in portrait and the
         * default width in landscape.
         */
        private var defaultSnapRatio = 0.9f
    }

    private lateinit var mapView: MapView


    lateinit var mLocationOverlay: MyLocationNewOverlay

    /**
     * Touch-down coordinates, used only to compute the drag distance that the touch listener logs.
     */
    var touchx = 0f
    var touchy = 0f
    /**
     * Starts from LocationManager's stored flag, is changed by scrolling and the buttons, and is
     * written back when leaving.
     */
    private var follow = LocationManager.isFollow()


    private var listener: MapFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host context does not implement MapFragmentListener.
        listener = context as MapFragmentListener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val appCtx = getContext()
        // osmdroid's configuration is loaded in onCreate, which runs before onCreateView creates
        // the MapView.
        Configuration.getInstance().load(appCtx, prefs)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val w = requireActivity().window
        // Requires a non-null container, since the !! throws otherwise, and makes the system bars
        // visible while the map is shown.
        WindowInsetsControllerCompat(w, container!!).show(WindowInsetsCompat.Type.systemBars())

        _binding = app.binding.MapScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The location updates requested in onViewCreated end with the view.
        mLocationManager.removeUpdates(this)
        _binding = null
    }

    /**
     * Builds a Location with a null provider from the map center only, so speed, altitude and
     * other fields keep their defaults.
     */
    private fun setLocation() {
        val loc = Location(null as String?)
        loc.latitude = mapView.mapCenter.latitude
        loc.longitude = mapView.mapCenter.longitude
        this.listener?.onMapFragmentSetLocationEvent(loc,follow)
    }

    /**
     * Reports the center and saves zoom under "zoom", the key onViewCreated reads back. apply()
     * writes asynchronously.
     */
    override fun destroy() {
        setLocation()
        PreferenceManager.getDefaultSharedPreferences(this.requireContext()).edit().putFloat("zoom", zoom.toFloat()).apply()
    }

    /**
     * Every fix replaces the shared gpsLocation. The first fix after onViewCreated swaps the
     * all-provider subscription for a single provider: GPS if enabled, else the provider of this
     * fix. It uses zero minimum time and distance.
     */
    @Synchronized
    override fun onLocationChanged(location: Location) {
        DebugLog.logWarning("map:gpslocation " + location.latitude + "  " + location.longitude + " " + location.altitude + "  " + location.provider)
        gpsLocation = location
        if (allProviders) {
            DebugLog.logWarning("map:gpslocation gps provider")
            val provider: String? = if (mLocationManager.getProviders(true).contains(android.location.LocationManager.GPS_PROVIDER)
            ) {
                android.location.LocationManager.GPS_PROVIDER
            } else {
                location.provider
            }
            if (provider != null) {
                // Drops every subscription first, so only the chosen provider remains registered.
                mLocationManager.removeUpdates(this)
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.requestLocationUpdates(provider, 0, 0f, this)
                }
            }
            // Cleared even when no provider or permission was found, so the narrowing is tried
            // only once per view.
            allProviders = false
        }
    }

    /**
     * The longitude difference is scaled by cos(latitude) so both axes count as similar distances.
     * The result is multiplied by 2^zoom. At zoom 13 (8192), follow ends beyond about 0.00244
     * degrees (20/8192) and resumes under about 0.00061 degrees (5/8192). Between those bounds
     * follow stays unchanged.
     */
    override fun onScroll(event: ScrollEvent?): Boolean {
        var latOffset = mapView.mapCenter.getLatitude() - gpsLocation.latitude
        var lonOffset = mapView.mapCenter.getLongitude() - gpsLocation.longitude
        lonOffset *= cos(Math.toRadians(mapView.mapCenter.getLatitude()))
        var offset = sqrt(latOffset * latOffset + lonOffset * lonOffset)
        // Uses the zoom of the scrolled map, falling back to the last zoom stored by onZoom.
        var zoomLevel = event?.source?.zoomLevelDouble ?: zoom
        offset *= 2.0.pow(zoomLevel)
        DebugLog.logWarning("map:scroll " + offset + "  " + latOffset + "  " + lonOffset + "  " + mLocationOverlay.isFollowLocationEnabled)
        if (offset > 20) {
            follow = false
            view?.findViewById<Button>(R.id.locationfollowbutton)?.visibility = View.INVISIBLE
        }
        if (offset < 5) {
            follow = true
            view?.findViewById<Button>(R.id.locationfollowbutton)?.visibility = View.VISIBLE
        }
        // The native side gets the new center on every scroll, whatever the follow state.
        moveLocationCpp((mapView.mapCenter.getLatitude()), (mapView.mapCenter.getLongitude()))
        return true
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        // Keeps zoom current so destroy can persist it.
        zoom = event?.zoomLevel ?: zoom
        return true
    }


    // true until the first fix; then updates are narrowed to a single provider
    var allProviders = false
    private lateinit var mLocationManager: android.location.LocationManager

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.md_blue_50))
        // Falls back to the companion's current zoom when nothing has been saved yet.
        zoom = PreferenceManager.getDefaultSharedPreferences(requireContext()).getFloat("zoom", zoom.toFloat()).toDouble()
        mapView = view.findViewById(R.id.map)
        val mapController = mapView.controller
        mapController.setZoom(zoom)

        // The map opens on LocationManager's current location. When following, that point also
        // seeds gpsLocation, so the first scroll offset is near zero.
        val lat = LocationManager.getCurrentLocation().getLatitude()
        val lon = LocationManager.getCurrentLocation().getLongitude()
        val point = GeoPoint(lat, lon)
        mapController.setCenter(point)
        if (LocationManager.isFollow()) {
            gpsLocation.latitude = point.latitude
            gpsLocation.longitude = point.longitude
        }

        mapView.zoomController.setShowFadeOutDelays(Int.MAX_VALUE, -1)
        mapView.zoomController.activate()
        mapView.setMultiTouchControls(true)
        mapView.addMapListener(this)
        mapView.isClickable = true
        // Only records and logs the drag distance. Returning false lets the map still handle the
        // gesture.
        mapView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    touchx = event.x
                    touchy = event.y
                }
                val distanceSquared = (event.x - touchx) * (event.x - touchx) + (event.y - touchy) * (event.y - touchy)
                DebugLog.logWarning("map:touch listener " + distanceSquared + " " + (event.x - touchx) + " " + (event.y - touchy))
                return false
            }
        })
        // The overlay takes its position from this fragment. startLocationProvider does not keep
        // the consumer, so no updates are pushed to the overlay from here.
        mLocationOverlay = MyLocationNewOverlay(this, mapView)
        mLocationOverlay.enableMyLocation()
        mLocationOverlay.isFollowLocationEnabled
        // Sets the pixel point of the person icon that sits on the location.
        mLocationOverlay.setPersonHotspot(24f,39f)
        mapView.overlays.add(mLocationOverlay)
        mLocationManager = context?.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // Subscribes every enabled provider at 500 ms and 1 m, but only with fine or coarse
        // permission. allProviders is set either way, so the first fix narrows the subscription.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val providerList = mLocationManager.getProviders(true)
            for (provider in providerList) {
                mLocationManager.requestLocationUpdates(provider, 500, 1f, this)
            }
        }
        allProviders = true


        // Behaves like the follow button: it animates to the last fix and turns follow on without
        // changing the zoom.
        val zoomin: Button? = view.findViewById(R.id.zoominbutton)
        zoomin?.setOnClickListener {
            mapController.animateTo(GeoPoint(gpsLocation.latitude, gpsLocation.longitude))
            follow = true
        }

        val followButton: Button? = view.findViewById(R.id.locationfollowbutton)
        followButton?.setOnClickListener {
            mapController.animateTo(GeoPoint(gpsLocation.latitude, gpsLocation.longitude))
            follow = true
        }

        val returnButton: Button? = view.findViewById(R.id.backbutton)
        returnButton?.setOnClickListener {
            // Posting to the main looper runs the report, the follow save and the back-stack pop
            // after the click handler returns.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                setLocation()
                LocationManager.setFollow(follow)
                parentFragmentManager.popBackStack()
            }
        }

        binding.toolbar.elevation = 4f

        binding.toolbar.setOnTouchListener { v, event ->
            popupTouchListener(v, event)
        }


        // Registered with enabled set to false, so as added it does not take back presses. It goes
        // away with the view lifecycle. Unlike the return button, it does not call setLocation.
        this.requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false)
        {
            LocationManager.setFollow(follow)
            parentFragmentManager.popBackStack()
        }

    }

    /**
     * Native method. Calling it throws UnsatisfiedLinkError if no loaded library provides it.
     */
    private external fun moveLocationCpp(x: Double, y: Double)



    /**
     * Reports success without keeping the consumer, so location comes only through
     * getLastKnownLocation.
     */
    override fun startLocationProvider(listener: IMyLocationConsumer?): Boolean {
        DebugLog.logWarning("map:startLocationProvider")
        return true
    }


    override fun stopLocationProvider() {
        DebugLog.logWarning("map:stopLocationProvider")
    }




    /**
     * Returns the shared companion object itself, which onLocationChanged replaces and
     * onViewCreated mutates.
     */
    override fun getLastKnownLocation(): Location {
        return gpsLocation
    }




    /**
     * Both axes write the same field, so the last snap on either axis decides the default ratio.
     */
    override fun popupViewSnapX(ratio: Float) {
        defaultSnapRatio = ratio
    }

    override fun popupViewSnapY(ratio: Float) {
        defaultSnapRatio = ratio
    }

    /**
     * Landscape snaps the width at 0, 40%, 90% and full; portrait gives no width snap points.
     */
    override fun getWidthRatios(): FloatArray? {
        return if (isPortrait()) null else floatArrayOf(0f, 0.4f, 0.9f, 1.0f)
    }

    override fun getHeightRatios(): FloatArray? {
        return if (isPortrait()) floatArrayOf(0f, 0.4f, 0.9f, 1.0f) else floatArrayOf(0f, 1.0f)
    }

    /**
     * Portrait uses full width and the snapped height; landscape does the reverse.
     */
    override fun getDefaultWidthRatio(): Float {
        return if (isPortrait()) 1.0f else defaultSnapRatio
    }

    override fun getDefaultHeightRatio(): Float {
        return if (isPortrait()) defaultSnapRatio else 1.0f
    }

    /**
     * In landscape the popup sits left at ROTATION_270 and right at any other rotation.
     */
    override fun getPopupAlignmentX(): PopupAlignmentX {
        return if (isPortrait()) PopupAlignmentX.center else if (orientation == Surface.ROTATION_270) {
            PopupAlignmentX.left
        } else {
            PopupAlignmentX.right
        }
    }

}
