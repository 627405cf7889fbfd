/*
 * Turns an Android Location and a travelled distance into the position block that tracking
 * messages send.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

import android.location.Location;

import java.util.Locale;

public class LocationPayload {
    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("bearing")
    public double bearing;

    @SerializedName("distance")
    public String distance;

    @SerializedName("speed")
    public double speed;


    @SerializedName("timestart")
    public double timeStart;

    @SerializedName("timeend")
    public double timeEnd;

    public LocationPayload(Location location, double distanceMeters) {


        latitude = location.getLatitude();
        longitude = location.getLongitude();
        bearing = location.getBearing();
        // Converts meters to kilometers as text with two decimals in the device locale; for
        // example, 1534.0 becomes "1.53", or "1,53" in a locale that uses a decimal comma.
        distance = String.format(Locale.getDefault(), "%.2f", distanceMeters / 1000.0);
        // m/s to km/h, plus a fixed offset while moving
        speed = (location.getSpeed() * 3600.0f /  1000.0f) + (location.getSpeed() > 0 ? 3:0);

        // Both fields take the same fix time in milliseconds, so the start and end times are
        // always equal.
        timeStart = location.getTime();
        timeEnd = location.getTime();
    }
}
