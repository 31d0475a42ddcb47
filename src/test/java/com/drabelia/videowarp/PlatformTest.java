/*
 * Checks the activity's platform calls through Robolectric: the intents started by the store, web,
 * share and camera calls, what the shared image and the media scanner receive, the analytics hits
 * and local stats that are recorded, device facts, and how pause, resume, recreation and finishing
 * affect the player and temporary files. resolves() registers a resolvable activity for an intent,
 * so calls that look for a handler go ahead. started() pops the next started activity and returns
 * null when none was started.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PlatformTest extends AppHarness {

    void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.Viewer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storeWebAndShareCallsStartTheirIntents() throws Exception {
        activity.rateInStore();
        assertEquals("market://details?id=com.drabelia.videowarp", started().getDataString());

        // with no store app, the promotion opens the store's web page
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the web URL resolves, so the store-app intent can't start and the promotion falls
        // back to the web page.
        Uri storePage = Uri.parse("http://play.google.com/store/apps/details?id=com.drabelia.videofaceblender");
        resolves(new Intent(Intent.ACTION_VIEW, storePage));
        activity.promoteInStore("com.drabelia.videofaceblender");
        assertEquals(storePage, started().getData());

        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("https://drabelia.com")));
        activity.openWebPage("https://drabelia.com");
        assertEquals("https://drabelia.com", started().getDataString());
        activity.openWebPage("https://nobody.example"); // nothing opens it: nothing starts
        assertNull(started());
        // Checking is switched off again so the share calls below start without registered
        // handlers.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);

        activity.shareSocial("https://drabelia.com", "Look");
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://drabelia.com", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));

        int[] rgba = {0xff0000ff, 0xff0000ff, 0xff0000ff, 0xff0000ff}; // opaque red as GL reads it
        activity.shareImage("Title", "Text", rgba, 2, 2, true);
        Intent image = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        // the other app reads it through the app's file provider
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.drabelia.videowarp.provider", stream.getAuthority());
        // JPEG is lossy, so the check allows a margin on each channel rather than demanding exact
        // red.
        int pixel = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream)).getPixel(0, 0); // a JPEG: red, nearly
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // the gallery scans it as a picture; the export's path is left as it was
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // Saved under Pictures/VideoWarp with a videowarp name made of digits and underscores.
        assertTrue(scan.getData().getPath(), scan.getData().getPath().matches(".*/Pictures/VideoWarp/videowarp[0-9_]+\\.jpg"));
        assertNull(activity.exportVideoPath);
    }

    @Test
    public void faceBlenderPromoShowsUntilTouched() {
        MainMenuScreen menu = (MainMenuScreen) screen();
        float x = menu.faceBlenderRect.x + menu.faceBlenderRect.width / 2;
        // The rectangle is in y-up coordinates, so its centre's y is flipped with HEIGHT before
        // tapping.
        float y = HEIGHT - menu.faceBlenderRect.y - menu.faceBlenderRect.height / 2;
        driver.tap(x, y);
        assertEquals("market://details?id=com.drabelia.videofaceblender", started().getDataString());
        // Taking the promotion is recorded in the local stats.
        assertTrue(LocalStats.getInstance().getVideoFaceBlenderRequestAccepted());
        driver.tap(x, y); // gone from the menu
        assertNull(started());
    }

    @Test
    public void eventsReachTheAnalyticsStandIn() {
        driver.tap(WIDTH / 4, HEIGHT - 100); // the gallery key
        activity.sendStatusEvent("EditScreen", "ExportDone");
        activity.sendErrorEvent("EditScreen", "ExportFailed");
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).hits;
        // The keys are analytics parameter names: &t is the hit type, &cd the screen name, &ec the
        // category, &ea the action and &el the label. The hits come in call order.
        assertEquals("activityStart", hits.get(0).get("&t"));
        assertEquals("screenview", hits.get(1).get("&t"));
        assertEquals("MainMenu", hits.get(1).get("&cd"));
        assertEquals("Feature", hits.get(2).get("&ec"));
        assertEquals("Gallery", hits.get(2).get("&ea"));
        assertEquals("Status", hits.get(3).get("&ec"));
        assertEquals("ExportDone", hits.get(3).get("&ea"));
        assertEquals("Error", hits.get(4).get("&ec"));
        assertEquals("EditScreen", hits.get(4).get("&el"));
    }

    @Test
    public void localStatsKeepTheirValues() {
        // Read before the changes so the value read back from the preferences can be compared.
        long installed = LocalStats.getInstance().getInstallationTime();
        LocalStats.getInstance().submitVideoExported();
        LocalStats.getInstance().submitVideoExported();
        LocalStats.getInstance().setDeveloperMode(true);
        LocalStats.instance = null; // read back from the preferences
        assertEquals(installed, LocalStats.getInstance().getInstallationTime());
        assertEquals(2, LocalStats.getInstance().getNumVideoExports());
        assertTrue(LocalStats.getInstance().getDeveloperMode());
    }

    @Test
    public void deviceFacts() {
        assertEquals("1.0", activity.getVersionAsString());
        assertEquals("unknown", activity.getOSVersion()); // the table ends at Android 4.4
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Width and height of the default display, joined by an x.
        assertEquals(size.x + "x" + size.y, activity.getScreenResolution());
    }

    @Test
    public void pauseStopsThePlayerAndResumeRestartsIt() throws Exception {
        importClip();
        assertFalse(activity.stopPCM);
        driver.duringLifecycle(() -> controller.pause());
        assertTrue(activity.stopPCM);
        // A frame is drawn after resume before stopPCM is checked.
        controller.resume();
        driver.drawFrame();
        assertFalse(activity.stopPCM);
    }

    @Test
    public void cameraRecordingSurvivesTheActivityBeingRecreated() {
        resolves(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.tap(WIDTH * 3 / 4, HEIGHT - 100); // the camera key
        Uri output = started().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle state = new Bundle();
        // The bundle is saved after the capture has started, so the new activity must restore the
        // pending output path from it.
        controller.saveInstanceState(state);
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).get();
        // The result is delivered straight to the recreated activity with request code 2.
        recreated.onActivityResult(2, Activity.RESULT_OK, null);
        // The URI's path is the file path prefixed with /root, so the restored path must match it
        // once prefixed.
        assertEquals(output.getPath(), "/root" + recreated.getVideoResult());
        assertEquals(0, recreated.getProcessVideoStatus());
    }

    @Test
    public void disposeRemovesTemporaryCameraMovies() throws Exception {
        File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // One file named like a camera recording and one with another name; only the first is
        // expected to be removed.
        File cameraMovie = new File(movies, "videowarp1700000000000.mp4");
        File other = new File(movies, "holiday.mp4");
        assertTrue(cameraMovie.createNewFile() && other.createNewFile());
        activity.finish();
        // With finish() called first, the pause leads to disposal, which removes the camera movie
        // and sends an activityStop hit.
        driver.duringLifecycle(() -> controller.pause());
        assertFalse(cameraMovie.exists());
        assertTrue(other.exists());
        assertNotNull(GoogleAnalytics.getInstance(activity).hits.stream().filter(hit -> "activityStop".equals(hit.get("&t"))).findFirst().orElse(null));
    }
}
