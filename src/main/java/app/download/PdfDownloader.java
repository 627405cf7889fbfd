/*
 * Downloads one PDF from a list entry into the shared Downloads folder on a worker thread. The
 * constructor turns the entry's name into a file name of at most 100 characters and its path into
 * a full URL. run() checks that the name stays inside the folder, replaces any old file and
 * streams the bytes in, posting each percent to the owning fragment's view. Any IOException,
 * including a rejected name, goes to the fragment's showError.
 */
package app.download;

import android.os.Environment;

import app.pdf.DownloadResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.fragments.PdfListFragment;
import app.settings.LongLog;

public class PdfDownloader extends Thread {

    // - download pdf file with rename

    private final String fileUrl;
    private final String fileName;
    private final PdfListFragment owner;


    public PdfDownloader(PdfListFragment fragment, DownloadResult item) {
        this.owner = fragment;

        // Every ".pdf" in the name is dropped before truncation so the extension is added back
        // once: a 200-character name keeps 96 characters plus ".pdf", 100 in all.
        String fName = item.name.replace(".pdf", "");

        fName = fName.length() > 96 ? fName.substring(0, 96) : fName;

        this.fileName = fName + ".pdf";
        this.fileUrl = "https://files.example" + item.path.substring(1);
    }

    @Override
    public void run() {
        super.run();

        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File pdfFile = new File(downloadDir, fileName);

            // A name such as "../x.pdf" resolves outside the folder and fails here, before any
            // network call.
            if (!isInsideFolder(downloadDir, pdfFile))
                throw new IOException("Invalid file name: " + fileName);

            URL inputUrl = new URL(fileUrl);

            URLConnection connection = inputUrl.openConnection();
            connection.connect();

            int fileLength = connection.getContentLength();

            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {

                // The old file is removed and recreated only after the input stream has opened, so
                // a failed connection leaves an existing copy in place.
                if (pdfFile.exists()) if (pdfFile.delete()) LongLog.logLong("remove file Pdf!");
                if (!pdfFile.exists()) if (pdfFile.createNewFile()) LongLog.logLong("create new file!");

                try (OutputStream outputStream = new FileOutputStream(pdfFile)) {

                    byte[] data = new byte[1024];
                    long total = 0;

                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;

                        if (owner.getView() != null && fileLength > 0){
                            int progress = Math.toIntExact((total * 100) / fileLength);
                            owner.getView().post(() -> updateProgress(progress));
                        }
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                    // Without a content length the share is unknown until the end, which is 100.
                    if (owner.getView() != null && fileLength <= 0)
                        owner.getView().post(() -> updateProgress(100));
                }
            }

        } catch (IOException e) {
            if (owner != null)
                owner.showError("Error: " + e.getMessage());
        }
    }

    private void updateProgress(int progress) {
        owner.onDownloadProgress(progress);
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator keeps a sibling folder such as "Download2" from matching the
        // "Download" prefix.
        if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

}
