/*
 * Browses directories through a chain of alert dialogs, each showing one folder, and reports a
 * chosen path to the listener. Tapping a folder or ".." replaces currentDir and opens a new dialog
 * for it, while tapping a file reports that file. Files are listed only in file-open mode; in any
 * other mode the OK button reports the folder shown.
 */
package com.evbetia.player.app.widgets;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog that walks the file system from a start folder. In "FolderChoose" mode it lists folders
 * and OK hands the current folder to the listener; in "FileOpen" mode files are listed too and
 * picking one hands it to the listener.
 */
public class SimpleFileDialog {

    public static final String FOLDER_CHOOSE = "FolderChoose";
    public static final String FILE_OPEN = "FileOpen";
    private static final String PARENT = "..";

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    private final Activity activity;
    private final boolean selectFiles;
    private final SimpleFileDialogListener listener;
    private File currentDir;

    public SimpleFileDialog(Activity activity, String mode, SimpleFileDialogListener listener) {
        this.activity = activity;
        // Any mode other than the file-open string, null included, acts as folder choosing.
        this.selectFiles = FILE_OPEN.equals(mode);
        this.listener = listener;
    }

    public void chooseFileOrDirectory(String dir) {
        File start = new File(dir);
        // Walks up from a file or a missing path to the nearest existing folder. For example,
        // "/sdcard/a/b.txt" opens /sdcard/a; with no existing ancestor, the root is used.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        currentDir = start != null ? start : new File("/");
        show();
    }

    private void show() {
        final List<String> names = listEntries(currentDir);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    String name = names.get(which);
                    // ".." goes to the parent; a folder name keeps its trailing slash, which File
                    // drops when it builds the child path.
                    File chosen = PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                    // A directory reopens the dialog one level over; anything else goes to the
                    // listener as an absolute path.
                    if (chosen != null && chosen.isDirectory()) {
                        currentDir = chosen;
                        show();
                    } else if (chosen != null) {
                        listener.onChosenDir(chosen.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (!selectFiles) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onChosenDir(currentDir.getAbsolutePath()));
        }
        builder.show();
    }

    private List<String> listEntries(File dir) {
        List<String> names = new ArrayList<>();
        // The parent entry is left out at the root, which has no parent.
        if (dir.getParentFile() != null) {
            names.add(PARENT);
        }
        // listFiles gives null for a folder that cannot be listed, and then only the parent entry
        // is shown.
        File[] files = dir.listFiles();
        if (files != null) {
            // After sorting by path, folders come first with a trailing slash, then plain files in
            // file-open mode.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName() + "/");
                }
            }
            if (selectFiles) {
                for (File file : files) {
                    if (file.isFile()) {
                        names.add(file.getName());
                    }
                }
            }
        }
        return names;
    }
}
