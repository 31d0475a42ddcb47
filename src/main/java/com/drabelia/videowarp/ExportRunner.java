/*
 * Runs a video export on a thread the constructor starts. The constructor also takes whatever EGL
 * context is current on the calling thread, for MorphEncoder to share. run() reads the trim range
 * from MainActivity, builds a VideoFrameCache sized from the app's memory class, and has
 * MorphEncoder write a new file from PlatformAPI.createVideoFile(). It ends with setExportStatus,
 * 2 on success and 3 on error; success also adds the video to the gallery and sends a
 * notification. Other threads poll done() and getProgress().
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class ExportRunner implements Runnable {
    private static final String TAG = ExportRunner.class.getSimpleName();
    private static final boolean VERBOSE = false;
    Activity act;
    MorphEncoder morphEncoder;
    Thread thread;
    /**
     * Set in run()'s finally block, whatever the outcome.
     */
    volatile boolean done = false;
    String sourceVideoPath;
    int outputVideoBitRate;
    ByteBuffer resampledAudio;
    Array<RecordingTimeStamp> recordingTimeStamps;
    PresetEffects presetEffect;
    Array<String> shaderSymbolArray;
    ConcurrentHashMap<String, Float> shaderControls;
    EGLContext sharedContext;
    Texture kernelFxTexture;
    Texture noiseTexture;
    VideoFrameCache frameCache;
    /**
     * Set by any caught failure; picks the status reported at the end.
     */
    boolean errorInMorphing;

    public ExportRunner(Activity act,
                        String sourceVideoPath,
                        int bitRate,
                        ByteBuffer resampledAudio,
                        Array<RecordingTimeStamp> recordingTimeStamps,
                        PresetEffects presetEffect,
                        Array<String> shaderSymbolArray,
                        ConcurrentHashMap<String, Float> shaderControls,
                        Texture kernelFxTexture,
                        Texture noiseTexture
    ) {
        this.act = act;
        this.sourceVideoPath = sourceVideoPath;
        this.outputVideoBitRate = bitRate;
        this.resampledAudio = resampledAudio;
        this.recordingTimeStamps = recordingTimeStamps;
        this.presetEffect = presetEffect;
        this.shaderSymbolArray = shaderSymbolArray;
        this.shaderControls = shaderControls;
        this.kernelFxTexture = kernelFxTexture;
        this.noiseTexture = noiseTexture;
        sharedContext = EGL14.eglGetCurrentContext(); // get EGL context of GLThread here and pass to MorphEncoder as shared context

        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        errorInMorphing = false;
        // Trim bounds in seconds to microseconds, e.g. 2.5 becomes 2500000.
        long startTime = (long) (((MainActivity)act).trimmerGetBegin() * 1000000f);
        long endTime = (long) (((MainActivity)act).trimmerGetEnd() * 1000000f);
        try{

            ActivityManager activityManager = (ActivityManager) act.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            /* Log the status of device memory*/
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            Log.d(TAG, "Memory class: " + activityManager.getMemoryClass());
            Log.d(TAG, "availMem: " + memoryInfo.availMem + ", lowMemory: " + memoryInfo.lowMemory + ", threshold" + memoryInfo.threshold +  ",  totalMem:" + memoryInfo.totalMem);
            // Half of getMemoryClass(), e.g. a memory class of 256 gives 128.
            frameCache = new VideoFrameCache((activityManager.getMemoryClass()) / 2);
            // An index failure is only logged; the export continues with the cache as it is.
            try {
                frameCache.buildIndex(act, sourceVideoPath);
                Log.d(TAG, "Built source video index");
            } catch (Throwable t) {
                Log.d(TAG, "frameCache.buildIndex threw exception: " + ( (t.getMessage() != null) ?
                        t.getMessage() : "NO MESSAGE") );
                t.printStackTrace();
            }

            morphEncoder = new MorphEncoder();


            try {
                Log.d(TAG, "Running MorphEncoder" );
                ((PlatformAPI)act).setExportStatusDetails(1);
                // The output path comes from a new file from PlatformAPI; encoding runs on this
                // thread and blocks it until done.
                morphEncoder.createMorphedVideo(
                        act,
                        sourceVideoPath,
                        ((PlatformAPI)act).createVideoFile().getAbsolutePath(),
                        -1,
                        -1,
                        outputVideoBitRate,
                        resampledAudio,
                        recordingTimeStamps,
                        presetEffect,
                        shaderSymbolArray,
                        shaderControls,
                        sharedContext,
                        kernelFxTexture,
                        noiseTexture,
                        startTime,
                        endTime,
                        frameCache
                );


            } catch (Throwable t) {
                // Catches Throwable, so errors as well as exceptions become an export error rather
                // than ending the thread before the status is set.
                Log.d(TAG, "morphEncoder.createMorphedVideo() threw exception: " + ( (t.getMessage() != null) ?
                        t.getMessage() : "NO MESSAGE") );
                t.printStackTrace();
                errorInMorphing = true;
            }

            // Gallery entry and notification only after a successful encode.
            if (!errorInMorphing) {
                ((PlatformAPI)act).galleryAddVideo();
                ((PlatformAPI)act).notificationAddVideo();

                Log.d(TAG, "MorphEncoder done, video added to gallery and notification sent");
            }

        } catch (Exception e) {
            // Catches exceptions from steps outside the inner blocks, such as the memory query or
            // cache creation.
            Log.d(TAG, "threw exception: " + e.getMessage() );
            e.printStackTrace();
            errorInMorphing = true;
        } finally {
            // done is set before the status call, so a poller can see done slightly before the
            // status changes.
            done = true;
            if (errorInMorphing) {
                Log.d(TAG, "Error in Morphing");
                ((PlatformAPI)act).setExportStatus(3);
            } else {
                Log.d(TAG, "Export success");
                ((PlatformAPI)act).setExportStatus(2);
            }
            Log.d(TAG, "ExportRunner done");
        }
    }

    boolean done() {
        return done;
    }

    public float getProgress() {
        // -1 until the MorphEncoder exists, which happens only after the cache index step.
        return (morphEncoder != null) ? morphEncoder.getProgress() : -1f ;
    }

    private int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isVideoFormat(extractor.getTrackFormat(index))){
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    private static boolean isVideoFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("video/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

}
