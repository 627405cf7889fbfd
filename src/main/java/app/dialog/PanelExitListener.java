/*
 * Closes the held VideoOptionsDialog when the cancel button's slide-up animation ends, so the
 * panel leaves view before dismissal.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PanelExitListener extends AnimatorListenerAdapter {

    final VideoOptionsDialog dialog;

    PanelExitListener(VideoOptionsDialog videoOptionsDialog) {
        this.dialog = videoOptionsDialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        dialog.dismiss();
    }

}
