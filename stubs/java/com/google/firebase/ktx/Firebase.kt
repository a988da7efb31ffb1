// Stand-in for the Firebase KTX entry point (not served by any registry here): receiver of the ktx extensions.
package com.google.firebase.ktx

object Firebase
