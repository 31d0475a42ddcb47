/*
 * Exercises video export with Robolectric's MediaCodec shadow. The encoders registered before each
 * test pass their input straight through, keeping the audio bytes and counting full video frames,
 * so the frame count, audio size, file length and sound can be compared with the recording or the
 * preset. It also covers an export whose source can't be read, the frame cache's decode counts,
 * and the RGBA to NV12 conversion.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

public class ExportTest extends AppHarness {

    /**
     * 48000 / 30 = 1600 four-byte frames per video frame, so 6400 bytes.
     */
    static final int STEP_BYTES = 48000 / 30 * 4; // one output frame's sound
    /**
     * A 4:2:0 frame: a full luma plane plus two quarter-size chroma planes, 1.5 bytes per pixel.
     */
    static final int FRAME_BYTES = CLIP_WIDTH * CLIP_HEIGHT * 3 / 2;
    final ByteArrayOutputStream encodedAudio = new ByteArrayOutputStream();
    int encodedFrames;

    @Before
    public void encoders() {
        // Both codecs use one step or one frame as their input and output buffer size. The audio
        // one keeps each input in encodedAudio and passes it on unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(STEP_BYTES, STEP_BYTES, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            encodedAudio.write(bytes, 0, bytes.length);
            out.put(bytes);
        }));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> {
            // Buffers that are not full-size are passed on but not counted as frames.
            if (in.remaining() == FRAME_BYTES) {
                encodedFrames++;
            }
            out.put(in);
        }));
    }

    void exportAndWait() throws InterruptedException {
        driver.tap(1020, 50); // the header's share key
        // Export ends when exportVideoActive clears, whether it succeeds or fails.
        drawUntil("the export", () -> !((EditScreen) screen()).exportVideoActive);
    }

    /** The exported sound after its leading silence, read as the player's 16 bit samples. */
    ByteBuffer exportedSound() {
        byte[] audio = encodedAudio.toByteArray();
        int start = 0;
        // Skips only whole steps of all-zero bytes; with two silent steps the sound starts at byte
        // 12800. Silence that ends inside a step stays.
        while (java.util.Arrays.equals(java.util.Arrays.copyOfRange(audio, start, start + STEP_BYTES), new byte[STEP_BYTES])) {
            start += STEP_BYTES;
        }
        // slice() makes the first sound byte offset 0, so the getShort offsets count from there.
        return ByteBuffer.wrap(audio, start, audio.length - start).slice().order(activity.resampledPCM.order());
    }

    @Test
    public void freejamPerformanceIsExported() throws Exception {
        EditScreen edit = freejam();
        tapActor(edit.recordButton);
        driver.touch(MotionEvent.ACTION_DOWN, WIDTH * 0.75f, HEIGHT - 100); // speed 1x on the touchpad
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            driver.drawFrame();
            Thread.sleep(10);
        }
        driver.touch(MotionEvent.ACTION_UP, WIDTH * 0.75f, HEIGHT - 100);
        driver.drawFrame();
        // The last timestamp's presentationTime is the recording length used to predict the
        // export.
        float length = edit.recordingTimeStamps.peek().presentationTime;
        tapActor(edit.stopButton);
        exportAndWait();

        // One video frame and one audio step per 1/30 s, rounded up: 0.51 s gives ceil(15.3) = 16
        // steps.
        int steps = (int) Math.ceil(length * 30);
        assertEquals(steps, encodedFrames);
        assertEquals(steps * STEP_BYTES, encodedAudio.size());
        // played at 1x from the start: the clip's sound as the player holds it, sample for sample
        ByteBuffer sound = exportedSound();
        ByteBuffer source = activity.resampledPCM.duplicate().order(activity.resampledPCM.order());
        // Compares the first 16-bit value of each 4-byte frame within 1, leaving out the last
        // step's worth of frames.
        for (int sample = 0; sample < sound.limit() / 4 - STEP_BYTES / 4; sample++) {
            assertEquals(source.getShort(sample * 4), sound.getShort(sample * 4), 1);
        }
        File exported = new File(activity.exportVideoPath);
        assertEquals("VideoWarp", exported.getParentFile().getName());
        assertTrue(exported.getName().matches("videowarp.*\\.mp4"));
        // With pass-through codecs, the file holds exactly one audio step plus one frame per step.
        assertEquals(steps * (STEP_BYTES + FRAME_BYTES), exported.length());

        // The first broadcast must be a media scan of the exported file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(exported.getPath(), scan.getData().getPath());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, LocalStats.getInstance().getNumVideoExports());
        assertTrue(GoogleAnalytics.getInstance(activity).hits.stream().anyMatch(hit -> "FailoverExport".equals(hit.get("&ea"))));
    }

    @Test
    public void presetExportFollowsThePreset() throws Exception {
        importClip();
        EditScreen edit = (EditScreen) screen();
        driver.tap(WIDTH * 3 / 4, HEIGHT / 2); // mode selector: presets
        tapActor(edit.preset2xButton);
        exportAndWait();

        assertEquals(30, encodedFrames); // the 2 s clip at 2x: 1 s
        ByteBuffer sound = exportedSound();
        ByteBuffer source = activity.resampledPCM.duplicate().order(activity.resampledPCM.order());
        for (int sample = 0; sample < sound.limit() / 4 - STEP_BYTES / 4; sample++) {
            // At 2x, exported frame k matches source frame 2k, hence byte offset sample * 8 in the
            // source against sample * 4 in the export.
            assertEquals(source.getShort(sample * 8), sound.getShort(sample * 4), 1);
        }
        // The first StartExport hit's label must name the chosen preset.
        Map<String, String> startExport = GoogleAnalytics.getInstance(activity).hits.stream()
                .filter(hit -> "StartExport".equals(hit.get("&ea"))).findFirst().get();
        assertEquals("2x", startExport.get("&el"));
    }

    @Test
    public void unreadableSourceEndsInAnErrorAndTheEditorGoesOn() throws Exception {
        EditScreen edit = freejam();
        tapActor(edit.recordButton);
        tapActor(edit.stopButton);
        ShadowMediaExtractor.reset(); // the source can't be read any more
        exportAndWait();
        // A failed export shows the message and leaves the export count and the export status at
        // 0.
        assertEquals("Error exporting video - check storage space.", edit.scrollerText.toString());
        assertEquals(0, LocalStats.getInstance().getNumVideoExports());
        assertEquals(0, activity.getExportStatus());
        // nothing reaches the gallery or the notifications
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // the player runs again, and the recording plays and can be reset
        assertFalse(activity.stopPCM);
        assertTrue(edit.playbackActive);
        tapActor(edit.resetButton);
        assertTrue(edit.recordButton.isVisible());
    }

    @Test
    public void frameCacheKeepsTheFramesDecodedLastWithinItsBudget() throws Exception {
        String clip = activity.getCacheDir() + "/clip";
        registerClip(clip, false);
        // getFrame takes microseconds. With a budget of 1, the three requests cost two decodes, so
        // one is served from the cache.
        VideoFrameCache cache = new VideoFrameCache(1);
        cache.buildIndex(activity, clip);
        assertEquals(frameColor(3), cache.getFrame(350000).getPixel(0, 0)); // the frame shown at 0.35 s
        cache.getFrame(100000);
        cache.getFrame(300000);
        assertEquals(2, cache.decodedFrames); // back and forth: not decoded again
        // With a budget of 0, every one of the three requests decodes, even the return to frame 0.
        VideoFrameCache small = new VideoFrameCache(0);
        small.buildIndex(activity, clip);
        small.getFrame(0);
        small.getFrame(100000);
        small.getFrame(0);
        assertEquals(3, small.decodedFrames);
    }

    @Test
    public void slowPathFramesAreNV12TopRowFirst() {
        // Only the first 8 bytes are written; the other row stays all zero, which is black.
        ByteBuffer rgba = ByteBuffer.allocate(2 * 2 * 4);
        for (int pixel = 0; pixel < 2; pixel++) {
            rgba.put(new byte[]{(byte) 255, 0, 0, (byte) 255}); // the bottom row, read first: red
        }
        // NV12 for 2x2 is four luma bytes followed by one interleaved chroma pair, six bytes in
        // all.
        byte[] yuv = new byte[6];
        MorphEncoder.rgbaToNV12(rgba, 2, 2, yuv);
        assertEquals(16, yuv[0] & 0xff); // the top row: black
        assertEquals(82, yuv[2] & 0xff); // the bottom row: red's luma
        assertEquals(128, yuv[4] & 0xff); // chroma from the top row
    }
}
