/*
 * Each test here shares a file into MainActivity through an ACTION_SEND intent and checks what the
 * app then shows, stores and sends to the backend stub. The stub is started when the test object
 * is built, and each test starts from the state AppState.reset() leaves. Every decodable file
 * reports a length of three seconds. Each started activity is kept in a list so that leaveApp can
 * pause all of them. leaveApp then shuts the socket and its poller and deletes the temp copies, so
 * that nothing carries over into the next test.
 */
package com.valneza.akomedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.fragments.SpotUploadFragment;
import app.settings.UserPrefs;
import app.sync.App;
import app.ui.LoginFragment;
import testutil.AppState;
import backend.BackendStub;

/** A shared audio file is uploaded as a spot. */
@RunWith(RobolectricTestRunner.class)
public class SpotUploadTest {

    private final BackendStub stub = BackendStub.start();
    /**
     * Holds every controller that share() builds, in start order;
     * uploadScreenComesBackWhenRecreated reads index 0 as the single activity it started.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void audioLastsThreeSeconds() throws Exception {
        AppState.reset();
        // The media info gives a duration of 3000 ms, which the screens show as 0:03 and the
        // upload sends as "3000"; refusedShares swaps in a null provider for the case of a file
        // that cannot be decoded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void leaveApp() throws Exception {
        // paused, the app closes its socket and its reconnect poller stops, so neither reaches the next test
        for (ActivityController<MainActivity> c : started) c.pause();
        // Closes the socket and waits for it to finish closing before the poller threads are
        // joined.
        if (App.instance != null) App.instance.closeBlocking();
        // Waits up to 3 seconds for each thread whose class name ends in PollingThread; the wait
        // only goes on while such a thread is still alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("PollingThread")) t.join(3000);
        }
        // Runs again once the pollers have stopped, so that a reconnect made in the meantime is
        // also dropped.
        if (App.instance != null) App.instance.closeConnection();
        // the app's temp copies of the shared files
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("sharedAudioAko"))) f.delete();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 250 rounds of main-looper idle plus a 20 ms sleep, about 5 seconds, so that
        // work posted from background threads reaches the UI.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle before the assertion, so a condition that only turns true after the last
        // sleep is still seen; if it is still false, the test fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Another app shares this file (a content Uri with name and size) while userId is logged in. */
    private MainActivity share(String userId, String type, File file) {
        Application app = RuntimeEnvironment.getApplication();
        // A null userId stores empty user data, which is the logged-out case; any other id is
        // wrapped in a minimal user JSON.
        UserPrefs.getInstance().setMobileUserData(userId == null ? "" : "{\"user\":{\"userId\":\"" + userId + "\"}}");
        Intent send = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "com.valneza.akomedia.provider", file));
        // setup() takes the activity through create, start and resume with the share intent, and
        // the controller is recorded so that leaveApp can pause it.
        started.add(Robolectric.buildActivity(MainActivity.class, send).setup());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the activity just built, which is the last entry in started.
        return started.get(started.size() - 1).get();
    }

    private File file(String name, byte[] content) throws Exception {
        // Writes into the app's external files dir; a second call with the same name overwrites
        // that file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sharedAudioIsUploadedAndResultShown() throws Exception {
        byte[] audio = new byte[300 * 1024];
        // A single non-zero byte means the byte-for-byte check on the stored file can tell real
        // content from an all-zero buffer.
        audio[7] = 42;
        MainActivity activity = share("1001", "audio/mpeg", file("shared spot.mp3", audio));
        assertTrue(activity.currentFragment instanceof SpotUploadFragment);
        assertEquals("shared spot.mp3", text(activity, R.id.text_name_spot));
        // 300 * 1024 = 307200 bytes, divided by 1048576 gives 0.293, which the screen shows as
        // 0.29 MB; the 3000 ms duration shows as 0:03.
        assertEquals("ขนาดไฟล์ : 0.29 MB \nเวลาไฟล์ : 0:03 วินาที", text(activity, R.id.spot_data_raddy));
        activity.findViewById(R.id.button_play_sound).performClick();
        // After a click, the play button's label changes to the stop text, which shows that
        // playback started.
        assertEquals("หยุด", text(activity, R.id.button_play_sound));

        waitFor(() -> App.instance.isOpen());
        ((EditText) activity.findViewById(R.id.text_name_spot)).setText("Promo 'A'");
        activity.findViewById(R.id.btn_sent_spot).performClick();
        waitFor(() -> text(activity, R.id.title_upload).equals("อัปโหลดสำเร็จ!"));

        // The newest spot in the stub's data is the one this upload added.
        JsonObject spot = stub.data().spots().get(stub.data().spots().size() - 1).getAsJsonObject();
        stub.data().spots().remove(spot); // other tests expect the data file's spots
        // The title typed in was Promo 'A'; the stored title has the apostrophes removed.
        assertEquals("Promo A", spot.get("title").getAsString());
        assertEquals("3000", spot.get("duration").getAsString());
        String path = spot.get("path").getAsString();
        assertArrayEquals(audio, stub.data().file(path));
        assertTrue(stub.socketReceived().stream().anyMatch(m -> m.contains("\"type\":\"upload\"") && m.contains(path)));
        // The details screen joins the stored path to the portal base URL and shows the owner id
        // 1001 from share().
        assertEquals("ชื่อแสดงสปอต: Promo A\n\nรหัสของสปอต: " + spot.get("id").getAsString()
                + "\n\nเวลาของสปอต: 0:03 วินาที\n\nขนาดสปอต: 0.29 MB\n\nที่อยู่ไฟล์สปอต: https://spotportal.example" + path
                + "\n\nเจ้าของสปอต: 1001\n\nสถานะ: เปิด", text(activity, R.id.spot_data_raddy));
    }

    @Test
    public void uploadScreenComesBackWhenRecreated() throws Exception {
        share("1001", "audio/mpeg", file("again.mp3", new byte[10]));
        // After recreation, the same controller holds a new activity, which must rebuild the
        // upload screen from the same share.
        started.get(0).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.get(0).get().currentFragment instanceof SpotUploadFragment);
        // 10 bytes divided by 1048576 rounds to 0.00 MB, while the duration is still the
        // provider's 3000 ms.
        assertEquals("ขนาดไฟล์ : 0.00 MB \nเวลาไฟล์ : 0:03 วินาที", text(started.get(0).get(), R.id.spot_data_raddy));
    }

    @Test
    public void refusedShares() throws Exception {
        File audio = file("a.mp3", new byte[10]);
        // With no logged-in user, the share leads to the login screen and not to the upload
        // screen.
        assertTrue(share(null, "audio/*", audio).currentFragment instanceof LoginFragment);

        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // a file the platform cannot decode
        share("1001", "audio/mpeg", audio);
        assertEquals("ตรวจสอบแล้วไม่ใช่ไฟล์ สปอตค่ะ!", ShadowToast.getTextOfLatestToast());

        // The file is the same valid audio file, but the image MIME type alone is enough for it to
        // be refused with the same toast.
        share("1001", "image/png", audio);
        assertEquals("ตรวจสอบแล้วไม่ใช่ไฟล์ สปอตค่ะ!", ShadowToast.getTextOfLatestToast());

        File big = new File(audio.getParent(), "big.mp3");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 61 MiB is just over the 60 MB limit; setLength grows the file without writing its
            // content byte by byte.
            f.setLength(61L * 1024 * 1024);
        }
        share("1001", "application/octet-stream", big);
        assertEquals("ไฟล์สปอตใหญ่เกิน 60MB ค่ะ!", ShadowToast.getTextOfLatestToast());
        // much larger: the copy stops once it is past the limit
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(100L * 1024 * 1024);
        }
        share("1001", "application/octet-stream", big);
        assertEquals("ไฟล์สปอตใหญ่เกิน 60MB ค่ะ!", ShadowToast.getTextOfLatestToast());
        for (File copy : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("sharedAudioAko"))) {
            // Every temp copy left behind is at most 61 MiB, even for the 100 MiB source, because
            // the copy stops once it passes the limit.
            assertTrue(copy.length() <= 61L * 1024 * 1024);
        }
        big.delete();

        // gone.mp3 is never written, so the provider Uri points at a file that does not exist and
        // the read-failure toast is shown.
        share("1001", "audio/mpeg", new File(audio.getParent(), "gone.mp3"));
        assertEquals("ไม่สามารถอ่านไฟล์ได้ กรุณาดาวน์โหลดไฟล์ก่อน กดแชร์ไฟล์ ค่ะ!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploads() throws Exception {
        File audio = file("b.mp3", new byte[10]);
        // a blocked user's upload: the server's message
        MainActivity activity = share("1004", "audio/mpeg", audio);
        waitFor(() -> App.instance.isOpen());
        activity.findViewById(R.id.btn_sent_spot).performClick();
        // The stub refuses user 1004, and the toast repeats the server's text word for word.
        waitFor(() -> "unknown or blocked user: 1004".equals(ShadowToast.getTextOfLatestToast()));

        // offline with the socket closed: the error, nothing sent
        activity = share("1001", "audio/mpeg", audio);
        // With no active network and the socket closed (next line), a click must fail before
        // anything is sent.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        App.instance.closeBlocking();
        int requests = stub.requests().size();
        activity.findViewById(R.id.btn_sent_spot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("เชื่อมต่อ Server ไม่ได้ กรุณาลองใหม่ภายหลัง!", ShadowToast.getTextOfLatestToast());
        // An unchanged request count proves that the click never reached the stub.
        assertEquals(requests, stub.requests().size());
        assertFalse(text(activity, R.id.title_upload).equals("อัปโหลดสำเร็จ!"));
    }
}
