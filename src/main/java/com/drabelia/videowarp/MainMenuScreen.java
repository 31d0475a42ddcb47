/*
 * Runs the app's first screen as a state machine driven by the platform's process-video status,
 * which render polls every frame. Status 0 with a result starts processing, 1 and 6 show a spinner
 * with the extractor's progress, and 2 hands over to EditScreen. Status 3 shows an error for four
 * seconds, and 5 returns to the menu; statuses 2, 3 and 5 also clear the platform's paths and the
 * trimmer texture. While the status is 1 and the platform reports an original size, the trimmer
 * shows instead: the frame at the begin handle, a two-handle timeline, a play marker and a sound
 * toggle. Touches and the back key go to the trimmer or to the menu by the same test.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

/**
 * The main menu: picks a video from the gallery or the camera, shows the import's progress,
 * lets the user trim the video while the import waits for it, and opens the edit screen.
 */
public class MainMenuScreen extends InputAdapter implements Screen {

    private static final String TAG = MainMenuScreen.class.getSimpleName();
    static final String VIDEO_FACE_BLENDER_ID = "com.drabelia.videofaceblender";

    final int MAINMENU_ORIGINAL_WIDTH = 1080;
    final int MAINMENU_ORIGINAL_HEIGHT = 734;
    /**
     * Key rectangles given in fractions (0 to 1), resolved against the menu area by
     * EditScreen.resolveTouchHit. In touchDown, button 0 opens the gallery and any other button
     * the camera.
     */
    Rectangle mainMenuKeys[] = {new Rectangle(0.0f, 0.0f, 0.5f, 1.0f), new Rectangle(0.5f, 0.0f, 0.5f, 1.0f)};
    final int HEADER_ORIGINAL_WIDTH = 1080;
    final int HEADER_ORIGINAL_HEIGHT = 106;
    /**
     * Header keys near the left and right edges. In the trimmer, button 1 accepts the trim and the
     * other cancels it.
     */
    Rectangle headerKeys[] = {new Rectangle(0.0f, 0.0f, 0.098f, 1.0f), new Rectangle(0.899f, 0.0f, 0.098f, 1.0f)};
    /**
     * Longest span, in seconds, that the two trim handles may enclose.
     */
    float maxTrimTime = 30.0f;

    final MainApp mainApp;
    SpriteBatch batch;
    ShapeRenderer shapeRenderer;
    OrthographicCamera openGLCam;
    AssetManager assetManager;
    Texture mainMenu, logo, face, faceBlenderButton, progress, header, trimHandle, playPosition, soundOn, soundOff;
    float scaleFactor;
    float mainMenuHeight;
    float headerHeight;
    float headerYpos;
    Rectangle faceBlenderRect;
    float progressRotation;
    float messageTime;

    // trimmer
    Texture fullVideoFrame;
    Rectangle timelineRect;
    Rectangle soundRect;
    float trimDuration;
    float trimBegin;
    float trimEnd;
    int draggedHandle = -1; // 0 = begin, 1 = end
    boolean audible = true;
    /**
     * Seconds since a tap started playback, or -1 when nothing plays; drawTrimmer advances it by
     * delta.
     */
    float playStartTime = -1;

    public MainMenuScreen(MainApp mainapp) {
        mainApp = mainapp;
        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        assetManager = mainApp.getCommonAssetManager();
        mainMenu = assetManager.get("textures/mainmenu.png", Texture.class);
        logo = assetManager.get("textures/logo.png", Texture.class);
        face = assetManager.get("textures/face.jpg", Texture.class);
        faceBlenderButton = assetManager.get("textures/button-videofaceblender.png", Texture.class);
        progress = assetManager.get("textures/progress.png", Texture.class);
        header = assetManager.get("textures/header.png", Texture.class);
        trimHandle = assetManager.get("textures/trimhandle.png", Texture.class);
        playPosition = assetManager.get("textures/playposition.png", Texture.class);
        soundOn = assetManager.get("textures/buttonsoundon.png", Texture.class);
        soundOff = assetManager.get("textures/buttonsoundoff.png", Texture.class);
    }

    void layout() {
        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        // Everything scales with the screen width against a 1080-pixel design. On a 720-pixel
        // screen, scaleFactor is 0.667 and the menu bitmap is 734*720/1080, about 489 pixels high.
        // show and resize both call this, rebuilding the rectangles and camera that drawing and
        // touches read.
        scaleFactor = width / 1080.0f;
        mainMenuHeight = MAINMENU_ORIGINAL_HEIGHT * width / MAINMENU_ORIGINAL_WIDTH;
        headerHeight = HEADER_ORIGINAL_HEIGHT * width / HEADER_ORIGINAL_WIDTH;
        headerYpos = height - headerHeight;
        // The face-blender button sits centred just above the menu bitmap, at 1.1 times the
        // bitmap's height.
        faceBlenderRect = new Rectangle(width / 2 - faceBlenderButton.getWidth() * scaleFactor / 2, mainMenuHeight * 1.1f,
                faceBlenderButton.getWidth() * scaleFactor, faceBlenderButton.getHeight() * scaleFactor);
        float handleHeight = trimHandle.getHeight() * scaleFactor;
        // The timeline is one handle high and 1.5 sound-button heights up; the sound button sits
        // below it at a quarter height, both inset 5% from the left.
        timelineRect = new Rectangle(width * 0.05f, soundOn.getHeight() * scaleFactor * 1.5f, width * 0.9f, handleHeight);
        soundRect = new Rectangle(width * 0.05f, soundOn.getHeight() * scaleFactor * 0.25f, soundOn.getWidth() * scaleFactor, soundOn.getHeight() * scaleFactor);
        openGLCam = new OrthographicCamera();
        // A y-up camera in screen pixels, which is why touchDown flips touch y.
        openGLCam.setToOrtho(false, width, height);
    }

    /**
     * The trimmer shows only while importing (status 1) and once the platform reports the video's
     * original size.
     */
    boolean trimmerActive() {
        return mainApp.getPlatformAPI().getProcessVideoStatus() == 1 && mainApp.getPlatformAPI().trimmerGetOrigSize() != null;
    }

    @Override
    public void render(float delta) {
        PlatformAPI api = mainApp.getPlatformAPI();
        Gdx.gl.glClearColor(0, 0, 0, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        shapeRenderer.setProjectionMatrix(openGLCam.combined);

        switch (api.getProcessVideoStatus()) {
            case 0: // the gallery or the camera answered
                if (api.getVideoResult() != null) {
                    api.processVideo(api.getVideoResult());
                }
                break;
            case 2: // imported: the edit screen takes over the PCM
                api.clearInternalPaths();
                disposeTrimmer();
                mainApp.setScreen(new EditScreen(mainApp, this));
                // Returns so that nothing is drawn with this screen after it has been replaced.
                return;
            case 3:
                api.sendErrorEvent("MainMenu", "ImportFailed");
                api.clearInternalPaths();
                disposeTrimmer();
                messageTime = 4;
                break;
            case 5: // trim canceled
                api.clearInternalPaths();
                disposeTrimmer();
                break;
        }

        // The trimmer test comes first because it also holds during status 1.
        if (trimmerActive()) {
            drawTrimmer(delta);
        } else if (api.getProcessVideoStatus() == 1 || api.getProcessVideoStatus() == 6) {
            drawProgress(delta, api.getFrameExtractorProgress());
        } else {
            drawMenu(delta);
        }
    }

    void drawMenu(float delta) {
        float width = Gdx.graphics.getWidth();
        batch.begin();
        batch.draw(mainMenu, 0, 0, width, mainMenuHeight);
        batch.draw(logo, width / 2 - logo.getWidth() * scaleFactor / 2, Gdx.graphics.getHeight() - logo.getHeight() * scaleFactor * 1.5f, logo.getWidth() * scaleFactor, logo.getHeight() * scaleFactor);
        if (!LocalStats.getInstance().getVideoFaceBlenderRequestAccepted()) {
            float faceSize = faceBlenderRect.width * 2;
            batch.draw(face, width / 2 - faceSize / 2, faceBlenderRect.y + faceBlenderRect.height * 1.1f, faceSize, faceSize);
            batch.draw(faceBlenderButton, faceBlenderRect.x, faceBlenderRect.y, faceBlenderRect.width, faceBlenderRect.height);
        }
        if (messageTime > 0) {
            // Counts down only while the menu is drawn, so time spent under the spinner or the
            // trimmer doesn't use it up.
            messageTime -= delta;
            mainApp.fontNormal.setColor(1, 1, 1, 1);
            mainApp.fontNormal.draw(batch, "This video can't be used - pick another one.", width * 0.1f, Gdx.graphics.getHeight() / 2.0f, width * 0.8f, Align.center, true);
        }
        batch.end();
    }

    void drawProgress(float delta, float progressFloat) {
        String progressText = "Analyzing..";
        // Zero progress shows Analyzing.. instead of 0%; 0.456 shows 45%.
        if (progressFloat > 0) {
            progressText = Integer.toString((int) (progressFloat * 100)) + "%";
        }
        batch.begin();
        mainApp.fontNormal.setColor(1, 1, 1, 1);
        mainApp.fontNormal.draw(batch, progressText, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.8f / 2, Gdx.graphics.getHeight() / 2.0f, Gdx.graphics.getWidth() * 0.8f, Align.center, true);
        // Scales the spinner to half the shorter screen side, rotating it about its centre.
        float scale = 0.5f * Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / progress.getWidth();
        batch.draw(progress, Gdx.graphics.getWidth() / 2 - progress.getWidth() / 2, Gdx.graphics.getHeight() / 2 - progress.getHeight() / 2, progress.getWidth() / 2, progress.getHeight() / 2, progress.getWidth(), progress.getHeight(), scale, scale, progressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);
        batch.end();
        progressRotation = progressRotation - 120.0f * delta; // spin the progress bitmap at 120 degrees/sec
    }

    void drawTrimmer(float delta) {
        PlatformAPI api = mainApp.getPlatformAPI();
        // Runs on the first frame of a trim session. The texture is made at the video's original
        // size, the platform is told to decode at that size, and the handles start at 0 and
        // min(duration, 30 s). A 12 s video gives 0-12, a 90 s one 0-30.
        if (fullVideoFrame == null) {
            Vector2 size = api.trimmerGetOrigSize();
            fullVideoFrame = new Texture((int) size.x, (int) size.y, Pixmap.Format.RGBA8888);
            fullVideoFrame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            api.trimmerSetSize((int) size.x, (int) size.y);
            trimDuration = api.trimmerGetDurationUs() / 1000000f;
            trimBegin = 0;
            trimEnd = Math.min(trimDuration, maxTrimTime);
        }
        float width = Gdx.graphics.getWidth();
        float areaBottom = timelineRect.y + timelineRect.height * 1.25f;
        float areaHeight = headerYpos - areaBottom;
        // Fits the frame between the timeline and the header while keeping its aspect. A 1920x1080
        // frame in an area 1080 wide and 1200 high scales by min(0.5625, 1.111) = 0.5625.
        float frameScale = Math.min(width / fullVideoFrame.getWidth(), areaHeight / fullVideoFrame.getHeight());
        float frameWidth = fullVideoFrame.getWidth() * frameScale;
        float frameHeight = fullVideoFrame.getHeight() * frameScale;

        // Handle positions map trim seconds linearly onto the timeline width.
        float beginX = timelineRect.x + trimBegin / trimDuration * timelineRect.width;
        float endX = timelineRect.x + trimEnd / trimDuration * timelineRect.width;
        // Blending is on for the translucent timeline fill and off again before the batch draws.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(1, 1, 1, 0.25f);
        shapeRenderer.rect(timelineRect.x, timelineRect.y, timelineRect.width, timelineRect.height);
        shapeRenderer.setColor(1, 1, 1, 0.5f);
        shapeRenderer.rect(beginX, timelineRect.y, endX - beginX, timelineRect.height);
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        batch.begin();
        // Draws the frame at the begin handle only when the platform reports 1; otherwise that
        // area stays black for this frame.
        if (api.trimmerDecodeFrame(true, trimBegin, fullVideoFrame.getTextureObjectHandle()) == 1) {
            batch.draw(fullVideoFrame, (width - frameWidth) / 2, areaBottom + (areaHeight - frameHeight) / 2, frameWidth, frameHeight);
        }
        batch.draw(header, 0, headerYpos, width, headerHeight);
        float handleWidth = trimHandle.getWidth() * scaleFactor;
        batch.draw(trimHandle, beginX - handleWidth / 2, timelineRect.y, handleWidth, timelineRect.height);
        batch.draw(trimHandle, endX - handleWidth / 2, timelineRect.y, handleWidth, timelineRect.height);
        // The marker advances by frame time rather than by the player's position, and it stops at
        // trimEnd.
        if (playStartTime >= 0 && api.audioPlayerIsPlaying()) {
            playStartTime += delta;
            float playX = timelineRect.x + Math.min(trimBegin + playStartTime, trimEnd) / trimDuration * timelineRect.width;
            batch.draw(playPosition, playX - playPosition.getWidth() * scaleFactor / 2, timelineRect.y, playPosition.getWidth() * scaleFactor, timelineRect.height);
        }
        batch.draw(audible ? soundOn : soundOff, soundRect.x, soundRect.y, soundRect.width, soundRect.height);
        mainApp.fontNormal.setColor(1, 1, 1, 1);
        mainApp.fontNormal.draw(batch, String.format("%.1f - %.1f sec", trimBegin, trimEnd), width * 0.1f, timelineRect.y + timelineRect.height * 1.2f + mainApp.fontNormal.getCapHeight(), width * 0.8f, Align.center, true);
        batch.end();
    }

    /**
     * A null texture makes drawTrimmer set up the size and handles again for the next session.
     */
    void disposeTrimmer() {
        if (fullVideoFrame != null) {
            fullVideoFrame.dispose();
            fullVideoFrame = null;
        }
        draggedHandle = -1;
        playStartTime = -1;
    }

    /**
     * Stops playback first, then passes the span and whether it was accepted to the platform.
     * render reacts to the status the platform reports afterwards.
     */
    void leaveTrimmer(boolean accepted) {
        mainApp.getPlatformAPI().audioPlayerDispose();
        mainApp.getPlatformAPI().trimmerStop(accepted, trimBegin, trimEnd);
    }

    /**
     * Converts screen x to seconds, clamped to the video: a touch left of the timeline gives 0,
     * and one right of it gives the full duration.
     */
    float timelineTime(int screenX) {
        return MathUtils.clamp((screenX - timelineRect.x) / timelineRect.width, 0, 1) * trimDuration;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        PlatformAPI api = mainApp.getPlatformAPI();
        // libGDX reports y downward from the top, so it is flipped to match the y-up camera and
        // rectangles.
        int y = Gdx.graphics.getHeight() - screenY;
        if (trimmerActive()) {
            // Swallows touches that arrive before drawTrimmer has set up the session.
            if (fullVideoFrame == null) {
                return true;
            }
            TouchHitInfo hit = EditScreen.resolveTouchHit(pointer, headerKeys, Gdx.graphics.getWidth(), headerHeight, 0, headerYpos);
            if (hit != null) {
                leaveTrimmer(hit.button == 1);
            } else if (soundRect.contains(screenX, y)) {
                audible = !audible;
                api.audioPlayerAudible(audible);
            } else if (y >= timelineRect.y && y <= timelineRect.y + timelineRect.height) {
                // Grab tolerance is one handle width converted to seconds. Begin is tested first,
                // so when the handles are closer than that, the begin handle wins.
                float handleTime = trimHandle.getWidth() * scaleFactor / timelineRect.width * trimDuration;
                float time = timelineTime(screenX);
                if (Math.abs(time - trimBegin) <= handleTime) {
                    draggedHandle = 0;
                } else if (Math.abs(time - trimEnd) <= handleTime) {
                    draggedHandle = 1;
                } else if (time > trimBegin && time < trimEnd) {
                    api.audioPlayerPlay(trimBegin, trimEnd);
                    playStartTime = 0;
                }
            }
            return true;
        }
        int status = api.getProcessVideoStatus();
        // While the spinner shows, menu buttons are ignored.
        if (status == 1 || status == 6) {
            return true;
        }
        // Opening the store also records the acceptance, after which drawMenu hides the promotion
        // and this test fails.
        if (!LocalStats.getInstance().getVideoFaceBlenderRequestAccepted() && faceBlenderRect.contains(screenX, y)) {
            api.promoteInStore(VIDEO_FACE_BLENDER_ID);
            LocalStats.getInstance().submitVideoFaceBlenderRequestAccepted();
            return true;
        }
        TouchHitInfo hit = EditScreen.resolveTouchHit(pointer, mainMenuKeys, Gdx.graphics.getWidth(), mainMenuHeight, 0, 0);
        if (hit != null) {
            // Starting a new pick clears any error message.
            messageTime = 0;
            if (hit.button == 0) {
                api.sendFeatureEvent("MainMenu", "Gallery");
                api.getVideoFromGalleryInitiate();
            } else {
                api.sendFeatureEvent("MainMenu", "Camera");
                api.getVideoFromCameraInitiate();
            }
        }
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        float time = timelineTime(screenX);
        if (draggedHandle == 0) {
            // The begin handle stays within [max(0, end - 30), end]: with the end at 40 s,
            // dragging to 5 stops at 10.
            trimBegin = MathUtils.clamp(time, Math.max(0, trimEnd - maxTrimTime), trimEnd);
        } else if (draggedHandle == 1) {
            // Likewise, the end handle stays within [begin, min(duration, begin + 30)].
            trimEnd = MathUtils.clamp(time, trimBegin, Math.min(trimDuration, trimBegin + maxTrimTime));
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        draggedHandle = -1;
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back in the trimmer cancels the trim; anywhere else it quits the app, including while
        // the spinner shows.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            if (trimmerActive()) {
                leaveTrimmer(false);
            } else {
                Gdx.app.exit();
            }
            return true;
        }
        return false;
    }

    @Override
    public void show() {
        // Catching the back key lets keyUp cancel the trim instead of the system handling it.
        Gdx.input.setCatchBackKey(true);
        Gdx.input.setInputProcessor(this);
        layout();
        mainApp.getPlatformAPI().sendScreenEvent("MainMenu");
    }

    @Override
    public void resize(int width, int height) {
        layout();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // The other textures come from the shared asset manager and are left to it.
        disposeTrimmer();
        batch.dispose();
        shapeRenderer.dispose();
    }
}
