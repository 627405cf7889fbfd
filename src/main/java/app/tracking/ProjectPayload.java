/*
 * Copies a ProjectInfo's project and spot fields but leaves out its device list; TrackingPayload
 * sends it next to a separate CarSnapshot.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProjectPayload {
    @SerializedName("projectid")
    public int projectId;

    @SerializedName("namepro")
    public String nameProject;

    @SerializedName("customer")
    public ArrayList<Integer> customers;

    @SerializedName("labelside")
    public String labelSide;

    @SerializedName("labelright")
    public String labelRight;

    @SerializedName("labelon")
    public String labelOn;

    @SerializedName("namespot")
    public String nameSpot;

    @SerializedName("pathspot")
    public String pathSpot;

    @SerializedName("idspot")
    public int idSpot;

    public ProjectPayload(ProjectInfo projectInfo) {
        projectId = projectInfo.projectId;
        nameProject = projectInfo.nameProject;
        labelSide = projectInfo.labelSide;
        labelRight = projectInfo.labelRight;
        labelOn = projectInfo.labelOn;
        nameSpot = projectInfo.nameSpot;
        pathSpot = projectInfo.pathSpot;
        // The customer list is shared rather than copied, so a later refresh() on the source
        // ProjectInfo also changes this payload's ids.
        this.customers = projectInfo.customers;
        idSpot = projectInfo.idSpot;
    }
}
