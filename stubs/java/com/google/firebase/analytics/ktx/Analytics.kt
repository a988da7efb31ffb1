// Stand-in for the Firebase Analytics KTX API (not served by any registry here): consent settings go to the log only.
package com.google.firebase.analytics.ktx

import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(null)

class ConsentBuilder {
    var analyticsStorage: FirebaseAnalytics.ConsentStatus? = null
    var adStorage: FirebaseAnalytics.ConsentStatus? = null
    var adUserData: FirebaseAnalytics.ConsentStatus? = null
    var adPersonalization: FirebaseAnalytics.ConsentStatus? = null
}

fun FirebaseAnalytics.setConsent(block: ConsentBuilder.() -> Unit) {
    val c = ConsentBuilder().apply(block)
    Log.d("FirebaseAnalytics", "setConsent analyticsStorage=${c.analyticsStorage} adStorage=${c.adStorage} adUserData=${c.adUserData} adPersonalization=${c.adPersonalization}")
}
