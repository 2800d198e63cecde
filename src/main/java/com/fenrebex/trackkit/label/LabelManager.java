/*
 * Keeps the app's single in-memory list of labels and stores it as JSON in labels/labelList.llist
 * under the TrackKit directory. The enum singleton loads the file once, when INSTANCE is first
 * used. Methods that change the list then rewrite the whole file through saveLabelList. Every
 * method catches any exception and hands it to a Debugger instead of throwing, returning a
 * fallback (1, 0 or null) where a value is expected.
 */
package com.fenrebex.trackkit.label;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public enum LabelManager {
    INSTANCE;

    /**
     * Stays null if loading throws, and later calls then end in their catch fallbacks; otherwise
     * its order is file order followed by additions, which getNewLabelId relies on.
     */
    private ArrayList<Label> labels = null;

    LabelManager() {
        loadLabelList();
    }

    private void loadLabelList() {
        try {
            File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels");
            File file = new File(dir, "labelList.llist");
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bufferReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, which JSON ignores between tokens, so joining the
                // lines keeps the document parseable.
                while ((line = bufferReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferReader.close();
                isr.close();
                is.close();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Label objects instead of generic maps.
                Type listType = new TypeToken<ArrayList<Label>>(){}.getType();
                labels = new Gson().fromJson(sb.toString(), listType);
            } else {
                labels = new ArrayList<>();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public void saveLabelList() {
        try {
            File dir = new File(AdditionalFunctions.trackKitDirectory(), "labels");
            // mkdir creates only the last folder, so the TrackKit directory must already exist;
            // the permission calls open the folder to all users, not only the owner.
            if (!dir.exists()) {
                dir.mkdir();
                dir.setExecutable(true, false);
                dir.setReadable(true, false);
                dir.setWritable(true, false);
            }
            File file = new File(dir, "labelList.llist");
            FileOutputStream os = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset, the same one the InputStreamReader
                // in loadLabelList uses to read the file back.
                byte[] data = new Gson().toJson(labels).getBytes();
                os.write(data);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * This method return the id of the last label in the list incremented by 1,
     * or 1 if there are no labels.
     */
    public int getNewLabelId() {
        try {
            if (labels != null && labels.size() > 0) {
                // Based on the last element, not the largest id: ids 3, 7, 5 give 6.
                return labels.get(labels.size() - 1).getLabelId() + 1;
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return 1;
    }

    public ArrayList<Label> getLabels() {
        return labels;
    }

    public void addLabel(Label label) {
        try {
            // Each add saves the whole list at once; if labels is null the NullPointerException is
            // only logged.
            labels.add(label);
            saveLabelList();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public int getLabelsCount() {
        try {
            return labels.size();
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return 0;
    }

    /**
     * Delete label with passed index.
     * @param index - label index on labels array list.
     */
    public void deleteLabel(int index) {
        try {
            // Only the upper bound is checked; a negative index makes get throw, which the catch
            // then logs.
            if (labels.size() > index) {
                deleteLabel(labels.get(index));
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Delete passed label from labels array list.
     * @param label - label to delete.
     */
    public void deleteLabel(Label label) {
        try {
            // The label's own content is removed first, then its entry, and only then is the list
            // written.
            label.deleteContent();
            // remove(Object) matches by Label.equals and removes the first equal entry only.
            labels.remove(label);
            saveLabelList();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    /**
     * Delete passed labels from labels array list.
     * @param labelsCollection - labels to delete.
     */
    public void deleteLabels(ArrayList<Label> labelsCollection) {
        try {
            for (Label label: labelsCollection) {
                label.deleteContent();
            }
            // removeAll drops every entry equal to any label in the collection, duplicates
            // included.
            labels.removeAll(labelsCollection);
            saveLabelList();
        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    public Label getLabel(int position) {
        try {
            // An out-of-range position is logged and yields null instead of an exception.
            return labels.get(position);
        } catch (Exception e) {
            new Debugger(e, this);
        }
        return null;
    }

}
