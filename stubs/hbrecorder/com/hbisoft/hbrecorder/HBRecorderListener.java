/*
 * Stand-in for the listener of HBRecorder (HBiSoft's screen-recorder library, not served here);
 * see HBRecorder.
 */
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
