/*
 * Keeps a few per-install counters and flags in one libGDX Preferences store, reached through a
 * lazily created shared instance. Each setter writes its key and flushes at once, so the value
 * survives the app closing. Each getter reads with a default of 0 or false, so a fresh store reads
 * as no exports, no acceptance and developer mode off.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class LocalStats {

    private static final String TAG = MainApp.class.getSimpleName();

    Preferences prefs;

    /**
     * Created on the first getInstance call. Gdx.app must already be running by then, because the
     * constructor opens the preferences store.
     */
    static LocalStats instance;

    /**
     * Preference key names; each string is the key under which one value is stored.
     */
    static String installationTime = "installationtime";
    static String videoExports = "videoexports";
    static String videoFaceBlenderRequestAccepted = "videofaceblenderrequestaccepted";
    static String ratingRequest = "ratingrequest";
    static String developerMode = "developermode";

    private LocalStats() {
        prefs = Gdx.app.getPreferences("VideoWarpLocalStats");
    }

    public static synchronized LocalStats getInstance() {
        if (instance == null) {
            instance = new LocalStats();
        }
        return instance;
    }

    /**
     * Zero means no time is stored yet. The first call records the current epoch milliseconds and
     * flushes, and every later call returns that same stored value.
     */
    public long getInstallationTime() {
        long savedTime = prefs.getLong(installationTime, 0);
        if (savedTime == 0) {
            savedTime = System.currentTimeMillis();
            prefs.putLong(installationTime, savedTime);
            prefs.flush();
            Gdx.app.debug(TAG, "New installation time set: " + savedTime);
        }
        else
        {
            Gdx.app.debug(TAG, "Found installation time: " + savedTime);
        }
        return  savedTime;
    }

    /**
     * A missing key reads as 0, so the first call stores 1, and after three calls
     * getNumVideoExports returns 3.
     */
    public void submitVideoExported() {
        int numSaves = prefs.getInteger(videoExports, 0);
        numSaves++;
        prefs.putInteger(videoExports, numSaves);
        prefs.flush();
    }

    public int getNumVideoExports() {
        return prefs.getInteger(videoExports, 0);
    }

    public void submitVideoFaceBlenderRequestAccepted()
    {
        prefs.putBoolean(videoFaceBlenderRequestAccepted, true);
        prefs.flush();
    }

    public boolean getVideoFaceBlenderRequestAccepted()
    {
        return prefs.getBoolean(videoFaceBlenderRequestAccepted, false);
    }

    public boolean getDeveloperMode() {
        return prefs.getBoolean(developerMode, false);
    }

    public void setDeveloperMode(boolean checked) {
        prefs.putBoolean(developerMode, checked);
        prefs.flush();
    }


}
