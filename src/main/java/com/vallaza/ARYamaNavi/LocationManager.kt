/*
 * Keeps one position shared by the whole process in the companion object, fed by fused or platform
 * location updates, cached last-known fixes, intents, photos and direct setters. Incoming fixes
 * are filtered by accuracy, have their altitude corrected and smoothed, and are then passed to
 * native code through setGPSLocation and updateLocation. A locality name is looked up with the
 * platform Geocoder, or the public Nominatim reverse endpoint if that fails, then stored in
 * SharedPreferences. initLocation must run before updateLocation or any set*Location method,
 * because it initialises the lateinit localityLocation they read.
 */
package com.vallaza.ARYamaNavi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Acts as both a fused-provider LocationCallback and a platform LocationListener, so the same
 * object is registered with whichever source startUpdateLocation picks and removed again in
 * stopUpdateLocation.
 */
class LocationManager(var context: Context) : LocationCallback(),
    LocationListener {
    /**
     * Held in the companion, so every instance and every static caller reads and writes one shared
     * position, declination, locality and set of flags.
     */
    companion object {
        private var currentLocation: Location = Location(null as String?)
        private lateinit var oldLocation: Location
        private var declination: Float = 0f
        /**
         * Cleared by startUpdateLocation and set by the first accepted fix; while it is false,
         * setGPSLocation skips its small-movement filter and starts a country-code lookup.
         */
        private var gpsInitialized = false
        /**
         * Becomes true once a location callback has completed; after that, timeoutLocation does
         * nothing and checkLocationService returns true without checking providers.
         */
        private var initLocationF = false
        /**
         * Cleared when the user cancels the location-settings dialog; while it is false,
         * updateLocation refreshes the locality after 200 m without waiting a minute.
         */
        private var follow = true
        private var intentLocationUsed = false
        private var locality = "----"
        /**
         * Position at the last locality lookup; updateLocation measures distance from here to
         * decide whether to look the name up again.
         */
        private lateinit var localityLocation: Location
        private var localityTime: Long = 0

        fun getCurrentLocation() :Location{
            return currentLocation
        }
        fun getDeclination():Float{
            return declination
        }
        fun isFollow():Boolean{
            return follow
        }
        fun getLocality():String{
            return locality
        }
        /**
         * Writes straight into the shared Location object, so anyone already holding the result of
         * getCurrentLocation sees the new bearing.
         */
        fun setBearing2(value:Float){
            getCurrentLocation().bearing = value
        }
        fun setFollow(value:Boolean){
            follow = value
        }
        fun isIntentLocationUsed():Boolean{
            return intentLocationUsed
        }
        fun setIntentLocationUsed(value:Boolean){
            intentLocationUsed = value
        }
        fun setInitLocationF(value:Boolean){
            initLocationF = value
        }
        fun setLocality(value:String){
            locality = value
        }
        /**
         * Changes the shared Location in place and does not recompute declination or locality.
         */
        fun setCoordinates(lat:Double, lng:Double, alt:Double){
            getCurrentLocation().latitude = lat
            getCurrentLocation().longitude = lng
            getCurrentLocation().altitude = alt
        }
        @JvmStatic
        fun setLocation(lat:Double, lng:Double, alt:Double)
        {
            setCoordinates(lat, lng, alt)
        }
        @JvmStatic
        fun setBearing(value:Float)
        {
            setBearing2(value)
        }
    }

    /**
     * Serialization shape for a JSON object whose results member carries an integer muniCd and a
     * string lv01Nm.
     */
    @Serializable
    data class GSIAddress(val results: Results)

    @Serializable
    data class Results(val muniCd: Int, val lv01Nm: String)

    /**
     * GeomagneticField returns declination in degrees, positive east, for the current coordinates,
     * altitude in metres and the current time; it is returned here in radians.
     */
    private fun getMagneticDeclination(): Float {
        val location = getCurrentLocation()
        val lat = location.latitude.toFloat()
        val lng = location.longitude.toFloat()
        val alt = location.altitude.toFloat()

        val geoField = GeomagneticField(
            lat,
            lng,
            alt,
            Date().time
        )

        return Math.toRadians(geoField.declination.toDouble()).toFloat()
    }
    /**
     * Calls locationFunc at once with the current locality. When a lookup is due, it resolves a
     * new name in a coroutine, calls locationFunc a second time and saves the position and name to
     * the "Location" preferences.
     */
    fun updateLocation(locationFunc: (Location, String)->Unit)
    {
        locationFunc(getCurrentLocation(), getLocality())

        // Looks the name up again if the device moved at least 10000 m, or at least 200 m when
        // either 60 s have passed or follow is off. For example, 500 m after 30 s while following
        // is skipped, but 500 m after 70 s triggers a lookup.
        val diff = getCurrentLocation().distanceTo(localityLocation)
        val timenow = System.currentTimeMillis()
        // 市町村名の取得
        if( !(10000.0 <= diff || 200.0 <= diff && (timenow - localityTime >= 60 * 1000 || !isFollow() ))){
            return
        }
        // The anchor and timestamp are updated before the coroutine starts, so calls arriving
        // during a slow lookup are measured from here and do not start another lookup.
        localityLocation = Location(getCurrentLocation())
        localityTime = timenow
        ARYama.instance.launch {
            // Tries Geocoder first and Nominatim second, and falls back to the formatted
            // coordinates. IOExceptions are dropped quietly; any other Throwable is reported to
            // Crashlytics and the next source is tried.
            fun getCityName(): String {
                var result: String? = ""
                //geocoder
                if (Geocoder.isPresent()) {
                    try {
                        val geocoder = Geocoder(context)

                        val address_list =
                            geocoder.getFromLocation(getCurrentLocation().latitude, getCurrentLocation().longitude, 1)
                        if (address_list != null && address_list.isNotEmpty()) {
                            val address = address_list[0]
                            DebugLog.logDebug("address:" + address_list[0])
                            // Later assignments overwrite earlier ones, so the most specific
                            // non-empty field wins: locality, then subLocality, subAdminArea,
                            // adminArea, countryName.
                            if (address.countryName.isNullOrEmpty() == false)
                                result = address.countryName
                            if (address.adminArea.isNullOrEmpty() == false)
                                result = address.adminArea
                            if (address.subAdminArea.isNullOrEmpty() == false)
                                result = address.subAdminArea
                            if (address.subLocality.isNullOrEmpty() == false)
                                result = address.subLocality
                            if (address.locality.isNullOrEmpty() == false)
                                result = address.locality
                            DebugLog.logDebug("GeoCoord[Google]:$result")
                        }
                    } catch (e: Throwable) {
                        if (e !is IOException)
                            FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                if (result.isNullOrEmpty()) {
                    try{
                        //Open Street Map
                        val endpont = "https://nominatim.openstreetmap.org/reverse?format=json"
                        val url = URL("$endpont&lat=${getCurrentLocation().latitude}&lon=${getCurrentLocation().longitude}")
                        val response = url.readText(charset = Charset.forName("UTF-8"))
                        DebugLog.logDebug("address:$response")
                        val address = Json.parseToJsonElement(response).jsonObject["address"]!!
                        var ads : JsonElement? = null
                        ads = address.jsonObject["state"]
                        // Same last-wins pattern: town has the highest priority, then
                        // municipality, county, city, village, city_district, district, borough,
                        // suburb, subdivision, province and state.
                        if(address.jsonObject["province"] != null) ads = address.jsonObject["province"]
                        if(address.jsonObject["subdivision"] != null) ads = address.jsonObject["subdivision"]
                        if(address.jsonObject["suburb"] != null) ads = address.jsonObject["suburb"]
                        if(address.jsonObject["borough"] != null) ads = address.jsonObject["borough"]
                        if(address.jsonObject["district"] != null) ads = address.jsonObject["district"]
                        if(address.jsonObject["city_district"] != null) ads = address.jsonObject["city_district"]
                        if(address.jsonObject["village"] != null) ads = address.jsonObject["village"]
                        if(address.jsonObject["city"] != null) ads = address.jsonObject["city"]
                        if(address.jsonObject["county"] != null) ads = address.jsonObject["county"]
                        if(address.jsonObject["municipality"] != null) ads = address.jsonObject["municipality"]
                        if(address.jsonObject["town"] != null) ads = address.jsonObject["town"]

                        // Only a primitive value is used, so a nested object or array under the
                        // chosen key leaves result empty.
                        if ( ads is JsonPrimitive) {
                            result = ads.content
                        }
                        DebugLog.logDebug("GeoCoord[OSM]:$result")
                    }catch(e : Throwable){
                        if(e !is IOException)
                            FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // 取得できなければ緯度経度を表示する
                if (result.isNullOrEmpty())
                    // Uses the default locale's number format; the fallback coordinates 35.0 and
                    // 137.0 would show as "35.00, 137.00" in a locale that uses a dot.
                    return String.format("%.2f, %.2f", getCurrentLocation().latitude, getCurrentLocation().longitude)
                return result
            }


            // getCityName runs inside the launched coroutine, so the locality changes only after
            // both network lookups have finished or failed.
            setLocality(getCityName())
            DebugLog.logWarning("locality2:${getLocality()}")
            DebugLog.logWarning("LocationManager:on Location Result")
            locationFunc(getCurrentLocation(), getLocality())

            // These keys are the ones initLocation reads back on the next start.
            val pref = context.getSharedPreferences("Location", Context.MODE_PRIVATE)
            val editor = pref.edit()

            editor.putFloat("Latitude", getCurrentLocation().latitude.toFloat())
            editor.putFloat("Longitude", getCurrentLocation().longitude.toFloat())
            editor.putFloat("Altitude", getCurrentLocation().altitude.toFloat())
            editor.putString("Locality", getLocality())
            editor.apply()
        }
    }
    /**
     * Does something only while no location callback has completed and the GPS or network provider
     * is enabled.
     */
    fun timeoutLocation() {
        if(initLocationF)
            return
        if( !isLocationServiceEnabled())
            return
        ARYamaNaviFragment.instance?.onMapButtonTapped(null)
    }

    /**
     * Loads the last saved position and locality, using the fallback coordinates 35.0, 137.0,
     * altitude 0 and "----" when nothing has been stored.
     */
    fun initLocation()
    {
        val pref = context.getSharedPreferences("Location", Context.MODE_PRIVATE)
        currentLocation = Location(null as String?).apply{
            latitude = 35.0
            longitude = 137.0
        }
        // Preferences store Float, so the stored coordinates keep only about seven significant
        // digits.
        currentLocation.latitude = pref.getFloat("Latitude", currentLocation.latitude.toFloat()).toDouble()
        currentLocation.longitude = pref.getFloat("Longitude", currentLocation.longitude.toFloat()).toDouble()
        currentLocation.altitude = pref.getFloat("Altitude", currentLocation.altitude.toFloat()).toDouble()
        locality = pref.getString("Locality", locality)!!
        // Copies are taken so that later in-place edits to currentLocation do not move the lookup
        // anchor.
        localityLocation = Location(getCurrentLocation())
        oldLocation = Location(getCurrentLocation())
        oldLocation.latitude = 0.0
        oldLocation.longitude = 0.0
        // Declination is computed once here from the stored position; GPS fixes recompute it
        // later.
        declination = getMagneticDeclination()
    }

    /**
     * ジオイド高を取得します
     */

    private external fun getGeoidH(latitude:Double, longitude:Double):Float
    /**
     * Both external functions are bound through JNI, so their native library must be loaded before
     * a fix reaches onLocationResultSub.
     */
    private external fun setGPSLocationCpp(latitude:Double, longitude:Double, altitude:Double, locality:String)

    private var dialog :AlertDialog? = null
    private lateinit var activity: ARYamaNaviActivity
    private var fusedLocationProviderClient :FusedLocationProviderClient? = null
    private var provider :String? = null
    /**
     * Accuracy gate for the next fix; it starts at Float.MAX_VALUE so the first fix after
     * startUpdateLocation is never rejected.
     */
    private var limitaccuracy = Float.MAX_VALUE
    /**
     * The fused client is used only when Play services report SUCCESS and the
     * segmentLocationProvider preference is "0", which is also its default. Otherwise,
     * startUpdateLocation falls back to the platform LocationManager.
     */
    init {
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
            PreferenceManager.getDefaultSharedPreferences(context).getString("segmentLocationProvider", "0") == "0") {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        }
        // The context must be an ARYamaNaviActivity; any other context throws ClassCastException
        // here.
        activity = context as ARYamaNaviActivity
    }
    fun onDestroy(){
        if(dialog!=null){
            dialog!!.dismiss()
            dialog = null
        }
    }

    /**
     * Used for locations that come from outside the sensors. The previous altitude is kept,
     * declination is only recomputed before the first GPS fix, and initLocationF is set after the
     * caller's callback.
     */
    fun setLocation(newLocation: Location, locationFunc: (Location, String) -> Unit){
        newLocation.altitude = currentLocation.altitude
        currentLocation = newLocation
        if( gpsInitialized == false)
            declination = getMagneticDeclination()
        // The wrapper passes currentLocation rather than the first argument it receives; both
        // refer to the same object at that point.
        updateLocation({ _, s ->  locationFunc(currentLocation, s); initLocationF = true })
    }

    /**
     * Stores an accepted sensor fix, recomputes declination and runs updateLocation. On the first
     * fix since startUpdateLocation, it also resolves and saves an ISO country code in the default
     * preferences.
     */
    fun setGPSLocation(newLocation: Location, locationFunc: (Location, String)->Unit) {
        if( gpsInitialized ) {
            // 1m未満の移動かつ上下2m未満の変化は無視する
            if(getCurrentLocation().distanceTo(newLocation)< 1){
                if (abs(
                        getCurrentLocation().altitude - newLocation.altitude
                    ) < 2
                ) return
            }
        }
        else{
            //国コードの取得
            ARYama.instance.launch {
                // Country code comes from the platform Geocoder first and from Nominatim's
                // country_code second. Nominatim gives it in lower case, so it is upper-cased.
                var countryCode: String? = ""
                //Android標準機能
                if (Geocoder.isPresent()) {
                    try {
                        val geocoder = Geocoder(context)

                        val country_list =geocoder.getFromLocation(
                            getCurrentLocation().latitude, getCurrentLocation().longitude, 1)
                        if (country_list != null && country_list.isNotEmpty()) {
                            countryCode = country_list[0].countryCode
                        }
                    } catch (e: Throwable) {
                        if (e !is IOException)
                            FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                //Open Street Map
                if(countryCode.isNullOrEmpty()) {
                    try {
                        val endpont = "https://nominatim.openstreetmap.org/reverse?format=json"
                        val url = URL("$endpont&lat=${getCurrentLocation().latitude}&lon=${getCurrentLocation().longitude}")
                        val result = url.readText(charset = Charset.forName("UTF-8"))
                        DebugLog.logDebug("address:$result")
                        val address = Json.parseToJsonElement(result).jsonObject["address"]!!
                        val ads = address.jsonObject["country_code"]
                        if ( ads is JsonPrimitive) {
                            countryCode = ads.content.uppercase(Locale.ROOT)
                        }
                    }catch(e : Throwable){
                        if(e !is IOException)
                            FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // Nothing is written when both sources fail, so a previously saved CountryCode is
                // kept.
                if(!countryCode.isNullOrEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putString("CountryCode", countryCode.uppercase(Locale.ROOT)).apply()
                    DebugLog.logDebug("CountryCode:${countryCode}")
                }
            }
        }

        // The fix object itself becomes the shared location, so later in-place setters modify the
        // caller's Location instance.
        currentLocation = newLocation
        declination = getMagneticDeclination()
        gpsInitialized = true

        DebugLog.logWarning("LocationManager:setGPSLocation")

        updateLocation({ _, s -> locationFunc(currentLocation, s )    })
    }
    /**
     * Replaces the shared location without filtering or declination update and refreshes the
     * locality if the move is large enough.
     */
    fun setIntentLocation(newLocation: Location, locationFunc: (Location, String)->Unit) {
        currentLocation = newLocation
        updateLocation({ _, s -> locationFunc(currentLocation, s )    })
    }
    /**
     * The callback receives only the locality string; the location is left as the shared current
     * location.
     */
    fun setPhotoLocation(newLocation: Location, locationFunc: (String)->Unit) {
        currentLocation = newLocation
        updateLocation({ _, s -> locationFunc(s)    })
    }
    /**
     * 位置情報サービスが利用可能かどうかを判定します
     */
    private fun isLocationServiceEnabled(): Boolean {
        // Only the GPS and network providers count; any other enabled provider makes this return
        // false.
        val locationManager : android.location.LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

        if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
            return true
        if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
            return true
        return false

    }
    // 【位置情報設定】ダイアログを表示します
    private fun showLocationSettingDialog() {
        // Guards against stacking dialogs; both buttons clear the field, and onDestroy dismisses
        // and clears a dialog still showing.
        if(dialog == null) {
            val alertDialogBuilder :AlertDialog.Builder = AlertDialog.Builder(context, R.style.Dialog)
            alertDialogBuilder.setTitle(context.getString(R.string.dialog_open_location_setting))
            alertDialogBuilder.setPositiveButton(context.getString(R.string.open_setting)
            ) { dialog, which ->
                this.dialog = null
                // 【位置情報設定】画面を開きます
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(intent)
            }
            // Not cancelable, so the user must choose one of the two buttons.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel)
            ) { dialog, which ->
                this.dialog = null
                // Cancelling turns following off, which also shortens the locality refresh rule in
                // updateLocation.
                follow = false
                ARYamaNaviFragment.instance?.onMapButtonTapped(null) }

            dialog = alertDialogBuilder.create()
            dialog?.show()
        }
    }
    /**
     * Resets the accuracy gate and first-fix state, then registers for updates every 5000 ms. It
     * asks the activity for permission and returns when neither coarse nor fine location is
     * granted.
     */
    fun startUpdateLocation() {
        DebugLog.logWarning( "LocationManager:Start Location Update")
        limitaccuracy = Float.MAX_VALUE
        gpsInitialized = false
        // Permissionが取得できない場合
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            activity.checkLocationPermission()
            return
        }

        // 最後に取得された値の取得
        if( fusedLocationProviderClient !=null) {
            // The cached last location is fed through the normal pipeline first, so something
            // shows before the first live update arrives.
            DebugLog.logWarning("LocationManager:fusedLocation")
            fusedLocationProviderClient?.let { fusedLocationProviderClient ->
                val task = fusedLocationProviderClient.lastLocation
                task?.let {
                    it.addOnSuccessListener { location: Location? ->
                        location?.let {
                            DebugLog.logWarning("Google Location:${it.latitude}, ${it.longitude}")
                            // Accuracy 10000 m makes the cached fix pass the 2×accuracy distance
                            // check, and it leaves limitaccuracy at 10002, so the first live fix
                            // is not rejected against it.
                            it.accuracy = 10000.0f
                            onLocationResultSub(it)
                        }
                    }
                }
            }
            // Updates are delivered on the main looper with high-accuracy priority every 5000 ms.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).build()
            // 位置情報の開始
            fusedLocationProviderClient?.requestLocationUpdates(
                locationRequest,
                this,
                Looper.getMainLooper())
        }
        else {
            var location: Location? = null// 位置情報の取得
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager //ロケーションマネージャーのインスタンス取得
            //全ての位置情報プロバイダをループして、最も精度の良い最後の位置を取得する
            for( name : String in locationManager.getProviders(true)) {
                // Keeps the last-known location with the smallest reported accuracy radius across
                // all enabled providers.
                val l: Location? = locationManager.getLastKnownLocation(name)
                if(l != null && (location == null || l.accuracy < location.accuracy ))
                    location = l
            }
            location?.let{
                // Marked as very coarse for the same reason as the cached fused location above.
                it.accuracy = 10000.0f
                onLocationResultSub(it)
            }
            // 位置情報の開始
            val providerList = locationManager.getProviders(true)
            var gpsLocationProvider: String? = null
            var fusedProvider: String? = null
            var networkProvider: String? = null
            var otherProvider: String? = null
            val intervalTime: Long
            intervalTime = 5000

            for (provider in providerList) {
                when (provider) {
                    "gps" -> gpsLocationProvider = provider
                    "network" -> networkProvider = provider
                    "fused" -> fusedProvider = provider
                    else -> otherProvider = provider
                }
            }
            // Priority, lowest first: any other provider (the last one listed wins), then network,
            // then fused and gps, which need the fine permission. gps wins when present.
            provider = otherProvider
            if (networkProvider != null) provider =
                networkProvider
            if(ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                if (fusedProvider != null) provider =
                    fusedProvider
                if (gpsLocationProvider != null) provider =
                    gpsLocationProvider
            }
            // A minimum distance of 0 means every interval delivers a fix, however small the
            // movement.
            provider?.let { locationManager.requestLocationUpdates(provider!!, intervalTime, 0.0f, this) }
        }
    }
    fun stopUpdateLocation(){
        DebugLog.logWarning("LocationManager:Stop Location Update")
        // Removes this listener from the fused client if one was created, otherwise from the
        // platform LocationManager.
        fusedLocationProviderClient?.let{ it.removeLocationUpdates(this) }?:(context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).let{ it.removeUpdates(this) }
    }
    override fun onLocationChanged(newLocation: Location) {
        DebugLog.logWarning("Location:${newLocation.latitude}, ${newLocation.longitude} ${newLocation.accuracy} $limitaccuracy")
        onLocationResultSub(newLocation)
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
    override fun onLocationResult(locationResult: LocationResult) {
        super.onLocationResult(locationResult)
        // A result without a last location is ignored.
        var newLocation: Location? = locationResult.lastLocation?:return
        onLocationResultSub(newLocation!!)
    }

    /**
     * Holds recent altitudes for median-based smoothing; trimming after each use keeps at most
     * five values during a calculation.
     */
    private val altqueue = LinkedList<Double>()
    private var stime:Long = System.currentTimeMillis()

    /**
     * Common path for all fixes. It rejects invalid ones, corrects the altitude, smooths it
     * against recent values and checks accuracy before setGPSLocation and the native update.
     */
    private fun onLocationResultSub(newLocation: Location){
        // Fixes are dropped while the map fragment has no view, so nothing is stored while the
        // screen is not shown.
        if( ARYamaNaviFragment.instance?.view == null)
            return
        if(newLocation.accuracy < 0 )
            return
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && newLocation.verticalAccuracyMeters < 0 )
            return
        //ジオイド補正
        try{
            // Platform altitudes from gps and fused are above the WGS84 ellipsoid, so the native
            // geoid height is subtracted. Other providers instead get a flat +2 m.
            if(newLocation.provider=="fused" ||
                newLocation.provider == android.location.LocationManager.GPS_PROVIDER) {
                newLocation.altitude -= getGeoidH(
                    newLocation.latitude,
                    newLocation.longitude
                )
            }
            else{
                newLocation.altitude += 2
            }
        } catch(e : Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        val dist = getCurrentLocation().distanceTo(newLocation)
        var msg = ""
        var count = 0
        // The new fix counts as the same place when it lies within twice its own accuracy radius.
        // For example, accuracy 10 m accepts a distance of 15 m, while 25 m clears the altitude
        // history.
        if( dist < newLocation.accuracy*2 ) {
            // Rejects a fix that moved more than 2 m but is less accurate than the gate. With
            // limitaccuracy 32, a fix with 40 m accuracy that moved 5 m is ignored.
            if(2.0<dist && limitaccuracy < newLocation.accuracy){
                ARYamaNaviFragment.showMessage("ignore[${newLocation.provider}] : dist $dist  accuracy ${newLocation.accuracy} > $limitaccuracy")
                return
            }

            // listの地方中央値をとる
            altqueue.add(newLocation.altitude)
            //地方中央値と比較して0.5m以内の範囲に平均値を求める。
            val sortedAltitudes = altqueue.sorted()
            // Upper median. For [100.0, 100.1, 100.2, 100.3, 103.0], index 5/2 = 2 gives 100.2.
            val median = sortedAltitudes[altqueue.size / 2]
            val name =
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("segmentLocationProvider", "0")
            msg = "${provider}[$name] "
            var sum = 0.0
            for( al in altqueue){
                msg += String.format("%.1f ", al)
                // Only values within ±0.5 m of the median are averaged. In the example above,
                // 103.0 is skipped and four of five are kept.
                if(al-median<-0.5 || 0.5<al-median) continue // skip
                sum += al
                count++
            }
            msg = "$msg $count/${altqueue.size}"

            // A strict majority must agree; 4 > 5/2 = 2 gives an average of 100.15. Otherwise, the
            // previous altitude is kept.
            if(count > altqueue.size/2){
                // all ok
                newLocation.altitude = sum / count
                msg = "$msg!!"
            }else{
                // Falling back to the shared location's altitude lets a noisy sample move the
                // position without changing the height.
                newLocation.altitude = getCurrentLocation().altitude
            }
            // The oldest entry is dropped once the queue reaches five, so four values remain for
            // the next fix.
            if(altqueue.size >= 5)
                altqueue.remove()
            msg = "$msg ${newLocation.provider}"
            ARYamaNaviFragment.showMessage(msg)
        }else{
            // A jump beyond the accuracy range starts the altitude history over.
            altqueue.clear()
            ARYamaNaviFragment.showMessage("update[${newLocation.provider}] : $dist > $limitaccuracy")
        }
        // The next gate is this fix's accuracy plus 2 m, but never below 25 m. Accuracy 30 gives
        // 32, and accuracy 5 gives 25.
        limitaccuracy = max(25.0F, newLocation.accuracy+2)
        // Each accepted fix goes to native code with the current locality and marks the first
        // location as done.
        setGPSLocation(newLocation){ location, s ->
            setGPSLocationCpp(location.latitude, location.longitude, location.altitude, s)
            initLocationF = true
        }
    }

    fun checkLocationService():Boolean{
        // 位置情報サービス利用可能の場合
        if( initLocationF) return true
        // An earlier successful location skips the provider check and the dialog.
        if( isLocationServiceEnabled()) return true

        // ダイアログの表示
        showLocationSettingDialog()
        // False means the settings dialog has been shown, or is already showing, and no location
        // is available yet.
        return false
    }

}
