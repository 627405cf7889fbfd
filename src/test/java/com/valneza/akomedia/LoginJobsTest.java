/*
 * Robolectric tests of MainActivity once permissions are granted, run against the backend started
 * in setUp with a fixed ANDROID_ID of dev-j8. They cover login checks that send no request and
 * refused logins. They also cover the car-selection dialog, which ends on MainMenuFragment with an
 * open App.instance connection, and a stored login that is reused or rechecked at launch. The rest
 * covers the blocked screen, the password eye, copying the device id, and back and exit on car and
 * user screens. The helpers share the activity field: launch builds a new activity, login clears
 * the stored user data and then launches and types, and click, back and toast idle the main looper
 * before each check.
 */
package com.valneza.akomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.dialogs.EndGpsDialog;
import app.dialogs.ExitAppDialog;
import app.fragments.CalendarFragment;
import app.fragments.MainMenuFragment;
import app.fragments.PdfListFragment;
import app.fragments.ScreenRecordFragment;
import app.fragments.WebFragment;
import app.model.ProjectInfo;
import app.player.MusicPlayer;
import app.settings.UserPrefs;
import app.sync.App;
import app.ui.BlockUserFragment;
import app.ui.OnlinePlayingFragment;
import app.ui.LoginFragment;
import app.ui.MenuFragment;
import app.ui.OnlineFragment;
import data.CategoryRepository;
import testutil.AppState;
import backend.BackendStub;

/** App start with a stored login, login with its checks and routes, car connect, the blocked screen, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    BackendStub stub;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        stub = BackendStub.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        // The device id the app reads; tests expect to find it stored on the picked car and copied
        // to the clipboard.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-j8");
    }

    @After
    public void tearDown() {
        // App.instance is static, so a connection opened by one test would otherwise stay open
        // into the next.
        if (App.instance != null) App.instance.closeConnection();
        // Clears the device bindings that a car pick writes, so a following test finds both cars
        // free.
        for (String car : new String[]{"NV07", "NV08"}) {
            stub.data().car(car).addProperty("deviceId", "");
            stub.data().car(car).addProperty("androidId", "");
        }
    }

    /**
     * Polls the condition for up to 8 seconds, idling the main looper and sleeping 20 ms each
     * round so work posted from other threads can run; fails with "timed out" after the deadline.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with no stored login, types the credentials and taps login. */
    void login(String user, String password) {
        // Empty stored user data makes the launch show the login form instead of reusing an
        // earlier login.
        UserPrefs.getInstance().setMobileUserData("");
        launch();
        type(user, password);
    }

    void type(String user, String password) {
        ((EditText) activity.findViewById(R.id.edit_user)).setText(user);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        // Both fields are always overwritten before the tap, so each call fully states the input
        // being checked.
        click(R.id.button_login);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitScreen(Class<?> screen) {
        waitFor(() -> screen.isInstance(activity.currentFragment));
    }

    String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Counts every /mobile/login request received; tests compare the count before and after a step
     * to prove whether it sent one.
     */
    long logins() {
        return stub.requests().stream().filter(r -> r.path.endsWith("/mobile/login")).count();
    }

    /**
     * The active network's capabilities, which tests change through the shadow to alter bandwidth.
     */
    NetworkCapabilities network() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        return cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    Fragment dialog(Fragment host, String tag) {
        // Dialogs are child fragments of the current screen, found by tag; the result is null
        // while the dialog is not shown.
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The device user logs in and gets the car list; returns the list once its rows are bound. */
    RecyclerView carList() {
        login("driver", "drive1234");
        // Waits for both the dialog and its view, because the list lives inside that view.
        waitFor(() -> dialog(activity.currentFragment, "dialog_Select_CarId") != null
                && dialog(activity.currentFragment, "dialog_Select_CarId").getView() != null);
        RecyclerView cars = dialog(activity.currentFragment, "dialog_Select_CarId").requireView().findViewById(R.id.list_car_select);
        // A bound holder at position 1 means both rows of the two-car list are ready.
        waitFor(() -> cars.findViewHolderForAdapterPosition(1) != null);
        return cars;
    }

    void pickCar(RecyclerView cars, int position) {
        cars.findViewHolderForAdapterPosition(position).itemView.performClick();
        okCar(cars);
    }

    void okCar(RecyclerView cars) {
        // The OK button sits outside the list, so it is found from the list's root view.
        cars.getRootView().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceUserPicksCarAndConnects() {
        RecyclerView cars = carList();
        assertEquals(2, cars.getAdapter().getItemCount());
        assertEquals("NV08", ((TextView) cars.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_car_id)).getText().toString());
        // Pressing OK with no car chosen shows a toast and keeps the dialog open.
        okCar(cars);
        assertTrue(toast().startsWith("กรุณาเลือกข้อมูลก่อน"));
        assertTrue(dialog(activity.currentFragment, "dialog_Select_CarId").isAdded());
        pickCar(cars, 1);
        waitFor(() -> activity.currentFragment instanceof MainMenuFragment && App.instance != null && App.instance.isOpen());
        // Picking NV08 binds it on the backend to this device's ANDROID_ID.
        assertEquals("dev-j8", stub.data().car("NV08").get("deviceId").getAsString());

        // offline start: the stored login is used as it is, with no request
        long sent = logins();
        launch();
        waitScreen(MainMenuFragment.class);
        assertEquals("📢 ยินดีตอนรับกลับมาอีกครั้งค่ะ Driver Nid!", toast());
        // An unchanged login count proves the relaunch reused the stored login without sending
        // anything.
        assertEquals(sent, logins());

        // the device is registered now: the login goes straight to the car home
        login("driver", "drive1234");
        waitScreen(MainMenuFragment.class);
    }

    @Test
    public void refusedConnectsShowTheirMessage() {
        // With NV07 bound to another device, the connect is refused with a toast, matched by its
        // escaped prefix, and the app returns to the login screen.
        stub.data().car("NV07").addProperty("deviceId", "other-device");
        pickCar(carList(), 0);
        waitFor(() -> toast() != null && toast().startsWith("\u0e40\u0e15\u0e37\u0e2d\u0e19:"));
        assertTrue(activity.currentFragment instanceof LoginFragment);

        RecyclerView cars = carList();
        // Blocking the user after the list is shown makes the refusal mention the user's ID; the
        // finally restores the status for later steps and tests.
        stub.data().user("driver").addProperty("status", "block");
        try {
            pickCar(cars, 1);
            waitFor(() -> toast().contains(" ID driver "));
        } finally {
            stub.data().user("driver").addProperty("status", "active");
        }
        // labeled_login being visible means the login form is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labeled_login).getVisibility());
    }

    @Test
    public void storedLoginIsRecheckedAtStart() {
        login("somchai", "ako1234");
        waitScreen(MenuFragment.class);
        long sent = logins();
        shadowOf(network()).setLinkDownstreamBandwidthKbps(1000);
        shadowOf(network()).setLinkUpstreamBandwidthKbps(1000);
        launch();
        waitScreen(MenuFragment.class);
        // A relaunch with this stored user login sends exactly one login request to recheck it,
        // whereas the car login in deviceUserPicksCarAndConnects sends none.
        assertEquals(sent + 1, logins());
        assertEquals("📢 ยินดีตอนรับกลับมาอีกครั้งค่ะ Somchai Jaidee!", toast());

        // A block set on the backend is caught by that recheck, which opens BlockUserFragment.
        stub.data().user("somchai").addProperty("status", "block");
        try {
            launch();
            waitScreen(BlockUserFragment.class);
        } finally {
            stub.data().user("somchai").addProperty("status", "active");
        }
        // A changed password makes the recheck fail: the app falls back to LoginFragment, shows
        // the removal message and empties the stored user data.
        stub.data().user("somchai").addProperty("password", "changed");
        try {
            launch();
            waitScreen(LoginFragment.class);
        } finally {
            stub.data().user("somchai").addProperty("password", "ako1234");
        }
        assertTrue(toast().contains("รหัสผู้ใช้ถูกลบ"));
        assertEquals("", UserPrefs.getInstance().getMobileUserData());
    }

    @Test
    public void loginChecksSendNothing() {
        // Each check stops before any request: an empty user, an empty password, then a network
        // with no capabilities.
        long sent = logins();
        login("", "ako1234");
        assertEquals("กรุณาเกรอกช่อง Username ด้วยค่ะ!", toast());
        type("somchai", "");
        assertEquals("กรุณาเกรอกระหัสผ่าน ด้วยค่ะ!", toast());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // An empty capability set reads as no connection, so even valid credentials are held back.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        type("somchai", "ako1234");
        assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต ด้วยค่ะ!", toast());
        assertEquals(sent, logins());
        // Back on the login screen finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginsShowErrorAndForm() {
        login("somchai", "wrong");
        // A wrong password gives an error toast, matched by its escaped prefix, and keeps the form
        // visible.
        waitFor(() -> toast() != null && toast().startsWith("\u0e25\u0e47\u0e2d\u0e04\u0e2d\u0e34\u0e19: \ud83d\udc8c \u0e01"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labeled_login).getVisibility());
        // This account is refused with a toast ending in its ID, and the login screen stays.
        type("NV08", "dup1234");
        waitFor(() -> toast().endsWith("ID: NV08"));
        assertTrue(activity.currentFragment instanceof LoginFragment);
    }

    @Test
    public void carAccountOpensMenuAndBlockedOneTheBlockedScreen() {
        // The blocked account still opens the App connection; back there goes through the exit
        // dialog, whose yes button finishes the activity.
        login("blocked", "block1234");
        waitScreen(BlockUserFragment.class);
        waitFor(() -> App.instance != null && App.instance.isOpen());
        back();
        Fragment exit = activity.getSupportFragmentManager().findFragmentByTag("dialog_App_Exit");
        exit.requireView().findViewById(R.id.yes_exit_now).performClick();
        assertTrue(activity.isFinishing());

        // A car account goes straight to MenuFragment without a car list.
        login("nova07", "car1234");
        waitScreen(MenuFragment.class);
    }

    @Test
    public void passwordEyeAndDeviceIdCopy() {
        login("", "");
        EditText password = activity.findViewById(R.id.edit_password);
        // A touch at width minus 1, the field's right edge, hits the eye: pressing shows plain
        // TYPE_CLASS_TEXT and releasing restores the password variation.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, password.getWidth() - 1, 1, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.getWidth() - 1, 1, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // This button copies the ANDROID_ID set in setUp to the clipboard and confirms with a
        // toast.
        click(R.id.id_car_register);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("dev-j8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(toast().startsWith("คัดลอก"));
    }

    @Test
    public void backOnCarHomeScreens() {
        // Row 0 is NV07; picking it opens the car home once the connection is open.
        pickCar(carList(), 0);
        waitFor(() -> activity.currentFragment instanceof MainMenuFragment && App.instance != null && App.instance.isOpen());
        // Parallel arrays: each button opens the screen at the same index, and back from it
        // returns to MainMenuFragment.
        int[] buttons = {R.id.home_vdo, R.id.calendar_car, R.id.home_web_app};
        Class<?>[] screens = {PdfListFragment.class, CalendarFragment.class, WebFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(screens[i].isInstance(activity.currentFragment));
            back();
            assertTrue(activity.currentFragment instanceof MainMenuFragment);
        }
        // Back from the screen-record screen goes to PdfListFragment, not the car home, and
        // reports that recording is off.
        activity.switchFragment(new ScreenRecordFragment(new ProjectInfo()));
        shadowOf(Looper.getMainLooper()).idle();
        back();
        assertTrue(activity.currentFragment instanceof PdfListFragment);
        assertEquals("สถานะ: การบันทึกไม่ทำงาน!", toast());

        // A cancelled result passed with request code 24456 opens the GPS dialog.
        activity.onActivityResult(24456, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        EndGpsDialog gps = (EndGpsDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_App_gps");
        assertEquals("กรุณาเปิด GPS ตำแหน่งของเครื่องก่อนใช้งานค่ะ!", ((TextView) gps.requireView().findViewById(R.id.title_show_end)).getText().toString());
        gps.requireView().findViewById(R.id.exit_cancel).performClick();
        // Advances the main looper by one second before checking that the cancelled dialog is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(gps.isAdded());

        // Two backs from PdfListFragment end with the activity finishing.
        back();
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnUserScreens() throws Exception {
        login("somchai", "ako1234");
        // as a user would, the tracks are opened once the sync has brought the categories
        waitFor(() -> activity.currentFragment instanceof MenuFragment && CategoryRepository.getInstance().getData() != null);
        back();
        ExitAppDialog exit = (ExitAppDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_App_Exit");
        // With no music loaded, the exit dialog hides yes_exit_music; No closes it and the
        // activity stays.
        assertEquals(View.GONE, exit.requireView().findViewById(R.id.yes_exit_music).getVisibility());
        exit.requireView().findViewById(R.id.no_exit_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(exit.isAdded());
        assertFalse(activity.isFinishing());

        // With no track, back from OnlinePlayingFragment returns to MenuFragment; once a track is
        // loaded, it returns to OnlineFragment.
        activity.switchFragment(new OnlinePlayingFragment());
        back();
        assertTrue(activity.currentFragment instanceof MenuFragment);
        File song = File.createTempFile("song", ".mp3");
        // Registers the temp file with ShadowMediaPlayer as 60000 ms long with no preparation
        // delay, so the player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The argument has the form "name;;path"; the finally repeats the same call to toggle the
        // track back after the test.
        MusicPlayer.getInstance().toggleTrack("song;;" + song.getPath());
        try {
            activity.switchFragment(new OnlinePlayingFragment());
            back();
            assertTrue(activity.currentFragment instanceof OnlineFragment);
            MusicPlayer.getInstance().play();
            // With music playing, two backs reach the exit dialog, whose yes_exit_music clears the
            // music and finishes the activity.
            back();
            back();
            exit = (ExitAppDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_App_Exit");
            exit.requireView().findViewById(R.id.yes_exit_music).performClick();
            assertFalse(MusicPlayer.getInstance().hasMusic());
            assertTrue(activity.isFinishing());
        } finally {
            MusicPlayer.getInstance().toggleTrack("song;;" + song.getPath());
        }
    }
}
