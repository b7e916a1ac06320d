// Stands in for QuickBlox's AppRTCAudioManager: routes call audio to the loudspeaker or the
// earpiece through android.media.AudioManager and reports the device chosen. No wired headset is
// watched here.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice audioDevice);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final AudioManager audioManager;
    private final OnAudioManagerStateListener stateListener;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private boolean initialized;

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener stateListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stateListener = stateListener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener stateListener) {
        return new AppRTCAudioManager(context, stateListener);
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        // No wired headset comes and goes on this machine.
    }

    public void setManageHeadsetByDefault(boolean manageHeadset) {
        // No wired headset comes and goes on this machine.
    }

    public AudioDevice getDefaultAudioDevice() {
        return defaultAudioDevice;
    }

    public void setDefaultAudioDevice(AudioDevice audioDevice) {
        defaultAudioDevice = audioDevice;
        if (initialized) {
            select(audioDevice);
        }
    }

    public void init() {
        initialized = true;
        select(defaultAudioDevice);
    }

    private void select(AudioDevice audioDevice) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(audioDevice == AudioDevice.SPEAKER_PHONE);
        }
        if (stateListener != null) {
            stateListener.onAudioChangedState(audioDevice);
        }
    }
}
