/*
 * Holds the same car details as CarPayload but without the tracking image, and reads the device
 * list from a ProjectInfo rather than from a Category. The values are copied from SessionManager's
 * current account during construction, so an account with a car must be present, and the snapshot
 * reflects only that moment.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

import model.SpotEntry;

import session.SessionManager;

public class CarSnapshot {

    @SerializedName("userid")
    public int userId;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("carid")
    public String carId;

    @SerializedName("pathimg")
    public String pathImage;

    @SerializedName("brand")
    public String brand;

    @SerializedName("label")
    public String label;

    @SerializedName("color")
    public String color;

    @SerializedName("province")
    public String province;

    public CarSnapshot(ProjectInfo projectInfo) {
        // The province is taken from the last device whose carId equals the account's carId. If no
        // device matches, province stays null, and the default Gson writer leaves it out of the
        // JSON.
        for (SpotEntry device : projectInfo.devices) {
            if (device.carId.equals(SessionManager.getInstance().getAccount().car.carId)) {
                this.province = device.province;
            }
        }

        userId = SessionManager.getInstance().getAccount().userId;
        // Prefer the car's own image, fall back to the account image
        if (SessionManager.getInstance().getAccount().car.pathImage != null
                && !SessionManager.getInstance().getAccount().car.pathImage.equals("")) {

            pathImage = SessionManager.getInstance().getAccount().car.pathImage;
        } else {
            pathImage = SessionManager.getInstance().getAccount().pathImage;
        }
        nickname = SessionManager.getInstance().getAccount().nickname;
        carId = SessionManager.getInstance().getAccount().car.carId;
        brand = SessionManager.getInstance().getAccount().car.brand;
        label = SessionManager.getInstance().getAccount().car.label;
        color = SessionManager.getInstance().getAccount().car.color;
    }
}
