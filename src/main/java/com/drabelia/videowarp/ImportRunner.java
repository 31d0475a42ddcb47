/*
 * Imports a source video on a thread the constructor starts, after the constructor empties or
 * creates cacheDir. run() goes through stages, each skipped if an earlier one failed. It checks
 * for a readable file with an AVC video track and an audio track, then hands an AudioPlayer and a
 * texture frame extractor to MainActivity and reads the accepted trim range. It then extracts PCM
 * audio for that range and writes frames as PNGs into cacheDir. Each stage has its own error flag,
 * and finally reports setProcessVideoStatus 5 for a cancelled trim, 2 for success and 3 for any
 * error, plus the frame count.
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

public class ImportRunner implements Runnable {
    private static final String TAG = ImportRunner.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Thirty seconds, in microseconds.
     */
    private static long MAX_DURATION_USEC = 30000000; // 30 seconds in usec
    Activity act;
    String sourceFilePath, cacheDir;
    MorphEncoder morphEncoder;
    Thread thread;
    volatile boolean done = false;
    PCMExtractor pcmExtractor;
    ExtractVideoFramesToPNG frameExtractor;
    ExtractVideoFramesToTexture extractVideoFramesToTexture;
    ByteBuffer resampledAudio;
    int numExtractedFrames;
    int videoBitRate;
    long trimBegin, trimEnd;
    boolean trimCanceled;
    /**
     * One flag per stage; finally maps them to a single status.
     */
    boolean errorInFormat, errorInTrim, errorInPCMimport, errorInFrameImport;
    AudioPlayer audioPlayer;

    public ImportRunner(Activity act, String sourceFilePath, String cacheDir) {
        this.act = act;
        this.sourceFilePath = sourceFilePath;
        this.cacheDir = cacheDir;

        // Creates the directory if missing, otherwise deletes each entry in it so old frames do
        // not mix with new ones.
        File tmpFile = new File(cacheDir);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        } else{
            //clean up files from previous imports
        File[] files = tmpFile.listFiles();
            for (int i=0;i<files.length;i++)
            {
                files[i].delete();
                Log.d("TaskRunner", "Deleting: " +files[i].getAbsolutePath());
            }
        }
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        long durationUSec;

        try {
            // Reset at the start of each run, as finally reads them to pick the status.
            trimCanceled = false;
            errorInFormat = false;
            errorInTrim = false;
            errorInPCMimport = false;
            errorInFrameImport = false;
            resampledAudio = null;
            durationUSec = MAX_DURATION_USEC;
            MediaExtractor extractor = null;
            try {
                File inputFile = new File(sourceFilePath);   // must be an absolute path
                // An unreadable file becomes a FileNotFoundException, reported as a format error.
                if (!inputFile.canRead()) {
                    throw new FileNotFoundException("Unable to read " + sourceFilePath);
                }

                extractor = new MediaExtractor();
                extractor.setDataSource(inputFile.toString());

                int trackIndex = getAndSelectVideoTrackIndex(extractor);
                if (trackIndex < 0) {
                    throw new RuntimeException("No video track found in " + inputFile);
                }
                extractor.selectTrack(trackIndex);
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                String mime = getMimeTypeFor(format);
                // Only H.264 video is accepted.
                if (!mime.equals("video/avc")) {
                    throw new RuntimeException("Source file is not AVC video");
                }
                format.getLong(MediaFormat.KEY_DURATION);

                extractor.release();

                // The first extractor is released, so a fresh one is opened for the audio track
                // check.
                extractor = new MediaExtractor();
                extractor.setDataSource(inputFile.toString());

                int audioTrack = getAndSelectAudioTrackIndex(extractor);
                if (audioTrack < 0) {
                    throw new RuntimeException("No audio track found in " + inputFile);
                }
                extractor.release();
            } catch (Throwable t) {
                Log.d(TAG, "format check threw exception: " + ( (t.getMessage() != null) ?
                        t.getMessage() : "NO MESSAGE") );
                t.printStackTrace();
                // Releases an extractor still open when a check threw.
                errorInFormat = true;
                if (extractor != null) {
                    extractor.release();
                }
            }

            // Set up playback and let the user trim the video
            if (!errorInFormat) {

                /*
                 * Initialize the AudioPlayer
                 */
                audioPlayer = new AudioPlayer(act, sourceFilePath);
                ((MainActivity)act).setAudioPlayer(audioPlayer);

                /*
                 * Prepare extraction of video frames to OpenGL textures
                 */
                extractVideoFramesToTexture = new EffectExtractVideoFramesToTexture();
                ((MainActivity)act).setExtractVideoFramesToTexture(extractVideoFramesToTexture);
                // The frame count from init is kept unless the PNG stage later replaces it.
                try {
                    numExtractedFrames = extractVideoFramesToTexture.extractFramesInit(sourceFilePath );

                    // On cancel, return still runs finally; with all error flags false and
                    // trimCanceled set, the status is 5 and the later stages are skipped.
                    if (!((MainActivity) act).trimmerIsAcceptedResult()) {
                        Log.d(TAG, "trimmerIsAcceptedResult() returned false");
                        trimCanceled = true;
                        return;
                    } else {
                        // Seconds to microseconds, e.g. 1.25 becomes 1250000.
                        trimBegin = (long)(((MainActivity) act).trimmerGetBegin() * 1000000f);
                        trimEnd = (long)(((MainActivity) act).trimmerGetEnd() * 1000000f);
                    }
                    ((PlatformAPI)act).setProcessVideoStatus(6);
                } catch (Throwable t) {
                    Log.d(TAG, "extractVideoFramesToTexture.extractFramesInit() threw exception: " + ( (t.getMessage() != null) ?
                            t.getMessage() : "NO MESSAGE") );
                    t.printStackTrace();
                    errorInTrim = true;
                }
            }


            // PCM extraction only after the format check and trim both succeeded.
            if (!errorInFormat && !errorInTrim) {
                pcmExtractor = new PCMExtractor();
                try {
                    resampledAudio = pcmExtractor.extractPCM(act, sourceFilePath, trimBegin, trimEnd);
                    // The log treats the buffer as 16-bit stereo at 48000 Hz: 960000 bytes gives
                    // 240000 frames and 5.0 seconds.
                    Log.d(TAG, "Buffersize: " + resampledAudio.capacity() + " Samples: " + resampledAudio.capacity() / 2 /2  + ", seconds: " + ((float)resampledAudio.capacity()/4)/(float)48000);
                } catch (Throwable t) {
                    Log.d(TAG, "pcmExtractor.extractPCM() threw exception: " + ( (t.getMessage() != null) ?
                            t.getMessage() : "NO MESSAGE") );
                    t.printStackTrace();
                    errorInPCMimport = true;
                }
            }

            if (!errorInFormat && !errorInTrim && !errorInPCMimport) {
                frameExtractor = new ExtractVideoFramesToPNG();
                try {
                    // PNGs go into cacheDir, emptied by the constructor; the source bit rate is
                    // then passed to PlatformAPI.
                    numExtractedFrames = frameExtractor.extractFrames(act, sourceFilePath, cacheDir, trimBegin, trimEnd);
                    ((PlatformAPI)act).setSourceVideoBitRate(frameExtractor.getSourceVideoBitRate());
                } catch (Throwable t) {
                    Log.d(TAG, "frameExtractor.extractFrames() threw exception: " + ( (t.getMessage() != null) ?
                            t.getMessage() : "NO MESSAGE") );
                    t.printStackTrace();
                    errorInFrameImport = true;
                }
            }
        } catch (Exception e) {
            // Catches exceptions from steps outside the inner blocks; it sets no error flag, so
            // the status below depends only on the stage flags.
            Log.d(TAG, "threw exception: " + ( (e.getMessage() != null) ?
                    e.getMessage() : "NO MESSAGE") );
            e.printStackTrace();
        } finally {
            // done is set before the status and frame count are reported.
            done = true;
            if (!errorInFormat && !errorInTrim && !errorInPCMimport && !errorInFrameImport ) {
                if (trimCanceled) {
                    ((PlatformAPI) act).setProcessVideoStatus(5);
                } else {
                    ((PlatformAPI) act).setProcessVideoStatus(2);
                }
            } else {
                ((PlatformAPI)act).setProcessVideoStatus(3);
            }
            ((PlatformAPI)act).setNumFramesExtracted(numExtractedFrames);
        }
    }

    boolean done() {
        return done;
    }

    public float getProgress() {
        return (morphEncoder != null) ? morphEncoder.getProgress() : -1f ;
    }

    /**
     * -1 until the PNG stage has started.
     */
    public float getFrameExtractorProgress() {
        return (frameExtractor != null) ? frameExtractor.getProgress() : -1f ;
    }

    public ByteBuffer getResampledPCM () {
        // Null until the PCM stage succeeds; each run resets it to null.
        return resampledAudio;
    }

    public int getNumExtractedFrames() {
        return numExtractedFrames;
    }

    public int getVideoBitRate() { return videoBitRate; }

    /**
     * Selects the first track whose MIME type starts with "video/"; -1 if there is none.
     */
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

    /**
     * Selects the first track whose MIME type starts with "audio/"; -1 if there is none.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))){
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

}
