// Media stand-in: Robolectric's AudioTrack takes every write at once, so a player that writes
// in a loop would run far ahead of time. This one blocks each 16 bit PCM write for as long as
// its samples would play, as a streaming AudioTrack on a device does.
package com.drabelia.videowarp.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.locks.LockSupport;

@Implements(AudioTrack.class)
public class ShadowAudioTrackPaced extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (written > 0) {
            long frames = written / (2L * track.getChannelCount());
            LockSupport.parkNanos(frames * 1000000000L / track.getSampleRate());
        }
        return written;
    }
}
