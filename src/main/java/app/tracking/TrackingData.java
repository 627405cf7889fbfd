package app.tracking;

public class TrackingData {

    @n5.c_2("project")
    public ProjectInfo project;

    @n5.c_2("datacar")
    public CarPayload carData;

    @n5.c_2("center")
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
