/*
 * Robolectric tests of how MainActivity starts depending on runtime permissions. With
 * MainActivity.PERMISSIONS granted, the activity reaches a resumed LoginFragment. Without them, it
 * requests exactly that array and leaves currentFragment null. A third test drives
 * onRequestPermissionsResult by hand through three answers: a denial that may be asked again, a
 * denial for good, then a grant.
 */
package com.valneza.akomedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppState;
import app.ui.LoginFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void noStoredLoginShowsLoginScreen() {
        AppState.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granting before the activity is built lets setup() go past the permission check straight
        // into the launch flow.
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks setup() left queued on the main looper, so the fragment switch has
        // completed before the fragment's type and resumed state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertTrue(activity.currentFragment.isResumed());
    }

    @Test
    public void missingPermissionsAreRequested() {
        AppState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is granted here, so the whole PERMISSIONS array must be asked for in one
        // request, and no screen is shown while the answer is pending.
        assertArrayEquals(MainActivity.PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.currentFragment);
    }

    @Test
    public void deniedPermissionsAreAskedAgainThenTheLoginScreenLoads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept for identity checks: each new request yields a new record, so assertNotSame and
        // assertSame below tell whether another request was made.
        Object first = shadowOf(activity).getLastRequestedPermission();
        // the system clears its pending-request flag before it delivers the answer
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // With a rationale available for CAMERA, the denial still counts as one the user can
        // change, so the activity is expected to ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The results array {-1} holds PERMISSION_DENIED; 24455 is passed as the request code.
        activity.onRequestPermissionsResult(24455, MainActivity.PERMISSIONS, new int[]{-1});
        Object second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertNull(activity.currentFragment);
        // denied for good, the system would refuse at once: not asked again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // With no rationale left, the same denied result must leave the last request record
        // unchanged.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(24455, MainActivity.PERMISSIONS, new int[]{-1});
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
        // After the permissions are really granted, a result of 0 (PERMISSION_GRANTED) lets the
        // launch continue to the login screen.
        shadowOf(activity.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        activity.onRequestPermissionsResult(24455, MainActivity.PERMISSIONS, new int[]{0});
        assertTrue(activity.currentFragment instanceof LoginFragment);
    }
}
