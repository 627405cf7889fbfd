package app.tracking;

public class TrackingPayload {

    @n5.c_2("project")
    public ProjectPayload project;

    @n5.c_2("datacar")
    public CarSnapshot carData;

    @n5.c_2("center")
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
