/*
 * Robolectric tests that run the splash and main activities and a map fragment on the main looper,
 * advancing virtual time so delayed work fires. The first test checks the remote-config defaults
 * the app reads. It then stops and restarts the main activity and checks that, after the load
 * timeout, the banner container holds one child that is not an AdView. The second test opens a map
 * fragment through the private changeFragment by reflection and closes it with its left button. It
 * then checks that the camera target and zoom were written back.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import app.binding.FragmentHostBinding;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.SupportMapFragment;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ad and remote-config stand-ins through the app's own code. */
@RunWith(NativeAwareRobolectricRunner.class)
public class AdsAndConfigTest {
    /**
     * Both controllers are set by the tests, but close tears down only main; the first test
     * destroys splash itself.
     */
    private ActivityController<?> splash, main;

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
        // Runs a further second of queued main-looper work after the destroy, so delayed callbacks
        // it posted have run before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Advances the main looper's clock by ms and runs every task that comes due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A new user opens the app (splash, then main), leaves it and comes back: no app-open ad, and the banner ends empty. */
    @Test
    public void newUserGetsNoAppOpenAdAndTheBannerFallsBackToNoAd() {
        Application app = RuntimeEnvironment.getApplication();
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves time past the splash screen's wait so that it has started the next activity.
        idle(2500);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ARYamaNaviActivity.class.getName(), next.getComponent().getClassName());
        // Builds the main activity from the very intent the splash started, as a real launch
        // would.
        main = Robolectric.buildActivity(ARYamaNaviActivity.class, next).setup();
        splash.pause().stop().destroy();
        idle(500);
        // remote-config values the app reads come from its own defaults
        assertEquals(2, RemoteConfig.Companion.getLong("ad_type"));
        assertEquals(0, RemoteConfig.Companion.getLong("ad_ratio"));
        assertEquals(1, RemoteConfig.Companion.getLong("ad_interval"));
        assertEquals(100, RemoteConfig.Companion.getLong("low_memory"));
        assertEquals(60, RemoteConfig.Companion.getLong("banner_ratioA"));
        assertTrue(RemoteConfig.Companion.getBoolean("banner_software_render"));
        assertEquals("", RemoteConfig.Companion.getString("ad_unitIDEnd"));
        assertTrue(RemoteConfig.getValue("eea_country_codes").contains(",DE,"));

        // Stopping and starting again is the return to the app at which an app-open ad could
        // appear.
        main.pause().stop();
        idle(1500); // ProcessLifecycleOwner sends ON_STOP after its delay
        main.start().resume();
        idle(1000);
        ARYamaNaviActivity activity = (ARYamaNaviActivity) main.get();
        FrameLayout adHost = activity.findViewById(R.id.adViewContainer);
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        // The banner controller must already be set up, or the banner checks below would prove
        // nothing.
        assertTrue(BannerAdController.Companion.isInitialized());
        assertEquals(View.VISIBLE, adHost.getVisibility()); // no app-open ad covers the screen
        assertEquals(0, adHost.getChildCount());
        assertTrue("an AdMob banner is requested", bottom.getChildAt(0) instanceof AdView);

        idle(11000); // AdMob answers no fill; after the 10 s timeout the app drops it for AppLovin
        // Every child left in the container is checked: none may be an AdView, and none may have
        // been scaled.
        for (int i = 0; i < bottom.getChildCount(); i++) {
            assertFalse(bottom.getChildAt(i) instanceof AdView);
            assertEquals(1f, bottom.getChildAt(i).getScaleX(), 0f); // never scaled by an onAdLoaded
        }
        assertEquals(1, bottom.getChildCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("adMobInitF", false));
    }

    /** The map opens as the app opens it (changeFragment), gets onMapReady and reports the position back on close. */
    @Test
    public void mapFragmentReportsItsCameraTargetOnClose() throws Exception {
        main = Robolectric.buildActivity(ARYamaNaviActivity.class).setup();
        idle(500);
        ARYamaNaviActivity activity = (ARYamaNaviActivity) main.get();
        ARYamaNaviFragment yama = (ARYamaNaviFragment) activity.getSupportFragmentManager().findFragmentByTag("MAIN");
        // A known position is set first, so the value the map reports back can be compared with
        // it.
        LocationManager.setLocation(35.3606, 138.7274, 0.0);
        Location before = LocationManager.Companion.getCurrentLocation();
        // changeFragment is private, so it is reached by reflection with its exact parameter
        // types: a PopupFragment, a tag and a boolean.
        Method change = ARYamaNaviFragment.class.getDeclaredMethod("changeFragment", PopupFragment.class, String.class, boolean.class);
        change.setAccessible(true);
        change.invoke(yama, new MapFragment(), "MAP", false);
        idle(500);
        Fragment map = activity.getSupportFragmentManager().findFragmentByTag("MAP");
        assertNotNull(map);
        // The map fragment hosts a SupportMapFragment as its first child fragment.
        assertTrue(map.getChildFragmentManager().getFragments().get(0) instanceof SupportMapFragment);

        // The left button of the host layout closes the map, which is when it reports its camera
        // target.
        FragmentHostBinding.bind(map.requireView()).leftButton.performClick();
        idle(500);
        assertTrue(map.isRemoving() || map.isDetached() || !map.isAdded());
        Location after = LocationManager.Companion.getCurrentLocation();
        // assertNotSame checks identity: a new Location object must have been stored, even though
        // its coordinates equal the ones set.
        assertNotSame("the map reported a location back", before, after);
        assertEquals(35.3606, after.getLatitude(), 1e-9);
        assertEquals(138.7274, after.getLongitude(), 1e-9);
        // A default of -1 makes a missing zoom key fail the check.
        assertEquals(12f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("zoom", -1f), 0f);
    }
}
