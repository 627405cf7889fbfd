/*
 * Holds the same three parts as TrackingData, but with the project reduced to a ProjectPayload and
 * the car to a CarSnapshot; it serves as the body of a TrackingRequest.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

public class TrackingPayload {

    @SerializedName("project")
    public ProjectPayload project;

    @SerializedName("datacar")
    public CarSnapshot carData;

    @SerializedName("center")
    public LocationPayload center;

    public void setCenter(LocationPayload center) {
        this.center = center;
    }

    public void setCarData(CarSnapshot carData) {
        this.carData = carData;
    }

    public void setProject(ProjectPayload project) {
        this.project = project;
    }
}
