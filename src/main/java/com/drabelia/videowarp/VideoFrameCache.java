/*
 * Decodes source frames on demand and keeps recently used ones in an access-ordered LinkedHashMap.
 * It evicts the least recently used frames until the bitmaps' byte count fits the budget.
 * buildIndex must run first: it reads the frame rate and frame count and opens the retriever that
 * getFrame decodes with. release closes the retriever and empties the cache.
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands the export the decoded source frame for a source time. The index holds the source's
 * frame times; the frames decoded last are kept, within the megabyte budget, so a warp that
 * goes back and forth doesn't decode them again.
 */
public class VideoFrameCache {
    private static final String TAG = VideoFrameCache.class.getSimpleName();

    private final long budgetBytes;
    private long cachedBytes;
    /**
     * Access order (true) moves each hit to the end, so iteration starts at the least recently
     * used frame.
     */
    private final LinkedHashMap<Integer, Bitmap> frames = new LinkedHashMap<Integer, Bitmap>(16, 0.75f, true);
    private MediaMetadataRetriever retriever;
    private int frameRate;
    private int numFrames;
    int decodedFrames;

    public VideoFrameCache(int megabytes) {
        budgetBytes = megabytes * 1024L * 1024L;
    }

    public void buildIndex(Activity act, String path) throws IOException {
        MediaFormat format = ExtractVideoFramesToTexture.getVideoFormat(path);
        frameRate = ExtractVideoFramesToTexture.getFrameRate(format);
        // At least one frame, so numFrames - 1 in getFrame is never negative.
        numFrames = (int) Math.max(1, format.getLong(MediaFormat.KEY_DURATION) * frameRate / 1000000L);
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Log.d(TAG, "Indexed " + numFrames + " frames at " + frameRate + " fps, budget " + budgetBytes + " bytes");
    }

    /** The source frame shown at timeUs, or null when the decoder gives none. */
    public synchronized Bitmap getFrame(long timeUs) {
        if (retriever == null) {
            throw new IllegalStateException("The source video has no frame index");
        }
        // Maps a time to a frame index, clamped to the video: at 30 fps, 1.05 s gives frame 31,
        // and any time past the end gives the last frame.
        int frame = (int) Math.min(Math.max(0, timeUs * frameRate / 1000000L), numFrames - 1);
        Bitmap bitmap = frames.get(frame);
        if (bitmap == null) {
            // Decodes at the frame's own start time, so all times inside one frame share a cache
            // entry.
            bitmap = retriever.getFrameAtTime(frame * 1000000L / frameRate, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap == null) {
                return null;
            }
            decodedFrames++;
            frames.put(frame, bitmap);
            cachedBytes += bitmap.getByteCount();
            Iterator<Map.Entry<Integer, Bitmap>> eldest = frames.entrySet().iterator();
            // Evicts the oldest entries but never the one just added, so a single frame larger
            // than the budget is still kept.
            while (cachedBytes > budgetBytes && frames.size() > 1) {
                cachedBytes -= eldest.next().getValue().getByteCount();
                eldest.remove();
            }
        }
        return bitmap;
    }

    public synchronized void release() throws IOException {
        Log.d(TAG, "Decoded " + decodedFrames + " source frames");
        if (retriever != null) {
            retriever.release();
            retriever = null;
        }
        frames.clear();
        cachedBytes = 0;
    }
}
