/*
 * Stand-in for HBRecorderCodecInfo of HBRecorder (HBiSoft's screen-recorder library, not served
 * here). It answers ScreenRecordFragment's codec questions from Android's MediaCodecList, looking
 * only at encoders.
 */
package com.hbisoft.hbrecorder;

import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class HBRecorderCodecInfo {
    private final MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

    /**
     * The first encoder for the MIME type, or null.
     */
    private MediaCodecInfo findEncoder(String mimeType) {
        for (MediaCodecInfo codec : codecs) {
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) return codec;
            }
        }
        return null;
    }

    private MediaCodecInfo.VideoCapabilities videoCapabilities(String mimeType) {
        MediaCodecInfo codec = findEncoder(mimeType);
        return codec != null ? codec.getCapabilitiesForType(mimeType).getVideoCapabilities() : null;
    }

    public boolean isMimeTypeSupported(String mimeType) {
        return findEncoder(mimeType) != null;
    }

    public String getDefaultVideoEncoderName(String mimeType) {
        MediaCodecInfo codec = findEncoder(mimeType);
        return codec != null ? codec.getName() : "";
    }

    /**
     * A portrait orientation (Configuration.ORIENTATION_PORTRAIT) checks the size turned on its
     * side.
     */
    public boolean isSizeAndFramerateSupported(int width, int height, int fps, String mimeType, int orientation) {
        MediaCodecInfo.VideoCapabilities capabilities = videoCapabilities(mimeType);
        if (capabilities == null) return false;
        return orientation == Configuration.ORIENTATION_PORTRAIT
                ? capabilities.areSizeAndRateSupported(height, width, fps)
                : capabilities.areSizeAndRateSupported(width, height, fps);
    }

    public boolean isSizeSupported(int width, int height, String mimeType) {
        MediaCodecInfo.VideoCapabilities capabilities = videoCapabilities(mimeType);
        return capabilities != null && capabilities.isSizeSupported(width, height);
    }

    /**
     * 0 when the encoder does not take that size.
     */
    public double getMaxSupportedFrameRate(int width, int height, String mimeType) {
        MediaCodecInfo.VideoCapabilities capabilities = videoCapabilities(mimeType);
        if (capabilities == null || !capabilities.isSizeSupported(width, height)) return 0;
        return capabilities.getSupportedFrameRatesFor(width, height).getUpper();
    }

    public long getMaxSupportedBitrate(String mimeType) {
        MediaCodecInfo.VideoCapabilities capabilities = videoCapabilities(mimeType);
        return capabilities != null ? capabilities.getBitrateRange().getUpper() : 0;
    }

    /**
     * The first of getSupportedVideoFormats(), or "" when no video encoder fits a container.
     */
    public String getDefaultVideoFormat() {
        ArrayList<String> formats = getSupportedVideoFormats();
        return formats.isEmpty() ? "" : formats.get(0);
    }

    /**
     * Encoder name to MIME type, for every video encoder.
     */
    public Map<String, String> getSupportedVideoMimeTypes() {
        return encoderTypes("video/");
    }

    /**
     * Encoder name to MIME type, for every audio encoder.
     */
    public Map<String, String> getSupportedAudioMimeTypes() {
        return encoderTypes("audio/");
    }

    /**
     * The recorder's output formats (MPEG_4, THREE_GPP, WEBM) that some video encoder can fill.
     */
    public ArrayList<String> getSupportedVideoFormats() {
        ArrayList<String> formats = new ArrayList<>();
        for (String mimeType : getSupportedVideoMimeTypes().values()) {
            String format = containerFor(mimeType);
            if (format != null && !formats.contains(format)) formats.add(format);
        }
        return formats;
    }

    private Map<String, String> encoderTypes(String prefix) {
        Map<String, String> types = new LinkedHashMap<>();
        for (MediaCodecInfo codec : codecs) {
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.startsWith(prefix)) types.put(codec.getName(), type);
            }
        }
        return types;
    }

    private static String containerFor(String mimeType) {
        switch (mimeType) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            case MediaFormat.MIMETYPE_VIDEO_MPEG4:
                return "MPEG_4";
            case MediaFormat.MIMETYPE_VIDEO_H263:
                return "THREE_GPP";
            case MediaFormat.MIMETYPE_VIDEO_VP8:
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                return "WEBM";
            default:
                return null;
        }
    }
}
