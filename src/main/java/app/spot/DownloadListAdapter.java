package app.spot;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import account.LoginResponse;

import app.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import network.ConnectivityHelper;

import json.JsonParser;

import app.settings.UserPrefs;

import app.download.DownloadTask;

import app.tracking.ProjectInfo;

import app.ui.OnlineFragment;

import app.dialogs.FolderPickerDialog;

import model.FilePickerConfig;

import model.Category;
import data.CategoryRepository;
import model.SpotEntry;

import spot.SportFileItem;

/**
 * List adapter for display one category.
 * Contains download/ delete functionalities, preparing elements.
 */
public class DownloadListAdapter
        extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {
    /* Source data of categories */
    private final Category spot;

    /* Public files of the category plus the files of this user */
    private final ArrayList<SportFileItem> items;

    /* Listener given by client */
    private final OnlineFragment listener;


    /**
     * parent is a position in the reversed category list, the same order CategoryListAdapter shows.
     */
    public DownloadListAdapter(OnlineFragment listener, int parent) {
        this.listener = listener;

        // Get music data
        ArrayList<Category> items = new ArrayList<>(CategoryRepository.getInstance().getData().categories);

        // Reverse the list order
        Collections.reverse(items);

        // Number of categories
        int max = items.size();

        // Pick the requested category, or the first one if out of range
        spot = items.get(max <= parent ? 0 : parent);

        // Get public files
        this.items = new ArrayList<>(spot.files);

        // Get user key for finding
        String mobileJson = UserPrefs.getInstance().getMobileUserData();
        // mobile must parse to non-null; its userId is compared against each entry below.
        LoginResponse mobile = new JsonParser().fromJson(mobileJson, LoginResponse.class);

        // Get files from current user
        for (SpotEntry device : spot.devices) {
            // The call is made on the entry's key, so an entry with a null userKey throws, while a
            // null userId simply matches nothing.
            if (device.userKey.equals(mobile.user.userId)) {
                // The user's files come after the public ones, so positions past spot.files.size()
                // refer to user-specific files.
                this.items.addAll(device.files);
            }
        }
    }

    /* Download the file when connected */
    private void startDownload(DownloadViewHolder holder, String online, File file) {
        // Connectivity is checked only when the download starts; the task reports back through
        // this adapter and the holder.
        if (ConnectivityHelper.getInstance().isConnected()) {
            // Start downloading and wait callback
            new DownloadTask(this, holder, online, file).start();
        } else {
            // No internet during downloading
            ToastUtil.showError(holder.itemView,
                    "กรุณาเชื่อมต่ออินเตอร์เน็ต ก่อนค่ะ!",
                    3, true);
        }
    }

    public void copyFile(View parent, File src, File dst) throws IOException {
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            // transferTo may copy fewer bytes than the size in one call.
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        }

        // Show this for user to interact next
        ToastUtil.showSuccess(parent,
                "ทำสำเนาเรียบร้อย",
                5, true);
    }

    /* Dialog shown on long press: delete or copy the file */
    private boolean showDeleteDialog(View parent, File file, int position) {
        Context context = parent.getContext();

        // Returning false tells the long-click listener the press was not consumed, so no dialog
        // is shown.
        if (context == null) {
            // Check context is not null
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        // Builder configured
        builder.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_delete);
        // The name is read at dialog time using the bound position, so the list must not change
        // while the dialog is open.
        builder.setMessage("\uD83D\uDCFC " + items.get(position).title);
        builder.setNegativeButton(
                com.valneza.akomedia.R.string.spot_dialog_btn_cancel,
                (d, w) -> d.dismiss());
        // Deleting takes two steps: this button opens a second confirm dialog, and only its OK
        // deletes the file.
        builder.setPositiveButton(
                com.valneza.akomedia.R.string.spot_dialog_btn_ok,
                (d, w) -> {
                    // Dismiss dialog after clicking any button
                    d.dismiss();

                    // Ask once more before deleting
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                            parent.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                    confirmBuilder.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_delete_box);
                    confirmBuilder.setMessage("\uD83D\uDCFC " + items.get(position).title);
                    confirmBuilder.setNegativeButton(
                            com.valneza.akomedia.R.string.spot_dialog_btn_cancel,
                            (box, which) -> box.dismiss());
                    confirmBuilder.setPositiveButton(
                            com.valneza.akomedia.R.string.spot_dialog_btn_ok,
                            (box, which) -> {
                                // Deleting removes only the local file, not the list item;
                                // rebinding this row turns it back into a download row.
                                box.dismiss();

                                // Delete the local file
                                if (file.delete()) {
                                    // Refresh the row of the deleted file
                                    this.notifyItemChanged(position);

                                    ToastUtil.showSuccess(parent,
                                            "ลบไฟล์ออกเรียบร้อยแล้ว",
                                            3, true);
                                } else {
                                    // Now show error
                                    ToastUtil.showError(parent,
                                            "ไม่สามารถลบออกได้ หรือลบออกไปแล้ว!",
                                            3, true);
                                }
                            });
                    confirmBuilder.show();
                });

        // Copy the file to a chosen folder
        builder.setNeutralButton(com.valneza.akomedia.R.string.spot_dialog_btn_copy,
                (d, w) -> {
                    // Dismiss dialog after clicking any button
                    d.dismiss();

                    FilePickerConfig config = new FilePickerConfig();
                    config.mode = 0;
                    config.selectionType = 1;
                    // The picker is rooted at storage but opens at /mnt, so removable volumes are
                    // shown first.
                    config.rootDir = new File("//storage");
                    config.fallbackDir = new File("/mnt");
                    config.initialDir = new File("/mnt");
                    config.filter = null;

                    FolderPickerDialog pickerDialog = new FolderPickerDialog(parent.getContext(), config);
                    pickerDialog.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_choose_folder);

                    // Only the first selected path is used; the copy is named after the item with
                    // ".mp3", and an existing file of that name is overwritten.
                    pickerDialog.setOnFolderSelectedListener(paths -> {
                        try {
                            // Copy this file to target
                            copyFile(parent, file,
                                    new File(paths[0], items.get(position).title + ".mp3"));
                        } catch (Exception err) {
                            // Show error message
                            ToastUtil.showError(parent,
                                    "ไม่พบ USB Error: " + err.getMessage(),
                                    5, true);
                        }
                    });

                    // Show and wait
                    pickerDialog.show();
                });

        // Show and wait
        builder.show();
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // Main title
        holder.getTitleView(holder).setText(items.get(position).title);

        // Auto scrolling title
        holder.getTitleView(holder).setSelected(true);

        // Sub title
        holder.getDescView(holder).setText(items.get(position).description);

        // Auto scrolling description
        holder.getDescView(holder).setSelected(true);

        // Context for locating local files
        Context context = holder.itemView.getContext();

        // The row keeps the labels set above but gets no click handlers when there is no context.
        if (context == null) {
            // Check context is not null
            return;
        }

        // File name needs to lookup
        String fileName = items.get(position).fileName;

        // Local copy of the file
        File file = new File(context.getExternalFilesDir("OnlineSpot"),
                fileName);

        // A local file marks the row as downloaded; otherwise the row offers a download into this
        // same path.
        if (file.isFile()) {
            // Info handed to the player
            ProjectInfo projectInfo = new ProjectInfo(spot, items.get(position));

            // Category id, spot id and spot key
            String spotId = spot.id + ";;" + items.get(position).id + ";;" + items.get(position).spotKey;

            // Prepare for segmented content
            String storage = items.get(position).title + ";;" + file.getAbsolutePath() + ";;" + spotId;

            // The red tint marks items the listener reports as queued; color 0 clears the tint on
            // recycled rows.
            if (listener.isQueued(storage)) {
                // Mark this item if queued
                holder.musicBar.setBackgroundColor(Color.argb(50, 255, 0, 0));
            } else {
                // No highlight otherwise
                holder.musicBar.setBackgroundColor(Color.TRANSPARENT);
            }

            // Capture click event
            holder.musicBar.setOnClickListener(v -> this.playSpot(storage, projectInfo, v));

            // Capture long press
            holder.musicBar.setOnLongClickListener(v -> this.onItemLongClick(holder, file, position, v));
        } else {
            // Mark this item if always no download
            holder.musicBar.setBackgroundColor(Color.argb(50, 10, 10, 200));

            // Prepare online file
            String online = "https://spot-host.example" + items.get(position).path;

            // Capture click event
            holder.musicBar.setOnClickListener(v -> this.onDownloadClick(holder, online, file, v));

            // No long press without a local file
            holder.musicBar.setOnLongClickListener(null);
            holder.musicBar.setLongClickable(false);
        }
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(com.valneza.akomedia.R.layout.list_spor_data, parent, false);
        return new DownloadViewHolder(itemView);
    }

    // Item is clicked in list
    private void playSpot(String storage, ProjectInfo projectInfo, View v) {
        listener.playItem(v, storage, projectInfo);
    }

    // Item is long clicked in list
    private boolean onItemLongClick(DownloadViewHolder holder, File file, int position, View v1) {
        return showDeleteDialog(holder.itemView, file, position);
    }

    // Item is selected to download
    private void onDownloadClick(DownloadViewHolder holder, String online, File file, View v1) {
        startDownload(holder, online, file);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views of one list row.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout musicBar;
        public final LinearLayout progressLayout;

        public final TextView percentText;
        public final ProgressBar progressBar;

        private final TextView titleView;
        private final TextView descView;

        public DownloadViewHolder(View holder) {
            super(holder);

            musicBar = holder.findViewById(com.valneza.akomedia.R.id.layout_bar_music);
            progressLayout = holder.findViewById(com.valneza.akomedia.R.id.layout_progress_mp);

            percentText = holder.findViewById(com.valneza.akomedia.R.id.text_percent_mp3);
            progressBar = holder.findViewById(com.valneza.akomedia.R.id.progress_mp3);

            // Prepare views in list
            titleView = holder.findViewById(com.valneza.akomedia.R.id.text_music_title);

            // Make scrolling related works
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setSingleLine(true);
            titleView.setMarqueeRepeatLimit(-1);

            // Prepare views in list
            descView = holder.findViewById(com.valneza.akomedia.R.id.text_music_des);

            // Make scrolling related works
            descView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            descView.setSingleLine(true);
            descView.setMarqueeRepeatLimit(-1);
        }

        /**
         * Static accessors reach the private title and description views from the adapter.
         */
        static TextView getTitleView(DownloadViewHolder holder) {
            return holder.titleView;
        }

        static TextView getDescView(DownloadViewHolder holder) {
            return holder.descView;
        }
    }
}
