package request;

import com.google.gson.Gson;

import app.model.ProjectInfo;

/**
 * Body of a PDF request: "genPdf" makes the project's PDF, "download" fetches it.
 */
public class PdfRequest {
    public String command;
    public ProjectInfo project;

    public PdfRequest(String command, ProjectInfo project) {
        this.command = command;
        this.project = project;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
