package download;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;


import app.fragments.PdfListFragment;
import app.model.ProjectInfo;
import app.pdf.DownloadResult;
import json.JsonParser;
import request.PdfRequest;
import network.MobileApi;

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
            String response = MobileApi.call("pdf", payload.toJson());

            if (listener == null) {
                return;
            }
            DownloadResult result = new JsonParser().fromJson(response, DownloadResult.class);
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
