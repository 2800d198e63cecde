/*
 * Stand-in for the account and track server that ServerManager talks to
 * (https://www.mapservice.example/maps_s3), which can't be had. It speaks the same protocol on plain
 * HTTP: registration.php, auth.php (a session cookie), queryHandler.php (user info, track list,
 * upload, an update being an upload with the id of the track it replaces, download, access,
 * delete) and insert_track.php (handshake), and serves the uploaded media files itself. Accounts
 * and tracks are kept on disk under the folder given at start; no mail is sent (registrations
 * count as confirmed, password retrieval only answers).
 *
 * Start: java -cp ... com.fenrebex.stubs.TrackServer PORT [DATA_DIR]
 * and point the app at it with -Dtrackkit.server.url=http://127.0.0.1:PORT/maps_s3
 */
package com.fenrebex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.fenrebex.stubs.StandInHttp.parseForm;
import static com.fenrebex.stubs.StandInHttp.readAll;
import static com.fenrebex.stubs.StandInHttp.reply;
import static com.fenrebex.stubs.StandInHttp.token;

public class TrackServer {

    private static final String COOKIE = "TKSESSION";
    private static HttpServer server = null;

    /** Everything kept in state.json. */
    private static class State {
        List<User> users = new ArrayList<>();
        List<StoredTrack> tracks = new ArrayList<>();
        int nextId = 1;
    }

    private static class User {
        String name;
        String email;
        String password;
    }

    private static class StoredTrack {
        int id;
        String owner;
        String access = "public";
        boolean deleted = false;
    }

    private final File dir;
    private final State state;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** Session cookie value to account email. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Handshake token to its challenge number. */
    private final Map<String, Integer> challenges = new ConcurrentHashMap<>();

    private TrackServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        File stateFile = new File(dir, "state.json");
        state = stateFile.exists()
                ? gson.fromJson(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8), State.class)
                : new State();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("trackserver").toFile();
        start(port, dir);
        System.out.println("Track server on http://127.0.0.1:" + server.getAddress().getPort() + "/maps_s3, data in " + dir);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); returns the port. */
    public static synchronized int start(int port, File dir) throws IOException {
        server = StandInHttp.start(port, new TrackServer(dir)::handle, "text/plain", text -> text);
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, params, files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String action = params.getOrDefault("action", "");
        int php = path.indexOf("/php/");
        int filesAt = path.indexOf("/files/");

        if (php >= 0) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, php);
            String script = path.substring(php + 5);
            User user = sessionUser(ex);
            String text;
            if (script.equals("registration.php")) {
                text = registration(action, params);
            } else if (script.equals("auth.php") && action.equals("login")) {
                text = login(ex, params);
            } else if (script.equals("queryHandler.php")) {
                text = query(action, params, files, user, base);
            } else if (script.equals("insert_track.php")) {
                text = insertTrack(action, params, user, base);
            } else {
                text = null;
            }
            if (text == null) {
                reply(ex, 404, "text/plain", "NOT_FOUND".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } else if (filesAt >= 0) {
            // Media files as /files/<track id>/<name>, without a session (the app fetches them
            // with a plain URLConnection)
            String[] parts = path.substring(filesAt + 7).split("/");
            File file = parts.length == 2 ? new File(new File(new File(dir, "tracks"), parts[0]), new File(parts[1]).getName()) : null;
            StoredTrack track = parts.length == 2 ? findTrack(parts[0]) : null;
            if (file != null && track != null && !track.deleted && file.isFile()) {
                reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                reply(ex, 404, "text/plain", "NOT_FOUND".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(ex, 404, "text/plain", "NOT_FOUND".getBytes(StandardCharsets.UTF_8));
        }
    }

    //region accounts
    private String registration(String action, Map<String, String> params) throws IOException {
        String email = params.getOrDefault("email", "");
        switch (action) {
            case "register": {
                String name = params.getOrDefault("name", "");
                String password = params.getOrDefault("password", "");
                if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
                    return "INPUT_NOT_VALID";
                }
                if (findUser(email) != null) {
                    return "REGISTRATION_ERROR";
                }
                User user = new User();
                user.name = name;
                user.email = email;
                user.password = password;
                state.users.add(user);
                save();
                return "REGISTERED";
            }
            case "request_retrive":
                if (findUser(email) == null) {
                    return "INPUT_NOT_VALID";
                }
                System.out.println("Password retrieval requested for " + email + " (no mail is sent)");
                return "RETRIVE_SENT";
            case "set_password": {
                User user = findUser(email);
                if (user == null || !user.password.equals(params.get("password"))) {
                    return "WRONG_CREDENTIALS";
                }
                String newPassword = params.getOrDefault("password_new", "");
                if (newPassword.length() < 6) {
                    return "INPUT_NOT_VALID";
                }
                user.password = newPassword;
                save();
                return "UPDATED";
            }
        }
        return null;
    }

    private String login(HttpExchange ex, Map<String, String> params) {
        String email = params.getOrDefault("email", "");
        String password = params.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return "EMPTY_CREDENTIALS";
        }
        User user = findUser(email);
        if (user == null || !user.password.equals(password)) {
            return "WRONG_CREDENTIALS";
        }
        String session = token(16);
        sessions.put(session, user.email);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        return "AUTHORIZED";
    }

    private User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                        return findUser(sessions.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }
    //endregion

    //region tracks
    private String query(String action, Map<String, String> params, Map<String, byte[]> files, User user, String base) throws IOException {
        boolean api = "1".equals(params.get("version"));
        switch (action) {
            case "user_info": {
                if (user == null) {
                    return "NOT_AUTHORIZED";
                }
                JsonObject info = new JsonObject();
                info.addProperty("name", user.name);
                info.addProperty("email", user.email);
                return info.toString();
            }
            case "track_list": {
                if (!api) {
                    return "API_NOT_SUPPORTED";
                }
                if (user == null) {
                    return "WRONG_CREDENTIALS";
                }
                JsonArray list = new JsonArray();
                for (StoredTrack track : state.tracks) {
                    if (!track.deleted && track.owner.equals(user.email)) {
                        list.add(listItem(track));
                    }
                }
                return list.size() == 0 ? "false" : list.toString();
            }
            case "put_track":
                if (!api) {
                    return "API_NOT_SUPPORTED";
                }
                if (user == null) {
                    return "WRONG_CREDENTIALS";
                }
                return putTrack(files, user);
            case "get_track": {
                if (!api) {
                    return "API_NOT_SUPPORTED";
                }
                if (user == null) {
                    return "WRONG_CREDENTIALS";
                }
                StoredTrack track = findTrack(params.get("track_id"));
                Map<String, String> error = new LinkedHashMap<>();
                error.put("status", "error");
                if (track == null || track.deleted) {
                    error.put("errors", "Track not found");
                    return gson.toJson(error);
                }
                if (!track.owner.equals(user.email) && !track.access.equals("public")) {
                    error.put("errors", "Track is private");
                    return gson.toJson(error);
                }
                File trackDir = trackDir(track.id);
                JsonObject resources = new JsonObject();
                for (File file : trackDir.listFiles()) {
                    if (!file.getName().equals("track.zip") && !file.getName().equals("track.json")) {
                        JsonObject resource = new JsonObject();
                        resource.addProperty("url", base + "/files/" + track.id + "/" + file.getName());
                        resource.addProperty("md5", md5(Files.readAllBytes(file.toPath())));
                        resources.add(file.getName(), resource);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "ok");
                reply.add("track_data", JsonParser.parseString(new String(Files.readAllBytes(new File(trackDir, "track.json").toPath()), StandardCharsets.UTF_8)));
                reply.add("resources", resources);
                return reply.toString();
            }
            case "change_access": {
                String type = params.getOrDefault("type", "");
                StoredTrack track = findTrack(params.get("track"));
                String check = checkOwnTrack(track, params.get("track"), user);
                if (check != null) {
                    return check;
                }
                if (!type.equals("public") && !type.equals("private")) {
                    return "INPUT_NOT_VALID";
                }
                track.access = type;
                save();
                return "1";
            }
            case "delete": {
                // tracks[0]=id&tracks[1]=id...; nothing is deleted unless every track may be
                ArrayList<StoredTrack> toDelete = new ArrayList<>();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getKey().startsWith("tracks")) {
                        StoredTrack track = findTrack(param.getValue());
                        String check = checkOwnTrack(track, param.getValue(), user);
                        if (check != null) {
                            return check;
                        }
                        toDelete.add(track);
                    }
                }
                for (StoredTrack track : toDelete) {
                    track.deleted = true;
                    for (File file : trackDir(track.id).listFiles()) {
                        file.delete();
                    }
                }
                save();
                return String.valueOf(toDelete.size());
            }
        }
        return null;
    }

    /** The reply word when the session user may not change this track, else null. */
    private String checkOwnTrack(StoredTrack track, String id, User user) {
        if (user == null) {
            return "NOT_AUTHORIZED";
        }
        if (track == null) {
            return "NOT_FOUND";
        }
        if (track.deleted) {
            return "DELETED";
        }
        if (!track.owner.equals(user.email)) {
            return "READONLY";
        }
        return null;
    }

    private String putTrack(Map<String, byte[]> files, User user) throws IOException {
        Map<String, String> reply = new LinkedHashMap<>();
        byte[] zip = files.get("track.zip");
        String json = zip == null ? null : unzipEntry(zip, "track.json");
        JsonElement parsed = json == null ? null : JsonParser.parseString(json);
        if (parsed == null || !parsed.isJsonObject()) {
            reply.put("status", "error");
            reply.put("errors", "track.zip with track.json is missing");
            return gson.toJson(reply);
        }
        JsonObject upload = parsed.getAsJsonObject();
        StoredTrack track;
        if (upload.has("id") && !upload.get("id").isJsonNull()) {
            // An update: the upload replaces the account's track with this id, files and all
            String id = upload.get("id").getAsString();
            track = findTrack(id);
            String check = checkOwnTrack(track, id, user);
            if (check != null) {
                reply.put("status", "error");
                reply.put("errors", check);
                return gson.toJson(reply);
            }
            for (File file : trackDir(track.id).listFiles()) {
                file.delete();
            }
        } else {
            track = new StoredTrack();
            track.id = state.nextId++;
            track.owner = user.email;
            state.tracks.add(track);
        }
        File trackDir = trackDir(track.id);
        trackDir.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(trackDir, new File(file.getKey()).getName()).toPath(), file.getValue());
        }
        Files.write(new File(trackDir, "track.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        save();
        reply.put("status", "ok");
        reply.put("id", String.valueOf(track.id));
        return gson.toJson(reply);
    }

    /** One element of the track list, from the stored track.json. */
    private JsonObject listItem(StoredTrack track) throws IOException {
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(new File(trackDir(track.id), "track.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject metadata = json.has("metadata") ? json.getAsJsonObject("metadata") : new JsonObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("id", track.id);
        item.add("name", json.get("name"));
        item.add("activity", metadata.get("activity"));
        item.addProperty("access", track.access);
        item.add("avg_speed", metadata.get("avg_speed"));
        item.add("avg_time", metadata.get("full_time"));
        item.addProperty("date", format.format(new Date(number(metadata, "creation_date") * 1000L)));
        item.addProperty("edition_date", format.format(new Date(number(metadata, "edition_date") * 1000L)));
        item.add("description", metadata.get("description"));
        if (metadata.has("first_point")) {
            item.add("first_point_lat", metadata.getAsJsonArray("first_point").get(0));
            item.add("first_point_lon", metadata.getAsJsonArray("first_point").get(1));
        }
        item.add("tags", metadata.get("tags"));
        item.add("length", metadata.get("length"));
        return item;
    }

    private String insertTrack(String action, Map<String, String> params, User user, String base) {
        if (action.equals("handshake")) {
            // The app answers md5 of (number * 45091) as a Java int to the given URL
            int number = 1 + random.nextInt(99999);
            String token = token(8);
            challenges.put(token, number);
            return number + ";" + base + "/php/insert_track.php?action=answer&token=" + token;
        }
        if (action.equals("answer")) {
            Integer number = challenges.remove(params.getOrDefault("token", ""));
            if (user == null || number == null || !md5(String.valueOf(number * 45091).getBytes(StandardCharsets.UTF_8)).equals(params.get("answer"))) {
                return "NOT_AUTHORIZED";
            }
            // The newest track of the account
            for (int i = state.tracks.size() - 1; i >= 0; i--) {
                StoredTrack track = state.tracks.get(i);
                if (!track.deleted && track.owner.equals(user.email)) {
                    try {
                        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(new File(trackDir(track.id), "track.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                        return track.id + ";" + (json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : "");
                    } catch (IOException e) {
                        return "NO_ENTITY_ID_PRESENTED";
                    }
                }
            }
            return "NO_ENTITY_ID_PRESENTED";
        }
        return null;
    }
    //endregion

    //region helpers
    private User findUser(String email) {
        for (User user : state.users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private StoredTrack findTrack(String id) {
        for (StoredTrack track : state.tracks) {
            if (String.valueOf(track.id).equals(id)) {
                return track;
            }
        }
        return null;
    }

    private File trackDir(int id) {
        return new File(new File(dir, "tracks"), String.valueOf(id));
    }

    private void save() throws IOException {
        Files.write(new File(dir, "state.json").toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
    }

    private static long number(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String unzipEntry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().equals(name)) {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Form fields go to params, file parts to files under their file name. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with --boundary, without the leading CRLF
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length - 2;
            if (headerStart + 2 > body.length || body[headerStart] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.matches("(?is).*filename=\"[^\"]*\".*")) {
                files.put(headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1"), content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
    //endregion
}
