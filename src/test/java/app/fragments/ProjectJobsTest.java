/*
 * Drives the project list screen end to end under Robolectric against a backend stub. Each test
 * logs in as the admin, picks the first car, opens the list from the main menu, then clicks rows
 * and the buttons inside the option dialogs they open. The helpers share the activity controller
 * and current activity, which tearDown destroys. waitUntil pumps the main looper until a condition
 * holds, so every step that depends on the stub's answers goes through it. Files placed beforehand
 * in the public Downloads and Movies folders steer which branch a dialog takes, and each test that
 * alters stub data restores it in a finally block.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.model.ProjectInfo;
import app.ui.LoginFragment;
import app.sync.App;
import testutil.AppState;
import backend.BackendStub;

/** The project list, its PDF, video and screen-recording dialogs (admin sees every project). */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * Started once per test, since JUnit builds a new instance for each test method; tests read
     * and change its data() and inspect its requests().
     */
    private final BackendStub stub = BackendStub.start();
    /**
     * Kept so tearDown can destroy the activity and the re-creation tests can call recreate();
     * stays null if a test fails before openList builds it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Must be reassigned from the controller after recreate(), because the old instance is then
     * destroyed.
     */
    private MainActivity a;

    @After
    public void tearDown() {
        // The null check covers tests that fail before any activity was built.
        if (controller != null) controller.destroy();
    }

    /**
     * Each round idles the main looper first so posted callbacks run, and only then checks the
     * condition, so a condition met on the last round still passes. After 10 seconds the assert
     * fails with "timed out". The 20 ms sleep gives background work, such as the stub's replies,
     * time to arrive.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Logs the admin in with car NV08, opens the list from the car home's PDF button and waits for its projects. */
    private PdfListFragment openList() {
        // Grants MainActivity.PERMISSIONS before the activity is built, so the flow runs with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        // as on a phone, the public folders lie in external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        // Runs before the activity is built, so the activity starts from the state this sets.
        AppState.reset();
        // setup() carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The fields can only be filled once the login fragment has a view.
        waitUntil(() -> a.currentFragment instanceof LoginFragment && a.currentFragment.getView() != null);
        View login = a.currentFragment.getView();
        ((EditText) login.findViewById(R.id.edit_user)).setText("admin");
        ((EditText) login.findViewById(R.id.edit_password)).setText("admin1234");
        // Logging in leads to the car picker, which lives in the current fragment's child manager
        // under its tag.
        login.findViewById(R.id.button_login).performClick();
        waitUntil(() -> a.currentFragment.getChildFragmentManager().findFragmentByTag("dialog_Select_CarId") != null);
        View cars = ((DialogFragment) a.currentFragment.getChildFragmentManager().findFragmentByTag("dialog_Select_CarId")).requireView();
        RecyclerView carList = cars.findViewById(R.id.list_car_select);
        // Rows are bound lazily, so the test waits for position 0 before clicking the first car
        // and confirming.
        waitUntil(() -> carList.findViewHolderForAdapterPosition(0) != null);
        carList.findViewHolderForAdapterPosition(0).itemView.performClick();
        cars.findViewById(R.id.ok_button).performClick();
        // Going on before the menu is resumed and App.instance reports open would click into a
        // screen that is not ready.
        waitUntil(() -> a.currentFragment instanceof MainMenuFragment && a.currentFragment.isResumed() && App.instance.isOpen());
        // After idling, currentFragment is cast straight to PdfListFragment, so any other screen
        // fails the test here.
        a.currentFragment.requireView().findViewById(R.id.home_vdo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PdfListFragment list = (PdfListFragment) a.currentFragment;
        // The refresh indicator stopping marks the end of the first load, which is when the rows
        // and spinners hold the projects.
        waitUntil(() -> list.getView() != null && !list.refreshLayout.isRefreshing());
        return list;
    }

    private RecyclerView rows(Fragment f) {
        return f.requireView().findViewById(R.id.list_project_view);
    }

    /**
     * Clicks a button inside the row's item view, not the row itself, then idles so work posted by
     * the click runs.
     */
    private void clickRow(PdfListFragment f, int row, int button) {
        waitUntil(() -> rows(f).findViewHolderForAdapterPosition(row) != null);
        rows(f).findViewHolderForAdapterPosition(row).itemView.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFillsSpinnersFiltersRefreshesPreselectsAndOpensDialogs() {
        PdfListFragment f = openList();
        Spinner names = f.requireView().findViewById(R.id.spinner_name);
        Spinner dates = f.requireView().findViewById(R.id.spinner_date);
        // Unfiltered, the stub's data gives 3 rows. The date spinner shows the year in the
        // Buddhist era, so a 2025 date reads 2568.
        assertEquals(3, rows(f).getAdapter().getItemCount());
        assertEquals("แห่เทียนพรรษา อุบล", names.getItemAtPosition(2));
        assertEquals("วันที่ 10 เดือน พฤษภาคม ปี 2568", dates.getItemAtPosition(1));
        // Picking name 1 narrows the list to 2 rows, and date 2 then narrows it to 1, so the two
        // filters combine. The counts are awaited rather than read at once.
        names.setSelection(1);
        waitUntil(() -> rows(f).getAdapter().getItemCount() == 2);
        dates.setSelection(2);
        waitUntil(() -> rows(f).getAdapter().getItemCount() == 1);

        // The refresh listener is read from SwipeRefreshLayout's private mListener field so a
        // reload can be started without a swipe gesture.
        RecyclerView.Adapter<?> old = rows(f).getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.refreshLayout, "mListener")).onRefresh();
        // A new adapter instance marks a finished reload. The spinner positions 1 and 2 picked
        // above must survive it.
        waitUntil(() -> rows(f).getAdapter() != old && rows(f).getAdapter().getItemCount() == 1);
        assertEquals(1, names.getSelectedItemPosition());
        assertEquals(2, dates.getSelectedItemPosition());

        // Each of the three row buttons opens its own dialog under its own tag.
        pdfDialog(f, 0);
        dialog(f, 0, R.id.btn_project_vdo, "dialog_option_Vdo");
        dialog(f, 0, R.id.btn_project_record, "dialog_option_CarId");

        // The constructor with a title and an MM/dd/yyyy date preselects them: the title lands on
        // name position 2 and the date on date position 3.
        PdfListFragment pre = new PdfListFragment("แห่เทียนพรรษา อุบล", "07/20/2025");
        a.switchFragment(pre);
        waitUntil(() -> pre.getView() != null && !pre.refreshLayout.isRefreshing() && rows(pre).getAdapter().getItemCount() == 1);
        assertEquals(2, ((Spinner) pre.requireView().findViewById(R.id.spinner_name)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) pre.requireView().findViewById(R.id.spinner_date)).getSelectedItemPosition());

        // a reload with fewer titles and dates than the picked positions shows the first options
        JsonElement gone = stub.data().projects().remove(2);
        // Runs in try/finally so the removed project goes back even if an assert fails.
        try {
            RecyclerView.Adapter<?> before = rows(pre).getAdapter();
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pre.refreshLayout, "mListener")).onRefresh();
            // Only a new adapter is awaited, because the row count after removal is not what this
            // part checks.
            waitUntil(() -> rows(pre).getAdapter() != before);
            assertEquals(0, ((Spinner) pre.requireView().findViewById(R.id.spinner_name)).getSelectedItemPosition());
            assertEquals(0, ((Spinner) pre.requireView().findViewById(R.id.spinner_date)).getSelectedItemPosition());
        } finally {
            // add() appends, so the project comes back at the end of the list, not at index 2.
            stub.data().projects().add(gone);
        }
    }

    /**
     * The file name row 0's download is expected to produce in Downloads: fields joined by '~' and
     * ending in .pdf.
     */
    private static final String SAVED = "งานบุญบั้งไฟ ยโสธร~ยโสธร~วันที่ 10 พฤษภาคม 2568~ขบวนรถแห่ NV07.pdf";

    /**
     * Creates the public Downloads folder if needed. openList calls this before the activity
     * exists and makes its parent the external storage root.
     */
    private static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /** Clicks a row's button (row -1: none) and waits for a new dialog under the tag. */
    private View dialog(PdfListFragment f, int row, int button, String tag) {
        // Records the dialog already under the tag, so the wait demands a different instance
        // rather than one left by an earlier click. With row -1 nothing is clicked, and the wait
        // covers the fragment reopening the dialog by itself, for example after a download or
        // generation ends.
        Fragment old = f.getChildFragmentManager().findFragmentByTag(tag);
        if (row >= 0) clickRow(f, row, button);
        waitUntil(() -> {
            Fragment d = f.getChildFragmentManager().findFragmentByTag(tag);
            return d != null && d != old && d.getView() != null;
        });
        return f.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private View pdfDialog(PdfListFragment f, int row) {
        return dialog(f, row, R.id.btn_project_pdf, "dialog_option_Pdf");
    }

    @Test
    public void pdfDownloadsThenOpensSharesGeneratesAndDeletes() {
        PdfListFragment f = openList();
        File saved = new File(downloads(), SAVED);
        View d = pdfDialog(f, 0);
        // In this flow gen_pdf stays hidden until the file has been downloaded; it shows after
        // that.
        assertEquals(View.GONE, d.findViewById(R.id.gen_pdf).getVisibility());
        // The click shows downloadDialog at once. The reopened dialog then marks the end of the
        // download: the file has content, the progress dialog is gone and the button label has
        // switched to the open-file text.
        d.findViewById(R.id.download_pdf).performClick();
        assertTrue(f.downloadDialog.isShowing());
        d = pdfDialog(f, -1);
        assertTrue(saved.length() > 0);
        assertFalse(f.downloadDialog.isShowing());
        assertEquals("เปิดไฟล์ PDF", ((TextView) d.findViewById(R.id.download_pdf)).getText().toString());

        d.findViewById(R.id.download_pdf).performClick();
        // Opening starts ACTION_VIEW for application/pdf on a content URI whose authority is the
        // app's FileProvider.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("com.valneza.akomedia.provider", open.getData().getAuthority());

        pdfDialog(f, 0).findViewById(R.id.shared_file_pdf).performClick();
        // The share goes through a chooser, whose EXTRA_INTENT holds the real share intent. Its
        // stream is a copy in the cache directory under a renamed file: '~' becomes '-' and the
        // date is shortened. Equal lengths show the whole file was copied.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri copy = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("งานบุญบั้งไฟ ยโสธร-ยโสธร-10พ.ค.68-ขบวนรถแห่ NV07.pdf", copy.getLastPathSegment());
        assertEquals(saved.length(), new File(a.getCacheDir(), copy.getLastPathSegment()).length());

        d = pdfDialog(f, 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.gen_pdf).getVisibility());
        d.findViewById(R.id.gen_pdf).performClick();
        // Generation shows loadingDialog, and the dialog's reopening marks the end. The "genPdf"
        // body is the second-last request, not the last.
        assertTrue(f.loadingDialog.isShowing());
        d = pdfDialog(f, -1);
        assertTrue(stub.requests().get(stub.requests().size() - 2).body.contains("\"genPdf\""));

        // The delete happens during the click, so the file's absence is checked at once. Only the
        // toast is awaited.
        d.findViewById(R.id.delete_file_pdf).performClick();
        assertFalse(saved.exists());
        waitUntil(() -> "ลบไฟล์ PDF สำเร็จ!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pdfRefusalAndIoErrorAreShown() {
        PdfListFragment f = openList();
        // Project id 999 is not in the stub, so the download is refused. The server's error
        // appears as a toast, and the progress dialog must close.
        ProjectInfo unknown = project(0);
        unknown.id = "999";
        f.showPdfOptionDialog(unknown);
        pdfDialog(f, -1).findViewById(R.id.download_pdf).performClick();
        waitUntil(() -> "Error: project not found".equals(ShadowToast.getTextOfLatestToast()) && !f.downloadDialog.isShowing());

        // a server name that leaves Downloads is an IO error
        JsonObject row = stub.data().projects().get(0).deepCopy().getAsJsonObject();
        // A copy of row 0 with id 599 and name "../ako" is added to the stub, so the request
        // succeeds. The resulting file name would leave Downloads, and the download fails with the
        // invalid-file-name message, whose text begins with that name and '~'.
        row.addProperty("id", "599");
        row.addProperty("name", "../ako");
        stub.data().projects().add(row);
        try {
            f.showPdfOptionDialog(new Gson().fromJson(row, ProjectInfo.class));
            pdfDialog(f, -1).findViewById(R.id.download_pdf).performClick();
            waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: Invalid file name: ../ako~"));
        } finally {
            stub.data().projects().remove(row);
        }
    }

    @Test
    public void pdfFileFoundByShortenedNameElseFixedName() throws Exception {
        // These files are created before the list opens. Row 0 opens the one whose shortened title
        // and vehicle match with its date. The second file differs in date and, in this data,
        // matches no row. Row 1 therefore falls back to the fixed-name file.
        new File(downloads(), "งานบุญ~ยโสธร~วันที่ 10 พฤษภาคม 2568~ขบวน.pdf").createNewFile();
        new File(downloads(), "งานบุญ~ยโสธร~วันที่ 11 พฤษภาคม 2568~อื่น.pdf").createNewFile();
        new File(downloads(), "akomedia.pdf").createNewFile();
        PdfListFragment f = openList();
        pdfDialog(f, 0).findViewById(R.id.download_pdf).performClick();
        assertEquals("งานบุญ~ยโสธร~วันที่ 10 พฤษภาคม 2568~ขบวน.pdf", shadowOf(a).getNextStartedActivity().getData().getLastPathSegment());
        pdfDialog(f, 1).findViewById(R.id.download_pdf).performClick();
        assertEquals("akomedia.pdf", shadowOf(a).getNextStartedActivity().getData().getLastPathSegment());
    }

    @Test
    public void todaysPdfOnlyAfterFivePm() {
        PdfListFragment f = openList();
        TimeZone zone = TimeZone.getDefault();
        try {
            ProjectInfo today = project(0);
            // For each target hour, the default zone is set so the local clock reads that hour
            // now. Worked example at UTC 03: hour 20 gives (20-3+36)%24-12 = -7, so GMT-07:00 and
            // local 20 on the previous day; hour 10 gives +7, so GMT+07:00 and local 10. The +36
            // keeps the modulo operand positive, and the -12 keeps the offset within -12..+11.
            for (int hour : new int[]{10, 20}) {
                int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
                // The date is formatted after the zone change, so it is today's date in the new
                // local zone.
                today.date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
                f.showPdfOptionDialog(today);
                shadowOf(Looper.getMainLooper()).idle();
                // The dialog may open only when the local hour is past 17. At hour 10 it stays
                // closed and the toast checked below is shown instead.
                assertEquals(hour > 17, f.getChildFragmentManager().findFragmentByTag("dialog_option_Pdf") != null);
            }
            assertTrue(ShadowToast.showedToast("ยังไม่ถึงเวลาดาวน์โหลดไฟล์ PDF ค่ะ!"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void videoPlaysWebmElseMp4SharesAndDeletesThenListReloads() throws Exception {
        PdfListFragment f = openList();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Ako2020Anime");
        File webm = new File(dir, "501_บั้งไฟ_ขบวนแห่_05-10-2025.mp4.webm");
        File mp4 = new File(dir, "501_บั้งไฟ_ขบวนแห่_05-10-2025.mp4");
        // Both calls must return true, so the folder and file must not exist yet. With only the
        // .webm present, playback opens it.
        assertTrue(dir.mkdirs() && webm.createNewFile());
        dialog(f, 0, R.id.btn_project_vdo, "dialog_option_Vdo").findViewById(R.id.read_file_vdo).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(webm.getName(), play.getData().getLastPathSegment());

        // Once the .mp4 also exists, sharing streams the .mp4.
        assertTrue(mp4.createNewFile());
        dialog(f, 0, R.id.btn_project_vdo, "dialog_option_Vdo").findViewById(R.id.shared_file_vdo).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mp4.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        RecyclerView.Adapter<?> old = rows(f).getAdapter();
        // Deleting removes the .mp4 during the click, then the list reloads into a new adapter
        // with all 3 rows.
        dialog(f, 0, R.id.btn_project_vdo, "dialog_option_Vdo").findViewById(R.id.delete_file_vdo).performClick();
        assertFalse(mp4.exists());
        waitUntil(() -> rows(f).getAdapter() != old && rows(f).getAdapter().getItemCount() == 3);
    }

    /** Export opens the record screen, which captures through MainActivity's launcher. */
    private ScreenRecordFragment record(PdfListFragment f) {
        // create_file_vdo switches to the record screen, which leaves a capture request pending as
        // an activity-for-result. receiveResult answers it with RESULT_OK and an empty intent, as
        // a user accepting would.
        dialog(f, 0, R.id.btn_project_record, "dialog_option_CarId").findViewById(R.id.create_file_vdo).performClick();
        waitUntil(() -> a.currentFragment instanceof ScreenRecordFragment && a.currentFragment.getView() != null);
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return (ScreenRecordFragment) a.currentFragment;
    }

    /** The record screen's end: back to the list with the recorded project preselected. */
    private void assertListOfRecordedProject() {
        // Returning to the list triggers a load, so the test waits for the refresh indicator to
        // stop before counting rows.
        waitUntil(() -> a.currentFragment instanceof PdfListFragment && a.currentFragment.getView() != null
                && !((PdfListFragment) a.currentFragment).refreshLayout.isRefreshing());
        PdfListFragment list = (PdfListFragment) a.currentFragment;
        waitUntil(() -> rows(list).getAdapter().getItemCount() == 1);
        assertEquals(1, ((Spinner) list.requireView().findViewById(R.id.spinner_date)).getSelectedItemPosition());
    }

    @Test
    public void recordingRunsUntilThePageFinishesAndFileIsMadeReady() {
        ScreenRecordFragment r = record(openList());
        // The first MediaStore insert names the video as title, two further fields and the date,
        // joined by '_'.
        ContentValues out = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("งานบุญบั้งไฟ ยโสธร_NOVA_NV07_05-10-2025", out.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        WebView page = r.requireView().findViewById(R.id.web_anime_view);
        // The page's "finishAnime" console message ends the recording. The following update sets
        // IS_PENDING to 0 so the video stops being pending, and the screen returns to the list.
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("finishAnime", "", 0, ConsoleMessage.MessageLevel.LOG));
        assertEquals(0, (int) shadowOf(a.getContentResolver()).getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertListOfRecordedProject();
    }

    @Test
    public void recordErrorsWalkTheFallbackChainAndBackStops() {
        ScreenRecordFragment r = record(openList());
        // Each of the first three code-38 errors starts a new capture request. The fourth starts
        // none, so these retries are limited.
        for (int i = 0; i < 3; i++) {
            r.HBRecorderOnError(38, "");
            assertTrue(shadowOf(a).getNextStartedActivityForResult() != null);
        }
        r.HBRecorderOnError(38, "");
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        // Code 48 and any other code each show their own toast; the last includes the error's
        // message text.
        r.HBRecorderOnError(48, "");
        r.HBRecorderOnError(1, "boom");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("อุปกรณ์ของคุณไม่รองรับการตั้งค่าบางอย่าง"));
        assertTrue(ShadowToast.showedToast("ไฟล์ถึงขนาดสูงสุดที่กำหนด"));
        assertTrue(ShadowToast.showedToast("ข้อผิดพลาด: boom"));
        a.onBackPressed();
        assertListOfRecordedProject();
    }

    @Test
    public void recordScreenComesBackWhenRecreated() {
        record(openList());
        // After recreate(), the record screen is restored in the new activity with its view.
        controller.recreate();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.currentFragment instanceof ScreenRecordFragment && a.currentFragment.getView() != null);
    }

    /** The option dialogs and the GPS prompt come back, with what they show, after a re-creation. */
    @Test
    public void dialogsComeBackWhenRecreated() {
        PdfListFragment f = openList();
        pdfDialog(f, 0);
        dialog(f, 0, R.id.btn_project_vdo, "dialog_option_Vdo");
        dialog(f, 0, R.id.btn_project_record, "dialog_option_CarId");
        // the location prompt was refused
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 24456),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_CANCELED), ReflectionHelpers.ClassParameter.from(Intent.class, null));
        controller.recreate();
        a = controller.get();
        // as a user would, the screen recorder is opened once the socket is open again
        waitUntil(() -> App.instance != null && App.instance.isOpen());
        // The prompt sits in the activity's own fragment manager, not in the list's children.
        Fragment gps = a.getSupportFragmentManager().findFragmentByTag("dialog_App_gps");
        assertEquals("กรุณาเปิด GPS ตำแหน่งของเครื่องก่อนใช้งานค่ะ!", ((TextView) gps.requireView().findViewById(R.id.title_show_end)).getText().toString());
        PdfListFragment g = (PdfListFragment) a.currentFragment;
        // The dialogs restored under their child tags still act: download shows and then closes
        // its progress dialog, the video share streams the .webm, and export opens the record
        // screen.
        g.getChildFragmentManager().findFragmentByTag("dialog_option_Pdf").requireView().findViewById(R.id.download_pdf).performClick();
        assertTrue(g.downloadDialog.isShowing());
        waitUntil(() -> !g.downloadDialog.isShowing());
        g.getChildFragmentManager().findFragmentByTag("dialog_option_Vdo").requireView().findViewById(R.id.shared_file_vdo).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("501_บั้งไฟ_ขบวนแห่_05-10-2025.mp4.webm", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        g.getChildFragmentManager().findFragmentByTag("dialog_option_CarId").requireView().findViewById(R.id.create_file_vdo).performClick();
        waitUntil(() -> a.currentFragment instanceof ScreenRecordFragment && a.currentFragment.getView() != null);
    }

    /**
     * Gson builds a fresh object from the stub's JSON, so tests can change its id or date without
     * touching the stub data.
     */
    private ProjectInfo project(int index) {
        return new Gson().fromJson(stub.data().projects().get(index), ProjectInfo.class);
    }
}
