/*
 * Top-level libGDX game. create() builds the shared input stage, blocks while loading every UI and
 * effect texture into one AssetManager, generates the main font, and then hands control to the
 * main menu screen. Screens receive this object and reach the loaded textures, the font, the stage
 * and the platform bridge through its getters and public fields. render() defers to the Game base
 * class, which draws whichever screen is current. dispose() notifies the platform and frees the
 * stage, textures and font. The asset manager, stage and font exist only after create(), so their
 * getters return null before then.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class MainApp extends Game {

    /**
     * The single shared font built by generateFonts. Each time generateFonts runs, the old font is
     * disposed and replaced.
     */
    public BitmapFont fontNormal;
    private static final String TAG = MainApp.class.getSimpleName();

    /**
     * Registered as the input processor in create(), so it receives every touch and key event
     * until another processor is set.
     */
    public Stage stage;
    /**
     * Holds every common texture. It is filled and fully loaded in create() before the first
     * screen is shown, and disposed along with the app.
     */
    AssetManager assetManager;
    /**
     * Platform bridge passed in by the launcher. It is used for analytics events, temporary movie
     * cleanup and PCM playback control.
     */
    PlatformAPI platformAPI;


    /**
     * Only stores the bridge. No libGDX objects are made here, because Gdx.app and the graphics
     * context exist only once create() is called.
     */
    public MainApp(PlatformAPI platformAPI) {
        this.platformAPI = platformAPI;
    }

    @Override
    public void create() {

        // The second call overrides the first, so the level in force after these lines is LOG_NONE
        // and Gdx.app.debug messages are suppressed.
        Gdx.app.setLogLevel(Application.LOG_DEBUG);
        Gdx.app.setLogLevel(Application.LOG_NONE);

        // Analytics starts only when the stored developer-mode flag is off. LocalStats reads that
        // flag from preferences, so it persists across launches.
        if (!LocalStats.getInstance().getDeveloperMode()) {
            platformAPI.initGoogleAnalytics();
        }

        // ScreenViewport maps one world unit to one pixel, so stage coordinates match screen
        // pixels.
        stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);

        // Only the analytics initialisation above is guarded by the developer-mode flag, so the
        // load event is sent in developer mode as well.
        platformAPI.sendLoadEvent();

        // Must be created before LoadCommonAssets, which reaches it through getCommonAssetManager.
        assetManager = new AssetManager();

        LoadCommonAssets();
        // Font size is one eighteenth of the shorter screen side in pixels, so it scales with the
        // display. A 1080 x 1920 screen gives 1080 / 18 = 60. Any side shorter than 144 pixels
        // gives less than 8, which generateFonts raises to 8.
        generateFonts(Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 18);

        // Reached only after all textures and the font exist, so the menu screen can fetch them
        // straight away.
        setScreen(new MainMenuScreen(this));

    }

    /**
     * Queues each texture, then blocks on finishLoading so all of them are resident when this
     * returns. Paths are relative to the internal assets folder. A missing or unreadable file
     * makes finishLoading fail with an exception, which then aborts create().
     */
    private void LoadCommonAssets() {
        // Linear min and mag filtering, shared by every texture queued below up to noise.png.
        TextureParameter param = new TextureParameter();
        param.minFilter = TextureFilter.Linear;
        param.magFilter = TextureFilter.Linear;
        // AssetManager keys each asset by its path string. Code that later fetches a texture must
        // name exactly the same path, so renaming a file here means changing every lookup of it.
        getCommonAssetManager().load("textures/progress.png", Texture.class, param);
        getCommonAssetManager().load("textures/trimhandle.png", Texture.class, param);
        getCommonAssetManager().load("textures/playposition.png", Texture.class, param);
        getCommonAssetManager().load("textures/buttonsoundon.png", Texture.class, param);
        getCommonAssetManager().load("textures/buttonsoundoff.png", Texture.class, param);
        getCommonAssetManager().load("textures/controlpanel.png", Texture.class, param);
        getCommonAssetManager().load("textures/header.png", Texture.class, param);
        getCommonAssetManager().load("textures/backtomainmenuconfirm.png", Texture.class, param);
        getCommonAssetManager().load("textures/modeselector.png", Texture.class, param);

        // Each path is queued only once. Queuing the same path again with the same type adds a
        // reference instead of loading a second copy.
        getCommonAssetManager().load("textures/mainmenu.png", Texture.class, param);
        getCommonAssetManager().load("textures/logo.png", Texture.class, param);
        getCommonAssetManager().load("textures/face.jpg", Texture.class, param);

        getCommonAssetManager().load("textures/button-videofaceblender.png", Texture.class, param);

        getCommonAssetManager().load("textures/button-record.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-stop.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-reset.png", Texture.class, param);

        getCommonAssetManager().load("textures/slider-bgr.png", Texture.class, param);
        getCommonAssetManager().load("textures/slider-knob.png", Texture.class, param);

        getCommonAssetManager().load("textures/button-gfx-on.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-gfx-off.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-shader.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-shaderchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-shadernew.png", Texture.class, param);

        // Effect overlay images. Nothing in this class unloads them, so they stay in memory until
        // dispose.
        getCommonAssetManager().load("textures/overlay-saturator2.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-hdr.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-vignette.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-huenoise.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-valuenoise.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-rgbnoise.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-hueanimfast.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-colorlimiter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-redskinpick.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-greenmonitor.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-opaquecouche.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-strangebw.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-bubble.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-hcylinder.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-vcylinder.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flower1.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flower2.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flower3.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-delicateslowplasma.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-mediumslowplasma.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-hugeslowplasma.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-liquidfastplasma.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-slowtightcrawl.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-neural.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-mirrorx.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-grid.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-kaleidoscope1.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-kaleidoscope2.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-kaleidoscope3.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-repeater.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-zoomedrepeater.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-shake.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-traildelicate.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-trailheavy.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-seasick.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-mix.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-rotate.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-scale.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-fastswirl.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-middleswirl.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-slowmegaswirl.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-lineglitch.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-cmyglitch.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-organicplasma.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-junglesplash.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flames.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-colorpaint.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-plastics.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-fluidy.png", Texture.class, param);

        // Toggle images and overlays loaded under the country mixer names.
        getCommonAssetManager().load("textures/button-countryfxmixer-on.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-countryfxmixer-off.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-brazil.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-brazilposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-brazilanimatedposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-brazilglitch.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-brazilstripes.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-india.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-indiaposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-indiaanimatedposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-indiaglitch.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-indiaovals.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-usa.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-usaposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-usaanimatedposter.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-usaglitch.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-usaovals.png", Texture.class, param);

        // Toggle images and overlays loaded under the flow mixer names.
        getCommonAssetManager().load("textures/button-flowfxmixer-on.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-flowfxmixer-off.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowfullzoom.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowbackgroundzoom.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowbubblezoom.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowdreamzoom.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowtwowayzoom.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowzoomout.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowhorizontalwideexpander.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowhorizontalnarrowexpander.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowhorizontalcompressor.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowverticalexpander.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowverticalwildexpander.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowverticalcompressor.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowwaves.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowbusywaves.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowmonsterwaves.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowtinyripples.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowmeltdown.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowblowup.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowimpactmod.png", Texture.class, param);
        getCommonAssetManager().load("textures/overlay-flowhuemod.png", Texture.class, param);

        getCommonAssetManager().load("textures/presetpanel.png", Texture.class, param);

        // Each speed button below has a plain file and a checked file, queued side by side. Both
        // files of a pair must exist for finishLoading to succeed.
        getCommonAssetManager().load("textures/button-05x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-05xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-075x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-075xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-085x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-085xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-1x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-1xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-125x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-125xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-15x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-15xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-2x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-2xchecked.png", Texture.class, param);

        getCommonAssetManager().load("textures/button-minus075x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-minus075xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-minus1x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-minus1xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-minus15x.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-minus15xchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-speedupdown.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-speedupdownchecked.png", Texture.class, param);

        // Random, vibrato, loopback and end-and-back buttons follow the same plain-plus-checked
        // pairing.
        getCommonAssetManager().load("textures/button-random.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-randomchecked.png", Texture.class, param);

        getCommonAssetManager().load("textures/button-vibrato.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-vibratochecked.png", Texture.class, param);

        getCommonAssetManager().load("textures/button-loopback.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-loopbackchecked.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-endandback.png", Texture.class, param);
        getCommonAssetManager().load("textures/button-endandbackchecked.png", Texture.class, param);

        // Nearest filtering keeps each noise texel distinct instead of blending it with its
        // neighbours. Repeat wrapping makes texture coordinates outside 0 to 1 tile the image
        // rather than stretch its edge pixels.
        TextureParameter paramNearestRepeat = new TextureParameter();
        paramNearestRepeat.wrapU = TextureWrap.Repeat;
        paramNearestRepeat.wrapV = TextureWrap.Repeat;
        paramNearestRepeat.minFilter = TextureFilter.Nearest;
        paramNearestRepeat.magFilter = TextureFilter.Nearest;

        getCommonAssetManager().load("textures/noise.png", Texture.class, paramNearestRepeat);

        TextureParameter paramClampLinear = new TextureParameter();
        // kernel256 is queued with the shared param object after its wrap is set to ClampToEdge.
        // Coordinates outside 0 to 1 then take the edge texels.
        param.wrapU = TextureWrap.ClampToEdge;
        param.wrapV = TextureWrap.ClampToEdge;
        param.minFilter = TextureFilter.Linear;
        param.magFilter = TextureFilter.Linear;
        getCommonAssetManager().load("textures/kernel256.png", Texture.class, param);

        // Blocks the render thread until every queued texture is decoded and uploaded, so each
        // file added to the list lengthens the wait before the first frame.
        getCommonAssetManager().finishLoading();

    }

    /**
     * Builds fontNormal from the bundled TrueType file at the given pixel size, with a floor of 8
     * pixels. It can be called repeatedly: the previous font is disposed first, which frees its
     * glyph textures.
     */
    void generateFonts(int size) {
        if (size < 8) {
            size = 8;
        }

        if (fontNormal != null) {
            fontNormal.dispose();
            fontNormal = null;
        }
        // The generator is needed only for this call. It is disposed right after generateFont, and
        // the BitmapFont it produced stays usable.
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("data/opensanscondbold.ttf"));
        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        // Glyphs are rasterised at this pixel size, and linear filters smooth them when they are
        // drawn scaled.
        parameter.size = size;
        parameter.minFilter = TextureFilter.Linear;
        parameter.magFilter = TextureFilter.Linear;
        fontNormal = generator.generateFont(parameter);
        generator.dispose();
        Gdx.app.debug(TAG, "Generated font with size: " + parameter.size);
    }

    /**
     * Sends the exit event first, then frees the libGDX resources. After that it asks the platform
     * to delete temporary camera movies, stop PCM playback and clear stored paths. Every object
     * freed here is made in create(), so dispose relies on create having completed.
     */
    @Override
    public void dispose() {
        platformAPI.sendExitEvent();
        Gdx.app.log(TAG, "main app dispose");
        stage.dispose();
        assetManager.dispose();
        // The font was replaced, never duplicated, by generateFonts, so only the latest one is
        // left to free here.
        fontNormal.dispose();
        platformAPI.removeTmpSourceCameraMovies();
        platformAPI.stopPCMplayback();
        platformAPI.clearInternalPaths();
    }


    /**
     * Game.render forwards to the current screen's render with the frame delta, so all drawing
     * happens in the screens.
     */
    @Override
    public void render() {
        super.render();
    }

    /**
     * Returns the one manager filled in create(), or null before create runs.
     */
    public AssetManager getCommonAssetManager() {
        return assetManager;
    }

    /**
     * The same bridge given to the constructor, so screens can reach platform services.
     */
    public PlatformAPI getPlatformAPI() {
        return platformAPI;
    }

    /**
     * The stage that create() registered for input.
     */
    public Stage getStage() {
        return stage;
    }
}
