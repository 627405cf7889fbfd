package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the backend's database and logic. It holds the users, cars, categories (the
 * socket's projects, with their spot files, cars and live stream), spots, project rows and the
 * current app version from backend/data.json, and computes every answer of the API, the file
 * hosts, the web pages and the socket from the request and this data. Tests read and change the
 * data through the accessors; {@link BackendStub} sends the changes to the connected apps.
 */
public final class StubData {

    /** An HTTP answer. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                    + "</title></head><body>" + body + "</body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound(String what) {
            return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern STREAM_PORT = Pattern.compile("\\.net/(\\d+)/");

    private final JsonObject db;
    /** Session key of each user's last login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Device id each user last logged in from. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Uploaded and generated files by path. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Tracking links (carId-mobile) opened through the API: the share page shows only these. */
    private final Set<String> openLinks = ConcurrentHashMap.newKeySet();
    /** Last location each car reported, by car id. */
    private final Map<String, JsonObject> locations = new ConcurrentHashMap<>();
    /** How often each project row's PDF was generated, by row id. */
    private final Map<String, Integer> pdfRevisions = new ConcurrentHashMap<>();
    /** The user of the last successful login or connect: the socket's sync is for this user. */
    private volatile String currentUser;

    StubData() {
        try (InputStream in = StubData.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/data.json is not on the class path");
            }
            db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- data access (tests read and change these) ----

    public synchronized JsonArray users() {
        return db.getAsJsonArray("users");
    }

    public synchronized JsonArray cars() {
        return db.getAsJsonArray("cars");
    }

    public synchronized JsonArray categories() {
        return db.getAsJsonArray("categories");
    }

    public synchronized JsonArray spots() {
        return db.getAsJsonArray("spots");
    }

    public synchronized JsonArray projects() {
        return db.getAsJsonArray("projects");
    }

    public synchronized JsonArray liveStreams() {
        return db.getAsJsonArray("liveStreams");
    }

    public synchronized JsonObject version() {
        return db.getAsJsonObject("version");
    }

    public synchronized JsonObject user(String username) {
        return find(users(), "username", username);
    }

    public synchronized JsonObject car(String carId) {
        return find(cars(), "carId", carId);
    }

    /** The username of the last successful login or connect, or null. */
    public String currentUser() {
        return currentUser;
    }

    /** The bytes of an uploaded or generated file, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    /** Serves these bytes at the path from now on; empty ones answer with a content length of 0. */
    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** The last location a car reported over the socket, or null. */
    public JsonObject location(String carId) {
        return locations.get(carId);
    }

    // ---- HTTP ----

    Reply answer(String method, String host, int port, String path, Map<String, String> query, String contentType, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (host) {
            case "backend.example":
                if (path.startsWith("/application/api/mobile/")) {
                    return api(path.substring("/application/api/mobile/".length()), text);
                }
                break;
            case "spotportal.example":
                if (path.equals("/application/api/mobile/upload")) {
                    return upload(contentType == null ? "" : contentType, body);
                }
                if (path.equals("/user")) {
                    return userPage(BackendStub.query(text));
                }
                if (path.equals("/calendarapi")) {
                    return calendarPage(BackendStub.query(text));
                }
                break;
            case "maps.googleapis.com":
                if (path.equals("/maps/api/staticmap")) {
                    return staticMap(query);
                }
                break;
            case "radio.example.net":
                if (path.equals("/stats")) {
                    return streamStats(port);
                }
                break;
            case "share.example":
                if (path.equals("/tracking")) {
                    return trackingPage(query.get("c"));
                }
                break;
            case "acme.example":
                if (path.equals("/mapvdo")) {
                    return videoMapPage(BackendStub.query(text));
                }
                break;
            default:
                break;
        }
        if (method.equals("GET")) {
            return serveFile(path);
        }
        return Reply.notFound(host + path);
    }

    private synchronized Reply api(String name, String body) {
        JsonObject request = BackendStub.parseObject(body);
        switch (name) {
            case "login":
                return Reply.json(login(request));
            case "connect":
                return Reply.json(connect(request));
            case "projects":
                JsonArray rows = projectsOf(checkedUser(request));
                return rows == null ? new Reply(401, "text/plain", "wrong username or password".getBytes(StandardCharsets.UTF_8)) : Reply.json(rows);
            case "pdf":
                return Reply.json(pdf(request));
            case "tracking":
                return Reply.json(trackingLink(request));
            case "version":
                return Reply.json(versionInfo());
            default:
                return Reply.notFound("api " + name);
        }
    }

    // ---- login and connect (account/LoginThread, account/ConnectThread) ----

    /** {username, password, deviceId} -> the login answer (account.LoginResponse). */
    private JsonObject login(JsonObject request) {
        JsonObject user = request == null ? null : user(str(request, "username"));
        JsonObject answer = new JsonObject();
        if (user == null || !str(user, "password").equals(str(request, "password"))) {
            answer.addProperty("success", false);
            answer.addProperty("isUser", false);
            answer.addProperty("isCar", false);
            answer.addProperty("isDuplicate", false);
            answer.addProperty("message", "wrong username or password");
            return answer;
        }
        String username = str(user, "username");
        // a user whose name is also a car's id can't log in: the names would mix up
        JsonObject sameNameCar = null;
        for (JsonElement c : cars()) {
            if ("user".equals(str(user, "kind")) && str(c.getAsJsonObject(), "carId").equalsIgnoreCase(username)) {
                sameNameCar = c.getAsJsonObject();
            }
        }
        if (sameNameCar != null) {
            answer.addProperty("success", false);
            answer.addProperty("isUser", true);
            answer.addProperty("isCar", false);
            answer.addProperty("isDuplicate", true);
            answer.addProperty("id", str(sameNameCar, "carId"));
            return answer;
        }
        devices.put(username, str(request, "deviceId"));
        sessions.put(username, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        currentUser = username;
        return loginAnswer(user);
    }

    /** {id, username, password} -> the login answer for the car picked, once the car is this device's. */
    private JsonObject connect(JsonObject request) {
        JsonObject user = request == null ? null : user(str(request, "username"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        if (user == null || !str(user, "password").equals(str(request, "password"))) {
            answer.addProperty("message", "wrong username or password");
            return answer;
        }
        String username = str(user, "username");
        String carId = str(request, "id");
        JsonObject car = car(carId);
        if (car == null || !carIds(user).contains(carId)) {
            answer.addProperty("message", "no such car for this user: " + carId);
            return answer;
        }
        String device = devices.getOrDefault(username, "");
        String owner = str(car, "deviceId");
        if (!owner.isEmpty() && !owner.equals(device)) {
            answer.addProperty("message", "car " + carId + " is connected to another device");
            return answer;
        }
        car.addProperty("deviceId", device);
        car.addProperty("androidId", device);
        sessions.putIfAbsent(username, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        currentUser = username;
        return loginAnswer(user);
    }

    private JsonObject loginAnswer(JsonObject user) {
        String kind = str(user, "kind");
        String username = str(user, "username");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("isUser", kind.equals("user"));
        answer.addProperty("isCar", kind.equals("car"));
        answer.addProperty("isDuplicate", false);
        answer.addProperty("id", String.valueOf(user.get("userId").getAsInt()));
        answer.addProperty("mobile", str(user, "mobile"));
        answer.addProperty("session", sessions.get(username));
        answer.addProperty("menuMode", !kind.equals("device"));
        answer.add("account", account(user));
        answer.add("user", loginUser(user));
        JsonObject data = new JsonObject();
        JsonObject car = userCar(user);
        data.add("car", carItem(car));
        JsonArray items = new JsonArray();
        for (String id : carIds(user)) {
            JsonObject c = car(id);
            if (c != null) items.add(carItem(c));
        }
        JsonObject carList = new JsonObject();
        carList.add("items", items);
        data.add("cars", carList);
        data.addProperty("topic", "ako_" + str(user, "code"));
        answer.add("data", data);
        return answer;
    }

    /** The account record (LoginResponse.Account): also the "user" of the socket's sync. */
    private JsonObject account(JsonObject user) {
        JsonObject a = new JsonObject();
        a.addProperty("username", str(user, "username"));
        a.addProperty("password", str(user, "password"));
        a.add("userId", user.get("userId"));
        a.addProperty("nickname", str(user, "nickname"));
        a.addProperty("pathImage", str(user, "pathImage"));
        a.add("car", carItem(userCar(user)));
        a.addProperty("code", str(user, "code"));
        a.addProperty("status", str(user, "status"));
        String session = sessions.get(str(user, "username"));
        if (session != null) a.addProperty("sessionKey", session);
        return a;
    }

    /** The user as the screens and web pages know it (LoginResponse.User). */
    private JsonObject loginUser(JsonObject user) {
        JsonObject u = new JsonObject();
        u.addProperty("userId", String.valueOf(user.get("userId").getAsInt()));
        u.addProperty("displayName", str(user, "displayName"));
        u.addProperty("username", str(user, "username"));
        u.addProperty("password", str(user, "password"));
        JsonObject key = new JsonObject();
        key.addProperty("prefix", androidPrefix(user));
        u.add("androidKey", key);
        u.addProperty("role", str(user, "role"));
        u.addProperty("code", str(user, "code"));
        return u;
    }

    private static String androidPrefix(JsonObject user) {
        return "and-" + str(user, "code") + "-";
    }

    private static JsonObject carItem(JsonObject car) {
        JsonObject c = new JsonObject();
        if (car == null) return c;
        for (String key : new String[]{"carId", "deviceId", "androidId", "pathImage", "brand", "label", "color"}) {
            c.addProperty(key, str(car, key));
        }
        return c;
    }

    /** The cars a user may drive: its "cars" list, else its one "car". */
    private static List<String> carIds(JsonObject user) {
        List<String> ids = new ArrayList<>();
        if (user.has("cars")) {
            for (JsonElement e : user.getAsJsonArray("cars")) ids.add(e.getAsString());
        } else if (user.has("car")) {
            ids.add(str(user, "car"));
        }
        return ids;
    }

    /**
     * The user's car: for a device user the one connected to its device, else (before it picks
     * one) the first of its cars; for the others their own car.
     */
    private JsonObject userCar(JsonObject user) {
        List<String> ids = carIds(user);
        String device = devices.get(str(user, "username"));
        for (String id : ids) {
            JsonObject car = car(id);
            if (car != null && device != null && !device.isEmpty() && device.equals(str(car, "deviceId"))) return car;
        }
        return ids.isEmpty() ? null : car(ids.get(0));
    }

    private JsonObject checkedUser(JsonObject request) {
        JsonObject user = request == null ? null : user(str(request, "username"));
        return user != null && str(user, "password").equals(str(request, "password")) ? user : null;
    }

    // ---- project rows and their PDFs ----

    /** The project rows of the user's cars (all rows for an admin); null without a user. */
    private JsonArray projectsOf(JsonObject user) {
        if (user == null) {
            return null;
        }
        boolean admin = "admin".equals(str(user, "role"));
        List<String> cars = carIds(user);
        JsonArray rows = new JsonArray();
        for (JsonElement e : projects()) {
            if (admin || cars.contains(str(e.getAsJsonObject(), "carId"))) rows.add(e.deepCopy());
        }
        return rows;
    }

    /**
     * {command: "genPdf" | "download", project} -> {success, message, name, path}. "genPdf" makes
     * the PDF anew; "download" makes it when it was never made. The name is what the PDF dialog
     * looks for in Downloads (name~place~Thai date~detail.pdf), the path is "./pdf/...", which the
     * app fetches from files.example.
     */
    private JsonObject pdf(JsonObject request) {
        String command = request == null ? "" : str(request, "command");
        JsonObject asked = request != null && request.has("project") && request.get("project").isJsonObject()
                ? request.getAsJsonObject("project") : null;
        JsonObject row = asked == null ? null : find(projects(), "id", str(asked, "id"));
        if (row == null) {
            return failure("project not found");
        }
        if (!command.equals("genPdf") && !command.equals("download")) {
            return failure("unknown command: " + command);
        }
        String id = str(row, "id");
        if (command.equals("genPdf") || !pdfRevisions.containsKey(id)) {
            pdfRevisions.merge(id, 1, Integer::sum);
        }
        String path = "/pdf/project-" + id + ".pdf";
        List<String> lines = new ArrayList<>();
        lines.add(str(row, "name"));
        lines.add("Place: " + str(row, "place"));
        lines.add("Date: " + str(row, "date"));
        lines.add("Car: " + str(row, "carId"));
        lines.add("Detail: " + str(row, "detail"));
        lines.add("Revision: " + pdfRevisions.get(id));
        files.put(path, Media.pdf(lines));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", command.equals("genPdf") ? "PDF made" : "PDF ready");
        answer.addProperty("name", str(row, "name") + "~" + str(row, "place") + "~" + thaiDate(str(row, "date")) + "~" + str(row, "detail") + ".pdf");
        answer.addProperty("path", "." + path);
        return answer;
    }

    /** "MM/dd/yyyy" as the PDF dialog writes it: "วันที่ d MMMM yyyy" in the Buddhist year. */
    private static String thaiDate(String date) {
        Locale th = new Locale("th", "TH");
        try {
            Date d = new SimpleDateFormat("MM/dd/yyyy", th).parse(date);
            return "วันที่ " + new SimpleDateFormat("d", th).format(d) + " " + new SimpleDateFormat("MMMM", th).format(d)
                    + " " + (Integer.parseInt(new SimpleDateFormat("yyyy", th).format(d)) + 543);
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    // ---- tracking link and version ----

    /** {trackingId: carId-mobile} -> {success, message}: opens the link of a known car and one of its users' mobile. */
    private JsonObject trackingLink(JsonObject request) {
        String trackingId = request == null ? "" : str(request, "trackingId");
        JsonObject car = null;
        JsonObject user = null;
        for (JsonElement u : users()) {
            for (String carId : carIds(u.getAsJsonObject())) {
                if (trackingId.equals(carId + "-" + str(u.getAsJsonObject(), "mobile"))) {
                    user = u.getAsJsonObject();
                    car = car(carId);
                }
            }
        }
        if (car == null || "block".equals(str(user, "status"))) {
            return failure("tracking link not available: " + trackingId);
        }
        openLinks.add(trackingId);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", "\ud83d\ude9a ลิงก์ติดตามรถ " + str(car, "label") + " (" + str(car, "carId") + ") เปิดแล้ว");
        return answer;
    }

    /** The current version as UpdateInfo, its download URL on files.example. */
    private JsonObject versionInfo() {
        JsonObject v = version();
        JsonObject info = new JsonObject();
        info.addProperty("version", str(v, "version"));
        info.addProperty("versionName", str(v, "versionName"));
        info.addProperty("versionLabel", str(v, "versionLabel"));
        info.addProperty("downloadUrl", "https://files.example" + str(v, "file"));
        return info;
    }

    // ---- upload (app/fragments/SpotUploadFragment) ----

    /**
     * Multipart "form" (the spot as JSON: title, size, duration, author = user id) and "fileaudio"
     * (the file). Stores the file and a private spot of the author, and answers {success, message,
     * spot}; the new spot is also sent to the apps as a spot_data insert.
     */
    private synchronized Reply upload(String contentType, byte[] body) {
        Map<String, BackendStub.Part> parts = BackendStub.multipart(contentType, body);
        BackendStub.Part form = parts.get("form");
        BackendStub.Part audio = parts.get("fileaudio");
        JsonObject spot = form == null ? null : BackendStub.parseObject(form.text());
        JsonObject answer = new JsonObject();
        JsonObject owner = null;
        if (spot != null) {
            for (JsonElement u : users()) {
                if (String.valueOf(u.getAsJsonObject().get("userId").getAsInt()).equals(str(spot, "author"))) owner = u.getAsJsonObject();
            }
        }
        if (spot == null || audio == null || audio.filename == null || audio.content.length == 0) {
            answer.addProperty("success", false);
            answer.addProperty("message", "form or file missing");
            return Reply.json(answer);
        }
        if (owner == null || "block".equals(str(owner, "status"))) {
            answer.addProperty("success", false);
            answer.addProperty("message", "unknown or blocked user: " + str(spot, "author"));
            return Reply.json(answer);
        }
        int id = nextSpotId();
        String fileName = id + "-" + audio.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/spots/upload/" + fileName;
        files.put(path, audio.content);

        JsonObject stored = new JsonObject();
        stored.addProperty("id", id);
        stored.addProperty("title", str(spot, "title"));
        stored.addProperty("description", "");
        stored.addProperty("fileName", fileName);
        stored.addProperty("path", path);
        stored.addProperty("status", "open");
        stored.addProperty("spotKey", "K" + id);
        stored.addProperty("labelSide", "");
        stored.addProperty("labelRight", "");
        stored.addProperty("labelOn", "");
        stored.addProperty("visibility", "private");
        stored.addProperty("ownerCode", str(owner, "code"));
        stored.addProperty("size", str(spot, "size"));
        stored.addProperty("duration", str(spot, "duration"));
        stored.addProperty("author", str(spot, "author"));
        spots().add(stored);

        answer.addProperty("success", true);
        answer.addProperty("message", "uploaded " + audio.content.length + " bytes");
        // the app relays this answer on the socket as it is, so it carries the socket message's head
        answer.addProperty("source", "MOBILE");
        answer.addProperty("type", "upload");
        answer.add("spot", stored.deepCopy());
        return Reply.json(answer);
    }

    private int nextSpotId() {
        int max = 0;
        for (JsonElement e : spots()) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        for (JsonElement c : categories()) {
            for (JsonElement f : c.getAsJsonObject().getAsJsonArray("files")) max = Math.max(max, f.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    // ---- files, static map, stream stats, web pages ----

    /** Any path the data names (spots, images, the APK) or a stored upload or PDF, made from its item. */
    private Reply serveFile(String path) {
        byte[] stored = files.get(path);
        if (stored != null) {
            return new Reply(200, contentType(path), stored);
        }
        JsonObject item;
        synchronized (this) {
            item = itemNaming(db, path);
        }
        if (item == null) {
            return Reply.notFound(path);
        }
        String label = str(item, "title");
        if (label.isEmpty()) label = str(item, "name");
        if (label.isEmpty()) label = str(item, "carId");
        if (label.isEmpty()) label = str(item, "username");
        byte[] bytes;
        if (path.endsWith(".wav")) {
            double seconds = item.has("duration") ? item.get("duration").getAsDouble() : 3;
            int hz = 300 + Math.abs(path.hashCode() % 500);
            bytes = Media.wav(seconds, hz);
        } else if (path.endsWith(".png")) {
            bytes = Media.png(200, 200, label.isEmpty() ? path : label);
        } else if (path.endsWith(".apk")) {
            bytes = Media.apk(str(item, "versionName"));
        } else {
            return Reply.notFound(path);
        }
        return new Reply(200, contentType(path), bytes);
    }

    private static String contentType(String path) {
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** The innermost object one of whose string values is this path. */
    private static JsonObject itemNaming(JsonElement e, String path) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                JsonObject found = itemNaming(child, path);
                if (found != null) return found;
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonObject found = itemNaming(entry.getValue(), path);
                if (found != null) return found;
            }
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().equals(path)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** center=lat,lon&size=WxH&scale=n -> a PNG map of W*n x H*n. */
    private static Reply staticMap(Map<String, String> query) {
        try {
            String[] center = query.get("center").split(",");
            String[] size = query.getOrDefault("size", "640x320").split("x");
            int scale = Integer.parseInt(query.getOrDefault("scale", "1"));
            byte[] png = Media.staticMap(Double.parseDouble(center[0]), Double.parseDouble(center[1]),
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]), scale);
            return new Reply(200, "image/png", png);
        } catch (RuntimeException e) {
            return new Reply(400, "text/plain", ("bad static map request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The ports the live streams' stats are asked on (the URL https://radio.example.net/PORT/;stream). */
    synchronized Set<Integer> streamPorts() {
        Set<Integer> ports = new LinkedHashSet<>();
        for (JsonElement e : liveStreams()) {
            Matcher m = STREAM_PORT.matcher(str(e.getAsJsonObject(), "url"));
            if (m.find()) ports.add(Integer.parseInt(m.group(1)));
        }
        return ports;
    }

    /** The stream server's stats for the stream on this port, one JSON line, as LiveAdapter reads it. */
    private synchronized Reply streamStats(int port) {
        for (JsonElement e : liveStreams()) {
            JsonObject stream = e.getAsJsonObject();
            Matcher m = STREAM_PORT.matcher(str(stream, "url"));
            if (m.find() && Integer.parseInt(m.group(1)) == port) {
                JsonObject stats = new JsonObject();
                boolean online = stream.get("online").getAsBoolean();
                stats.addProperty("streamstatus", online ? 1 : 0);
                stats.addProperty("currentlisteners", online ? stream.get("listeners").getAsInt() : 0);
                stats.addProperty("songtitle", str(stream, "title"));
                return Reply.json(stats);
            }
        }
        return Reply.notFound("stream on port " + port);
    }

    /** The spot portal's user page (WebFragment): the user's spots, after mobile_user/mobile_pass. */
    private synchronized Reply userPage(Map<String, String> form) {
        JsonObject user = user(form.getOrDefault("mobile_user", ""));
        if (user == null || !str(user, "password").equals(form.get("mobile_pass"))) {
            return Reply.html("SPOT PORTAL", "<h1>SPOT PORTAL</h1><p>login failed</p>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonElement e : spots()) {
            JsonObject spot = e.getAsJsonObject();
            if (str(spot, "ownerCode").equals(str(user, "code"))) {
                list.append("<li>").append(escape(str(spot, "title"))).append(" (").append(escape(str(spot, "visibility"))).append(")</li>");
            }
        }
        list.append("</ul>");
        return Reply.html("SPOT PORTAL", "<h1>" + escape(str(user, "displayName")) + "</h1>" + list);
    }

    /** The calendar page (CalendarFragment): the user's project dates, after username/password/android. */
    private synchronized Reply calendarPage(Map<String, String> form) {
        JsonObject user = user(form.getOrDefault("username", ""));
        String session = user == null ? null : sessions.get(str(user, "username"));
        if (user == null || !str(user, "password").equals(form.get("password"))
                || session == null || !(androidPrefix(user) + session).equals(form.get("android"))) {
            return Reply.html("Calendar", "<h1>Calendar</h1><p>login failed</p>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonElement e : projectsOf(user)) {
            JsonObject row = e.getAsJsonObject();
            list.append("<li>").append(escape(str(row, "date"))).append(" ").append(escape(str(row, "name"))).append("</li>");
        }
        list.append("</ul>");
        return Reply.html("Calendar", "<h1>Calendar " + escape(str(user, "displayName")) + "</h1>" + list);
    }

    /** The video map page (ScreenRecordFragment): the car's route of a project day. */
    private synchronized Reply videoMapPage(Map<String, String> form) {
        JsonObject row = null;
        for (JsonElement e : projects()) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "projectId").equals(form.get("idProject")) && str(r, "carId").equals(form.get("carId"))
                    && str(r, "date").equals(form.get("date"))) row = r;
        }
        if (row == null) {
            return Reply.html("Map video", "<p>no project " + escape(String.valueOf(form.get("idProject"))) + "</p>");
        }
        JsonObject at = locations.get(str(row, "carId"));
        return Reply.html("Map video", "<h1>" + escape(str(row, "name")) + "</h1><p>" + escape(str(row, "carId")) + " "
                + escape(str(row, "date")) + "</p><p>" + (at == null ? "no route" : escape(at.toString())) + "</p>");
    }

    /** The shared tracking page of an opened link: the car's last reported location. */
    private synchronized Reply trackingPage(String code) {
        if (code == null || !openLinks.contains(code)) {
            return Reply.html("Tracking", "<p>tracking link not open: " + escape(String.valueOf(code)) + "</p>");
        }
        String carId = code.substring(0, code.indexOf('-'));
        JsonObject at = locations.get(carId);
        return Reply.html("Tracking", "<h1>" + escape(carId) + "</h1><p>"
                + (at == null ? "no location yet" : escape(at.toString())) + "</p>");
    }

    /** Whether the app opened this tracking link (carId-mobile). */
    public boolean isTrackingLinkOpen(String trackingId) {
        return openLinks.contains(trackingId);
    }

    // ---- socket ----

    /** The device sync: for the user of the last login or connect. */
    synchronized String syncMessage() {
        JsonObject user = currentUser == null ? null : user(currentUser);
        if (user == null) {
            return null;
        }
        JsonObject m = new JsonObject();
        m.addProperty("source", "DEVICE");
        m.addProperty("type", "sync");
        m.addProperty("action", "online");
        m.add("user", account(user));
        m.add("categories", categoriesOf(user));
        JsonArray own = new JsonArray();
        JsonArray open = new JsonArray();
        for (JsonElement e : spots()) {
            JsonObject spot = e.getAsJsonObject();
            if (str(spot, "ownerCode").equals(str(user, "code"))) own.add(spot.deepCopy());
            if ("public".equals(str(spot, "visibility"))) open.add(spot.deepCopy());
        }
        m.add("privateSpots", own);
        m.add("publicSpots", open);
        return m.toString();
    }

    /** The sync sent when an app connects: the mobile sync to a phone in a car (a device login), else the device sync. */
    synchronized String connectSyncMessage() {
        JsonObject user = currentUser == null ? null : user(currentUser);
        return user != null && "device".equals(str(user, "kind")) ? mobileSyncMessage() : syncMessage();
    }

    /** The mobile sync: the device sync's user and categories, without the spot lists. */
    synchronized String mobileSyncMessage() {
        JsonObject m = BackendStub.parseObject(syncMessage());
        m.addProperty("source", "MOBILE");
        m.remove("action");
        m.remove("privateSpots");
        m.remove("publicSpots");
        return m.toString();
    }

    /** The categories a user takes part in: one of its cars or its user id is among the category's devices (all for an admin). */
    private JsonArray categoriesOf(JsonObject user) {
        boolean admin = "admin".equals(str(user, "role"));
        List<String> cars = carIds(user);
        String userKey = String.valueOf(user.get("userId").getAsInt());
        JsonArray list = new JsonArray();
        for (JsonElement e : categories()) {
            boolean member = admin;
            for (JsonElement d : e.getAsJsonObject().getAsJsonArray("devices")) {
                JsonObject device = d.getAsJsonObject();
                if (cars.contains(str(device, "carId")) || userKey.equals(str(device, "userKey"))) member = true;
            }
            if (member) list.add(e.deepCopy());
        }
        return list;
    }

    /**
     * Answers what the app sends: a tracking envelope with a photo gets the image event, a
     * tracking location is kept for the tracking page, the relayed upload answer is confirmed to
     * its sender, a logout ends the user's session. Anything else gets no answer.
     */
    synchronized String answerSocketMessage(String message) {
        JsonObject m = BackendStub.parseObject(message);
        if (m == null) {
            return null;
        }
        String command = str(m, "command");
        if (command.equals("logout")) {
            if (currentUser != null) sessions.remove(currentUser);
            return null;
        }
        if (command.equals("tracking")) {
            JsonObject data = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
            JsonObject car = data.has("datacar") && data.get("datacar").isJsonObject() ? data.getAsJsonObject("datacar") : null;
            String carId = car == null ? "" : str(car, "carid");
            if (data.has("center") && data.get("center").isJsonObject() && !carId.isEmpty()) {
                locations.put(carId, data.getAsJsonObject("center").deepCopy());
            }
            if (car != null && !str(car, "img_tracking").isEmpty()) {
                return imageEvent(data, car);
            }
            return null;
        }
        if ("upload".equals(str(m, "type")) && m.has("spot") && m.get("spot").isJsonObject()) {
            return uploadConfirmation(m.getAsJsonObject("spot"));
        }
        return null;
    }

    /**
     * The relayed upload answer comes back to its sender as the upload result, computed from the
     * stored spot; unknown spots are reported as failed.
     */
    private String uploadConfirmation(JsonObject relayed) {
        JsonObject spot = find(spots(), "id", str(relayed, "id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("source", "MOBILE");
        answer.addProperty("type", "upload");
        answer.addProperty("success", spot != null);
        answer.addProperty("message", spot != null ? "spot " + str(spot, "id") + " saved" : "spot not found: " + str(relayed, "id"));
        if (spot != null) answer.add("spot", spot.deepCopy());
        return answer.toString();
    }

    /** The spot_data update that puts a new upload into the apps' stores (an insert would show the upload result twice). */
    synchronized String uploadedSpotMessage(String relayed) {
        JsonObject m = BackendStub.parseObject(relayed);
        JsonObject spot = m == null || !"upload".equals(str(m, "type")) || !m.has("spot") || !m.get("spot").isJsonObject()
                ? null : find(spots(), "id", str(m.getAsJsonObject("spot"), "id"));
        if (spot == null) {
            return null;
        }
        JsonObject update = web("update", "spot_data");
        update.add("spot", spot.deepCopy());
        return update.toString();
    }

    /**
     * The answer to a geotagged photo: the device (the car id) and the camera (the project's name)
     * it is counted under, as the car home's rows count carId_name.
     */
    private static String imageEvent(JsonObject data, JsonObject car) {
        JsonObject project = data.has("project") && data.get("project").isJsonObject() ? data.getAsJsonObject("project") : new JsonObject();
        JsonObject event = new JsonObject();
        event.addProperty("source", "MOBILE");
        event.addProperty("type", "image");
        JsonObject detail = new JsonObject();
        detail.add("device", object("id", str(car, "carid")));
        detail.add("camera", object("name", str(project, "namepro")));
        event.add("detail", detail);
        return event.toString();
    }

    // ---- data changes pushed by tests (BackendStub) ----

    /** Adds or replaces a spot (by id) and makes the WEB insert/update message; its "success" lets an open upload screen show it. */
    synchronized String putSpot(JsonObject spot, String action) {
        replaceById(spots(), spot);
        JsonObject m = web(action, "spot_data");
        m.addProperty("success", true);
        m.addProperty("message", action);
        m.add("spot", spot.deepCopy());
        return m.toString();
    }

    /** Removes spots and makes the WEB delete message. */
    synchronized String removeSpots(int... ids) {
        return web("delete", "spot_data", removeById(spots(), "id", ids)).toString();
    }

    /** Adds or replaces a category (by id) and makes the WEB update message. */
    synchronized String putCategory(JsonObject category) {
        replaceById(categories(), category);
        JsonObject m = web("update", "project_data");
        m.add("category", category.deepCopy());
        return m.toString();
    }

    /** Removes categories and makes the WEB delete message. */
    synchronized String removeCategories(int... ids) {
        return web("delete", "project_data", removeById(categories(), "id", ids)).toString();
    }

    /** Sets a user's status ("active", "block") and makes the WEB update message, read both as the account and as the user. */
    synchronized String setUserStatus(String username, String status) {
        JsonObject user = user(username);
        user.addProperty("status", status);
        JsonObject both = account(user);
        for (Map.Entry<String, JsonElement> e : loginUser(user).entrySet()) {
            if (!e.getKey().equals("userId")) both.add(e.getKey(), e.getValue());
        }
        JsonObject m = web("update", "user_data");
        m.add("user", both);
        return m.toString();
    }

    /** Removes a user and makes the WEB delete message with its user id. */
    synchronized String removeUser(String username) {
        JsonObject user = user(username);
        int id = user.get("userId").getAsInt();
        users().remove(user);
        sessions.remove(username);
        JsonArray ids = new JsonArray();
        ids.add(id);
        return web("delete", "user_data", ids).toString();
    }

    private static JsonObject web(String action, String table) {
        JsonObject m = new JsonObject();
        m.addProperty("source", "WEB");
        m.addProperty("action", action);
        m.addProperty("table", table);
        return m;
    }

    private static JsonObject web(String action, String table, JsonArray ids) {
        JsonObject m = web(action, table);
        m.add("ids", ids);
        return m;
    }

    private static void replaceById(JsonArray list, JsonObject item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get("id").equals(item.get("id"))) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    private static JsonArray removeById(JsonArray list, String key, int... ids) {
        JsonArray removed = new JsonArray();
        for (int id : ids) {
            removed.add(id);
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getAsJsonObject().get(key).equals(new JsonPrimitive(id))) list.remove(i);
            }
        }
        return removed;
    }

    // ---- helpers ----

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, key))) return o;
        }
        return null;
    }

    /** A field as text; "" when it is missing or null. */
    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
