/*
 * Runs clip imports from the main menu to the edit screen, or back to the menu when the import
 * fails or nothing is picked, using harness helpers that register the test clip with Robolectric's
 * media shadows. It checks the size of the resampled PCM buffer, the preview frames written to
 * disk, the import status codes and the analytics event. It also covers the camera path, in which
 * the app hands a file provider URI to a capture activity and imports what was written through it.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;

public class ImportTest extends AppHarness {

    @Test
    public void galleryImportOpensTheEditScreen() throws Exception {
        importClip();
        // the player holds the clip's audio at 48 kHz stereo
        assertEquals(48000 * CLIP_SECONDS * 4, activity.resampledPCM.capacity());
        // the preview frames of the whole clip, as many as the player addresses
        File cache = new File(activity.getExternalFilesDir(null), "cache");
        assertEquals(CLIP_SECONDS * FRAME_RATE, activity.numExtractedFrames);
        assertTrue(new File(cache, "frame-00019.png").exists());
        // The cache directory holds the frames and nothing else, since its file count equals the
        // frame count.
        assertEquals(CLIP_SECONDS * FRAME_RATE, cache.list().length);
    }

    @Test
    public void clipWithoutAudioEndsBackOnTheMenu() throws Exception {
        pickFromGallery(false);
        // A message time above 0 shows that the failure is on the menu, and the status then reads
        // -1.
        drawUntil("the message", () -> ((MainMenuScreen) screen()).messageTime > 0);
        assertEquals(-1, activity.getProcessVideoStatus());
        assertEquals("ImportFailed", GoogleAnalytics.getInstance(activity).hits.get(GoogleAnalytics.getInstance(activity).hits.size() - 1).get("&ea"));
        // Three more frames pass and the menu is still showing.
        driver.drawFrames(3);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void nothingPickedLeavesTheMenu() {
        driver.tap(WIDTH / 4, HEIGHT - 100);
        // The storage request is answered with -1, Android's PERMISSION_DENIED, so no import
        // starts and importRunner stays null.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        driver.drawFrames(3);
        assertEquals(0, activity.getProcessVideoStatus());
        assertEquals(null, activity.importRunner);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void cameraRecordingIsImported() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.VideoCamera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        // A resolvable camera activity and the storage permission let the camera key start the
        // capture for a result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.tap(WIDTH * 3 / 4, HEIGHT - 100); // the camera key
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.drabelia.videowarp.provider", output.getAuthority());
        // the camera writes its recording through the content URI it was handed
        OutputStream out = activity.getContentResolver().openOutputStream(output);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The write through the provider must have created a file in the app's Movies directory;
        // the first one listed is taken.
        String recorded = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES).listFiles()[0].getAbsolutePath();
        registerClip(recorded, true);
        // Returning RESULT_OK hands the recording to the import, which is then taken past the trim
        // step.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        acceptTrim();
        drawUntil("the edit screen", () -> screen() instanceof EditScreen);
        assertEquals(recorded, activity.importedVideoPath);
    }
}
