// Stand-in for the Wowza GoCoder SDK's microphone (a device): not the real library. It records
// nothing; it keeps the settings the app makes.
package com.wowza.gocoder.sdk.api.devices;

public class WOWZAudioDevice {
    private boolean audioPaused;
    private boolean muted;
    private int audioSource;

    public void setAudioPaused(boolean audioPaused) {
        this.audioPaused = audioPaused;
    }

    public boolean isAudioPaused() {
        return audioPaused;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void stopAudioSampler() {
    }
}
