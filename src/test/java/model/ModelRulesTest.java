/*
 * Checks rules held by the plain model classes without Android. A login JSON must keep its access
 * flags, tracking id and android key after a parse, toJson and parse round trip, as it does when
 * stored in prefs. Stream messages match only on both source and type. The upload form and its
 * reply are checked field by field. JsonParser returns null for empty or broken input.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import account.LoginResponse;
import app.models.SpotData;
import app.models.UploadResponse;
import json.JsonParser;
import stream.StreamMessage;

/** Rules the plain model classes carry (no Android needed). */
public class ModelRulesTest {
    private static final String LOGIN = "{\"success\":true,\"mobile\":\"0812345678\",\"session\":\"s-12\","
            + "\"menuMode\":true,\"account\":{\"userId\":12,\"status\":\"active\"},"
            + "\"user\":{\"userId\":\"12\",\"code\":\"C001\",\"androidKey\":{\"prefix\":\"ak-\"}},"
            + "\"data\":{\"car\":{\"carId\":\"CAR1\"},\"cars\":{\"items\":[{\"carId\":\"CAR1\",\"deviceId\":\"d1\"}]}}}";

    /** Parsed, stored with toJson and re-read, as the app keeps it in prefs. */
    private LoginResponse storedLogin() {
        JsonParser parser = new JsonParser();
        // Parsing, writing back with toJson and parsing again means every checked field must
        // survive the stored form.
        return parser.fromJson(parser.toJson(parser.fromJson(LOGIN, LoginResponse.class)), LoginResponse.class);
    }

    @Test
    public void storedLoginKeepsAccessRulesAndTrackingId() {
        LoginResponse login = storedLogin();
        assertTrue(login.menuMode);
        assertEquals("d1", login.data.cars.items.get(0).deviceId);
        // The tracking id is the car id, a dash and the mobile number: CAR1 and 0812345678 give
        // CAR1-0812345678.
        assertEquals("CAR1-0812345678", login.data.car.getTrackingId(login.mobile));
        // The key prefix ak- is put in front of the session s-12.
        assertEquals("ak-s-12", login.user.androidKey.apply(login.session));
        assertTrue(login.hasMenuAccess());
        assertTrue(login.hasMainAccess());

        // Empty userId and code remove both kinds of access, as does a null user.
        login.user.userId = "";
        login.user.code = "";
        assertFalse(login.hasMenuAccess());
        assertFalse(login.hasMainAccess());
        login.user = null;
        assertFalse(login.hasMenuAccess());
        assertFalse(login.hasMainAccess());
    }

    @Test
    public void streamMessageKindNeedsSourceAndType() {
        StreamMessage sync = new Gson().fromJson("{\"source\":\"DEVICE\",\"type\":\"sync\",\"action\":\"online\"}",
                StreamMessage.class);
        // A message matches only when both its source and its type agree, so sync from DEVICE is
        // neither sync from MOBILE nor upload from DEVICE.
        assertTrue(sync.isSyncFrom("DEVICE"));
        assertFalse(sync.isSyncFrom("MOBILE"));
        assertFalse(sync.isUploadFrom("DEVICE"));

        StreamMessage upload = new Gson().fromJson("{\"source\":\"MOBILE\",\"type\":\"upload\"}", StreamMessage.class);
        assertTrue(upload.isUploadFrom("MOBILE"));
        assertFalse(upload.isImageFrom("MOBILE"));
        StreamMessage image = new Gson().fromJson("{\"source\":\"MOBILE\",\"type\":\"image\"}", StreamMessage.class);
        assertTrue(image.isImageFrom("MOBILE"));
        assertFalse(image.isSyncFrom("MOBILE"));
    }

    @Test
    public void uploadFormCarriesSpotUnderTitleAndAnswerParsesBack() {
        SpotData spot = new SpotData("12");
        spot.setName("my spot.mp3");
        spot.setSize("5.00 MB");
        spot.setDuration("123000");
        // The spot's name goes out as title and its constructor id as author, and the form has
        // exactly these four fields.
        JsonObject form = new Gson().fromJson(new UploadResponse(spot).toFormData(), JsonObject.class);
        assertEquals("my spot.mp3", form.get("title").getAsString());
        assertEquals("5.00 MB", form.get("size").getAsString());
        assertEquals("123000", form.get("duration").getAsString());
        assertEquals("12", form.get("author").getAsString());
        assertEquals(4, form.size());

        UploadResponse answer = new JsonParser().fromJson("{\"success\":true,\"source\":\"MOBILE\",\"type\":\"upload\","
                + "\"spot\":{\"id\":41,\"title\":\"my spot\",\"status\":\"open\"}}", UploadResponse.class);
        assertTrue(answer.success);
        // The numeric id 41 is read back as the string "41", and the reply's title fills the
        // spot's name.
        assertEquals("41", answer.spot.id);
        assertEquals("my spot", answer.spot.name);
    }

    @Test
    public void parserGivesNullForEmptyOrBrokenInput() {
        JsonParser parser = new JsonParser();
        assertNull(parser.fromJson("", LoginResponse.class));
        // An HTML error page and a truncated JSON both give null rather than an exception.
        assertNull(parser.fromJson("<html>502 Bad Gateway</html>", LoginResponse.class));
        assertNull(parser.fromJson("{\"success\":tru", LoginResponse.class));
    }
}
