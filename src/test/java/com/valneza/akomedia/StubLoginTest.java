/*
 * Drives a full login through the login screen against the backend stub: it grants the activity's
 * permissions, types a user name and password, and clicks login. It then polls the main looper
 * until the menu fragment appears, and checks that the stub received the mobile login request.
 */
package com.valneza.akomedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppState;
import app.ui.MenuFragment;
import backend.BackendStub;

/** Logs in through the login screen against the backend stub, through the hosts setting and trust store. */
@RunWith(RobolectricTestRunner.class)
public class StubLoginTest {

    @Test
    public void loginThroughStubReachesMenu() throws InterruptedException {
        AppState.reset();
        BackendStub stub = BackendStub.start();
        // MainActivity.PERMISSIONS is granted first, so that the login screen is reached without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_user)).setText("somchai");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("ako1234");
        activity.findViewById(R.id.button_login).performClick();
        // Sleeps before each idle, for up to 250 rounds of 20 ms, because the login reply arrives
        // on another thread.
        for (int i = 0; i < 250 && !(activity.currentFragment instanceof MenuFragment); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.currentFragment instanceof MenuFragment);
        // The request list must contain the full login URL, so the request went through the
        // configured backend host.
        assertTrue(stub.requests().toString().contains("https://backend.example/application/api/mobile/login"));
    }
}
