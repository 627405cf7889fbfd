package model;

import java.util.List;

import spot.SportFileItem;

/**
 * One car (device) of a project, with the user it belongs to, its own spot files and its dates.
 */
public class SpotEntry {
    public String carId;
    public String province;
    public String userKey;
    public List<SportFileItem> files;
    public List<String> dates;
}
