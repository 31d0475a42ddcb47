/*
 * Plays a chosen time range of a media file's first audio track on a background thread. The
 * constructor runs initialize(), which opens the track with MediaExtractor, starts a MediaCodec
 * decoder and a streaming 48 kHz stereo 16-bit AudioTrack, and then starts the thread. play()
 * stores the range and wakes run(), which calls decodeAndPlay while startSound is set.
 * decodeAndPlay converts each decoded buffer with resample before writing it to the track.
 * dispose() ends run(), which then releases the codec, extractor and track.
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlayer implements Runnable {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static final boolean VERBOSE = false;

    Activity act;
    String inputFilePath;
    Thread thread;
    /**
     * Cleared only by dispose(); it ends both the run() loop and the decode loop.
     */
    volatile boolean runPlayer;
    /**
     * startSound asks the worker for a new range, stopSound ends the range being decoded, and
     * soundPlaying is true while decodeAndPlay runs.
     */
    volatile boolean startSound, stopSound, soundPlaying;
    AudioTrack audioTrack;
    /**
     * Byte order of the latest decoder output buffer, passed on to resample.
     */
    ByteOrder byteOrder;
    /**
     * Monitor the worker waits on; it is held during decoding, so notify in play() and dispose()
     * goes ahead only once the worker reaches wait().
     */
    Object runSync = new Object();
    /**
     * Range in microseconds, written by play() and read when the worker next enters decodeAndPlay.
     */
    long nextStartTimeUs, nextEndTimeUs;
    MediaExtractor extractor;
    MediaFormat format;
    MediaCodec codec;
    MediaCodec.BufferInfo bufInfo;
    /**
     * The first range runs on the freshly started codec; every later range flushes it first.
     */
    boolean firstDecode;
    /**
     * Arrays from the indexed buffer API; the output array is refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    ByteBuffer[] codecInputBuffers;
    ByteBuffer[] codecOutputBuffers;


    public AudioPlayer(Activity act, String inputFilePath) {
        this.act = act;
        this.inputFilePath = inputFilePath;

        // Setup errors are logged and swallowed: runPlayer stays false, no thread starts, and
        // audioTrack may still be null.
        try { initialize(); } catch (Throwable t) {
            Log.d(TAG, "AudioPlayer initialization failed, threw exception: " + ( (t.getMessage() != null) ?
                    t.getMessage() : "NO MESSAGE") );
            t.printStackTrace();
            return;
        }

        runPlayer = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * startSound is cleared so no new range begins, runPlayer so the worker skips wait() and
     * releases, and stopSound ends a decode in progress.
     */
    public void dispose() {
        startSound = false;
        runPlayer = false;
        stopSound = true;
        synchronized (runSync) {
            runSync.notifyAll();
        }
    }

    /**
     * Ends only the current range; the worker goes back to waiting for play().
     */
    public void stop() {
        stopSound = true;
    }

    /**
     * Mutes by volume, so decoding and timing go on unchanged.
     */
    public void setAudible(boolean audio) {
        if (audioTrack == null) {
            return; // not initialized, or disposed
        }
        if (audio) {
            audioTrack.setStereoVolume(1.0f, 1.0f);
        } else {
            audioTrack.setStereoVolume(0.0f, 0.0f);
        }
    }

    public void play(float startTime, float endTime) {
        // Seconds to microseconds, e.g. play(1.5f, 2.0f) stores 1500000 and 2000000.
        nextStartTimeUs = (long) (startTime * 1E6f);
        nextEndTimeUs = (long) (endTime * 1E6f);
        startSound = true;
        // While playing, stopSound ends the current decode so the worker picks up the new range;
        // otherwise it is cleared so a stale stop cannot cut the new range short.
        if (isPlaying()) {
            stopSound = true;
        } else {
            stopSound = false;
        }
        synchronized (runSync) {
            runSync.notifyAll();
        }
    }

    public boolean isPlaying() {
        return soundPlaying;
    }

    @Override
    public void run() {
        while (true) {
            synchronized(runSync) {
                // decodeAndPlay clears startSound at its start, so this repeats only if play() set
                // it again meanwhile.
                while (startSound) {
                    decodeAndPlay(nextStartTimeUs, nextEndTimeUs);
                }
                try {
                    // Skipping wait() once disposed lets the worker go straight to the release
                    // below.
                    if (runPlayer) {
                        runSync.wait();
                    }
                } catch ( InterruptedException ex ) {
                }
                if (!runPlayer) {
                    codec.stop();
                    codec.release();
                    extractor.release();
                    if (audioTrack != null) {
                        audioTrack.flush();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    break;
                }
            }
        }
    }

    private void initialize() throws Throwable {
        int audioTrackNumber;
        Log.d(TAG, "AudioPlayer started with file: " + inputFilePath);

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(inputFilePath);
        String durationStr = metaRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        metaRetriever.release();
        // duration in milliseconds, if available
        if (durationStr != null) {
            Long.parseLong(durationStr);
        }

        extractor = new MediaExtractor();
        extractor.setDataSource(inputFilePath);
        audioTrackNumber = getAndSelectAudioTrackIndex(extractor);
        format = extractor.getTrackFormat(audioTrackNumber);

        String mime = format.getString(MediaFormat.KEY_MIME);
        firstDecode = true;

        bufInfo = new MediaCodec.BufferInfo();

        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        codecInputBuffers  = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();

        byteOrder = null;

        int bufferSize = AudioTrack.getMinBufferSize (48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();

        startSound = false;
        stopSound = false;
        soundPlaying = false;
    }

    private void decodeAndPlay(long startTimeUs, long endTimeUs) {
        final long kTimeOutUs = 10000;
        soundPlaying = true;
        startSound = false;
        stopSound = false;
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int counter = 0;

        if (!firstDecode) {
            codec.flush();
        } else {
            firstDecode = false;
        }

        long presentationTimeUs = 0;

        // Seeks to the preceding sync sample; decoded audio before startTimeUs is played too, as
        // output is not trimmed to the start.
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        while (!sawOutputEOS && !stopSound && runPlayer) {
            counter++;

            // Each pass queues at most one input buffer and takes at most one output buffer,
            // waiting up to 10 ms for each so the stop flags are rechecked often.
            if (!sawInputEOS) {
                int inputBufIndex = codec.dequeueInputBuffer (kTimeOutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize =
                            extractor.readSampleData(dstBuf, 0);
                    presentationTimeUs = 0;
                    // A negative size means the track has no more samples; an empty buffer carries
                    // the end-of-stream flag.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                        // E.g. with endTimeUs 2000000, the first sample stamped 2000000 or later
                        // is not queued.
                        if (presentationTimeUs >= endTimeUs) {
                            sawInputEOS = true; // the selection's end: play what the decoder holds
                            sampleSize = 0;
                        }
                    }
                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    // After end of stream the extractor is left in place until the next seek.
                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                }
            } // !sawInputEOS

            int res = codec.dequeueOutputBuffer(bufInfo, kTimeOutUs);

            if (res >= 0) {
                int outputBufIndex = res;
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                byteOrder = buf.order();
                if (bufInfo.size > 0) {
                    // Channel count and rate come from format, which becomes the decoder's output
                    // format after INFO_OUTPUT_FORMAT_CHANGED.
                    ByteBuffer resampledPCM = resample(buf, byteOrder,
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    if (resampledPCM != null) { // null: more than two channels, not played
                        // A streaming-mode write blocks until the data is queued, which paces this
                        // loop to playback speed.
                        audioTrack.write(resampledPCM.array(), resampledPCM.arrayOffset(), resampledPCM.capacity());
                    }
                }
                buf.clear();
                codec.releaseOutputBuffer (outputBufIndex, false /* render for surface */);
                // Only the decoder's end-of-stream flag ends the loop normally; stopSound and
                // runPlayer end it early.
                if ( (bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.getOutputFormat();
            }
        }

        // Both flags cleared so isPlaying() turns false and a stop sent during this range does not
        // carry over.
        stopSound = false;
        soundPlaying = false;
    }


    /**
     * Converts 16-bit PCM to 48 kHz stereo by picking the nearest earlier input frame for each
     * output frame, copying mono to both channels.
     */
    private ByteBuffer resample(ByteBuffer inputBuffer, ByteOrder byteOrder, int inputChannels, int inputSampleRate){
        // More than two channels are not handled; the caller skips null.
        if (inputChannels > 2) return null;
        inputBuffer.order(byteOrder);
        int inputSampleSizeinBytes = inputChannels*2;
        int numInputSamples = inputBuffer.limit()/inputSampleSizeinBytes;
        int outputSampleRate = 48000;
        float resampleFactor = (float)inputSampleRate/outputSampleRate;
        int outputSampleSizeinBytes = 2*2; //Stereo
        // E.g. 44100 Hz stereo with limit 4096: 1024 input frames give (int)(1.0884 × 1024) = 1114
        // output frames, 4456 bytes, and frame i reads input frame (int)(i × 0.91875).
        int numOutputSamples = (int)(((float)outputSampleRate / (float)inputSampleRate) * numInputSamples);

        //Allocate buffer and set correct byte order
        ByteBuffer outputBuffer = ByteBuffer.allocate(numOutputSamples*outputSampleSizeinBytes);
        outputBuffer.order(byteOrder);
        numOutputSamples = outputBuffer.capacity()/outputSampleSizeinBytes; // Account for truncation in previous calculation
        // Resample and write into output byte buffer
        for (int i=0; i < numOutputSamples; i++)
        {
            // Byte offset is frame × 2 × channels, with right at +2; absolute getShort leaves the
            // input position unchanged.
            outputBuffer.putShort(inputBuffer.getShort((int)(i*resampleFactor)*2*inputChannels)); //Left
            if (inputChannels==2)
                outputBuffer.putShort(inputBuffer.getShort((int)(i*resampleFactor)*2*inputChannels+2)); //Right
            else
                outputBuffer.putShort(inputBuffer.getShort((int)(i*resampleFactor)*2*inputChannels));
        }

        return outputBuffer;

    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Selects the first track whose MIME type starts with "audio/" and returns -1 if there is
     * none.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))){
                extractor.selectTrack(index);
                Log.d(TAG, "audiotrack found: " + index);
                return index;
            }
        }
        return -1;
    }

}
