/*
 * Robolectric tests for small pieces the app builds on: the permission and intent result
 * contracts, one rotation step of a motion animation, the Google app id lookup, and a text view
 * that reads its line height from a text appearance. Each test builds its piece directly against
 * the Robolectric application, with no activity, and checks what it returns or how it changes a
 * view. The permission test runs in order: first it checks the answers with nothing granted, then
 * it grants both permissions and checks again, and last it parses a result intent.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.constraintlayout.core.motion.utils.CurveFit;
import androidx.constraintlayout.core.motion.utils.KeyCache;

import com.valneza.akomedia.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.GoogleAppIdResolver;
import app.contract.IntentResultContract;
import app.contract.PermissionContract;
import app.motion.RotationAnimator.RotationStep;
import app.widget.ThemedTextView;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionContractAnswersFromGrantsAndResults() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionContract contract = new PermissionContract();
        Intent request = contract.createIntent(app, perms);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        // Neither permission is granted yet, so there is no synchronous answer, and null means a
        // real request must be launched.
        assertNull(contract.getSynchronousResult(app, perms));
        // An empty request is answered at once with an empty map, never null.
        assertTrue(contract.getSynchronousResult(app, new String[0]).getValue().isEmpty());
        // Once both are granted, the synchronous answer maps each permission to true with no
        // request launched.
        shadowOf(app).grantPermissions(perms);
        assertEquals(Map.of(perms[0], true, perms[1], true), contract.getSynchronousResult(app, perms).getValue());

        // The grant codes pair by index with the permissions carried in the request intent: 0 is
        // granted, so CAMERA is true, and -1 is denied, so RECORD_AUDIO is false.
        Intent data = new Intent(request).putExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        assertEquals(Map.of(perms[0], true, perms[1], false), contract.parseResult(Activity.RESULT_OK, data));
        // A cancelled result or missing data both give an empty map, not null.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, data).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
    }

    @Test
    public void intentContractWrapsResult() {
        Intent data = new Intent("done");
        ActivityResult result = new IntentResultContract().parseResult(Activity.RESULT_CANCELED, data);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        // The contract wraps the intent itself in the result; it does not copy it.
        assertSame(data, result.getData());
    }

    @Test
    public void rotateViewAddsOscillationToHeading() {
        View view = new View(app);
        KeyCache cache = new KeyCache();
        // Frequency 0 gives no oscillation, so the call returns false. The expected 120 is the
        // heading of the last two arguments (0, 1), which is 90, plus the offset 30.
        assertFalse(rotation(0f, 30f).rotateView(view, cache, 0.5f, 0L, 0, 1));
        assertEquals(120f, view.getRotation(), 1e-3f);
        // At 1 Hz and 0.25 s the sine is at a quarter cycle, so the amplitude 10 is added in full
        // to the heading of (1, 0), which is 0; the step is still oscillating, so the call returns
        // true.
        assertTrue(rotation(1f, 0f).rotateView(view, cache, 0.5f, 250_000_000L, 1, 0));
        assertEquals(10f, view.getRotation(), 1e-3f);
        // The cache keeps the phase reached, 0.25 of a cycle, under the "rotation" key.
        assertEquals(0.25f, cache.getFloatValue(view, "rotation", 0), 1e-6f);
    }

    // amplitude 10, sine wave
    private static RotationStep rotation(float frequency, float offset) {
        RotationStep step = new RotationStep();
        step.setType("rotation");
        // The two points, at 0 and 100, have the same values, so the linear curve gives that
        // amplitude and frequency at any position.
        step.setPoint(0, 10f, frequency, 0, offset);
        step.setPoint(100, 10f, frequency, 0, offset);
        step.setup(CurveFit.LINEAR);
        return step;
    }

    @Test
    public void googleAppIdIsFoundAndNamesPairWithValues() {
        // With no package given, the lookup finds the app's own string resource; for a package
        // that is not installed it returns null.
        assertEquals(app.getString(R.string.google_app_id), GoogleAppIdResolver.getGoogleAppId(app, null, null));
        assertNull(GoogleAppIdResolver.getGoogleAppId(app, null, "com.example.other"));
        String[] names = {"a", null, "b", "a", "c"};
        String[] values = {"1", "2", "3", "4"};
        // Names and values pair by index. The first match wins, so "a" gives "1" and not "4"; a
        // null name matches the null entry, which gives "2".
        assertEquals("3", GoogleAppIdResolver.findMatchingValue("b", names, values));
        assertEquals("1", GoogleAppIdResolver.findMatchingValue("a", names, values));
        assertEquals("2", GoogleAppIdResolver.findMatchingValue(null, names, values));
        // "c" sits at index 4, past the end of the four values, so it has no value and the lookup
        // returns null.
        assertNull(GoogleAppIdResolver.findMatchingValue("c", names, values));
    }

    @Test
    public void textViewTakesLineHeightOfItsTextAppearance() {
        String appearance = "@android:style/Widget.Material.Notification.Text"; // lineHeight 20sp
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, appearance).build();
        // At the test's default density, 20sp from the appearance gives 20 pixels.
        assertEquals(20, new ThemedTextView(app, attrs).getLineHeight());
        AttributeSet direct = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, appearance)
                .addAttribute(android.R.attr.lineHeight, "7px").build();
        ThemedTextView view = new ThemedTextView(app, direct);
        assertEquals(7, view.getLineHeight());
        // Applying the appearance again brings back its 20; substring(1) drops the leading "@" so
        // getIdentifier gets a "package:type/name" string.
        view.setTextAppearance(app, app.getResources().getIdentifier(appearance.substring(1), null, null));
        assertEquals(20, view.getLineHeight());
    }
}
