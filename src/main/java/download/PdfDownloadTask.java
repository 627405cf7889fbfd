package download;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.fragments.PdfListFragment;
import app.model.ProjectInfo;
import app.pdf.DownloadResult;
import json.JsonParser;
import request.PdfRequest;

/**
 * Asks the server to generate ("genPdf") or locate ("download") a project's PDF, following
 * LoginThread's flow, and passes the answer to the fragment's onDownloadResult, which starts the
 * file download. A failure closes the fragment's progress dialogs and shows the error.
 */
public class PdfDownloadTask extends Thread {

    private final PdfListFragment listener;
    private final ProjectInfo project;
    private final PdfRequest payload;

    public PdfDownloadTask(PdfListFragment listener, ProjectInfo project, PdfRequest request) {
        this.listener = listener;
        this.project = project;
        this.payload = request;
    }

    @Override
    public void run() {
        super.run();
        try {
            URL url = new URL("https://backend.example/application/api/mobile/pdf");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext = SSLContext.getDefault();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(payload.toJson());
            writer.flush();
            writer.close();

            StringBuilder response = new StringBuilder();
            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            is.close();
            conn.disconnect();

            if (listener == null) {
                return;
            }
            DownloadResult result = new JsonParser().fromJson(response.toString(), DownloadResult.class);
            if (result != null) {
                if (!result.success) {
                    closeDialogs();
                }
                listener.onDownloadResult(project, result);
            } else {
                closeDialogs();
                listener.showError("Error: 💌 ติดต่อ Admin!");
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            if (listener != null) {
                closeDialogs();
                listener.showError("Error: " + e.getMessage());
            }
        }
    }

    /** The progress dialogs cannot be cancelled, so a failed request closes them here. */
    private void closeDialogs() {
        if (listener.getView() != null) {
            listener.getView().post(() -> {
                listener.loadingDialog.dismiss();
                listener.downloadDialog.dismiss();
            });
        }
    }
}
