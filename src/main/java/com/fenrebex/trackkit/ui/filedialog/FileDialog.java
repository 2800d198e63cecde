/*
 * Lets the user walk the directory tree one dialog at a time and pick a directory. Each show()
 * call builds a fresh AlertDialog for currentDir. Tapping an entry replaces currentDir and calls
 * show() again, so that field is the only state carried from one dialog to the next. Two lists
 * filled in step map each item position to the directory it opens, and OK reports currentDir to
 * the listener if one is set.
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
 * Directory picker. It starts on the external storage root and lists the subdirectories of the
 * current directory, ".." leading up. OK hands the current directory, as an absolute path, to the
 * listener on the main thread; it is enabled only when the directory is writable.
 */
public class FileDialog {

    public interface FileDialogListener {
        void onSelectedDirectory(String dirPath);
    }

    private Activity activity;
    private File currentDir;
    private FileDialogListener listener;

    public FileDialog(Activity activity) {
        this.activity = activity;
        currentDir = Environment.getExternalStorageDirectory();
    }

    public void setFileDialogListener(FileDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final ArrayList<File> dirs = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // The filesystem root has no parent, so it gets no ".." entry and its list starts at its
        // first subdirectory.
        if (currentDir.getParentFile() != null) {
            dirs.add(currentDir.getParentFile());
            names.add("..");
        }
        File[] files = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        // listFiles gives null when the directory can't be read; then ".." is the only way on.
        if (files != null) {
            // Sorting File objects compares their paths, so the subdirectories of one directory
            // come in name order.
            Arrays.sort(files);
            for (File file : files) {
                dirs.add(file);
                names.add(file.getName());
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes dirs because dirs and names were filled in the same order,
                        // with ".." first.
                        currentDir = dirs.get(which);
                        show();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelectedDirectory(currentDir.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // getButton returns the button only once show() has built the dialog, so enabling comes
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(currentDir.canWrite());
    }
}
