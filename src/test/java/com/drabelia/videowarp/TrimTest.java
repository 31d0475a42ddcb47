/*
 * Drives the trimmer with touches on its timeline and checks the result: which frames an accepted
 * trim writes to the cache, the player position on the edit screen, that a six-channel clip leaves
 * the audio thread alive, that the handles keep their order and maximum span, and that cancel
 * returns to the menu.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.File;

public class TrimTest extends AppHarness {

    /**
     * A time of t seconds maps to x = 54 + t / CLIP_SECONDS * 972, so 0 s is at the left edge and
     * CLIP_SECONDS at the right edge, x = 1026.
     */
    static final float TIMELINE_X = 54, TIMELINE_WIDTH = 972, TIMELINE_Y = HEIGHT - 282; // on screen, 1080 wide

    /**
     * A frame is drawn after each touch because the app sees a touch only on the next frame, so
     * the down, move and up reach it as three separate events.
     */
    void drag(float fromSeconds, float toSeconds) {
        driver.touch(MotionEvent.ACTION_DOWN, TIMELINE_X + fromSeconds / CLIP_SECONDS * TIMELINE_WIDTH, TIMELINE_Y);
        driver.drawFrame();
        driver.touch(MotionEvent.ACTION_MOVE, TIMELINE_X + toSeconds / CLIP_SECONDS * TIMELINE_WIDTH, TIMELINE_Y);
        driver.drawFrame();
        driver.touch(MotionEvent.ACTION_UP, TIMELINE_X + toSeconds / CLIP_SECONDS * TIMELINE_WIDTH, TIMELINE_Y);
        driver.drawFrame();
    }

    @Test
    public void acceptedTrimImportsThatRange() throws Exception {
        pickFromGallery(true);
        drawUntil("the trimmer", () -> ((MainMenuScreen) screen()).fullVideoFrame != null);
        drag(0, 0.5f);
        drag(2, 1.5f);
        MainMenuScreen menu = (MainMenuScreen) screen();
        // A delta of 0 requires the drags to give exactly 0.5 and 1.5 seconds.
        assertEquals(0.5f, menu.trimBegin, 0);
        assertEquals(1.5f, menu.trimEnd, 0);
        // a touch on the selection plays it
        driver.tap(TIMELINE_X + TIMELINE_WIDTH / 2, TIMELINE_Y);
        assertTrue(menu.playStartTime >= 0);
        driver.tap(1020, 50); // accept
        drawUntil("the edit screen", () -> screen() instanceof EditScreen);
        File cache = new File(activity.getExternalFilesDir(null), "cache");
        // The selection from 0.5 to 1.5 is one second long, so it gives FRAME_RATE frames, and the
        // cache must hold exactly that many files.
        assertEquals(FRAME_RATE, activity.numExtractedFrames);
        assertEquals(FRAME_RATE, cache.list().length);
        // File 00000 holds source frame 5 and file 00009 holds frame 14, so extraction starts five
        // frames in, at the trim begin.
        assertEquals(frameColor(5), BitmapFactory.decodeFile(new File(cache, "frame-00000.png").getPath()).getPixel(0, 0));
        assertEquals(frameColor(14), BitmapFactory.decodeFile(new File(cache, "frame-00009.png").getPath()).getPixel(0, 0));

        // the edit screen's full-size frame is the one at the player's position, from the trim begin
        EditScreen edit = (EditScreen) screen();
        drawUntil("the full frame", () -> edit.apiResult == 1);
        assertEquals(CLIP_WIDTH, edit.fullVideoFrame.getWidth());
        // 500000 µs is the 0.5 s trim begin.
        assertEquals(500000, activity.trimmerGetLastFramePresentationUs());
    }

    @Test
    public void surroundSoundSelectionLeavesThePlayerRunning() throws Exception {
        pickFromGallery(6); // 5.1: more than the player plays
        drawUntil("the trimmer", () -> ((MainMenuScreen) screen()).fullVideoFrame != null);
        AudioPlayer player = activity.audioPlayer;
        driver.tap(TIMELINE_X + TIMELINE_WIDTH / 2, TIMELINE_Y); // plays the selection
        // The wait ends once the first decode is over and playback has stopped or its thread has
        // died; the next line fails the test in the second case.
        drawUntil("the selection to play through", () -> !player.firstDecode && (!player.isPlaying() || !player.thread.isAlive()));
        assertTrue(player.thread.isAlive());
    }

    @Test
    public void handlesStayAtMostThirtySecondsApartInOrder() throws Exception {
        pickFromGallery(true);
        drawUntil("the trimmer", () -> ((MainMenuScreen) screen()).fullVideoFrame != null);
        MainMenuScreen menu = (MainMenuScreen) screen();
        menu.maxTrimTime = 1; // as 30 s would be in a long video
        menu.trimEnd = 1;
        // The selection already spans the 1 s maximum, so the end handle must stay at 1, and a
        // begin handle dragged past the end must stop at the end.
        drag(1, 2);
        assertEquals(1, menu.trimEnd, 0);
        drag(0, 1.5f);
        assertEquals(1, menu.trimBegin, 0);
    }

    @Test
    public void canceledTrimReturnsToTheMenu() throws Exception {
        pickFromGallery(true);
        drawUntil("the trimmer", () -> ((MainMenuScreen) screen()).fullVideoFrame != null);
        driver.tap(50, 50); // cancel
        drawUntil("the menu", () -> activity.getProcessVideoStatus() == -1);
        assertFalse(activity.trimmerIsAcceptedResult());
        driver.drawFrames(2);
        assertTrue(screen() instanceof MainMenuScreen);
        assertEquals(null, ((MainMenuScreen) screen()).fullVideoFrame);
    }
}
