/*
 * Tests the user menu and its three spot screens (public, private, and the online categories)
 * against the backend stub. Before each test, logIn resets shared state, starts the stub, gives
 * every media source a 3500 ms length and logs in through the login screen. The helpers share one
 * pattern: act on the activity, idle the main looper, then read views or the stub's request log.
 * On each screen the tests download rows, queue them, play, seek and stop, copy a file through the
 * folder picker, delete it, and follow spot and category changes the stub pushes. Files live in
 * the activity's external folders, and each screen deletes stray files there when it opens.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.dialogs.ExitAppDialog;
import app.dialogs.FolderPickerDialog;
import app.player.MusicPlayer;
import app.sync.App;
import backend.BackendStub;
import data.CategoryRepository;
import testutil.AppState;
import model.SelectionState;

/** The user menu and its spot screens, logged in as somchai against the backend stub. */
@RunWith(RobolectricTestRunner.class)
public class UserSpotsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Polls every 20 ms for up to 5 seconds and idles the main looper each round; it fails on
     * timeout and does no idle after success.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Clears the singletons a previous test's app left, then logs in and waits for the menu's sync. */
    @Before
    public void logIn() throws Exception {
        AppState.reset();
        BackendStub.start();
        // 3500 ms per track is what the play checks rely on: it shows as 00:03, and two tracks
        // finish within two 3600 ms idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_user)).setText("somchai");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("ako1234");
        activity.findViewById(R.id.button_login).performClick();
        waitFor(() -> activity.currentFragment instanceof MenuFragment && CategoryRepository.getInstance().getData() != null);
    }

    @After
    public void close() {
        // Shuts the activity down in lifecycle order after each test.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so work the handler posts, such as a fragment switch, is done before
     * the caller checks.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a toast posted to the looper has been shown before its text is read.
     */
    private String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menuOpensTheUserScreens() {
        // The activity asks for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(App.instance.isOpen());
        assertEquals("เวอร์ชั่น AKO 1.1.35", text(R.id.version_code));
        click(R.id.public_sport);
        assertTrue(activity.currentFragment instanceof OnlineFragment);
        back();
        click(R.id.private_sport);
        assertTrue(activity.currentFragment instanceof SportPrivateFragment);
        back();
        click(R.id.world_sport_public);
        assertTrue(activity.currentFragment instanceof PublicSportFragment);
        back();
        // With the default link bandwidth the live screen is refused with a toast; once both
        // directions are set to 1000 kbps the same click opens it.
        click(R.id.web_live_data);
        assertTrue(lastToast().startsWith("กรุณาเชื่อมต่อ"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        shadowOf(caps).setLinkDownstreamBandwidthKbps(1000);
        shadowOf(caps).setLinkUpstreamBandwidthKbps(1000);
        click(R.id.web_live_data);
        assertTrue(activity.currentFragment instanceof LiveMusicFragment);
        back();
        // With no categories, the online spots button stays on the menu and only shows a toast.
        CategoryRepository.getInstance().setCategories(null);
        click(R.id.public_sport);
        assertTrue(activity.currentFragment instanceof MenuFragment);
        assertTrue(lastToast().startsWith("ไม่มีข้อมูล"));
        // The logout button opens the exit dialog under its tag rather than signing out at once.
        click(R.id.logout_server);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog_App_Exit") instanceof ExitAppDialog);
    }

    /**
     * Scrolls the spot list to the row and waits until a holder is bound at that position, because
     * the list only binds rows it lays out; it returns that holder's view.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_sport);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches the stub's request log for a request whose host starts with the given prefix and
     * whose path matches exactly.
     */
    private static boolean requested(String host, String path) {
        return BackendStub.start().requests().stream().anyMatch(r -> r.host.startsWith(host) && r.path.equals(path));
    }

    /**
     * Reads a row's background color; the tests compare it with the queued tint argb(50, 255, 0,
     * 0) and the not-yet-downloaded tint argb(50, 10, 10, 200).
     */
    private int tint(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * Clicks the given button of the newest AlertDialog, then idles so its handler's work is done.
     */
    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row to download its file and waits for the row's progress and its rebinding as downloaded. */
    private void download(int position, File file) {
        View row = row(position);
        // The percent view is taken from the row before the click; the row is fetched again in the
        // wait, because after rebinding a different view may sit at that position.
        TextView percent = row.findViewById(R.id.text_percent_mp3);
        row.performClick();
        // Done means 100% shown and the row no longer carrying the not-yet-downloaded tint; a
        // non-empty file on disk then proves the bytes were written.
        waitFor(() -> "100%".equals(percent.getText().toString()) && tint(row(position)) != Color.argb(50, 10, 10, 200));
        assertTrue(file.length() > 0);
    }

    /** Plays the one queued track, seeks, pauses, plays again and stops, checking what the screen shows. */
    private void playQueued(String name) {
        click(R.id.btn_play_pause);
        assertEquals(name, text(R.id.name_music));
        // One queued track shows position 1 of 1, and 3500 ms of length shows as 00:03.
        assertEquals("ลำดับสปอต 1 / 1", text(R.id.count_music));
        assertEquals("เวลา: 00:03 น.", text(R.id.time_music));
        SeekBar bar = activity.findViewById(R.id.progress_music_ui);
        // Seeks to 1000 and lets a second play: 3500 − 1000 − 1000 leaves 1500 ms, shown as 00:01.
        bar.setProgress(1000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("เวลา: 00:01 น.", text(R.id.time_music));
        // Pauses; the second of idle that follows must not move the time.
        click(R.id.btn_play_pause);
        assertFalse(MusicPlayer.getInstance().isPlaying());
        // the progress loop ends while paused; playing again moves the remaining time again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_play_pause);
        // Another second of play leaves 500 ms, shown as 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("เวลา: 00:00 น.", text(R.id.time_music));
        // Stopping clears the name and turns the counter into the played-track total.
        click(R.id.btn_stop);
        assertEquals("", text(R.id.name_music));
        assertEquals("เพลงที่เล่นจำนวน 1 สปอต", text(R.id.count_music));
    }

    /** Long press: copy through the folder picker, then delete with its confirmation. */
    private void copyAndDelete(int position, File file, String title) throws Exception {
        // A temporary folder stands in as the copy target picked in the folder picker.
        File usb = Files.createTempDirectory("usb").toFile();
        ((RecyclerView) activity.findViewById(R.id.list_sport)).setItemAnimator(null);
        row(position).performLongClick();
        // The neutral button of the long-press dialog opens the folder picker.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        FolderPickerDialog picker = (FolderPickerDialog) ShadowDialog.getLatestDialog();
        // Marks the temporary folder as selected before the picker's select button is clicked.
        SelectionState.add(usb.getPath());
        picker.findViewById(R.id.select).performClick();
        // The copy is named after the spot title with .mp3, whatever the source file's name.
        File copy = new File(usb, title + ".mp3");
        assertEquals(file.length(), copy.length());
        // No file descriptor of this process may still be open on the copy after it is written.
        assertFalse(isOpen(copy));
        row(position).performLongClick();
        // The first positive click picks delete and the second confirms it.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals("ลบไฟล์ออกเรียบร้อยแล้ว", lastToast());
        // the holder rebound as a download row (no change animation) has no menu for the deleted file
        assertFalse(row(position).performLongClick());
    }

    /** Whether a file descriptor of this process is open on the file (Linux's /proc). */
    private static boolean isOpen(File file) throws Exception {
        Path target = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void publicSpots() throws Exception {
        // A stray file in the public spot folder must be gone once the screen opens.
        File dir = activity.getExternalFilesDir("PublicSpot");
        File stray = new File(dir, "stray.wav");
        assertTrue(stray.createNewFile());
        click(R.id.world_sport_public);
        assertFalse(stray.exists());
        // the store's spots newest first: 303 closed.wav, 302 shop.wav
        File shop = new File(dir, "shop.wav");
        // Row 1 is shop.wav; the request check below shows it came from the public media host.
        download(1, shop);
        assertTrue(requested("media.example", "/spots/public/shop.wav"));
        // Tapping a downloaded row queues it: the row takes the queued tint and the counter reads
        // one track.
        row(1).performClick();
        assertEquals(Color.argb(50, 255, 0, 0), tint(row(1)));
        assertEquals("เพลงที่เล่นจำนวน 1 สปอต", text(R.id.count_music));
        playQueued("สปอตสาธารณะ ร้านค้า");
        copyAndDelete(1, shop, "สปอตสาธารณะ ร้านค้า");
        // A pushed public spot appears at the top of the newest-first list, which grows from 2 to
        // 3 rows, with the helper's title for id 305.
        BackendStub.start().insertSpot(spot(305, "public", "A05"));
        waitFor(() -> listSize() == 3);
        assertEquals("new 305", title(0));
        // Deleting it takes the list back to 2 rows.
        BackendStub.start().deleteSpots(305);
        waitFor(() -> listSize() == 2);
    }

    /** A spot file sent with a content length of 0 is reported missing on both lists, and leaves no file. */
    @Test
    public void emptySpotFileIsReportedMissing() {
        BackendStub stub = BackendStub.start();
        // The stub serves both spot files with no bytes.
        stub.data().putFile("/spots/n307.wav", new byte[0]);
        stub.data().putFile("/spots/n308.wav", new byte[0]);
        stub.insertSpot(spot(307, "public", "A05"));
        stub.insertSpot(spot(308, "private", "U01"));
        try {
            click(R.id.world_sport_public);
            // The public list grows to 3 rows with 307 at the top.
            downloadEmpty(0, 3, new File(activity.getExternalFilesDir("PublicSpot"), "n307.wav"));
            back();
            click(R.id.private_sport);
            // The private list grows to 5 rows, and 308's row is at position 3.
            downloadEmpty(3, 5, new File(activity.getExternalFilesDir("PrivateSpot"), "n308.wav"));
        } finally {
            // Removes both pushed spots in finally, even after a failed assertion.
            stub.deleteSpots(307, 308);
        }
    }

    /**
     * Waits for the list to reach the expected size, then resets the toasts so an older identical
     * toast cannot satisfy the wait. After the tap, the missing-file toast must appear, the row's
     * progress must be hidden, and no file may be left.
     */
    private void downloadEmpty(int position, int size, File file) {
        waitFor(() -> listSize() == size);
        ShadowToast.reset();
        row(position).performClick();
        waitFor(() -> "ไฟล์สปอตไม่มีอยู่จริง หรือ ไม่มีไฟล์สปอตอยู่แล้ว ค่ะ!".equals(lastToast()));
        assertEquals(View.GONE, row(position).findViewById(R.id.layout_progress_mp).getVisibility());
        assertFalse(file.exists());
    }

    /**
     * Builds a spot with single-quoted JSON, which Gson's parseString accepts; the title is new
     * plus the id, and the file is n plus the id plus .wav under /spots/.
     */
    private static JsonObject spot(int id, String visibility, String owner) {
        return JsonParser.parseString("{'id':" + id + ",'title':'new " + id + "','description':'','fileName':'n" + id
                + ".wav','path':'/spots/n" + id + ".wav','status':'open','spotKey':'K','labelSide':'','labelRight':'',"
                + "'labelOn':'','visibility':'" + visibility + "','ownerCode':'" + owner + "'}").getAsJsonObject();
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.text_music_title)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the laid-out rows, so rows off screen are counted as well.
     */
    private int listSize() {
        return ((RecyclerView) activity.findViewById(R.id.list_sport)).getAdapter().getItemCount();
    }

    @Test
    public void privateSpots() throws Exception {
        File dir = activity.getExternalFilesDir("PrivateSpot");
        File stray = new File(dir, "stray.wav");
        assertTrue(stray.createNewFile());
        // Opening the private screen removes the stray file in its folder.
        click(R.id.private_sport);
        assertFalse(stray.exists());
        // own 301, then the category's 101, 102 (closed) and the car entry's 103, newest first
        assertEquals(4, listSize());
        // Row 1 is the closed spot 102, which answers a tap with the disabled-file toast.
        row(1).performClick();
        assertTrue(lastToast().contains("ไฟล์ถูกปิดการใช้งาน"));
        File own = new File(dir, "somchai-own.wav");
        // Row 3 is the account's own file; the request check below shows it came from the private
        // spot host.
        download(3, own);
        assertTrue(requested("spots.example", "/spots/private/somchai-own.wav"));
        row(3).performClick();
        assertEquals(Color.argb(50, 255, 0, 0), tint(row(3)));
        playQueued("สปอตส่วนตัว สมชาย");
        copyAndDelete(3, own, "สปอตส่วนตัว สมชาย");
        // A pushed private spot with this account's code U01 grows the list from 4 to 5 rows, and
        // its delete brings it back to 4.
        BackendStub.start().insertSpot(spot(306, "private", "U01"));
        waitFor(() -> listSize() == 5);
        BackendStub.start().deleteSpots(306);
        waitFor(() -> listSize() == 4);
    }

    @Test
    public void onlineSpots() throws Exception {
        File dir = activity.getExternalFilesDir("OnlineSpot");
        File stray = new File(dir, "stray.wav");
        assertTrue(stray.createNewFile());
        click(R.id.public_sport);
        assertFalse(stray.exists());
        // categories newest first: 3, then 1 whose dates are not today
        assertEquals("งานบุญบั้งไฟ ยโสธร", title(1));
        row(1).performClick();
        assertTrue(lastToast().contains("วันนี้ไม่ได้เลือกวันแห่ไว้"));
        // Keeps an unchanged copy of the stub's category to push back later.
        JsonObject original = BackendStub.start().data().categories().get(0).getAsJsonObject().deepCopy();
        JsonObject today = original.deepCopy();
        // Sets the first device's first date to today, formatted as MM/dd/yyyy under the th-TH
        // locale, so the category is scheduled for today.
        today.getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonArray("dates")
                .set(0, new JsonPrimitive(new SimpleDateFormat("MM/dd/yyyy", new Locale("th", "TH")).format(new Date())));
        // Adds spot 104 to the category, and the stub serves its file with no bytes.
        today.getAsJsonArray("files").add(spot(104, "public", "A05"));
        BackendStub.start().data().putFile("/spots/n104.wav", new byte[0]);
        // Pushing the changed category brings the update toast; row 1 then opens the category's
        // screen.
        BackendStub.start().updateCategory(today);
        waitFor(() -> "มีอัปเดทโปรเจคการแห่ใหม่ สำเร็จ!".equals(lastToast()));
        row(1).performClick();
        assertEquals("งานบุญบั้งไฟ ยโสธร", text(R.id.title_sport));
        // the category's files 101, 102, 104 (empty) and the user's entry 103
        downloadEmpty(2, 4, new File(dir, "n104.wav"));
        File open = new File(dir, "open-parade.wav");
        // Downloads, copies and deletes the first file, then downloads it again; the request check
        // shows it came from the category's spot host.
        download(0, open);
        copyAndDelete(0, open, "เปิดขบวน");
        download(0, open);
        assertTrue(requested("spot-host.example", "/spots/project-1/open-parade.wav"));
        row(0).performClick();
        assertEquals(Color.argb(50, 255, 0, 0), tint(row(0)));
        // Playing a queued online spot switches to the online playing screen.
        click(R.id.btn_play_pause);
        assertTrue(activity.currentFragment instanceof OnlinePlayingFragment);
        shadowOf(Looper.getMainLooper()).idle();
        TextView playing = activity.findViewById(R.id.online_playing_name);
        assertEquals("เปิดขบวน", playing.getText().toString());
        assertEquals("ลำดับสปอต 1 / 1", text(R.id.online_playing_count));
        // Blanks the name view, so the wait below only passes once the pushed category update has
        // rebound the screen.
        playing.setText("");
        BackendStub.start().updateCategory(original);
        waitFor(() -> playing.getText().toString().equals("เปิดขบวน"));
        // Going back keeps the track playing, and the online screen shows its name.
        back();
        assertTrue(activity.currentFragment instanceof OnlineFragment);
        assertEquals("เปิดขบวน", text(R.id.name_music));
        click(R.id.btn_stop);
        assertEquals("", text(R.id.name_music));
        // Stopping leaves the player with no music.
        assertFalse(MusicPlayer.getInstance().hasMusic());
    }

    @Test
    public void queueRefusedWhilePlayingPlaysInOrderAndStopKeepsIt() {
        click(R.id.world_sport_public);
        download(1, new File(activity.getExternalFilesDir("PublicSpot"), "shop.wav"));
        download(0, new File(activity.getExternalFilesDir("PublicSpot"), "closed.wav"));
        // Queues shop and starts playing; tapping the other row while playing is refused with a
        // toast.
        row(1).performClick();
        click(R.id.btn_play_pause);
        row(0).performClick();
        assertEquals("หยุดเเล่นก่อนถึงเพิ่มเพลงได้ค่ะ!", lastToast());
        // Stop ends playback but keeps shop queued, so adding the other row makes two tracks.
        click(R.id.btn_stop);
        row(0).performClick();
        click(R.id.btn_play_pause);
        assertEquals("ลำดับสปอต 1 / 2", text(R.id.count_music));
        // 3600 ms is past one 3500 ms track, so the second track is playing at position 2 of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals("สปอตสาธารณะ ปิด", text(R.id.name_music));
        assertEquals("ลำดับสปอต 2 / 2", text(R.id.count_music));
        // After another 3600 ms the queue has finished: the counter shows the two played tracks
        // and no music is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals("เพลงที่เล่นจำนวน 2 สปอต", text(R.id.count_music));
        assertFalse(MusicPlayer.getInstance().hasMusic());
        // a queue of local tracks is no online spot: the online screen only warns
        back();
        click(R.id.public_sport);
        // The online screen's play button, with only local tracks queued, shows a warning toast
        // and stays on the screen.
        click(R.id.btn_play_pause);
        assertTrue(lastToast().startsWith("ไฟล์นี้ไม่ใช่สปอตออนไลน์!"));
        assertTrue(activity.currentFragment instanceof OnlineFragment);
    }
}
