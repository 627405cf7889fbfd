/*
 * Shows loaded projects in a list that two spinners filter by title and by a Thai-formatted date,
 * and drives the PDF download flow for a chosen project. ProjectLoadTask is started on creation
 * and on swipe-refresh, and onProjectsLoaded hands the project array to setupSpinners on the
 * view's thread. onDownloadResult records the chosen project and starts a PdfDownloader, and
 * onDownloadProgress moves from the loading dialog to the download dialog. When progress reaches
 * 100 it reopens the PDF option dialog for that project. The spinner indices and selectedProject
 * are fields, so they carry across reloads and between the download callbacks.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.sync.App;
import app.download.PdfDownloader;
import app.dialog.CarIdOptionDialog;
import app.dialog.PdfOptionDialog;
import app.dialog.VideoOptionsDialog;
import app.ui2.PdfListAdapter;
import app.pdf.DownloadResult;
import app.util.ToastUtil;
import app.task.ProjectLoadTask;
import app.model.ProjectInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PdfListFragment extends Fragment {
    private RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Optional preselection given through the two-argument constructor, used up by the first load;
     * an empty string means no preselection, so the matching index below stays at its current value.
     */
    private String projectName = "";
    private String dateText = "";
    /**
     * Spinner positions that outlive a reload: setupSpinners reapplies them to the new spinners,
     * so a swipe-refresh keeps the last picked title and date position.
     */
    private int projectIndex = 0;
    private int dateIndex = 0;

    /**
     * Set by onDownloadResult and read when progress hits 100, to reopen the option dialog for the
     * same project.
     */
    private ProjectInfo selectedProject;

    public ProgressDialog loadingDialog;
    public ProgressDialog downloadDialog;

    public PdfListFragment() {
    }

    /**
     * dateText must be in MM/dd/yyyy form, because setupSpinners runs it through formatThaiDate
     * before looking it up among the date options.
     */
    public PdfListFragment(String project, String date) {
        projectName = project;
        dateText = date;
    }

    // The PDF for today's date can only be downloaded after 17:00
    private boolean isPdfAvailable(String inputDate) {
        // inputDate is compared as text, so it must match this exact MM/dd/yyyy pattern, with zero
        // padding, to count as today.
        // Gregorian year as the project dates carry it (on the JVM th_TH formats in the Buddhist year).
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date today = new Date();
        String todayString = format.format(today);

        // Any date other than today passes, including past and future dates.
        boolean result = true;
        if(todayString.equals(inputDate)) {
            Calendar cutoff = Calendar.getInstance();
            cutoff.set(Calendar.HOUR_OF_DAY, 17);
            cutoff.set(Calendar.MINUTE, 0);
            cutoff.set(Calendar.SECOND, 0);
            cutoff.set(Calendar.MILLISECOND, 0);

            // The cutoff is today at 17:00:00.000, so at 16:59 the check fails and exactly
            // 17:00:00.000 still fails because of >=; only later times pass.
            if (cutoff.getTimeInMillis() >= today.getTime()) {
                result = false;
            }
        }

        return result;
    }

    public String formatThaiDate(String inputDate) {
        DateFormat usFormat = new SimpleDateFormat("MM/dd/yyyy", new Locale("th", "TH"));
        DateFormat dayFormat = new SimpleDateFormat("d", new Locale("th", "TH"));
        DateFormat monthFormat = new SimpleDateFormat("MMMM", new Locale("th", "TH"));
        DateFormat yearFormat = new SimpleDateFormat("yyyy", new Locale("th", "TH"));

        // If parsing fails the date stays null and every part below falls back to the current
        // date, so bad input yields today's Thai date rather than an exception.
        Date date = null;
        try {
            date = usFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Year is shown in the Buddhist era (+543)
        String output = "วันที่ " + dayFormat.format(date != null ? date : new Date()) + " เดือน " +
                monthFormat.format(date != null ? date : new Date()) + " ปี " +
                String.valueOf(543 + Integer.parseInt(yearFormat.format(date != null ? date : new Date())));
        // The year is formatted as four digits, parsed back to an int and offset, so a parsed year
        // of 2000 appears as 2543; the result must match an entry of getDateOptions exactly for
        // setupSpinners to find it.
        return output;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Releases any fixed orientation, so this screen can rotate, unlike the
            // portrait-locked main menu.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        View rootView = inflater.inflate(R.layout.mobile_main_vdo, container, false);

        if (getActivity() != null) {
            // The connection call is posted so it runs after the view is attached and laid out,
            // not during inflation.
            rootView.post(this::initAfterLayout);
        }

        rootView.findViewById(R.id.back_app).setOnClickListener(this::onBackClicked);

        refreshLayout = rootView.findViewById(R.id.refresh_animation);
        refreshLayout.setOnRefreshListener(this::reloadProjects);

        recyclerView = rootView.findViewById(R.id.list_project_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // An adapter with no projects fills the list until onProjectsLoaded supplies real data.
        recyclerView.setAdapter(new PdfListAdapter(this, null));
        // The refresh indicator stays on until setupSpinners finishes with the loaded projects.
        refreshLayout.setRefreshing(true);

        //Loading dialog
        loadingDialog = new ProgressDialog(getContext());
        // Spinner-style dialog that cannot be cancelled; onDownloadProgress dismisses it on the
        // first progress report.
        loadingDialog.setTitle("กำลังสร้างไฟล์ PDF!");
        loadingDialog.setMessage("กำลังสร้างไฟล์ PDF อาจใช้เวลานาน ถ้าคุณมีรูปถ่ายเยอะ กรุณารอสักครู่!");
        loadingDialog.setProgress(0);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setMax(100);

        //Download dialog
        downloadDialog = new ProgressDialog(getContext());
        // Horizontal bar on a 0 to 100 scale, matching the progress values given to
        // onDownloadProgress.
        downloadDialog.setMessage("กำลังดาวน์โหลดไฟล์ PDF กรุณารอสักครู่ค่ะ!");
        downloadDialog.setIndeterminate(false);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);
        downloadDialog.setMax(100);

        // Loads the projects in the background; nothing in the list or spinners is filled until
        // onProjectsLoaded runs.
        new ProjectLoadTask(this).start();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is guarded because the view may not have been created; dropping the adapter
        // detaches it from the list.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    private void initAfterLayout() {
        // Casts the host to MainActivity, so this fragment only works inside that activity.
        App.getInstance((MainActivity) getActivity()).connectIfNeeded();
    }

    private void onBackClicked(View view) {
        ((MainActivity) getActivity()).switchFragment(new MainMenuFragment());
    }

    private void reloadProjects() {
        // Each pull-to-refresh starts a fresh load, and the next onProjectsLoaded replaces the
        // adapter and both spinners.
        new ProjectLoadTask(this).start();
    }

    private void setupSpinners(ProjectInfo[] projects) {
        if (getView() == null) return; // the screen was left before this posted setup ran
        PdfListAdapter adapter = new PdfListAdapter(this, projects);
        // The title and date lookups run against the new adapter's options before it is attached,
        // so the constructor's preselection applies to the first load; it is used up there, so
        // later reloads keep the user's pick.
        if (!projectName.isEmpty()) {
            projectIndex = Arrays.asList(adapter.getTitleOptions()).indexOf(projectName);
            projectName = "";
        }
        if (!dateText.isEmpty()) {
            // The stored MM/dd/yyyy text is turned into the same Thai label the options use before
            // looking it up.
            dateIndex = Arrays.asList(adapter.getDateOptions()).indexOf(formatThaiDate(dateText));
            dateText = "";
        }

        recyclerView.setAdapter(adapter);

        // ✅ กำหนดลักษณะการแสดงผล Spinner เลือกชื่อ
        Spinner nameSpinner = getView().findViewById(R.id.spinner_name);
        ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_text, adapter.getTitleOptions());
        nameAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        nameSpinner.setAdapter(nameAdapter);
        // The selection is set before the listener is attached, from the saved or looked-up index,
        // or the first option when a reload brought fewer options than that index.
        nameSpinner.setSelection(projectIndex < nameAdapter.getCount() ? projectIndex : 0);
        nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                projectIndex = position; // เก็บตำเหน่งที่ถูกเลือก
                // Filtering goes to the shared list adapter, so the title and date filters act on
                // the same adapter captured in this closure.
                adapter.filterByTitle(adapter.getTitleOptions()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // ✅ กำหนดลักษณะการแสดงผล Spinner เลือกวันที่
        Spinner dateSpinner = getView().findViewById(R.id.spinner_date);
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_text, adapter.getDateOptions());
        dateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        dateSpinner.setAdapter(dateAdapter);
        // The date position is restored the same way as the title position.
        dateSpinner.setSelection(dateIndex < dateAdapter.getCount() ? dateIndex : 0);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                dateIndex = position; // เก็บตำเหน่งที่ถูกเลือก
                adapter.filterByDate(adapter.getDateOptions()[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Only now does the refresh indicator stop, so a failed load leaves it spinning.
        refreshLayout.setRefreshing(false);
    }

    public void showVdoOptionDialog(ProjectInfo projectInfo) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("dialog_option_Vdo");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        // Any earlier dialog found under the same tag is handled before a new one is shown with
        // that tag.
        VideoOptionsDialog dialog = new VideoOptionsDialog(this, projectInfo);
        dialog.show(fm, "dialog_option_Vdo");
        dialog.setCancelable(true);
    }

    public void showCarIdDialog(ProjectInfo projectInfo) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("dialog_option_CarId");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        CarIdOptionDialog dialog = new CarIdOptionDialog(projectInfo);
        dialog.show(fm, "dialog_option_CarId");
        dialog.setCancelable(true);
    }

    public void showPdfOptionDialog(ProjectInfo projectInfo) {
        // The date check runs every time the dialog is requested, including the reopen after a
        // finished download.
        if (isPdfAvailable(projectInfo.date)) {
            FragmentManager fm = getChildFragmentManager();
            Fragment prev = fm.findFragmentByTag("dialog_option_Pdf");
            if (prev != null) {
                fm.beginTransaction().remove(prev).commit();
            }

            PdfOptionDialog dialog = new PdfOptionDialog(this, projectInfo);
            dialog.show(fm, "dialog_option_Pdf");
            dialog.setCancelable(true);
        } else {
            // Shown instead of the dialog while today's PDF is still before the 17:00 cutoff.
            ToastUtil.showWarning(getView(),
                    "ยังไม่ถึงเวลาดาวน์โหลดไฟล์ PDF ค่ะ!",
                    1, false);
        }
    }

    public void onProjectsLoaded(ProjectInfo[] projects) {
        // Results that arrive after the view is gone are dropped; otherwise the spinner setup is
        // posted to the list's thread.
        if (getView() != null && recyclerView != null) {
            recyclerView.post(() -> setupSpinners(projects));
        }
    }

    public void onDownloadResult(ProjectInfo projectInfo, DownloadResult result) {
        // A result that arrives after the view is gone is ignored, and selectedProject is left
        // unchanged.
        if (getView() == null) {
            return;
        }

        // Stored before branching, so even a failed result updates which project a later
        // completion will reopen.
        selectedProject = projectInfo;

        if (result.success) {
            // The downloader gets this fragment and the result; onDownloadProgress is the public
            // entry for its progress.
            PdfDownloader downloader = new PdfDownloader(this, result);
            downloader.start();
        } else {
            showError("Error: " + result.message);
        }
    }

    public void onDownloadProgress(int progress) {
        // The first progress report closes the generation dialog and opens the download bar; later
        // reports only update the bar.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }

        downloadDialog.setProgress(progress);
        // At 100 or more the bar closes, a success toast shows and the PDF dialog reopens, which
        // again passes through the 17:00 check.
        if (progress >= 100) {
            downloadDialog.dismiss();
            ToastUtil.show(getView(),
                    "ดาวน์โหลดสำเร็จ!",
                    1, false);

            if (selectedProject != null) {
                showPdfOptionDialog(selectedProject);
            }
        }
    }

    public void showError(String message) {
        // Posting to the view puts the toast on the view's thread, so this may be called from a
        // background task; with no view the message is dropped.
        if (getView() != null) {
            getView().post(() -> showToast(message));
        }
    }

    private void showToast(String message) {
        ToastUtil.show(getView(), message, 1, false);
    }
}
