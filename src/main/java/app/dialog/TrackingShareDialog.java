/*
 * Dialog that shares a tracking link for the signed-in user's car, with a tracking id read once
 * from saved login JSON at construction. The share button starts a TrackingLinkTask only when the
 * network is both connected and ready; otherwise it shows a warning. shareTrackingLink opens the
 * system share chooser with a link built from the id, then posts a notice and closes.
 * dismissWithMessage posts a message and closes without sharing.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import account.LoginResponse;

import network.ConnectivityHelper;

import com.google.gson.Gson;

import requests.TrackingLinkTask;

import app.settings.UserPrefs;

import app.util.ToastUtil;

public class TrackingShareDialog extends DialogFragment {

    /**
     * Fixed at construction; because the constructor parses prefs directly, the dialog can only be
     * built while login JSON with data.car is stored.
     */
    private final String trackingId;
    public TrackingShareDialog() {
        LoginResponse loginResponse = new Gson().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        trackingId = loginResponse.data.car.getTrackingId(loginResponse.mobile);
    }

    private void onExitCancelClick(View view) {
        dismiss();
    }

    private void onLinkSharedOtherClick(View view) {

        // Both checks must pass; a network that is connected but not ready gets the same warning
        // as no connection.
        if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {

            new TrackingLinkTask(this, trackingId).start();

        } else {
            // This warning is anchored to the dialog's own view, unlike the two public methods,
            // which use the activity's display layout.
            ToastUtil.showMessage(getView(), "กรุณาเชื่อมต่อ อินเตอร์เน็ต ใหม่ก่อนค่ะ หรือสัญญาณอ่อนเกินไปค่ะ!", Toast.LENGTH_LONG, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View dialogView = inflater.inflate(R.layout.list_project_name_dislog, container, false);

        dialogView.findViewById(R.id.link_shared_other).setOnClickListener(this::onLinkSharedOtherClick);

        dialogView.findViewById(R.id.exit_cancel).setOnClickListener(this::onExitCancelClick);

        return dialogView;
    }

    /**
     * textMessage only feeds the notice shown afterwards; the shared text is always the fixed URL
     * plus the tracking id, e.g. id T1 ends the link with ?c=T1.
     */
    public void shareTrackingLink(String textMessage) {

        Intent sharedIntent = new Intent(Intent.ACTION_SEND);
        sharedIntent.setType("text/plain");
        sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared Link ระบบรถแห่");
        sharedIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/tracking?c=" + trackingId);

        // The chooser lets the user pick the target app; dismissal follows right after it is
        // launched, not after sharing completes.
        startActivity(Intent.createChooser(sharedIntent, "Share Location Tracking ID"));

        // แจ้งเตือน
        if (getActivity() != null) {
            // getActivity() is cast to MainActivity, so this dialog must be hosted by that activity.
            MainActivity mainActivity = (MainActivity) getActivity();
            ToastUtil.showNotice(mainActivity.displayLayout, textMessage, Toast.LENGTH_LONG, false);
        }

        dismiss();
    }

    public void dismissWithMessage(String text) {

        // แจ้งเตือน
        if (getActivity() != null) {
            // Same MainActivity cast as in shareTrackingLink, but this path uses showMessage
            // instead of showNotice and shares nothing.
            MainActivity mainActivity = (MainActivity) getActivity();
            ToastUtil.showMessage(mainActivity.displayLayout, text, Toast.LENGTH_LONG, false);
        }

        dismiss();
    }
}
