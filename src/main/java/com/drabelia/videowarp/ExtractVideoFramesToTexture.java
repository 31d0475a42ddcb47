/*
 * Lends a GL texture the video frame at a requested time while a trim session is open.
 * extractFramesInit reads the first video track's format, opens a retriever and publishes the size
 * and duration. It then blocks its caller on this object's monitor until trimmerStop, and releases
 * the retriever before returning. After that, trimmerDecodeFrame returns 0 unless its cached frame
 * still applies. Decoding and resizing take the same monitor, so they never overlap the release.
 */
package com.drabelia.videowarp;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.badlogic.gdx.math.Vector2;

import java.io.IOException;

/**
 * The trimmer's video source: opens a video, waits while the user trims it and on the GL
 * thread puts the frame at a given time into a GL texture.
 */
public class ExtractVideoFramesToTexture {
    private static final String TAG = ExtractVideoFramesToTexture.class.getSimpleName();

    private MediaMetadataRetriever retriever;
    /**
     * Volatile so that getters on other threads see what extractFramesInit sets. origSize stays
     * null until the video is open.
     */
    private volatile Vector2 origSize;
    private volatile long durationUs;
    private volatile long lastFramePresentationUs = -1;
    private int lastTextureHandle = -1;
    private int width, height;
    private boolean stopped;

    /** Opens the video and waits until trimmerStop(); returns the number of frames in it. */
    public int extractFramesInit(String path) throws IOException, InterruptedException {
        MediaFormat format = getVideoFormat(path);
        int frameRate = getFrameRate(format);
        synchronized (this) {
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                origSize = new Vector2(width, height);
                // Paired with lastTextureHandle still at -1, this time still fails the cache check
                // in trimmerDecodeFrame.
                lastFramePresentationUs = 0;
                // wait gives up the monitor, so decodes and resizes can run meanwhile. stopped is
                // never cleared, so once stopped, a later call on this object won't wait.
                while (!stopped) {
                    wait();
                }
            } finally {
                retriever.release();
                retriever = null;
            }
        }
        Log.d(TAG, "trimmer released " + path);
        // Frames in the whole video, rounded down: 10.5 s at 30 fps gives 315.
        return (int) (durationUs * frameRate / 1000000L);
    }

    public synchronized void trimmerStop() {
        stopped = true;
        notifyAll();
    }

    public synchronized void trimmerSetSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            // Forces the next decode to upload at the new size.
            lastTextureHandle = -1;
        }
    }

    /** On the GL thread: puts the frame at timeSeconds into the texture; 1 when it holds it. */
    public synchronized int trimmerDecodeFrame(boolean seek, float timeSeconds, int textureHandle) {
        long timeUs = (long) (timeSeconds * 1000000L);
        // The same texture and the same time mean the texture already holds this frame, even after
        // the retriever is released.
        if (textureHandle == lastTextureHandle && timeUs == lastFramePresentationUs) {
            return 1;
        }
        if (retriever == null) {
            return 0;
        }
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) {
            return 0;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scaled, 0);
        lastTextureHandle = textureHandle;
        lastFramePresentationUs = timeUs;
        return 1;
    }

    public Vector2 trimmerGetOrigSize() {
        return origSize;
    }

    public long trimmerGetDurationUs() {
        return durationUs;
    }

    public long trimmerGetLastFramePresentationUs() {
        return lastFramePresentationUs;
    }

    /** The format of the video's first video track. */
    static MediaFormat getVideoFormat(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                MediaFormat format = extractor.getTrackFormat(index);
                // The first track whose MIME type starts with video/ wins; the extractor is
                // released either way.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    return format;
                }
            }
        } finally {
            extractor.release();
        }
        throw new IOException("No video track found in " + path);
    }

    static int getFrameRate(MediaFormat format) {
        // Uses 30 fps when the format stores no frame rate.
        return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
    }
}
