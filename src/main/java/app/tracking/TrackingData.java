/*
 * Groups the project, car and position into the data block of a TrackingEnvelope; each setter only
 * replaces its field, and any field left null is omitted from the JSON.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

public class TrackingData {

    @SerializedName("project")
    public ProjectInfo project;

    @SerializedName("datacar")
    public CarPayload carData;

    @SerializedName("center")
    public LocationPayload center;

    public void setCenter(LocationPayload center) {
        this.center = center;
    }

    public void setCarData(CarPayload carData) {
        this.carData = carData;
    }

    public void setProject(ProjectInfo project) {
        this.project = project;
    }

}
