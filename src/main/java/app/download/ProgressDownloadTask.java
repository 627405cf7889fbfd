/*
 * Downloads one spot file into a given target on a worker thread while showing progress in a list
 * row. The row's layout is shown first, then the target is created and the URL's content length is
 * read. A length of 0 or less drops the new empty file; a positive length streams the bytes in,
 * posting each percent to the row's text and bar. Every outcome that reaches a row layout hides
 * it, and the success and missing-file outcomes also tell the adapter to refresh. Because run() is
 * off the UI thread, each view change is posted to the view.
 */
package app.download;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import app.settings.LongLog;
import app.spot.SpotAdapter;

public class ProgressDownloadTask extends Thread {
    private final ProgressBar progressBar;
    private final TextView progressText;

    private final LinearLayout container;

    private final String url;
    private final File target;
    private final SpotAdapter callback;

    /**
     * The holder's progress bar must be non-null, as it is tinted green here; the text and layout
     * may be null and are checked before use.
     */
    public ProgressDownloadTask(SpotAdapter list, SpotAdapter.SpotViewHolder holder, String url, File target) {
        this.callback = list;
        this.container = holder.progressLayout;
        this.progressBar = holder.progressBar;
        this.progressText = holder.percentText;
        this.target = target;
        this.url = url;

        progressBar.getProgressDrawable().setColorFilter(
                Color.rgb(102, 255, 51), PorterDuff.Mode.SRC_IN
        );
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void run() {
        super.run();

        if (container != null) container.post(this::showLayout);

        try {
            // createNewFile is false when the target already exists; that branch deletes it, so a
            // later run can create it afresh.
            if (target.createNewFile()) {
                URL inputUrl = new URL(url);
                URLConnection connection = inputUrl.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();

                // A zero length is no spot file either.
                if (fileLength <= 0) {
                    // The file was just created empty, so it is removed rather than left behind as
                    // a zero-byte spot file.
                    if (target.isFile()) {
                        if (target.delete()) LongLog.logLong("ลบไฟล์แล้ว " + target.getAbsolutePath());
                    }

                    if (container != null) container.post(this::hideAndNotifyMissing);

                    ToastUtil.show(
                            container,
                            "ไฟล์สปอตไม่มีอยู่จริง หรือ ไม่มีไฟล์สปอตอยู่แล้ว ค่ะ!",
                            0, true
                    );
                } else {

                    try (InputStream inputStream = new BufferedInputStream(inputUrl.openStream());
                         OutputStream outputStream = new FileOutputStream(target)) {

                        byte[] data = new byte[1024];
                        long total = 0;

                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            total += count;

                            if (progressBar != null && progressText != null) {
                                // Example: 3000 of 12000 bytes gives 300000 / 12000 = 25, shown as
                                // "25%".
                                int progress = Math.toIntExact((total * 100) / fileLength);
                                progressText.post(() -> updatePercent(progress));
                                progressBar.post(() -> updateProgress(progress));
                            }

                            outputStream.write(data, 0, count);
                        }

                        outputStream.flush();
                    }
                    inputUrl.openStream().close();

                    if (container != null) container.post(this::hideAndNotify);

                }
            } else {
                if (container != null) {

                    if (target.exists() && target.delete())
                        LongLog.logLong("Delete download file error!");

                    container.post(this::hideLayoutOnMissing);

                    ToastUtil.show(
                            container,
                            "ไม่สามารถสร้างไฟล์ : " + target.getName(),
                            0, true
                    );
                }
            }
        } catch (IOException e) {

            // A partly written file is removed, so the next run's createNewFile does not return
            // false on a leftover target.
            if (target.exists() && target.delete())
                LongLog.logLong("Delete download file error!");

            // Without a row layout there is nowhere to show the error, so only the file cleanup
            // happens.
            if (container == null) return;

            container.post(this::hideLayoutOnError);

            ToastUtil.show(container, "Error: " + e.getMessage(), 0, true);

        }
    }

    private void showLayout() {
        container.setVisibility(View.VISIBLE);
    }

    private void updatePercent(int progress) {
        // Digits follow the default locale, and %% prints the percent sign.
        progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    private void hideLayoutOnError() {
        container.setVisibility(View.GONE);
    }

    private void hideAndNotifyMissing() {
        container.setVisibility(View.GONE);
        if (callback != null) callback.notifyDataSetChanged();
    }

    private void hideAndNotify() {
        container.setVisibility(View.GONE);
        if (callback != null) callback.notifyDataSetChanged();
    }

    private void hideLayoutOnMissing() {
        container.setVisibility(View.GONE);
    }


}
