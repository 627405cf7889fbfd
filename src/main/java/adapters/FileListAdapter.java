/*
 * Backs a ListView of FileEntry rows for a folder picker. getView fills in each row's name,
 * modified time and checkbox from the shared static SelectionState, and a checkbox click goes
 * through onMarkClicked, which edits that state and then calls the optional change listener. The
 * adapter keeps the list reference it is given rather than copying it, so the caller's later
 * changes show up on the next redraw.
 */
package adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valneza.akomedia.R;

import java.util.ArrayList;

import model.FileEntry;
import model.FilePickerConfig;
import model.SelectionState;

/**
 * Rows of the folder picker. A row's checkbox adds its path to SelectionState or removes it; in
 * mode 0 a new pick replaces the old one. Every change is reported to the change listener. The
 * '...' parent row has no checkbox.
 */
public class FileListAdapter extends BaseAdapter {

    /** Told after every selection change. */
    public interface OnChangeListener {
        void onChanged();
    }

    private final ArrayList<FileEntry> entries;
    private final Context context;
    private final FilePickerConfig config;
    private OnChangeListener changeListener;

    public FileListAdapter(ArrayList<FileEntry> entries, Context context, FilePickerConfig config) {
        this.entries = entries;
        this.context = context;
        this.config = config;
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public FileEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view-derived value below, including the click listener, is
        // set again on each bind and replaces the old row's settings.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_file_data, parent, false);
        TextView nameText = view.findViewById(R.id.text_file_name);
        TextView detailText = view.findViewById(R.id.text_file_detail);
        CheckBox mark = view.findViewById(R.id.check_file_mark);

        FileEntry entry = entries.get(position);
        nameText.setText(entry.getName());
        detailText.setText(DateFormat.format("dd/MM/yyyy HH:mm", entry.getLastModified()));

        // Selection type 1 picks directories only, 0 files only.
        boolean selectable = entry.isDirectory() ? config.selectionType != 0 : config.selectionType != 1;
        // Only a "..." entry at position 0 counts as the parent row; a "..." anywhere else stays
        // selectable. A selection type other than 0 or 1 (for example 2) makes both files and
        // directories selectable.
        if (position == 0 && entry.getName().equals("...")) {
            selectable = false;
        }
        mark.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        // The checked state always comes from SelectionState, not from the recycled view, so a
        // reused row never shows the previous entry's check.
        mark.setChecked(SelectionState.contains(entry.getPath()));
        // isChecked is read when the click happens, after the checkbox has already toggled itself,
        // so it gives the new state.
        mark.setOnClickListener(v -> onMarkClicked(entry, mark.isChecked()));
        return view;
    }

    private void onMarkClicked(FileEntry entry, boolean checked) {
        if (checked) {
            // Mode 0 allows a single pick. Other visible rows keep showing the old check until
            // getView runs for them again.
            if (config.mode == 0) {
                SelectionState.clearSelection();
            }
            SelectionState.add(entry.getPath());
        } else {
            SelectionState.remove(entry.getPath());
        }
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }
}
