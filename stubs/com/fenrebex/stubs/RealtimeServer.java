/*
 * Stand-in for the realtime group tracking server that RealtimeTrackingManager and
 * RealtimeTrackingService talk to (http://rtt.realtime-server.example:8080 and, for the service's
 * updates, http://realtime.locations.example:8080), which can't be had.
 * Same protocol on plain HTTP, action in the query: register (a new group), connect (join a group by
 * its key), update (a member's position), locate (groups with their members and tails) and
 * disconnect. Groups are kept in memory.
 *
 * Start: java -cp ... com.fenrebex.stubs.RealtimeServer PORT
 * and point the app at it with -Dtrackkit.realtime.url=http://127.0.0.1:PORT
 */
package com.fenrebex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealtimeServer {

    private static final int TAIL_LENGTH = 100;
    private static final String JSON = "application/json; charset=UTF-8";
    private static HttpServer server = null;

    private static class Member {
        String publicKey;
        String secretKey;
        String name;
        int marker;
        double lat;
        double lon;
        String heading = "0";
        /** Epoch ms of the last position, 0 before the first one. */
        long time = 0;
        /** [lat, lon, heading, time], newest first. */
        ArrayList<double[]> tail = new ArrayList<>();

        void setPosition(Map<String, String> params) {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
            if (params.containsKey("heading")) {
                heading = params.get("heading");
            }
            time = System.currentTimeMillis();
            tail.add(0, new double[]{lat, lon, Double.parseDouble(heading), time});
            if (tail.size() > TAIL_LENGTH) {
                tail.remove(TAIL_LENGTH);
            }
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("key", publicKey);
            json.addProperty("name", name);
            json.addProperty("marker", marker);
            json.addProperty("lat", lat);
            json.addProperty("lon", lon);
            json.addProperty("heading", heading);
            json.addProperty("time", time);
            return json;
        }
    }

    /** A group; its key is the public key of the member who created it, the first member. */
    private static class Group {
        String key;
        int updateRate;
        LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    }

    /** Group key to group. */
    private final Map<String, Group> groups = new HashMap<>();
    /** Member public key to the group it is in. */
    private final Map<String, Group> memberGroups = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Realtime server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); returns the port. */
    public static synchronized int start(int port) throws IOException {
        server = StandInHttp.start(port, new RealtimeServer()::handle, JSON, RealtimeServer::error);
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        StandInHttp.parseForm(ex.getRequestURI().getRawQuery(), params);
        StandInHttp.parseForm(new String(StandInHttp.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        String action = params.getOrDefault("action", "");
        switch (action) {
            case "register": {
                if (params.getOrDefault("name", "").isEmpty()) {
                    reply(ex, 200, error("Error: name is missing"));
                    return;
                }
                Group group = new Group();
                group.updateRate = params.containsKey("update_rate") ? Integer.parseInt(params.get("update_rate")) : 10;
                Member creator = newMember(group, params);
                group.key = creator.publicKey;
                groups.put(group.key, group);
                reply(ex, 200, ok(keys(creator)));
                return;
            }
            case "connect": {
                Group group = groups.get(params.getOrDefault("group_key", ""));
                if (group == null) {
                    reply(ex, 404, error("Error: gropup ID doesn't exist"));
                    return;
                }
                if (params.getOrDefault("name", "").isEmpty()) {
                    reply(ex, 200, error("Error: name is missing"));
                    return;
                }
                Member member = newMember(group, params);
                JsonObject body = keys(member);
                body.addProperty("update_rate", group.updateRate);
                reply(ex, 200, ok(body));
                return;
            }
            case "update": {
                // public_key=P1|P2&secret_key=S1|S2, index-aligned
                String[] publicKeys = params.getOrDefault("public_key", "").split("\\|");
                String[] secretKeys = params.getOrDefault("secret_key", "").split("\\|");
                int updated = 0;
                for (int i = 0; i < publicKeys.length && i < secretKeys.length; i++) {
                    Member member = findMember(publicKeys[i], secretKeys[i]);
                    if (member != null && params.containsKey("lat") && params.containsKey("lon")) {
                        member.setPosition(params);
                        updated++;
                    }
                }
                reply(ex, 200, updated > 0 ? ok(null) : error("Error: key not exists"));
                return;
            }
            case "locate": {
                // A single key is answered with one body, several with a list
                String[] keys = params.getOrDefault("key", "").split("\\|");
                JsonArray bodies = new JsonArray();
                for (String key : keys) {
                    bodies.add(locate(key, "1".equals(params.get("include_tails"))));
                }
                reply(ex, 200, ok(keys.length == 1 ? bodies.get(0) : bodies));
                return;
            }
            case "disconnect": {
                Member member = findMember(params.getOrDefault("public_key", ""), params.getOrDefault("secret_key", ""));
                Group group = groups.get(params.getOrDefault("group_key", ""));
                if (member == null || group == null || memberGroups.get(member.publicKey) != group) {
                    reply(ex, 404, error("Error: key not exists"));
                    return;
                }
                if (member.publicKey.equals(group.key)) {
                    // The creator leaving closes the group
                    groups.remove(group.key);
                    for (String key : group.members.keySet()) {
                        memberGroups.remove(key);
                    }
                } else {
                    group.members.remove(member.publicKey);
                    memberGroups.remove(member.publicKey);
                }
                reply(ex, 200, ok(null));
                return;
            }
        }
        reply(ex, 400, error("Error: unknown action"));
    }

    /** The group's creator with its position, the other members and, on request, all tails. */
    private JsonObject locate(String key, boolean includeTails) {
        Group group = groups.get(key);
        if (group == null) {
            JsonObject body = new JsonObject();
            body.addProperty("key", key);
            body.addProperty("error", "Error: key not exists");
            return body;
        }
        JsonObject body = group.members.get(group.key).toJson();
        JsonArray members = new JsonArray();
        JsonArray tails = new JsonArray();
        for (Member member : group.members.values()) {
            if (!member.publicKey.equals(group.key)) {
                members.add(member.toJson());
            }
            JsonObject tail = new JsonObject();
            tail.addProperty("key", member.publicKey);
            JsonArray points = new JsonArray();
            for (double[] point : member.tail) {
                JsonArray p = new JsonArray();
                for (double v : point) {
                    p.add(v);
                }
                points.add(p);
            }
            tail.add("points", points);
            tails.add(tail);
        }
        body.add("members", members);
        if (includeTails) {
            body.add("group_tails", tails);
        }
        return body;
    }

    private Member newMember(Group group, Map<String, String> params) {
        Member member = new Member();
        member.publicKey = StandInHttp.token(8);
        member.secretKey = StandInHttp.token(16);
        member.name = params.get("name");
        member.marker = params.containsKey("marker") ? Integer.parseInt(params.get("marker")) : 0;
        if (params.containsKey("lat") && params.containsKey("lon")) {
            member.setPosition(params);
        }
        group.members.put(member.publicKey, member);
        memberGroups.put(member.publicKey, group);
        return member;
    }

    private Member findMember(String publicKey, String secretKey) {
        Group group = memberGroups.get(publicKey);
        Member member = group == null ? null : group.members.get(publicKey);
        return member != null && member.secretKey.equals(secretKey) ? member : null;
    }

    private static JsonObject keys(Member member) {
        JsonObject body = new JsonObject();
        body.addProperty("public_key", member.publicKey);
        body.addProperty("secret_key", member.secretKey);
        return body;
    }

    private static String ok(JsonElement body) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        if (body != null) {
            json.add("body", body);
        }
        return json.toString();
    }

    private static String error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "error");
        json.addProperty("error", message);
        return json.toString();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        StandInHttp.reply(ex, code, JSON, text.getBytes(StandardCharsets.UTF_8));
    }
}
