package com.drabelia.videowarp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.GLThreadDriver;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The app launched from its start under Robolectric, with a made-up clip to import. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final int WIDTH = 1080, HEIGHT = 1920;
    static final int CLIP_SECONDS = 2, FRAME_RATE = 10, CLIP_WIDTH = 64, CLIP_HEIGHT = 48;
    static final int AUDIO_RATE = 24000; // mono, 16 bit
    static final Uri GALLERY_URI = Uri.parse("content://media/external/video/media/7");

    ActivityController<MainActivity> controller;
    MainActivity activity;
    GLThreadDriver driver;
    MainApp app;

    @Before
    public void launch() {
        LocalStats.instance = null; // the preferences of this run's app
        GoogleAnalytics.getInstance(null).hits.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        driver = new GLThreadDriver(activity, WIDTH, HEIGHT);
        driver.drawFrame();
        app = (MainApp) Gdx.app.getApplicationListener();
    }

    void tapActor(Actor actor) {
        tapActor(actor, 0.5f);
    }

    /** Taps the actor at its middle height, xShare of its width from its left. */
    void tapActor(Actor actor, float xShare) {
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() * xShare, actor.getHeight() / 2));
        driver.tap(point.x, HEIGHT - point.y);
    }

    Screen screen() {
        return app.getScreen();
    }

    void drawUntil(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out waiting for " + what, driver.drawUntil(done, 20000));
    }

    /** Audio sample i of the clip: a ramp, so positions in the PCM can be told apart. */
    static short audioSample(int i) {
        return (short) (i % 30000);
    }

    static int frameColor(int frame) {
        return 0xff000000 | (frame * 10) << 16 | 0x40;
    }

    static void registerClip(String path, boolean withAudio) {
        registerClip(path, withAudio ? 1 : 0);
    }

    /** Registers a clip at path with Robolectric's media stand-ins, with sound in that many channels (0: none). */
    static void registerClip(String path, int audioChannels) {
        DataSource source = DataSource.toDataSource(path);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", CLIP_WIDTH, CLIP_HEIGHT);
        video.setLong(MediaFormat.KEY_DURATION, CLIP_SECONDS * 1000000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        video.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        ShadowMediaExtractor.addTrack(source, video, new byte[16]);
        if (audioChannels > 0) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", AUDIO_RATE, audioChannels);
            audio.setLong(MediaFormat.KEY_DURATION, CLIP_SECONDS * 1000000L);
            ByteBuffer pcm = ByteBuffer.allocate(AUDIO_RATE * CLIP_SECONDS * 2 * audioChannels).order(ByteOrder.nativeOrder());
            for (int i = 0; i < AUDIO_RATE * CLIP_SECONDS * audioChannels; i++) {
                pcm.putShort(audioSample(i));
            }
            ShadowMediaExtractor.addTrack(source, audio, pcm.array());
        }
        for (int frame = 0; frame < CLIP_SECONDS * FRAME_RATE; frame++) {
            Bitmap bitmap = Bitmap.createBitmap(CLIP_WIDTH, CLIP_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frameColor(frame));
            ShadowMediaMetadataRetriever.addFrame(source, frame * 1000000L / FRAME_RATE, bitmap);
        }
    }

    /** Touches the main menu's gallery key, grants storage and answers the chooser with the clip. */
    void pickFromGallery(boolean withAudio) {
        pickFromGallery(withAudio ? 1 : 0);
    }

    void pickFromGallery(int audioChannels) {
        registerClip(activity.getCacheDir() + "/tempFile", audioChannels);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(GALLERY_URI, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        driver.tap(WIDTH / 4, HEIGHT - 100); // the gallery key
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(GALLERY_URI));
    }

    /** Waits for the trimmer and accepts the trim as it stands. */
    void acceptTrim() throws InterruptedException {
        drawUntil("the trimmer", () -> ((MainMenuScreen) screen()).fullVideoFrame != null);
        driver.tap(1020, 50); // the header's right key
    }

    void importClip() throws InterruptedException {
        pickFromGallery(true);
        acceptTrim();
        drawUntil("the edit screen", () -> screen() instanceof EditScreen);
    }

    /** Imports the clip and picks freejam on the edit screen's mode selector. */
    EditScreen freejam() throws InterruptedException {
        importClip();
        driver.tap(WIDTH / 4, HEIGHT / 2);
        return (EditScreen) screen();
    }
}
