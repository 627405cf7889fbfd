/*
 * Full-screen exit prompt shown as a dialog fragment over a blurred snapshot of the main
 * activity's display layout. onCreateView wires the buttons and posts two tasks to run after
 * layout: one blurs the snapshot into the backdrop image, and the other fades the backdrop in and
 * springs the box open. Every button funnels into handleExitChoice with a code: 1 quits, 3 stops
 * music and quits, and 2 cancels with a shrink-and-fade before dismissing.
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

import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.player.MusicPlayer;

public class ExitAppDialog extends DialogFragment {
    /**
     * The backdrop fades in over 1000 ms while the box scales from zero on both axes over 400 ms;
     * the anticipate-overshoot interpolator dips below zero and overshoots full size before
     * settling.
     */
    private static void animateIntro(ImageView imageView, LinearLayout mainBox) {
        ObjectAnimator animatorImageView = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0f, 1f);
        animatorImageView.setDuration(1000).start();

        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(mainBox, View.SCALE_Y, 0f, 1f);
        animScaleY.setInterpolator(new AnticipateOvershootInterpolator());
        animScaleY.setDuration(400).start();

        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(mainBox, View.SCALE_X, 0f, 1f);
        animScaleX.setInterpolator(new AnticipateOvershootInterpolator());
        animScaleX.setDuration(400).start();
    }

    /**
     * Returns without doing anything when the fragment is detached, since the activity supplies
     * both the source view and the RenderScript context.
     */
    private void blurBackground(View displayBlur) {
        if (getActivity() == null) {
            return;
        }
        View displayLayout = ((MainActivity) getActivity()).displayLayout;
        Bitmap image = Bitmap.createBitmap(displayLayout.getWidth(), displayLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(image, 0, 0, null);
        displayLayout.draw(canvas);
        // The output is sized to the target view, which is why the caller posts this until after
        // layout; a zero width or height would make createBitmap throw.
        Bitmap outBitmap = Bitmap.createBitmap(displayBlur.getWidth(), displayBlur.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(outBitmap).drawBitmap(image, 0, 0, null);
        RenderScript rs = RenderScript.create(this.getActivity());
        Allocation tmpIn = Allocation.createFromBitmap(rs, outBitmap);
        Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.getElement());
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(22f);
        // Blurs from the input allocation into the output one, then copyTo writes the pixels
        // back into outBitmap.
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        displayBlur.setBackground(new BitmapDrawable(getResources(), outBitmap));
        // The RenderScript context is released only after the pixels are copied out, so each call
        // builds and tears down its own context.
        rs.destroy();
    }

    public void handleExitChoice(int action) {
        if (getView() == null) {
            return;
        }

        // Both buttons are disabled first so a repeated tap cannot rerun the choice while the
        // cancel animation plays.
        getView().findViewById(R.id.yes_exit_now).setEnabled(false);
        getView().findViewById(R.id.no_exit_cancel).setEnabled(false);

        if (action == 3) {
            MusicPlayer.getInstance().stop();
        }
        // Codes 1 and 3 dismiss and then finish every activity in the task; for code 3 the music
        // is stopped before that.
        if (action != 2) {
            dismiss();
        }

        if (action != 2 && getActivity() != null) {
            getActivity().finishAffinity();
        }

        if (action == 2) {
            ObjectAnimator.ofFloat(getView().findViewById(R.id.layout_box), View.SCALE_X, 0f)
                    .setDuration(120)
                    .start();

            ObjectAnimator.ofFloat(getView().findViewById(R.id.layout_box), View.SCALE_Y, 0f)
                    .setDuration(120)
                    .start();

            // Cancel fades the whole view over 360 ms, outlasting the 120 ms shrink, and dismisses
            // only when the fade ends.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exit_app_dislog, container, false);
        if (getDialog() != null) {
            // A transparent window background lets the blurred image show instead of the theme's
            // black fill.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        view.findViewById(R.id.yes_exit_now).setOnClickListener(v -> onExitNowClicked(v));
        // The exit-with-music button is hidden entirely when the player reports no music, so code
        // 3 can only arise when music exists.
        if (MusicPlayer.getInstance().hasMusic()) {
            view.findViewById(R.id.yes_exit_music).setOnClickListener(v -> onExitMusicClicked(v));
        } else {
            view.findViewById(R.id.yes_exit_music).setVisibility(View.GONE);
        }

        ImageView displayBlur = view.findViewById(R.id.display_exit);
        // Posted so the view has its measured size before the blur reads it.
        displayBlur.post(() -> onDisplayPosted(displayBlur));

        LinearLayout mainBox = view.findViewById(R.id.layout_box);
        view.findViewById(R.id.no_exit_cancel).setOnClickListener(v -> onCancelClicked(v));

        view.post(() -> animateIntro(displayBlur, mainBox));

        return view;
    }

    private void onExitNowClicked(View v) {
        handleExitChoice(1);
    }

    private void onExitMusicClicked(View v) {
        handleExitChoice(3);
    }

    private void onDisplayPosted(ImageView displayBlur) {
        blurBackground(displayBlur);
    }

    private void onCancelClicked(View v) {
        handleExitChoice(2);
    }
}
