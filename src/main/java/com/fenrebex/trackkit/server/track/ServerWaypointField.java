package com.fenrebex.trackkit.server.track;

/**
 * A named value of a waypoint (for example "URL" and an address). Gson writes it with the keys
 * name and value, in the track JSON and in the server JSON.
 */
public class ServerWaypointField {
    private String name = null;
    private String value = null;

    public ServerWaypointField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
