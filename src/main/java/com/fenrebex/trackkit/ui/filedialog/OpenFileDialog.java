/*
 * Lets the user browse directories and pick one file whose name matches a regular expression. Each
 * show() lists the visible subdirectories of currentDir, then its matching files, in one
 * AlertDialog. Tapping a directory moves currentDir there and calls show() again, while tapping a
 * file reports its absolute path. The entries and names lists are filled in step, so an item's
 * position finds its File. The filter and listener are read when the list is built or tapped, so
 * set them before show().
 */
package com.fenrebex.trackkit.ui.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.fenrebex.trackkit.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File picker. It starts on the external storage root and lists the subdirectories of the current
 * directory, ".." leading up, then the files whose names match the filter. Tapping a directory
 * opens it; tapping a file hands its absolute path to the listener on the main thread.
 */
public class OpenFileDialog {

    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);
    }

    private Activity activity;
    private File currentDir;
    /**
     * With the default, every file name matches, so without setFilter all files are listed.
     */
    private String filter = ".*";
    private OpenDialogListener listener;

    public OpenFileDialog(Activity activity) {
        this.activity = activity;
        currentDir = Environment.getExternalStorageDirectory();
    }

    /**
     * @param regex matched against whole file names, e.g. ".*\\.gpx"
     */
    public void setFilter(String regex) {
        filter = regex;
    }

    public void setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final ArrayList<File> entries = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // The root has no parent and so no ".." entry.
        if (currentDir.getParentFile() != null) {
            entries.add(currentDir.getParentFile());
            names.add("..");
        }
        File[] dirs = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        File[] files = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // With the filter ".*\\.gpx", "a.gpx" is listed but "a.gpx.bak" is not, because
                // the whole name must fit.
                return file.isFile() && file.getName().matches(filter);
            }
        });
        // Directories come before files. A null array, from a directory that can't be read, is
        // skipped, leaving only "..".
        for (File[] list : new File[][]{dirs, files}) {
            if (list != null) {
                Arrays.sort(list);
                for (File file : list) {
                    entries.add(file);
                    // The trailing slash marks directories in the list; ".." is added without one.
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = entries.get(which);
                        // ".." is a directory too, so going up takes this branch.
                        if (file.isDirectory()) {
                            currentDir = file;
                            show();
                        } else if (listener != null) {
                            listener.OnSelectedFile(file.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
