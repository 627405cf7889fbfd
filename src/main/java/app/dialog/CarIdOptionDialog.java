/*
 * Shows the options for one project over a blurred copy of the current screen. Export switches
 * MainActivity to a ScreenRecordFragment for the item, and cancel calls dismiss(). The work is posted
 * until after layout, so the backdrop blur and the pop-in animation run only once the views have
 * sizes.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.fragments.ScreenRecordFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.model.ProjectInfo;

import json.JsonParser;

public class CarIdOptionDialog extends DialogFragment {
    private ProjectInfo project;
    public CarIdOptionDialog() {
    }
    public CarIdOptionDialog(ProjectInfo project) {
        this.project = project;
        Bundle args = new Bundle();
        args.putString("preview", new JsonParser().toJson(project));
        setArguments(args);
    }

    private void onExportClicked(View v) {
        if (getActivity() == null) return;
        ((MainActivity) getActivity()).switchFragment(new ScreenRecordFragment(project));
    }
    private void onCancelClicked(View view) {
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework (no-argument constructor), the item comes back from the arguments.
        if (project == null)
            project = new JsonParser().fromJson(requireArguments().getString("preview"), ProjectInfo.class);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.option_anime_dialog, container, false);

        if (getDialog()!=null) getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View export = view.findViewById(R.id.create_file_vdo);
        // Export only switches fragments; this dialog does not call dismiss() itself on that path.
        export.setOnClickListener(v -> onExportClicked(v));

        ImageView displayExit = view.findViewById(R.id.display_exit);

        // The post delays the blur until the image view has been measured. A zero width or height
        // would make Bitmap.createBitmap throw.
        displayExit.post(() -> onExitImageReady(displayExit));

        LinearLayout layoutMain = view.findViewById(R.id.layout_box);
        View cancel = view.findViewById(R.id.no_exit_cancel);
        cancel.setOnClickListener(v -> onCancelClicked(v));
        // The box starts at zero scale so that animateIn can grow it from nothing without a
        // visible flash at full size.
        layoutMain.setScaleX(0f);
        layoutMain.setScaleY(0f);

        view.post(() -> animateIn(displayExit, layoutMain));

        return view;
    }

    /**
     * The backdrop fades in over 1000 ms. The box scales on both axes over 400 ms, and its
     * anticipate-overshoot curve makes it dip and spring past full size before settling.
     */
    private static void animateIn(ImageView displayExit, LinearLayout layoutMain) {
        ObjectAnimator.ofFloat(displayExit,View.ALPHA, 0.0f, 1.0f)
                .setDuration(1000)
                .start();
        ObjectAnimator animator;
        animator =  ObjectAnimator.ofFloat(layoutMain, View.SCALE_Y, 0.0f, 1.0f);
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.setDuration(400).start();
        animator =  ObjectAnimator.ofFloat(layoutMain, View.SCALE_X, 0.0f, 1.0f);
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.setDuration(400).start();
    }

    private void onExitImageReady(ImageView displayExit) {
        blurBackground(displayExit);
    }

    private void blurBackground(View targetView) {
        if (getActivity() == null) return;
        // ถ่ายภาพหน้าจอ
        View rootView = ((MainActivity)getActivity()).displayLayout;
        // The snapshot is as large as displayLayout; drawing the layout into it captures what is
        // currently on screen.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap,0f,0f,null);
        rootView.draw(canvas);

        // สร้าง Bitmap ใหม่สำหรับใช้เป็น background ของ view ที่ต้องการ
        Bitmap blurredBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(blurredBitmap);
        canvas.drawBitmap(bitmap, 0f,0f,null);

        // ใช้ RenderScript เพื่อทำการเบลอ
        RenderScript rs = RenderScript.create(getActivity());
        Allocation allocation = Allocation.createFromBitmap(rs, blurredBitmap);
        // The blur reads the input allocation and writes a second one of the same type; the result
        // is then copied back into blurredBitmap.
        Allocation output = Allocation.createTyped(rs, allocation.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, allocation.getElement());
        script.setInput(allocation);
        // The radius is 22, close to the 25 maximum that ScriptIntrinsicBlur allows.
        script.setRadius(22f); // เลือกความเบลอ
        script.forEach(output);
        output.copyTo(blurredBitmap);

        // กำหนดเป็น background ของ view
        targetView.setBackground(new BitmapDrawable(getResources(), blurredBitmap));

        // ปลดปล่อยทรัพยากร RenderScript
        rs.destroy();
    }
}
