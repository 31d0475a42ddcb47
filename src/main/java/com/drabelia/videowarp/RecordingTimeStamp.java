package com.drabelia.videowarp;

/**
 * This class can hold a single timestamp: a video frame presentation time
 * together with a PCM time.
 */
class RecordingTimeStamp {
    public float presentationTime;
    public float pcmTime;
    public boolean resetTime;

    /**
     * Stores the three values exactly as given, with no range or ordering check.
     */
    public RecordingTimeStamp(float presentationTime, float pcmTime, boolean resetTime) {
        this.presentationTime = presentationTime;
        this.pcmTime = pcmTime;
        this.resetTime = resetTime;
    }

}
