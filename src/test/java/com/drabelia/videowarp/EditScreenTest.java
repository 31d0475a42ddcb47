/*
 * Drives the edit screen with real touch and key events sent to the GL view, and checks the
 * player's speed and time, the audio the AudioTrack gets, the recording timestamps, the confirm
 * dialog and the presets. Each scenario starts from the harness's freejam() or importClip() and
 * moves the app on by calling driver.drawFrame(). fingers() builds multi-pointer MotionEvents,
 * hold() presses and reads getPCMSpeed() once per drawn frame, and pressBack() sends a back key
 * press. The fixed touch positions must match the layout, or the taps miss their controls.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditScreenTest extends AppHarness {

    /**
     * Two touchpad points on a row 100 px above the bottom edge. Three quarters across gives 1x
     * and one quarter across gives -1x, as the hold() asserts below require.
     */
    static final float[] SPEED_1X = {WIDTH * 0.75f, HEIGHT - 100}, SPEED_MINUS_1X = {WIDTH * 0.25f, HEIGHT - 100};
    /**
     * Fixed view positions of the jump-to-start, jump-to-end, vibrato and warp controls, with y
     * growing downward as in MotionEvent.
     */
    static final float[] TO_START = {125, 1554}, TO_END = {950, 1554}, VIBRATO = {390, 1320}, WARP = {690, 1320};

    /** Touches (or lifts) all the given points at once, as fingers on the screen. */
    void fingers(boolean down, float[]... points) {
        // Pointer i gets id i, so the ids match the order of the points across every event in the
        // sequence.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Pressing adds pointers one at a time, so pointer counts run 1..n; lifting runs them
        // n..1. For two points the events are DOWN(1), POINTER_DOWN index 1 (2), then POINTER_UP
        // index 1 (2), UP(1).
        for (int count = down ? 1 : points.length; down ? count <= points.length : count >= 1; count += down ? 1 : -1) {
            // The changing pointer is always the last of the count, so its index is count - 1, and
            // that index is packed into the action's pointer-index bits.
            int action = count == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                    : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            long now = SystemClock.uptimeMillis();
            // count is passed as the pointer count, so each event carries only the first count
            // entries of properties and coords. Down time and event time are both now.
            MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            driver.graphics.getView().dispatchTouchEvent(event);
        }
    }

    /** Holds the fingers down for a while, drawing frames; the speeds the player had after each. */
    List<Float> hold(long millis, float[]... points) throws InterruptedException {
        List<Float> speeds = new CopyOnWriteArrayList<Float>();
        fingers(true, points);
        // The deadline is wall-clock time, so the number of frames and samples depends on how fast
        // drawFrame runs plus the 10 ms sleep; 300 ms gives at most about 30 samples.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            driver.drawFrame();
            speeds.add(activity.getPCMSpeed());
            Thread.sleep(10);
        }
        fingers(false, points);
        // One frame after the lift lets the screen act on the release before the caller checks the
        // player, which is why the speed reads 0 right after hold().
        driver.drawFrame();
        return speeds;
    }

    void pressBack() {
        // A full press, down then up, followed by one frame so the screen handles it.
        driver.graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        driver.drawFrame();
    }

    @Test
    public void touchpadScrubsThePlayer() throws Exception {
        freejam();
        List<ByteBuffer> chunks = new CopyOnWriteArrayList<ByteBuffer>();
        // Keeps copies of only the 2048-byte buffers written to any AudioTrack, read in the
        // player's byte order. Writes of other sizes are ignored.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length == 2048) {
                chunks.add(ByteBuffer.wrap(data.clone()).order(activity.resampledPCM.order()));
            }
        });
        driver.tap(TO_END[0], TO_END[1]);
        // Jump to end leaves the time within 0.0001 of 0.9999; jump to start sets it to exactly 0.
        assertEquals(0.9999f, activity.getPCMTime(), 0.0001f);
        driver.tap(TO_START[0], TO_START[1]);
        assertEquals(0, activity.getPCMTime(), 0);

        // At least one sampled frame must show exactly 1x.
        assertTrue(hold(300, SPEED_1X).contains(1f));
        float forward = activity.getPCMTime();
        assertTrue("moved to " + forward, forward > 0.05f && forward < 0.4f); // about 0.3 s of 2 s
        // what the AudioTrack played runs forwards through the clip's sound
        ByteBuffer chunk = chunks.get(chunks.size() / 2);
        // A 2048-byte chunk holds 512 four-byte frames, so offset 2044 is 511 frames after offset
        // 0. Played forwards, the sample there is 255 higher, within 2.
        assertEquals(chunk.getShort(0) + 255, chunk.getShort(2044), 2);
        assertEquals(0, activity.getPCMSpeed(), 0); // lifted: it stands still

        // Cleared so that only chunks played while running backwards are examined.
        chunks.clear();
        assertTrue(hold(200, SPEED_MINUS_1X).contains(-1f));
        assertTrue(activity.getPCMTime() < forward);
        chunk = chunks.get(chunks.size() / 2);
        // Played backwards, the same span falls by 255 instead.
        assertEquals(chunk.getShort(0) - 255, chunk.getShort(2044), 2);

        // vibrato sways the speed the other finger sets
        List<Float> speeds = hold(300, SPEED_1X, VIBRATO);
        float sway = 0;
        // The first sample is left out; sway is the largest distance from 1x over the rest and
        // must lie in (0.01, 0.1].
        for (float speed : speeds.subList(1, speeds.size())) {
            sway = Math.max(sway, Math.abs(speed - 1));
        }
        assertTrue("sway " + sway, sway > 0.01f && sway <= 0.1f);
    }

    @Test
    public void recordPlaybackResetAndWarp() throws Exception {
        EditScreen edit = freejam();
        tapActor(edit.recordButton);
        assertTrue(edit.recordingActive);
        // Holds 1.3 s with the touchpad at 1x and the warp key down, while recording.
        hold(1300, SPEED_1X, WARP);
        // the warp jumped back once a second, and the jump is in the recording
        int warps = 0;
        for (RecordingTimeStamp timeStamp : edit.recordingTimeStamps) {
            // A timestamp at time 0 is not counted, so only a jump made after recording began
            // counts.
            if (timeStamp.resetTime && timeStamp.presentationTime > 0) {
                warps++;
            }
        }
        assertEquals(1, warps);
        tapActor(edit.stopButton);
        assertTrue(edit.playbackActive);
        // Playback replays the recorded speeds, so frames are drawn until the player reaches 1x.
        drawUntil("the recorded speed", () -> activity.getPCMSpeed() == 1f);
        tapActor(edit.resetButton);
        assertFalse(edit.playbackActive);
        // Reset stops playback, empties the timestamps and brings the record button back.
        assertEquals(0, edit.recordingTimeStamps.size);
        assertTrue(edit.recordButton.isVisible());
    }

    @Test
    public void backAsksToConfirmThenReturnsToTheMenu() throws Exception {
        // The baseline is taken on the menu, before freejam() builds the edit screen's programs.
        int menuShaders = ShaderProgram.getNumManagedShaderPrograms();
        EditScreen edit = freejam();
        driver.tap(50, 50); // the header's back key
        assertTrue(edit.confirmActive);
        // The dialog's answers sit at the left and right quarter of the screen's middle row.
        driver.tap(WIDTH / 4, HEIGHT / 2); // no
        assertFalse(edit.confirmActive);
        pressBack();
        assertTrue(edit.confirmActive);
        driver.tap(WIDTH * 3 / 4, HEIGHT / 2); // yes
        // One more frame completes the switch before the current screen is checked.
        driver.drawFrame();
        assertTrue(screen() instanceof MainMenuScreen);
        assertTrue(activity.stopPCM);
        assertEquals(menuShaders, ShaderProgram.getNumManagedShaderPrograms()); // the edit screen's are freed
    }

    @Test
    public void presetButtonDrivesThePlayer() throws Exception {
        importClip();
        EditScreen edit = (EditScreen) screen();
        driver.tap(WIDTH * 3 / 4, HEIGHT / 2); // mode selector: presets
        assertEquals(1, edit.mode);
        tapActor(edit.presetMinus1xButton); // PresetEffects 9: -1x from the end, no wrapping
        assertEquals(-1, activity.getPCMSpeed(), 0);
        assertFalse(activity.allowWrapping);
        // After 300 ms at -1x from the end, the time must have dropped below 0.95 but stayed above
        // 0.6.
        Thread.sleep(300);
        driver.drawFrame();
        assertTrue(activity.getPCMTime() < 0.95f && activity.getPCMTime() > 0.6f);
    }

    @Test
    public void vibratoPresetStartsOverStandingStillAtTheBufferEnd() {
        // Calls PresetEffects directly with the arguments as they stand. The event must have reset
        // set, with pcmSpeedOrTime at 0.
        PresetEvent event = new PresetEffects(13, 2).getSourceTimeFloat(2, 0.5f, 2, false, false);
        assertTrue(event.reset);
        assertEquals(0, event.pcmSpeedOrTime, 0);
    }
}
