/*
 * Starts the main activity under the app's runner and checks values that cross the native methods,
 * read back through the app's own classes. The tests confirm that every declared native method
 * links, that an altitude typed into the dialog reads back, that photo and 360 modes opened by the
 * fragment reach the surface and the detail screen, and that the search list gets no rows. Private
 * fragment methods are reached through call(). close() destroys the activity and then idles a
 * second so delayed tasks do not spill into the next test.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The JNI boundary and the state the engine stand-in keeps, read back through the app's classes. */
@RunWith(NativeAwareRobolectricRunner.class)
public class NativeBoundaryTest {
    /**
     * Stays null in everyDeclaredNativeMethodLinks, which never builds an activity.
     */
    private ActivityController<ARYamaNaviActivity> main;
    private ARYamaNaviFragment yama;

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        main = Robolectric.buildActivity(ARYamaNaviActivity.class).setup();
        idle(500);
        yama = (ARYamaNaviFragment) main.get().getSupportFragmentManager().findFragmentByTag("MAIN");
    }

    /**
     * getDeclaredMethod only finds no-argument methods declared on the runtime class itself, not
     * inherited ones.
     */
    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    public void starsGoAheadWhenTheNotificationPermissionWasAskedBefore() {
        start();
        ARYamaNaviActivity a = main.get();
        a.checkNotificationPermission(); // the first calcStars asks
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(a.checkNotificationPermission()); // asked and refused before: the calculation runs without asking
    }

    @Test
    public void everyDeclaredNativeMethodLinks() throws Exception {
        Class.forName(ARYamaNaviActivity.class.getName()); // its class init loads native-lib
        ClassLoader loader = ARYamaNaviActivity.class.getClassLoader();
        // The class directory comes from the class file's URL; new File(URI) needs a file: URI, so
        // this works only when classes load from a directory, not a jar.
        File dir = new File(loader.getResource("com/vallaza/ARYamaNavi/ARYamaNaviActivity.class").toURI()).getParentFile();
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // allocateInstance makes an object without running any constructor, so instance natives
        // can be invoked without building activities or views.
        Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        List<String> unlinked = new ArrayList<>();
        int natives = 0;
        for (String file : dir.list()) {
            if (!file.endsWith(".class")) continue;
            // Initialisation is off so no other class's static initialiser runs; the 6 characters
            // stripped are ".class", and nested classes keep their $ binary names.
            Class<?> c = Class.forName("com.vallaza.ARYamaNavi." + file.substring(0, file.length() - 6), false, loader);
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isNative(m.getModifiers())) continue;
                natives++;
                Object[] args = new Object[m.getParameterCount()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = types[i];
                    // Each parameter gets a zero, false, empty string, empty array or null; only
                    // the link matters, but the native code must accept these values.
                    args[i] = t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t == float.class ? 0f
                            : t == double.class ? 0d : t == String.class ? "" : t.isArray() ? Array.newInstance(t.getComponentType(), 0) : null;
                }
                m.setAccessible(true);
                try {
                    m.invoke(Modifier.isStatic(m.getModifiers()) ? null : allocate.invoke(unsafe, c), args);
                } catch (InvocationTargetException e) {
                    // Only UnsatisfiedLinkError counts as unlinked; any other failure from the
                    // native call is rethrown and fails the test.
                    if (e.getCause() instanceof UnsatisfiedLinkError) unlinked.add(c.getSimpleName() + "." + m.getName());
                    else throw e;
                }
            }
        }
        // A floor above 100 keeps the test from passing with nothing checked if the scan finds no
        // classes.
        assertTrue("native methods found: " + natives, natives > 100);
        assertEquals("unlinked: " + unlinked, 0, unlinked.size());
    }

    /** Altitude dialog: the height typed in is what the dialog shows the next time (setHeightCpp -> getHeightCpp). */
    @Test
    public void heightSetInTheAltitudeDialogReadsBack() {
        start();
        LocationManager.setLocation(35.36, 138.73, 800.0); // allowed range 750..1800
        // Two values in a row prove the second replaces the first instead of the first simply
        // persisting.
        for (String typed : new String[] {"1234", "900"}) {
            assertEquals(typed, setAltitude(typed));
        }
    }

    /** Opens the altitude dialog, types text, presses OK; returns what a fresh dialog then shows. */
    private String setAltitude(String text) {
        openAltitudeDialog().setText(text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK is only asserted enabled for text inside the allowed range.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        String shown = openAltitudeDialog().getText().toString();
        // The fresh dialog is dismissed so the next openAltitudeDialog finds a new one as the
        // latest.
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    /** What the menu's altitude item does (androidx PopupMenu: no shadow to tap it). */
    private EditText openAltitudeDialog() {
        try {
            // Reflection wraps any failure as AssertionError, since the helper declares no checked
            // exceptions.
            call(yama, "onAltLabelTapped");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first EditText found, or null when the tree has none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Photo / 360 modes opened and closed by the main fragment are what the detail screen and the GL view read. */
    @Test
    public void photoModesAndShowFlagReadBackInTheDetailScreen() throws Exception {
        start();
        DetailFragment detail = new DetailFragment("Peak", 1L, 2L, true);
        main.get().getSupportFragmentManager().beginTransaction().addToBackStack("List")
                .add(R.id.frameLayout2, detail, "DETAIL").commit();
        idle(200);
        detail.addControlTable(); // what the engine does once the detail is set
        ListView list = detail.requireView().findViewById(R.id.detailList);
        // get_binding$ARYamaNavi is the Kotlin getter of an internal property, which carries the
        // module name as a suffix.
        Object surface = yama.get_binding$ARYamaNavi().mainSurface;

        call(yama, "openSphereCpp");
        // Opening the sphere sets the 360 flag seen by both the fragment and the GL surface, and
        // puts the detail screen in photo mode.
        assertTrue((Boolean) call(yama, "is360PhotoModeCpp"));
        assertTrue((Boolean) call(surface, "is360PhotoModeCpp"));
        assertTrue(detail.isPhotoMode());
        call(yama, "close360PhotoCpp");
        assertFalse((Boolean) call(surface, "is360PhotoModeCpp"));
        call(yama, "closePhotoCpp");
        call(yama, "openPhotoCpp");
        // A plain photo opened after closing is not a 360 photo.
        assertFalse((Boolean) call(yama, "is360PhotoModeCpp"));
        String move = main.get().getString(R.string.MoveToPeak);
        assertNull("photo mode leaves out MoveToPeak", button(list, move));
        call(yama, "closePhotoCpp");
        assertFalse(detail.isPhotoMode());
        // Closing the photo brings the MoveToPeak button back into the control row.
        assertNotNull(button(list, move));

        String show = main.get().getString(R.string.ShowPeak), hide = main.get().getString(R.string.HidePeak);
        // Whichever of the show and hide labels is present is the toggle, so the test works from
        // either starting flag.
        Button toggle = button(list, hide) != null ? button(list, hide) : button(list, show);
        String before = toggle.getText().toString();
        toggle.performClick();
        idle(200);
        assertNotNull("the show flag toggled", button(list, before.equals(hide) ? show : hide));
    }

    /** The button with this label in a freshly made control row (row 0), or null. */
    private static Button button(ListView list, String label) {
        // getView with no recycled view builds a new row each call, so the labels reflect the
        // current state; every child is cast to Button.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            if (b.getText().toString().equals(label)) return b;
        }
        return null;
    }

    /** The search button opens the list screen; the stand-in's empty table gives it 0 rows. */
    @Test
    public void emptyTableGivesTheListScreenNoRows() {
        start();
        yama.get_binding$ARYamaNavi().routeButton.performClick();
        idle(1000);
        Fragment list = main.get().getSupportFragmentManager().findFragmentByTag("LIST");
        assertTrue(list instanceof ExListFragment);
        View v = list.requireView();
        ExpandableListView rows = v.findViewById(R.id.expandableListView);
        assertNotNull(v.findViewById(R.id.searchView));
        assertNotNull(v.findViewById(R.id.tabLayout));
        assertNotNull(v.findViewById(R.id.toolbar));
        // The adapter, the view and the fragment must each report 0 rows.
        assertEquals(0, rows.getExpandableListAdapter().getGroupCount());
        assertEquals(0, rows.getCount());
        assertEquals(0, ((ExListFragment) list).getGroupCount());
    }
}
