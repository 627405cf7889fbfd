/*
 * Builds a RecyclerView adapter that lists spot audio items. The list merges a private store with
 * every category's files and device entries, skips repeated file names, and is then reversed. Each
 * bound row takes one of three behaviors. Disabled rows show a notice. Rows whose file exists in
 * the app's external "PrivateSpot" directory play through the fragment on tap and open a menu on
 * long press. Other rows start a download when the device is connected. The long-press menu chains
 * dialogs, leading either to a delete confirmation or to a folder picker that copies the file.
 */
package app.spot;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.R;

import app.download.ProgressDownloadWithMessageTask;
import app.ui.SportPrivateFragment;

import app.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

import network.ConnectivityHelper;

import app.dialogs.FolderPickerDialog;

import model.FilePickerConfig;

import model.Category;
import data.CategoryRepository;
import model.SpotEntry;

import spot.SportFileItem;
import spot.PrivateSpotStore;

public class SpotListAdapter extends RecyclerView.Adapter<SpotListAdapter.SpotViewHolder> {
    /**
     * Filled once in the constructor. Row positions captured by the click listeners index into
     * this list.
     */
    private final ArrayList<SportFileItem> spots;
    /**
     * Fragment that plays a chosen item and reports which item is currently selected.
     */
    private final SportPrivateFragment player;

    public SpotListAdapter(SportPrivateFragment player) {
        this.player = player;
        // Store items are copied first and are not checked against each other; only category items
        // are filtered by file name.
        this.spots = new ArrayList<>(PrivateSpotStore.getInstance().getSpots().items);
        ArrayList<Category> categories = new ArrayList<>(CategoryRepository.getInstance().getData().categories);
        for (Category category : categories) {
            for (SportFileItem item : category.files) {
                // If the store already holds "a.mp3", a category file with that name is skipped,
                // and so is any later device file with the same name.
                if (isNotDuplicate(item.fileName)) {
                    spots.add(item);
                }
            }

            for (SpotEntry spotEntry : category.devices) {
                for (SportFileItem item : spotEntry.files) {
                    if (isNotDuplicate(item.fileName)) {
                        spots.add(item);
                    }
                }
            }
        }

        // Reversal puts the last category's device files first and the store items last.
        Collections.reverse(spots);
    }

    private boolean isNotDuplicate(String otherPath) {
        // Linear scan for each candidate, so building the list takes time quadratic in its size.
        return spots.stream().noneMatch(item -> matchesPath(otherPath, item));
    }

    private static boolean matchesPath(String otherPath, SportFileItem item) {
        // Exact, case-sensitive comparison of file names.
        return item.fileName.equals(otherPath);
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.list_spor_data, parent, false);
        return new SpotViewHolder(view);
    }

    /**
     * newSub has the form "title;;absolute path", the same key that isSelected compares against.
     */
    private void playSpot(String newSub, View view){
        player.selectSong(view, newSub);
    }

    private boolean onItemLongClick(File mp3File, int position, View view) {
        return showItemMenu(view, mp3File, position);
    }

    private void startDownloadFrom(SpotViewHolder holder, String url, File mp3File, View view) {
        startDownload(holder, url, mp3File);
    }

    /**
     * Text is bound first; listeners and background are set only when a context is available.
     */
    @Override
    public void onBindViewHolder(final SpotViewHolder holder, final int position) {
        // items with status "close" are disabled
        final boolean play = !spots.get(position).status.equals("close");

        holder.getTitleText().setText(spots.get(position).title);
        // Selecting the view is what lets the marquee configured in the holder scroll.
        holder.getTitleText().setSelected(true);
        // Disabled rows get a muted-speaker mark appended to their description.
        String descNote = spots.get(position).description + (!play ? " 🔇" : "");
        holder.getDescText().setText(descNote);
        holder.getDescText().setSelected(true);

        // Without a context the file location can't be resolved, so only the text is bound.
        if (holder.itemView.getContext() == null) return;

        // A recycled holder may carry another row's long-press menu; only a downloaded row sets it again.
        holder.barLayout.setOnLongClickListener(null);
        holder.barLayout.setLongClickable(false);
        if (play) {
            String fileName = spots.get(position).fileName;
            // Whether this file exists decides between playing and downloading.
            File mp3File = new File(holder.itemView.getContext().getExternalFilesDir("PrivateSpot"), fileName);
            if (mp3File.isFile()) {
                String newSub = spots.get(position).title + ";;" + mp3File.getAbsolutePath();
                boolean isSelected = player.isSelected(newSub);
                // Selected rows get a faint red tint (alpha 50 of 255); other rows are cleared of
                // any tint left by recycling.
                int underlineColor = isSelected ? Color.argb(50, 255, 0, 0) : Color.TRANSPARENT;
                holder.barLayout.setBackgroundColor(underlineColor);

                holder.barLayout.setOnClickListener(v -> playSpot(newSub, v));
                // position is captured at bind time and later indexes spots for the dialog titles.
                holder.barLayout.setOnLongClickListener(v -> onItemLongClick(mp3File, position, v));
            } else {
                // A blue tint marks rows not yet downloaded. No long-press listener is set here,
                // which is why the one cleared above stays cleared.
                holder.barLayout.setBackgroundColor(Color.argb(50, 10, 10, 200));
                // The item path is appended to a fixed base address as is, so any separating slash
                // has to come from the path.
                String path = "https://spots.example" + spots.get(position).path;
                holder.barLayout.setOnClickListener(v -> startDownloadFrom(holder, path, mp3File, v));
            }
        } else {
            // An amber tint with a higher alpha (100) marks disabled rows.
            holder.barLayout.setBackgroundColor(Color.argb(100, 255, 204, 0));
            holder.barLayout.setOnClickListener(SpotListAdapter::showNoPlayNotice);
        }
    }

    private static void showNoPlayNotice(View v) {
        // Static so it can serve directly as a method-reference click listener.
        ToastUtil.showError(v,("🔇 ไฟล์ถูกปิดการใช้งาน กรุณาเปิดการใช้งานก่อนค่ะ!"), 1, true);
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }

    private void startDownload(SpotViewHolder holder, String url, File mp3File) {
        // The download runs only while connected; otherwise an error toast is shown on the row.
        if (ConnectivityHelper.getInstance().isConnected()) {
            // The adapter, holder, source address and target file go to the task, which is started
            // at once.
            ProgressDownloadWithMessageTask task = new ProgressDownloadWithMessageTask(
                    this,
                    holder,
                    url,
                    mp3File);
            task.start();
        } else {
            ToastUtil.showError(holder.itemView, ("กรุณาเชื่อมต่ออินเตอร์เน็ต ก่อนค่ะ!"), 3, true);
        }
    }

    /**
     * Dismisses the menu first, then opens a picker starting under "/mnt". The selected paths are
     * passed on to copyToUsb.
     */
    private void showFolderPicker(View view, File mp3File, int position, DialogInterface dialog, int which) {
        dialog.dismiss();
        FilePickerConfig config = new FilePickerConfig();
        config.mode = 0;
        config.selectionType = 1;
        config.rootDir = new File("//storage");
        config.fallbackDir = new File("/mnt");
        config.initialDir = new File("/mnt");
        config.filter = null;
        FolderPickerDialog dialogFolder = new FolderPickerDialog(view.getContext(), config);
        dialogFolder.setTitle(R.string.spot_dialog_txt_choose_folder);
        dialogFolder.setOnFolderSelectedListener((paths) -> copyToUsb(view, mp3File, position, paths));
        dialogFolder.show();
    }

    /**
     * Deleting keeps the item in the list. notifyItemChanged rebinds the row, and since the file
     * is gone the row returns to the download state.
     */
    private void deleteSpotFile(File mp3File, int position, View view, DialogInterface dialog, int which) {
        dialog.dismiss();
        // delete returns false both when it fails and when the file is already missing, so one
        // message covers both cases.
        if (mp3File.delete()) {
            notifyItemChanged(position);
            ToastUtil.showSuccess(view, "ลบไฟล์ออกเรียบร้อยแล้ว", 3, true);
        } else {
            ToastUtil.showError(view, ("ไม่สามารถลบออกได้ หรือไม่มีไฟล์อยู่แล้ว!"), 3, true);
        }
    }

    /**
     * Second confirmation step, reached from the positive button of the long-press menu.
     */
    private void showDeleteDialog(View view, int position, File mp3File, DialogInterface dialog, int which) {
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.spot_dialog_txt_delete_box);
        builder.setMessage("📼 " + spots.get(position).title);
        builder.setNegativeButton(R.string.spot_dialog_btn_cancel, SpotListAdapter::closeDialog);
        builder.setPositiveButton(R.string.spot_dialog_btn_ok, (dialog1, which1) -> deleteSpotFile(mp3File, position, view, dialog1, which1));
        builder.show();
    }

    private static void closeDialog(DialogInterface dialog1, int which1) {
        dialog1.dismiss();
    }

    /**
     * Returns true to consume the long press; without a context it returns false and the press is
     * not handled.
     */
    private boolean showItemMenu(View view, File mp3File, int position) {
        if (view.getContext() == null) return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.spot_dialog_txt_delete);
        builder.setMessage("📼 " + spots.get(position).title);
        builder.setNegativeButton(R.string.spot_dialog_btn_cancel, SpotListAdapter::cancelDialog);
        builder.setPositiveButton(R.string.spot_dialog_btn_ok, (dialog1, which1) -> showDeleteDialog(view, position, mp3File, dialog1, which1));
        // The neutral button leads to the folder picker for copying.
        builder.setNeutralButton(R.string.spot_dialog_btn_copy, (dialog, which) -> showFolderPicker(view, mp3File, position, dialog, which));
        builder.show();
        return true;
    }

    /**
     * Only the first selected folder is used. The target is named title plus ".mp3", so two items
     * with equal titles write to the same file.
     */
    private void copyToUsb(View view, File mp3File, int position, String[] paths) {
        try {
            File dstFile = new File(paths[0], spots.get(position).title + ".mp3");
            copyFile(view, mp3File, dstFile);
        } catch (Exception e) {
            // Also catches an empty paths array, which throws on index 0, as well as copy I/O
            // errors.
            ToastUtil.showError(view, ("ไม่พบ USB Error: " + e.getMessage()), 5, true);
        }
    }

    private static void cancelDialog(DialogInterface dialog1, int which1) {
        dialog1.dismiss();
    }

    /**
     * Both channels are closed by try-with-resources. The success toast is shown only if the
     * transfer did not throw.
     */
    public void copyFile(View view, File srcFile, File dstFile) throws IOException {
        try (FileChannel f_in = new FileInputStream(srcFile).getChannel();
             FileChannel f_out = new FileOutputStream(dstFile).getChannel()) {
            f_in.transferTo(0, f_in.size(), f_out);
        }
        ToastUtil.showSuccess(view, "ทำสำเนาเรียบร้อย", 5, true);
    }


    /**
     * Caches the row's views once per holder. The bar and progress views are public, while the
     * title and description are reachable only within this file.
     */
    public static class SpotViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout barLayout;
        public final LinearLayout progressLayout;
        public final TextView percentText;
        public final ProgressBar progressBar;
        private final TextView titleText;
        private final TextView descText;

        public SpotViewHolder(View itemView) {
            super(itemView);
            barLayout = itemView.findViewById(R.id.layout_bar_music);
            progressLayout = itemView.findViewById(R.id.layout_progress_mp);
            percentText = itemView.findViewById(R.id.text_percent_mp3);
            progressBar = itemView.findViewById(R.id.progress_mp3);

            titleText = itemView.findViewById(R.id.text_music_title);
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setSingleLine(true);
            // A limit of -1 makes the marquee repeat indefinitely.
            titleText.setMarqueeRepeatLimit(-1);

            descText = itemView.findViewById(R.id.text_music_des);
            descText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            descText.setSingleLine(true);
            descText.setMarqueeRepeatLimit(-1);
        }

        private TextView getTitleText() {
            return titleText;
        }

        private TextView getDescText() {
            return descText;
        }
    }
}
