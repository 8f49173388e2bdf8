// Stand-in for the Wowza GoCoder SDK's broadcast configuration (a device stand-in): not the real
// library. Holds the settings the app makes; validateForBroadcast checks that the stream target
// (host, port, application name, stream name) is given.
package com.wowza.gocoder.sdk.api.broadcast;

import com.wowza.gocoder.sdk.api.devices.WOWZAudioDevice;
import com.wowza.gocoder.sdk.api.devices.WOWZCameraView;
import com.wowza.gocoder.sdk.api.errors.WOWZError;
import com.wowza.gocoder.sdk.api.geometry.WOWZSize;

/**
 * Keeps the settings the app makes, and validateForBroadcast reports only the first missing target
 * field, checked in the order host, port, application name, stream name, so a config lacking both
 * host and stream reports only the host. The bit rate, sample rate, key-frame interval, frame rate
 * and low-bandwidth settings are only stored and read back; unlike in the SDK, no encoder here
 * ever uses them.
 */
public class WOWZBroadcastConfig {
    private static final int INVALID_CONFIG = 2;

    private WOWZCameraView videoBroadcaster;
    private WOWZAudioDevice audioBroadcaster;
    private boolean videoEnabled = true;
    private boolean abrEnabled;
    private String hostAddress;
    private int portNumber = 1935;
    private String applicationName;
    private String streamName;
    private int videoBitRate;
    private int audioSampleRate;
    private int videoKeyFrameInterval;
    private int videoFramerate = 30;
    private float lowBandwidthScalingFactor;
    private int frameRateLowBandwidthSkipCount;
    private int orientationBehavior;
    private WOWZSize videoFrameSize = new WOWZSize(1280, 720);

    public WOWZCameraView getVideoBroadcaster() {
        return videoBroadcaster;
    }

    public void setVideoBroadcaster(WOWZCameraView videoBroadcaster) {
        this.videoBroadcaster = videoBroadcaster;
    }

    public WOWZAudioDevice getAudioBroadcaster() {
        return audioBroadcaster;
    }

    public void setAudioBroadcaster(WOWZAudioDevice audioBroadcaster) {
        this.audioBroadcaster = audioBroadcaster;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isABREnabled() {
        return abrEnabled;
    }

    public void setABREnabled(boolean abrEnabled) {
        this.abrEnabled = abrEnabled;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getVideoKeyFrameInterval() {
        return videoKeyFrameInterval;
    }

    public void setVideoKeyFrameInterval(int videoKeyFrameInterval) {
        this.videoKeyFrameInterval = videoKeyFrameInterval;
    }

    public int getVideoFramerate() {
        return videoFramerate;
    }

    public void setVideoFramerate(int videoFramerate) {
        this.videoFramerate = videoFramerate;
    }

    public float getLowBandwidthScalingFactor() {
        return lowBandwidthScalingFactor;
    }

    public void setLowBandwidthScalingFactor(float lowBandwidthScalingFactor) {
        this.lowBandwidthScalingFactor = lowBandwidthScalingFactor;
    }

    public int getFrameRateLowBandwidthSkipCount() {
        return frameRateLowBandwidthSkipCount;
    }

    public void setFrameRateLowBandwidthSkipCount(int frameRateLowBandwidthSkipCount) {
        this.frameRateLowBandwidthSkipCount = frameRateLowBandwidthSkipCount;
    }

    public int getOrientationBehavior() {
        return orientationBehavior;
    }

    public void setOrientationBehavior(int orientationBehavior) {
        this.orientationBehavior = orientationBehavior;
    }

    public void setVideoFrameSize(int width, int height) {
        videoFrameSize = new WOWZSize(width, height);
    }

    /** The frame size the camera view stand-in reports when its preview starts. */
    public WOWZSize getVideoFrameSize() {
        return videoFrameSize;
    }

    /** Returns null when the stream target is complete, else an error naming what is missing. */
    public WOWZError validateForBroadcast() {
        if (hostAddress == null || hostAddress.isEmpty()) {
            return new WOWZError(INVALID_CONFIG, "No host address was specified for the broadcast.");
        }
        if (portNumber <= 0) {
            return new WOWZError(INVALID_CONFIG, "No port number was specified for the broadcast.");
        }
        if (applicationName == null || applicationName.isEmpty()) {
            return new WOWZError(INVALID_CONFIG, "No application name was specified for the broadcast.");
        }
        if (streamName == null || streamName.isEmpty()) {
            return new WOWZError(INVALID_CONFIG, "No stream name was specified for the broadcast.");
        }
        return null;
    }
}
