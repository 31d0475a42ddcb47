package com.drabelia.videowarp;

import android.app.Activity;

public class VideoFrameCache {
    public VideoFrameCache(int megabytes) {
    }

    public void buildIndex(Activity act, String path) {
    }
}
