/*
 * Holds one tracking group's keys, display settings and member list, and works out which members
 * count as active. Members are added, looked up by key and removed through the group, and each
 * member carries its own last reported point. A member is active when that point's timestamp falls
 * inside a window from activityInterval, and the window widens as updateRange grows. Fields marked
 * @Expose are the ones a Gson instance built to honour that annotation will read and write.
 */
package com.fenrebex.trackkit.realtimetracking.group;

import com.google.gson.annotations.Expose;
import com.fenrebex.trackkit.debug.Debugger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class RealtimeTrackingGroup {

    @Expose
    private String secretKey = null;

    @Expose
    private String publicKey = null;

    @Expose
    private String groupKey = null;

    @Expose
    private String name = null;

    @Expose
    private boolean visible = true;

    @Expose
    private int marker = 0;

    /**
     * Read as seconds by activityInterval, which multiplies it by 3 and by 1000 to get
     * milliseconds; the constructor replaces the default of 1.
     */
    @Expose
    private int updateRange = 1;

    /**
     * Stays null until the first addMember, so every reader checks for null, and getMembers and
     * getActiveMembers can hand that null back.
     */
    @Expose
    private ArrayList<RealtimeTrackingUser> members = null;

    @Expose
    private boolean show = true;

    @Expose
    private boolean updateLocation = true;

    @Expose
    private long connectedDate = 0;

    public RealtimeTrackingGroup(String secretKey, String publicKey, String groupKey, String name, int marker, int updateRange, long connectedDate) {
        this.secretKey = secretKey;
        this.publicKey = publicKey;
        this.groupKey = groupKey;
        this.name = name;
        this.marker = marker;
        this.updateRange = updateRange;
        this.connectedDate = connectedDate;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getUpdateRange() {
        return updateRange;
    }

    public void setUpdateRange(int updateRange) {
        this.updateRange = updateRange;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    /**
     * Creates the list on first use; there is no duplicate check, so the same member or another
     * with an equal key can be added twice.
     */
    public void addMember(RealtimeTrackingUser member) {
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(member);
    }

    /**
     * Returns 0 both when no member was ever added and when an exception is caught and logged
     * through Debugger.
     */
    public int getMembersCount() {
        try {
            if (members != null) {
                return members.size();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return 0;
    }

    /**
     * RealtimeTrackingUser does not override equals, so remove matches only this very instance,
     * and only its first occurrence; a null list makes this a no-op.
     */
    public void deleteMember(RealtimeTrackingUser member) {
        try {
            if (members != null) {
                members.remove(member);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Counts members whose last point is no older than activityInterval(); members with no point
     * yet never count. Example: updateRange 600 gives a 1,800,000 ms window, so a point 20 minutes
     * old counts and one 40 minutes old does not.
     */
    public int getActiveMembersCount() {
        try {
            if (members != null && members.size() > 0) {
                int counter = 0;
                // Point dates are compared with this epoch-millisecond clock, so they must be
                // epoch milliseconds too.
                long currentDate = new Date().getTime();
                long interval = activityInterval();
                for (RealtimeTrackingUser member : members) {
                    RealtimeTrackingPoint lastPoint = member.getLastPoint();
                    if (lastPoint != null) {
                        if (currentDate - lastPoint.getDate() <= interval) {
                            counter++;
                        }
                    }
                }
                return counter;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return 0;
    }

    /**
     * Linear scan returning the first member whose key equals the argument, or null; every
     * member's key must be non-null, since equals is called on it.
     */
    public RealtimeTrackingUser getMember(String key) {
        if (members != null && !members.isEmpty()) {
            for (RealtimeTrackingUser member : members) {
                if (member.getKey().equals(key)) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, or null, so changes made by the caller alter the group.
     */
    public ArrayList<RealtimeTrackingUser> getMembers() {
        return members;
    }

    public ArrayList<RealtimeTrackingUser> getActiveMembers() {
        // Starts as the member list itself, so a null or empty group returns that same null or
        // empty list rather than a fresh one; only a non-empty group yields a new filtered list.
        ArrayList<RealtimeTrackingUser> activeMembers = members;
        if (members != null && members.size() > 0) {
            activeMembers = new ArrayList<>();
            long currentDate = new Date().getTime();
            long interval = activityInterval();
            for (RealtimeTrackingUser member : members) {
                RealtimeTrackingPoint lastPoint = member.getLastPoint();
                if (lastPoint != null) {
                    if (currentDate - lastPoint.getDate() <= interval) {
                        activeMembers.add(member);
                    }
                }
            }
        }
        return activeMembers;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isUpdateLocation() {
        return updateLocation;
    }

    public void setUpdateLocation(boolean updateLocation) {
        this.updateLocation = updateLocation;
    }

    public long getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(long connectedDate) {
        this.connectedDate = connectedDate;
    }

    /**
     * Returns the larger of 15 minutes and three update periods. Example: updateRange 1 gives
     * 3,000 ms, so 900,000 ms wins; updateRange 400 gives 1,200,000 ms, which wins.
     */
    private long activityInterval() {
        try {
            //15 min
            long defaultInterval = 1000 * 60 * 15;
            // The 3L literal makes the product long, so a large updateRange cannot overflow int
            // arithmetic.
            long interval = 3L * updateRange * 1000;
            if (interval > defaultInterval) {
                return interval;
            } else {
                return defaultInterval;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        //15 min
        return 1000 * 60 * 15;
    }

}
