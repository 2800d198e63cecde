package com.fenrebex.trackkit.options;

import android.content.SharedPreferences;

import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;

/**
 * Options Manager
 * It is responsible for maintaining and managing user preferences.
 * <p/>
 * The string PREFS_NAME should be unique for each stored preferences file
 */
public enum OptionsManager {
    /**
     * Enum singleton, so the constructor and its preference load run once, when INSTANCE is first
     * used.
     */
    INSTANCE;

    /**
     * Changing this name points at a different preferences file and leaves all previously stored
     * values behind.
     */
    private final String PREFS_NAME = "TrackKitPreferences";
    private SharedPreferences preferences = null;

    /**
     * List of preferences, stored under their names.
     */
    public enum PREFERENCES_VALUES {
        /**
         * Values are stored under the constant's name, not its position, so constants can be
         * reordered, but renaming one loses its stored value. The trailing numbers are only
         * ordinals.
         */
        SHOW_ZOOM_BUTTON, // 0
        AUTO_HIDE_ZOOM_BUTTON, // 1
        SHOW_COORDINATES, // 2
        LINE_WIDTH, // 3
        MAP_TYPE, // 4
        NAVIGATE_TO_LOCATION, // 5
        GROUP_FOTO_WAYPOINTS, // 6
        LABEL_AS_WAYPOINT, // 7
        RETINA_TILE, // 8
        DISABLE_AUTO_LOCK, // 9
        DISTANCE_UNIT, // 10
        ALTITUDE_UNIT, // 11
        SPEED_UNIT, // 12
        LINE_COLOR_TYPE, // 13
        LINE_SOLID_COLOR, // 14
        LINE_GRADIENT_COLOR, // 15
        INVERT_GRADIENT_COLOR, // 16
        HIDE_INACTIVE_USERS, // 17
        POINTS_ACCURACY, // 18
        RECORD_SENSORS, // 19
        ACCELEROMETER_SENSOR, // 20
        GYROSCOPE_SENSOR, // 21
        MAGNETIC_SENSOR, // 22
        PRESSURE_SENSOR, // 23
        TEMPERATURE_SENSOR, // 24
        HUMIDITY_SENSOR, // 25
        SENSOR_INTERVAL, // 26
        ZOOM_IN_CIRCLE_TOOL, // 27
        CLEAR_MEASUREMENT, // 28

        TRACK_INTERVAL, // 29
        JOINT_TRACK_TYPE, // 30
        MEASURE_LINE, // 31
        CANCELED_OLD_DATA_RESTORE // 32

    }

    OptionsManager() {
        // A failure here leaves preferences null, and every getter and setter retries the load
        // before use.
        try {
            loadPreferences();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * load preferences from the file
     */
    private void loadPreferences() {
        try {
            // Mode 0 keeps the file private to this app.
            preferences = LSApplication.getAppContext().getSharedPreferences(PREFS_NAME, 0);
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * get a boolean value from stored preferences
     *
     * @param key which value is being pulled.
     * @return boolean value of key or true if not found/error.
     */
    public boolean getBooleanValue(PREFERENCES_VALUES key) {
        // True is returned both for a missing key and on any error, including a load that failed
        // again and left preferences null.
        boolean returnValue = true;
        try {
            if (preferences == null)
                loadPreferences();
            returnValue = preferences.getBoolean(key.toString(), true);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return returnValue;
    }

    /**
     * get a boolean value from stored preferences
     *
     * @param key          which value is being pulled.
     * @param defaultValue default value if the preference is not set
     * @return boolean value of key, defaultValue if not found, or true on error.
     */
    public boolean getBooleanValue(PREFERENCES_VALUES key, boolean defaultValue) {
        // On error the result is true, not defaultValue.
        boolean returnValue = true;
        try {
            if (preferences == null)
                loadPreferences();
            returnValue = preferences.getBoolean(key.toString(), defaultValue);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return returnValue;
    }

    /**
     * set a boolean preference
     *
     * @param key   preference to set.
     * @param value new value.
     */
    public void setBooleanValue(PREFERENCES_VALUES key, boolean value) {
        try {
            if (preferences == null)
                loadPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key.toString(), value);
            // commit writes synchronously on the calling thread. Its success result is ignored,
            // and any exception is only reported.
            editor.commit();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * get an int value from stored preferences
     *
     * @param key which value is being pulled.
     * @return int value of key or 0 if not found/error.
     */
    public int getIntValue(PREFERENCES_VALUES key) {
        // 0 comes back for a missing key and on error, so neither can be told apart from a stored
        // 0.
        int returnValue = 0;
        try {
            if (preferences == null)
                loadPreferences();
            returnValue = preferences.getInt(key.toString(), 0);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return returnValue;
    }

    /**
     * get an int value from stored preferences
     *
     * @param key          which value is being pulled.
     * @param defaultValue default value if the value is not stored
     * @return int value of key, defaultValue if not found, or 0 on error.
     */
    public int getIntValue(PREFERENCES_VALUES key, int defaultValue) {
        // On error the result is 0, not defaultValue.
        int returnValue = 0;
        try {
            if (preferences == null)
                loadPreferences();
            returnValue = preferences.getInt(key.toString(), defaultValue);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return returnValue;
    }

    /**
     * set an int preference
     *
     * @param key   preference to set.
     * @param value new value.
     */
    public void setIntValue(PREFERENCES_VALUES key, int value) {
        try {
            if (preferences == null)
                loadPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key.toString(), value);
            // As with booleans, commit runs synchronously and its result is ignored.
            editor.commit();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

}
