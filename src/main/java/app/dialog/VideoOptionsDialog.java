/*
 * Shows a full-screen options panel for one downloaded video, with play, share, delete and dismiss
 * actions. The two-argument constructor resolves the file on external storage and saves it in the
 * fragment arguments. onCreate restores it from there when the framework rebuilds the dialog
 * through the no-argument constructor. onCreateView wires the buttons and parks the panel
 * off-screen; after layout it loads the thumbnail, blurs a snapshot of the host's display layout
 * as the backdrop, and slides the panel in. Exits slide the panel up and dismiss from an animation
 * listener, and deleting also reloads the parent list.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.File;

import app.fragments.PdfListFragment;

import app.model.ProjectInfo;

import app.task.ProjectLoadTask;

import app.util.ToastUtil;

public class VideoOptionsDialog extends DialogFragment {

    /**
     * List fragment reloaded after a delete; null-checked before use.
     */
    private PdfListFragment videoItem;
    /**
     * Set only by the two-argument constructor and read only by the name builders it calls; null
     * after framework recreation.
     */
    private final ProjectInfo videoInfo;
    /**
     * Resolved once in the constructor and carried through the arguments bundle, so recreation
     * restores the same path.
     */
    private File videoFile;

    public VideoOptionsDialog() {
        videoInfo = null;
    }

    public VideoOptionsDialog(PdfListFragment videoItem, ProjectInfo videoInfo) {
        this.videoItem = videoItem;
        this.videoInfo = videoInfo;

        // Videos live in a subfolder of the public Movies directory on external storage.
        File mp4VideoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Ako2020Anime");

        videoFile = new File(mp4VideoPath.getAbsolutePath(), buildMp4FileName());

        // The .mp4 name is preferred; the .webm name is used whenever no .mp4 exists, without
        // checking that the .webm exists either.
        if (!videoFile.exists()) {
            videoFile = new File(mp4VideoPath.getAbsolutePath(), buildWebmFileName());
        }
        Bundle args = new Bundle();
        // File is Serializable, so the path survives the fragment being destroyed and rebuilt.
        args.putSerializable("videoFile", videoFile);
        setArguments(args);
    }

    private String buildMp4FileName() {
        // Joins id, title, category and date with underscores, turns date slashes into dashes, and
        // cuts the result to 92 characters before adding the extension; e.g. id 7, title Intro,
        // category Demo and date a/b give 7_Intro_Demo_a-b.mp4.
        String fileName = videoInfo.id + "_" + videoInfo.title + "_" + videoInfo.category + "_" + videoInfo.date.replaceAll("/", "-");
        return (fileName.length() > 92 ? fileName.substring(0, 92) : fileName) + ".mp4";
    }

    private String buildWebmFileName() {
        // Same base, but .mp4 is appended before the 92-character cut and .webm after it, so the
        // example above becomes 7_Intro_Demo_a-b.mp4.webm; a 90-character base keeps only ".m" of
        // .mp4 before the .webm.
        String fileName = videoInfo.id + "_" + videoInfo.title + "_" + videoInfo.category + "_" + videoInfo.date.replaceAll("/", "-") + ".mp4";
        return (fileName.length() > 92 ? fileName.substring(0, 92) : fileName) + ".webm";
    }

    private void onDeleteFileClick(View view) {

        // Needs a context for the provider URI and the activity for the toast and content
        // resolver.
        if (getActivity() == null || getContext() == null) {
            return;
        }

        if (videoFile.exists()) {

            // Built before deleting and used only when the direct File.delete fails, as a second
            // attempt through the content resolver; the authority must match the app's declared
            // FileProvider.
            Uri fileUri = FileProvider.getUriForFile(getContext(),
                    "com.valneza.akomedia.provider",
                    videoFile);

            if (videoFile.delete()) {
                ToastUtil.showMessage(((MainActivity) getActivity()).displayLayout,
                        "คุณลบไฟล์ VDO ออก สำเร็จแล้วค่ะ!",
                        Toast.LENGTH_LONG, true);
            } else {
                getActivity().getContentResolver().delete(fileUri, null, null);
            }
        }

        // Dismisses whether or not anything was deleted, then reloads the list so a removed file
        // drops out of it.
        dismiss();

        // ทำการ เพิ่มลิสระหม่
        if (videoItem != null) {
            new ProjectLoadTask(videoItem).start();
        }
    }

    private void onShareFileClick(View view) {

        if (getContext() == null) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("video/*");

        // Add subject Here
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Animation VDO");
        String app_text = "เอนิเมชั่น DEMO STUDIO";
        shareIntent.putExtra(Intent.EXTRA_TEXT, app_text);

        // URI for file
        Uri file_path = FileProvider.getUriForFile(getContext(),
                "com.valneza.akomedia.provider",
                videoFile);

        // Add the URI to the Intent.
        shareIntent.putExtra(Intent.EXTRA_STREAM, file_path);
        // setFlags replaces every flag with the read grant, which lets the receiving app open the
        // content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share Video"));

        dismiss();
    }

    /**
     * Slides the panel 2000 px up over 300 ms and dismisses through PanelExitListener when the
     * slide ends; onDisplayExitClick does the same with DisplayExitListener, so the two exits
     * behave alike.
     */
    private void onNoExitClick(View parent, View view) {

        View layoutBox = parent.findViewById(R.id.layout_box);
        ObjectAnimator anim = ObjectAnimator.ofFloat(layoutBox, View.TRANSLATION_Y, -2000f);
        // ยกเลิก
        anim.addListener(new PanelExitListener(this));
        anim.setDuration(300).start();
    }

    private void onDisplayExitClick(View parent, View view) {

        View layoutBox = parent.findViewById(R.id.layout_box);
        ObjectAnimator anim = ObjectAnimator.ofFloat(layoutBox, View.TRANSLATION_Y, -2000f);
        // ยกเลิก
        anim.addListener(new DisplayExitListener(this));
        anim.setDuration(300).start();
    }

    /**
     * Called from a post after layout, so display_exit and the host layout already have real sizes
     * for the blur bitmaps.
     */
    private void showThumbnailAndAnimate(AppCompatImageView imageThumbnail, View rootView) {

        // แสดงรูป video
        Bitmap originalThumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

        imageThumbnail.setImageBitmap(originalThumbnail);

        // ทำสีพื้นให้เบลอ
        View display_exit = rootView.findViewById(R.id.display_exit);
        blurBackground(display_exit);

        // The blurred backdrop fades in over 600 ms while the panel slides from -2000 px back to
        // its place in 300 ms.
        ObjectAnimator shildInAnimin1 = ObjectAnimator.ofFloat(rootView.findViewById(R.id.display_exit), View.ALPHA, 0f, 1f);
        shildInAnimin1.setDuration(600).start();

        ObjectAnimator shildInAnimin2 = ObjectAnimator.ofFloat(rootView.findViewById(R.id.layout_box), View.TRANSLATION_Y, -2000f, 0f);
        shildInAnimin2.setDuration(300).start();
    }

    private void onThumbnailClick(View view) {
        openVideo();
    }

    private void onReadFileClick(View view) {
        openVideo();
    }

    private void openVideo() {

        if (getActivity() == null) {
            return;
        }

        // Opens the file in an external viewer through its content URI with a read grant, then
        // closes the dialog.
        Uri file_path = FileProvider.getUriForFile(getActivity(), "com.valneza.akomedia.provider", videoFile);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setDataAndType(file_path, "video/mp4"); //MIME Type of the content description
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(shareIntent);

        dismiss();
    }

    /**
     * Renders the host's display layout into a bitmap, copies the top-left region that matches the
     * given view's size, blurs it and sets it as that view's background; both views need a nonzero
     * size, since createBitmap rejects zero dimensions.
     */
    private void blurBackground(View view) {

        if (getActivity() == null) {
            return;
        }

        // The cast means the dialog must be hosted by MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();

        View mainDrawingView = mainActivity.displayLayout;
        Bitmap mainDrawingViewBitmap = Bitmap.createBitmap(mainDrawingView.getWidth(), mainDrawingView.getHeight(), Bitmap.Config.ARGB_4444);// bitmap is my source bitmap
        Canvas mainDrawingViewCanvas = new Canvas(mainDrawingViewBitmap);
        mainDrawingViewCanvas.drawBitmap(mainDrawingViewBitmap, 0, 0, null);
        mainDrawingView.draw(mainDrawingViewCanvas);


        Bitmap beBlurBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas beBlurCanvas = new Canvas(beBlurBitmap);
        // Drawing the snapshot at 0,0 into a bitmap of the target's size crops it; e.g. a
        // 1080x1920 snapshot drawn into a 1080x1000 target keeps only the top 1000 rows.
        beBlurCanvas.drawBitmap(mainDrawingViewBitmap, 0, 0, null);

        // เปลี่ยน สีพื้น
        RenderScript rs = RenderScript.create(getActivity());
        Allocation input = Allocation.createFromBitmap(rs, beBlurBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input.getElement());
        script.setInput(input);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        script.setRadius(25f);
        // The blur reads the input allocation and writes a second one, and the result is copied
        // back into beBlurBitmap.
        script.forEach(output);
        output.copyTo(beBlurBitmap);

        // ตั้งพื้นหลังที่เบลอแล้ว
        view.setBackground(new BitmapDrawable(getResources(), beBlurBitmap));
        // The RenderScript context is released only after the result has been copied out.
        rs.destroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework (no-argument constructor), the file comes back from the
        // arguments and the list is the parent fragment.
        if (videoFile == null) {
            // The cast requires the parent fragment to be a PdfListFragment; videoInfo stays null
            // here, which only matters to the name builders, and those run only in the
            // two-argument constructor.
            videoItem = (PdfListFragment) getParentFragment();
            videoFile = (File) requireArguments().getSerializable("videoFile");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.option_media_dialog_view, container, false);

        if (getDialog() != null) {
            // ทำพื้นหลังให้โปร่งใส
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        AppCompatImageView imageThumbnail = dialogView.findViewById(R.id.image_thumbnail);
        imageThumbnail.setOnClickListener(this::onThumbnailClick);

        // การเล่น วีดีโอ
        dialogView.findViewById(R.id.read_file_vdo).setOnClickListener(this::onReadFileClick);

        // การลบ
        dialogView.findViewById(R.id.delete_file_vdo).setOnClickListener(this::onDeleteFileClick);

        // การแชร์
        dialogView.findViewById(R.id.shared_file_vdo).setOnClickListener(this::onShareFileClick);

        // แบบไม่ออก
        dialogView.findViewById(R.id.no_exit_cancel).setOnClickListener((view) -> onNoExitClick(dialogView, view));

        // แบบออก
        dialogView.findViewById(R.id.display_exit).setOnClickListener((view) -> onDisplayExitClick(dialogView, view));

        // นำ lay_box ออกไปก่อน
        ObjectAnimator shildOutAnimin = ObjectAnimator.ofFloat(dialogView.findViewById(R.id.layout_box), View.TRANSLATION_Y, -2000f);
        // Runs with the default 300 ms duration and moves the panel 2000 px up, so it starts
        // off-screen before showThumbnailAndAnimate slides it back.
        shildOutAnimin.start();

        // Posted so it runs after the view is attached and measured; run directly, it would hand
        // zero-size views to blurBackground.
        dialogView.post(() -> showThumbnailAndAnimate(imageThumbnail, dialogView));

        return dialogView;
    }

}
