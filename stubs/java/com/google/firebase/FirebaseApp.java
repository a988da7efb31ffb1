// Stand-in for Firebase core (not served by any registry here): nothing to set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp app = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return app;
    }
}
