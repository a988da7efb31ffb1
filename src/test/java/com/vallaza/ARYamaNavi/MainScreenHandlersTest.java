/*
 * Drives the app's main activity under Robolectric and checks that the main fragment's buttons,
 * menus, sliders and popups change the sky time, open pickers and dialogs, and release what they
 * hold. Every test except the scroll-button one calls start(), which builds the activity, finds
 * the fragment tagged "MAIN" and reads that fragment's private view binding into b. After each tap
 * the tests idle the main looper so that posted work and fragment transactions finish before the
 * assertions. Sky time is read back from the ARYama singleton as seconds since 1970 plus an
 * offset. Menus are tapped through the ListView of the latest popup window, matching items by
 * their title text.
 */
package com.vallaza.ARYamaNavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.binding.NaviBinding;
import com.google.android.material.button.MaterialButtonToggleGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The fragment's handlers reached from the main screen. */
@RunWith(NativeAwareRobolectricRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenHandlersTest {
    /**
     * Stays null in tests that never call start(), so close() has nothing to tear down for them.
     */
    private ActivityController<ARYamaNaviActivity> main;
    private ARYamaNaviFragment fragment;
    /**
     * The main fragment's binding, read by reflection in start(); it is only set once start() has
     * run.
     */
    private NaviBinding b;

    private void start() {
        Context app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, and the idle that follows
        // lets the transaction that adds the "MAIN" fragment complete before the lookup.
        main = Robolectric.buildActivity(ARYamaNaviActivity.class, new Intent(app, ARYamaNaviActivity.class)).setup();
        idle();
        fragment = (ARYamaNaviFragment) fm().findFragmentByTag("MAIN");
        b = binding(fragment);
    }

    /**
     * Reads the fragment's private _binding field by reflection and turns any reflective failure
     * into an AssertionError, so a renamed field fails the test rather than forcing a checked
     * exception on callers.
     */
    static NaviBinding binding(Fragment f) {
        try {
            Field b = ARYamaNaviFragment.class.getDeclaredField("_binding");
            b.setAccessible(true);
            return (NaviBinding) b.get(f);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void close() {
        // Tears down in lifecycle order: pause, then stop, then destroy.
        if (main != null) main.pause().stop().destroy();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper without moving its clock forward;
        // delayed tasks such as held-button repeats need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FragmentManager fm() {
        return main.get().getSupportFragmentManager();
    }

    /** Sky time shown, as the pickers read it. */
    private Calendar skyTime() {
        ARYama yama = ARYama.Companion.getInstance();
        Calendar c = Calendar.getInstance();
        // The sum is in seconds and is scaled to milliseconds; the cast drops any fraction. For
        // example, 1.0e9 s plus an 86400 s offset gives 1000086400000 ms. Calendar.getInstance
        // uses the default time zone, so the year and hour fields are read in local time.
        c.setTimeInMillis((long) ((yama.getSec1970() + yama.getOffset1970()) * 1000));
        return c;
    }

    /** Taps the main menu's item titled title; returns all item titles. */
    private List<String> tapMenu(int title) {
        // The main menu is the one opened by the binding's menuButton.
        return tapMenu(b.menuButton, title);
    }

    /** Taps the item titled title of the menu that button opens; returns all item titles. */
    static List<String> tapMenu(View button, int title) {
        button.performClick();
        idle();
        // Assumes the last popup window opened is the menu, and that its content view is a
        // ListView of MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()));
            // The loop goes on after a click, so the returned list always holds every title; an
            // item is clicked whenever its title equals the resource string.
            if (titles.get(i).equals(RuntimeEnvironment.getApplication().getString(title))) list.performItemClick(null, i, 0);
        }
        // Lets the clicked item's action run before the caller asserts on it.
        idle();
        return titles;
    }

    @Test
    public void menuOffersItsItemsAndSettingsOpensThePopupUntilBack() {
        start();
        List<String> titles = tapMenu(R.string.Settings);
        // Each of these resource titles must be among the menu's items.
        for (int id : new int[] {R.string.altitude, R.string.map_button, R.string.switch_view, R.string.sample_photo,
                R.string.sample_pano, R.string.album, R.string.date, R.string.time, R.string.now})
            assertTrue(titles.contains(main.get().getString(id)));
        assertTrue(fm().findFragmentByTag("SETTING") instanceof SettingsPopupFragment);
        // While the settings popup is open the fragment's onActivityF reads true; after back it
        // must read false again.
        assertTrue(fragment.getOnActivityF());
        // the settings' album button launches the image picker (SettingsFragment.imagePicker)
        SettingsFragment settings = (SettingsFragment) fm().findFragmentByTag("SETTING").getChildFragmentManager().getFragments().get(0);
        settings.findPreference("btnAlbum").performClick();
        // The started intent must be a content picker for any image type.
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // back pops the popup; onBackStackChanged frees the screen, so the menu's time item works again
        main.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(fm().findFragmentByTag("SETTING"));
        assertFalse(fragment.getOnActivityF());
        // The time item opening its picker shows the menu works again once the popup is gone.
        tapMenu(R.string.time);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void dateAndTimeButtonsOpenPickersThatMoveTheSkyTime() {
        start();
        // The year is captured before the change, so the assertion can check a move of exactly one
        // year.
        int year = skyTime().get(Calendar.YEAR);
        b.zoomOutButton.performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so 2 picks March; day 1 is then asserted on the sky
        // time.
        date.updateDate(year + 1, 2, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(date.isShowing());
        assertEquals(year + 1, skyTime().get(Calendar.YEAR));
        assertEquals(1, skyTime().get(Calendar.DAY_OF_MONTH));
        // Once the sky time is moved away from now, the reset button shows.
        assertEquals(View.VISIBLE, b.resetButton.getVisibility());

        // connectButton opens a time picker preset to the current sky hour.
        b.connectButton.performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(skyTime().get(Calendar.HOUR_OF_DAY), shadowOf(time).getHourOfDay());
        time.updateTime(21, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar c = skyTime();
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, c.get(Calendar.MINUTE));
        // The time change keeps day 1 chosen in the date picker, so only hour and minute were
        // replaced.
        assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void steppersMoveByDaysWhileHeldAndNowResets() {
        start();
        ARYama yama = ARYama.Companion.getInstance();
        double start = yama.getOffset1970();
        // Both events use time 0 at point (1,1); only the action differs.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        // Pressing modeButton steps the offset back one day (86400 s) at once.
        b.modeButton.dispatchTouchEvent(down);
        idle();
        assertEquals(start - 86400, yama.getOffset1970(), 1e-6);
        // held: steps again after 500, 833 and 1083 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The first step plus three repeats within the 1100 ms gives 4 × 86400 s back.
        assertEquals(start - 4 * 86400, yama.getOffset1970(), 1e-6);
        b.modeButton.dispatchTouchEvent(up);
        // After release, a further second brings no more steps, so the repeats stopped with
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(start - 4 * 86400, yama.getOffset1970(), 1e-6);
        b.playButton.dispatchTouchEvent(down);
        idle();
        b.playButton.dispatchTouchEvent(up);
        // A quick tap on playButton steps one day forward: −4 + 1 = −3 days.
        assertEquals(start - 3 * 86400, yama.getOffset1970(), 1e-6);

        // Moving the slider off its middle also makes the reset button visible.
        b.zoomSlider.setValues(60f);
        assertEquals(View.VISIBLE, b.resetButton.getVisibility());
        // Reset returns the offset to exactly 0, hides the button and puts the slider back at 50.
        b.resetButton.performClick();
        assertEquals(0, yama.getOffset1970(), 0);
        assertEquals(View.INVISIBLE, b.resetButton.getVisibility());
        assertEquals(50f, b.zoomSlider.getValues().get(0), 0f);
    }

    @Test
    public void aDaySteppedOnAFrozenTimeStaysWhenTheClockRunsAgain() {
        start();
        ARYama yama = ARYama.Companion.getInstance();
        yama.setTime(1.0e9); // a photo's date freezes the sky time
        b.playButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        b.playButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        yama.setTimeDelta(0.0); // the time slider's spring-back lets the clock run again
        // The stepped day must survive the clock restarting: frozen 1.0e9 s plus 86400 s, within 5
        // s for clock time passing during the test.
        assertEquals(1.0e9 + 86400, yama.getSec1970() + yama.getOffset1970(), 5);
    }

    @Test
    public void closingTheMapPopupEndsItsLocationUpdates() {
        // The permission is granted before start so that the map popup can register for location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        tapMenu(R.string.map_button);
        Fragment map = fm().findFragmentByTag("MAPO");
        LocationManager lm = main.get().getSystemService(LocationManager.class);
        // The map fragment itself is the listener registered with the LocationManager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(map));
        main.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(fm().findFragmentByTag("MAPO"));
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(map));
    }

    @Test
    public void closeDropsThePhotoAndSearchOpensTheList() {
        start();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ARYamaNaviFragment.Companion.setCameraPhotoBmp(photo);
        // stopButton must recycle the held photo bitmap and clear the static reference.
        b.stopButton.performClick();
        idle();
        assertTrue(photo.isRecycled());
        assertNull(ARYamaNaviFragment.Companion.getCameraPhotoBmp());
        // routeButton opens the list screen tagged "LIST".
        b.routeButton.performClick();
        idle();
        assertTrue(fm().findFragmentByTag("LIST") instanceof ExListFragment);
    }

    @Test
    public void skipButtonFollowsTheScrollInListAndDetail() {
        Context app = RuntimeEnvironment.getApplication();
        Button skip = new Button(app);
        ListView list = new ListView(app);
        // Arguments are the first visible row, the visible count and the total: with row 2 of 20
        // first, the button shows turned to 180°.
        new ScrollButtonListener(list, skip).onScroll(list, 2, 5, 20);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(180f, skip.getRotation(), 0f);
        // With row 1 first it points at 0°.
        new ScrollButtonListener(skip).onScroll(list, 1, 5, 20);
        assertEquals(0f, skip.getRotation(), 0f);
        // When 5 visible rows cover all 5, the button hides.
        new ScrollButtonListener(skip).onScroll(list, 0, 5, 5);
        assertEquals(View.INVISIBLE, skip.getVisibility());
    }

    @Test
    public void helpThenBackLeavesTheScreenWorking() {
        start();
        tapMenu(R.string.help);
        // The help item starts HelpActivity, and onActivityF stays true until that activity ends.
        Intent help = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(fragment.getOnActivityF());
        // Running HelpActivity through its whole lifecycle is what sets onActivityF back to false.
        Robolectric.buildActivity(HelpActivity.class, help).setup().pause().stop().destroy();
        assertFalse(fragment.getOnActivityF());
        // Settings opening again shows the screen still takes input after help.
        tapMenu(R.string.Settings);
        assertTrue(fm().findFragmentByTag("SETTING") instanceof SettingsPopupFragment);
    }

    /** Drags the slider from one point to another, as a finger does, fractions of its track width. */
    private void drag(View slider, float from, float to) {
        // Touches sit on the vertical middle; x positions are fractions of the view's full width,
        // padding included.
        float y = slider.getHeight() / 2f, w = slider.getWidth();
        // Down, move and up at times 0, 10 and 20 ms make one continuous drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * to, y, 0));
    }

    @Test
    public void onlyTheTimeSliderMovesTheTimeAndFiltersKeepTheirValues() {
        start();
        ARYama yama = ARYama.Companion.getInstance();
        b.cancelButton.performClick(); // leaves the compass adjustment (this host has no compass) for the time slider
        // A drag from the middle to 90% moves time forward, so dtime is positive.
        drag(b.zoomSlider, 0.5f, 0.9f);
        assertTrue(yama.getDtime() > 0);
        assertEquals(View.VISIBLE, b.resetButton.getVisibility());
        // Within a second the time slider springs back to its middle value 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(50f), b.zoomSlider.getValues());
        b.resetButton.performClick();

        // The elevation filter turns the same slider into a two-thumb range from 0 to 100.
        tapMenu(b.navigateButton, R.string.filter_elevation);
        assertEquals(List.of(0f, 100f), b.zoomSlider.getValues());
        // Dragging from 2% to 40% moves the lower thumb above 20, and the range keeps both thumbs
        // after the idle.
        drag(b.zoomSlider, 0.02f, 0.4f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, b.zoomSlider.getValues().size());
        assertTrue(b.zoomSlider.getValues().get(0) > 20f);
        // Filter drags leave dtime, the offset and the reset button untouched.
        assertEquals(0, yama.getDtime(), 0);
        assertEquals(0, yama.getOffset1970(), 0);
        assertEquals(View.INVISIBLE, b.resetButton.getVisibility());
    }

    @Test
    public void aSegmentAlwaysShowsOneChoice() {
        start();
        tapMenu(R.string.Settings);
        SettingsFragment settings = (SettingsFragment) fm().findFragmentByTag("SETTING").getChildFragmentManager().getFragments().get(0);
        SegmentPreference units = settings.findPreference("segmentUnitType");
        MaterialButtonToggleGroup group = units.segmentGroup;
        // Each click checks exactly the clicked button of the toggle group.
        group.getChildAt(0).performClick();
        assertEquals(group.getChildAt(0).getId(), group.getCheckedButtonId());
        group.getChildAt(1).performClick();
        assertEquals(group.getChildAt(1).getId(), group.getCheckedButtonId());
        // After the second button is checked, the stored value for the key is the string "1".
        assertEquals("1", units.getSharedPreferences().getString("segmentUnitType", null));
    }
}
