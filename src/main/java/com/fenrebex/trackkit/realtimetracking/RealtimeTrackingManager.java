/*
 * Keeps this device's list of realtime tracking groups and syncs it with a tracking server. The
 * list is read from a JSON file when the singleton is first used and written back after every
 * change. Create, join and disconnect requests go through the asynchronous client, so their
 * results arrive later in callbacks. A fixed-rate timer runs updateAll, which first posts the
 * user's location and then fetches the groups' member positions through the blocking client. The
 * position results are merged into the local groups, the list is saved, and the delegate is asked
 * to redraw. A delegate must be set, or the timer ticks do nothing.
 */
package com.fenrebex.trackkit.realtimetracking;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingJoinGroupHandler;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingPoint;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingBody;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingMemeber;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingResponse;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingResponse2;
import com.fenrebex.trackkit.realtimetracking.response.RealtimeTrackingTail;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton. The first access to INSTANCE runs the constructor, which loads the saved group
 * list, so the groups field is filled before any public method is called.
 */
public enum RealtimeTrackingManager {
    INSTANCE;

    /**
     * Base endpoint, taken from a system property when it is set. The create, join, update and
     * disconnect requests add an action query to it; locate passes the action as a request
     * parameter instead.
     */
    private final String URL = System.getProperty("trackkit.realtime.url", "https://rtt.realtime-server.example:8080");

    /**
     * Used for user-triggered requests. Their callbacks run after the calling method has returned,
     * so the changes to the group list they make come later.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Used only for the timer-driven update and locate requests. Its post and get calls block the
     * timer thread until the handler has run, which is why the in-progress flags can be cleared
     * right after each call.
     */
    private SyncHttpClient syncClient = new SyncHttpClient();

    /**
     * Stays null until getGroupList assigns it. It remains null if reading the file throws
     * anything other than a JSON syntax error, because that exception is only passed to Debugger.
     */
    private ArrayList<RealtimeTrackingGroup> groups = null;
    /**
     * Supplies the user's location and receives redraw requests. updateLocation and updateGroups
     * do nothing while it is null.
     */
    private RealtimeTrackingManagerHandler delegate = null;

    private Timer updateLocationTimer = null;
    /**
     * Set by startUpdate so that the first tick after a (re)start asks the server for tails.
     * updateAll clears it after that tick.
     */
    private boolean loadTail = false;


    /**
     * Set while a location update is running, so a tick that arrives during one skips it.
     */
    private boolean locationRequest = false;
    /**
     * Same guard as above, for the group locate request.
     */
    private boolean groupRequest = false;


    RealtimeTrackingManager() {
        getGroupList();
    }

    //Getters & Setters & Helps
    public ArrayList<RealtimeTrackingGroup> getGroups() {
        return groups;
    }

    public ArrayList<RealtimeTrackingGroup> getUpdatedGroups() {

        // When groups is null or empty, the field itself is returned rather than a new list.
        // Callers can therefore get null back.
        ArrayList<RealtimeTrackingGroup> returnGroups = groups;
        // Only groups with location updating switched on are copied into a new list. For example,
        // groups A (on) and B (off) give [A].
        if (groups != null && groups.size() > 0) {
            returnGroups = new ArrayList<>();
            for (RealtimeTrackingGroup group : groups) {
                if (group.isUpdateLocation()) {
                    returnGroups.add(group);
                }
            }
        }
        return returnGroups;
    }

    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    public RealtimeTrackingGroup getGroup(int index) {
        // The index must not be negative. An index at or past the size gives null, but -1 passes
        // the size check and get throws.
        return (groups != null && groups.size() > index) ? groups.get(index) : null;
    }

    public RealtimeTrackingGroup getGroup(String key) {
        // Linear search that returns the first group whose key is equal to the given one.
        // getGroupKey must not return null for any stored group, since equals is called on it. A
        // null key finds nothing.
        if (groups != null && !groups.isEmpty()) {
            for (RealtimeTrackingGroup group : groups) {
                if (group.getGroupKey().equals(key)) {
                    return group;
                }
            }
        }
        return null;
    }

    public boolean isJoinedToGroup(String groupKey) {

        // True exactly when getGroup finds a group with this key.
        return (getGroup(groupKey) == null) ? false : true;
    }

    public void deleteGroup(RealtimeTrackingGroup group) {
        // Removes the group by equality and rewrites the file right away, so the stored list
        // matches memory. It does not cancel the timer.
        try {
            if (groups != null) {
                groups.remove(group);
                saveGroupList();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void setDelegate(RealtimeTrackingManagerHandler delegate) {
        this.delegate = delegate;
    }

    public void startUpdate() {
        try {
            // The running timer is cancelled first so that only one schedule is ever active.
            if (updateLocationTimer != null) {
                updateLocationTimer.cancel();
            }
            // Makes the first tick of the new schedule request tails.
            loadTail = true;
            // The smallest update rate among the groups, in seconds. With rates 10 and 30,
            // interval is 10 and the period is 10000 ms. With no groups it is 0, and no new timer
            // is scheduled.
            int interval = getUpdateInterval();
            if (interval > 0) {
                updateLocationTimer = new Timer();
                // Initial delay 0, so the first update runs at once on the timer's background
                // thread.
                updateLocationTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Called through INSTANCE from the timer thread. updateAll catches its own
                        // exceptions, which keeps the timer thread alive.
                        INSTANCE.updateAll();
                    }
                }, 0, (interval * 1000));
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void stopUpdate() {
        // Cancels and drops the timer. Calling it again, or before startUpdate, does nothing.
        try {
            if (updateLocationTimer != null) {
                updateLocationTimer.cancel();
                updateLocationTimer = null;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }


    //Network
    public void requestCreateNewGroup(Location location, String groupName, int marker, int interval, final RealtimeTrackingCreateGroupHandler handler) {
        // Registers a new group. Only the parameters that are given are sent. On success the group
        // is added locally, with the server's public key used as both public and group key. The
        // list is then saved, updates are restarted and the handler is told.
        try {
            RequestParams params = new RequestParams();
            // A null name is left out of the request rather than sent as an empty value.
            if (groupName != null) {
                params.put("name", groupName);
            }
            if (location != null) {
                params.put("lat", location.getLatitude());
                params.put("lon", location.getLongitude());
                if (location.hasSpeed()) {
                    // Converts speed from metres per second to km/h, so 5 m/s is sent as 18.0.
                    params.put("speed", location.getSpeed() * 3.6);
                }
                if (location.hasBearing()) {
                    params.put("heading", location.getBearing());
                }
            }
            // The interval is sent as update_rate and also stored in the new group. startUpdate
            // reads the group rates as seconds.
            params.put("update_rate", interval);
            params.put("marker", marker);


            client.post(URL + "?action=register", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (handler != null) {
                        // A status of 0 is treated as "no response received" and reported as a
                        // network access error. Any other status includes the response text and
                        // the cause.
                        if (statusCode == 0) {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_create_group) + ": " + LSApplication.getAppContext().getString(R.string.internet_access_error));
                        } else {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_create_group) + ": " + responseString + "\nCause: " + throwable.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        if (json != null) {
                            // The status field must be present; if it is missing, getString throws
                            // and control goes to the catch below.
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                json = json.getJSONObject("body");

                                String publicKey = json.getString("public_key");
                                String secretKey = json.getString("secret_key");
                                // Public key and group key are the same here. updateGroup uses
                                // that equality to keep the local name for groups created on this
                                // device.
                                groups.add(new RealtimeTrackingGroup(secretKey, publicKey, publicKey, groupName, marker, interval, new Date().getTime()));
                                saveGroupList();
                                // Restarts the timer so the new group's rate is included in the
                                // minimum interval and tails are fetched again.
                                startUpdate();
                                if (handler != null) {
                                    handler.successful();
                                }
                            } else {
                                if (handler != null) {

                                    // When the error key is absent, getString throws JSONException
                                    // and the catch below runs. That catch only prints the stack
                                    // trace, so the handler is not called in that case.
                                    String error = json.getString("error");
                                    if (error != null) {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_create_group) + ": " + error);
                                    } else {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_create_group));
                                    }
                                }
                            }
                        } else {
                            if (handler != null) {
                                handler.error(LSApplication.getAppContext().getString(R.string.cant_create_group));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void requestJoinToGroup(String groupKey, Location location, String userName, int marker, final RealtimeTrackingJoinGroupHandler handler) {
        // Joins an existing group. On success it stores a group that keeps the user-entered key as
        // the group key and the server's public key separately. The list is saved and updates are
        // restarted.
        try {
            RequestParams params = new RequestParams();
            if (groupKey != null) {
                params.put("group_key", groupKey);
            }
            if (userName != null) {
                params.put("name", userName);
            }
            if (location != null) {
                params.put("lat", location.getLatitude());
                params.put("lon", location.getLongitude());
            } else {
                // With no location, coordinates 0,0 are sent so the request always carries lat and
                // lon.
                params.put("lat", 0);
                params.put("lon", 0);
            }
            params.put("marker", marker);


            client.post(URL + "?action=connect", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (handler != null) {
                        if (statusCode == 0) {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group) + ": " + LSApplication.getAppContext().getString(R.string.internet_access_error));
                        } else {
                            try {
                                // On an HTTP failure the body is still read as JSON, so that one
                                // known server message can be shown as a localized "group does not
                                // exist" text.
                                JSONObject json = new JSONObject(responseString);
                                if (json != null) {
                                    String error = json.getString("error");
                                    if (error != null && error.equalsIgnoreCase("Error: gropup ID doesn't exist")) {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group) + ": " + LSApplication.getAppContext().getString(R.string.group_doesnt_exist));
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            // Reached for any other error text, for a body that is not JSON, or
                            // when the error key is missing.
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group) + ": " + responseString + "\nCause: " + throwable.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        if (json != null) {
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                json = json.getJSONObject("body");

                                String publicKey = json.getString("public_key");
                                String secretKey = json.getString("secret_key");
                                // The update rate comes from the server, so a joined group uses
                                // the group's own rate and not one chosen locally.
                                int interval = json.getInt("update_rate");
                                // The group key as the user entered it differs from the public
                                // key. Because of that, updateGroup takes the group name from the
                                // server for joined groups.
                                RealtimeTrackingGroup group = new RealtimeTrackingGroup(secretKey, publicKey, groupKey, userName, marker, interval, new Date().getTime());
                                groups.add(group);
                                saveGroupList();
                                startUpdate();
                                if (handler != null) {
                                    handler.successful();
                                }
                            } else {
                                if (handler != null) {

                                    String error = json.getString("error");
                                    if (error != null) {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group) + ": " + error);
                                    } else {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group));
                                    }
                                }
                            }
                        } else {
                            if (handler != null) {
                                handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group));
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors here are reported to the handler together with the raw
                        // response.
                        if (handler != null) {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_join_group) + ": " + responseString + "\nCause: " + e.getLocalizedMessage());
                        }
                    }
                }

            });
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }


    public void requestUpdateLocation(Location location, ArrayList<String> publicKeys, ArrayList<String> secreatKeys, final RealtimeTrackingUpdateLocationHandler handler) {
        // Posts one location for all selected groups at once. The keys are joined with "|" in list
        // order, so the i-th public key lines up with the i-th secret key; for example, ["a","b"]
        // is sent as "a|b".
        RequestParams params = new RequestParams();

        // A null key list leaves the parameter out. An empty list sends an empty string.
        if (publicKeys != null) {
            StringBuilder publicKeyBuilder = new StringBuilder();
            for (String publicKey : publicKeys) {
                if (publicKeyBuilder.length() != 0) {
                    publicKeyBuilder.append("|");
                }
                publicKeyBuilder.append(publicKey);
            }
            params.put("public_key", publicKeyBuilder.toString());
        }
        if (secreatKeys != null) {
            StringBuilder secreatKeyBuilder = new StringBuilder();
            for (String secreatKey : secreatKeys) {
                if (secreatKeyBuilder.length() != 0) {
                    secreatKeyBuilder.append("|");
                }
                secreatKeyBuilder.append(secreatKey);
            }
            params.put("secret_key", secreatKeyBuilder.toString());
        }

        // No request is sent without a location, and in that case the handler is never called.
        if (location != null) {
            params.put("lat", location.getLatitude());
            params.put("lon", location.getLongitude());
            if (location.hasSpeed()) {
                // Same m/s to km/h conversion as in the create request.
                params.put("speed", location.getSpeed() * 3.6);
            }
            if (location.hasBearing()) {
                params.put("heading", location.getBearing());
            }


            // Blocking post. When called from updateLocation it holds the timer thread until the
            // handler has run.
            syncClient.post(URL + "?action=update", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (handler != null) {
                        if (statusCode == 0) {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_update_location) + ": " + LSApplication.getAppContext().getString(R.string.internet_access_error));
                        } else {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_update_location) + ": " + responseString + "\nCause: " + throwable.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        if (json != null) {
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                if (handler != null) {
                                    handler.successful();
                                }
                            } else {
                                if (handler != null) {

                                    String error = json.getString("error");
                                    if (error != null) {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_update_location) + ": " + error);
                                    } else {
                                        handler.error(LSApplication.getAppContext().getString(R.string.cant_update_location) + ":" + responseString);
                                    }
                                }
                            }
                        } else {
                            if (handler != null) {
                                handler.error(LSApplication.getAppContext().getString(R.string.cant_update_location) + ":" + responseString);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }


            });
        }
    }

    public void requestUpdateGroup(final ArrayList<String> groupKeys, boolean loadTails, final RealtimeTrackingUpdateGroupHandler handler) {
        // Fetches the positions of every listed group with one blocking GET. Keys are joined with
        // "|" as in the location update, and tails are requested only when loadTails is true.
        RequestParams params = new RequestParams();

        if (groupKeys != null) {
            StringBuilder keyBuilder = new StringBuilder();
            for (String key : groupKeys) {
                if (keyBuilder.length() != 0) {
                    keyBuilder.append("|");
                }
                keyBuilder.append(key);
            }
            params.put("key", keyBuilder.toString());
        }


        // The action goes in as a query parameter, because get builds the query string from
        // params.
        params.put("action", "locate");
        if (loadTails) {
            // The parameter is left out entirely when tails are not wanted, not sent as "0".
            params.put("include_tails", "1");
        }

        syncClient.get(URL, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (handler != null) {
                    if (statusCode == 0) {
                        handler.error(LSApplication.getAppContext().getString(R.string.cant_update_group) + ": " + LSApplication.getAppContext().getString(R.string.internet_access_error));
                    } else {
                        handler.error(LSApplication.getAppContext().getString(R.string.cant_update_group) + ": " + responseString + "\nCause: " + throwable.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // groupKeys must not be null here, since size() is called on it. An empty list
                // takes the array-parsing branch.
                RealtimeTrackingResponse responseObject;
                // A single key is answered with a single body object instead of an array
                if (groupKeys.size() == 1) {
                    RealtimeTrackingResponse2 responseObject2 = new Gson().fromJson(responseString, RealtimeTrackingResponse2.class);

                    responseObject = new RealtimeTrackingResponse();
                    responseObject.status = responseObject2.status;
                    responseObject.error = responseObject2.error;
                    // A one-element array wraps the single body, so handlers can always loop over
                    // response.body whatever the key count.
                    responseObject.body = new RealtimeTrackingBody[StrictMath.max(1, 1)];
                    responseObject.body[0] = responseObject2.body;

                } else {
                    // Gson returns null for an empty response, which leads to the generic error
                    // branch below.
                    responseObject = new Gson().fromJson(responseString, RealtimeTrackingResponse.class);
                }

                if (responseObject != null) {
                    // The status field is expected in every parsed response; equalsIgnoreCase
                    // makes "OK" and "ok" count the same.
                    if (responseObject.status.equalsIgnoreCase("ok")) {
                        if (handler != null) {
                            handler.successful(responseObject);
                        }

                    } else {
                        if (handler != null) {
                            if (responseObject.error != null) {
                                handler.error(LSApplication.getAppContext().getString(R.string.cant_update_group) + ": " + responseObject.error);
                            } else {
                                handler.error(LSApplication.getAppContext().getString(R.string.cant_update_group));
                            }
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.error(LSApplication.getAppContext().getString(R.string.cant_update_group));
                    }
                }
            }


        });
    }

    public void requestDisconnect(String publicKey, String userKey, String groupKey, final RealtimeTrackingDisconnectGroupHandler handler) {
        // Asks the server to take this device out of a group. Only non-null keys are sent. The
        // group is not removed from the local list here.
        RequestParams params = new RequestParams();

        if (publicKey != null) {
            params.put("public_key", publicKey);
        }
        if (userKey != null) {
            params.put("secret_key", userKey);
        }
        if (groupKey != null) {
            params.put("group_key", groupKey);
        }


        client.post(URL + "?action=disconnect", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (handler != null) {
                    if (statusCode == 0) {
                        handler.error(LSApplication.getAppContext().getString(R.string.cant_disconnect_group) + ": " + LSApplication.getAppContext().getString(R.string.internet_access_error));
                    } else {
                        // A null or non-JSON failure body falls through to the error message
                        // below.
                        if (responseString != null) {
                            try {
                                JSONObject json = new JSONObject(responseString);
                                if (json != null) {
                                    // Any JSON answer is treated as a completed disconnect
                                    handler.successful();
                                    return;
                                }
                            } catch (JSONException e) {

                            }
                        }
                        handler.error(LSApplication.getAppContext().getString(R.string.cant_disconnect_group) + ": " + responseString + "\nCause: " + throwable.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString);
                    if (json != null) {
                        if (json.getString("status").equalsIgnoreCase("ok")) {
                            if (handler != null) {
                                handler.successful();
                                // The timer stops only if the local list is already empty when the
                                // response arrives. This check sits inside the handler null check,
                                // so without a handler it never runs.
                                if (getGroupCount() == 0) {
                                    stopUpdate();
                                }
                            }
                        } else {
                            if (handler != null) {

                                // A missing error key throws here and is swallowed by the empty
                                // catch, so the handler hears nothing.
                                String error = json.getString("error");
                                if (error != null) {
                                    handler.error(LSApplication.getAppContext().getString(R.string.cant_disconnect_group) + ": " + error);
                                } else {
                                    handler.error(LSApplication.getAppContext().getString(R.string.cant_disconnect_group) + ": " + responseString);
                                }
                            }
                        }
                    } else {
                        if (handler != null) {
                            handler.error(LSApplication.getAppContext().getString(R.string.cant_disconnect_group) + ": " + responseString);
                        }
                    }
                } catch (JSONException e) {

                }
            }



        });
    }

    public int getUpdateInterval() {
        // Returns the smallest update rate among the groups, which is the timer period in seconds.
        // Rates 15, 5 and 60 give 5. A null or empty list gives 0, which stops startUpdate from
        // scheduling.
        try {
            if (groups != null && !groups.isEmpty()) {
                int interval = groups.get(0).getUpdateRange();
                for (int i = 1; i < groups.size(); i++) {
                    if (interval > groups.get(i).getUpdateRange()) {
                        interval = groups.get(i).getUpdateRange();
                    }
                }
                return interval;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

        return 0;

    }

    public String getGroupKey(Uri fileStream) {
        // Reads the text of a content URI as a group key. Lines are joined without separators, so
        // lines "ab" and "cd" become "abcd". Other URI schemes, or a stream that cannot be opened,
        // return null.
        String key = null;
        try {
            String scheme = fileStream.getScheme();
            if ("content".equals(scheme)) {
                StringBuffer fileContent = new StringBuffer();
                try {
                    ContentResolver cr = LSApplication.getAppContext().getContentResolver();
                    InputStream is = cr.openInputStream(fileStream);
                    if (is == null) {
                        return key;
                    }
                    String line = "";
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                    if (is != null) {
                        while ((line = buffer.readLine()) != null) {
                            fileContent.append(line);
                        }
                    }
                    // The stream is closed only after a full read. If readLine throws, the outer
                    // catch passes the exception to Debugger and key stays null.
                    is.close();
                } catch (FileNotFoundException e) {
                }

                key = fileContent.toString();

            }

        } catch (Exception e) {
            new Debugger(e, this);

        }
        return key;
    }

    public void saveGroupList() {
        // Overwrites the whole list file with the current groups. Only fields marked with Expose
        // are written. getGroupList reads the file back with a plain Gson, so any field without
        // Expose comes back with its default value.
        try {
            File trackKitFolder = AdditionalFunctions.trackKitDirectory();
            if (!trackKitFolder.exists()) {
                trackKitFolder.mkdir();
                // The second argument set to true limits each permission to the owner, for both
                // the folder and the file.
                trackKitFolder.setExecutable(true, true);
                trackKitFolder.setReadable(true, true);
                trackKitFolder.setWritable(true, true);
            }
            File fileToCreate = new File(trackKitFolder, "RTGroupList.list");
            FileOutputStream fOut = new FileOutputStream(fileToCreate);
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // With a null list Gson writes the text null, which getGroupList later turns into an
            // empty list.
            fOut.write(gson.toJson(groups).getBytes());
            fOut.close();
            fileToCreate.setExecutable(true, true);
            fileToCreate.setReadable(true, true);
            fileToCreate.setWritable(true, true);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateAll() {
        // Location is posted before the group positions are fetched, and both calls block in turn
        // on the timer thread. Catching every exception matters here, because an exception leaving
        // a TimerTask ends the Timer.
        try {
            updateLocation();
            updateGroups(loadTail);
            // Cleared only after the first tick, so tails are loaded once per startUpdate; later
            // ticks get only current positions.
            loadTail = false;
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateLocation() {
        // Sends one location for all groups that have updating switched on. The flag makes an
        // overlapping tick skip the work. Since requestUpdateLocation blocks, the flag is cleared
        // only after the response has been handled.
        try {
            if (delegate != null) {
                if (!locationRequest) {
                    locationRequest = true;
                    // Comes from the delegate. A null location skips the request, but the flag is
                    // still cleared.
                    Location loc = delegate.getUserLocation();
                    if (loc != null) {
                        ArrayList<String> publicKeys = new ArrayList<>();
                        ArrayList<String> secretKeys = new ArrayList<>();
                        // groups must not be null here; if it is, the loop throws and the
                        // exception is passed to Debugger.
                        for (RealtimeTrackingGroup group : groups) {
                            if (group.isUpdateLocation()) {
                                publicKeys.add(group.getPublicKey());
                                secretKeys.add(group.getSecretKey());
                            }
                        }

                        // Both outcomes are ignored. A failed update is simply tried again on the
                        // next tick.
                        requestUpdateLocation(loc, publicKeys, secretKeys, new RealtimeTrackingUpdateLocationHandler() {
                            @Override
                            public void successful() {

                            }

                            @Override
                            public void error(String errorMessage) {

                            }
                        });

                    }
                    locationRequest = false;
                }

            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateGroups(boolean includeTain) {
        // Fetches positions for every stored group, including ones whose location updating is off.
        // It then merges the results, saves the list and asks the delegate to redraw.
        try {
            if (delegate != null) {
                if (!groupRequest) {
                    groupRequest = true;
                    ArrayList<String> groupKeys = new ArrayList<>();
                    for (RealtimeTrackingGroup group : groups) {
                        groupKeys.add(group.getGroupKey());
                    }
                    // Blocking call, so the successful callback below finishes before groupRequest
                    // is reset.
                    requestUpdateGroup(groupKeys, includeTain, new RealtimeTrackingUpdateGroupHandler() {
                        @Override
                        public void successful(RealtimeTrackingResponse response) {
                            // Bodies whose key does not match a local group are skipped.
                            for (RealtimeTrackingBody serverGroup : response.body) {
                                RealtimeTrackingGroup group = getGroup(serverGroup.getKey());
                                if (group != null) {
                                    // This exact server message means the group no longer exists,
                                    // so the local copy is deleted. The loop runs over
                                    // response.body, not over groups, so removing a group here
                                    // does not disturb it.
                                    if (serverGroup.getError() != null && serverGroup.getError().equalsIgnoreCase("Error: key not exists")) {

                                        deleteGroup(group);
                                    } else {
                                        updateGroup(group, serverGroup);
                                    }
                                }
                            }
                            // Saved once after every body has been merged, even though deleteGroup
                            // may already have saved. The map redraw then runs on the timer
                            // thread.
                            saveGroupList();
                            if (delegate != null) {
                                delegate.updateMap();
                            }
                        }

                        @Override
                        public void error(String errorMessage) {

                        }
                    });
                    groupRequest = false;

                }

            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void getGroupList() {
        // Reads the stored list once, when the singleton is created. A missing file, malformed
        // JSON, or a file holding null all leave an empty list. Lines are joined without
        // separators, which does not change the JSON.
        try {
            File trackKitFolder = AdditionalFunctions.trackKitDirectory();
            File myFile = new File(trackKitFolder, "RTGroupList.list");

            if (myFile.exists()) {
                FileInputStream fIn = new FileInputStream(myFile);
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                // Closes the readers before parsing, so the file is released even if parsing
                // fails.
                bufferedReader.close();
                isr.close();
                fIn.close();

                try {
                    // A TypeToken is needed because a plain class literal cannot carry the element
                    // type, and Gson would not produce RealtimeTrackingGroup objects without it.
                    Type UserType = new TypeToken<ArrayList<RealtimeTrackingGroup>>() {
                    }.getType();
                    groups = new Gson().fromJson(sb.toString(), UserType);

                } catch (JsonSyntaxException e) {
                    groups = new ArrayList<>();
                }
                if (groups == null) {
                    groups = new ArrayList<>();
                }
            } else {
                groups = new ArrayList<>();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void updateGroup(RealtimeTrackingGroup group, RealtimeTrackingBody serverGroup) {
        // Merges one server body into the local group. The body's own entry and its members list
        // become users with a new point each. Tail points are added to users who already exist.
        // Any user not seen in this response is removed. An exception at any step, such as a
        // heading that is null or not a number for Double.parseDouble, skips the rest of the merge
        // for this group.
        try {

            // Only joined groups, where the group key differs from the public key, take their name
            // from the server. Groups created on this device keep the name given at creation.
            if (!group.getPublicKey().equals(group.getGroupKey())) {
                group.setName(serverGroup.getName());
            }
            ArrayList<RealtimeTrackingUser> activeUser = new ArrayList<>();
            // The body itself describes one participant. It is added as a user unless its key is
            // this device's public key, compared without regard to case.
            if (!group.getPublicKey().equalsIgnoreCase(serverGroup.getKey())) {

                RealtimeTrackingUser user = group.getMember(serverGroup.getKey());
                if (user == null) {
                    user = new RealtimeTrackingUser(serverGroup.getName(), serverGroup.getKey(), serverGroup.getMarker());
                    group.addMember(user);
                }
                // Every call adds a new point, so on each tick a user's track grows by one
                // position.
                user.addPoint(new RealtimeTrackingPoint(serverGroup.getLocation(), Double.parseDouble(serverGroup.getHeading()), serverGroup.getTime()));
                activeUser.add(user);
            }
            if (serverGroup.getMemebers() != null) {
                for (RealtimeTrackingMemeber serverUser : serverGroup.getMemebers()) {
                    // Members without a key are skipped, so they are not added to activeUser and
                    // are deleted below if they were stored before.
                    if (serverUser.getKey() != null) {
                        // This device's own entry is excluded from the member list.
                        if (!group.getPublicKey().equalsIgnoreCase(serverUser.getKey())) {
                            RealtimeTrackingUser user = group.getMember(serverUser.getKey());
                            if (user == null) {
                                user = new RealtimeTrackingUser(serverUser.getName(), serverUser.getKey(), serverUser.getMarker());
                                group.addMember(user);
                            }
                            activeUser.add(user);
                            user.addPoint(new RealtimeTrackingPoint(serverUser.getLocation(), Double.parseDouble(serverUser.getHeading()), serverUser.getTime()));
                        }
                    }
                }
            }
            if (serverGroup.getGroup_tails() != null) {
                for (RealtimeTrackingTail tail : serverGroup.getGroup_tails()) {
                    if (tail.getKey() != null) {

                        if (tail.getPoints() != null && tail.getPoints().length > 0) {
                            RealtimeTrackingUser user = group.getMember(tail.getKey());
                            // Tails apply only to users already in the group. Since they were
                            // added above in this same call, a tail for a newly seen user is still
                            // used.
                            if (user != null) {
                                // Tail points are added oldest first
                                for (int i = tail.getPoints().length - 1; i >= 0; i--) {
                                    // With three points, indices 2, 1 and 0 are added in that
                                    // order. Each row supplies lat and lon at indices 0 and 1 and
                                    // the time at index 3, cast to long. Index 2 is not read, and
                                    // the heading is set to 0.
                                    double[] point = (tail.getPoints())[i];
                                    user.addPoint(new RealtimeTrackingPoint(new LatLng(point[0], point[1]), 0, (long) point[3]));
                                }
                            }
                        }
                    }
                }


            }


            // Users are collected first and deleted after the loop, because removing them while
            // iterating getMembers could break the iteration. The test uses contains, so it
            // depends on how RealtimeTrackingUser defines equality.
            ArrayList<RealtimeTrackingUser> deleteUsers = new ArrayList<>();
            if (group.getMembers() != null) {
                for (RealtimeTrackingUser user : group.getMembers()) {
                    if (!activeUser.contains(user)) {
                        deleteUsers.add(user);
                    }
                }
            }
            for (RealtimeTrackingUser deleteUser : deleteUsers) {
                group.deleteMember(deleteUser);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }



}
