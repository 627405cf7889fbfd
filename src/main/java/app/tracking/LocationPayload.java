package app.tracking;

import android.location.Location;

import java.util.Locale;

public class LocationPayload {
    @n5.c_2("lat")
    public double latitude;

    @n5.c_2("lng")
    public double longitude;

    @n5.c_2("bearing")
    public double bearing;

    @n5.c_2("distance")
    public String distance;

    @n5.c_2("speed")
    public double speed;


    @n5.c_2("timestart")
    public double timeStart;

    @n5.c_2("timeend")
    public double timeEnd;

    public LocationPayload(Location location, double distanceMeters) {


        latitude = location.getLatitude();
        longitude = location.getLongitude();
        bearing = location.getBearing();
        distance = String.format(Locale.getDefault(), "%.2f", distanceMeters / 1000.0);
        // m/s to km/h, plus a fixed offset while moving
        speed = (location.getSpeed() * 3600.0f /  1000.0f) + (location.getSpeed() > 0 ? 3:0);

        timeStart = location.getTime();
        timeEnd = location.getTime();
    }
}
