/*
 * Sets up Firebase Remote Config on each construction with a one-hour fetch interval, in-app
 * defaults for the map roots and the ad and consent settings, and then activation. The constructor
 * blocks its thread until the value map is non-empty. It then sets the shared activated flag and
 * starts a background fetchAndActivate. The companion getters read straight from
 * Firebase.remoteConfig, so they return the defaults or the last activated values, depending on
 * whether a fetch has completed.
 */
package com.vallaza.ARYamaNavi

import android.app.Activity

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/*
 * Remote Config
 * ここで読み込み開始して、activatedがtrueになると使用可能になる。
 *
 */
class RemoteConfig(activity: Activity) {
    //リモートconfig有効か
    companion object {
        private var activated = false
        private val isNDebug = true

        /**
         * Callable from Java as a static method; returns the same string as getString.
         */
        @JvmStatic
        fun getValue(key: String): String {
            return getString(key)
        }
        fun getBoolean(key: String): Boolean {
            if (!isNDebug) {
                val isActivated = activated
            }
            val remoteConfig = Firebase.remoteConfig
            // A key absent from both the defaults and the fetched data gives the Remote Config
            // static default: false, 0 or an empty string.
            return remoteConfig.getBoolean(key)
        }
        fun getLong(key: String): Long {
            if (!isNDebug) {
                val isActivated = activated
            }
            return Firebase.remoteConfig.getLong(key)
        }
        fun getString(key: String): String {
            if (!isNDebug) {
                val isActivated = activated
            }
            return Firebase.remoteConfig.getString(key)
        }
    }
    init {
        val configSettings = remoteConfigSettings {
            // Within 3600 seconds of the last successful fetch, a fetch is served from the cache.
            minimumFetchIntervalInSeconds = 3600
        }
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(configSettings)
        //値変換デフォルト値設定
        remoteConfig.setDefaultsAsync(
            mapOf(
                "map_rootB" to "https://geodata-main.example/GeoData/mapB",
                "map_rootB_cdn" to "https://geodata-cdn.example/GeoData/mapB",
                "admob_timeout" to 10000,
                "low_memory" to 100,
                "second_DSPA" to 0,
                "banner_typeA" to 0,
                "banner_ratioA" to 60,
                "banner_software_render" to true,
                "ad_unitIDA" to "",
                "ad_unitIDEnd" to "",
                "ad_type" to 2,
                "ad_ratio" to 0,
                "ad_interval" to 1,
                "ad_reconsent_days" to 1,
                "ad_denied_allow" to 1717167600,//2024/6/1 0:00 JST(GMT+9)
                "gad_has_consent_for_cookies" to -2,
                "eea_country_codes" to "LI,IS,NO,AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB",
            )
        )
        //サーバーからのデータが取れてきたことを確認
        remoteConfig.activate()
        // Sleeps in 1 ms steps until getAll returns entries, so construction blocks the calling
        // thread until the defaults or the cached values are visible.
        while(remoteConfig.all.isEmpty()){
            Thread.sleep(1)
        }
        activated = true
        // サーバーから非同期的に値を取得
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
            }
        }
    }
}
