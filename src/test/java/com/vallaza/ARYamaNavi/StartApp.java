/*
 * Boots the app under Robolectric, follows the chain of activities it starts, then reports and
 * captures the final screen. start resolves the launcher activity and builds each activity through
 * setup. After each one it idles the main looper, so that posted callbacks run, and then takes the
 * next started intent, for at most five hops. The last activity's fragment tree is printed through
 * the recursive printFragments, and its decor view is drawn into a PNG under target.
 */
package com.vallaza.ARYamaNavi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does (run: mvn -q test -Dtest=StartApp); not a test of its own. */
@RunWith(NativeAwareRobolectricRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If the manifest has no launcher entry for this package, resolveActivity returns null and
        // this line throws.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = null;
        // The loop stops when nothing further was started or after five activities, so activities
        // that keep starting each other cannot loop forever.
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            System.out.println("Starting activity: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Advancing 2.5 s of virtual time runs delayed posts, including the stubs' posted SDK
            // callbacks, before checking for a next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            // This takes the oldest intent started since the last check; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Showing activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof FragmentActivity) printFragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), "  ");
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, which the w411dp-h891dp qualifier sets; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path resolves against the working directory, so the target folder must exist there.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Walks fragments depth first through each child fragment manager, adding two spaces of indent
     * per nesting level.
     */
    private static void printFragments(List<Fragment> fragments, String indent) {
        for (Fragment f : fragments) {
            System.out.println(indent + "fragment " + f.getClass().getName() + " tag=" + f.getTag() + (f.isVisible() ? " visible" : " hidden"));
            printFragments(f.getChildFragmentManager().getFragments(), indent + "  ");
        }
    }
}
