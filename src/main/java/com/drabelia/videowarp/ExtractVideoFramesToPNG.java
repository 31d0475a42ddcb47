/*
 * Decodes the trimmed span of a video into numbered PNG files, one per frame period, each shrunk
 * so its longer side is at most 320 pixels. ExtractVideoFramesToTexture's static helpers read the
 * video's format, which gives the frame rate (30 when none is stored), the size and the bit rate.
 * A MediaMetadataRetriever then seeks to each frame time. Progress is volatile so that it can be
 * polled from another thread while extractFrames runs.
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the preview frames of a video between the trim points, at the video's frame rate,
 * as frame-00000.png, frame-00001.png, ... into the cache dir.
 */
public class ExtractVideoFramesToPNG {
    private static final String TAG = ExtractVideoFramesToPNG.class.getSimpleName();
    private static final int PREVIEW_MAX_SIZE = 320; // longer side of a preview frame, in pixels

    private volatile float progress = 0;
    /**
     * Stays -1 when the format stores no bit rate.
     */
    private int sourceVideoBitRate = -1;

    public int extractFrames(Activity act, String sourcePath, String cacheDir, long trimBeginUs, long trimEndUs) throws IOException {
        MediaFormat format = ExtractVideoFramesToTexture.getVideoFormat(sourcePath);
        int frameRate = ExtractVideoFramesToTexture.getFrameRate(format);
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            sourceVideoBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Only shrinks. A 1920x1080 source gives 320/1920 = 0.1667 and a 320x180 preview, while a
        // 200x100 source keeps scale 1.
        float scale = Math.min(1f, (float) PREVIEW_MAX_SIZE / Math.max(width, height));
        int previewWidth = Math.max(1, Math.round(width * scale));
        int previewHeight = Math.max(1, Math.round(height * scale));

        // Whole frame periods in the trim, rounded down: 2.5 s at 30 fps gives 75 frames. A trim
        // shorter than one period writes no files and returns 0.
        int numFrames = (int) ((trimEndUs - trimBeginUs) * frameRate / 1000000L);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourcePath);
            Bitmap preview = null;
            for (int i = 0; i < numFrames; i++) {
                Bitmap frame = retriever.getFrameAtTime(trimBeginUs + i * 1000000L / frameRate, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    preview = Bitmap.createScaledBitmap(frame, previewWidth, previewHeight, true);
                } else if (preview == null) {
                    throw new IOException("No video frame at the trim begin of " + sourcePath);
                }
                // a frame the decoder can't give repeats the one before it
                OutputStream out = new FileOutputStream(new File(cacheDir, String.format("frame-%05d.png", i)));
                try {
                    preview.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                progress = (float) (i + 1) / numFrames;
            }
        } finally {
            retriever.release();
        }
        Log.d(TAG, "Extracted " + numFrames + " frames of " + previewWidth + "x" + previewHeight);
        return numFrames;
    }

    public float getProgress() {
        return progress;
    }

    public int getSourceVideoBitRate() {
        return sourceVideoBitRate;
    }
}
