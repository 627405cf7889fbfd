/*
 * Offers the update described by an UpdateInfo, downloads the APK through ApkUpdateDownloader and
 * hands the file to the system package installer. The downloader reports back through
 * setDownloadProgress, notifyDownloadError and onDownloadFinished, and each of them posts its view
 * changes to a view's queue so they run on the UI thread. The same button first starts the
 * download and, once the file is ready, is rewired to start the install. An error restores the
 * offer so the user can try again.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.valneza.akomedia.R;

import java.io.File;
import java.util.Locale;

import app.download.ApkUpdateDownloader;
import app.update.UpdateInfo;
import app.util.ToastUtil;
import json.JsonParser;

public class UpdateFragment extends Fragment {

    private UpdateInfo updateInfo;
    private TextView versionText, titleText;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView downloadText;
    private Button updateButton;

    /**
     * Used when the framework re-creates the fragment, in which case updateInfo is read back from
     * the arguments.
     */
    public UpdateFragment() {
    }

    /**
     * The offer is stored as JSON in the arguments so it survives the fragment being re-created.
     */
    public UpdateFragment(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
        Bundle args = new Bundle();
        args.putString("updateInfo", new JsonParser().toJson(updateInfo));
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-created by the framework (no-argument constructor), the offer comes back from the arguments.
        if (updateInfo == null)
            updateInfo = new JsonParser().fromJson(requireArguments().getString("updateInfo"), UpdateInfo.class);
        View version = inflater.inflate(R.layout.layout_update_ako, container, false);

        versionText = version.findViewById(R.id.name_version);
        versionText.setText(getString(R.string.v_d, updateInfo.getVersionName()));

        titleText = version.findViewById(R.id.title_update_page);
        progressLayout = version.findViewById(R.id.show_progress_download);
        downloadText = version.findViewById(R.id.download_ako_text);
        progressBar = version.findViewById(R.id.download_ako_point);
        updateButton = version.findViewById(R.id.update_ako_now);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(191, 255, 0)));
        updateButton.setOnClickListener(this::startDownload);

        // The button slides in from 1000 px below while the page fades in.
        ObjectAnimator objAnimBTUpdate = ObjectAnimator.ofFloat(updateButton, View.TRANSLATION_Y, 1000f, 0f);
        objAnimBTUpdate.setDuration(1000);
        objAnimBTUpdate.start();

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(version, View.ALPHA, 0f, 1f);
        alphaAnim.setDuration(600);
        alphaAnim.start();

        return version;
    }

    private void startDownload(View view) {
        // Disabled and hidden at once, so a second tap cannot start another download.
        updateButton.setEnabled(false);
        updateButton.setVisibility(View.GONE);
        versionText.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        titleText.setText("\u26d4 \u0e2b\u0e49\u0e32\u0e21\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e2b\u0e19\u0e49\u0e32\u0e19\u0e35\u0e49! \ud83d\udd03 \u0e01\u0e23\u0e38\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e08\u0e19\u0e01\u0e27\u0e48\u0e32\u0e08\u0e30\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e17\u0e40\u0e2a\u0e23\u0e47\u0e08");
        ToastUtil.show(updateButton, "ทำการอัปเดท Ako เวอร์ชั่น " + updateInfo.getVersionLabel() + "!", 1, false);

        // The downloader keeps this fragment so it can call the three public callbacks below.
        ApkUpdateDownloader downloader = new ApkUpdateDownloader(this, updateInfo);
        downloader.start();
    }

    private void updateProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    private void updatePercentText(int progress) {
        downloadText.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    private void showDownloadError() {
        progressLayout.setVisibility(View.GONE);
        versionText.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setEnabled(true);
        ToastUtil.show(updateButton, "การดาวน์โหลดไม่สมบูรณ์ใน Ako เวอร์ชั่น " + updateInfo.getVersionLabel() + " นี้ ตรวจพบไม่สามารถบันทึกไฟล์ได้!", 1, false);
    }

    private void showInstallReady(File apkFile) {
        titleText.setText("\uD83D\uDE00 ขั้นตอนสุดท้ายแล้ว \uD83C\uDFB6 กดติดตั้งเพื่อเสร็จสิ้นการอัปเดท");
        progressLayout.setVisibility(View.GONE);
        updateButton.setText(getString(R.string.install_text, updateInfo.getVersionName()));
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setEnabled(true);
        // Replaces the download listener, so the next tap installs the finished file instead of
        // downloading again.
        updateButton.setOnClickListener(v -> installApk(apkFile, v));
    }

    public void setDownloadProgress(int progress) {
        // Returns before the views exist; otherwise, for example, a progress of 42 sets the bar to
        // 42 and the text to "42%".
        if (downloadText == null || progressBar == null) return;
        progressBar.post(() -> updateProgressBar(progress));
        downloadText.post(() -> updatePercentText(progress));
    }

    public void notifyDownloadError() {
        if (progressLayout != null && updateButton != null) {
            // Returns to the offer state: the progress area hides and the update button comes back
            // enabled.
            progressLayout.post(this::showDownloadError);
        }
    }

    public void onDownloadFinished(File apkFile) {
        // Ignored when the fragment is detached or no file was produced.
        if (getActivity() == null || apkFile == null) return;
        progressLayout.post(() -> showInstallReady(apkFile));
    }

    /**
     * Opens the APK with the package-archive MIME type through a content URI from FileProvider;
     * the read grant lets the installer open the file, and NEW_TASK starts it as its own task.
     */
    private void installApk(File apkFile, View view) {
        if (getActivity() == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(getApkUri(getActivity(), apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getActivity().startActivity(intent);
    }

    public Uri getApkUri(Context context, File apkFile) {
        // The authority must match the FileProvider declared in the app manifest, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(context, "com.valneza.akomedia.provider", apkFile);
    }
}
