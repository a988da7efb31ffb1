/*
 * Robolectric tests that start the main activity on a fixed-size screen and check work done during
 * that start. One test checks that the camera permission is requested once a camera exists and
 * location is granted. The other checks that the old string setting segmentARSatelliteNotification
 * becomes three boolean switches. setPreference is also called directly, to rerun that migration
 * on changed preferences without restarting.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Parts joined to their start (camera permission, preference migration). */
@RunWith(NativeAwareRobolectricRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class JoinedPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ARYamaNaviActivity> main;

    private void start() {
        main = Robolectric.buildActivity(ARYamaNaviActivity.class, new Intent(app, ARYamaNaviActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // Each test calls start, so main is always set by the time close runs.
        main.pause().stop().destroy();
    }

    @Test
    public void resumingTheCameraViewAsksForTheCameraPermission() {
        // Registers one camera and grants fine location beforehand, so the last request recorded
        // should name the camera alone.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void oldSatelliteNotificationSettingBecomesTheSwitches() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the old value is stored before the activity starts and
        // reads it.
        p.edit().putString("segmentARSatelliteNotification", "2").commit();
        start();
        // The value "2" must turn on all three switches.
        assertTrue(p.getBoolean("swSatelliteNotificationISS", false) && p.getBoolean("swSatelliteNotificationCSS", false)
                && p.getBoolean("swSatelliteNotificationHST", false));
        // clear removes the switches the first run wrote, so the checks below see only what this
        // migration writes.
        p.edit().clear().putString("segmentARSatelliteNotification", "1").commit();
        // Reruns the migration on the live activity without restarting it.
        main.get().setPreference();
        assertTrue(p.getBoolean("swSatelliteNotificationISS", false));
        // With "1" only ISS is on. CSS is read with a default of true, so this passes only if CSS
        // was written as false.
        assertFalse(p.getBoolean("swSatelliteNotificationCSS", true));
        // the AR display setting of the same prefix is no notification setting
        p.edit().clear().putString("segmentARSatellite", "2").commit();
        main.get().setPreference();
        // The key segmentARSatellite shares the prefix but must create no switch; contains checks
        // that none was written.
        assertFalse(p.contains("swSatelliteNotificationISS"));
    }
}
