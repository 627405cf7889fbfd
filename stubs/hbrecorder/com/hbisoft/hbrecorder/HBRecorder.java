/*
 * Stand-in for HBRecorder, HBiSoft's screen-recorder library (com.hbisoft.hbrecorder), which is not
 * served here. It has only the members ScreenRecordFragment calls and captures nothing: starting
 * marks it busy, stopping writes the (empty) output file and reports completion to the listener.
 * The capture settings are accepted and have no effect.
 */
package com.hbisoft.hbrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HBRecorder {
    /**
     * The library's code for a failure that is neither a settings error (38) nor a full file (48).
     */
    private static final int GENERAL_ERROR = 100;

    private final Context context;
    private final HBRecorderListener listener;
    private boolean busy;
    private String fileName;
    private String outputPath;
    private Uri outputUri;
    private String outputFormat = "DEFAULT";
    private String filePath;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void enableCustomSettings() {
    }

    public void isAudioEnabled(boolean enabled) {
    }

    public void setAudioSource(String source) {
    }

    public void setAudioBitrate(int bitrate) {
    }

    public void setAudioSamplingRate(int samplingRate) {
    }

    public void setVideoEncoder(String encoder) {
    }

    public void setScreenDimensions(int height, int width) {
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void setVideoBitrate(int bitrate) {
    }

    public void setNotificationSmallIcon(int drawable) {
    }

    public void setNotificationTitle(String title) {
    }

    public void setNotificationDescription(String description) {
    }

    /**
     * Chooses the file extension: DEFAULT and MPEG_4 give .mp4.
     */
    public void setOutputFormat(String format) {
        outputFormat = format;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setOutputUri(Uri uri) {
        outputUri = uri;
    }

    public boolean wasUriSet() {
        return outputUri != null;
    }

    /**
     * The file written under the output path, null until one is written there.
     */
    public String getFilePath() {
        return filePath;
    }

    public int getDefaultWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDefaultHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isBusyRecording() {
        return busy;
    }

    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        busy = true;
        listener.HBRecorderOnStart();
    }

    public void stopScreenRecording() {
        if (!busy) return;
        busy = false;
        try {
            writeOutput();
        } catch (IOException e) {
            listener.HBRecorderOnError(GENERAL_ERROR, e.getMessage());
            return;
        }
        listener.HBRecorderOnComplete();
    }

    private void writeOutput() throws IOException {
        if (outputUri != null) {
            OutputStream out = context.getContentResolver().openOutputStream(outputUri);
            if (out != null) out.close();
        } else {
            File file = new File(outputPath, fileName + extension());
            new FileOutputStream(file).close();
            filePath = file.getAbsolutePath();
        }
    }

    private String extension() {
        switch (outputFormat) {
            case "WEBM":
                return ".webm";
            case "THREE_GPP":
                return ".3gp";
            case "MPEG_2_TS":
                return ".ts";
            default:
                return ".mp4";
        }
    }
}
