/*
 * Dismisses the given VideoOptionsDialog once the animation it listens to ends, so the panel's
 * slide-out finishes before the dialog closes.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class DisplayExitListener extends AnimatorListenerAdapter {

    final VideoOptionsDialog dialog;

    DisplayExitListener(VideoOptionsDialog videoOptionsDialog) {
        this.dialog = videoOptionsDialog;
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        dialog.dismiss();
    }
}
