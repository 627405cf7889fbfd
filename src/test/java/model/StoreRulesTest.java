/*
 * Checks that what the spot stores and DistanceLog save in UserPrefs can be read by a separate
 * UserPrefs instance built on the same application. This shows the values are persisted and not
 * only held in the singleton. setUp initialises the singleton before each test, and freshPrefs
 * builds a second instance to read back.
 */
package model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.AppDataStore;
import app.settings.UserPrefs;
import app.tracking.DistanceLog;
import json.JsonParser;
import spot.PrivateSpotStore;
import spot.SportFileItem;
import spot.SpotList;

/** What the stores and DistanceLog keep in UserPrefs must be there for a fresh UserPrefs. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stores and DistanceLog write through the singleton, so it must be initialised before
        // any test uses them.
        UserPrefs.getInstance().init(app);
    }

    /**
     * A new instance holds nothing in memory, so whatever it returns must come from storage.
     */
    private UserPrefs freshPrefs() {
        UserPrefs prefs = new UserPrefs();
        prefs.init(app);
        return prefs;
    }

    private static SpotList listOf(int id) {
        SportFileItem spot = new SportFileItem();
        spot.id = id;
        ArrayList<SportFileItem> items = new ArrayList<>();
        items.add(spot);
        return new SpotList(items);
    }

    @Test
    public void spotStoresPersistSeparately() {
        PrivateSpotStore.getInstance().setSpots(listOf(5));
        AppDataStore.getInstance().setSpots(listOf(6));

        UserPrefs prefs = freshPrefs();
        Gson gson = new Gson();
        // The private and public stores use separate keys: id 5 is read from the private key and
        // id 6 from the public one.
        assertEquals(5, gson.fromJson(prefs.getSportPrivateService(), SpotList.class).items.get(0).id);
        assertEquals(6, gson.fromJson(prefs.getSportPublicService(), SpotList.class).items.get(0).id);
    }

    @Test
    public void distanceLogAddsSavesReloadsAndResets() {
        JsonParser parser = new JsonParser();
        DistanceLog log = parser.fromJson(UserPrefs.getInstance().getProjectsDistance(), DistanceLog.class);
        // A project with no entry gives a distance of 0.
        assertEquals(0, log.getDistance(3), 0);
        log.addDistance(3, 1000.5f);
        log.addDistance(3, 234f);
        log.addDistance(4, 10f);
        log.save();

        UserPrefs prefs = freshPrefs();
        DistanceLog reloaded = parser.fromJson(prefs.getProjectsDistance(), DistanceLog.class);
        // Distances add up per project: 1000.5 + 234 = 1234.5 for project 3, with project 4 kept
        // on its own.
        assertEquals(1234.5, reloaded.getDistance(3), 1e-9);
        assertEquals(10, reloaded.getDistance(4), 1e-9);
        assertEquals(0, reloaded.getDistance(7), 0);

        // A reset through the fresh instance is seen by the singleton, so both share the same
        // storage.
        prefs.resetTracking();
        assertEquals(0, parser.fromJson(UserPrefs.getInstance().getProjectsDistance(), DistanceLog.class)
                .getDistance(3), 0);
    }
}
