/*
 * One Robolectric test follows a launcher start on a fixed-size screen. It resolves the launcher
 * activity from the manifest and runs the splash until it starts the main activity and finishes.
 * It then builds the main activity from that intent and checks the MAIN fragment's two surfaces,
 * its buttons and its zoom slider. close destroys both activities after the test.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import app.binding.NaviBinding;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher start reaches the main screen. */
@RunWith(NativeAwareRobolectricRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStartTest {
    private ActivityController<SplashActivity> splash;
    private ActivityController<ARYamaNaviActivity> main;

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    @Test
    public void launcherIntentGoesThroughSplashToTheCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Asks the package manager which activity answers a launcher intent for this package, so
        // the test follows the manifest rather than a fixed class.
        String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), launcher);
        splash = Robolectric.buildActivity(SplashActivity.class, launch.setClassName(app, launcher)).setup();
        // 2100 ms of virtual time lets the splash screen's delayed start of the next activity
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ARYamaNaviActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        main = Robolectric.buildActivity(ARYamaNaviActivity.class, next).setup();
        // Runs the tasks the main activity posted during setup, so that its fragment is attached
        // and resumed before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("MAIN");
        assertTrue(f instanceof ARYamaNaviFragment);
        assertTrue(f.isResumed() && f.isVisible());
        // The fragment's view binding is obtained through a helper shared with
        // MainScreenHandlersTest.
        NaviBinding b = MainScreenHandlersTest.binding(f);
        assertTrue(b.mainSurface.isAttachedToWindow() && b.uiSurface.isAttachedToWindow());
        assertTrue(b.menuButton.isShown() && b.menuButton.hasOnClickListeners() && b.clearButton.hasOnClickListeners());
        // The slider's first thumb must start at 50.
        assertEquals(50f, b.zoomSlider.getValues().get(0), 0f);
    }
}
