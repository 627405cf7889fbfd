/*
 * Drives the app's socket client end to end against the backend stub's socket server, with the
 * Robolectric main looper run by hand. setUp resets shared singletons, starts the stub, grants
 * permissions and empties both spot stores. Each test then logs in through the real login screen.
 * It makes the stub push changes such as spot, category and user updates, deletes, status changes
 * and syncs, and polls with waitFor until the stores, screen or status icon reflect them. tearDown
 * shuts the activity down and waits for every polling thread to end, so no reconnect loop carries
 * into the next test.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.data.AppDataStore;
import app.fragments.MainMenuFragment;
import app.player.MusicPlayer;
import app.settings.UserPrefs;
import app.tracking.ProjectInfo;
import app.ui.BlockUserFragment;
import app.ui.LoginFragment;
import app.ui.MenuFragment;
import app.ui.SportPrivateFragment;
import backend.BackendStub;
import category.CategoryList;
import data.CategoryRepository;
import session.SessionManager;
import spot.PrivateSpotStore;
import spot.SpotList;
import testutil.AppState;
import spot.SportFileItem;

/** The socket client App against the stub's socket server: connection, reconnect, every message kind, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SocketSyncTest {

    /**
     * Static so the lambdas and helpers can reach it; setUp reassigns it from BackendStub.start()
     * before each test.
     */
    static BackendStub stub;
    /**
     * Stays null until login builds the activity, which is why tearDown checks it before shutting
     * down.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets shared app state before anything else, so singletons left by the previous test's
        // app do not leak into this test's login.
        AppState.reset();
        stub = BackendStub.start();
        // Grants every permission MainActivity.PERMISSIONS lists before the activity is built, so
        // setup finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        // Both stores start empty because login's final wait treats a non-empty public store as
        // the sign that the device sync arrived; a list left from another test would end that wait
        // early.
        PrivateSpotStore.getInstance().setSpots(new SpotList(new ArrayList<>()));
        AppDataStore.getInstance().setSpots(new SpotList(new ArrayList<>()));
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order, and only when a test actually logged
        // in.
        if (controller != null) controller.pause().stop().destroy();
        // a poller still running would act on the next test's activity
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("PollingThread")));
    }

    /**
     * Polls every 20 ms for up to 8 seconds and idles the main looper each round, so work that
     * socket and poller threads post to it gets to run. On timeout the test fails.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // After success the looper is idled once more, so tasks posted together with the change
        // that made the condition true have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen (a device user picks its first car) and waits for the socket's sync. */
    void login(String user, String password) {
        // setup() takes the activity through create, start and resume, and the login screen is
        // shown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idles so the login fragment's view exists before requireView is called on it.
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.currentFragment.requireView();
        ((EditText) v.findViewById(R.id.edit_user)).setText(user);
        ((EditText) v.findViewById(R.id.edit_password)).setText(password);
        v.findViewById(R.id.button_login).performClick();
        // Either the login screen goes away, or it stays and shows the car selection dialog; the
        // wait covers both outcomes.
        waitFor(() -> !(activity.currentFragment instanceof LoginFragment) || child("dialog_Select_CarId") != null);
        if (activity.currentFragment instanceof LoginFragment) {
            View dialog = child("dialog_Select_CarId").requireView();
            RecyclerView cars = dialog.findViewById(R.id.list_car_select);
            // Lays the list out at 400×800 so it creates its row views; without a layout,
            // getChildAt(0) has no row to click.
            cars.layout(0, 0, 400, 800);
            cars.getChildAt(0).performClick();
            // Confirms the picked car, which lets the login continue to the car home.
            dialog.findViewById(R.id.ok_button).performClick();
        }
        // a car home gets the mobile sync (categories), the user menu the device sync (public spots set last)
        waitFor(() -> App.instance != null && App.instance.isOpen() && CategoryRepository.getInstance().getData() != null
                && (activity.currentFragment instanceof MainMenuFragment || !AppDataStore.getInstance().getSpots().items.isEmpty()));
    }

    /**
     * Looks up a dialog fragment by tag among the current screen's child fragments; it returns
     * null while that dialog is not shown.
     */
    androidx.fragment.app.Fragment child(String tag) {
        return activity.currentFragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the resource id the server-status icon's drawable was created from, which the tests
     * compare with the green, orange and red circle drawables.
     */
    int statusIcon() {
        ImageView icon = activity.findViewById(R.id.status_server);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Linear scan by spot id; an empty list yields false.
     */
    static boolean has(SpotList list, int id) {
        for (SportFileItem s : list.items) if (s.id == id) return true;
        return false;
    }

    /**
     * Builds the smallest spot JSON the tests push: fixed title, file name and path, empty labels,
     * and the given id, visibility and owner code.
     */
    static JsonObject spot(int id, String visibility, String owner) {
        return JsonParser.parseString("{\"id\":" + id + ",\"title\":\"t\",\"fileName\":\"t.wav\",\"path\":\"/spots/t.wav\",\"status\":\"open\",\"labelSide\":\"\","
                + "\"labelRight\":\"\",\"labelOn\":\"\",\"visibility\":\"" + visibility + "\",\"ownerCode\":\"" + owner + "\"}").getAsJsonObject();
    }

    /**
     * Flips the shadow ConnectivityManager's default-network-active flag, which the tests use to
     * make the reconnect poller wait or go ahead.
     */
    void setOnline(boolean online) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(online);
    }

    @Test
    public void loginConnectsAndAppliesTheDeviceSync() {
        login("somchai", "ako1234");
        assertTrue(activity.currentFragment instanceof MenuFragment);
        // The socket URI the App connected to after login.
        assertEquals("wss://socket.example:8443/ako", App.instance.getURI().toString());
        assertEquals(R.drawable.ic_baseline_circle_24_green, statusIcon());
        // U01 is this account's code; later tests rely on it to tell own spots from others'.
        assertEquals("U01", SessionManager.getInstance().getAccount().code);
        // The device sync splits the stub's spots: 301 goes to the private store and not the
        // public one, and 302 goes to the public store.
        assertTrue(has(PrivateSpotStore.getInstance().getSpots(), 301));
        assertTrue(has(AppDataStore.getInstance().getSpots(), 302));
        assertFalse(has(AppDataStore.getInstance().getSpots(), 301));
        assertEquals(2, CategoryRepository.getInstance().getData().categories.size());
    }

    @Test
    public void statusIconAndReconnect() {
        login("somchai", "ako1234");
        // a spot the app can't read: the error turns the icon orange, the socket stays open
        stub.updateSpot(JsonParser.parseString("{\"id\":399}").getAsJsonObject());
        // The unreadable spot only changes the icon; the next assertion shows the socket is still
        // open.
        waitFor(() -> statusIcon() == R.drawable.ic_baseline_circle_24_orange);
        assertTrue(App.instance.isOpen());
        // Removes the unreadable spot from the stub, so the sync sent on reconnect carries nothing
        // that would turn the icon orange again.
        stub.deleteSpots(399);
        // closed while offline: red, and the poller waits; back online it reconnects
        setOnline(false);
        App.instance.close();
        waitFor(() -> statusIcon() == R.drawable.ic_baseline_circle_24_red);
        // Counts the socket messages the stub has sent so far; the check after the reconnect needs
        // at least one more, meaning the new connection was served again.
        int syncs = stub.socketSent().size();
        setOnline(true);
        waitFor(() -> App.instance.isOpen() && statusIcon() == R.drawable.ic_baseline_circle_24_green);
        assertTrue(stub.socketSent().size() > syncs);
        // pause closes it on the user menu, resume reopens it
        controller.pause();
        waitFor(() -> App.instance.isClosed());
        controller.resume();
        waitFor(() -> App.instance.isOpen());
    }

    @Test
    public void webSpotChangesFollowVisibilityAndRefreshThePrivateList() {
        login("somchai", "ako1234");
        // Opens the private spot screen, whose refresh shows the success toast awaited below.
        activity.currentFragment.requireView().findViewById(R.id.private_sport).performClick();
        waitFor(() -> activity.currentFragment instanceof SportPrivateFragment);
        // A private spot goes to the private store even though its owner code is not this
        // account's, and stays out of the public store.
        stub.insertSpot(spot(901, "private", "A05"));
        waitFor(() -> has(PrivateSpotStore.getInstance().getSpots(), 901));
        assertFalse(has(AppDataStore.getInstance().getSpots(), 901));
        waitFor(() -> "มีอัปเดทสปอต สำเร็จ!".equals(ShadowToast.getTextOfLatestToast()));
        // A public spot owned by another code goes only to the public store.
        stub.insertSpot(spot(902, "public", "A05"));
        waitFor(() -> has(AppDataStore.getInstance().getSpots(), 902));
        assertFalse(has(PrivateSpotStore.getInstance().getSpots(), 902));
        // A public spot owned by this account's code U01 goes to both stores.
        stub.insertSpot(spot(903, "public", "U01"));
        waitFor(() -> has(PrivateSpotStore.getInstance().getSpots(), 903));
        assertTrue(has(AppDataStore.getInstance().getSpots(), 903));
        // Pushing id 901 again as hidden replaces the entry, and the hidden spot leaves the
        // private store.
        stub.insertSpot(spot(901, "hidden", "A05"));
        waitFor(() -> !has(PrivateSpotStore.getInstance().getSpots(), 901));
        // update: private moves it out of the public store; delete removes from both
        stub.updateSpot(spot(902, "private", "A05"));
        waitFor(() -> !has(AppDataStore.getInstance().getSpots(), 902));
        assertTrue(has(PrivateSpotStore.getInstance().getSpots(), 902));
        stub.deleteSpots(901, 902, 903);
        waitFor(() -> !has(AppDataStore.getInstance().getSpots(), 903));
        assertFalse(has(PrivateSpotStore.getInstance().getSpots(), 903));
    }

    @Test
    public void webProjectUpdateReplacesOrAppendsAndDeleteRemoves() {
        login("somchai", "ako1234");
        // a queued online track's project is reloaded by each update, its customers listed once
        ProjectInfo queued = new ProjectInfo(CategoryRepository.getInstance().getData().categories.get(0), false);
        MusicPlayer.getInstance().toggleTrack("queued", queued);
        JsonObject project = stub.data().categories().get(0).getAsJsonObject();
        JsonObject renamed = project.deepCopy();
        renamed.addProperty("name", "renamed");
        // A renamed copy with the same id replaces the category in place, so index 0 shows the new
        // name.
        stub.updateCategory(renamed);
        waitFor(() -> "renamed".equals(CategoryRepository.getInstance().getData().categories.get(0).name));
        // Pushing the original back restores the name before the append check at index 0.
        stub.updateCategory(project);
        JsonObject added = project.deepCopy();
        added.addProperty("id", 909);
        // A copy with the new id 909 is appended: the category count goes from 2 to 3 and index 0
        // keeps the original's name.
        stub.updateCategory(added);
        waitFor(() -> CategoryRepository.getInstance().getData().categories.size() == 3);
        assertEquals(project.get("name").getAsString(), CategoryRepository.getInstance().getData().categories.get(0).name);
        // Deleting 909 takes the count back from 3 to 2.
        stub.deleteCategories(909);
        waitFor(() -> CategoryRepository.getInstance().getData().categories.size() == 2);
        // After the updates reloaded the queued project, its customer list still holds 11 just
        // once.
        assertEquals(List.of(11), queued.customers);
    }

    @Test
    public void pollerEndsWithoutCrashWhenTheActivityIsCollected() {
        login("somchai", "ako1234");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions from any thread instead of letting them end the run; the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // offline after a disconnect: the poller waits, then the activity is gone
            setOnline(false);
            App.instance.close();
            waitFor(() -> statusIcon() == R.drawable.ic_baseline_circle_24_red);
            // Clears the App's reference to the activity, as garbage collection would, while the
            // poller is still waiting offline.
            App.getActivityRef().clear();
            // The poller thread must then end on its own; the list checked after the finally block
            // must be empty, meaning it did not end by throwing.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("PollingThread")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void webUserUpdateBlocksUnblocksAndSendsWithoutAccessToLogin() {
        login("driver", "drive1234");
        // A block status pushed for the logged-in user switches the screen to the blocked-user
        // screen.
        stub.setUserStatus("driver", "block");
        waitFor(() -> activity.currentFragment instanceof BlockUserFragment);
        stub.setUserStatus("driver", "active");
        // Setting the user active again returns to the car home, whose toast names the user's code
        // D03.
        waitFor(() -> activity.currentFragment instanceof MainMenuFragment && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("D03"));
        // the car home needs the user's code
        stub.data().user("driver").addProperty("code", "");
        // The active status is pushed while the stub's record has an empty code, and the code is
        // put back in the stub's data right after; the app reacts by going to the login screen.
        stub.setUserStatus("driver", "active");
        stub.data().user("driver").addProperty("code", "D03");
        waitFor(() -> activity.currentFragment instanceof LoginFragment);
    }

    @Test
    public void webUserDeleteClosesTheSocketAndTheCurrentUserGoesToLogin() {
        login("somchai", "ako1234");
        App first = App.instance;
        // Deletes another user first and then the logged-in one. Each user's JSON is added back to
        // the stub's data right after the delete, so the only thing that changes is the delete
        // message.
        for (String name : new String[]{"NV08", "somchai"}) {
            JsonObject user = stub.data().user(name);
            stub.deleteUser(name);
            stub.data().users().add(user);
            if (name.equals("NV08")) {
                // another user: the socket closes and the poller opens a new one
                waitFor(() -> App.instance != null && App.instance != first && App.instance.isOpen());
                assertTrue(activity.currentFragment instanceof MenuFragment);
            }
        }
        // Deleting the logged-in user sends the app to the login screen.
        waitFor(() -> activity.currentFragment instanceof LoginFragment);
    }

    @Test
    public void mobileSyncAndImageOnTheCarHome() {
        login("driver", "drive1234");
        MainMenuFragment home = (MainMenuFragment) activity.currentFragment;
        // Empties the categories so the following wait can only pass once the mobile sync has
        // refilled them.
        CategoryRepository.getInstance().setCategories(new CategoryList(new ArrayList<>()));
        SportFileItem kept = new SportFileItem();
        kept.id = 302;
        // Puts a bare item with id 302 in the private store; the assertion after the sync shows
        // the mobile sync leaves it there.
        PrivateSpotStore.getInstance().setSpots(new SpotList(new ArrayList<>(java.util.Collections.singletonList(kept))));
        stub.syncMobile();
        waitFor(() -> !CategoryRepository.getInstance().getData().categories.isEmpty());
        assertTrue(has(PrivateSpotStore.getInstance().getSpots(), 302));
        // an image with no preview open (CarHomeJobsTest sends one from the preview): counted, the photo list is rebuilt
        RecyclerView photos = home.requireView().findViewById(R.id.project_camera);
        // Keeps the current adapter; the photo list counts as rebuilt once the list holds a
        // different adapter object.
        RecyclerView.Adapter<?> before = photos.getAdapter();
        // Sends a tracking message with a small base64 image for car NV07 and project P1 through
        // the open socket.
        App.instance.send("{\"api\":\"MOBILE\",\"command\":\"tracking\",\"data\":{\"project\":{\"namepro\":\"P1\"},\"datacar\":{\"carid\":\"NV07\",\"img_tracking\":\"AA==\"}}}");
        waitFor(() -> photos.getAdapter() != before);
        // The image count is stored under the car id and project name joined by an underscore:
        // NV07 and P1 give NV07_P1, and one image gives 1.
        assertEquals(1, UserPrefs.getInstance().getIntValue("NV07_P1"));
    }

    @Test
    public void signOutFromTheCarHome() {
        login("driver", "drive1234");
        // the car home keeps the socket open while paused
        controller.pause();
        assertTrue(App.instance.isOpen());
        controller.resume();
        // not connected: the message, and the data stays
        setOnline(false);
        // Drops the connection while offline, so the poller cannot reconnect before the sign-out
        // attempt.
        App.instance.closeConnection();
        activity.currentFragment.requireView().findViewById(R.id.sign_out).performClick();
        waitFor(() -> child("dialog_sign_out") != null);
        View dialog = child("dialog_sign_out").requireView();
        // The dialog shows the phone number, then the car id joined to that number.
        assertEquals("📳: 0833333333 \n🚛: NV07-0833333333", ((TextView) dialog.findViewById(R.id.mobile_car_id)).getText().toString());
        dialog.findViewById(R.id.ok_sign_out).performClick();
        // Sign-out is refused with the not-connected toast, and the check below shows the stored
        // mobile user data survives.
        assertEquals("สถานะไม่ได้เชื่อมต่อ Server กรุณาเปิด-ปิด แอปใหม่ค่ะ!", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPrefs.getInstance().getMobileUserData().isEmpty());
        // connected again: the logout reaches the stub and the login is cleared
        AppDataStore.getInstance().setSpots(new SpotList(new ArrayList<>()));
        CategoryRepository.getInstance().setCategories(null);
        setOnline(true);
        // a car home gets the mobile sync (categories), the user menu the device sync (public spots set last)
        waitFor(() -> App.instance != null && App.instance.isOpen() && CategoryRepository.getInstance().getData() != null
                && (activity.currentFragment instanceof MainMenuFragment || !AppDataStore.getInstance().getSpots().items.isEmpty()));
        // The same dialog is still shown after the refused attempt, so its OK button is clicked
        // again.
        dialog.findViewById(R.id.ok_sign_out).performClick();
        waitFor(() -> activity.currentFragment instanceof LoginFragment
                && stub.socketReceived().contains("{\"api\":\"MOBILE\",\"command\":\"logout\"}"));
        // A completed sign-out clears the categories, the session account and the stored mobile
        // user data.
        assertNull(CategoryRepository.getInstance().getData());
        assertNull(SessionManager.getInstance().getAccount());
        assertEquals("", UserPrefs.getInstance().getMobileUserData());
    }
}
