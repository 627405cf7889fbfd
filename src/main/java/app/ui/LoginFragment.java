/*
 * Drives a login screen. Once the view is created, a button click validates the username and
 * password fields, hides the login form and starts a LoginThread with a LoginRequest built from
 * the fields and the device ID. The response handlers store the response as JSON in UserPrefs,
 * subscribe to the response's messaging topic and switch MainActivity to another fragment on the
 * main thread. postError makes the form visible again and shows the error. The typed username and
 * password are kept across recreation through the saved-state bundle.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valneza.akomedia.Fragment.CustomsView.EditPasswordView;
import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;

import app.dialog.CarSelectDialog;
import app.fragments.MainMenuFragment;
import json.JsonParser;
import app.model.CarItem;
import account.LoginResponse;
import network.ConnectivityHelper;
import request.LoginRequest;
import app.settings.UserPrefs;
import account.LoginThread;
import app.util.ToastUtil;

public class LoginFragment extends Fragment {
    private LoginRequest loginRequest;
    private EditText usernameField;
    private EditPasswordView passwordField;
    private ScrollView labeledLogin;
    private Button loginButton;

    /**
     * Set from the saved-state bundle in onCreate and copied into the fields in onCreateView, so
     * the empty default applies on a first launch.
     */
    private String savedUsername = "";
    private String savedPassword = "";
    /**
     * Copies the text of the tapped TextView v, labelled "ID", to the clipboard, and anchors the
     * confirmation toast to view.
     */
    private static void copyToClipboard(View view, View v) {
        ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("ID", ((TextView) v).getText()));
        ToastUtil.showMessage(view, "คัดลอก ไปยังคลิปบอร์ดแล้วค่ะ!", 1, false);

    }

    /**
     * Works as a press-and-hold reveal. A press on the right-hand icon shows the password as plain
     * text, and any release masks it again. Every branch returns false, so the EditText still gets
     * the event for focus and cursor handling.
     */
    private boolean onPasswordTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {


                // Only plain TEXT_CLASS_TEXT is treated as revealed, so a release that did not
                // follow a reveal leaves the field unchanged.
                if (passwordField.getInputType() == InputType.TYPE_CLASS_TEXT) {

                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    passwordField.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_baseline_vpn_key_24,
                            0,
                            R.drawable.ic_baseline_visibility_off_24,
                            0
                    );
                    // The font is applied again after each input-type change because setInputType
                    // can replace the typeface, for example with a monospace one for password
                    // input.
                    if (getContext() != null) {
                        Typeface face = ResourcesCompat.getFont(getContext(), R.font.sukhumvitset);
                        passwordField.setTypeface(face);
                    }

                }


                return false;
            }
            case MotionEvent.ACTION_DOWN: {
                // Index 2 of getCompoundDrawables is the end (right) drawable, so the hit test
                // runs only while the eye icon is set.
                if (passwordField.getCompoundDrawables()[2] != null) //check that clicked position is drawable position.
                {
                    final int itemPadding = passwordField.getCompoundDrawablePadding() + //retrieve padding
                            passwordField.getCompoundDrawables()[2].getBounds().width(); //retrieve icon width
                    // The hit zone is the rightmost padding + icon width of the view. For example,
                    // with width 600, padding 8 and icon 48, any x from 544 up reveals the
                    // password.
                    if (event.getX() >= ((passwordField.getRight() - passwordField.getLeft()) - itemPadding)) {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_baseline_vpn_key_24,
                                0,
                                R.drawable.ic_baseline_visibility_24,
                                0
                        );
                        if (getContext() != null) {
                            Typeface face = ResourcesCompat.getFont(getContext(), R.font.sukhumvitset);
                            passwordField.setTypeface(face);
                        }
                    } else {
                        //Use this to give visual Feedback
                        v.performClick();
                    }
                }
                return false;
            }

        }
        return false;
    }

    /**
     * Checks run in this order: connectivity, then an empty username, then an empty password. Only
     * one notice is shown per click. The form is hidden before the thread starts, and showError is
     * what shows it again.
     */
    private void onLoginClick(View view) {
        if (ConnectivityHelper.getInstance().isConnected()) {
            if (usernameField.getText().toString().isEmpty()) {

                ToastUtil.showNotice(usernameField, "กรุณาเกรอกช่อง Username ด้วยค่ะ!", 1, false);
            } else if (passwordField.getText() != null && passwordField.getText().toString().isEmpty()) {
                ToastUtil.showNotice(passwordField, "กรุณาเกรอกระหัสผ่าน ด้วยค่ะ!", 1, false);
            } else {
                labeledLogin.setVisibility(View.GONE);
                loginRequest = new LoginRequest(usernameField.getText().toString(), passwordField.getText().toString(), getDeviceId());
                new LoginThread(this, loginRequest).start();
            }
        } else {
            ToastUtil.showNotice(loginButton, "กรุณาเชื่อมต่ออินเตอร์เน็ต ด้วยค่ะ!", 0, true);
        }


    }

    /**
     * Must run on the main thread because it changes view visibility, which is why postError
     * reaches it through loginButton.post.
     */
    private void showError(String error) {
        labeledLogin.setVisibility(View.VISIBLE);
        ToastUtil.showNotice(loginButton, error, 5, true);
    }

    /**
     * The box starts at scale 0. The background fades in over 3000 ms, while the box bounces to
     * full size on both axes between 500 ms and 1000 ms. The X and Y animators share one delay and
     * duration so the box grows evenly.
     */
    private void startEntranceAnimation(View view) {
        LinearLayout box_login = view.findViewById(R.id.box_login);
        box_login.setScaleX(0);
        box_login.setScaleY(0);
        final ObjectAnimator fadeIn_BackgroundAnimator =
                ObjectAnimator.ofFloat(view.findViewById(R.id.background_login), View.ALPHA, 0, 1);
        fadeIn_BackgroundAnimator.setDuration(3000);
        fadeIn_BackgroundAnimator.start();

        final ObjectAnimator LoginAnimatorX =
                ObjectAnimator.ofFloat(box_login, View.SCALE_X, 0, 1);

        LoginAnimatorX.setInterpolator(new BounceInterpolator());
        LoginAnimatorX.setStartDelay(500);
        LoginAnimatorX.setDuration(500);
        LoginAnimatorX.start();
        final ObjectAnimator LoginAnimatorY =
                ObjectAnimator.ofFloat(box_login, View.SCALE_Y, 0, 1);

        LoginAnimatorY.setInterpolator(new BounceInterpolator());
        LoginAnimatorY.setStartDelay(500);
        LoginAnimatorY.setDuration(500);
        LoginAnimatorY.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("username", usernameField.getText().toString());
        outState.putString("password", passwordField.getText() != null ? passwordField.getText().toString() : "");
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        if (getContext() == null) {
            Random rand = new Random();
            return String.valueOf(rand.nextInt(999999) + 100000);
        }
        return Settings.Secure.getString(
                getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Scans all cars without stopping early. If no car's deviceId matches this device, it stores
     * the response and shows the car picker. If one matches, it hands off to
     * showNewDeviceRegistered.
     */
    public void checkCarRegistered(LoginResponse response) {
        boolean isNewDevice = true;
        for (CarItem car : response.data.cars.items) {
            if (car.deviceId.equals(this.getDeviceId())) {
                isNewDevice = false;
            }
        }
        if (isNewDevice) {
            UserPrefs.getInstance().setMobileUserData(new JsonParser().toJson(response));
            FragmentManager fragmentManager = getChildFragmentManager();
            // Any dialog already under the same tag is removed first, so repeated responses never
            // stack two pickers. setCancelable(false) forces the user to pick a car.
            Fragment prev = fragmentManager.findFragmentByTag("dialog_Select_CarId");
            if (prev != null) {
                fragmentManager.beginTransaction().remove(prev).commit();
            }
            DialogFragment newFragment = new CarSelectDialog();
            newFragment.show(fragmentManager, "dialog_Select_CarId");
            newFragment.setCancelable(false);
        } else {
            showNewDeviceRegistered(response);
        }
    }

    /**
     * Like onLoginResponse, except that it shows the message and ends on BlockUserFragment. The
     * getActivity check skips the switch if the fragment has detached.
     */
    public void showLoginSuccess(final String message, LoginResponse response) {
        ToastUtil.showNotice(loginButton, message, 5, true);
        UserPrefs.getInstance().setMobileUserData(new JsonParser().toJson(response));
        FirebaseMessaging.getInstance().subscribeToTopic(response.data.topic);
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::openBlockUser);
        }

    }

    /**
     * Same store-and-subscribe steps as the other handlers, ending on MainMenuFragment after a
     * welcome toast.
     */
    public void showNewDeviceRegistered(LoginResponse response) {
        ToastUtil.showMessage(this.getView(), "ยินดีตอนรับ: 📱 เข้าใช้งาน BRIGHTWAVE ไอดีมือถือ สำเร็จ!", 1, false);
        UserPrefs.getInstance().setMobileUserData(new JsonParser().toJson(response));
        FirebaseMessaging.getInstance().subscribeToTopic(response.data.topic);
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::openMainMenu);
        }

    }

    /**
     * The message argument is not shown here. The handler ends on MenuFragment.
     */
    public void onLoginResponse(final String message, LoginResponse response) {
        UserPrefs.getInstance().setMobileUserData(new JsonParser().toJson(response));
        FirebaseMessaging.getInstance().subscribeToTopic(response.data.topic);
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::openHome);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation there is no bundle, so the saved fields keep their empty defaults
        // and currentFragment is not set here.
        if (savedInstanceState == null)
            return;
        savedUsername = savedInstanceState.getString("username");
        savedPassword = savedInstanceState.getString("password");
        if (getActivity() != null)
            ((MainActivity) getActivity()).currentFragment = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // Clears any stored user data each time the view is built, so a new login never starts
        // from an earlier response.
        if (!UserPrefs.getInstance().getMobileUserData().isEmpty()) {
            UserPrefs.getInstance().setMobileUserData("");
        }
        TextView idDeviceView = view.findViewById(R.id.id_car_register);
        // Shows the same device ID that getDeviceId sends with the login request, and a tap copies
        // it.
        idDeviceView.setText(this.getDeviceId());
        idDeviceView.setOnClickListener(v -> LoginFragment.copyToClipboard(view, v));
        usernameField = view.findViewById(R.id.edit_user);
        usernameField.setText(savedUsername);

        passwordField = view.findViewById(R.id.edit_password);
        passwordField.setText(savedPassword);

        labeledLogin = view.findViewById(R.id.labeled_login);
        loginButton = view.findViewById(R.id.button_login);

        // Long-click is disabled on the password field, so its text-selection menu does not open
        // there.
        passwordField.setLongClickable(false);

        // The touch listener reads passwordField, so it is attached only after that field is
        // assigned.
        passwordField.setOnTouchListener((v, event) -> LoginFragment.this.onPasswordTouch(v, event));

        // login animation UI

        startEntranceAnimation(view);

        // onClick

        loginButton.setOnClickListener(v -> LoginFragment.this.onLoginClick(v));


        if (!UserPrefs.getInstance().getMobileUserData().isEmpty()) {
            ToastUtil.showNotice(view, "🥵 รหัสผู้ใช้ถูกลบ ไม่พบผู้ใช่รายนี้แล้ว 🔐 กรุณาติดต่อ Admin เพื่อดำเนินการ 👩\u200D💼 ค่ะ", 0, true);
        }


        return view;
    }


    /**
     * Assumes the host is a MainActivity. The callers only post this after checking that
     * getActivity is not null.
     */
    private void openBlockUser() {
        ((MainActivity) getActivity()).switchFragment(new BlockUserFragment());
    }

    private void openMainMenu() {
        ((MainActivity) getActivity()).switchFragment(new MainMenuFragment());
    }

    private void openHome() {
        ((MainActivity) getActivity()).switchFragment(new MenuFragment());

    }

    /**
     * Safe to call from any thread once the view exists. The null check drops the error if
     * onCreateView has not yet assigned loginButton.
     */
    public void postError(final String error) {
        if (loginButton != null) {
            loginButton.post(() -> LoginFragment.this.showError(error));
        }
    }
}
