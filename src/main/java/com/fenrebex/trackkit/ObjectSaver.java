/*
 * Persists objects as Gson JSON, one file per key named key plus ".json", in a temp folder under
 * the trackkit directory. saveObject writes the file, the two loadObject overloads read it back
 * through either a Class or a TypeToken, and clearValue deletes it. Each of them resolves the
 * folder through getTempDir, which creates it on first use. Exceptions never reach the caller;
 * they become false, null or true return values. Save-side IOExceptions and load-side JSON syntax
 * errors are dropped silently, and most other exceptions are handed to Debugger.
 */
package com.fenrebex.trackkit;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * A single-value enum acting as a process-wide singleton; it holds no state, so calls need no
 * particular order.
 */
public enum ObjectSaver {
    INSTANCE;

    /**
     * Saves specified value to file on disk
     * @param object object we want and save
     * @param filePath json file name
     * @return saved successfully
     */
    public boolean saveObject(Object object, String filePath){
        try {
            // A null object returns false without touching the disk.
            if (object != null) {
                File tempDir = getTempDir();
                if (tempDir != null) {
                    // An existing file with the same name is overwritten, because FileOutputStream
                    // truncates by default.
                    File saveFile = new File(tempDir, filePath + ".json");
                    try (FileOutputStream fOut = new FileOutputStream(saveFile)) {
                        Gson gson = new Gson();
                        // getBytes encodes with the platform default charset, the same one
                        // loadObject's FileReader uses to decode.
                        fOut.write(gson.toJson(object).getBytes());
                        fOut.close();
                    }

                    // Reached only after the stream is closed, so true means both the write and
                    // the close succeeded.
                    return true;
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
            // IOException was caught silently above; any other failure, such as a Gson
            // serialization error, goes to Debugger, and the method returns false.
            new Debugger(e, this);
        }
        return false;
    }
    /**
     * Returns null when the temp folder or key.json is absent, when the JSON is malformed, or on
     * any other error; otherwise Gson maps the file onto obj.
     */
    public <T> T loadObject(String key, Class<T> obj){
        try {
            File tempDir = getTempDir();
            if (tempDir != null) {

                File updateJson = new File(tempDir, key + ".json");
                if (updateJson.exists()) {
                    try (FileReader fr = new FileReader(updateJson)) {
                        JsonReader jsonReader = new JsonReader(fr);
                        Gson gson = new Gson();
                        T parseObject = gson.fromJson(jsonReader, obj);
                        fr.close();

                        return parseObject;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return null;
    }

    /**
     * Variant for generic targets such as a list of items, where a Class would lose the type
     * arguments; the TypeToken carries the full Type to Gson.
     */
    public <T> T loadObject(String key, TypeToken<T> typeToken){
        try {
            File tempDir = getTempDir();
            if (tempDir != null) {

                File updateJson = new File(tempDir, key + ".json");
                if (updateJson.exists()) {
                    try (FileReader fr = new FileReader(updateJson)) {
                        JsonReader jsonReader = new JsonReader(fr);
                        Gson gson = new Gson();
                        T parseObject = gson.fromJson(jsonReader, typeToken.getType());
                        fr.close();
                        return parseObject;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return null;
    }
    /**
     * Removes specified value from storage
     * @param key value key
     * @return removed success
     */
    public boolean clearValue(String key){
        try {
            File tempDir = getTempDir();
            if (tempDir != null) {
                File updateJson = new File(tempDir, key + ".json");
                if (updateJson.exists()) {
                    return updateJson.delete();
                }
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        // Returns true both when no file exists for the key and after an exception passed to
        // Debugger; false comes only from a failed delete.
        return true;
    }

    /**
     * Resolves a temp subfolder of AdditionalFunctions.trackKitDirectory(). On first use it
     * creates any missing parent folders and grants read, write and execute to all users, not only
     * the owner. Any exception yields null, which callers treat as nothing to save, load or clear.
     */
    private File getTempDir() {
        File tempDir = null;
        try{
            tempDir = new File(AdditionalFunctions.trackKitDirectory(), "temp");
            if (!tempDir.exists()){
                tempDir.mkdirs();
                tempDir.setExecutable(true, false);
                tempDir.setReadable(true, false);
                tempDir.setWritable(true, false);
            }
        } catch (Exception e){
            new Debugger(e, this);
            tempDir = null;
        }
        return tempDir;
    }
}
