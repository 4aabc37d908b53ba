/*
 * Shows a directory browser in a fragment, starting from a given directory. A tap on a directory
 * moves into it, and ".." moves to the parent. A tap on a file, or the OK button for the directory
 * shown, passes a `File` to the callback and closes the dialog. `currentFiles` is the adapter's
 * own backing list, so `updateCurrentFiles` refills it in place and then tells the adapter.
 */
package com.evbetia.player.app;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.util.function.Function;
import com.evbetia.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends DialogFragment {
    private TextView currentPathTextView;
    private ListView dirListView;
    private Button newDirectoryButton;
    private Button cancelButton;
    private Button okButton;
    private ArrayAdapter<File> adapter;

    private File currentDir;
    private boolean onlyDirs = false;
    /**
     * Must never be reassigned: the adapter holds this exact list.
     */
    private List<File> currentFiles = new ArrayList<>();
    /**
     * May be null, and then choosing a file only closes the dialog.
     */
    private Function<File, Void> callback;

    /**
     * The framework recreates the dialog with this, for example after a rotation. The directory
     * and the callback are gone then, so the recreated dialog closes at once.
     */
    public OpenFileDialog() {
    }

    /**
     * With `onlyDirs` true, files are left out of the listing, so only directories can be tapped
     * or returned.
     */
    public OpenFileDialog(Context context, boolean onlyDirs, File initialDir, Function<File, Void> callback) {
        this.onlyDirs = onlyDirs;
        currentDir = initialDir;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentDir == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        View rootView = inflater.inflate(R.layout.open_file, container, false);

        currentPathTextView = (TextView) rootView.findViewById(R.id.currentPathTextView);
        dirListView = (ListView) rootView.findViewById(R.id.dirListView);
        newDirectoryButton = (Button) rootView.findViewById(R.id.newDirectoryButton);
        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        okButton = (Button) rootView.findViewById(R.id.okButton);

        if (!currentDir.isDirectory()) {
            throw new RuntimeException("initial dir must be directory");
        }

        // The adapter is still null here, so this call only sets the path text and fills the list.
        updateCurrentFiles();

        adapter = new ArrayAdapter<File>(rootView.getContext(), android.R.layout.simple_list_item_1, currentFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                // A directory gets a trailing slash, for example a directory "music" shows as
                // "music/".
                view.setText(file.getName() + (file.isDirectory() ? "/" : ""));
                return view;
            }
        };
        dirListView.setAdapter(adapter);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File clicked = currentFiles.get(position);

                // The ".." entry is a placeholder and is resolved against the current directory.
                // At a root such as "/" there is no parent, and the tap does nothing.
                if (clicked.getName().equals("..")) {
                    clicked = currentDir.getParentFile();
                    if (clicked == null) {
                        return;
                    }
                }

                if (clicked.isDirectory()) {
                    // An unreadable directory is ignored without any message.
                    if (clicked.canRead()) {
                        currentDir = clicked;
                        updateCurrentFiles();
                    }
                } else {
                    returnFile(clicked);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the directory being shown, not a row in the list.
                returnFile(currentDir);
            }
        });

        newDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final EditText nameInput = new EditText(v.getContext());
                new AlertDialog.Builder(v.getContext()).setTitle("Input directory name").setView(nameInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is read when OK is pressed, not when the input dialog
                                // opens.
                                createNewDirectory(nameInput.getText().toString(), v.getContext());
                            }
                        }).show();
            }
        });

        return rootView;
    }

    /**
     * Refreshes the path label and the listing from `currentDir`, and must run after any change to
     * `currentDir`.
     */
    private void updateCurrentFiles() {
        currentPathTextView.setText(currentDir.getAbsolutePath());
        currentFiles.clear();
        currentFiles.addAll(getListing(currentDir));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Row 0 is always the ".." entry added by `getListing`.
            dirListView.setItemChecked(0, true);
        }
    }

    private void createNewDirectory(String name, Context context) {
        // `mkdir` creates one level only and returns false when the entry already exists or cannot
        // be made. That case shows a toast and leaves the listing as it is.
        if (!new File(currentDir, name).mkdir()) {
            Toast.makeText(context, "failed to create new directory", Toast.LENGTH_SHORT).show();
        } else {
            updateCurrentFiles();
        }
    }

    private void returnFile(File file) {
        if (callback != null) {
            callback.apply(file);
        }
        dismiss();
    }

    private List<File> getListing(File dir) {
        File[] files = dir.listFiles();
        // `listFiles` returns null when the path is not a readable directory, so the listing then
        // holds only "..".
        if (files == null) {
            files = new File[0];
        }
        List<File> filesList = new ArrayList<>();
        for (File file : files) {
            if (!onlyDirs || file.isDirectory()) {
                filesList.add(file);
            }
        }

        // Directories come before files, and within each group entries sort by name, case
        // sensitive. For example, "b.txt", the directory "Docs", "a.txt" and "Z.txt" sort as Docs,
        // Z.txt, a.txt, b.txt.
        Collections.sort(filesList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.isDirectory() && f2.isFile()
                        ? -1
                        : f1.isFile() && f2.isDirectory() ? 1 : f1.getName().compareTo(f2.getName());
            }
        });

        // Added after sorting so it stays first, and it is added even when `onlyDirs` filters the
        // rest.
        filesList.add(0, new File(dir, ".."));

        return filesList;
    }
}
