/*
 * Downloads an app update package on its own thread for the update screen that started it. It
 * first resets the host's progress to 0 and deletes every file in the app's external "download"
 * folder. It then creates a fresh file named from the update version and streams the download URL
 * into it. Progress goes back to the host as a percent after each read, and a completed stream
 * ends in either onDownloadFinished or notifyDownloadError.
 */
package app.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.update.UpdateInfo;
import app.util.ToastUtil;
import app.settings.LongLog;
import app.ui.UpdateFragment;

public class ApkUpdateDownloader extends Thread {

    private final UpdateInfo updateInfo;
    private final UpdateFragment host;

    public ApkUpdateDownloader(UpdateFragment updateFragment, UpdateInfo info) {
        host = updateFragment;
        updateInfo = info;
    }

    @Override
    public void run() {
        super.run();

        // A host detached from its context has no folder to write to, so the run stops before any
        // progress is set.
        if (host.getContext() == null) return;

        host.setDownloadProgress(0);

        // listFiles returns null when the folder cannot be listed, hence the null check below.
        File[] list = host.getContext().getExternalFilesDir("download").listFiles();

        if (list != null) {
            for (File f : list)
                if (f.delete()) LongLog.logLong("ลบไฟล์ Apk update แล้ว");
        }

        File target = new File(host.getContext().getExternalFilesDir("download"), "AkoMedia2020V." + updateInfo.getVersion() + ".apk");

        try {
            // createNewFile is false when the file already exists; in that case only a toast is
            // shown and nothing is downloaded.
            if (target.createNewFile()) {
                URL inputUrl = new URL(updateInfo.getDownloadUrl());
                URLConnection connection = inputUrl.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();
                try (InputStream inputStream = new BufferedInputStream(inputUrl.openStream());
                     OutputStream outputStream = new FileOutputStream(target)) {

                    byte[] data = new byte[1024];
                    long total = 0;

                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;

                        // Without a content length (-1) no share of the whole is known.
                        if (fileLength > 0) {
                            // Example: 512 bytes read of a 2048-byte length gives 51200 / 2048 =
                            // 25.
                            int progress = Math.toIntExact((total * 100) / fileLength);
                            host.setDownloadProgress(progress);
                        }

                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                }

                // An empty file is no update, so it counts as a failed download.
                if (target.length() > 0)
                    host.onDownloadFinished(target);
                else
                    host.notifyDownloadError();

            } else {
                ToastUtil.show(host.getView(), "ไม่สามารถสร้างไฟล์ : " + target.getName(), 0, true);
            }
        } catch (IOException e) {
            ToastUtil.show(host.getView(), "Error: " + e.getMessage(), 0, true);
            host.notifyDownloadError();
        }

    }

}
