/*
 * Dialog that browses folders from a configured root and returns the selected paths to a listener.
 * The entries list is the adapter's data: every navigation clears it, may add a '...' parent row,
 * refills it through FileScanner, and then notifies the adapter. Calls run in the order show (the
 * permission gate), onCreate (views and adapter), then onStart (loads the root, or fallbackDir if
 * the root is not an existing directory). Selections live in the static SelectionState; the
 * adapter's change callback reads it to relabel the select button, and dismiss wipes it.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valneza.akomedia.R;

import java.io.File;
import java.util.ArrayList;

import listeners.SelectionListener;

import adapters.FileListAdapter;

import model.FileEntry;
import model.FilePickerConfig;
import model.SelectionState;

import utils.FileEntryFilter;
import utils.FileScanner;

public class FolderPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
    // รับรายการที่เลือกเมื่อกดปุ่มเลือก
    public SelectionListener listener;
    // รายการไฟล์ของไดเรกทอรีที่แสดงอยู่
    private ArrayList<FileEntry> entries;
    // ตัวกรองไฟล์
    private final FileEntryFilter fileFilter;
    // ควบคุมการทำงาน และแสดงผล
    public Button selectButton;
    public TextView titleView, dirNameView, dirPathText;
    private ListView listView;
    public FileListAdapter adapter;
    public FilePickerConfig config;
    /**
     * Null means the header shows the directory name instead of a title.
     */
    public String title = null;
    public Context context;

    public FolderPickerDialog(Context context, FilePickerConfig config) {
        super(context);
        this.context = context;

        this.config = config;
        this.fileFilter = new FileEntryFilter(config);
        this.entries = new ArrayList<>();
    }

    private void onSelectClicked(View v) {
        // Paths are read before dismiss, because dismiss clears the shared selection.
        String[] seleted = SelectionState.getSelectedPaths();
        if (listener != null) {
            listener.onSelected(seleted);
        }
        dismiss();
    }

    /**
     * Runs on each adapter change; with 3 selected the button reads the select string followed by
     * ' (3) ', and with none it falls back to the choose label.
     */
    private void updateSelectLabel() {
        int count = SelectionState.getSelectedCount();
        String txt = context.getResources().getString(R.string.select_path_file);
        final String result = txt + " (" + count + ") ";
        if (count == 0) {
            selectButton.setText(context.getResources().getString(R.string.choose_button_label));
        } else {
            selectButton.setText(result);
        }
        // Only mode 0 also redraws the list after a selection change.
        if (config.mode == 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Title and directory name share the header and are toggled between VISIBLE and INVISIBLE, so
     * both keep their space. Before onCreate the views are null, so setTitle only stores the text
     * and onCreate applies it.
     */
    private void updateTitleVisibility() {
        if (titleView != null && dirNameView != null && title != null) {
            titleView.setText(title);
            if (titleView.getVisibility() == View.INVISIBLE) {
                titleView.setVisibility(View.VISIBLE);
            }

            if (dirNameView.getVisibility() == View.VISIBLE) {
                dirNameView.setVisibility(View.INVISIBLE);
            }
        } else if (titleView != null && dirNameView != null){
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.INVISIBLE);
            }

            if (dirNameView.getVisibility() == View.INVISIBLE) {
                dirNameView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void dismiss() {
        // The selection is held statically, so it is cleared here to keep a later picker from
        // inheriting it.
        SelectionState.clearSelection();
        entries.clear();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The '...' parent row decides whether Back climbs or closes: the root and the fallback
        // folder have none, so Back closes the dialog there, and anywhere else it navigates.
        if (entries.size() > 0) {
            // The first entry's path is the folder Back moves to; navigation inserts the '...'
            // parent row before scanning.
            File file = new File(entries.get(0).getPath());
            if (entries.get(0).getName().equals("...")) {
                dirNameView.setText(file.getName());
                dirPathText.setText(file.getAbsolutePath());
                entries.clear();
                if (!file.getAbsoluteFile().equals(config.rootDir.getAbsoluteFile())) {
                    FileEntry f = new FileEntry();
                    f.setName("...");
                    f.setDirectory(true);
                    String selectedPath = file.getAbsoluteFile().getParent();
                    f.setPath(selectedPath);
                    f.setLastModified(file.lastModified());
                    entries.add(f);
                }
                // The scanner's returned list replaces the field, so later reads see whatever list
                // it hands back.
                entries = FileScanner.loadEntries(entries, file, this.fileFilter);
                adapter.notifyDataSetChanged();
            } else {
                super.onBackPressed();
            }
            updateTitleVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_main);
        listView = findViewById(R.id.fileList);
        selectButton = findViewById(R.id.select);
        dirNameView = findViewById(R.id.dname);
        titleView = findViewById(R.id.title);
        dirPathText = findViewById(R.id.dir_path);

        selectButton.setOnClickListener(v -> onSelectClicked(v));

        Button cancel = findViewById(R.id.cancel);
        cancel.setText(context.getResources().getString(R.string.cancel));
        findViewById(R.id.cancel).setOnClickListener(v -> onCancelClicked(v));

        adapter = new FileListAdapter(entries, context, config);
        // Every selection change in the adapter refreshes the button label and count.
        adapter.setOnChangeListener(() -> updateSelectLabel());
        listView.setAdapter(adapter);

        updateTitleVisibility();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long row) {
        // Positions past the end of the list are ignored, as are clicks on plain files; only
        // directories navigate.
        if (entries.size() > pos) {
            FileEntry f = entries.get(pos);
            if (!f.isDirectory()) {
                return;
            }
            File entry = new File(f.getPath());
            if (entry.canRead()) {
                File file = new File(f.getPath());
                dirNameView.setText(file.getName());
                updateTitleVisibility();
                dirPathText.setText(file.getAbsolutePath());
                entries.clear();
                // The root is recognised by its path, and no parent row is offered there.
                if (!file.getAbsoluteFile().equals(config.rootDir.getAbsoluteFile())) {
                    FileEntry f2 = new FileEntry();
                    f2.setName("...");
                    f2.setDirectory(true);
                    String selectedPath = file.getAbsoluteFile().getAbsolutePath();
                    // The parent path is the absolute path with its last segment cut off:
                    // /sdcard/Music/Rock becomes /sdcard/Music/, with the trailing slash kept.
                    String[] list = selectedPath.split("/");
                    String backFile = list[list.length - 1];
                    // ตัดเฉพาะชื่อโฟลเดอร์ท้ายสุดออก เพื่อได้ path ของโฟลเดอร์แม่
                    f2.setPath(selectedPath.substring(0, selectedPath.lastIndexOf(backFile)));
                    f2.setLastModified(file.lastModified());
                    entries.add(f2);
                }
                entries = FileScanner.loadEntries(entries, file, fileFilter);
                adapter.notifyDataSetChanged();
            } else {
                // An unreadable directory leaves the current listing untouched and shows a short
                // toast.
                String msg = "ไม่สามารถเข้าถึงไดเรกทอรี";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        selectButton.setText(context.getResources().getString(R.string.select_path_file));

        // Without permission nothing is loaded and item clicks stay unwired, so the list does not
        // respond.
        boolean isPermitted = FileScanner.hasStoragePermission(context);
        if (isPermitted) {

            // ดึงข้อมูลจากที่เก็บ
            File emptyDir = null;
            //check rootdir
            if (config.rootDir.exists() && config.rootDir.isDirectory()) {
                emptyDir = new File(config.rootDir.getAbsolutePath());
            } else {
                emptyDir = new File(config.fallbackDir.getAbsolutePath());
            }
            dirNameView.setText(emptyDir.getName());
            dirPathText.setText(emptyDir.getAbsolutePath());
            updateTitleVisibility();
            entries.clear();
            entries = FileScanner.loadEntries(entries, emptyDir, this.fileFilter);
            adapter.notifyDataSetChanged();
            //item click
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void setTitle(CharSequence titleId) {
        // A null title clears the stored text, which switches the header back to the folder name.
        if (titleId != null) {
            this.title = titleId.toString();
        } else {
            this.title = null;
        }
        this.updateTitleVisibility();
    }

    @Override
    public void show() {
        // Without storage permission the dialog is not shown. Instead a toast appears and
        // READ_EXTERNAL_STORAGE is requested with code 112, so the caller must show the dialog
        // again after the grant, and context must be an Activity for the cast.
        boolean isPermitted = FileScanner.hasStoragePermission(this.context);
        if (isPermitted) {
            super.show();
        } else {
            String msg = "Application needs you permission to access SD Card";
            Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
            final int holdRequestCode = 112;
            ((Activity) this.context).requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, holdRequestCode);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Replaces any earlier listener; with a null listener, selecting only closes the dialog.
     */
    public void setOnFolderSelectedListener(SelectionListener listener) {
        this.listener = listener;
    }
}
