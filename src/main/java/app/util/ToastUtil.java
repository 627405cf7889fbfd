package app.util;

import android.view.View;
import android.widget.Toast;

/**
 * Short on-screen messages. Callers run on the UI thread and on worker threads alike, so each
 * message is posted to its anchor view; a null anchor (a detached fragment) shows nothing.
 * A duration of 0 is short and any other value is long, since callers pass Toast.LENGTH_SHORT/LONG
 * as well as seconds (3, 5, 10). The style names and the flag have no look of their own in a plain
 * Toast.
 */
public class ToastUtil {

    private static void post(View anchor, String msg, int duration) {
        if (anchor == null) return;
        anchor.post(() -> Toast.makeText(anchor.getContext(), msg,
                duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
    }

    public static void show(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showError(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showSuccess(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showWarning(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showMessage(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showNotice(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }

    public static void showToast(View anchor, String msg, int duration, boolean flag) {
        post(anchor, msg, duration);
    }
}
