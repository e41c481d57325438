// Stand-in for com.snatik:storage (served by no registry here): its file-browser screen, over the
// app's own data folder. A folder opens on tap, a file opens through Helper.openFileSafely, Back
// goes up until the data folder and then closes.
package com.snatik.storage.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
    private File root;
    private File folder;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new File(getApplicationInfo().dataDir);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (file.isDirectory())
                show(file);
            else
                Helper.openFileSafely(this, file);
        });
        setContentView(list);
        show(root);
    }

    private void show(File folder) {
        this.folder = folder;
        setTitle(folder.getAbsolutePath());
        files.clear();
        File[] children = folder.listFiles();
        if (children != null)
            files.addAll(Arrays.asList(children));
        files.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        adapter.clear();
        for (File file : files)
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName() + "  (" + file.length() + " B)");
    }

    @Override
    public void onBackPressed() {
        if (folder.equals(root))
            super.onBackPressed();
        else
            show(folder.getParentFile());
    }
}
