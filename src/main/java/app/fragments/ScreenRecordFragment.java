package app.fragments;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;
import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderCodecInfo;
import com.hbisoft.hbrecorder.HBRecorderListener;

import app.settings.LongLog;
import app.sync.App;
import app.model.ProjectInfo;
import app.util.ToastUtil;
import json.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ScreenRecordFragment extends Fragment implements HBRecorderListener {

    private boolean captureAllowed = false;
    private HBRecorder recorder;
    private String videoEncoder = "MPEG_4"; //THREE_GPP  MPEG_2_TS  WEBM  MPEG_4  H264  H265  DEFAULT
    private String outputFormat = "DEFAULT"; //THREE_GPP  MPEG_2_TS  WEBM  MPEG_4  DEFAULT

    private Uri videoUri;
    private ContentValues contentValues;
    private WebView webView;
    private ProjectInfo animeInfo;


    public ScreenRecordFragment() {
    }

    public ScreenRecordFragment(ProjectInfo info) {
        animeInfo = info;
        Bundle args = new Bundle();
        args.putString("project", new JsonParser().toJson(info));
        setArguments(args);
    }

    /**
     * This method requests the necessary permissions for recording purposes.
     * The {@code captureAllowed} flag is used to keep track of permission-related issues
     * and is set to {@code true} after resolving permission problems.
     */
    private void requestRecordPermissions() {
        // Check if the device's SDK is Android 10 (API level 29) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Request RECORD_AUDIO permission for devices with Android 10 and above
            captureAllowed = ensurePermission(RECORD_AUDIO, 22);
        } else {
            // Request RECORD_AUDIO permission for devices with Android versions below 10
            if (ensurePermission(RECORD_AUDIO, 22)) {
                // If RECORD_AUDIO permission is granted, request WRITE_EXTERNAL_STORAGE permission
                captureAllowed = ensurePermission(WRITE_EXTERNAL_STORAGE, 23);
            }
        }
    }

    /**
     * Returns false both when the fragment is detached and when a request was just sent. The
     * user's answer arrives later, so callers see false until a later call finds the permission
     * granted.
     */
    private boolean ensurePermission(String permission, int requestCode) {
        // Check if activity or context is null
        if (getActivity() == null || getContext() == null) {
            return false;
        }

        // If permission is not granted, request it and return false
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
            return false;
        }

        // Permission is already granted
        return true;
    }


    private void configureRecorder() {
        // Configure audio settings
        recorder.isAudioEnabled(true);
        recorder.setAudioSource("DEFAULT");
        // 128,000 bps is 128 kbps.
        recorder.setAudioBitrate(128000); // Set audio bitrate (128 kbps)
        recorder.setAudioSamplingRate(44100); // Set audio sampling rate (44.1 kHz)

        // Configure video settings
        recorder.setVideoEncoder(videoEncoder);
        // Fixed size, independent of the default width and height that are logged below.
        recorder.setScreenDimensions(1920, 1080);
        recorder.setVideoFrameRate(60); // Set desired video frame rate
        // 4,000,000 bps at 60 fps is about 66.7 kbit per frame.
        recorder.setVideoBitrate(4000000); // Set video bitrate (4 Mbps)
        recorder.setOutputFormat(outputFormat);

        // Configure notification settings
        recorder.setNotificationSmallIcon(R.drawable.icon);
        recorder.setNotificationTitle(getString(R.string.stop_recording_notification_title));
        recorder.setNotificationDescription(getString(R.string.stop_recording_notification_message));
    }


    private void setLayoutFullscreen() {
        if (getActivity() != null) getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void scanRecordedFile() {
        if (getActivity() == null) return;
        MediaScannerConnection.scanFile(
                getActivity().getApplicationContext(),
                new String[]{recorder.getFilePath()},
                null,
                ScreenRecordFragment::onMediaScanned
        );
    }


    private void setupOutputFile() {
        // Slashes in the names and the date are replaced so they cannot act as path separators;
        // "a/b" becomes "a-b". Null fields are appended as the text "null".
        String fileName = (animeInfo.projectName + "_" + animeInfo.groupName + "_" + animeInfo.itemName + "_" + animeInfo.date).replaceAll("/", "-");

        // Ensure fileName does not exceed 92 characters
        if (fileName.length() > 92) {
            // Keeps the first 92 characters, so a 100-character name loses its last 8.
            fileName = fileName.substring(0, 92);
        }

        // Set fileName for recording
        recorder.setFileName(fileName);

        // On Android 10 and above the output goes to a MediaStore entry through videoUri. Older
        // versions write to a directory path and rely on a media scan afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Check if the activity is null
            if (getActivity() == null) return;

            // Update output settings for Android versions 10 and above
            contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/AcmeVideos");
            contentValues.put(MediaStore.Video.Media.TITLE, fileName);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            videoUri = getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            recorder.setOutputUri(videoUri);
        } else {
            // Update output settings for older Android versions
            File displayDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "AcmeVideos");
            if (!displayDirectory.exists()) {
                if (displayDirectory.mkdirs()) {
                    LongLog.logLong("โฟลเดอร์ที่สร้าง" + " AcmeVideos" + " สำเร็จ!");
                }
            }
            recorder.setOutputPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + "AcmeVideos");
        }
    }


    /**
     * Custom settings are enabled before configureRecorder applies its values. The current
     * videoEncoder and outputFormat are read at this point, which is how the error-38 fallback
     * changes what is recorded.
     */
    private void requestScreenCapture() {
        // Enable custom settings
        recorder.enableCustomSettings();

        // Configure recorder settings
        configureRecorder();
        // Check if the activity is null
        if (getActivity() == null) return;

        // Retrieve MediaProjectionManager from the activity
        MediaProjectionManager projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Create intent for screen capture if projectionManager is not null
        Intent screenCaptureIntent = projectionManager != null ? projectionManager.createScreenCaptureIntent() : null;

        // Launch the screen capture intent using activityResultLauncher
        ((MainActivity) getActivity()).activityResultLauncher.launch(screenCaptureIntent);
    }

    /**
     * Marks the file as ready to be accessed by other apps.
     * <p>
     * This method updates the file's metadata to indicate that it is ready for use
     * by other applications.
     */
    private void markFileReady() {
        // Mark the file as ready to be accessed by other apps
        contentValues.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Update file metadata for Android versions 10 and above
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
        }

        if (getActivity() != null) {
            // Update file metadata in the MediaStore
            getActivity().getContentResolver().update(videoUri, contentValues, null, null);
        }
    }

    // Callback for when recording is complete

    //HBRecorderOnComplete() จะถูกเรียกหลังจากบันทึกหน้าจอไฟล์ .mp4 จะพร้อมใช้งาน
    @Override
    public void HBRecorderOnComplete() {

        // Drops the hidden-bar flags set by setImmersiveMode, so the system bars return while the
        // layout still extends beneath them.
        setLayoutFullscreen();

        // URI output on Android 10 and above is released by clearing its pending flag. File-path
        // output is scanned so that it appears in the media index instead.
        if (recorder.wasUriSet()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                markFileReady();
            } else {
                scanRecordedFile();
            }
        } else {
            scanRecordedFile();
        }

        // Moves on with the same project name and date that were used to build the file name.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(new PdfListFragment(animeInfo.projectName, animeInfo.date));
        }
    }

    // Error 38 falls back through other encoder/format settings
    @Override
    public void HBRecorderOnError(int errorCode, String reason) {

        // Error 38 walks a fixed chain: DEFAULT, then WEBM with the DEFAULT encoder, then
        // THREE_GPP, then MPEG_2_TS. Each step calls requestScreenCapture again, which reapplies
        // configureRecorder, so the new values take effect. The chain ends because MPEG_2_TS falls
        // to the default branch.
        if (errorCode == 38) {

            switch (outputFormat) {

                case "DEFAULT":
                    // Only this first step changes the encoder. Later steps keep DEFAULT and
                    // change only the container.
                    videoEncoder = "DEFAULT";
                    outputFormat = "WEBM";
                    requestScreenCapture();
                    break;

                case "WEBM":
                    outputFormat = "THREE_GPP";
                    requestScreenCapture();
                    break;

                case "THREE_GPP":
                    outputFormat = "MPEG_2_TS";
                    requestScreenCapture();
                    break;

                default:
                    // This is reached once MPEG_2_TS has also failed with error 38, or when
                    // outputFormat holds any value not listed above.
                    ToastUtil.showToast(webView, "อุปกรณ์ของคุณไม่รองรับการตั้งค่าบางอย่าง", Toast.LENGTH_SHORT, true);
                    break;
            }

        } else if (errorCode == 48) {
            ToastUtil.showToast(webView, "ไฟล์ถึงขนาดสูงสุดที่กำหนด", Toast.LENGTH_SHORT, true);
        } else {
            // Any other error
            ToastUtil.showToast(webView, "ข้อผิดพลาด: " + reason, Toast.LENGTH_SHORT, true);
        }
    }

    private static void onMediaScanned(String path, Uri uri) {
        LongLog.logLong("ไฟล์: " + path + " uri:" + uri);
    }

    public void onScreenCaptureResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // setupOutputFile must run before startScreenRecording so that the file name and the
            // output URI or path are already set on the recorder.
            captureAllowed = true;
            setupOutputFile();
            recorder.startScreenRecording(result.getData(), result.getResultCode(), getActivity());
        } else {
            requestRecordPermissions();
        }
    }

    public void toggleRecording(MainActivity mainActivity) {
        // Show a notice that the video is saved to the gallery
        ToastUtil.showNotice(mainActivity.displayLayout, "💾 บันทึก 📼 วิดีโอไว้ใน แกลลอรี่ ของคุณแล้ว!", Toast.LENGTH_LONG, false);

        // Check if recording is not busy
        if (!recorder.isBusyRecording()) {
            // Set layout to fullscreen mode
            setLayoutFullscreen();

            // Show a toast indicating recording status
            ToastUtil.showToast(mainActivity.displayLayout, "สถานะ: การบันทึกไม่ทำงาน!", Toast.LENGTH_SHORT, true);

            // Switch to PdfListFragment
            mainActivity.switchFragment(new PdfListFragment());
        } else {
            // If recording is busy, stop the screen recording
            recorder.stopScreenRecording();
        }
    }


    @Override
    public void HBRecorderOnStart() {
        // Log a message indicating the start of recording with the selected encoder and format
        LongLog.logLong("Acme เรียกเริ่มต้น Encoder:" + videoEncoder + " Format:" + outputFormat);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {


        // Re-created by the framework (no-argument constructor), the project comes back from the arguments.
        if (animeInfo == null)
            animeInfo = new JsonParser().fromJson(requireArguments().getString("project"), ProjectInfo.class);

        // Keep the screen on while the fragment is active
        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set orientation to UNSPECIFIED if activity is not null
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Get the App instance and connect if needed
        if (getActivity() != null) App.getInstance((MainActivity) getActivity()).connectIfNeeded();

        setImmersiveMode();

        // Find views and setup WebView
        View v = inflater.inflate(R.layout.mobile_anime_vdo, container, false);
        WebView myWebView = (webView = v.findViewById(R.id.web_anime_view));
        myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        myWebView.clearCache(true);
        myWebView.getSettings().setJavaScriptEnabled(true);

        // Load a URL with POST parameters into the WebView
        String param = "idProject=" + animeInfo.projectId + "&carId=" + animeInfo.carId + "&date=" + animeInfo.date;
        myWebView.postUrl("https://acme.example/mapvdo", param.getBytes());

        // Set WebChromeClient to handle console events
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Recording is stopped only if it is still running. Returning true consumes every
                // console message, not just this one.
                if (consoleMessage.message().equals("finishAnime")) {
                    ToastUtil.showNotice(getView(), "💾 บันทึก 📼 วิดีโอไว้ใน แกลลอรี่ ของคุณแล้ว!", Toast.LENGTH_LONG, false);
                    if (recorder.isBusyRecording()) {
                        recorder.stopScreenRecording();
                    }
                }
                return true;
            }
        });

        // Request recording permissions and initialize HBRecorder
        requestRecordPermissions();
        // The recorder is created only when a context is present. The next lines dereference it,
        // so it must be non-null here.
        if (getContext() != null) recorder = new HBRecorder(getContext(), this);
        // Initialize HBRecorderCodecInfo
        HBRecorderCodecInfo codecInfo = new HBRecorderCodecInfo();
        int mWidth = recorder.getDefaultWidth();
        int mHeight = recorder.getDefaultHeight();
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

        if (codecInfo.isMimeTypeSupported(mimeType)) {
            // Get default video encoder name
            String defaultVideoEncoderName = codecInfo.getDefaultVideoEncoderName(mimeType);
            // These codec checks use 30 fps and the device's default size, while configureRecorder
            // requests 1920x1080 at 60 fps. The results are only logged and never change the
            // settings.
            boolean formatSupported = codecInfo.isSizeAndFramerateSupported(mWidth, mHeight, 30, mimeType, 1);
            boolean isSizeSupported = codecInfo.isSizeSupported(mWidth, mHeight, mimeType);
            double maxSupportedFrameRate = codecInfo.getMaxSupportedFrameRate(mWidth, mHeight, mimeType);
            long maxSupportedBitrate = codecInfo.getMaxSupportedBitrate(mimeType);

            // Log supported video encoder and format information
            LongLog.logLong("ตัวอย่าง: นี่เป็นตัวอย่างวิธีการใช้ (ACME VDO) เพื่อรับข้อมูลโค๊ด");
            LongLog.logLong("ตัวเข้ารหัสวิดีโอเริ่มต้นสำหรับ (" + mimeType + ") -> " + defaultVideoEncoderName);
            LongLog.logLong("อัตราเฟรมที่รองรับสูงสุด -> " + maxSupportedFrameRate);
            LongLog.logLong("บิตเรตที่รองรับสูงสุด -> " + maxSupportedBitrate);
            LongLog.logLong("คือขนาดและอัตราเฟรมที่รองรับ ความกว้าง = " + mWidth + " ความสูง = " + mHeight + " FPS = 30 -> " + formatSupported);
            LongLog.logLong("เป็นขนาดที่รองรับ ความกว้าง = " + mWidth + " ความสูง = " + mHeight + " -> " + isSizeSupported);
            LongLog.logLong("Default Video Format = " + codecInfo.getDefaultVideoFormat());

            // Log supported video mime types
            Map<String, String> videoTypes = codecInfo.getSupportedVideoMimeTypes();
            for (Map.Entry<String, String> entry : videoTypes.entrySet()) {
                LongLog.logLong("ตัวเข้ารหัส VIDEO ที่รองรับและประเภท MIME : " + entry.getKey() + " -> " + entry.getValue());
            }

            // Log supported audio mime types
            Map<String, String> audioTypes = codecInfo.getSupportedAudioMimeTypes();
            for (Map.Entry<String, String> entry : audioTypes.entrySet()) {
                LongLog.logLong("ตัวเข้ารหัส AUDIO และประเภท MIME ที่รองรับ : " + entry.getKey() + " -> " + entry.getValue());
            }

            // Log supported video formats
            ArrayList<String> videoFormats = codecInfo.getSupportedVideoFormats();
            for (int i = 0; i < videoFormats.size(); i++) {
                LongLog.logLong("รูปแบบวิดีโอที่ใช้ได้: " + videoFormats.get(i));
            }
        } else {
            LongLog.logLong("ไม่รองรับ MimeType");
        }


        // This reflects only permissions that were granted before this call. On a first launch a
        // pending request leaves it false, and capture is not started here.
        if (captureAllowed) {
            if (recorder.isBusyRecording()) {
                recorder.stopScreenRecording();
            } else {
                requestScreenCapture();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroy the WebView to prevent memory leaks
        if (webView != null) {
            // Runs after super.onDestroyView. The webView field keeps referring to the destroyed
            // instance afterwards.
            webView.destroy();
        }
    }

    //set to Immersive Mode
    private void setImmersiveMode() {
        // IMMERSIVE_STICKY together with HIDE_NAVIGATION lets the bars reappear briefly on a swipe
        // and then hide again.
        if (getActivity() != null) getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
