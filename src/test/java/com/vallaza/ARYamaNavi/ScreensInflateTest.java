/*
 * Checks layouts, numeric view and string ids, and preference XML by running them through the
 * app's own objects on a built main activity. Binding classes inflate their layouts, and the
 * static defaults map is read by reflection and checked against the type each key prefix implies.
 * Settings are opened through the fragment's private menu handler, a settings row opens the web
 * popup, and both survive a recreate. The share button opens an action sheet whose cancel button
 * removes it. start() and close() follow the same build, idle and tear-down pattern as the other
 * screen tests.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import app.binding.FragmentHostBinding;
import app.binding.MapScreenBinding;
import app.binding.NaviBinding;
import app.binding.WebScreenBinding;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Layouts, numeric ids and preference XML, through the app's own objects. */
@RunWith(NativeAwareRobolectricRunner.class)
public class ScreensInflateTest {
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

    /**
     * Returns the activity's fragment manager so tests can look up popups without reaching through
     * main.
     */
    private FragmentManager start() {
        main = Robolectric.buildActivity(ARYamaNaviActivity.class).setup();
        idle(500);
        yama = (ARYamaNaviFragment) main.get().getSupportFragmentManager().findFragmentByTag("MAIN");
        return main.get().getSupportFragmentManager();
    }

    /** The hand-kept binding classes inflate their layouts and find every view by their numeric ids. */
    @Test
    public void bindingClassesInflateAndBind() {
        start();
        LayoutInflater inflater = main.get().getLayoutInflater();
        // Each binding inflates with no parent and no attach; a non-null view shows its numeric id
        // resolved in the layout.
        assertNotNull(NaviBinding.inflate(inflater, null, false).mainSurface);
        assertNotNull(FragmentHostBinding.inflate(inflater, null, false).fragmentContainer);
        assertNotNull(MapScreenBinding.inflate(inflater, null, false).mapView);
        assertNotNull(WebScreenBinding.inflate(inflater, null, false).webView);
    }

    /** Defaults collected from R.xml.setting (and the screens it reaches) have the type their key prefix implies. */
    @Test
    @SuppressWarnings("unchecked")
    public void preferenceDefaultsHaveTheirPrefixType() throws Exception {
        start();
        Field f = ARYamaNaviActivity.class.getDeclaredField("defaults");
        f.setAccessible(true);
        // defaults is a static field, so it is read with a null receiver.
        Map<String, Object> defaults = (Map<String, Object>) f.get(null);
        for (String key : new String[] {"segmentUnitType", "sliderFoV", "sliderARDelay", "swPhotoCrop", "swARName", "segmentARGrid"}) {
            assertTrue(key, defaults.containsKey(key));
        }
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.startsWith("slider")) assertTrue(key, v instanceof Float);
            if (key.startsWith("sw")) assertTrue(key, v instanceof Boolean);
            // Segment values must be strings holding an integer: a non-string fails the cast and
            // bad text throws NumberFormatException.
            if (key.startsWith("segment")) Integer.parseInt((String) v);
        }
        main.get().setPreference(); // pushes every default to the engine, casting by prefix
        main.get().resetDefaultPreference(R.xml.setting);
        // After the reset, reading sliderFoV back gives the collected default.
        assertEquals(defaults.get("sliderFoV"), ARYamaNaviActivity.getFloatPreference("sliderFoV"));
    }

    /** The menu (numeric string ids) builds, Settings opens its popup, and a settings row opens the web popup. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void settingsAndWebPopupOpenAsTheAppOpensThem() throws Exception {
        FragmentManager fm = start();
        // The menu is built first, as a real tap would do, before its Settings handler runs.
        yama.onMenuButtonTapped(yama.get_binding$ARYamaNavi().menuButton);
        Method settings = ARYamaNaviFragment.class.getDeclaredMethod("onSettingsMenuItem", android.view.MenuItem.class);
        settings.setAccessible(true);
        // The (Object) cast passes one null argument rather than a null varargs array, so the
        // handler must not read its MenuItem.
        settings.invoke(yama, (Object) null); // the menu's Settings item
        idle(1000);
        Fragment popup = fm.findFragmentByTag("SETTING");
        assertTrue(popup instanceof SettingsPopupFragment);
        SettingsFragment list = (SettingsFragment) popup.getChildFragmentManager().getFragments().get(0);
        assertTrue(list.findPreference("segmentUnitType") instanceof SegmentPreference);
        assertTrue(list.findPreference("sliderFontScale") instanceof SliderPreference);
        assertTrue(list.findPreference("swPhotoCrop") instanceof SwitchPreference);
        RecyclerView rows = list.getListView();
        RecyclerView.Adapter adapter = rows.getAdapter();
        assertTrue(adapter.getItemCount() > 20);
        for (int i = 0; i < adapter.getItemCount(); i++) { // every row (slider, segment, switch ...) inflates and binds
            // Creating and binding a holder for each row's view type inflates every row layout;
            // any failure there fails the test.
            adapter.bindViewHolder(adapter.createViewHolder(rows, adapter.getItemViewType(i)), i);
        }
        assertNotNull(popup.requireView().findViewById(R.id.popupPanel));

        Preference ack = list.findPreference("Acknowledgements");
        ack.performClick();
        idle(1000);
        WebPopupFragment web = null;
        // The last WebPopupFragment in the manager's list is the one kept.
        for (Fragment f : fm.getFragments()) if (f instanceof WebPopupFragment) web = (WebPopupFragment) f;
        assertNotNull(web);
        WebView view = WebScreenBinding.bind(web.requireView()).webView;
        assertEquals("file:///android_asset/License.html", shadowOf(view).getLastLoadedUrl());
        main.get().getAssets().open("License.html").close();
        // open throws if an asset is missing, so opening and closing both files proves they ship.
        main.get().getAssets().open("PrivacyPolicy.html").close();

        main.recreate(); // a rotation: both popups come back as they were
        idle(1000);
        // recreate builds a new activity with its own fragment manager, so it is fetched again.
        fm = main.get().getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("SETTING").getChildFragmentManager().getFragments().get(0) instanceof SettingsFragment);
        for (Fragment f : fm.getFragments()) if (f instanceof WebPopupFragment) web = (WebPopupFragment) f;
        WebScreenBinding restored = WebScreenBinding.bind(web.requireView());
        // The restored popup keeps its toolbar title and the URL it loaded.
        assertEquals(main.get().getString(R.string.all_acknowledgements), restored.toolbar.getTitle().toString());
        assertEquals("file:///android_asset/License.html", shadowOf(restored.webView).getLastLoadedUrl());
    }

    /** The share button opens the action sheet; its cancel button closes it. */
    @Test
    public void actionSheetOpensFromShareAndCancels() {
        FragmentManager fm = start();
        yama.get_binding$ARYamaNavi().shareButton.performClick();
        idle(500);
        ActionSheetDialog sheet = null;
        for (Fragment f : fm.getFragments()) if (f instanceof ActionSheetDialog) sheet = (ActionSheetDialog) f;
        assertNotNull(sheet);
        View v = sheet.requireView();
        assertNotNull(v.findViewById(R.id.positive));
        assertNotNull(v.findViewById(R.id.negative));
        v.findViewById(R.id.cancel).performClick();
        idle(500);
        // Cancel removes the sheet, so it is no longer added to the manager.
        assertFalse(sheet.isAdded());
    }
}
