/*
 * Tests the live streams screen reached from the user menu. openLive resets shared state, starts
 * the backend stub, installs MediaPlayer shadows that record every player created, logs in and
 * opens the screen. The network capabilities are raised first, because the menu refuses the live
 * screen on a slow link. Tests tap the row's control to start and stop a stream, and feed GPS
 * fixes through the shadow LocationManager with a clock that advances per fix. They then check the
 * stored per-project distance, the tracking messages the stub received on its socket, and the
 * location icon.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.settings.UserPrefs;
import app.tracking.DistanceLog;
import backend.BackendStub;
import testutil.AppState;
import data.CategoryRepository;

/** The live streams screen from the user menu: rows, playback, GPS distance and tracking, location icon. */
@RunWith(RobolectricTestRunner.class)
public class LiveMusicTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BackendStub stub;
    /**
     * Filled by the MediaPlayer create listener in creation order; last() is the newest player,
     * the one the latest play() started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Fake clock in nanoseconds; starting at 1,000,000,000 (one second) keeps every fix time
     * positive.
     */
    private long time = 1_000_000_000L;

    /**
     * Polls every 20 ms for up to 10 seconds. idleFor advances the looper clock by 20 ms, so
     * delayed tasks become due as well as those already queued. There is no idle after success.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Clears the singletons a previous test's app left, logs in, makes the network fast and opens the live screen. */
    @Before
    public void openLive() throws Exception {
        AppState.reset();
        stub = BackendStub.start();
        // Every media source reports 60000 ms of length and no preparation delay, so a stream
        // stays playing for the whole test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records each player the app creates; play() waits for this list to grow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_user)).setText("somchai");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("ako1234");
        activity.findViewById(R.id.button_login).performClick();
        waitFor(() -> activity.currentFragment instanceof MenuFragment && CategoryRepository.getInstance().getData() != null);
        // Sets 1000 kbps both ways on the active network's capabilities before opening the screen;
        // the menu refuses to open the live screen without enough bandwidth.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).setLinkDownstreamBandwidthKbps(1000);
        shadowOf(caps).setLinkUpstreamBandwidthKbps(1000);
        openScreen();
    }

    private void openScreen() {
        activity.findViewById(R.id.web_live_data).performClick();
        // The screen counts as open only once its list has been laid out with its single row.
        waitFor(() -> list() != null && list().getChildCount() == 1);
    }

    @After
    public void close() {
        // Tears the activity down in lifecycle order after each test.
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.stream_live_layout);
    }

    /** The one row is somchai's category with a stream, project 1. */
    private ImageView row(int position, int id) {
        return list().getChildAt(position).findViewById(id);
    }

    /**
     * Each fix moves the clock forward 10 seconds and stamps the location with it. For the first
     * fix the clock becomes 11,000,000,000 ns, so setTime gets 11000 ms and
     * setElapsedRealtimeNanos the full value. Idling delivers the fix before the caller checks
     * anything.
     */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        time += 10_000_000_000L;
        location.setTime(time / 1_000_000);
        location.setElapsedRealtimeNanos(time);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the row's control and waits until a new player exists and its shadow state is STARTED.
     * The stream's check and preparation run off the main thread, so a plain idle is not enough.
     */
    private void play() {
        int before = players.size();
        row(0, R.id.control_live).performClick();
        waitFor(() -> players.size() > before && shadowOf(last()).getState() == State.STARTED);
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    /**
     * Scans the messages the stub received from newest to oldest and parses the first one with the
     * tracking command; it returns null if none has been sent.
     */
    private JsonObject lastTracking() {
        List<String> got = stub.socketReceived();
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).contains("\"command\":\"tracking\"")) return JsonParser.parseString(got.get(i)).getAsJsonObject();
        }
        return null;
    }

    /**
     * Reads the per-project distance from the stored JSON through DistanceLog.
     */
    private static double storedDistance(int projectId) {
        return new json.JsonParser().fromJson(UserPrefs.getInstance().getProjectsDistance(), DistanceLog.class).getDistance(projectId);
    }

    @Test
    public void playedStreamSendsTracking() {
        // Waits for the thumbnail to load as a bitmap before playing.
        waitFor(() -> row(0, R.id.image_live).getDrawable() instanceof BitmapDrawable);
        play();
        // The first fix after a start only seeds, so these two fixes give one step of 0.0001°
        // latitude, about 11 m, which the message's distance shows as 0.01.
        fix(16.0, 104.0);
        fix(16.0001, 104.0);
        waitFor(() -> lastTracking() != null && lastTracking().toString().contains("16.0001"));
        JsonObject data = lastTracking().getAsJsonObject("data");
        assertEquals(1, data.getAsJsonObject("project").get("projectid").getAsInt());
        assertEquals("https://radio.example.net/8000/;stream", data.getAsJsonObject("project").get("pathspot").getAsString());
        assertEquals("NV07", data.getAsJsonObject("datacar").get("carid").getAsString());
        assertEquals("0.01", data.getAsJsonObject("center").get("distance").getAsString());

        // Stopping sends one more tracking message, with an empty stream path, and ends the
        // player.
        int sent = stub.socketReceived().size();
        row(0, R.id.control_live).performClick();
        waitFor(() -> stub.socketReceived().size() > sent);
        assertEquals("", lastTracking().getAsJsonObject("data").getAsJsonObject("project").get("pathspot").getAsString());
        assertEquals(State.END, shadowOf(last()).getState());

        play();
        // The refresh button swaps in a new adapter and ends the player that was running.
        RecyclerView.Adapter<?> old = list().getAdapter();
        activity.findViewById(R.id.refresh_live).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(old, list().getAdapter());
        assertEquals(State.END, shadowOf(last()).getState());

        play();
        // Leaving the screen ends playback and removes every location listener the screen
        // registered.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof MenuFragment);
        assertEquals(State.END, shadowOf(last()).getState());
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        // an offline stream's row hides its control
        JsonObject stream = stub.data().liveStreams().get(0).getAsJsonObject();
        // The stub's stream is switched off only while the screen is reopened, and is switched
        // back on in finally so the stub's data stays as the other tests expect.
        stream.addProperty("online", false);
        try {
            openScreen();
            waitFor(() -> row(0, R.id.control_live).getVisibility() == View.GONE);
        } finally {
            stream.addProperty("online", true);
        }
    }

    /** Fixes count only while a stream plays; the first one after a start seeds; totals outlive the screen. */
    @Test
    public void distanceAddsOnlyWhilePlaying() {
        // This fix comes before play(), so it must not count.
        fix(16.0, 104.0);
        play();
        // The first fix after the start only seeds the position, leaving 0 stored.
        fix(16.001, 104.0);
        assertEquals(0, storedDistance(1), 0);
        // 0.0001° of latitude near 16° N is about 11.07 m, the first distance stored.
        fix(16.0011, 104.0);
        assertEquals(11.07, storedDistance(1), 0.05);

        // Leaves and reopens the screen, then starts again. The fix at 16.0 seeds afresh, so the
        // jump back from 16.0011 is not counted, and the next 0.0001° step adds another 11.07 m.
        // That makes 22.14 in total, kept across the screen's lifetime.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openScreen();
        play();
        fix(16.0, 104.0);
        fix(16.0001, 104.0);
        assertEquals(22.14, storedDistance(1), 0.1);

        // once stopped, a fix neither adds distance nor sends the tracking again
        row(0, R.id.control_live).performClick();
        // A fix after the stop neither adds distance nor goes into a tracking message; the check
        // after the next play confirms it was never sent.
        fix(16.0002, 104.0);
        assertEquals(22.14, storedDistance(1), 0.1);
        play();
        fix(16.0003, 104.0);
        waitFor(() -> lastTracking() != null && lastTracking().toString().contains("16.0003"));
        assertTrue(stub.socketReceived().stream().noneMatch(m -> m.contains("16.0002")));
    }

    /** A thumbnail that is no image, and a stop tapped while the stream's online check runs, crash no background thread. */
    @Test
    public void badThumbnailAndStopDuringCheckCrashNothing() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // as on a device, bytes that are no image decode to null
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            // Points every category's thumbnail at an audio file, which cannot decode as an image.
            CategoryRepository.getInstance().getData().categories.forEach(c -> c.stream.thumbnail = "/spots/project-1/open-parade.wav");
            activity.findViewById(R.id.refresh_live).performClick();
            // Waits until the stub has served that file, so the failed decode has happened.
            waitFor(() -> stub.requests().stream().anyMatch(r -> r.path.endsWith("open-parade.wav")));
            // The second tap stops the stream while the first tap's online check may still be
            // running.
            row(0, R.id.control_live).performClick();
            row(0, R.id.control_live).performClick();
            // Waits one wall-clock second so that background check can finish and any crash it
            // causes is recorded.
            long checked = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > checked);
            play();
            // Passes the recorded crashes as the failure message, so a failure shows what was
            // thrown.
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void locationIconFollowsGps() {
        ImageView icon = activity.findViewById(R.id.location_status);
        LocationManager lm = activity.getSystemService(LocationManager.class);
        // The first listener registered on the LocationManager, called directly below for status
        // changes.
        LocationListener listener = shadowOf(lm).getLocationUpdateListeners().get(0);
        // A disabled GPS provider shows the gps_c icon; enabling it restores the share-location
        // icon.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_baseline_gps_c, shadowOf(icon.getDrawable()).getCreatedFromResId());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_baseline_share_location_24, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A temporarily unavailable status also shows the gps_c icon, and AVAILABLE restores the
        // share-location icon.
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_baseline_gps_c, shadowOf(icon.getDrawable()).getCreatedFromResId());
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_baseline_share_location_24, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
