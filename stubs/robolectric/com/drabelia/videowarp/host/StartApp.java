// The start command's launcher (README: Start): Android's part under Robolectric, the host
// stand-in. It launches MainActivity, plays the GL thread for a few seconds of frames and
// prints what the app logs and which screen it shows.
package com.drabelia.videowarp.host;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.GLThreadDriver;
import com.drabelia.videowarp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GLThreadDriver driver = new GLThreadDriver(activity, 1080, 1920);
        long end = System.currentTimeMillis() + 3000;
        int frames = 0;
        while (System.currentTimeMillis() < end) {
            driver.drawFrame();
            frames++;
            Thread.sleep(15);
        }
        System.out.println("Video Warp started: " + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight()
                + ", screen " + ((com.badlogic.gdx.Game) Gdx.app.getApplicationListener()).getScreen().getClass().getSimpleName()
                + ", " + frames + " frames drawn");
    }
}
