/*
 * Sums metres per project id in a map and stores the whole object as Gson JSON in UserPrefs on
 * save.
 */
package app.tracking;

import com.google.gson.Gson;

import java.util.HashMap;

import app.settings.UserPrefs;

/**
 * Running distance totals in metres, one per project id, saved in UserPrefs.
 */
public class DistanceLog {
    public HashMap<Integer, Double> distances = new HashMap<>();

    public double getDistance(int projectId) {
        Double distance = distances.get(projectId);
        return distance == null ? 0 : distance;
    }

    public void addDistance(int projectId, float metres) {
        // An unseen id counts from 0, so adding 12.5 and then 7.5 to project 3 stores 20.0.
        distances.put(projectId, getDistance(projectId) + metres);
    }

    public void save() {
        UserPrefs.getInstance().setProjectsDistance(new Gson().toJson(this));
    }
}
