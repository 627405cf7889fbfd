package app.tracking;

import model.SpotEntry;

import session.SessionManager;

public class CarSnapshot {

    @n5.c_2("userid")
    public int userId;

    @n5.c_2("nickname")
    public String nickname;

    @n5.c_2("carid")
    public String carId;

    @n5.c_2("pathimg")
    public String pathImage;

    @n5.c_2("brand")
    public String brand;

    @n5.c_2("label")
    public String label;

    @n5.c_2("color")
    public String color;

    @n5.c_2("province")
    public String province;

    public CarSnapshot(ProjectInfo projectInfo) {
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
