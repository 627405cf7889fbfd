/*
 * Lists sport audio items from AppDataStore in reverse order; each row is either a file already
 * saved under the app's external "PublicSpot" folder or an item still to be downloaded.
 * onBindViewHolder decides by checking the local file. A saved file plays through the host on tap,
 * and a long press opens an options dialog that leads to a delete confirmation or to a folder
 * picker for copying the file out. A missing file starts a ProgressDownloadTask on tap when
 * connected. File paths are checked to stay inside their folder before use, both for the saved
 * file and for the copy target.
 */
package app.spot;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import app.download.ProgressDownloadTask;

import app.ui.PublicSportFragment;

import app.dialogs.FolderPickerDialog;

import model.FilePickerConfig;

import spot.SportFileItem;
import app.data.AppDataStore;

import network.ConnectivityHelper;
import app.util.ToastUtil;

public class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.SpotViewHolder> {

    /**
     * Receives song taps and tells which selection key is playing, for the row highlight.
     */
    private final PublicSportFragment host;

    /**
     * Only isConnected is checked here; the task is started with this adapter, the row's holder,
     * the remote URI and the local target file.
     */
    private void startDownload(SpotViewHolder holder, String uri, File file) {
        if (!ConnectivityHelper.getInstance().isConnected()) {
            // No connection
            ToastUtil.showError(holder.itemView, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15 \u0e01\u0e48\u0e2d\u0e19\u0e04\u0e48\u0e30!", 3, true);
        } else {
            new ProgressDownloadTask(this, holder, uri, file).start();
        }
    }

    /**
     * Rows in reverse store order; positions captured by listeners and dialogs index this list.
     */
    private final ArrayList<SportFileItem> items;

    public SpotAdapter(PublicSportFragment host) {
        this.host = host;
        // Copied before reversing, so the store's own list keeps its order.
        this.items = new ArrayList<>(AppDataStore.getInstance().getSpots().items);
        Collections.reverse(items);
    }

    /**
     * On success the row is rebound. Its file is then gone, so onBindViewHolder shows it as not
     * downloaded and wires the download click instead. A file that is missing or cannot be removed
     * gives the error toast.
     */
    private void onDeleteConfirmed(final File source, final int position, final View barView, DialogInterface dialog, int which) {
        // Delete file
        dialog.dismiss();
        if (source.delete()) {
            final SpotAdapter adapter =this;
            adapter.notifyItemChanged(position);
            ToastUtil.showSuccess(barView, "\u0e25\u0e1a\u0e44\u0e1f\u0e25\u0e4c\u0e2d\u0e2d\u0e01\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27", 3, true);
        } else {
            ToastUtil.showError(barView, "\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e44\u0e14\u0e49 \u0e2b\u0e23\u0e37\u0e2d\u0e25\u0e1a\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e41\u0e25\u0e49\u0e27!", 3, true);
        }
    }

    /**
     * Second step of a delete: dismisses the options dialog and asks for confirmation, showing the
     * item title.
     */
    private void showDeleteDialog(View barView,
                                  int position, File source, DialogInterface dialog, int which) {
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(barView.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        // set dialog title
        builder.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_delete_box);
        // set message
        String fileName = "\ud83d\udcfc " + items.get(position).title;
        builder.setMessage(fileName);
        // action when Cancel
        builder.setNegativeButton(com.valneza.akomedia.R.string.spot_dialog_btn_cancel, (dialog_yn, which_yn) -> onCopyCancel(dialog_yn, which_yn));
        // action when OK
        final SpotAdapter adapter = this;
        builder.setPositiveButton(com.valneza.akomedia.R.string.spot_dialog_btn_ok, (dialog_yn, which_yn) -> adapter.onDeleteConfirmed(source, position, barView, dialog_yn, which_yn));
        // show dialog
        builder.show();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The base gets a
     * trailing separator, so neither the base itself nor a sibling folder matches. With base
     * /d/PublicSpot, "/d/PublicSpot/a.mp3" passes, while "/d/PublicSpotOld/a.mp3" and
     * "/d/PublicSpot/../a.mp3" fail. A null base, which getExternalFilesDir can return, is
     * replaced by new File(""), the working directory. An IOException gives false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The copy is named after the item title plus ".mp3" inside the first chosen folder. A title
     * that would place it elsewhere, such as one containing "../", is rejected with an IOException
     * carrying the target path. Any exception, including one from an empty paths array, ends in
     * the error toast with its message.
     */
    private void copyToFolder(View barView, File source, int position, String[] paths) {
        try {
            File target = new File(paths[0], this.items.get(position).title + ".mp3");
            if (!isInsideFolder(new File(paths[0]), target)) {
                throw new IOException(target.getPath());
            }
            copyFile(barView, source, target);
        } catch (Exception e) {
            ToastUtil.showError(barView, "\u0e44\u0e21\u0e48\u0e1e\u0e1a USB Error: " + e.getMessage(), 5, true);
        }
    }

    /**
     * Dismisses the options dialog and opens a folder picker under the storage roots; the chosen
     * paths go to copyToFolder.
     */
    private void showFolderPicker(View barView, File source, int position, DialogInterface dialog, int which) {
        dialog.dismiss();
        // action when Ok
        FilePickerConfig config = new FilePickerConfig();
        config.mode = 0;
        config.selectionType = 1;
        config.rootDir = new File("//storage");
        config.fallbackDir = new File("/mnt");
        config.initialDir = new File("/mnt");
        config.filter = null;
        FolderPickerDialog folderPicker = new FolderPickerDialog(barView.getContext(), config);
        folderPicker.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_choose_folder);
        final SpotAdapter adapter = this;
        folderPicker.setOnFolderSelectedListener(paths -> adapter.copyToFolder(barView, source, position, paths));

        //show file picker dialog box
        folderPicker.show();
    }

    /**
     * Returns true so the long press is consumed, or false when the row view has no context. OK
     * leads to the delete confirmation and the neutral button to the folder picker.
     */
    @SuppressLint("NotifyDataSetChanged")
    private boolean showItemOptions(View barView,
                                    File source, int position) {
        // Check resource
        if (barView.getContext() == null) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(barView.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        // set dialog title
        builder.setTitle(com.valneza.akomedia.R.string.spot_dialog_txt_delete);
        // set message
        String fileName = "\ud83d\udcfc " + items.get(position).title;
        builder.setMessage(fileName);
        // action when Cancel
        builder.setNegativeButton(com.valneza.akomedia.R.string.spot_dialog_btn_cancel, (dialog, which) -> onDeleteCancel(dialog, which));
        // action when Ok
        final SpotAdapter adapter = this;
        builder.setPositiveButton(com.valneza.akomedia.R.string.spot_dialog_btn_ok, (dialog, which) ->
                adapter.showDeleteDialog(barView, position, source, dialog, which));
        // action when Copy
        builder.setNeutralButton(com.valneza.akomedia.R.string.spot_dialog_btn_copy, (dialog, which) ->
                adapter.showFolderPicker(barView, source, position, dialog, which));
        // show dialog
        builder.show();
        return true;
    }

    /**
     * Copies the whole source through FileChannel.transferTo; FileOutputStream truncates an
     * existing target. Both channels are closed by try-with-resources even on failure, and the
     * success toast is shown only when no exception was thrown.
     */
    public void copyFile(View barView, File source, File target) throws IOException {
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
        ToastUtil.showSuccess(barView, "\u0e17\u0e33\u0e2a\u0e33\u0e40\u0e19\u0e32\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22", 5, true);
    }

    @Override
    public void onBindViewHolder(SpotViewHolder holder, int position) {
        // set title and des.
        SpotViewHolder.getTitleView(holder).setText(items.get(position).title);
        // Marquee text scrolls only while the view is selected, so both lines are selected here.
        SpotViewHolder.getTitleView(holder).setSelected(true);
        SpotViewHolder.getDescriptionView(holder).setText(items.get(position).description);
        SpotViewHolder.getDescriptionView(holder).setSelected(true);
        // Context cancel if null
        if (holder.itemView.getContext() == null) {
            return;
        }
        // Local file path
        String fileName = items.get(position).fileName;
        File baseDir = holder.itemView.getContext().getExternalFilesDir("PublicSpot");
        File source = new File(baseDir, fileName);
        // A file name that resolves outside the folder leaves the row without click handlers,
        // which also clears any left by an earlier bind of this recycled holder.
        if (!isInsideFolder(baseDir, source)) {
            holder.barLayout.setOnClickListener(null);
            holder.barLayout.setOnLongClickListener(null);
            return;
        }
        if (source.isFile()) {
            // change color when on play
            String selection = items.get(position).title + ";;" + source.getAbsolutePath();
            int color = host.isSongSelected(selection) ? Color.argb(50, 255, 0, 0) : Color.TRANSPARENT;
            holder.barLayout.setBackgroundColor(color);
            final SpotAdapter adapter = this;
            holder.barLayout.setOnClickListener(barView -> adapter.onSongClick(selection, barView));
            holder.barLayout.setOnLongClickListener(barView ->
                    adapter.onItemLongClick(holder, source, position, barView));
        } else {
            // not downloaded yet
            holder.barLayout.setBackgroundColor(Color.argb(50, 10, 10, 200));
            // Set listener
            String uri = "https://media.example" + items.get(position).path;
            final SpotAdapter adapter = this;
            holder.barLayout.setOnClickListener(barView -> adapter.onDownloadClick(holder, uri, source, barView));
            // The long press is cleared because a recycled holder may still carry the listener of
            // a saved-file row.
            holder.barLayout.setOnLongClickListener(null);
            holder.barLayout.setLongClickable(false);
        }
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.valneza.akomedia.R.layout.list_spor_data, parent, false);
        return new SpotViewHolder(view);
    }

    private void onSongClick(String selection, View barView) {
        host.onSongSelected(barView, selection);
    }

    private boolean onItemLongClick(SpotViewHolder holder, File source,
                                    int position, View barView) {
        return showItemOptions(holder.itemView, source, position);
    }

    private void onDownloadClick(SpotViewHolder holder, String uri, File source, View barView) {
        startDownload(holder, uri, source);
    }

    private static void onDeleteCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onCopyCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Progress views are public so code outside this adapter can reach them; the title and
     * description views are read through the static getters.
     */
    public static class SpotViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout barLayout;
        public final LinearLayout progressLayout;
        public final TextView percentText;
        public final ProgressBar progressBar;
        private final TextView titleText;
        private final TextView descriptionText;

        public SpotViewHolder(View itemView) {
            super(itemView);
            this.barLayout = itemView.findViewById(com.valneza.akomedia.R.id.layout_bar_music);
            this.progressLayout = itemView.findViewById(com.valneza.akomedia.R.id.layout_progress_mp);
            this.percentText = itemView.findViewById(com.valneza.akomedia.R.id.text_percent_mp3);
            this.progressBar = itemView.findViewById(com.valneza.akomedia.R.id.progress_mp3);
            // set title view
            this.titleText = itemView.findViewById(com.valneza.akomedia.R.id.text_music_title);
            this.titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.titleText.setSingleLine(true);
            // A repeat limit of -1 makes the marquee repeat without end.
            this.titleText.setMarqueeRepeatLimit(-1);
            // set Description view
            this.descriptionText = itemView.findViewById(com.valneza.akomedia.R.id.text_music_des);
            this.descriptionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.descriptionText.setSingleLine(true);
            this.descriptionText.setMarqueeRepeatLimit(-1);
        }

        static TextView getTitleView(SpotViewHolder holder) {
            return holder.titleText;
        }

        static TextView getDescriptionView(SpotViewHolder holder) {
            return holder.descriptionText;
        }
    }
}
