// Stand-in for Google Analytics (the service can't be reached here): it keeps on the device
// every hit it is sent, in the order sent, and sends none of them anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** The hits kept on the device. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void reportActivityStart(Activity activity) {
        keep("activityStart", activity.getLocalClassName());
    }

    public void reportActivityStop(Activity activity) {
        keep("activityStop", activity.getLocalClassName());
    }

    /** Nothing leaves the device: the hits stay kept. */
    public void dispatchLocalHits() {
    }

    private void keep(String type, String screen) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", type);
        hit.put("&cd", screen);
        hits.add(hit);
    }
}
