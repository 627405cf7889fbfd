/*
 * Full-screen dialog fragment that shows a supplied message over a blurred snapshot of the main
 * activity's display layout, with one button that closes it. onCreateView sets the text, posts the
 * blur until after layout, and starts the intro animations at once. The button runs
 * animateDismiss, which shrinks and fades the box before dismissing.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

public class EndGpsDialog extends DialogFragment {
    /**
     * Fixed at construction, kept in the arguments, and written into the title text view on every
     * onCreateView.
     */
    private String message;

    public EndGpsDialog() {
    }

    public EndGpsDialog(String messageToShow) {
        message = messageToShow;
        Bundle args = new Bundle();
        args.putString("message", messageToShow);
        setArguments(args);
    }

    /**
     * Skipped when detached. Otherwise it draws the display layout into a bitmap, copies that into
     * one sized to the target view, blurs it into a second allocation with radius 22, and sets the
     * result as the target's background.
     */
    private void blurBackground(View display) {
        if (getActivity() == null) {
            return;
        }
        View displayLayout = ((MainActivity) getActivity()).displayLayout;
        Bitmap image = Bitmap.createBitmap(displayLayout.getWidth(), displayLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(image, 0, 0, null);
        displayLayout.draw(canvas);
        // Needs the target view already measured, hence the posted call; a zero size would make
        // createBitmap throw.
        Bitmap outBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(outBitmap).drawBitmap(image, 0, 0, null);
        RenderScript rs = RenderScript.create(this.getActivity());
        Allocation tmpIn = Allocation.createFromBitmap(rs, outBitmap);
        Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.getElement());
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(22f);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        display.setBackground(new BitmapDrawable(getResources(), outBitmap));
        // Released only after copyTo, since the allocation belongs to this context.
        rs.destroy();
    }

    public void animateDismiss() {
        // A detached fragment has no view, so there is nothing to animate or dismiss.
        if (getView() == null) {
            return;
        }

        ObjectAnimator.ofFloat(getView().findViewById(R.id.layout_box_bg), View.SCALE_X, 0f)
                .setDuration(120)
                .start();

        ObjectAnimator.ofFloat(getView().findViewById(R.id.layout_box_bg), View.SCALE_Y, 0f)
                .setDuration(120)
                .start();

        // Disabling the button stops a second tap from restarting the animation.
        getView().findViewById(R.id.exit_cancel).setEnabled(false);

        // The 360 ms fade outlasts the 120 ms shrink, and dismiss runs only once the fade ends.
        ObjectAnimator animatorDismiss = ObjectAnimator.ofFloat(getView(), View.ALPHA, 0f);
        animatorDismiss.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismiss();
            }
        });

        animatorDismiss.setDuration(360).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework (no-argument constructor), the message comes back from the arguments.
        if (message == null) message = requireArguments().getString("message");
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.end_gps_dislog, container, false);
        if (getDialog() != null) {
            // A transparent window background lets the blurred backdrop replace the theme's black
            // fill.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView displayBlur = view.findViewById(R.id.display_gb);
        displayBlur.post(() -> blurBackgroundOnLayout(displayBlur));

        LinearLayout mainBox = view.findViewById(R.id.layout_box_bg);

        TextView text = view.findViewById(R.id.title_show_end);
        text.setText(message);

        view.findViewById(R.id.exit_cancel).setOnClickListener(v -> onCancelClicked(v));

        // Started directly rather than posted, so the animation begins before layout. The box
        // springs from zero over 400 ms with overshoot while the backdrop fades in over a second.
        ObjectAnimator animatorImageView = ObjectAnimator.ofFloat(displayBlur, View.ALPHA, 0f, 1f);
        animatorImageView.setDuration(1000).start();

        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(mainBox, View.SCALE_Y, 0f, 1f);
        animScaleY.setInterpolator(new AnticipateOvershootInterpolator());
        animScaleY.setDuration(400).start();

        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(mainBox, View.SCALE_X, 0f, 1f);
        animScaleX.setInterpolator(new AnticipateOvershootInterpolator());
        animScaleX.setDuration(400).start();

        return view;
    }

    private void blurBackgroundOnLayout(ImageView displayBlur) {
        blurBackground(displayBlur);
    }

    private void onCancelClicked(View v) {
        animateDismiss();
    }
}
