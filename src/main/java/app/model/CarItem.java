package app.model;

/**
 * One car record: an entry of the login's car list, the login's own car and the account's car.
 */
public class CarItem {
    public String carId;
    public String deviceId;
    public String androidId;
    public String pathImage;
    public String brand;
    public String label;
    public String color;

    /** The code the tracking link carries: the car id joined to the mobile number. */
    public String getTrackingId(String mobile) {
        return carId + "-" + mobile;
    }
}
