// Media stand-in: Robolectric's MediaExtractor shadow refuses to select a track that is already
// selected, which Android's MediaExtractor accepts and ignores; this shadow ignores it too.
package com.drabelia.videowarp.host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractorReselect extends ShadowMediaExtractor {

    @Override
    @Implementation
    protected void selectTrack(int index) {
        if (getSampleTrackIndex() != index) {
            super.selectTrack(index);
        }
    }
}
