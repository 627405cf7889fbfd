/*
 * Robolectric tests of the in-app update flow against the backend started by BackendStub. offer()
 * edits that backend's version record to advertise a newer or the same release. With a newer
 * version the app shows UpdateFragment: its button downloads the APK and reports progress in
 * download_ako_text, and a second click starts an ACTION_VIEW install intent for the file served
 * through the app's content provider. Other tests cover the offer surviving activity recreation, a
 * same-version check that leaves the login screen, a failed download that can be retried and an
 * empty download refused with a message. After each test the record goes back to 1.1.35.
 */
package com.valneza.akomedia;

import static com.valneza.akomedia.SpotUploadTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.ui.LoginFragment;
import app.ui.MenuFragment;
import app.ui.UpdateFragment;
import testutil.AppState;
import backend.BackendStub;

/** A newer version on the server is offered, downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * JUnit makes a new instance for each test, so start() and the two reads below run again
     * before every test.
     */
    private final BackendStub stub = BackendStub.start();
    private final JsonObject version = stub.data().version();
    /**
     * The file path the version record holds when the test is constructed; offer() puts it back so
     * later launches see no newer version.
     */
    private final String file = version.get("file").getAsString();
    /**
     * Set by startOnline, so a test can recreate that same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void freshFileProvider() throws Exception {
        AppState.reset();
    }

    @After
    public void sameVersionAgain() {
        // Resets version and versionName to 1.1.35 with the stored path, so later readers of this
        // record are offered no update.
        offer("1.1.35", file);
    }

    /**
     * Sets version and versionName to the same string, plus the download path. The app reads the
     * record at its next version check, so call this before startOnline.
     */
    private void offer(String name, String path) {
        version.addProperty("version", name);
        version.addProperty("versionName", name);
        version.addProperty("file", path);
    }

    /** Starts the app online with nobody logged in: the switch to the login screen runs BannerThread. */
    private MainActivity startOnline() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports an active Wi-Fi network with 5000 kbps up and down, so the launch takes the
        // online path where the version check runs.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).setLinkDownstreamBandwidthKbps(5000);
        shadowOf(wifi).setLinkUpstreamBandwidthKbps(5000);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        return (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    private Button updateOffered(String path) throws Exception {
        offer("1.1.36", path);
        MainActivity activity = startOnline();
        // The switch only comes once the version check has answered, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> activity.currentFragment instanceof UpdateFragment);
        // While an update is offered, a request to show MenuFragment must not replace it; the
        // assertion checks that UpdateFragment is still current.
        activity.switchFragment(new MenuFragment());
        assertTrue(activity.currentFragment instanceof UpdateFragment);
        // Returns the update button itself, since both the download and the install are started by
        // clicking it.
        return activity.findViewById(R.id.update_ako_now);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Button button = updateOffered("/apk/AkoMedia2020V.1.1.36.apk");
        // The first click downloads; when the file is saved, the button's text becomes the install
        // label for 1.1.36 and the progress text reads 100%.
        button.performClick();
        waitFor(() -> button.getText().toString().equals("ติดตั้งเวอร์ชั่น 1.1.36"));
        MainActivity activity = (MainActivity) button.getContext();
        assertEquals("100%", ((TextView) activity.findViewById(R.id.download_ako_text)).getText().toString());

        // The second click on the same button launches the installer intent instead of downloading
        // again.
        button.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK lies under getExternalFilesDir("download"), and the provider authority maps
        // external_files/download to that folder.
        assertEquals("content://com.valneza.akomedia.provider/external_files/download/AkoMedia2020V.1.1.36.apk", install.getDataString());
        File apk = new File(activity.getExternalFilesDir("download"), "AkoMedia2020V.1.1.36.apk");
        assertTrue(apk.length() > 0);
        // Reading through the content URI must give exactly the bytes on disk, which proves the
        // URI resolves to the saved file.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void offerStaysWhenTheActivityIsRecreated() throws Exception {
        updateOffered("/apk/AkoMedia2020V.1.1.36.apk");
        // Read before recreation, so the rebuilt screen can be checked for the same version name.
        String offered = ((TextView) controller.get().findViewById(R.id.name_version)).getText().toString();
        offer("1.1.35", file); // a rerun of the launch flow would show the login screen
        // The record no longer offers an update, so UpdateFragment and its text can only come back
        // from the activity's saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().currentFragment instanceof UpdateFragment);
        assertEquals(offered, ((TextView) controller.get().findViewById(R.id.name_version)).getText().toString());
    }

    @Test
    public void sameVersionChangesNothing() throws Exception {
        // Counts the requests made so far, so only this launch's requests are searched; the record
        // still offers the same version.
        int asked = stub.requests().size();
        MainActivity activity = startOnline();
        waitFor(() -> stub.requests().stream().skip(asked).anyMatch(r -> r.path.endsWith("/mobile/version")));
        // The sleep and idle give a late reply time to switch screens, so an unwanted
        // UpdateFragment would fail the assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof LoginFragment);
    }

    @Test
    public void failedDownloadShowsMessageAndRetries() throws Exception {
        Button button = updateOffered("/apk/AkoMedia2020V.1.1.36.apk");
        // The toast still names the 1.1.36 URL, so the app downloads from the offer it already
        // holds; changing the record is what makes that download fail here.
        version.addProperty("file", "/apk/withdrawn.apk");
        button.performClick();
        // After the failure, the button comes back visible and enabled for another try.
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        assertTrue(ShadowToast.showedToast("Error: https://files.example/apk/AkoMedia2020V.1.1.36.apk"));

        // With the path restored, a retry on the same button completes and shows the install
        // label.
        version.addProperty("file", "/apk/AkoMedia2020V.1.1.36.apk");
        button.performClick();
        waitFor(() -> button.getText().toString().equals("ติดตั้งเวอร์ชั่น 1.1.36"));
    }

    @Test
    public void emptyDownloadIsNoUpdate() throws Exception {
        // sent with a content length of 0
        stub.data().putFile("/apk/empty.apk", new byte[0]);
        // A zero-byte file counts as a failed save: the toast names the running version 1.1.35,
        // and the button returns for another try.
        Button button = updateOffered("/apk/empty.apk");
        button.performClick();
        waitFor(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        assertTrue(ShadowToast.showedToast("การดาวน์โหลดไม่สมบูรณ์ใน Ako เวอร์ชั่น AKO 1.1.35 นี้ ตรวจพบไม่สามารถบันทึกไฟล์ได้!"));
    }
}
