/*
 * Starts a file pick and returns the chosen file as the result's data Uri. The openDocument and
 * createDocument methods only fire the system picker intents, while start checks storage and
 * launches this activity. onCreate reads the extras, picks the start folder and, when saving, adds
 * a name bar above the list. showFolder lists the current folder, onListItemClick moves between
 * folders or takes a file, and choose sets RESULT_OK and finishes.
 */
package com.taltero.mobile.core.io;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltero.mobile.core.common.CompatUtils;
import com.justsystems.atokmobile.pv.service.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Picks a file. From API 29 the system document picker (openDocument / createDocument); before
 * that this activity, a plain browser of external storage. Its extras: "action" true to open a
 * file, false to name one to save; "filter" the file extensions listed; "title" a string id;
 * "file_name" the name offered for saving; the data a start folder. The result's data is the
 * file's Uri.
 */
public class FileChooser extends ListActivity {
    /**
     * The folder on screen; onListItemClick moves it up or down and then calls showFolder to list
     * it again.
     */
    private File folder;
    private String[] filter;
    /**
     * Set only when saving, which also tells onListItemClick which mode is active.
     */
    private EditText nameText;

    public static void openDocument(Activity activity, String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void createDocument(Activity activity, String mimeType, String name, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // EXTRA_TITLE is the file name the picker offers first.
        intent.putExtra(Intent.EXTRA_TITLE, name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startOpenDocument(Activity activity, String mimeType, int requestCode) {
        openDocument(activity, mimeType, requestCode);
    }

    public static void startCreateDocument(Activity activity, String mimeType, String name, int requestCode) {
        createDocument(activity, mimeType, name, requestCode);
    }

    public static void startOpenChooser(Activity activity, int filterArrayId, int requestCode) throws IOException {
        start(activity, true, null, filterArrayId, R.string.open_file, requestCode);
    }

    public static void startSaveChooser(Activity activity, String name, int filterArrayId, int requestCode) throws IOException {
        start(activity, false, name, filterArrayId, R.string.user_dic_select_export, requestCode);
    }

    /** Throws when external storage, which the browser lists, is not mounted. */
    private static void start(Activity activity, boolean open, String name, int filterArrayId, int titleId,
            int requestCode) throws IOException {
        if (!CompatUtils.isExternalStorageMounted()) {
            throw new IOException("external storage not mounted");
        }
        Intent intent = new Intent(activity, FileChooser.class);
        intent.putExtra("action", open);
        // The array resource is read here, so the activity receives the extensions themselves.
        intent.putExtra("filter", activity.getResources().getStringArray(filterArrayId));
        intent.putExtra("title", titleId);
        intent.putExtra("file_name", name);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filter = intent.getStringArrayExtra("filter");
        setTitle(intent.getIntExtra("title", R.string.open_file));
        Uri start = intent.getData();
        // The data Uri's path is taken as a file path; without a Uri or a path, the list starts at
        // the external storage root.
        folder = (start != null && start.getPath() != null) ? new File(start.getPath()) : Environment.getExternalStorageDirectory();
        if (!intent.getBooleanExtra("action", true)) {
            LinearLayout bar = new LinearLayout(this);
            nameText = new EditText(this);
            nameText.setText(intent.getStringExtra("file_name"));
            // Width 0 with weight 1 lets the field take the space the save button leaves, and -2
            // is WRAP_CONTENT for the height.
            bar.addView(nameText, new LinearLayout.LayoutParams(0, -2, 1));
            Button save = new Button(this);
            save.setText(R.string.ok);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameText.getText().toString();
                    // An empty name is ignored and the activity stays open.
                    if (name.length() > 0) {
                        choose(new File(folder, name));
                    }
                }
            });
            bar.addView(save);
            // The header is added before showFolder sets the adapter, an order ListView requires
            // before API 19.
            getListView().addHeaderView(bar);
        }
        showFolder();
    }

    /** Lists ".." (above the root of storage too), the sub-folders, then the files the filter lets through. */
    private void showFolder() {
        ArrayList<String> names = new ArrayList<>();
        names.add("..");
        // listFiles gives null for a folder that cannot be read, which then shows only "..".
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorting once in File order serves both passes, so folders come first and each group
            // is in path order.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    // The trailing slash marks a folder for onListItemClick, and a file name
                    // cannot contain one.
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (f.isFile() && accepts(f.getName())) {
                    names.add(f.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepts(String name) {
        if (filter == null || filter.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : filter) {
            // Matching ignores case but needs the dot: filter "txt" accepts "A.TXT" but not a file
            // named just "txt".
            if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // The save bar header was added without item data, so a tap on it yields null here and is
        // ignored.
        if (!(item instanceof String)) {
            return;
        }
        String name = (String) item;
        if (name.equals("..")) {
            // At the root getParentFile is null, so the folder stays where it is.
            if (folder.getParentFile() != null) {
                folder = folder.getParentFile();
                showFolder();
            }
        } else if (name.endsWith("/")) {
            folder = new File(folder, name.substring(0, name.length() - 1));
            showFolder();
        } else if (nameText != null) {
            nameText.setText(name);
        } else {
            choose(new File(folder, name));
        }
    }

    private void choose(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
