/*
 * End-to-end Robolectric tests of the car home screen and the screens and dialogs it opens. Each
 * test calls home(): it sets up a Wi-Fi network, resets stored state, grants MainActivity's
 * permissions, starts the activity, logs the driver in against BackendStub, picks the first car if
 * asked, and waits until the socket is open and the synced categories fill the camera list. Later
 * steps reach into the app: the current fragment, the socket's App instance, UserPrefs, and the
 * messages and requests the backend recorded. Background work is waited out by waitUntil, which
 * alternates main-looper idling with short sleeps.
 */
package app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.settings.UserPrefs;
import app.sync.App;
import app.ui.LoginFragment;
import backend.BackendStub;
import testutil.AppState;
import data.CategoryRepository;

/** The car home and what it opens, from the driver's login with car NV07 against the stub. */
@RunWith(RobolectricTestRunner.class)
public class CarHomeJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets the backend from its
     * own BackendStub.start() call.
     */
    private final BackendStub stub = BackendStub.start();
    private ActivityController<MainActivity> controller;
    /**
     * The activity under test; it is set only in home(), so every helper that uses it needs home()
     * to have run first.
     */
    private MainActivity a;

    /** The page engine: posts the form to the stub and keeps the page it answers. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test can read what the shadow instance stored; volatile, so a value
         * written on one thread is seen on another. Tests set it to null before opening a screen,
         * so an older page cannot satisfy the check.
         */
        static volatile String page;

        /**
         * Replaces WebView.postUrl with a real HTTPS POST of the form bytes and keeps the response
         * body, so the tests can check which page the posted login produced.
         */
        @Implementation
        protected void postUrl(String url, byte[] form) throws Exception {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form);
            page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void tearDown() {
        // The controller is still null if a test failed before home() built the activity.
        if (controller != null) controller.destroy();
    }

    /**
     * Idles the main looper before each check, so work posted back from background threads runs;
     * between checks it sleeps 20 ms so network threads can go on. It fails with "timed out" once
     * 15 seconds have passed.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A fast Wi-Fi network, or none. */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi with 1000 kbps in both directions; passing null instead removes the capabilities
        // of the active network, so the app finds no usable connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(1000);
        shadowOf(caps).setLinkUpstreamBandwidthKbps(1000);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), on ? caps : null);
    }

    private void click(int id) {
        // Clicks inside the current fragment's view, then idles so that the work the click posts
        // has run before the next step.
        a.currentFragment.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForScreen(Class<? extends Fragment> screen) {
        // Also waits for isResumed, because the fragment can be current before its transaction has
        // finished.
        waitUntil(() -> screen.isInstance(a.currentFragment) && a.currentFragment.isResumed());
    }

    /** Starts the app, logs the driver in with car NV07 and waits for the synced car home. */
    private void home() {
        network(true);
        // Resets stored app state before the activity starts, so each test begins logged out and
        // without synced data.
        AppState.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        waitForScreen(LoginFragment.class);
        Fragment login = a.currentFragment;
        ((EditText) login.requireView().findViewById(R.id.edit_user)).setText("driver");
        ((EditText) login.requireView().findViewById(R.id.edit_password)).setText("drive1234");
        click(R.id.button_login);
        // Either the car-choice dialog appears or, if the login needs no pick, the home screen
        // comes up directly.
        waitUntil(() -> login.getChildFragmentManager().findFragmentByTag("dialog_Select_CarId") != null
                || a.currentFragment instanceof MainMenuFragment);
        DialogFragment cars = (DialogFragment) login.getChildFragmentManager().findFragmentByTag("dialog_Select_CarId");
        if (cars != null) {
            RecyclerView list = cars.requireView().findViewById(R.id.list_car_select);
            waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
            // Picks the first car in the list and confirms with OK.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            cars.requireView().findViewById(R.id.ok_button).performClick();
        }
        // Home is ready only when the socket is open, the categories are loaded and the camera
        // list has rows; the photo tests need all three.
        waitUntil(() -> a.currentFragment instanceof MainMenuFragment && a.currentFragment.isResumed()
                && App.instance != null && App.instance.isOpen() && CategoryRepository.getInstance().getData() != null
                && ((RecyclerView) a.currentFragment.requireView().findViewById(R.id.project_camera)).getAdapter().getItemCount() > 0);
    }

    private LocationManager gps() {
        return (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void homeKeepsNextMidnightTakesGpsAndOpensEachScreen() {
        home();
        Calendar now = Calendar.getInstance();
        // Next local midnight: the day plus one at 00:00. GregorianCalendar is lenient, so on the
        // 31st of January, day 32 rolls over to the 1st of February.
        Calendar midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 1);
        assertEquals(midnight.getTimeInMillis(), UserPrefs.getInstance().getMobileTrackingToday());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(App.instance.isOpen());
        // Opening home with the location permission registers exactly one GPS listener.
        assertEquals(1, shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Buttons pair by index with the screens they open; after each one, switchFragment brings
        // home back before the next button.
        int[] buttons = {R.id.calendar_car, R.id.home_web_app, R.id.home_vdo};
        Class<?>[] screens = {CalendarFragment.class, WebFragment.class, PdfListFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            waitForScreen(screens[i].asSubclass(Fragment.class));
            a.switchFragment(new MainMenuFragment());
            waitForScreen(MainMenuFragment.class);
        }
        // The share dialog still opens after the other screens have been visited.
        assertTrue(shareDialog().isAdded());
        click(R.id.close_app);
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeWithoutLocationPermissionAsksAndLeavesPastMidnightValue() {
        home();
        // A value from the past, 1000 ms; reopening home without the location permission must
        // leave it as it is.
        UserPrefs.getInstance().setMobileTrackingToday(1000L);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        a.switchFragment(new MainMenuFragment());
        waitForScreen(MainMenuFragment.class);
        assertEquals(1000L, UserPrefs.getInstance().getMobileTrackingToday());
        // Without the permission, no GPS listener is registered, and the app asks again for its
        // whole PERMISSIONS list.
        assertEquals(0, shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertArrayEquals(MainActivity.PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    /** Taps a row; the camera writes a 40x20 JPEG tagged "turned 90 degrees"; returns the preview after a GPS fix is mapped. */
    private DialogFragment photoWithFix(int row) throws Exception {
        Fragment home = a.currentFragment;
        RecyclerView rows = home.requireView().findViewById(R.id.project_camera);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Tapping a row launches the camera for a result, and the photo's target URI is in
        // EXTRA_OUTPUT.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the captured photo into the pictures folder under camera_photo.jpg before the
        // result is delivered.
        File photo = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photo.jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The rotate-90 tag makes the preview turn the 40x20 image upright to 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // the platform's decoder here makes a blank bitmap of the size hinted for the URI
        ShadowBitmapFactory.provideWidthAndHeightHints((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40, 20);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> home.getChildFragmentManager().findFragmentByTag("dialog_preview_camera") != null);
        DialogFragment preview = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("dialog_preview_camera");
        View v = preview.requireView();
        Bitmap upright = shownBitmap(v);
        // Width 20 and height 40 show that the EXIF rotation was applied.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(15.79);
        fix.setLongitude(104.14);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix; the preview's buttons appear only once this fix has been placed on
        // a map.
        shadowOf(gps()).simulateLocation(fix);
        waitUntil(() -> v.findViewById(R.id.layout_button).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) v.findViewById(R.id.des_preview1)).getText().toString().startsWith("ละติจูด: 15.79"));
        // The map image is fetched from the backend's static-map path, centred on the fix.
        assertTrue(stub.requests().stream().anyMatch(r -> r.path.equals("/maps/api/staticmap") && r.query.startsWith("center=15.79,104.14&")));
        // After the fix, the preview shows a new bitmap in place of the plain upright photo.
        assertNotSame(upright, shownBitmap(v));
        return preview;
    }

    private static Bitmap shownBitmap(View preview) {
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
    }

    @Test
    public void geotaggedPhotoIsSentAndCountedForItsRow() throws Exception {
        home();
        // Rows follow category order, so row 1 shows the name of category 1; the synced data has
        // three categories.
        String name = CategoryRepository.getInstance().getData().categories.get(1).name;
        assertEquals(3, ((RecyclerView) a.currentFragment.requireView().findViewById(R.id.project_camera)).getAdapter().getItemCount());
        DialogFragment preview = photoWithFix(1);
        assertEquals(name, rowText(1, R.id.text_camera_name));
        assertTrue(((TextView) preview.requireView().findViewById(R.id.des_preview2)).getText().toString().startsWith("ขนาดรูป "));

        preview.requireView().findViewById(R.id.sent_gps_image).performClick();
        waitUntil(() -> !preview.isAdded());
        // After sending, the keep-screen-on flag is cleared from the window.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The last socket message is the tracking command, carrying the row's project name, the
        // car id, a non-empty image and the fix's longitude.
        JsonObject sent = JsonParser.parseString(stub.socketReceived().get(stub.socketReceived().size() - 1)).getAsJsonObject();
        JsonObject data = sent.getAsJsonObject("data");
        assertEquals("tracking", sent.get("command").getAsString());
        assertEquals(name, data.getAsJsonObject("project").get("namepro").getAsString());
        assertEquals("NV07", data.getAsJsonObject("datacar").get("carid").getAsString());
        assertTrue(data.getAsJsonObject("datacar").get("img_tracking").getAsString().length() > 0);
        assertEquals(104.14, data.getAsJsonObject("center").get("lng").getAsDouble(), 1e-9);
        assertEquals("\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC สำเร็จแล้ว \uD83D\uDC69\u200D\uD83D\uDCBC ค่ะ!", ShadowToast.getTextOfLatestToast());
        // The photo count is stored per car and category under "NV07_" plus the category name, and
        // the row shows the new count.
        assertEquals(1, UserPrefs.getInstance().getIntValue("NV07_" + name));
        waitUntil(() -> "1 รูป".equals(rowText(1, R.id.text_camera_count)));
    }

    private String rowText(int row, int id) {
        RecyclerView rows = a.currentFragment.requireView().findViewById(R.id.project_camera);
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void photoSendWithoutNetworkOrWithClosedSocketShowsErrorAndSendsNothing() throws Exception {
        home();
        View v = photoWithFix(0).requireView();
        // The number of socket messages so far, so the end of the test can show that neither
        // failed send added one.
        int sent = stub.socketReceived().size();
        // With no network, the send stops at the connection check and shows the retry message.
        network(false);
        v.findViewById(R.id.sent_gps_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC ไม่สำเร็จ เชื่อมต่ออินเตอร์เน็ตใหม่ค่ะ!", ShadowToast.getTextOfLatestToast());

        network(true);
        controller.pause(); // below RESUMED the app's reconnect poller stops
        // With the network back but the socket closed, the send reports a cut connection instead.
        App.instance.closeBlocking();
        v.findViewById(R.id.sent_gps_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC ไม่สำเร็จ การเชื่อมต่อถูกตัดขาดค่ะ!", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, stub.socketReceived().size());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void calendarPostsStoredLoginAndBackReturnsHome() {
        home();
        // Cleared so that the check below sees only the page this screen posted.
        PostingWebView.page = null;
        click(R.id.calendar_car);
        waitForScreen(CalendarFragment.class);
        // The page is the assertion message, so a failure prints what came back.
        assertTrue(PostingWebView.page, PostingWebView.page.contains("<h1>Calendar Driver Nid</h1>"));
        click(R.id.back_app_mobile);
        waitForScreen(MainMenuFragment.class);
    }

    private ShadowWebView openWebApp() {
        PostingWebView.page = null;
        click(R.id.home_web_app);
        waitForScreen(WebFragment.class);
        return shadowOf((WebView) a.currentFragment.requireView().findViewById(R.id.web_mobile_ako_view));
    }

    /** Opens the page's file chooser and returns what the page's callback got. */
    private AtomicReference<Uri[]> chooseFile(ShadowWebView web, int result, Intent data) {
        // Starts as an array holding Uri.EMPTY, so a delivered null can be told apart from no
        // callback at all.
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[]{Uri.EMPTY});
        web.getWebChromeClient().onShowFileChooser(null, got::set, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(); }
        });
        // Answers the chooser activity the app started with the given result code and data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void webAppPostsLoginPassesFileAndDownloadAndLogsOutHome() {
        home();
        ShadowWebView web = openWebApp();
        assertTrue(PostingWebView.page, PostingWebView.page.contains("<h1>Driver Nid</h1>"));
        Uri file = Uri.parse("content://media/external/images/7");
        // On RESULT_OK, the chosen content URI is passed to the page's callback.
        assertEquals(file, chooseFile(web, Activity.RESULT_OK, new Intent().setData(file)).get()[0]);

        String url = "https://spotportal.example/files/report.pdf";
        // The download request must carry the page's cookie for the file's URL and the page's user
        // agent.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        web.getDownloadListener().onDownloadStart(url, "AkoAgent/1", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "sid=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "AkoAgent/1")));

        web.setCanGoBack(true);
        a.onBackPressed();
        // With history in the page, Back goes back inside the WebView and does not leave the
        // screen.
        assertEquals(1, web.getGoBackInvocations());
        // A "Logout" console message from the page returns the app to home.
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("Logout", "", 1, ConsoleMessage.MessageLevel.LOG));
        waitForScreen(MainMenuFragment.class);
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void webAppFileChooserCancelShowsMessageAndBackWithoutHistoryGoesHome() {
        home();
        ShadowWebView web = openWebApp();
        // A cancelled chooser passes null to the page and shows a toast asking for an image.
        assertEquals(null, chooseFile(web, Activity.RESULT_CANCELED, null).get());
        assertEquals("คุณยังไม่ได้เลือกไฟล์รูป!", ShadowToast.getTextOfLatestToast());
        // With no history in the page, Back leaves the web screen for home.
        a.onBackPressed();
        waitForScreen(MainMenuFragment.class);
    }

    private DialogFragment shareDialog() {
        click(R.id.home_shared);
        // The share dialog is added to the activity's fragment manager under this tag.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_shared_link");
    }

    @Test
    public void trackingLinkIsOpenedAndShared() {
        home();
        DialogFragment dialog = shareDialog();
        dialog.requireView().findViewById(R.id.link_shared_other).performClick();
        // A successful open closes the dialog and starts a share chooser whose text is the car's
        // tracking link.
        waitUntil(() -> !dialog.isAdded());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://share.example/tracking?c=NV07-0833333333",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The backend now marks the link for the car and the stored mobile number as open.
        assertTrue(stub.data().isTrackingLinkOpen("NV07-0833333333"));
        assertEquals("\ud83d\ude9a ลิงก์ติดตามรถ NOVA 7 (NV07) เปิดแล้ว", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingLinkWithoutNetworkOrRefusedShowsMessage() {
        home();
        DialogFragment dialog = shareDialog();
        // Tracking requests sent so far; with no network, the dialog must not add one.
        long asked = stub.requests().stream().filter(r -> r.path.endsWith("/tracking")).count();
        network(false);
        dialog.requireView().findViewById(R.id.link_shared_other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("กรุณาเชื่อมต่อ อินเตอร์เน็ต ใหม่ก่อนค่ะ หรือสัญญาณอ่อนเกินไปค่ะ!", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, stub.requests().stream().filter(r -> r.path.endsWith("/tracking")).count());

        network(true);
        JsonObject driver = stub.data().user("driver");
        driver.addProperty("mobile", "0800000000"); // the link of the stored mobile is no longer known
        // The driver's number is restored in finally so that the shared backend data is right
        // again even if the wait fails.
        try {
            dialog.requireView().findViewById(R.id.link_shared_other).performClick();
            waitUntil(() -> !dialog.isAdded());
        } finally {
            driver.addProperty("mobile", "0833333333");
        }
        // The server's refusal text is shown and no share activity is started.
        assertEquals("tracking link not available: NV07-0833333333", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
