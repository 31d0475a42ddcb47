/*
 * Checks start-up: after a few frames the main menu shows with every common asset loaded and an
 * analytics tracker created. A second activity, started with developer mode stored in its
 * preferences, creates no tracker and sends no hits.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.badlogic.gdx.backends.android.GLThreadDriver;
import com.badlogic.gdx.graphics.Texture;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppHarness {

    @Test
    public void startShowsTheMainMenuWithEveryCommonAsset() {
        driver.drawFrames(3);
        assertTrue(screen() instanceof MainMenuScreen);
        assertNotNull(app.fontNormal);
        assertTrue(app.getCommonAssetManager().isFinished());
        // 144 is the whole common asset list, so adding or removing an asset changes this count.
        assertEquals(144, app.getCommonAssetManager().getAssetNames().size);
        assertTrue(app.getCommonAssetManager().isLoaded("textures/kernel256.png", Texture.class));
        assertNotNull(ReflectionHelpers.getField(activity, "googleAppTracker"));
        assertEquals("activityStart", GoogleAnalytics.getInstance(activity).hits.get(0).get("&t"));
    }

    @Test
    public void developerModeMakesNoTracker() {
        // Stores the flag under the developermode key before the second activity starts, and
        // clears earlier hits so only that activity's hits are counted.
        activity.getSharedPreferences("VideoWarpLocalStats", Context.MODE_PRIVATE).edit().putBoolean("developermode", true).commit();
        GoogleAnalytics.getInstance(activity).hits.clear();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A frame drawn on its own driver runs the second activity's start-up.
        new GLThreadDriver(second, WIDTH, HEIGHT).drawFrame();
        assertNull(ReflectionHelpers.getField(second, "googleAppTracker"));
        assertTrue(GoogleAnalytics.getInstance(second).hits.isEmpty());
    }
}
