package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher the start command runs inside Robolectric: starts the backend stub, launches
 * AkoApplication and MainActivity, runs the main looper until the first screen (a fragment with
 * its view) is up, and prints that screen's fragment name and visible texts. When the app asks for
 * its permissions, the launcher answers as the user of the system dialog would: it allows them.
 * Not a test: its name keeps it out of surefire's runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    private static final long WAIT_MS = 30_000;

    @Test
    @SuppressWarnings("unchecked")
    public void showFirstScreen() throws Exception {
        BackendStub.start();
        // by name: the launcher compiles even while the app's classes are left out of the build
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName("com.valneza.akomedia.MainActivity");
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(main).setup().get();

        Fragment screen = null;
        boolean answered = false;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (screen == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !answered) {
                answered = true;
                String[] permissions = request.requestedPermissions;
                int[] results = new int[permissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                shadowOf(activity.getApplication()).grantPermissions(permissions);
                System.out.println("permissions asked and allowed: " + permissions.length);
                activity.onRequestPermissionsResult(request.requestCode, permissions, results);
                continue;
            }
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.isResumed() && f.getView() != null) {
                    screen = f;
                }
            }
            if (screen == null) {
                Thread.sleep(50);
            }
        }
        if (screen == null) {
            throw new AssertionError("no screen came up within " + WAIT_MS + " ms");
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
