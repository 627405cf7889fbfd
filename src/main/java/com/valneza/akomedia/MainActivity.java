/*
 * The single activity hosting every screen in the frame R.id.display_frame, with the screen last
 * chosen held in currentFragment. A launch that shares an audio file copies it into a temporary
 * file and opens the upload screen. Any other launch first checks runtime permissions, then shows
 * the login screen or, when a user is stored, a network check followed by a welcome screen.
 * switchFragment is the one path for changing screens: it shows or hides the status icon, commits
 * the fragment on the UI thread and starts a banner thread while online. Back presses, activity
 * results and the pause/resume socket handling all branch on currentFragment's type.
 */
package com.valneza.akomedia;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import banner.BannerThread;

import network.ConnectivityHelper;

import app.dialogs.EndGpsDialog;
import app.dialogs.ExitAppDialog;

import app.fragments.CalendarFragment;
import app.fragments.ScreenRecordFragment;
import app.fragments.MainMenuFragment;
import app.fragments.PdfListFragment;
import app.fragments.SpotUploadFragment;
import app.fragments.WebFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import json.JsonParser;

import account.LoginResponse;

import app.player.MusicPlayer;

import network.NetworkCheckThread;

import app.sync.App;

import app.settings.LongLog;
import app.settings.UserPrefs;

import app.dialog.TrackingShareDialog;

import app.models.SpotData;

import app.util.ToastUtil;

import app.ui.BlockUserFragment;
import app.ui.OnlinePlayingFragment;
import app.ui.LiveMusicFragment;
import app.ui.LoginFragment;
import app.ui.MenuFragment;
import app.ui.OnlineFragment;
import app.ui.UpdateFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Built once when the class loads, from the running SDK level, and used both to check and to
     * request permissions.
     */
    public static final String[] PERMISSIONS = getRequiredPermissions();

    public RelativeLayout displayLayout;
    /**
     * The two request codes keep the permission callback and the GPS resolution result apart from
     * other results.
     */
    private final int permissionRequestCode = 24455;
    private final int gpsRequestCode = 24456;
    private ImageView statusIcon;
    /**
     * The fragment last passed to switchFragment. It is set before the commit runs, so it can be
     * ahead of what is on screen. onBackPressed, onPause and the result handlers read it.
     */
    public Fragment currentFragment;
    /**
     * Registered as a field initializer because androidx only lets a launcher be registered before
     * the activity reaches STARTED.
     */
    public ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleActivityResult
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        displayLayout = findViewById(R.id.display_app);
        statusIcon = findViewById(R.id.status_server);
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.display_frame);

        // False only when the activity is restored with a fragment already in the frame, so a
        // restored screen is not replaced.
        if (currentFragment == null || savedInstanceState == null) {
            String action = getIntent().getAction();
            String type = getIntent().getType();

            // Only ACTION_SEND with a MIME type takes the shared-file path. A normal launch, or
            // any other action, goes to the permission check.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // Exactly these three MIME types count as a spot file. Any other shared type only
                // shows the not-a-spot message.
                if (type.equals("application/octet-stream") || type.equals("audio/*") || type.equals("audio/mpeg")) {
                    JsonParser gson = new JsonParser();
                    LoginResponse loginResponse = gson.fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
                    // An upload needs a stored login with a non-empty userId. Without one, the
                    // login screen is shown and the shared file is ignored.
                    if (loginResponse != null && loginResponse.user != null && !loginResponse.user.userId.isEmpty()) {
                        SpotData spotData = new SpotData(loginResponse.user.userId);
                        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        // The URI authority serves as the name if the cursor below gives none.
                        // Otherwise the display name replaces it.
                        spotData.setName(imageUri.getAuthority());
                        Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int i;
                            // Each row overwrites the name and size, so the last row's values are
                            // kept.
                            do {
                                i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                String fileName = cursor.getString(i);
                                spotData.setName(fileName);
                                // Size is given in MB with two decimals, for example 5242880 bytes
                                // / 1024 / 1024 gives "5.00 MB".
                                String size = String.format(Locale.getDefault(), "%.2f MB", cursor.getDouble(sizeIndex) / 1024.0 / 1024.0);
                                spotData.setSize(size);

                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                        try {
                            InputStream iStream = getContentResolver().openInputStream(imageUri);
                            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                            int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            // The stream is read into memory before anything is written to disk,
                            // but only until it is past the 60 MB limit checked below.
                            while (byteBuffer.size() / 1024 / 1024 <= 60 && (len = iStream.read(buffer, 0, bufferSize)) != -1) {
                                byteBuffer.write(buffer, 0, len);
                            }
                            byteBuffer.flush();
                            byteBuffer.close();
                            iStream.close();
                            // The bytes are Base64-encoded here and decoded back below, so the
                            // file receives the same bytes that were read.
                            String _byte = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);
                            // createTempFile has just created the file, so it is deleted here. The
                            // stream below creates it again, empty, so append mode starts from
                            // nothing.
                            File file = File.createTempFile("sharedAudioAko", ".mp3");
                            if (file.isFile()) {
                                boolean deleted = file.delete();
                                if (deleted) {
                                    LongLog.logLong("delete : " + file.getAbsoluteFile());
                                }
                            }
                            FileOutputStream fos = new FileOutputStream(file, true);
                            byte[] decodedString = Base64.decode(_byte, Base64.DEFAULT);

                            fos.write(decodedString);
                            fos.close();
                            // The limit is checked on the written file, in whole MB by integer
                            // division, matching the read loop above.
                            if (file.length() / 1024 / 1024 > 60) {
                                // Messages are posted to displayLayout so they run on the UI
                                // thread after the layout is attached.
                                displayLayout.post(this::showFileTooLargeMessage);
                            } else {
                                switchFragment(new SpotUploadFragment(spotData, file));
                            }
                        } catch (IOException e) {
                            // Failing to open, read or write the shared file shows the read-error
                            // message instead of the upload screen.
                            displayLayout.post(this::showFileReadErrorMessage);
                        }
                    } else {
                        switchFragment(new LoginFragment());
                    }

                } else {
                    displayLayout.post(this::showNotSpotFileMessage);
                }
            } else {
                checkPermissionsAndLoad();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared socket client when the activity goes away, so the connection does not
        // outlive the UI.
        if (App.instance != null) {
            App.instance.closeConnection();
        }
        if (currentFragment != null) {
            // Drops the reference to the last screen together with the activity.
            currentFragment = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The socket stays connected in the background only while MainMenuFragment is showing. On
        // every other screen it is closed, keeping App.instance, and reconnected in onResume.
        if (!(currentFragment instanceof MainMenuFragment)) {
            if (App.instance != null && App.instance.isOpen())
                App.instance.handleNoInternet();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asks again while any permission is still denied and the system may still ask for one
        // (a permission denied for good is refused at once, so asking again would loop). An empty
        // result (a cancelled request) or a full grant loads the first screen instead, but only if
        // none is shown yet.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && hasMissingPermission(permissions)) {
            // Requests are sent again only once, at the first permission the system may still ask
            // for. The break keeps a single request in flight.
            for (String permission : permissions)
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, permissionRequestCode);
                    break;
                }
        } else if (currentFragment == null)
            checkPermissionsAndLoad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled GPS resolution shows the blocking GPS dialog. Any other result refreshes the
        // online player screen if it is showing.
        if (requestCode == gpsRequestCode && resultCode == RESULT_CANCELED) {
            showGpsDialog();
        } else if (currentFragment instanceof OnlinePlayingFragment) {
            ((OnlinePlayingFragment) currentFragment).refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects only an existing instance that onPause closed. If no instance exists, nothing
        // is created here.
        if (App.instance != null && App.instance.isClosed()) {
            App.getInstance(this).connectIfNeeded();
        }
    }

    /**
     * The location request, high accuracy with a 1 s interval and two updates, serves only to test
     * the device's settings. setAlwaysShow asks for the system dialog, success only logs, and a
     * resolvable failure opens the system dialog with gpsRequestCode. Cancelling that dialog
     * reaches onActivityResult and shows the GPS dialog.
     */
    public void requestLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setNumUpdates(2);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        builder.setNeedBle(true);

        Task<LocationSettingsResponse> locationSettingsResponseTask =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        locationSettingsResponseTask.addOnSuccessListener(this, MainActivity::onLocationSuccess);
        locationSettingsResponseTask.addOnFailureListener(this, this::resolveLocationSettings);
    }

    /**
     * Permissions come first. Once all are granted, an empty stored user record leads to login,
     * and a stored one leads to the network check. The permission callback calls back in here, so
     * loading resumes after a grant.
     */
    private void checkPermissionsAndLoad() {
        if (!hasMissingPermission(PERMISSIONS)) {
            if (UserPrefs.getInstance().getMobileUserData().isEmpty()) {
                switchFragment(new LoginFragment());
            } else {
                checkNetworkAndAnnounce();
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, permissionRequestCode);
        }
    }

    /**
     * Returns true at the first denied permission. An empty array returns false.
     */
    public boolean hasMissingPermission(String[] permissions) {
        for (String permission : permissions) {
            // From API 32 on, location and storage permissions are not checked
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                    && (Objects.equals(permission, Manifest.permission.ACCESS_FINE_LOCATION)
                    || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)))
                continue;
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
                return true;
        }
        return false;
    }

    private void showGpsDialog() {
        // Any dialog already shown under this tag is removed first, so only one is shown. The same
        // pattern is used for the exit and shared-link dialogs.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_App_gps");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        DialogFragment dialogFragment = new EndGpsDialog("กรุณาเปิด GPS ตำแหน่งของเครื่องก่อนใช้งานค่ะ!");
        dialogFragment.show(fm, "dialog_App_gps");
        // Not cancelable, so the user must answer the dialog itself.
        dialogFragment.setCancelable(false);
    }

    private static String[] getRequiredPermissions() {
        // From Android 13 on, POST_NOTIFICATIONS is requested as well, giving eight permissions
        // instead of seven.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        else
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            };
    }

    private void resolveLocationSettings(Exception e) {
        // Only a resolvable failure opens the system dialog. Any other failure is ignored.
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException apiException = (ResolvableApiException) e;
                apiException.startResolutionForResult(this, gpsRequestCode);
            } catch (IntentSender.SendIntentException sie) {
                sie.printStackTrace();
            }
        }
    }

    /**
     * The menu and live-music screens react only to RESULT_OK. The screen-recording and web
     * screens receive every result, cancellations included.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (currentFragment instanceof MainMenuFragment) {
                ((MainMenuFragment) currentFragment).processSelectedImage();
            }

            if (currentFragment instanceof LiveMusicFragment) {
                ((LiveMusicFragment) currentFragment).refreshStatusIcon();
            }
        }

        if (currentFragment instanceof ScreenRecordFragment) {
            ((ScreenRecordFragment) currentFragment).onScreenCaptureResult(result);
        }

        if (currentFragment instanceof WebFragment) {
            ((WebFragment) currentFragment).onFileChooserResult(result);
        }
    }

    /**
     * The success callback only logs. The settings are already suitable.
     */
    private static void onLocationSuccess(LocationSettingsResponse l) {
        Log.d("AKO2020", "GPS Success!");
    }

    /**
     * The status icon is hidden only for the screen-recording and web screens, and only if it is
     * currently visible.
     */
    private boolean isStatusVisibleFor(Fragment fragment) {
        // Both conditions must hold, so showing another screen never hides the icon here.
        return statusIcon.getVisibility() == View.VISIBLE
                && (fragment instanceof ScreenRecordFragment || fragment instanceof WebFragment);
    }
    public void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_App_Exit");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        DialogFragment dialogFragment = new ExitAppDialog();
        dialogFragment.show(fm, "dialog_App_Exit");
        dialogFragment.setCancelable(true);
    }

    public void showSharedLinkDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_shared_link");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        DialogFragment dialogFragment = new TrackingShareDialog();
        dialogFragment.show(fm, "dialog_shared_link");
        dialogFragment.setCancelable(true);
    }

    /**
     * Stores the login as JSON and subscribes to a topic named after the userId. It then posts the
     * switch to the blocked-user screen followed by a notice shown for 10. Both run on the UI
     * thread in that order, so the notice appears over the new screen.
     */
    public void showAnnouncementWithPopup(String info, LoginResponse loginResponse) {
        JsonParser gson = new JsonParser();
        UserPrefs.getInstance().setMobileUserData(gson.toJson(loginResponse));
        FirebaseMessaging.getInstance().subscribeToTopic(loginResponse.user.userId);
        displayLayout.post(this::openBlockUserFragment);
        displayLayout.post(() -> showLongSnackbar(info));
    }

    /**
     * Same storing and subscribing as above, then the main menu screen with a short message
     * (duration 1).
     */
    public void showAnnouncementWithNotice(String info, LoginResponse loginResponse) {
        JsonParser gson = new JsonParser();
        UserPrefs.getInstance().setMobileUserData(gson.toJson(loginResponse));
        FirebaseMessaging.getInstance().subscribeToTopic(loginResponse.user.userId);
        displayLayout.post(this::openMainFragment);
        displayLayout.post(() -> showShortToast(info));
    }

    /**
     * Same storing and subscribing, then MenuFragment with a short message. showAnnouncement uses
     * this when menuMode is set.
     */
    public void showAnnouncementWithAlert(String info, LoginResponse loginResponse) {
        JsonParser gson = new JsonParser();
        UserPrefs.getInstance().setMobileUserData(gson.toJson(loginResponse));
        FirebaseMessaging.getInstance().subscribeToTopic(loginResponse.user.userId);
        displayLayout.post(this::openMenuFragment);
        displayLayout.post(() -> showShortToastMessage(info));
    }

    /**
     * Clears the stored user, so the next checkPermissionsAndLoad finds it empty and shows login.
     * The login screen is opened now, with a long message.
     */
    public void showEmptyAnnouncement(String message) {
        UserPrefs.getInstance().setMobileUserData("");
        displayLayout.post(this::openStartFragment);
        displayLayout.post(() -> showLongToast(message));
    }

    /**
     * On these screens, or with no screen yet, Back closes the whole task instead of navigating.
     */
    public boolean shouldExitApp() {
        return currentFragment == null || currentFragment instanceof LoginFragment || currentFragment instanceof SpotUploadFragment
                || currentFragment instanceof MainMenuFragment;
    }

    public void updateStatusIndicator(int stateCode) {
        // Does nothing if the icon view is missing. Posting lets callers on any thread update it.
        if (statusIcon == null) return;
        statusIcon.post(() -> setStatusIcon(stateCode, R.drawable.ic_baseline_circle_24_green, R.drawable.ic_baseline_circle_24_red, R.drawable.ic_baseline_circle_24_orange));
    }

    public void checkNetworkAndAnnounce() {
        // The check thread starts only when the helper reports both connected and ready. Otherwise
        // the welcome screen is built from the stored login without a network check.
        if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {
            new NetworkCheckThread(this).start();
        } else {
            showAnnouncement();
        }
    }

    public void showAnnouncement() {
        JsonParser gson = new JsonParser();
        LoginResponse loginResponse = gson.fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        // The stored login decides the screen: MenuFragment when menuMode is set, MainMenuFragment
        // otherwise.
        if (loginResponse.menuMode) {
            // Both branches show the same Thai welcome text with the user's displayName appended.
            // They differ only in the target screen.
            showAnnouncementWithAlert("\uD83D\uDCE2 ยินดีตอนรับกลับมาอีกครั้งค่ะ " + loginResponse.user.displayName + "!", loginResponse);
        } else {
            showAnnouncementWithNotice("\uD83D\uDCE2 ยินดีตอนรับกลับมาอีกครั้งค่ะ " + loginResponse.user.displayName + "!", loginResponse);
        }
    }

    private void commitFragment() {
        // Replaces whatever fragment is in the frame with currentFragment as it is when this runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.display_frame, currentFragment).commit();
    }

    private void startBannerThread() {
        new BannerThread(this).start();
    }

    private void showLongSnackbar(String message) {
        ToastUtil.showNotice(displayLayout, message, 10, false);
    }

    private void openBlockUserFragment() {
        switchFragment(new BlockUserFragment());
    }

    private void openMainFragment() {
        switchFragment(new MainMenuFragment());
    }

    private void showShortToast(String message) {
        ToastUtil.showMessage(displayLayout, message, 1, false);
    }

    private void openMenuFragment() {
        switchFragment(new MenuFragment());
    }

    private void showShortToastMessage(String message) {
        ToastUtil.showMessage(displayLayout, message, 1, false);
    }

    private void openStartFragment() {
        switchFragment(new LoginFragment());
    }

    private void showLongToast(String message) {
        ToastUtil.showMessage(displayLayout, message, 10, false);
    }

    private void showFileTooLargeMessage() {
        ToastUtil.showNotice(displayLayout, "ไฟล์สปอตใหญ่เกิน 60MB ค่ะ!", 0, true);
    }

    private void showFileReadErrorMessage() {
        ToastUtil.showNotice(displayLayout, "ไม่สามารถอ่านไฟล์ได้ กรุณาดาวน์โหลดไฟล์ก่อน กดแชร์ไฟล์ ค่ะ!", 0, true);
    }

    private void showNotSpotFileMessage() {
        ToastUtil.showNotice(displayLayout, "ตรวจสอบแล้วไม่ใช่ไฟล์ สปอตค่ะ!", 0, true);
    }

    private void setStatusIcon(int status, int connectedIcon, int errorIcon, int defaultIcon) {
        // The status code chooses the drawable: 0 gives the green circle, 1 the red circle, and
        // any other value, such as 2 or -1, the orange one.
        statusIcon.setImageResource(status == 0 ? connectedIcon
                : status == 1 ? errorIcon : defaultIcon);
    }

    /**
     * Null fragments are ignored. Once UpdateFragment is current, every later switch returns
     * early, so that screen cannot be left through this method. The icon is hidden for the
     * recording and web screens and shown again for the others.
     */
    public void switchFragment(Fragment fragment) {
        if (getApplicationContext() != null && fragment != null) {
            if (currentFragment instanceof UpdateFragment)
                return;
            if (isStatusVisibleFor(fragment)) {
                statusIcon.setVisibility(View.GONE);
            } else if (statusIcon.getVisibility() == View.GONE) {
                statusIcon.setVisibility(View.VISIBLE);
            }
            currentFragment = fragment;
            // runOnUiThread runs at once on the UI thread, or queues the commit from another
            // thread.
            runOnUiThread(this::commitFragment);
            // Switching to UpdateFragment starts no banner thread.
            if (currentFragment instanceof UpdateFragment) {
                return;
            }
            // Every other switch starts a new banner thread, but only while online and ready.
            if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {
                runOnUiThread(this::startBannerThread);
            }
        }
    }

    /**
     * Unlike checkPermissionsAndLoad, this only requests permissions and loads no screen. The
     * screen is loaded later by the permission callback, if no screen is shown yet.
     */
    public void requestPermissionsIfNeeded() {
        if (hasMissingPermission(PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, permissionRequestCode);
        }
    }

    public boolean hasPendingAudioItems() {
        // True only on the online player screen while the player holds at least one track.
        return currentFragment instanceof OnlinePlayingFragment && MusicPlayer.getInstance().getTrackCount() > 0;
    }

    /**
     * On these screens Back asks for confirmation through the exit dialog.
     */
    public boolean isHomeFragment() {
        return currentFragment instanceof MenuFragment || currentFragment instanceof UpdateFragment
                || currentFragment instanceof BlockUserFragment;
    }

    public boolean isPlayerFragment() {
        return currentFragment instanceof LiveMusicFragment;
    }

    @Override
    public void onBackPressed() {
        // The live-music screen schedules its adapter update before any navigation, even when Back
        // then closes the app.
        if (isPlayerFragment()) {
            ((LiveMusicFragment) currentFragment).scheduleAdapterUpdate();
        }
        // Checked in order: exit screens, web back, recording toggle, PDF list and calendar back
        // to the main menu, the exit dialog, the online list, and otherwise MenuFragment. For
        // example, the online player with no tracks falls through to MenuFragment.
        if (shouldExitApp()) {
            finishAffinity();
        } else {
            if (currentFragment instanceof WebFragment) {
                ((WebFragment) currentFragment).handleBack();
            } else if (currentFragment instanceof ScreenRecordFragment) {
                ((ScreenRecordFragment) currentFragment).toggleRecording(this);
            } else if (currentFragment instanceof PdfListFragment) {
                switchFragment(new MainMenuFragment());
            } else if (currentFragment instanceof CalendarFragment) {
                switchFragment(new MainMenuFragment());
            } else if (isHomeFragment()) {
                showExitDialog();
            } else if (hasPendingAudioItems()) {
                // The online player with tracks returns to OnlineFragment instead of the menu.
                switchFragment(new OnlineFragment());
            } else {
                switchFragment(new MenuFragment());
            }
        }
    }
}
