/*
 * Decodes one time window of a media file's first audio track and returns it as 48 kHz stereo PCM
 * in memory. extractPCM selects the track and runs a MediaCodec feed-and-drain loop that stops
 * feeding at trimEnd. It writes every decoded chunk both to sound.pcm and to an in-memory stream.
 * It then passes the in-memory bytes, byte order, channel count and sample rate to resample.
 * resample converts the rate by picking the nearest sample and returns null for more than two
 * channels.
 */
package com.drabelia.videowarp;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uses {@link MediaExtractor} and {@link MediaCodec} to decode the first audio
 * track of a media file into raw 16-bit PCM, which is then resampled to
 * 48 kHz stereo.
 **/
public class PCMExtractor {

    private static final String TAG = PCMExtractor.class.getSimpleName();

    /**
     * When true, the loop logs buffer and format events; while false, those branches do nothing.
     */
    private static final boolean VERBOSE = false;

    /**
     * Matches any MIME type in the audio/ family, such as audio/mp4a-latm.
     */
    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Scans tracks in index order and selects the first audio track on the extractor, so later
     * readSampleData calls return only that track's samples. Returns -1 when the file has no audio
     * track.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                Log.d(TAG, "audiotrack found: " + index);
                return index;
            }
        }
        return -1;
    }

    /**
     * trimBegin and trimEnd are in microseconds, the unit used by MediaExtractor.seekTo and
     * getSampleTime. Returns the resampled buffer, or null when the decoded output has more than
     * two channels. Any failure while opening, decoding or writing passes to the caller.
     */
    public ByteBuffer extractPCM(Activity act, String inputFilePath, long trimBegin, long trimEnd) throws Throwable {

        Log.d(TAG, "PCMEXTRACTOR started with file: " + inputFilePath);

        // Overwritten on each call. The file holds the decoded PCM before resampling, in the
        // decoder's own rate and channel layout.
        String outputFilePath = act.getExternalFilesDir(null) + "/sound.pcm";
        OutputStream outputStream = new FileOutputStream(outputFilePath);

        try {
            ByteArrayOutputStream decodedPCMStream = new ByteArrayOutputStream();

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String durStr;
            try {
                retriever.setDataSource(inputFilePath);
                durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }

            if (durStr != null) {
                Long.parseLong(durStr);
            }

            MediaExtractor extractor = new MediaExtractor();
            // Set the data source.
            extractor.setDataSource(inputFilePath);
            // Selecting the track here is what makes readSampleData below yield audio samples.
            int audioTrackNumber = getAndSelectAudioTrackIndex(extractor);
            MediaFormat format = extractor.getTrackFormat(audioTrackNumber);
            String mime = format.getString(MediaFormat.KEY_MIME);
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            ByteOrder destByteOrder = null;
            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;

            // Starts at the sync sample at or before trimBegin, so the first decoded samples can
            // come from before trimBegin. Nothing later removes them.
            extractor.seekTo(trimBegin, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            int counter = 0; // loop iteration counter

            // Each pass offers at most one input buffer and takes at most one output buffer, each
            // waiting up to 10000 microseconds. The loop ends only when the decoder marks an
            // output buffer as end of stream.
            while (!sawOutputEOS) {
                counter++;
                // feed to decoder
                if (!sawInputEOS) {
                    int inputBufIndex = codec.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
                        // Input ends when the extractor runs out of samples, or at the first
                        // sample whose time reaches trimEnd. In both cases an empty buffer flagged
                        // END_OF_STREAM is queued, so the decoder emits what it still holds and
                        // then flags its own end.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                            if (presentationTimeUs >= trimEnd) {
                                sawInputEOS = true; // the trim's end: drain what the decoder holds
                                sampleSize = 0;
                            }
                        }

                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // Once end of stream is queued, the extractor is no longer advanced and no
                        // more input is read.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    }
                } // !sawInputEOS

                // decode and write to decoded PCM file AND stream
                int res = codec.dequeueOutputBuffer(bufInfo, 10000);
                if (res >= 0) {
                    int outputBufIndex = res;
                    if (bufInfo.size > 0) {
                        if (VERBOSE) {
                            Log.d(TAG, "dequeue OutputBuffer");
                        }
                    }
                    // The buffer's byte order is kept for resample, which reads the 16-bit samples
                    // with that same order.
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                    destByteOrder = buf.order();

                    // Copies exactly bufInfo.size bytes, starting at the buffer's position, before
                    // the buffer goes back to the codec. An empty end-of-stream buffer gives a
                    // zero-length chunk, which is not written.
                    final byte[] chunk = new byte[bufInfo.size];
                    buf.get(chunk); // Read the buffer all at once
                    buf.clear(); // reset the buffer before handing it back to the codec
                    if (chunk.length > 0) {
                        outputStream.write(chunk);
                        decodedPCMStream.write(chunk);
                    }

                    // Released after copying so the codec can reuse the buffer. The end-of-stream
                    // flag can still be checked after release, because it stays in bufInfo.
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (VERBOSE) {
                            Log.d(TAG, "dequeue outputBuffer EOS");
                        }
                        sawOutputEOS = true;
                    }

                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // With the buffer-array API the cached output array goes stale. It must be
                    // fetched again, or the indexes returned by dequeueOutputBuffer would point at
                    // old buffers.
                    codecOutputBuffers = codec.getOutputBuffers();
                    if (VERBOSE) {
                        Log.d(TAG, "output buffers have changed.");
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Replacing format with the decoder's output format makes the channel count
                    // and sample rate read after the loop describe the decoded PCM, not the
                    // compressed track.
                    format = codec.getOutputFormat();
                    if (VERBOSE) {
                        Log.d(TAG, "output format has changed to " + format);
                    }
                } else {
                    if (VERBOSE) {
                        Log.d(TAG, "dequeueOutputBuffer returned " + res);
                    }
                }
            }   // !sawOutputEOS loop

            if (VERBOSE) {
                Log.d(TAG, "stopping...");
            }

            codec.stop();
            codec.release();
            extractor.release();

            outputStream.flush();

            decodedPCMStream.flush();

            int srcNumChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int srcSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            ByteBuffer src = ByteBuffer.wrap(decodedPCMStream.toByteArray());
            ByteBuffer dest = resample(src, destByteOrder, srcNumChannels, srcSampleRate);

            Log.d(TAG, "PCMEXTRACTOR DONE");

            return dest;
        } finally {
            outputStream.close();
        }
    }

    /**
     * Converts interleaved 16-bit PCM of one or two channels to 48 kHz stereo by nearest-sample
     * picking: output frame i takes input frame floor(i * inputRate / 48000), with no
     * interpolation. Example: 24000 Hz mono with 24000 frames (48000 bytes) gives a factor of 0.5
     * and a 48000-frame, 192000-byte output. Output frame 3 reads input frame 1 at byte offset 2
     * and writes it to both channels.
     */
    ByteBuffer resample(ByteBuffer inputBuffer, ByteOrder byteOrder, int inputChannels, int inputSampleRate) {
        ByteBuffer outputBuffer = null;
        if (inputChannels > 2) { // not supported channel count currently
            outputBuffer = null;
        } else {
            inputBuffer.order(byteOrder);
            int inputSampleSizeinBytes = inputChannels * 2; // 2 bytes per 16-bit sample
            // Counts whole frames only; a trailing partial frame is ignored.
            int numInputSamples = inputBuffer.capacity() / inputSampleSizeinBytes;
            int outputChannels = 2; // STEREO
            int outputSampleSizeinBytes = outputChannels * 2; // 2 bytes per 16-bit sample
            int outputSampleRate = 48000;
            float resampleFactor = (float) inputSampleRate / outputSampleRate;

            // The output frame count is the input count scaled by 48000 / inputRate and truncated,
            // so the output covers the same duration.
            outputBuffer = ByteBuffer.allocate((int) (((float) outputSampleRate / inputSampleRate) * numInputSamples) * outputSampleSizeinBytes);
            outputBuffer.order(byteOrder);
            int numOutputSamples = outputBuffer.capacity() / outputSampleSizeinBytes;

            for (int out_i = 0; out_i < numOutputSamples; out_i++)
            {
                // Absolute getShort reads leave the input position unchanged. The byte offset is
                // the frame index times the frame size, plus 2 for the right channel of a stereo
                // input.
                outputBuffer.putShort(inputBuffer.getShort((int) (out_i * resampleFactor) * 2 * inputChannels));
                if (inputChannels == 2) {
                    outputBuffer.putShort(inputBuffer.getShort((int) (out_i * resampleFactor) * 2 * inputChannels + 2));
                }
                else { // duplicate mono to stereo
                    outputBuffer.putShort(inputBuffer.getShort((int) (out_i * resampleFactor) * 2 * inputChannels));
                }
            }
        }

        return outputBuffer;
    }


}
