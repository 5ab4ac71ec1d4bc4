/*
 * Lets the user walk down from the external storage root and pick one file. onCreate builds a
 * single ListView over an ArrayAdapter of plain strings and shows the root. showDirectory refills
 * that adapter and records currentDir, and open resolves the clicked string against currentDir, so
 * the two methods share both fields. Folders carry a trailing slash in the list, which open
 * removes before it builds the File.
 */
package com.ixtaro.mapover.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker for devices where no app answers ACTION_GET_CONTENT. Lists the folders and files of
 * external storage; a folder opens, a file is returned as a file: Uri in the result data. Back
 * returns RESULT_CANCELED.
 */
public class SimpleFileBrowserActivity extends AppCompatActivity {

    private static final String PARENT = "..";

    /**
     * Fixed when the activity is constructed; showDirectory compares against it to decide whether
     * to offer the parent entry.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private File currentDir = root;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        // The adapter must exist before showDirectory(root) runs at the end of onCreate, because
        // showDirectory clears and refills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        // The listener passes the displayed string, not a File, so open must rebuild the path from
        // currentDir.
        listView.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
        setContentView(listView);
        showDirectory(root);
    }

    private void showDirectory(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        List<String> entries = new ArrayList<>();
        // list() gives null when the folder can't be read or isn't a directory; the list then
        // holds at most the parent entry.
        String[] names = dir.list();
        if (names != null) {
            // Sorting ignores case, so "b.png" lands between "A" and "C" rather than after every
            // upper-case name.
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                entries.add(new File(dir, name).isDirectory() ? name + "/" : name);
            }
        }
        // No ".." is offered at the root, so the list never climbs above it, and the parent of any
        // folder shown below root exists.
        if (!dir.equals(root)) {
            entries.add(0, PARENT);
        }
        adapter.clear();
        adapter.addAll(entries);
    }

    private void open(String entry) {
        if (entry.equals(PARENT)) {
            showDirectory(currentDir.getParentFile());
            return;
        }
        // A folder shown as "Maps/" becomes new File(currentDir, "Maps"); plain file names pass
        // through unchanged.
        File file = new File(currentDir, entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            // The chosen file comes back as a file: Uri in the result intent's data, and the
            // activity then closes.
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
