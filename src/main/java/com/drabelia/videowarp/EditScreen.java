/*
 * Runs an editing screen where touches on a drawn control panel set the speed and position of the
 * platform layer's PCM clock, while the current video frame is drawn through a fragment shader
 * assembled from toggled effect buttons. In free mode a timed run of speed and position changes
 * can be recorded and then replayed; in preset mode a PresetEffects object drives speed or
 * position on each frame. The constructor builds the widgets on the shared stage and sets up the
 * input chain, and render() polls touches, draws and handles the modals every frame. Export hands
 * the recording, preset and shader settings to the platform layer, and leaving clears the stage
 * and disposes this screen.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.Map;

public class EditScreen extends InputAdapter implements Screen {

    private static final String TAG = EditScreen.class.getSimpleName();

    boolean touchedActor = false;

    // touchpad layout
    final int STENCIL_REFERENCE_SIZE = 200;
    final int HEADER_ORIGINAL_WIDTH = 1080;
    final int HEADER_ORIGINAL_HEIGHT = 106;
    /**
     * Hit areas given as fractions of the header image. Index 0 is the left 9.8% of its width and
     * index 1 starts at 89.9%, and both span the full height. render() maps index 0 to the
     * back-to-menu confirmation and index 1 to export, so reordering the two swaps those actions.
     */
    Rectangle headerKeys[] = {new Rectangle(0.0f, 0.0f, 0.098f, 1.0f), new Rectangle(0.899f, 0.0f, 0.098f, 1.0f)};
    /**
     * Rebuilt from the platform's cached frame file on every render() call, with the previous
     * texture disposed first, so at most one is alive at a time. Export also disposes it and sets
     * it to null before handing work to the platform.
     */
    Texture previewVideoFrame = null;
    final int TOUCHPAD_ORIGINAL_WIDTH = 1080;
    final int TOUCHPAD_ORIGINAL_HEIGHT = 734;
    /**
     * Touchpad hit areas as fractions of the control panel, with y measured upward from the
     * panel's bottom. Index 0 is the full-width bottom strip (speed), 1 and 2 are the left and
     * right middle blocks (jump to start and to end), and 3 and 4 are the two upper middle columns
     * (vibrato and warp). On a 1080-wide screen the panel is 1080x734, so index 0 covers y 0 to
     * about 246 pixels. The indices are the switch cases in render().
     */
    Rectangle touchPadKeys[] = {new Rectangle(0.0f, 0.0f, 1.0f, 0.335f),
            new Rectangle(0.0f, 0.335f, 0.231f, 0.329f),
            new Rectangle(0.77f, 0.335f, 0.229f, 0.326f),
            new Rectangle(0.229f, 0.335f, 0.27f, 0.662f),
            new Rectangle(0.5f, 0.335f, 0.27f, 0.662f)};
    /**
     * Per-key touch flags for this frame and the previous one. Comparing them lets the jump keys
     * act only on the first frame of a press instead of on every frame it is held. Both arrays
     * take their size from touchPadKeys, so they stay in step with it.
     */
    boolean touchPadButtonTouched[] = new boolean[touchPadKeys.length];
    boolean touchPadButtonTouchedPrevious[] = new boolean[touchPadKeys.length];
    /**
     * Vibrato and warp state. Each running flag records that its key was held on the last frame,
     * and each phase is a cycle position in [0, 1). render() clears a flag on any frame its key is
     * not touched, so the next press starts again from phase 0.
     */
    boolean vibratoRunning = false;
    float vibratoPhase = 0;
    boolean warpRunning = false;
    float warpPhase = 0;
    /**
     * Covers the union of touchPadKeys 3 and 4, from x 0.229 to 0.769 and y 0.335 to 0.997.
     * render() dims it with a 25% black fill while the speed strip is not held.
     */
    Rectangle hideRect = new Rectangle(0.229f, 0.335f, 0.54f, 0.662f);
    /**
     * Seconds left for the preset 'repeated' caption. It is set to 1 when a preset loops and
     * counted down by drawPresetPlayPosIndicator, which also uses it as the text alpha, so the
     * caption fades out over one second; at 0 or below it is hidden.
     */
    float drawRepeatTextTime = -1;

    final int CONFIRM_ORIGINAL_WIDTH = 1080;
    final int CONFIRM_ORIGINAL_HEIGHT = 545;
    boolean confirmActive = false;
    /**
     * Index 0 is the right half of the confirm image and index 1 is the left half. render() treats
     * 0 as 'yes, leave' and 1 as cancel.
     */
    Rectangle confirmKeys[] = {new Rectangle(540 / 1080f, 0 / 545f, 540 / 1080f, 545 / 545f), new Rectangle(0 / 1080f, 0 / 545f, 540 / 1080f, 545 / 545f)};

    final int MODESELECTOR_ORIGINAL_WIDTH = 1080;
    final int MODESELECTOR_ORIGINAL_HEIGHT = 545;

    /**
     * The left half (index 0) picks free mode and the right half (index 1) picks presets, matching
     * the switch in render().
     */
    Rectangle modeSelectorKeys[] = {new Rectangle(0 / 1080f, 0 / 545f, 540 / 1080f, 545 / 545f), new Rectangle(540 / 1080f, 0 / 545f, 540 / 1080f, 545 / 545f)};
    int mode = 0; // 0=freeplay 1=presets
    /**
     * Cap on recordingTime in seconds. recordingTime only grows on frames where a touchpad key is
     * held, so this caps touched time rather than wall-clock time.
     */
    float maxRecordingTime = 30.0f;

    final int PRESETPANEL_ORIGINAL_WIDTH = 1080;
    final int PRESETPANEL_ORIGINAL_HEIGHT = 734;
    /**
     * Active preset in mode 1, or null when none is chosen. render() only drives the clock from it
     * when it is non-null, and the export button refuses to start in mode 1 while it is null.
     */
    PresetEffects presetEffects = null;
    Color darkGreen = new Color(0x3cd144ff);
    Color darkOrange = new Color(0xd1953cff);
    Color darkBlue = new Color(0x3c70d1ff);
    Color darkRed = new Color(0xd14c3cff);
    /**
     * Per-corner phases for the animated export background. Starting at -pi/2 makes the blend
     * factor 0.5 + 0.5 * sin(phase) equal 0, so every corner begins at its fromColor. At 0.5
     * radians per second, a full from-to-from cycle takes about 12.6 seconds.
     */
    float lerpPhase[] = new float[]{-MathUtils.HALF_PI, -MathUtils.HALF_PI, -MathUtils.HALF_PI, -MathUtils.HALF_PI};
    float lerpFreq[] = new float[]{0.5f, 0.5f, 0.5f, 0.5f};
    Color fromColor[] = {darkOrange, darkGreen, darkBlue, darkRed};
    Color toColor[] = {darkBlue, darkRed, darkGreen, darkOrange};
    /**
     * Filled with a fresh Color copied from fromColor on each export frame before lerping, so the
     * shared dark colours are never changed in place.
     */
    Color currentColor[] = new Color[4];

    /**
     * Countdown before a decoded full-resolution frame is drawn. It is post-decremented and tested
     * against 0, so starting from 3 the draw happens on the fifth consecutive successful decode
     * (the tests see 3, 2, 1, 0 and then -1). Any decode that does not return 1 resets it to 3.
     */
    int fullFrameDelay = 3;
    final MainApp mainApp;
    MainMenuScreen mainMenu;
    Skin skin;
    private Stage stage;
    /**
     * Recorded events in presentation-time order. Entries with resetTime true store a position for
     * setPCMTime, and the others store a speed for setPCMSpeed in the same pcmTime field. The
     * record button adds the first entry at time 0, so replay's lookup of the last element has an
     * entry to read.
     */
    Array<RecordingTimeStamp> recordingTimeStamps;
    /**
     * Free-mode flow: the record button sets recordingActive; stop or the time cap sets
     * recordingDone and playbackActive; reset returns to freeplayActive. modeSelectorActive starts
     * true, so the mode chooser is the first modal shown. Either modal flag blocks touchpad
     * handling, replay advance and the header buttons.
     */
    boolean recordingActive;
    boolean recordingDone;
    float recordingTime;
    boolean exportVideoActive;
    boolean playbackActive;
    boolean freeplayActive;
    boolean modeSelectorActive;


    SpriteBatch batch;
    ShapeRenderer shapeRenderer;

    AssetManager assetManager;

    Texture progress;
    ShaderProgram effectShaderProgram;

    /**
     * Set whenever the set of effect symbols changes. setSpriteBatchShader rebuilds the program on
     * its next call and then clears the flag. Setting it in the constructor forces a build for the
     * first drawn frame.
     */
    volatile boolean reloadShader;
    int buttonSize;
    /**
     * Screen width divided by the 1080-pixel design width. Button images are multiplied by it, so
     * on a 720-wide screen it is 0.667 and a 135-pixel button becomes 90 pixels.
     */
    float scaleFactor;
    /**
     * Layout cursor shared by the add*Button helpers. Each helper places its pair at (buttonX,
     * buttonY) and then advances buttonX by buttonWidth, while callers reset buttonX and move
     * buttonY down one height to start a new row. All three mixers share these fields, so each one
     * sets them from its own toggle button before adding buttons.
     */
    float buttonWidth;
    float buttonHeight;
    float buttonX;
    float buttonY;
    Image catchAll;

    Image touchpad;
    float touchPadHeight;
    float touchPadWidth;

    Image header;
    float headerHeight;
    float headerWidth;
    float headerYpos;

    Button recordButton;
    Button stopButton;
    Button resetButton;

    Texture confirm;  // modal
    float confirmHeight;
    float confirmWidth;
    float confirmYpos;
    float confirmScaling;

    Texture modeSelector;
    float modeSelectorHeight;
    float modeSelectorWidth;
    float modeSelectorYpos;
    float modeSelectorScaling;

    int orientation;

    Button gfxButton;
    /**
     * Holds pairs: each effect adds its toggle button at an even index and its untouchable overlay
     * image at the following odd index. Conflict lists therefore step by 2 to reach other toggles.
     * The list stays null until the mixer is first opened.
     */
    Array<Button> shaderButtons;
    Button countryFxButton;
    Array<Button> countryFxButtons;
    Button liquidFxButton;
    Array<Button> liquidFxButtons;
    Slider effectSlider1;
    Button preset05xButton;
    Button preset075xButton;
    Button preset085xButton;
    Button preset1xButton;
    Button preset125xButton;
    Button preset15xButton;
    Button preset2xButton;
    Button presetMinus075xButton;
    Button presetMinus1xButton;
    Button presetMinus15xButton;
    Button presetSpeedUpDownButton;
    Button presetRandomButton;
    Button presetVibratoButton;
    Button presetLoopBackButton;
    Button presetEndAndBackButton;

    String effectControlName1;
    Slider effectSlider2;
    String effectControlName2;
    Image presetPanel;
    float presetPanelHeight;
    float presetPanelWidth;
    Label sliderLabel1;
    Label sliderLabel2;
    GlyphLayout sliderLabelLayout1;
    GlyphLayout sliderLabelLayout2;
    /**
     * Result of the most recent resolveTouchHit call. It is reused across the touchpad, header,
     * confirm and mode-selector loops in render(), so it only holds valid data right after the
     * call that set it.
     */
    TouchHitInfo touchHitInfo;
    Texture kernelFxTexture;
    Texture noiseTexture;

    /**
     * Builds all free-mode widgets on the stage obtained from mainApp and installs the stage, then
     * this screen, as input processors. Actors are added in drawing order, so catchAll, added
     * first, lies under everything and only gets touches that no later actor hits. Textures come
     * from the shared AssetManager, so they must already be loaded when this runs.
     */
    public EditScreen(MainApp mainapp, MainMenuScreen mainmenu) {
        mainApp = mainapp;
        mainMenu = mainmenu;
        skin = new Skin(Gdx.files.internal("data/uiskin.json"));
        stage = mainApp.getStage();

        recordingTimeStamps = new Array<RecordingTimeStamp>();
        recordingActive = false;
        recordingDone = false;
        recordingTime = 0;
        exportVideoActive = false;

        playbackActive = false;
        freeplayActive = true;
        modeSelectorActive = true;

        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();

        assetManager = mainApp.getCommonAssetManager();
        progress = assetManager.get("textures/progress.png", Texture.class);

        // The stage sees each event first. keyUp reaches this screen's handler when the stage does
        // not handle it, which is how the back key gets here.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(this);

        Gdx.input.setInputProcessor(multiplexer);

        // Clears any effect symbols left in the shared builder singleton and forces a shader build
        // on the first frame that draws video.
        SpriteBatchShaderBuilder.getInstance().undefineSymbols();
        reloadShader = true;

        buttonSize = Gdx.graphics.getWidth() / 8;
        scaleFactor = Gdx.graphics.getWidth() / 1080.0f;
        catchAll = new Image();
        catchAll.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Any touch that no other actor takes closes the sliders and all three mixers. Returning
        // true marks the touch as handled.
        catchAll.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                removeSliders();
                removeShaderMixer();
                removeCountryFxMixer();
                removeLiquidFxMixer();
                return true;
            }
        });  // needed to catch touches to the stage not caught by other actors.
        stage.addActor(catchAll);
        touchpad = new Image(assetManager.get("textures/controlpanel.png", Texture.class));
        // Scaling to the stage width keeps the 1080x734 aspect, so on a 720-wide stage the panel
        // becomes 720x489.3. touchPadHeight is later used as the bottom edge of the video area and
        // as the base height for the record button.
        float touchPadScaling = stage.getWidth() / TOUCHPAD_ORIGINAL_WIDTH;  // Scale the controlpanel accordingly
        touchPadHeight = TOUCHPAD_ORIGINAL_HEIGHT * touchPadScaling;
        touchPadWidth = stage.getWidth();
        touchpad.setSize(touchPadWidth, touchPadHeight);
        stage.addActor(touchpad);
        touchpad.addListener(new InputListener() {
            // empty listener to catch touches to the area of the background
        });
        header = new Image(assetManager.get("textures/header.png", Texture.class));
        float headerScaling = stage.getWidth() / HEADER_ORIGINAL_WIDTH;  // Scale the header accordingly
        headerHeight = HEADER_ORIGINAL_HEIGHT * headerScaling;
        headerWidth = stage.getWidth();
        header.setSize(stage.getWidth(), headerHeight);
        stage.addActor(header);
        // The header is pinned to the top, with its bottom edge at the stage height minus its
        // scaled height. render() also passes this value as the y offset when it hit-tests
        // headerKeys.
        headerYpos = stage.getHeight() - headerHeight;
        header.setPosition(0, headerYpos);

        recordButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-record.png", Texture.class)))
        );
        recordButton.setSize(recordButton.getWidth() * scaleFactor, recordButton.getHeight() * scaleFactor);
        stage.addActor(recordButton);
        // Record, stop and reset share this centred spot, 5% of the touchpad height above the
        // touchpad. Only one of them is visible at a time; the listeners and endRecording swap
        // them.
        recordButton.setPosition(Gdx.graphics.getWidth() / 2 - recordButton.getWidth() / 2, touchPadHeight * 1.05f);
        recordButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                boolean allowed = true;
                Gdx.app.debug(TAG, "touch started at (" + x + ", " + y + ")");
                // While a modal is open the touch returns false and is left unhandled, so the
                // modal's own polling in render() decides what happens.
                if (confirmActive || modeSelectorActive) {
                    allowed = false;
                    Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                    return allowed;
                }
                // A new take starts only from free play. It is blocked after a finished take until
                // reset clears recordingDone, so a finished recording cannot be overwritten by
                // accident.
                if (!recordingActive && !recordingDone) {
                    // The first stamp stores the current clock position with resetTime true, so
                    // every replay pass begins from the position where recording started.
                    recordingTimeStamps.add(new RecordingTimeStamp(0, mainApp.getPlatformAPI().getPCMTime(), true));
                    freeplayActive = false;
                    playbackActive = false;

                    recordingActive = true;
                    // showing the stop button
                    recordButton.setVisible(false);
                    stopButton.setVisible(true);
                    stopButton.invalidate();
                    // Closing the sliders and mixers here keeps the video and touchpad
                    // unobstructed while recording.
                    removeSliders();
                    removeShaderMixer();
                    removeCountryFxMixer();
                    removeLiquidFxMixer();
                }
                return allowed;
            }
        });

        stopButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-stop.png", Texture.class)))
        );
        stopButton.setSize(stopButton.getWidth() * scaleFactor, stopButton.getHeight() * scaleFactor);
        stage.addActor(stopButton);
        stopButton.setVisible(false);
        stopButton.setPosition(Gdx.graphics.getWidth() / 2 - stopButton.getWidth() / 2, touchPadHeight * 1.05f);

        stopButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.debug(TAG, "stopButton touch started at (" + x + ", " + y + ")");
                boolean allowed = true;
                if (confirmActive || modeSelectorActive) {
                    allowed = false;
                    Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                    return allowed;
                }
                // Stop only acts during recording; endRecording switches the screen to replay.
                if (recordingActive) {
                    endRecording();
                }
                return allowed;
            }
        });

        resetButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-reset.png", Texture.class)))
        );
        resetButton.setSize(resetButton.getWidth() * scaleFactor, resetButton.getHeight() * scaleFactor);
        stage.addActor(resetButton);
        resetButton.setVisible(false);
        resetButton.setPosition(Gdx.graphics.getWidth() / 2 - resetButton.getWidth() / 2, touchPadHeight * 1.05f);

        resetButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.debug(TAG, "resetButton touch started at (" + x + ", " + y + ")");
                // Reset only acts during replay. It replaces the stamp list instead of clearing
                // it, rewinds the clock to 0 and returns to free play with the record button
                // shown.
                boolean allowed = false;
                if (playbackActive) {
                    Gdx.app.debug(TAG, "resetButton when playbackactive");
                    if (confirmActive || modeSelectorActive) {
                        allowed = false;
                        Gdx.app.debug(TAG, "button ignored because of confirmActive || modeSelectorActive");
                        return allowed;
                    }
                    recordingTimeStamps = new Array<RecordingTimeStamp>();
                    recordingActive = false;
                    recordingDone = false;
                    recordingTime = 0;
                    mainApp.getPlatformAPI().setPCMTime(0, true);
                    playbackActive = false;
                    freeplayActive = true;

                    resetButton.setVisible(false);
                    recordButton.setVisible(true);
                    recordButton.invalidate();
                }
                return true;
            }
        });


        // modals
        confirm = assetManager.get("textures/backtomainmenuconfirm.png", Texture.class);
        // The confirm and mode-selector images are drawn by render() rather than added as actors,
        // so only their scaled size and vertical centre are stored here. Both span the full width.
        float confirmScaling = stage.getWidth() / CONFIRM_ORIGINAL_WIDTH;  // Scale the confirm dialog accordingly
        confirmHeight = CONFIRM_ORIGINAL_HEIGHT * confirmScaling;
        confirmWidth = CONFIRM_ORIGINAL_WIDTH * confirmScaling;
        confirmYpos = (stage.getHeight() - confirmHeight) / 2;

        modeSelector = assetManager.get("textures/modeselector.png", Texture.class);
        float modeSelectorScaling = stage.getWidth() / MODESELECTOR_ORIGINAL_WIDTH;  // Scale the mode selector accordingly
        modeSelectorHeight = MODESELECTOR_ORIGINAL_HEIGHT * modeSelectorScaling;
        modeSelectorWidth = MODESELECTOR_ORIGINAL_WIDTH * modeSelectorScaling;
        modeSelectorYpos = (stage.getHeight() - modeSelectorHeight) / 2;

        gfxButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-off.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-on.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-gfx-on.png", Texture.class)))
        );
        gfxButton.setSize(gfxButton.getWidth() * scaleFactor, gfxButton.getHeight() * scaleFactor);

        stage.addActor(gfxButton);
        // The three mixer toggles form a column a quarter button width from the left edge. The
        // column starts half a header height below the header, and each toggle sits a quarter of
        // its height below the previous one.
        gfxButton.setPosition(gfxButton.getWidth() / 4, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight());
        // Checking a toggle closes the other two mixers before opening its own, so at most one
        // mixer grid is visible. Unchecking closes only this toggle's grid.
        gfxButton.addListener(new ChangeListener() {
                                  @Override
                                  public void changed(ChangeEvent event, Actor actor) {
                                      if (((Button) actor).isChecked()) {
                                          removeCountryFxMixer();
                                          removeLiquidFxMixer();
                                          addShaderMixer();
                                      } else {
                                          removeShaderMixer();
                                      }
                                  }
                              }
        );

        countryFxButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-off.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-on.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-countryfxmixer-on.png", Texture.class)))
        );

        countryFxButton.setSize(countryFxButton.getWidth() * scaleFactor, countryFxButton.getHeight() * scaleFactor);

        stage.addActor(countryFxButton);
        countryFxButton.setPosition(countryFxButton.getWidth() / 4, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight() - countryFxButton.getHeight() / 4 - countryFxButton.getHeight());
        countryFxButton.addListener(new ChangeListener() {
                                        @Override
                                        public void changed(ChangeEvent event, Actor actor) {
                                            if (((Button) actor).isChecked()) {
                                                removeShaderMixer();
                                                removeLiquidFxMixer();
                                                addCountryFxMixer();
                                            } else {
                                                removeCountryFxMixer();
                                            }
                                        }
                                    }
        );

        liquidFxButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-off.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-on.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-flowfxmixer-on.png", Texture.class)))
        );

        liquidFxButton.setSize(liquidFxButton.getWidth() * scaleFactor, liquidFxButton.getHeight() * scaleFactor);

        stage.addActor(liquidFxButton);
        liquidFxButton.setPosition(liquidFxButton.getWidth() / 4, stage.getHeight() - headerHeight * 1.5f - gfxButton.getHeight() - countryFxButton.getHeight() / 4 - countryFxButton.getHeight() - liquidFxButton.getHeight() / 4 - liquidFxButton.getHeight());
        liquidFxButton.addListener(new ChangeListener() {
                                       @Override
                                       public void changed(ChangeEvent event, Actor actor) {
                                           if (((Button) actor).isChecked()) {
                                               removeShaderMixer();
                                               removeCountryFxMixer();
                                               addLiquidFxMixer();
                                           } else {
                                               removeLiquidFxMixer();
                                           }
                                       }
                                   }
        );

        Slider.SliderStyle style = new Slider.SliderStyle(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-bgr.png", Texture.class))),
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/slider-knob.png", Texture.class)))
        );

        // Both sliders range from 0 to 1 in steps of 0.01 and start hidden; an effect button with
        // controls shows them. The listener stores the value in the builder under whichever
        // control name is current, so that name must be set before the value changes.
        effectSlider1 = new Slider(0, 1, 0.01f, false, style);
        effectSlider1.setSize(Gdx.graphics.getWidth() - 3 * gfxButton.getWidth(), gfxButton.getHeight());
        effectSlider1.setVisible(false);
        // Rows from the top are label 1, slider 1, label 2 and slider 2. Because the slider height
        // equals the toggle height, each row sits one button height plus a quarter of it below the
        // one above, starting 0.75 header heights below the top.
        effectSlider1.setPosition(Gdx.graphics.getWidth() / 2 - effectSlider1.getWidth() / 2, Gdx.graphics.getHeight() - headerHeight * 0.75f - 2 * effectSlider1.getHeight() - 2 * gfxButton.getHeight() / 4);
        effectSlider1.addListener(new ChangeListener() {
                                      @Override
                                      public void changed(ChangeEvent event, Actor actor) {
                                          SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, ((Slider) actor).getValue());
                                      }
                                  }
        );
        stage.addActor(effectSlider1);

        effectSlider2 = new Slider(0, 1, 0.01f, false, style);
        effectSlider2.setSize(Gdx.graphics.getWidth() - 3 * gfxButton.getWidth(), gfxButton.getHeight());
        effectSlider2.setVisible(false);
        effectSlider2.setPosition(Gdx.graphics.getWidth() / 2 - effectSlider2.getWidth() / 2, Gdx.graphics.getHeight() - headerHeight * 0.75f - 4 * effectSlider2.getHeight() - 4 * gfxButton.getHeight() / 4);
        effectSlider2.addListener(new ChangeListener() {
                                      @Override
                                      public void changed(ChangeEvent event, Actor actor) {
                                          SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, ((Slider) actor).getValue());
                                      }
                                  }
        );
        stage.addActor(effectSlider2);

        // mainApp.fontNormal must already exist here, since the label style is built from it.
        Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xFFFFFFFF));

        sliderLabel1 = new Label("temp", labelStyle);
        sliderLabel1.setAlignment(Align.left);
        sliderLabel1.layout();
        // The labels ignore touches, so a tap on them reaches whatever lies beneath, such as
        // catchAll.
        sliderLabel1.setTouchable(Touchable.disabled);
        sliderLabel1.setVisible(false);
        stage.addActor(sliderLabel1);
        sliderLabel1.setPosition(Gdx.graphics.getWidth() / 2 - effectSlider1.getWidth() / 2, Gdx.graphics.getHeight() - headerHeight * 0.75f - effectSlider1.getHeight() - gfxButton.getHeight() / 4);

        sliderLabel2 = new Label("temp", labelStyle);
        sliderLabel2.setAlignment(Align.left);
        sliderLabel2.layout();
        sliderLabel2.setTouchable(Touchable.disabled);
        sliderLabel2.setVisible(false);
        stage.addActor(sliderLabel2);
        sliderLabel2.setPosition(Gdx.graphics.getWidth() / 2 - effectSlider2.getWidth() / 2, Gdx.graphics.getHeight() - headerHeight * 0.75f - 3 * effectSlider2.getHeight() - 3 * gfxButton.getHeight() / 4);

        kernelFxTexture = assetManager.get("textures/kernel256.png", Texture.class);
        noiseTexture = assetManager.get("textures/noise.png", Texture.class);

        // Starts the platform trimmer. render() polls it for full-resolution frames, and
        // LeaveEditScreen stops it.
        mainapp.getPlatformAPI().trimmerRun(null);

    }

    /**
     * Switches free mode from recording to replay. It rewinds playbackTime and playbackIndex so
     * replay starts at the first stamp, sets the speed to 0 and swaps the stop button for reset.
     * render() also calls it when the time cap is reached and after a failed export in mode 0.
     */
    void endRecording() {
        recordingActive = false;
        recordingDone = true;
        playbackActive = true;
        playbackTime = 0;
        playbackIndex = 0;
        mainApp.getPlatformAPI().setPCMSpeed(0, true);

        // show reset button
        stopButton.setVisible(false);
        resetButton.setVisible(true);
        resetButton.invalidate();
    }

    public MainApp getMainApp() {
        return mainApp;
    }

    /**
     * Disposes only the objects this screen created. Textures obtained from the AssetManager stay
     * with it, and the stage belongs to mainApp. The shader and frame textures can be null, for
     * example after an export has started, hence the checks.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "EditScreen: dispose");
        skin.dispose();
        batch.dispose();
        shapeRenderer.dispose();
        if (effectShaderProgram != null) effectShaderProgram.dispose();
        if (previewVideoFrame != null) previewVideoFrame.dispose();
        if (fullVideoFrame != null) fullVideoFrame.dispose();
    }

    /**
     * Tests one pointer against rectangles given as fractions of a widget of size width x height
     * placed at (posX, posY), and returns the first match or null. Screen y is flipped because
     * input y grows downward while drawing y grows upward. Example: a 1080x734 touchpad at (0,0)
     * and a touch at screen y 1800 on a 1920-high screen give yFlipped 120, inside key 0 (0 to
     * 245.9); a touch at x 810 gives xRelative 0.75. The relative values are measured without the
     * offsets, and only the touchpad lookup, whose offsets are zero, reads them.
     */
    static TouchHitInfo resolveTouchHit(int finger, Rectangle hitRectangles[], float width, float height, float posX, float posY) {
        TouchHitInfo touchPadHitInfo = new TouchHitInfo();
        int yFlipped = Gdx.graphics.getHeight() - Gdx.input.getY(finger);
        for (int i = 0; i < hitRectangles.length; i++) {
            Rectangle hitRect = new Rectangle(hitRectangles[i].x * width, hitRectangles[i].y * height, hitRectangles[i].width * width, hitRectangles[i].height * height);
            if (hitRect.contains(Gdx.input.getX(finger)-posX, yFlipped-posY)) {  // yFlipped needs to be deducted by posY
                touchPadHitInfo.button = i;
                touchPadHitInfo.xRelative = (Gdx.input.getX(finger) - hitRectangles[i].x * width) / (hitRectangles[i].width * width);
                touchPadHitInfo.yRelative = (yFlipped - hitRectangles[i].y * height) / (hitRectangles[i].height * height);
                Gdx.app.debug(TAG, "xRelative " + touchPadHitInfo.xRelative);
                Gdx.app.debug(TAG, "yRelative " + touchPadHitInfo.yRelative);
                return touchPadHitInfo;
            }
        }
        return null;
    }

    /**
     * Spinner angle in degrees for the export view, reset to 0 when an export starts.
     */
    float exportProgressRotation;
    /**
     * Seconds into the replay in mode 0, or into the current preset in mode 1. Both modes add
     * delta to it each frame in render().
     */
    float playbackTime;
    /**
     * Index of the next stamp replay has not yet applied. It only moves forward within a pass and
     * rewinds to 0 when the take loops.
     */
    int playbackIndex;
    Label fpsLabel;
    /**
     * Speed-strip feedback: the marker's x as a fraction of the panel width and the signed squared
     * speed shown beside it. drawSpeedIndicator is cleared on any frame the strip is untouched.
     */
    boolean drawSpeedIndicator;
    float drawSpeedIndicatorPosX;
    /**
     * Jump-key flashes. Each is set when its jump fires and cleared after
     * drawToStartAndtoEndIndicators draws it once.
     */
    boolean drawToStartIndicator;
    boolean drawToEndIndicator;
    float realSpeed;
    /**
     * Last yRelative of the vibrato and warp keys, used as the height fraction of their highlight
     * bars.
     */
    float vibratoVisualFeedback;
    float warpVisualFeedback;
    /**
     * Reset to false each frame and set in mode 0 when the speed strip is untouched. It selects
     * the dimmed-overlay branch at the end of render().
     */
    boolean hideInsertEffects;
    /**
     * Runs one frame in a fixed order. The export view comes first and returns early while an
     * export runs; then stage actions, touchpad and replay updates, header buttons, the video
     * frame with the effect shader, status text, the stage, and finally whichever overlay applies.
     * Touch input is polled for pointers 0 to 4 instead of arriving as events, so a held finger
     * acts on every frame.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        // show animating colors while processing to avoid "program not responding" error
        if (exportVideoActive == true) {
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            for (int i = 0; i < 4; i++) {
                // Each corner's phase advances with frame time, and its colour is rebuilt from
                // fromColor before lerping toward toColor by 0.5 + 0.5 * sin(phase).
                lerpPhase[i] = lerpPhase[i] + lerpFreq[i] * delta;
                currentColor[i] = new Color(fromColor[i]);
                currentColor[i].lerp(toColor[i], 0.5f + 0.5f * MathUtils.sin(lerpPhase[i]));
            }
            shapeRenderer.rect(0, 0, stage.getWidth(), stage.getHeight(), currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
            shapeRenderer.end();
            // With export status 0, the code starts the export. The preview shader and frame
            // textures are released, and the platform receives the stamps, preset, symbol set,
            // control values and both effect textures. The camera is made here because the
            // progress drawing on later frames needs it, and this frame returns after starting the
            // status scroller.
            if (mainApp.getPlatformAPI().getExportStatus() == 0) {
                Gdx.app.debug(TAG, "Starting video export");

                if(effectShaderProgram != null) {
                    effectShaderProgram.dispose();
                    effectShaderProgram = null;
                }

                if (previewVideoFrame != null) {
                    previewVideoFrame.dispose();
                    previewVideoFrame = null;
                }
                if (fullVideoFrame != null) {
                    fullVideoFrame.dispose();
                    fullVideoFrame = null;
                }

                mainApp.getPlatformAPI().exportVideo(recordingTimeStamps, presetEffects, SpriteBatchShaderBuilder.getInstance().getSymbolArray(), SpriteBatchShaderBuilder.getInstance().getControls(), kernelFxTexture, noiseTexture);
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                exportProgressRotation = 0;
                startScroller("Exporting high quality video to the gallery.. Please wait, this will take a while..");
                return;
            } else if(mainApp.getPlatformAPI().getExportStatus() == 3) {
                exportVideoActive = false;
                mainApp.getPlatformAPI().startPCMplayback();
                if (mode == 0) {
                    endRecording();
                }
                startScroller("Error exporting video - check storage space.");
                mainApp.getPlatformAPI().setExportStatus(0);
                mainApp.getPlatformAPI().setExportStatusDetails(0); // the error's message stands
                mainApp.getPlatformAPI().sendErrorEvent("EditScreen", "ExportFailed");
            }
            // Any status other than 2 draws the spinner and percentage and returns, so the stage
            // and all touch handling are skipped for the whole export. Detail codes 1 and 2 each
            // show a message once and are then reset to 0.
            if (mainApp.getPlatformAPI().getExportStatus() != 2) {
                if(mainApp.getPlatformAPI().getExportStatusDetails() == 1) {
                    startScroller("Speed optimizations work on this hardware.. Great!");
                    mainApp.getPlatformAPI().setExportStatusDetails(0);
                    mainApp.getPlatformAPI().sendStatusEvent("EditScreen", "OptimizedExport");
                } else if(mainApp.getPlatformAPI().getExportStatusDetails() == 2) {
                    startScroller("Speed optimizations not applicable on this hardware.. Export works but will be very slow. Sorry!");
                    mainApp.getPlatformAPI().setExportStatusDetails(0);
                    mainApp.getPlatformAPI().sendStatusEvent("EditScreen", "FailoverExport");
                }

                if (batch == null) batch = new SpriteBatch();
                openGLCam.update();
                batch.setProjectionMatrix(openGLCam.combined);
                batch.begin();
                mainApp.fontNormal.setColor(1, 1, 1, 1);
                float progressFloat = mainApp.getPlatformAPI().getExportProgress();
                String progressText = "Analyzing..";
                // A progress value of -1 shows 'Analyzing..'. Any other value is truncated to a
                // whole percent, so 0.437 shows 43%.
                if (progressFloat != -1) {
                    int progressPercent = (int) (progressFloat * 100);
                    progressText = Integer.toString(progressPercent) + "%";
                }
                mainApp.fontNormal.draw(batch, progressText, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.8f / 2, Gdx.graphics.getHeight() / 2.0f, Gdx.graphics.getWidth() * 0.8f, Align.center, true);
                // The spinner is scaled to half the shorter screen side and rotated about its
                // centre. On a 1080x1920 screen with a 256-pixel texture the scale is 540 / 256,
                // about 2.11. The decrement of 120 degrees per second below turns it once every 3
                // seconds.
                float stageSize = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                float scale = 1f * 0.5f * stageSize / progress.getWidth();
                batch.draw(progress, Gdx.graphics.getWidth() / 2 - progress.getWidth() / 2, Gdx.graphics.getHeight() / 2 - progress.getHeight() / 2, progress.getWidth() / 2, progress.getHeight() / 2, progress.getWidth(), progress.getHeight(), scale, scale, exportProgressRotation, 0, 0, progress.getWidth(), progress.getHeight(), false, false);
                batch.end();

                exportProgressRotation = exportProgressRotation - 120.0f * delta; // spin the progress bitmap at 120 degrees/sec;
                drawScroller(delta);
                return;
            } else { // mainApp.getPlatformAPI().getExportStatus() == 2)
                mainApp.getPlatformAPI().setExportStatus(0);
                // reset recording -
                recordingTimeStamps.clear();
                recordingActive = false;
                recordingDone = false;
                exportVideoActive = false;
                recordingTime = 0;
                if (mode == 0) {
                    playbackActive = false;
                    freeplayActive = true;
                    resetButton.setVisible(false);
                    stopButton.setVisible(false);
                    recordButton.setVisible(true);
                    recordButton.invalidate();
                } else {
                    presetEffects = null;
                }
                mainApp.getPlatformAPI().startPCMplayback();
                mainApp.getPlatformAPI().setPCMTime(0,true);
                startScroller("Video exported to the gallery - check notifications for the link. Now make another warp!");
                LocalStats.getInstance().submitVideoExported();

                mainApp.getPlatformAPI().sendStatusEvent("EditScreen", "ExportDone");

            }
        }
        // Stage actions get a delta capped at 1/30 s, so one long frame cannot make actions such
        // as the floating labels jump ahead.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        hideInsertEffects = false;

        if (mode == 0) {
            // Touchpad handling runs only in free play and while recording. During replay the
            // recorded stamps drive the clock instead.
            if (recordingActive || freeplayActive) {

                // recordingTime grows at most once per frame, even with several fingers down, so
                // it counts the time during which any key was held.
                boolean recordingTimeAdjusted = false;
                // The flags are rebuilt from scratch each frame. A key counts as touched if any of
                // up to five pointers hits it.
                for (int i = 0; i < touchPadButtonTouched.length; i++) {
                    touchPadButtonTouched[i] = false;
                }
                if (!confirmActive && !modeSelectorActive) { // no touch handling if confirm modal is shown
                    for (int i = 0; i < 5; i++) {
                        if (Gdx.input.isTouched(i)) {
                            touchHitInfo = resolveTouchHit(i, touchPadKeys, touchPadWidth, touchPadHeight, 0, 0);
                            if (touchHitInfo != null) {
                                touchPadButtonTouched[touchHitInfo.button] = true;
                                if (recordingActive && !recordingTimeAdjusted) {
                                    recordingTime = recordingTime + delta;
                                    recordingTimeAdjusted = true;
                                }
                                switch (touchHitInfo.button) {
                                    case 0:
                                        // Speed strip: x is mapped to -2..2 and then squared with
                                        // its sign kept, giving speeds from -4 to 4 with finer
                                        // control near the middle. For example, xRelative 0.625
                                        // gives 0.5 and then 0.25, 0.75 gives 1, 1.0 gives 4, and
                                        // 0.25 gives -1. While recording, every frame the strip is
                                        // held adds a speed stamp.
                                        float linearSpeed = (touchHitInfo.xRelative - 0.5f) * 4;
                                        mainApp.getPlatformAPI().setPCMSpeed(Math.signum(linearSpeed) * (linearSpeed * linearSpeed), false);
                                        if (recordingActive) {
                                            RecordingTimeStamp rts = new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMSpeed(), false);
                                            recordingTimeStamps.add(rts);
                                        }
                                        drawSpeedIndicator = true;
                                        drawSpeedIndicatorPosX = touchHitInfo.xRelative;
                                        realSpeed = Math.signum(linearSpeed) * (linearSpeed * linearSpeed);
                                        break;
                                    case 1:
                                        // Fires only on the first frame of a press, because the
                                        // previous-frame flag is still false then. The clock jumps
                                        // to 0, and during recording the jump is stored as a
                                        // position stamp.
                                        if (!touchPadButtonTouchedPrevious[1]) {
                                            mainApp.getPlatformAPI().setPCMTime(0.0f, true);
                                            if (recordingActive) {
                                                RecordingTimeStamp rts = new RecordingTimeStamp(recordingTime, 0, true);
                                                recordingTimeStamps.add(rts);
                                            }

                                            drawToStartIndicator = true;
                                        }
                                        break;
                                    case 2:
                                        if (!touchPadButtonTouchedPrevious[2]) {
                                            // 0.9999 keeps the position inside [0, 1), the range
                                            // the warp code below wraps values into.
                                            mainApp.getPlatformAPI().setPCMTime(0.9999f, true);
                                            if (recordingActive) {
                                                RecordingTimeStamp rts = new RecordingTimeStamp(recordingTime, 0.9999f, true);
                                                recordingTimeStamps.add(rts);
                                            }
                                            drawToEndIndicator = true;
                                        }
                                        break;
                                    case 3:
                                        // The first held frame only starts the phase at 0. Later
                                        // frames advance it by 5 cycles per second and add sin(2 *
                                        // pi * phase) * 0.1 * yRelative times the current speed.
                                        // Example: at phase 0.25 with speed 2 and yRelative 0.5,
                                        // the new speed is 2 + 1 * 0.05 * 2 = 2.1.
                                        if (!vibratoRunning) {
                                            vibratoRunning = true;
                                            vibratoPhase = 0;
                                        } else {
                                            vibratoPhase = vibratoPhase + (5.0f) * delta;
                                            if (vibratoPhase >= 1.0f) vibratoPhase -= 1.0f;
                                            mainApp.getPlatformAPI().setPCMSpeed(mainApp.getPlatformAPI().getPCMSpeed() + MathUtils.sin(vibratoPhase * MathUtils.PI2) * (0.1f * touchHitInfo.yRelative) * mainApp.getPlatformAPI().getPCMSpeed(), false);
                                            vibratoVisualFeedback = touchHitInfo.yRelative;
                                            if (recordingActive) {
                                                RecordingTimeStamp rts = new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMSpeed(), false);
                                                recordingTimeStamps.add(rts);
                                            }
                                        }
                                        break;
                                    case 4:
                                        // Once per second of holding, the position jumps back by
                                        // speed * 1.25 * yRelative seconds, converted to a
                                        // fraction of the buffer and wrapped into [0, 1). Example:
                                        // speed 1, yRelative 0.8 and a 10-second buffer give a
                                        // step of 0.1, so from 0.05 the raw value -0.05 wraps to 1
                                        // - 0.05 = 0.95. With a negative speed the jump goes
                                        // forward instead.
                                        if (!warpRunning) {
                                            warpRunning = true;
                                            warpPhase = 0;
                                        } else {
                                            warpPhase = warpPhase + delta;
                                            if (warpPhase >= 1.0f) {
                                                warpPhase -= 1.0f;
                                                float warpedPCMTime = mainApp.getPlatformAPI().getPCMTime() - mainApp.getPlatformAPI().getPCMSpeed() * (1.25f * touchHitInfo.yRelative / mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());
                                                if (warpedPCMTime < 0) {
                                                    warpedPCMTime = 1 - Math.abs(warpedPCMTime) % 1;
                                                } else {
                                                    warpedPCMTime = warpedPCMTime % 1;
                                                }

                                                mainApp.getPlatformAPI().setPCMTime(warpedPCMTime, true);

                                                if (recordingActive) {
                                                    RecordingTimeStamp rts2 = new RecordingTimeStamp(recordingTime, mainApp.getPlatformAPI().getPCMTime(), true);
                                                    recordingTimeStamps.add(rts2);
                                                }
                                            }
                                            warpVisualFeedback = touchHitInfo.yRelative;
                                            Gdx.app.debug(TAG, "WARPING");
                                        }
                                        break;
                                }

                            }
                        }
                    }
                }
                // Releasing the strip sets the speed to 0 each frame. Vibrato and warp both scale
                // with the current speed, so they have no effect while the strip is released, and
                // their keys are dimmed to show this.
                if (!touchPadButtonTouched[0]) {
                    mainApp.getPlatformAPI().setPCMSpeed(0, false);
                    hideInsertEffects = true;
                    drawSpeedIndicator = false;
                }
                if (!touchPadButtonTouched[3]) vibratoRunning = false;

                if (!touchPadButtonTouched[4]) warpRunning = false;
                // Reaching the cap ends the take exactly as the stop button does.
                if (recordingActive && recordingTime >= maxRecordingTime) {
                    endRecording();
                }
                // Saved for the next frame's press-start test on the jump keys.
                for (int i = 0; i < touchPadButtonTouched.length; i++) {
                    touchPadButtonTouchedPrevious[i] = touchPadButtonTouched[i];
                }
            }

            // Replay adds delta to playbackTime and applies, in order from playbackIndex, every
            // stamp that has come due, so no stamp is applied twice within a pass. Once time
            // passes the last stamp, both counters rewind and the take loops. Example: with
            // pending stamps at 0, 0.016 and 0.033 and playbackTime at 0.02, the first two are
            // applied this frame and the third waits.
            if (playbackActive && !confirmActive && !modeSelectorActive) {
                playbackTime = playbackTime + delta;
                if (playbackTime > recordingTimeStamps.get(recordingTimeStamps.size - 1).presentationTime) {
                    playbackTime = 0;
                    playbackIndex = 0;
                }
                int i = playbackIndex;
                while (i < recordingTimeStamps.size && recordingTimeStamps.get(i).presentationTime <= playbackTime) {
                    // resetTime stamps hold a position; the others hold a speed in the same
                    // pcmTime field.
                    if (recordingTimeStamps.get(i).resetTime == true) {
                        mainApp.getPlatformAPI().setPCMTime(recordingTimeStamps.get(i).pcmTime, true);
                    } else {
                        mainApp.getPlatformAPI().setPCMSpeed(recordingTimeStamps.get(i).pcmTime, false);
                    }
                    playbackIndex = playbackIndex + 1;
                    i++;
                }
            }
        }
        if (mode == 1) {
            // The preset is asked for this frame's event from its own elapsed time, the clock
            // position, the buffer length and the platform's wrapped begin and end values. The
            // event's flag chooses between setting the position and setting the speed.
            if (!confirmActive && !modeSelectorActive && presetEffects != null) {
                PresetEvent presetEvent = presetEffects.getSourceTimeFloat(playbackTime, mainApp.getPlatformAPI().getPCMTime(), mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds(), mainApp.getPlatformAPI().wrappedBegin(), mainApp.getPlatformAPI().wrappedEnd());
                if (presetEvent.time) {
                    mainApp.getPlatformAPI().setPCMTime(presetEvent.pcmSpeedOrTime, true);
                } else {
                    mainApp.getPlatformAPI().setPCMSpeed(presetEvent.pcmSpeedOrTime, false);
                }
                playbackTime = playbackTime + delta;
                // When the event signals a reset, the preset timeline restarts at 0, the clock
                // moves to the preset's start position and the 'repeated' caption shows for one
                // second.
                if (presetEvent.reset) {
                    playbackTime = 0;
                    mainApp.getPlatformAPI().setPCMTime(presetEffects.getSourceStartTimeFloat(), true);
                    drawRepeatTextTime = 1;
                }
            }
        }

        // check for touch based modal activation and handling
        if (!confirmActive && !modeSelectorActive) {
            // Header buttons are polled only while no modal is shown. The left button opens the
            // leave confirmation and stops the clock. The right button starts an export unless
            // there is nothing to export: no preset in mode 1, or no stamps in mode 0.
            for (int i = 0; i < 5; i++) {
                if (Gdx.input.isTouched(i)) {
                    touchHitInfo = resolveTouchHit(i, headerKeys, headerWidth, headerHeight, 0, headerYpos);
                    if (touchHitInfo != null) {
                        switch (touchHitInfo.button) {
                            case 0: // back to main menu
                                confirmActive = true;
                                mainApp.getPlatformAPI().setPCMSpeed(0, false);
                                break;
                            case 1:  // share video
                                if (mode == 1) {
                                    if (presetEffects == null) {
                                        startScroller("Select preset first!");
                                        break;
                                    }
                                } else if (mode == 0) {
                                    if (recordingTimeStamps.size == 0) {
                                        startScroller("Record something first!");
                                        break;
                                    }
                                }
                                // Before an export the clock is stopped, and in mode 0 recording
                                // and replay are switched off. exportVideoActive makes the next
                                // frame's export branch start the platform export, where the
                                // status still reads 0.
                                mainApp.getPlatformAPI().stopPCMplayback();
                                mainApp.getPlatformAPI().setPCMSpeed(0, true);
                                if (mode == 0) {
                                    recordingActive = false;
                                    playbackActive = false;
                                } else {
                                    // the export gets its own copy of the preset
                                    presetEffects = presetEffects.duplicate();
                                }
                                exportVideoActive = true;
                                if (mode == 0) {
                                    mainApp.getPlatformAPI().sendFeatureEvent("Freejam", "StartExport");
                                } else if (mode == 1) {
                                    mainApp.getPlatformAPI().sendFeatureEvent(presetEffects.getEffectName(), "StartExport");
                                }
                        }
                    }
                }
            }
        }

        // The camera is otherwise only made in the export branch and in drawScroller, so the first
        // normal frame creates it here.
        if(batch == null) batch = new SpriteBatch();
        if (openGLCam == null)
        {
            openGLCam = new OrthographicCamera();
            openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        openGLCam.update();
        batch.setProjectionMatrix(openGLCam.combined);
        batch.begin();

        // The cached frame file is read into a new texture every frame, and the old one is
        // disposed first; if the file is absent, nothing from it is drawn this frame. Linear
        // filtering smooths scaling, and mirrored wrap makes effects that sample outside 0..1 get
        // mirrored texels.
        if (previewVideoFrame != null) previewVideoFrame.dispose();
        previewVideoFrame = null;
        FileHandle handle = Gdx.files.absolute(mainApp.getPlatformAPI().getVideoCacheFramePath());
        if (handle.exists()) {
            previewVideoFrame = new Texture(handle);
            previewVideoFrame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            previewVideoFrame.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        }

        if (previewVideoFrame != null) {
            int width = previewVideoFrame.getWidth();
            int height = previewVideoFrame.getHeight();
            int presentationAreaWidth = Gdx.graphics.getWidth();
            // The video area is the screen height between the top of the touchpad and the bottom
            // of the header, over the full width.
            int presentationAreaHeight = Gdx.graphics.getHeight() - (int)touchPadHeight - (int)headerHeight;

            int targetVideoWidth = presentationAreaWidth;
            int targetVideoHeight = presentationAreaHeight;
            float xOffset = 0;
            float yOffset = 0;

            // Fits the frame into the video area while keeping its aspect. Example: a 1920x1080
            // frame on a 1080x1920 screen with a 734-high touchpad and a 106-high header gives a
            // 1080x1080 area; yScale 0.5625 makes the height 607, and yOffset is (1080 - 607) / 2
            // = 236 in integer division. A square frame takes the tall branch.
            if (width > height) {  // fix output pixel density if the original is wide
                float yScale = (float)height / (float)width;
                targetVideoHeight = (int)((float)presentationAreaWidth * yScale);
                yOffset = (presentationAreaHeight - targetVideoHeight) / 2;
            } else { // tall video
                float xScale = (float)width / (float)height;
                targetVideoWidth = (int)((float)presentationAreaHeight * xScale);
                xOffset = (presentationAreaWidth - targetVideoWidth) / 2;
            }

            // The batch has already begun, so installing the program flushes and binds it. That
            // binding is what lets the setUniform calls below reach this program.
            setSpriteBatchShader();

            // Uniforms are only set when the compiled program declares them, since the active set
            // of effect symbols decides which ones exist.
            if (effectShaderProgram.hasUniform("iAspect")) {
                effectShaderProgram.setUniformf(
                        "iAspect",
                        (float)targetVideoWidth/(float) targetVideoHeight
                );
            }

            // iGlobalTime is the clock position in seconds, the fraction times the buffer length,
            // so 0.5 of a 10-second buffer gives 5.
            if (effectShaderProgram.hasUniform("iGlobalTime")) {
                effectShaderProgram.setUniformf(
                        "iGlobalTime",
                        mainApp.getPlatformAPI().getPCMTime() * mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds()
                );
            }

            // u_resmult is 1 on the longer axis and shorter over longer on the other. A 1080x607
            // target gives (1.0, 0.562).
            if (targetVideoWidth > targetVideoHeight) {
                float resMult = (float)targetVideoHeight / (float)targetVideoWidth;
                if (effectShaderProgram.hasUniform("u_resmult")) {
                    effectShaderProgram.setUniformf("u_resmult", 1.0f, resMult);
                }
            } else {
                float resMult = (float)targetVideoWidth / (float)targetVideoHeight;
                if (effectShaderProgram.hasUniform("u_resmult")) {
                    effectShaderProgram.setUniformf("u_resmult", resMult, 1.0f);
                }
            }

            // Every control value in the builder is pushed each frame, including values changed by
            // the sliders since the last frame.
            for (Map.Entry<String, Float> entry : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) {
                if (effectShaderProgram.hasUniform(entry.getKey())) {
                    effectShaderProgram.setUniformf(entry.getKey(), entry.getValue());
                }
            }

            // The extra textures go to units 1 and 2, and the active unit is then set back to 0,
            // because the batch binds the frame texture to the active unit when it draws.
            if (effectShaderProgram.hasUniform("u_texture_fx")) {
                effectShaderProgram.setUniformi("u_texture_fx", 1); //Set the uniform to the new id
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1); //Set the active texture unit to the uniform binded id
                kernelFxTexture.bind();
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0); //Reset the active texture unit.
            }

            if (effectShaderProgram.hasUniform("u_texture_noise")) {
                effectShaderProgram.setUniformi("u_texture_noise", 2); //Set the uniform to the new id
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2); //Set the active texture unit to the uniform binded id
                noiseTexture.bind();
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0); //Reset the active texture unit.
            }
            // The frame is drawn above the touchpad, inset by the fit offsets on both sides.
            batch.draw(previewVideoFrame, xOffset, touchPadHeight + yOffset, presentationAreaWidth-2*xOffset , presentationAreaHeight-2*yOffset);

        }

        // When the trimmer reports a frame timestamp, a full-resolution frame is decoded straight
        // into fullVideoFrame's GL texture. The decode time is the trimmer's begin plus the clock
        // position in seconds, and the frame is drawn over the preview with the same fit and
        // uniforms once fullFrameDelay allows.
        if (mainApp.platformAPI.trimmerGetLastFramePresentationUs() != -1) {
            frameW = (int)mainApp.getPlatformAPI().trimmerGetOrigSize().x;
            frameH = (int)mainApp.getPlatformAPI().trimmerGetOrigSize().y;

            // The target texture is created once, at the first size the trimmer reports, and the
            // trimmer is then told that size.
            validateFullVideoFrame();
            mainApp.getPlatformAPI().trimmerSetSize(frameW, frameH);
            apiResult = mainApp.getPlatformAPI().trimmerDecodeFrame(true, mainApp.getPlatformAPI().trimmerGetBegin() + mainApp.getPlatformAPI().getPCMTime() * mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds(), fullVideoFrame.getTextureObjectHandle());
            if (apiResult == 1) {
                if (fullFrameDelay-- < 0)
                {
                    int width = fullVideoFrame.getWidth();
                    int height = fullVideoFrame.getHeight();
                    int presentationAreaWidth = Gdx.graphics.getWidth();
                    int presentationAreaHeight = Gdx.graphics.getHeight() - (int) touchPadHeight - (int) headerHeight;

                    int targetVideoWidth = presentationAreaWidth;
                    int targetVideoHeight = presentationAreaHeight;
                    float xOffset = 0;
                    float yOffset = 0;

                    if (width > height) {  // fix output pixel density if the original is wide
                        float yScale = (float) height / (float) width;
                        targetVideoHeight = (int) ((float) presentationAreaWidth * yScale);
                        yOffset = (presentationAreaHeight - targetVideoHeight) / 2;
                    } else { // tall video
                        float xScale = (float) width / (float) height;
                        targetVideoWidth = (int) ((float) presentationAreaHeight * xScale);
                        xOffset = (presentationAreaWidth - targetVideoWidth) / 2;
                    }

                    setSpriteBatchShader();

                    if (effectShaderProgram.hasUniform("iAspect")) {
                        effectShaderProgram.setUniformf(
                                "iAspect",
                                (float) targetVideoWidth / (float) targetVideoHeight
                        );
                    }

                    if (effectShaderProgram.hasUniform("iGlobalTime")) {
                        effectShaderProgram.setUniformf(
                                "iGlobalTime",
                                mainApp.getPlatformAPI().getPCMTime() * mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds()
                        );
                    }

                    if (targetVideoWidth > targetVideoHeight) {
                        float resMult = (float) targetVideoHeight / (float) targetVideoWidth;
                        if (effectShaderProgram.hasUniform("u_resmult")) {
                            effectShaderProgram.setUniformf("u_resmult", 1.0f, resMult);
                        }
                    } else {
                        float resMult = (float) targetVideoWidth / (float) targetVideoHeight;
                        if (effectShaderProgram.hasUniform("u_resmult")) {
                            effectShaderProgram.setUniformf("u_resmult", resMult, 1.0f);
                        }
                    }

                    for (Map.Entry<String, Float> entry : SpriteBatchShaderBuilder.getInstance().getControls().entrySet()) {
                        if (effectShaderProgram.hasUniform(entry.getKey())) {
                            effectShaderProgram.setUniformf(entry.getKey(), entry.getValue());
                        }
                    }
                    batch.draw(fullVideoFrame, xOffset, touchPadHeight + yOffset, presentationAreaWidth - 2 * xOffset, presentationAreaHeight - 2 * yOffset);
                }
            } else {
                // Any result other than 1 restarts the countdown, so after a failed decode five
                // good decodes are needed again before drawing.
                fullFrameDelay = 3;
            }
        }
        // Removing the effect shader and restarting the batch flushes the video draws with the
        // effect and draws the status text with the default shader.
        batch.setShader(null);
        batch.end();
        batch.begin();
        if (recordingActive == true) {
            // While recording, the remaining time is shown in red above the record spot; after
            // 12.5 seconds of recording it reads 'Recording - 17.50 sec left'.
            String progressText = String.format("Recording - %.2f sec left", maxRecordingTime - recordingTime);
            mainApp.fontNormal.setColor(1, 0, 0, 1);
            mainApp.fontNormal.draw(batch, progressText, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.8f / 2, recordButton.getY() + recordButton.getHeight() * 1.2f + mainApp.fontNormal.getCapHeight(), Gdx.graphics.getWidth() * 0.8f, Align.center, true);
        } else if (playbackActive) {
            // During replay, the elapsed replay time is shown in white at the same spot.
            String progressText = String.format("Playback - %.2f sec", playbackTime);
            mainApp.fontNormal.setColor(1, 1, 1, 1);
            mainApp.fontNormal.draw(batch, progressText, Gdx.graphics.getWidth() / 2 - Gdx.graphics.getWidth() * 0.8f / 2, recordButton.getY() + recordButton.getHeight() * 1.2f + mainApp.fontNormal.getCapHeight(), Gdx.graphics.getWidth() * 0.8f, Align.center, true);
        }

        batch.end();

        // The stage draws after the video, so buttons lie on top of it, and the overlays below
        // draw over the stage.
        stage.draw();

        // The leave dialog dims the whole screen by 80% and polls touches each frame. 'Yes' ends
        // the batch and returns at once after LeaveEditScreen, because that call disposes the
        // batch and clears the stage.
        if (confirmActive) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0, 0, 0, 0.8f);
            shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            batch.begin();
            batch.draw(confirm, 0, confirmYpos, confirmWidth, confirmHeight);
            for (int i = 0; i < 5; i++) {
                if (Gdx.input.isTouched(i)) {
                    touchHitInfo = resolveTouchHit(i, confirmKeys, confirmWidth, confirmHeight, 0, confirmYpos);
                    if (touchHitInfo != null) {
                        switch (touchHitInfo.button) {
                            case 0: // yes confirm
                                batch.end();
                                LeaveEditScreen();
                                return;
                            case 1:  // cancel
                                confirmActive = false;
                                break;
                        }
                    }
                }
            }
            batch.end();
        } else if (modeSelectorActive) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0, 0, 0, 0.8f);
            shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            batch.begin();
            batch.draw(modeSelector, 0, modeSelectorYpos, modeSelectorWidth, modeSelectorHeight);
            for (int i = 0; i < 5; i++) {
                if (Gdx.input.isTouched(i)) {
                    touchHitInfo = resolveTouchHit(i, modeSelectorKeys, modeSelectorWidth, modeSelectorHeight, 0, modeSelectorYpos);
                    if (touchHitInfo != null) {
                        switch (touchHitInfo.button) {
                            case 0: // Mode: Freejam
                                mainApp.getPlatformAPI().setAllowWrapping(true);
                                modeSelectorActive = false;
                                mode = 0;
                                stopScroller();
                                mainApp.getPlatformAPI().sendFeatureEvent("EditScreen", "Freejam");
                                break;
                            case 1:  // Mode: Presets
                                setPresetMode();
                                modeSelectorActive = false;
                                stopScroller();
                                mainApp.getPlatformAPI().sendFeatureEvent("EditScreen", "Presets");
                                break;
                        }
                    }
                }
            }
            batch.end();
        } else if (mode == 1) {
            drawPresetPlayPosIndicator(delta);
        } else if (playbackActive) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0, 0, 0, 0.8f);
            shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(), touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        } else if (hideInsertEffects) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0, 0, 0, 0.25f);
            shapeRenderer.rect(hideRect.x * touchPadWidth, hideRect.y * touchPadHeight, hideRect.width * touchPadWidth, hideRect.height * touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            drawToStartAndtoEndIndicators();
            drawFreePlayPosIndicator();
        } else {
            drawToStartAndtoEndIndicators();
            drawFreePlayPosIndicator();
            if (drawSpeedIndicator) {
                shapeRenderer.setProjectionMatrix(openGLCam.combined);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(1, 1, 1, 0.5f);
                // A marker 2% of the panel width, centred on the touch and as tall as the strip.
                shapeRenderer.rect((drawSpeedIndicatorPosX - 0.01f) * touchPadWidth, 0, 0.02f * touchPadWidth, 0.335f * touchPadHeight);
                shapeRenderer.end();
                Gdx.gl.glDisable(GL20.GL_BLEND);
                String speedText = String.format("%.2fx", realSpeed);
                GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, speedText);

                batch.begin();
                mainApp.fontNormal.setColor(new Color(0xFFFFFFFF));
                // The speed text is centred in the right-hand column (x 0.77 to 0.999 of the
                // width) at 83.1% of the panel height; a speed of 2.25 prints as '2.25x'.
                mainApp.fontNormal.draw(batch, speedText, 0.77f * touchPadWidth + (0.229f * touchPadWidth - layout.width) * 0.5f, 0.831f * touchPadHeight + layout.height * 0.5f);
                batch.end();
            }

            if (vibratoRunning) {
                shapeRenderer.setProjectionMatrix(openGLCam.combined);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(1, 1, 1, 0.5f);
                // The highlight bars grow up from the bottom of keys 3 and 4 in proportion to the
                // last yRelative, so a touch halfway up a key fills half of it.
                shapeRenderer.rect(touchPadKeys[3].x * touchPadWidth, touchPadKeys[3].y * touchPadHeight, touchPadKeys[3].width * touchPadWidth, touchPadKeys[3].height * vibratoVisualFeedback * touchPadHeight);
                shapeRenderer.end();
                Gdx.gl.glDisable(GL20.GL_BLEND);
            }

            if (warpRunning) {
                shapeRenderer.setProjectionMatrix(openGLCam.combined);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(1, 1, 1, 0.5f);
                shapeRenderer.rect(touchPadKeys[4].x * touchPadWidth, touchPadKeys[4].y * touchPadHeight, touchPadKeys[4].width * touchPadWidth, touchPadKeys[4].height * warpVisualFeedback * touchPadHeight);
                shapeRenderer.end();
                Gdx.gl.glDisable(GL20.GL_BLEND);
            }
        }
        drawScroller(delta);
    }

    /**
     * Builds the effect program from the builder's current sources only when none exists or a
     * symbol change has flagged a reload, disposing the old program first, and then installs the
     * program on the batch. Called while the batch is drawing, so uniforms can be set right after
     * it returns.
     */
    void setSpriteBatchShader() {
        if ((effectShaderProgram == null) || reloadShader) {
            if (effectShaderProgram != null) {
                effectShaderProgram.dispose();
            }
            effectShaderProgram = new ShaderProgram(SpriteBatchShaderBuilder.getInstance().getVertexSource(), SpriteBatchShaderBuilder.getInstance().getFragmentSource());
            reloadShader = false;
        }
        batch.setShader(effectShaderProgram);
    }

    OrthographicCamera openGLCam;
    int apiResult;
    float widgetX;
    float widgetY;
    float widgetWidth;
    float widgetHeight;
    float indicatorMiddle;
    float indicatorWidth;

    /**
     * Flashes a half-white fill over each jump key that fired and clears its flag, so each jump
     * shows for one drawn frame.
     */
    void drawToStartAndtoEndIndicators() {
        if (drawToStartIndicator) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1, 1, 1, 0.5f);
            shapeRenderer.rect(touchPadKeys[1].x * touchPadWidth, touchPadKeys[1].y * touchPadHeight, touchPadKeys[1].width * touchPadWidth, touchPadKeys[1].height * touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            drawToStartIndicator = false;
        }
        if (drawToEndIndicator) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1, 1, 1, 0.5f);
            shapeRenderer.rect(touchPadKeys[2].x * touchPadWidth, touchPadKeys[2].y * touchPadHeight, touchPadKeys[2].width * touchPadWidth, touchPadKeys[2].height * touchPadHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            drawToEndIndicator = false;
        }
    }

    /**
     * Draws the clock position as a white bar in the top-right widget area of the panel (x 0.78 to
     * 0.99, y 0.67 to 0.99). The bar is 1/40 of the widget wide, at least 1 pixel. Example: a
     * 1080-wide panel gives a 226.8-pixel widget and a 5.67-pixel bar, and position 0.5 centres
     * the bar 113.4 pixels in. Negative positions draw nothing.
     */
    void drawFreePlayPosIndicator() {
        if (mainApp.getPlatformAPI().getPCMTime() >= 0) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1, 1, 1, 1);
            widgetX = 0.78f * touchPadWidth;
            widgetY = 0.67f * touchPadHeight;
            widgetWidth = 0.21f * touchPadWidth;
            widgetHeight = 0.32f * touchPadHeight;
            indicatorMiddle = (mainApp.getPlatformAPI().getPCMTime()) * widgetWidth;
            indicatorWidth = Math.max(1, widgetWidth / 40.0f);
            shapeRenderer.rect(widgetX + indicatorMiddle - indicatorWidth / 2, widgetY, indicatorWidth, widgetHeight);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
    }

    /**
     * Draws the same kind of marker across 98% of the panel width with a bar 1/80 as wide, below
     * the lowest row of preset buttons. Its height comes from presetSpeedUpDownButton, so
     * setPresetMode must have run; that is also the only code shown here that sets mode to 1.
     */
    void drawPresetPlayPosIndicator(float delta) {
        if (mainApp.getPlatformAPI().getPCMTime() >= 0) {
            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(1, 1, 1, 1);
            widgetX = 0.01f * touchPadWidth;
            widgetY = 0.01f * touchPadHeight;
            widgetWidth = 0.98f * touchPadWidth;
            widgetHeight = 0.98f * presetSpeedUpDownButton.getY();
            indicatorMiddle = (mainApp.getPlatformAPI().getPCMTime()) * widgetWidth;
            indicatorWidth = Math.max(1, widgetWidth / 80.0f);

            shapeRenderer.rect(widgetX + indicatorMiddle - indicatorWidth / 2, widgetY, indicatorWidth, widgetHeight);
            shapeRenderer.end();

            Gdx.gl.glDisable(GL20.GL_BLEND);

            if (drawRepeatTextTime > 0) {
                drawRepeatTextTime = drawRepeatTextTime - delta;
                String repeatText = "repeated";
                GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, repeatText);
                batch.begin();
                // The alpha follows the remaining time, so the caption fades from fully opaque to
                // clear during its one second.
                mainApp.fontNormal.setColor(new Color(1, 1, 1, Math.min(drawRepeatTextTime, 1.0f)));
                mainApp.fontNormal.draw(batch, repeatText, widgetX + (widgetWidth - layout.width) * 0.5f, widgetY + (widgetHeight - layout.height) * 0.5f + layout.height);
                batch.end();
            }
        }
    }

    int frameW;
    int frameH;
    Texture fullVideoFrame;
    /**
     * Creates the RGBA target for decoded frames on first use, at the size in frameW and frameH.
     * Later calls keep the existing texture even if those values change.
     */
    void validateFullVideoFrame() {
        if (fullVideoFrame == null) {
            fullVideoFrame = new Texture(frameW, frameH, Pixmap.Format.RGBA8888);
            fullVideoFrame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            fullVideoFrame.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        }
    }

    boolean drawScroller;
    float scrollerX;
    float scrollerXSpeed;
    StringBuffer scrollerText;
    /**
     * Starts a message at the right edge, moving left at one third of the screen width per second.
     * A new call replaces any running message and restarts it from the edge.
     */
    void startScroller(String text) {
        drawScroller = true;
        scrollerX = Gdx.graphics.getWidth();
        scrollerXSpeed = Gdx.graphics.getWidth()/3.0f;
        scrollerText = new StringBuffer();
        scrollerText.append(text);
    }

    void stopScroller() {
        drawScroller = false;
    }

    /**
     * Moves and draws the message on an 80% dark band, three text heights tall, at the top of the
     * screen, and stops it once its right end passes the left edge. Example: on a 1080-wide screen
     * a 2000-pixel message travels 3080 pixels at 360 pixels per second, about 8.6 seconds. It
     * creates the batch and camera if missing, so it can run before the normal draw path has made
     * them.
     */
    void drawScroller(float delta) {
        if (drawScroller && (getMainApp().fontNormal != null)) {
            if (batch == null) batch = new SpriteBatch();
            if (openGLCam == null) {
                openGLCam = new OrthographicCamera();
                openGLCam.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
            scrollerX = scrollerX - scrollerXSpeed * delta;

            GlyphLayout layout = new GlyphLayout(getMainApp().fontNormal, scrollerText);
            // background modal

            shapeRenderer.setProjectionMatrix(openGLCam.combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(0, 0, 0, 0.8f);
            shapeRenderer.rect(0, Gdx.graphics.getHeight() - layout.height * 3, Gdx.graphics.getWidth(), layout.height * 3);
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            openGLCam.update();
            batch.setProjectionMatrix(openGLCam.combined);

            batch.begin();
            getMainApp().fontNormal.setColor(new Color(0xFFFFFFFF));
            getMainApp().fontNormal.draw(batch, scrollerText, scrollerX, Gdx.graphics.getHeight()-layout.height);

            if (-scrollerX > layout.width) {
                Gdx.app.debug(TAG, "End scroll");
                drawScroller = false;
            }

            batch.end();
        }
    }

    /**
     * Switches to mode 1. It hides the recording buttons and the touchpad, then adds the preset
     * panel and fifteen toggle buttons in three rows of five, placed down from the panel's top.
     * Columns are spaced by the first button's width, so all button images need that same width.
     * Each listener passes its effect number, 1 to 15 in reading order, to
     * handlePresetEffectSelection.
     */
    void setPresetMode() {
        mode = 1;
        recordButton.setVisible(false);
        stopButton.setVisible(false);
        resetButton.setVisible(false);

        touchpad.setVisible(false);
        presetPanel = new Image(assetManager.get("textures/presetpanel.png", Texture.class));
        // The panel height uses the same width-based scale factor, for example 734 * 0.667 = 489
        // on a 720-wide screen.
        presetPanelHeight = (int) (PRESETPANEL_ORIGINAL_HEIGHT * scaleFactor);
        presetPanelWidth = stage.getWidth();
        presetPanel.setSize(presetPanelWidth, presetPanelHeight);
        stage.addActor(presetPanel);
        Gdx.app.debug(TAG, "Stage Width:" + stage.getWidth() + ", Stage Height:" + stage.getHeight());

        Gdx.app.debug(TAG, "Screen Width:" + Gdx.graphics.getWidth() + ", Screen Height:" + Gdx.graphics.getHeight());

        // One drawable serves as both the down and the checked image, so a selected preset looks
        // pressed.
        TextureRegionDrawable downAndChecked = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-05xchecked.png", Texture.class)));
        preset05xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-05x.png", Texture.class))),
                downAndChecked,
                downAndChecked
        );
        preset05xButton.setSize((int)(preset05xButton.getWidth() * scaleFactor), (int)(preset05xButton.getHeight() * scaleFactor));
        stage.addActor(preset05xButton);
        preset05xButton.setPosition(0, presetPanelHeight - preset05xButton.getHeight());
        float buttonWidth = preset05xButton.getWidth();
        preset05xButton.addListener(new ChangeListener() {
                                        @Override
                                        public void changed(ChangeEvent event, Actor actor) {
                                            Gdx.app.debug(TAG, "preset05xButton changelistener");
                                            handlePresetEffectSelection(preset05xButton, 1);
                                        }
                                    }
        );
        Gdx.app.debug(TAG, "Button X: " + preset05xButton.getX() + ", Y:" + preset05xButton.getY());
        Gdx.app.debug(TAG, "Button origin X: " + preset05xButton.getOriginX() + ", origin Y:" + preset05xButton.getOriginY());

        TextureRegionDrawable downAndChecked1 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-075xchecked.png", Texture.class)));
        preset075xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-075x.png", Texture.class))),
                downAndChecked1,
                downAndChecked1
        );

        preset075xButton.setSize(preset075xButton.getWidth() * scaleFactor, preset075xButton.getHeight() * scaleFactor);
        stage.addActor(preset075xButton);
        preset075xButton.setPosition(buttonWidth, presetPanelHeight - preset075xButton.getHeight());
        preset075xButton.addListener(new ChangeListener() {
                                         @Override
                                         public void changed(ChangeEvent event, Actor actor) {
                                             Gdx.app.debug(TAG, "preset075xButton changelistener");
                                             handlePresetEffectSelection(preset075xButton, 2);
                                         }
                                     }
        );

        TextureRegionDrawable downAndChecked2 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-085xchecked.png", Texture.class)));
        preset085xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-085x.png", Texture.class))),
                downAndChecked2,
                downAndChecked2
        );

        preset085xButton.setSize(preset085xButton.getWidth() * scaleFactor, preset085xButton.getHeight() * scaleFactor);
        stage.addActor(preset085xButton);
        preset085xButton.setPosition(buttonWidth * 2.0f, presetPanelHeight - preset085xButton.getHeight());
        preset085xButton.addListener(new ChangeListener() {
                                         @Override
                                         public void changed(ChangeEvent event, Actor actor) {
                                             Gdx.app.debug(TAG, "preset1xButton changelistener");
                                             handlePresetEffectSelection(preset085xButton, 3);
                                         }
                                     }
        );

        TextureRegionDrawable downAndChecked3 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1xchecked.png", Texture.class)));
        preset1xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-1x.png", Texture.class))),
                downAndChecked3,
                downAndChecked3
        );

        preset1xButton.setSize(preset1xButton.getWidth() * scaleFactor, preset1xButton.getHeight() * scaleFactor);
        stage.addActor(preset1xButton);
        preset1xButton.setPosition(buttonWidth * 3, presetPanelHeight - preset1xButton.getHeight());
        preset1xButton.addListener(new ChangeListener() {
                                       @Override
                                       public void changed(ChangeEvent event, Actor actor) {
                                           Gdx.app.debug(TAG, "preset1xButton changelistener");
                                           handlePresetEffectSelection(preset1xButton, 4);

                                       }
                                   }
        );

        TextureRegionDrawable downAndChecked4 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-125xchecked.png", Texture.class)));
        preset125xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-125x.png", Texture.class))),
                downAndChecked4,
                downAndChecked4
        );

        preset125xButton.setSize(preset125xButton.getWidth() * scaleFactor, preset125xButton.getHeight() * scaleFactor);
        stage.addActor(preset125xButton);
        preset125xButton.setPosition(buttonWidth * 4, presetPanelHeight - preset125xButton.getHeight());
        preset125xButton.addListener(new ChangeListener() {
                                         @Override
                                         public void changed(ChangeEvent event, Actor actor) {
                                             Gdx.app.debug(TAG, "preset125xButton changelistener");
                                             handlePresetEffectSelection(preset125xButton, 5);
                                         }
                                     }
        );

        TextureRegionDrawable downAndChecked5 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-15xchecked.png", Texture.class)));
        preset15xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-15x.png", Texture.class))),
                downAndChecked5,
                downAndChecked5
        );

        preset15xButton.setSize(preset15xButton.getWidth() * scaleFactor, preset15xButton.getHeight() * scaleFactor);
        stage.addActor(preset15xButton);
        preset15xButton.setPosition(0, presetPanelHeight - preset15xButton.getHeight() * 2);
        preset15xButton.addListener(new ChangeListener() {
                                        @Override
                                        public void changed(ChangeEvent event, Actor actor) {
                                            Gdx.app.debug(TAG, "preset15xButton changelistener");
                                            handlePresetEffectSelection(preset15xButton, 6);
                                        }
                                    }
        );

        TextureRegionDrawable downAndChecked6 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-2xchecked.png", Texture.class)));
        preset2xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-2x.png", Texture.class))),
                downAndChecked6,
                downAndChecked6
        );

        preset2xButton.setSize(preset2xButton.getWidth() * scaleFactor, preset2xButton.getHeight() * scaleFactor);
        stage.addActor(preset2xButton);
        preset2xButton.setPosition(buttonWidth, presetPanelHeight - preset2xButton.getHeight() * 2);
        preset2xButton.addListener(new ChangeListener() {
                                       @Override
                                       public void changed(ChangeEvent event, Actor actor) {
                                           Gdx.app.debug(TAG, "preset2xButton changelistener");
                                           handlePresetEffectSelection(preset2xButton, 7);
                                       }
                                   }
        );

        TextureRegionDrawable downAndChecked7 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus075xchecked.png", Texture.class)));
        presetMinus075xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus075x.png", Texture.class))),
                downAndChecked7,
                downAndChecked7
        );

        presetMinus075xButton.setSize(presetMinus075xButton.getWidth() * scaleFactor, presetMinus075xButton.getHeight() * scaleFactor);
        stage.addActor(presetMinus075xButton);
        presetMinus075xButton.setPosition(buttonWidth * 2, presetPanelHeight - presetMinus075xButton.getHeight() * 2);
        presetMinus075xButton.addListener(new ChangeListener() {
                                              @Override
                                              public void changed(ChangeEvent event, Actor actor) {
                                                  Gdx.app.debug(TAG, "presetMinus075xButton changelistener");
                                                  handlePresetEffectSelection(presetMinus075xButton, 8);
                                              }
                                          }
        );

        TextureRegionDrawable downAndChecked8 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus1xchecked.png", Texture.class)));
        presetMinus1xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus1x.png", Texture.class))),
                downAndChecked8,
                downAndChecked8
        );

        presetMinus1xButton.setSize(presetMinus1xButton.getWidth() * scaleFactor, presetMinus1xButton.getHeight() * scaleFactor);
        stage.addActor(presetMinus1xButton);
        presetMinus1xButton.setPosition(buttonWidth * 3, presetPanelHeight - presetMinus1xButton.getHeight() * 2);
        presetMinus1xButton.addListener(new ChangeListener() {
                                            @Override
                                            public void changed(ChangeEvent event, Actor actor) {
                                                Gdx.app.debug(TAG, "presetMinus1xButton changelistener");
                                                handlePresetEffectSelection(presetMinus1xButton, 9);
                                            }
                                        }
        );

        TextureRegionDrawable downAndChecked9 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus15xchecked.png", Texture.class)));
        presetMinus15xButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-minus15x.png", Texture.class))),
                downAndChecked9,
                downAndChecked9
        );

        presetMinus15xButton.setSize(presetMinus15xButton.getWidth() * scaleFactor, presetMinus15xButton.getHeight() * scaleFactor);
        stage.addActor(presetMinus15xButton);
        presetMinus15xButton.setPosition(buttonWidth * 4, presetPanelHeight - presetMinus15xButton.getHeight() * 2);
        presetMinus15xButton.addListener(new ChangeListener() {
                                             @Override
                                             public void changed(ChangeEvent event, Actor actor) {
                                                 Gdx.app.debug(TAG, "presetMinus15xButton changelistener");
                                                 handlePresetEffectSelection(presetMinus15xButton, 10);
                                             }
                                         }
        );

        TextureRegionDrawable downAndChecked10 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-speedupdownchecked.png", Texture.class)));
        presetSpeedUpDownButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-speedupdown.png", Texture.class))),
                downAndChecked10,
                downAndChecked10
        );

        presetSpeedUpDownButton.setSize(presetSpeedUpDownButton.getWidth() * scaleFactor, presetSpeedUpDownButton.getHeight() * scaleFactor);
        stage.addActor(presetSpeedUpDownButton);
        presetSpeedUpDownButton.setPosition(0, presetPanelHeight - presetSpeedUpDownButton.getHeight() * 3);
        presetSpeedUpDownButton.addListener(new ChangeListener() {
                                                @Override
                                                public void changed(ChangeEvent event, Actor actor) {
                                                    Gdx.app.debug(TAG, "presetSpeedUpDownButton changelistener");
                                                    handlePresetEffectSelection(presetSpeedUpDownButton, 11);
                                                }
                                            }
        );

        TextureRegionDrawable downAndChecked11 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-randomchecked.png", Texture.class)));
        presetRandomButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-random.png", Texture.class))),
                downAndChecked11,
                downAndChecked11
        );

        presetRandomButton.setSize(presetRandomButton.getWidth() * scaleFactor, presetRandomButton.getHeight() * scaleFactor);
        stage.addActor(presetRandomButton);
        presetRandomButton.setPosition(buttonWidth, presetPanelHeight - presetRandomButton.getHeight() * 3);
        presetRandomButton.addListener(new ChangeListener() {
                                           @Override
                                           public void changed(ChangeEvent event, Actor actor) {
                                               Gdx.app.debug(TAG, "presetRandomButton changelistener");
                                               handlePresetEffectSelection(presetRandomButton, 12);
                                           }
                                       }
        );

        TextureRegionDrawable downAndChecked12 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-vibratochecked.png", Texture.class)));
        presetVibratoButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-vibrato.png", Texture.class))),
                downAndChecked12,
                downAndChecked12
        );

        presetVibratoButton.setSize(presetVibratoButton.getWidth() * scaleFactor, presetVibratoButton.getHeight() * scaleFactor);
        stage.addActor(presetVibratoButton);
        presetVibratoButton.setPosition(buttonWidth * 2, presetPanelHeight - presetVibratoButton.getHeight() * 3);
        presetVibratoButton.addListener(new ChangeListener() {
                                            @Override
                                            public void changed(ChangeEvent event, Actor actor) {
                                                Gdx.app.debug(TAG, "presetVibratoButton changelistener");
                                                handlePresetEffectSelection(presetVibratoButton, 13);
                                            }
                                        }
        );

        TextureRegionDrawable downAndChecked13 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-loopbackchecked.png", Texture.class)));
        presetLoopBackButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-loopback.png", Texture.class))),
                downAndChecked13,
                downAndChecked13
        );

        presetLoopBackButton.setSize(presetLoopBackButton.getWidth() * scaleFactor, presetLoopBackButton.getHeight() * scaleFactor);
        stage.addActor(presetLoopBackButton);
        presetLoopBackButton.setPosition(buttonWidth * 3, presetPanelHeight - presetLoopBackButton.getHeight() * 3);
        presetLoopBackButton.addListener(new ChangeListener() {
                                             @Override
                                             public void changed(ChangeEvent event, Actor actor) {
                                                 Gdx.app.debug(TAG, "presetLoopBackButton changelistener");
                                                 handlePresetEffectSelection(presetLoopBackButton, 14);
                                             }
                                         }
        );

        TextureRegionDrawable downAndChecked14 = new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-endandbackchecked.png", Texture.class)));
        presetEndAndBackButton = new Button(
                new TextureRegionDrawable(new TextureRegion(assetManager.get("textures/button-endandback.png", Texture.class))),
                downAndChecked14,
                downAndChecked14
        );

        presetEndAndBackButton.setSize(presetEndAndBackButton.getWidth() * scaleFactor, presetEndAndBackButton.getHeight() * scaleFactor);
        stage.addActor(presetEndAndBackButton);
        presetEndAndBackButton.setPosition(buttonWidth * 4, presetPanelHeight - presetEndAndBackButton.getHeight() * 3);
        presetEndAndBackButton.addListener(new ChangeListener() {
                                               @Override
                                               public void changed(ChangeEvent event, Actor actor) {
                                                   Gdx.app.debug(TAG, "presetEndAndBackButton changelistener");
                                                   handlePresetEffectSelection(presetEndAndBackButton, 15);
                                               }
                                           }
        );
    }

    /**
     * Checking a preset first unchecks the others. setChecked fires their listeners, which set
     * presetEffects to null and stop the clock, so the new preset must be created after that step.
     * The new preset receives the buffer length, restarts its timeline at 0, moves the clock to
     * its start and sets whether the platform may wrap. Unchecking clears the preset and stops the
     * clock.
     */
    void handlePresetEffectSelection(Button button, int effectNum) {
        if (button.isChecked()) {
            unCheckOtherPresetButtons(button);
            mainApp.getPlatformAPI().setPCMSpeed(0, true);
            presetEffects = new PresetEffects(effectNum, mainApp.getPlatformAPI().getPCMbufferLenghtInSeconds());
            playbackTime = 0;
            mainApp.getPlatformAPI().setPCMTime(presetEffects.getSourceStartTimeFloat(), true);
            mainApp.getPlatformAPI().setAllowWrapping(presetEffects.allowWrapping());
        } else {
            presetEffects = null;
            mainApp.getPlatformAPI().setPCMSpeed(0, false);
        }
    }

    /**
     * Gives the preset buttons radio-button behaviour. Buttons that are already unchecked fire no
     * change event, so only the previous selection's listener runs.
     */
    void unCheckOtherPresetButtons(Button button) {
        if (button != preset05xButton) {
            preset05xButton.setChecked(false);
        }
        if (button != preset075xButton) {
            preset075xButton.setChecked(false);
        }
        if (button != preset085xButton) {
            preset085xButton.setChecked(false);
        }
        if (button != preset1xButton) {
            preset1xButton.setChecked(false);
        }
        if (button != preset125xButton) {
            preset125xButton.setChecked(false);
        }
        if (button != preset15xButton) {
            preset15xButton.setChecked(false);
        }
        if (button != preset2xButton) {
            preset2xButton.setChecked(false);
        }
        if (button != presetMinus075xButton) {
            presetMinus075xButton.setChecked(false);
        }
        if (button != presetMinus1xButton) {
            presetMinus1xButton.setChecked(false);
        }
        if (button != presetMinus15xButton) {
            presetMinus15xButton.setChecked(false);
        }
        if (button != presetSpeedUpDownButton) {
            presetSpeedUpDownButton.setChecked(false);
        }
        if (button != presetRandomButton) {
            presetRandomButton.setChecked(false);
        }
        if (button != presetVibratoButton) {
            presetVibratoButton.setChecked(false);
        }
        if (button != presetLoopBackButton) {
            presetLoopBackButton.setChecked(false);
        }
        if (button != presetEndAndBackButton) {
            presetEndAndBackButton.setChecked(false);
        }
    }

    /**
     * Updates the stage viewport and recreates the shape renderer. The layout computed in the
     * constructor is not redone.
     */
    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height);
        shapeRenderer.dispose();
        shapeRenderer = new ShapeRenderer();
    }

    /**
     * Playback stops while the app is paused and restarts on resume.
     */
    @Override
    public void pause() {
        Gdx.app.log(TAG, "pause called, stopping PCM");
        mainApp.getPlatformAPI().stopPCMplayback();
    }

    @Override
    public void resume() {
        Gdx.app.log(TAG, "resume called, restarting PCM");
        mainApp.getPlatformAPI().startPCMplayback();
    }

    /**
     * Restarts PCM playback (stop, then start) and asks the platform to catch the back key, so
     * keyUp can handle it.
     */
    @Override
    public void show() {
        Gdx.input.setCatchBackKey(true);
        Gdx.app.log(TAG, "show called, starting PCM");
        mainApp.getPlatformAPI().stopPCMplayback();
        mainApp.getPlatformAPI().startPCMplayback();
        mainApp.getPlatformAPI().sendScreenEvent("EditScreen");
    }

    @Override
    public void hide() {
        Gdx.app.log(TAG, "hide called, stopping PCM");
        mainApp.getPlatformAPI().stopPCMplayback();
    }

    /**
     * Tears this screen down and returns to the main menu. The shared stage is cleared of this
     * screen's actors before dispose(), and PCM playback and the trimmer are stopped before
     * setScreen hands over, so the menu starts on an empty stage. The screen cannot be used again
     * afterwards.
     */
    public void LeaveEditScreen() {
        stage.clear();
        dispose();
        mainApp.getPlatformAPI().stopPCMplayback();
        mainApp.getPlatformAPI().trimmerStop(false, 0, 0);
        mainApp.setScreen(mainMenu);
    }


    /**
     * Back or Escape unwinds one layer per press. From the mode selector it leaves the screen; in
     * the confirm dialog it cancels; with sliders shown it hides them; with no mixer open it opens
     * the leave confirmation and stops the clock; otherwise it closes the mixers. Any other key
     * returns false.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean handled = false;
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Gdx.app.debug(TAG, "Back button pressed");
            if (modeSelectorActive) {
                mainApp.getPlatformAPI().sendFeatureEvent("EditScreen", "LeaveBackButton");
                LeaveEditScreen();
                handled = true;
            } else if (confirmActive) {
                confirmActive = false;
                handled = true;
            } else if (effectSlider1.isVisible()) {
                removeSliders();
                handled = true;
            } else if (!gfxButton.isChecked() && !countryFxButton.isChecked() && !liquidFxButton.isChecked()) {
                confirmActive = true;
                mainApp.getPlatformAPI().setPCMSpeed(0, true);
                handled = true;
            } else {
                removeShaderMixer();
                removeCountryFxMixer();
                removeLiquidFxMixer();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Shows the shader grid and builds it on first use. Rows of six start to the right of
     * gfxButton and step down one button height each. The cursor fields are set from gfxButton
     * here because the other mixers use them too. Effect names become shader symbols, and control
     * names become uniform names matched in render().
     */
    void addShaderMixer() {
        removeSliders();
        if (shaderButtons != null) {
            for (int i = 0; i < shaderButtons.size; i++) {
                shaderButtons.get(i).setVisible(true);
                shaderButtons.get(i).invalidate();
            }

        } else {
            shaderButtons = new Array<Button>();
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = gfxButton.getY();
            buttonWidth = gfxButton.getWidth();
            buttonHeight = gfxButton.getHeight();
            addShaderButton("SATURATOR", "Updated: Saturator", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-saturator2.png", Texture.class), new String[]{"SATURATOR_IMPACT"}, new float[]{0.5f}, null);
            addShaderButton("HDR", "Updated: HDR", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-hdr.png", Texture.class), new String[]{"HDR_IMPACT"}, new float[]{0.5f}, null);
            addShaderButton("VIGNETTE", "New: Vignette", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-vignette.png", Texture.class), new String[]{"VIGNETTE_IMPACT"}, new float[]{0.5f}, null);
            addShaderButton("HUENOISE", "Updated: Hue noise", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-huenoise.png", Texture.class), new String[]{"HUE_NOISE_LEVEL", "HUE_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null);
            addShaderButton("VALUENOISE", "Updated: Lightness noise", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-valuenoise.png", Texture.class), new String[]{"LIGHTNESS_NOISE_LEVEL", "LIGHTNESS_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null);
            addShaderButton("RGBNOISE", "New: RGB noise", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-rgbnoise.png", Texture.class), new String[]{"RGB_NOISE_LEVEL", "RGB_NOISE_SIZE"}, new float[]{0.25f, 0.5f}, null);

            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // and the 2nd row:
            addShaderButton("HUEANIM", "Updated: Hue animation", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-hueanimfast.png", Texture.class), new String[]{"HUE_ANIM_SPEED", "HUE_ANIM_SCALE"}, new float[]{0.25f, 1.0f}, null);
            addShaderButton("COLORLIMITER", "New: Color limiter", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-colorlimiter.png", Texture.class), new String[]{"COLOR_LIMITER_HUE", "COLOR_LIMITER_LIGHTNESS"}, new float[]{0.25f, 0.15f}, null);
            addShaderButton("REDSKINPICK", "Red skin pick", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-redskinpick.png", Texture.class), null, null, null);
            addShaderButton("GREENMONITOR", "Green monitor", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-greenmonitor.png", Texture.class), null, null, null);
            addShaderButton("OPAQUECOUCHE", "Opaque Couche", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-opaquecouche.png", Texture.class), null, null, null);
            addShaderButton("STRANGEBW", "Strange BW", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-strangebw.png", Texture.class), null, null, null);

            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // and the 3rd row:
            addShaderButton("BUBBLE", "Bubble", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-bubble.png", Texture.class), new String[]{"BUBBLE_SIZE"}, new float[]{0.5f}, null);
            addShaderButton("HCYLINDER", "Horizontal cylinder", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-hcylinder.png", Texture.class), new String[]{"CYLINDER_HEIGHT"}, new float[]{0.5f}, null);
            addShaderButton("VCYLINDER", "Vertical cylinder", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-vcylinder.png", Texture.class), new String[]{"CYLINDER_WIDTH"}, new float[]{0.5f}, null);
            addShaderButton("FLOWER1", "Delicate flower", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flower1.png", Texture.class), new String[]{"FLOWER1_SIZE"}, new float[]{0.5f}, null);
            addShaderButton("FLOWER2", "Massive flower", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flower2.png", Texture.class), new String[]{"FLOWER2_SIZE"}, new float[]{0.5f}, null);
            addShaderButton("FLOWER3", "Animated flower", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flower3.png", Texture.class), new String[]{"FLOWER3_SIZE"}, new float[]{0.5f}, null);

            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // and the 4th row:
            addShaderButton("DELICATESLOWPLASMA", "Delicate slow plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-delicateslowplasma.png", Texture.class), null, null, null);
            addShaderButton("MEDIUMSLOWPLASMA", "Medium slow plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-mediumslowplasma.png", Texture.class), null, null, null);
            addShaderButton("HUGESLOWPLASMA", "Huge slow plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-hugeslowplasma.png", Texture.class), null, null, null);
            addShaderButton("LIQUIDFASTPLASMA", "Liquid fast plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-liquidfastplasma.png", Texture.class), null, null, null);
            addShaderButton("SLOWTIGHTCRAWL", "Slow crawling plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-slowtightcrawl.png", Texture.class), null, null, null);
            addShaderButton("NEURAL", "New: Neural", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-neural.png", Texture.class), new String[]{"NEURAL_DIRECTION", "NEURAL_DISTANCE"}, new float[]{0.5f, 0.5f}, null);

            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // kaleidoscopes and repeaters..
            // and the 5th row:
            addShaderButton("MIRRORX", "Mirror X", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-mirrorx.png", Texture.class), null, null, null);
            addShaderButton("GRID", "Updated: Grid", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-grid.png", Texture.class), new String[]{"GRID_COUNT"}, new float[]{0.125f}, null);
            addShaderButton("KALEIDOSCOPE1", "Rotating kaleidoscope", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-kaleidoscope1.png", Texture.class), new String[]{"KALEIDOSCOPE1_SIDES", "KALEIDOSCOPE1_SCALE"}, new float[]{0.0f, 0.125f}, null);
            addShaderButton("KALEIDOSCOPE2", "Closeup kaleidoscope", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-kaleidoscope3.png", Texture.class), new String[]{"KALEIDOSCOPE2_SIDES", "KALEIDOSCOPE2_SCALE"}, new float[]{0.25f, 0.125f}, null);
            addShaderButton("MIDDLEREPEATER", "Middle repeater", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-repeater.png", Texture.class), null, null, null);
            addShaderButton("ZOOMINGREPEATER", "Zooming repeater", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-zoomedrepeater.png", Texture.class), null, null, null);


            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();

            // warping measures
            // and the 6th row:
            addShaderButton("ROTATE", "Updated: Rotate", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-rotate.png", Texture.class), new String[]{"ROTATE_SPEED"}, new float[]{0.25f}, null);
            addShaderButton("SCALE", "Updated: Scale", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-scale.png", Texture.class), new String[]{"SCALE_SPEED", "SCALE_MAGNITUDE"}, new float[]{0.125f, 0.5f}, null);
            addShaderButton("BIGSWIRL", "Updated: Big Swirl", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-fastswirl.png", Texture.class), new String[]{"BIGSWIRL_SPEED", "BIGSWIRL_SCALE"}, new float[]{0.25f, 0.25f}, null);
            addShaderButton("MIDDLESWIRL", "Updated: Middle swirl", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-middleswirl.png", Texture.class), new String[]{"MIDDLESWIRL_SPEED", "MIDDLESWIRL_SCALE"}, new float[]{0.25f, 0.5f}, null);
            addShaderButton("LINEGLITCH", "New: Line glitch", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-lineglitch.png", Texture.class), new String[]{"LINEGLITCH_WIDTH", "LINEGLITCH_HEIGHT"}, new float[]{0.25f, 0.1f}, null);
            addShaderButton("CMYGLITCH", "New: CMY glitch", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-cmyglitch.png", Texture.class), new String[]{"CMYGLITCH_WIDTH", "CMYGLITCH_HEIGHT"}, new float[]{0.25f, 0.1f}, null);


            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // and the 7th row, mutually exclusive effects:
            int[] conflicts = new int[]{shaderButtons.size + 2, shaderButtons.size + 4, shaderButtons.size + 6, shaderButtons.size + 8, shaderButtons.size + 10};
            addShaderButton("ORGANICPLASMA", "New: Organic plasma", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-organicplasma.png", Texture.class), new String[]{"ORGANICPLASMA_SENSITIVITY", "ORGANICPLASMA_SCALING"}, new float[]{0.5f, 0.7f}, conflicts);
            conflicts = new int[]{shaderButtons.size - 2, shaderButtons.size + 2, shaderButtons.size + 4, shaderButtons.size + 6, shaderButtons.size + 8};
            addShaderButton("JUNGLESPLASH", "New: Jungle splash", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-junglesplash.png", Texture.class), new String[]{"JUNGLESPLASH_SENSITIVITY", "JUNGLESPLASH_SCALING"}, new float[]{1.0f, 0.8f}, conflicts);
            conflicts = new int[]{shaderButtons.size - 2, shaderButtons.size - 4, shaderButtons.size + 2, shaderButtons.size + 4, shaderButtons.size + 6};
            addShaderButton("FLAMES", "New: Flames", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flames.png", Texture.class), new String[]{"FLAMES_SENSITIVITY", "FLAMES_SCALING"}, new float[]{0.7f, 0.3f}, conflicts);
            conflicts = new int[]{shaderButtons.size - 2, shaderButtons.size - 4, shaderButtons.size - 6, shaderButtons.size + 2, shaderButtons.size + 4};
            addShaderButton("COLORPAINT", "Color paint", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-colorpaint.png", Texture.class), new String[]{"COLORPAINT_SENSITIVITY", "COLORPAINT_SCALING"}, new float[]{0.5f, 0.7f}, conflicts);
            conflicts = new int[]{shaderButtons.size - 2, shaderButtons.size - 4, shaderButtons.size - 6, shaderButtons.size - 8, shaderButtons.size + 2};
            addShaderButton("PLASTICS", "New: Plastics", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-plastics.png", Texture.class), new String[]{"PLASTICS_SENSITIVITY", "PLASTICS_SCALING"}, new float[]{0.5f, 1.0f}, conflicts);

            conflicts = new int[]{shaderButtons.size - 2, shaderButtons.size - 4, shaderButtons.size - 6, shaderButtons.size - 8, shaderButtons.size - 10};
            addShaderButton("FLUIDY", "New: Fluidy", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-fluidy.png", Texture.class), new String[]{"FLUIDY_SENSITIVITY", "FLUIDY_SCALING"}, new float[]{0.5f, 0.7f}, conflicts);

            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = buttonY - gfxButton.getHeight();
            // jitters
            addShaderButton("SHAKE", "New: Camera shake", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-shake.png", Texture.class), new String[]{"SHAKE_PLANAR", "SHAKE_ZOOM"}, new float[]{0.3f, 0.1f}, null);
            addShaderButton("TRAIL", "New: Trailer", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-traildelicate.png", Texture.class), new String[]{"TRAIL_SPEED", "TRAIL_SCALE"}, new float[]{0.5f, 0.3f}, null);
            addShaderButton("SEASICK", "New: Seasick", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-seasick.png", Texture.class), new String[]{"SEASICK_SPEED", "SEASICK_SCALE"}, new float[]{0.5f, 0.5f}, null);
            addShaderButton("MIXORIGINAL", "New: Mix in original", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-mix.png", Texture.class), new String[]{"MIX_ORIGINAL_PERCENTAGE"}, new float[]{0.5f}, null);
        }
    }

    /**
     * Moves gfxButton to the top-left corner and lays out the shader grid again from there. It
     * walks the toggles at even indices and starts a new row whenever a toggle's old y differs
     * from the current row's, which keeps the row breaks made in addShaderMixer. Each overlay is
     * placed with its toggle.
     */
    void repositionShaderMixer() {
        gfxButton.setPosition(gfxButton.getWidth() / 4, stage.getHeight() - gfxButton.getHeight() / 4 - gfxButton.getHeight());
        Gdx.app.debug(TAG, "stage height: " + stage.getHeight());
        if (shaderButtons != null) {
            buttonX = gfxButton.getX() + gfxButton.getWidth();
            buttonY = gfxButton.getY();
            buttonWidth = gfxButton.getWidth();
            buttonHeight = gfxButton.getHeight();
            float oldY = shaderButtons.get(0).getY();
            for (int i = 0; i < shaderButtons.size; i = i + 2) {
                Button tempButton = shaderButtons.get(i);
                if (tempButton.getY() != oldY) {
                    buttonX = gfxButton.getX() + gfxButton.getWidth();
                    buttonY = buttonY - gfxButton.getHeight();
                    oldY = tempButton.getY();
                }
                tempButton.setPosition(buttonX, buttonY);
                shaderButtons.get(i + 1).setPosition(buttonX, buttonY);
                buttonX = buttonX + buttonWidth;
            }
        }
    }

    /**
     * Adds one effect as a pair: a toggle with up, down and checked images, then a non-touchable
     * overlay image at the same spot, which draws on top because it is added later. Checking
     * unchecks conflicting toggles, shows sliders for up to two controls, defines the effect
     * symbol and flags a shader rebuild; unchecking undefines the symbol. defaultControlValues
     * needs one entry per control.
     */
    void addShaderButton(final String effectName, final String visibleEffectName, Texture texture, Texture textureChecked, final Texture overlay, final String controls[], final float defaultControlValues[], final int conflictingEffectButtonIndeces[]) {

        Button newButton = new Button(
                new TextureRegionDrawable(new TextureRegion(texture)),
                new TextureRegionDrawable(new TextureRegion(textureChecked)),
                new TextureRegionDrawable(new TextureRegion(textureChecked))
        );

        newButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton);
        shaderButtons.add(newButton);
        newButton.setPosition(buttonX, buttonY);
        newButton.addListener(new ChangeListener() {
                                  @Override
                                  public void changed(ChangeEvent event, Actor actor) {
                                      if (((Button) actor).isChecked()) { // button state
                                          if (conflictingEffectButtonIndeces != null) {
                                              for (int i = 0; i < conflictingEffectButtonIndeces.length; i++) {
                                                  shaderButtons.get(conflictingEffectButtonIndeces[i]).setChecked(false);
                                              }
                                          }
                                          if (controls != null) {
                                              if (controls.length > 0) {
                                                  // The control name is set before setValue because
                                                  // the slider's listener stores its value under
                                                  // effectControlName1. The explicit defineControl
                                                  // afterwards records the default even when the
                                                  // slider already held that value and fired no
                                                  // change.
                                                  effectControlName1 = controls[0];
                                                  effectSlider1.setValue(defaultControlValues[0]);
                                                  effectSlider1.setVisible(true);
                                                  sliderLabel1.setText(effectControlName1);
                                                  sliderLabel1.setVisible(true);
                                                  // The grid is hidden once sliders appear, leaving
                                                  // them room; effects without controls keep the grid
                                                  // open for more choices.
                                                  removeShaderMixer();
                                                  SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, defaultControlValues[0]);
                                              }
                                              if (controls.length > 1) {
                                                  effectControlName2 = controls[1];
                                                  effectSlider2.setValue(defaultControlValues[1]);
                                                  effectSlider2.setVisible(true);
                                                  sliderLabel2.setText(effectControlName2);
                                                  sliderLabel2.setVisible(true);
                                                  SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, defaultControlValues[1]);
                                              }
                                          }
                                          SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                                          reloadShader = true;
                                          // The floating caption starts at the button's centre.
                                          addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2, actor.getY() + actor.getHeight() / 2);
                                      } else {
                                          SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                                          reloadShader = true;
                                      }
                                  }
                              }
        );

        Button newButton2 = new Button(
                new TextureRegionDrawable(new TextureRegion(overlay))
        );

        newButton2.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton2);
        shaderButtons.add(newButton2);
        newButton2.setPosition(buttonX, buttonY);
        newButton2.setTouchable(Touchable.disabled);
        buttonX = buttonX + buttonWidth;
    }

    /**
     * Unchecking gfxButton fires its listener only if it was checked. That listener calls back
     * into this method, where the repeated setChecked changes nothing, so the recursion stops. The
     * effect toggles keep their checked state while hidden.
     */
    void removeShaderMixer() {
        if (gfxButton != null) {
            gfxButton.setChecked(false);
        }

        if (shaderButtons != null) {
            for (int i = 0; i < shaderButtons.size; i++) {
                shaderButtons.get(i).setVisible(false);
            }
        }
    }

    /**
     * Three rows of five country effects to the right of countryFxButton, built on first use.
     * These effects have no controls and no conflicts.
     */
    void addCountryFxMixer() {
        removeSliders();
        if (countryFxButtons != null) {
            for (int i = 0; i < countryFxButtons.size; i++) {
                countryFxButtons.get(i).setVisible(true);
                countryFxButtons.get(i).invalidate();
            }

        } else {
            countryFxButtons = new Array<Button>();
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY = countryFxButton.getY();
            buttonWidth = countryFxButton.getWidth();
            buttonHeight = countryFxButton.getHeight();
            addCountryFxButton("BRAZIL1", "Brazil", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-brazil.png", Texture.class));
            addCountryFxButton("BRAZIL2", "Brazil poster ", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-brazilposter.png", Texture.class));
            addCountryFxButton("BRAZIL3", "Brazil animated poster", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-brazilanimatedposter.png", Texture.class));
            addCountryFxButton("BRAZIL4", "Brazil glitch", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-brazilglitch.png", Texture.class));
            addCountryFxButton("BRAZIL5", "Brazil stripes", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-brazilstripes.png", Texture.class));
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY = buttonY - countryFxButton.getHeight();
            addCountryFxButton("INDIA1", "India", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-india.png", Texture.class));
            addCountryFxButton("INDIA2", "India poster ", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-indiaposter.png", Texture.class));
            addCountryFxButton("INDIA3", "India animated poster", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-indiaanimatedposter.png", Texture.class));
            addCountryFxButton("INDIA4", "India glitch", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-indiaglitch.png", Texture.class));
            addCountryFxButton("INDIA5", "India ovals", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-indiaovals.png", Texture.class));
            buttonX = countryFxButton.getX() + countryFxButton.getWidth();
            buttonY = buttonY - countryFxButton.getHeight();
            addCountryFxButton("USA1", "USA", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-usa.png", Texture.class));
            addCountryFxButton("USA2", "USA poster ", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-usaposter.png", Texture.class));
            addCountryFxButton("USA3", "USA animated poster", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-usaanimatedposter.png", Texture.class));
            addCountryFxButton("USA4", "USA glitch", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-usaglitch.png", Texture.class));
            addCountryFxButton("USA5", "USA ovals", assetManager.get("textures/button-shader.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-usaovals.png", Texture.class));
        }
    }

    /**
     * Works like addShaderButton without conflicts or sliders. The floating caption starts at the
     * button's top edge instead of its centre.
     */
    void addCountryFxButton(final String effectName, final String visibleEffectName, Texture texture, Texture textureChecked, final Texture overlay) {

        Button newButton = new Button(
                new TextureRegionDrawable(new TextureRegion(texture)),
                new TextureRegionDrawable(new TextureRegion(textureChecked)),
                new TextureRegionDrawable(new TextureRegion(textureChecked))
        );

        newButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton);
        countryFxButtons.add(newButton);
        newButton.setPosition(buttonX, buttonY);
        newButton.addListener(new ChangeListener() {
                                  @Override
                                  public void changed(ChangeEvent event, Actor actor) {
                                      if (((Button) actor).isChecked()) { // button state
                                          SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                                          reloadShader = true;
                                          addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2, actor.getY() + actor.getHeight());
                                      } else {
                                          SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                                          reloadShader = true;
                                      }
                                  }
                              }
        );

        Button newButton2 = new Button(
                new TextureRegionDrawable(new TextureRegion(overlay))
        );

        newButton2.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton2);
        countryFxButtons.add(newButton2);
        newButton2.setPosition(buttonX, buttonY);
        newButton2.setTouchable(Touchable.disabled);
        buttonX = buttonX + buttonWidth;
    }

    /**
     * Hides the grid but leaves its effects enabled. Like the shader version, it ends any
     * recursion from the toggle's listener because the second setChecked is a no-op.
     */
    void removeCountryFxMixer() {
        if (countryFxButton != null) {
            countryFxButton.setChecked(false);
        }
        if (countryFxButtons != null) {
            for (int i = 0; i < countryFxButtons.size; i++) {
                countryFxButtons.get(i).setVisible(false);
            }
        }
    }

    /**
     * Flow grid, built on first use. Its first four rows hold six, six, four and two effects, each
     * row a mutually exclusive group listed with the same even-index offsets as the shader mixer.
     * The last row holds two modifier effects, each with two sliders and no conflicts.
     */
    void addLiquidFxMixer() {
        removeSliders();
        if (liquidFxButtons != null) {
            for (int i = 0; i < liquidFxButtons.size; i++) {
                liquidFxButtons.get(i).setVisible(true);
                liquidFxButtons.get(i).invalidate();
            }

        } else {
            liquidFxButtons = new Array<Button>();
            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = liquidFxButton.getY();
            buttonWidth = liquidFxButton.getWidth();
            buttonHeight = liquidFxButton.getHeight();

            int[] conflicts = new int[]{liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6, liquidFxButtons.size + 8, liquidFxButtons.size + 10};
            addLiquidFxButton("FLOWFULLZOOM", "Flow Full Zoom", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowfullzoom.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6, liquidFxButtons.size + 8};
            addLiquidFxButton("FLOWBGRZOOM", "Flow Background Zoom", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowbackgroundzoom.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6};
            addLiquidFxButton("FLOWBUBBLEZOOM", "Flow Bubble Zoom", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowbubblezoom.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size + 2, liquidFxButtons.size + 4};
            addLiquidFxButton("FLOWDREAMZOOM", "Flow Dream Zoom", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowdreamzoom.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size - 8, liquidFxButtons.size + 2};
            addLiquidFxButton("FLOWTWOWAYZOOM", "Flow Two Way Zoom", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowtwowayzoom.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size - 8, liquidFxButtons.size - 10};
            addLiquidFxButton("FLOWZOOMOUT", "Flow Zoom Out", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowzoomout.png", Texture.class), null, null, conflicts);

            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = buttonY - liquidFxButton.getHeight();
            conflicts = new int[]{liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6, liquidFxButtons.size + 8, liquidFxButtons.size + 10};
            addLiquidFxButton("FLOWHORIZONTALWIDEEXPANDER", "Flow Horizontal Wide Expander", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowhorizontalwideexpander.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6, liquidFxButtons.size + 8};
            addLiquidFxButton("FLOWHORIZONTALNARROWEXPANDER", "Flow Horizontal Narrow Expander", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowhorizontalnarrowexpander.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6};
            addLiquidFxButton("FLOWHORIZONTALCOMPRESSOR", "Flow Horizontal Compressor", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowhorizontalcompressor.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size + 2, liquidFxButtons.size + 4};
            addLiquidFxButton("FLOWVERTICALEXPANDER", "Flow Vertical Expander", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowverticalexpander.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size - 8, liquidFxButtons.size + 2};
            addLiquidFxButton("FLOWVERTICALWILDEXPANDER", "Flow Vertical Wild Expander", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowverticalwildexpander.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6, liquidFxButtons.size - 8, liquidFxButtons.size - 10};
            addLiquidFxButton("FLOWVERTICALCOMPRESSOR", "Flow Vertical Compressor", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowverticalcompressor.png", Texture.class), null, null, conflicts);

            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = buttonY - liquidFxButton.getHeight();
            conflicts = new int[]{liquidFxButtons.size + 2, liquidFxButtons.size + 4, liquidFxButtons.size + 6};
            addLiquidFxButton("FLOWWAVES", "Flow Waves", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowwaves.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size + 2, liquidFxButtons.size + 4};
            addLiquidFxButton("FLOWBUSYWAVES", "Flow Busy Waves", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowbusywaves.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size + 2};
            addLiquidFxButton("FLOWMONSTERWAVES", "Flow Monster Waves", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowmonsterwaves.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2, liquidFxButtons.size - 4, liquidFxButtons.size - 6};
            addLiquidFxButton("FLOWTINYRIPPLES", "Flow Tiny Ripples", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowtinyripples.png", Texture.class), null, null, conflicts);

            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = buttonY - liquidFxButton.getHeight();
            conflicts = new int[]{liquidFxButtons.size + 2};
            addLiquidFxButton("FLOWMELTDOWN", "Flow Melt Down", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowmeltdown.png", Texture.class), null, null, conflicts);
            conflicts = new int[]{liquidFxButtons.size - 2};
            addLiquidFxButton("FLOWBLOWUP", "Flow Blow Up", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowblowup.png", Texture.class), null, null, conflicts);

            buttonX = liquidFxButton.getX() + liquidFxButton.getWidth();
            buttonY = buttonY - liquidFxButton.getHeight();
            addLiquidFxButton("FLOWIMPACTMOD", "Impact Mod for Flow Filters", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowimpactmod.png", Texture.class), new String[]{"FLOW_SPEED", "FLOW_DISTANCE"}, new float[]{0.5f, 0.5f}, null);
            addLiquidFxButton("FLOWHUEMOD", "Hue Mod for Flow Filters", assetManager.get("textures/button-shadernew.png", Texture.class), assetManager.get("textures/button-shaderchecked.png", Texture.class), assetManager.get("textures/overlay-flowhuemod.png", Texture.class), new String[]{"FLOW_HUE_SELECT", "FLOW_HUE_DISPLACEMENT"}, new float[]{0.5f, 0.5f}, null);
        }
    }


    /**
     * Works like addShaderButton, with conflicts resolved within liquidFxButtons and the flow grid
     * hidden when sliders appear.
     */
    void addLiquidFxButton(final String effectName, final String visibleEffectName, Texture texture, Texture textureChecked, final Texture overlay, final String controls[], final float defaultControlValues[], final int conflictingEffectButtonIndeces[]) {

        Button newButton = new Button(
                new TextureRegionDrawable(new TextureRegion(texture)),
                new TextureRegionDrawable(new TextureRegion(textureChecked)),
                new TextureRegionDrawable(new TextureRegion(textureChecked))
        );

        newButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton);
        liquidFxButtons.add(newButton);
        newButton.setPosition(buttonX, buttonY);
        newButton.addListener(new ChangeListener() {
                                  @Override
                                  public void changed(ChangeEvent event, Actor actor) {
                                      if (((Button) actor).isChecked()) { // button state
                                          if (conflictingEffectButtonIndeces != null) {
                                              for (int i = 0; i < conflictingEffectButtonIndeces.length; i++) {
                                                  liquidFxButtons.get(conflictingEffectButtonIndeces[i]).setChecked(false);
                                              }
                                          }
                                          if (controls != null) {
                                              if (controls.length > 0) {
                                                  effectControlName1 = controls[0];
                                                  effectSlider1.setValue(defaultControlValues[0]);
                                                  effectSlider1.setVisible(true);
                                                  sliderLabel1.setText(effectControlName1);
                                                  sliderLabel1.setVisible(true);
                                                  removeLiquidFxMixer();
                                                  SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName1, defaultControlValues[0]);
                                              }
                                              if (controls.length > 1) {
                                                  effectControlName2 = controls[1];
                                                  effectSlider2.setValue(defaultControlValues[1]);
                                                  effectSlider2.setVisible(true);
                                                  sliderLabel2.setText(effectControlName2);
                                                  sliderLabel2.setVisible(true);
                                                  SpriteBatchShaderBuilder.getInstance().defineControl(effectControlName2, defaultControlValues[1]);
                                              }
                                          }
                                          SpriteBatchShaderBuilder.getInstance().defineSymbol(effectName);
                                          reloadShader = true;
                                          addFloatText(visibleEffectName, actor.getX() + actor.getWidth() / 2, actor.getY() + actor.getHeight() / 2);
                                      } else {
                                          SpriteBatchShaderBuilder.getInstance().undefineSymbol(effectName);
                                          reloadShader = true;
                                      }
                                  }
                              }
        );

        Button newButton2 = new Button(
                new TextureRegionDrawable(new TextureRegion(overlay))
        );

        newButton2.setSize(buttonWidth, buttonHeight);
        stage.addActor(newButton2);
        liquidFxButtons.add(newButton2);
        newButton2.setPosition(buttonX, buttonY);
        newButton2.setTouchable(Touchable.disabled);
        buttonX = buttonX + buttonWidth;
    }

    void removeLiquidFxMixer() {
        if (liquidFxButton != null) {
            liquidFxButton.setChecked(false);
        }

        if (liquidFxButtons != null) {
            for (int i = 0; i < liquidFxButtons.size; i++) {
                liquidFxButtons.get(i).setVisible(false);
            }
        }
    }

    /**
     * Hides the labels and sliders. The null checks let it run whatever has been built so far.
     * Control values stay defined in the builder.
     */
    void removeSliders() {
        if (sliderLabel1 != null) {
            sliderLabel1.setVisible(false);
        }
        if (sliderLabel2 != null) {
            sliderLabel2.setVisible(false);
        }
        if (effectSlider1 != null) {
            effectSlider1.setVisible(false);
        }
        if (effectSlider2 != null) {
            effectSlider2.setVisible(false);
        }
    }

    /**
     * Shows a floating caption centred on startX and clamped to 5%..95% of the screen width. It
     * rises by 8% of the screen height over 2.5 seconds while fading with pow5In, which leaves
     * most of the fade near the end, and then removes itself. Example: on a 1080-wide screen a
     * 300-pixel caption at startX 1000 gives labelX 850; its right edge at 1150 exceeds 1026, so
     * labelX becomes 726. Nothing is shown when the font is missing.
     */
    void addFloatText(final String text, float startX, float startY) {


        if (mainApp.fontNormal != null) {
            Label.LabelStyle labelStyle = new Label.LabelStyle(mainApp.fontNormal, new Color(0xFFFFFFFF));

            final Label label = new Label(text, labelStyle);

            label.setAlignment(Align.left);
            label.layout();

            GlyphLayout layout = label.getGlyphLayout();

            Gdx.app.debug(TAG, " GlyphLayout.width: " + layout.width);

            float labelX = startX - layout.width / 2;
            // The right limit is checked first and the left limit second, so a caption wider than
            // 90% of the screen ends up at the left margin.
            if (layout.width + labelX > Gdx.graphics.getWidth() * 0.95f) {
                labelX = Gdx.graphics.getWidth() * 0.95f - layout.width;
            }
            if (labelX < Gdx.graphics.getWidth() * 0.05f) {
                labelX = Gdx.graphics.getWidth() * 0.05f;
            }
            label.setPosition(labelX, startY);
            label.setTouchable(Touchable.disabled);
            label.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.moveTo(labelX, Gdx.graphics.getHeight() * 0.08f + startY, 2.5f), Actions.color(new Color(0x00000000), 2.5f, Interpolation.pow5In)
                            ),
                            Actions.run(
                                    new Runnable() {
                                        public void run() {
                                            // Removing the label once it has faded stops finished
                                            // captions from piling up on the stage.
                                            label.remove(); // remove the label once faded out
                                        }
                                    }
                            )
                    )
            );
            stage.addActor(label);
        }
    }
}
