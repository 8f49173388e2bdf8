/*
 * Routes call audio between the built-in speaker, a wired headset and a Bluetooth headset for the
 * given activity. The constructor picks a first route and registers one receiver for headset-plug,
 * adapter-state and ACL broadcasts. Each broadcast cancels any pending Bluetooth hookup and then
 * reroutes. Bluetooth SCO is started two seconds after a headset is seen, by a Runnable posted on
 * a Handler, and is skipped if SCO is already on. releaseReceiver undoes the registration and
 * cancels the pending Runnable, and calling it twice does nothing more.
 */
package air.vjsol.macheV.live.Activity.Broadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

class BroadcastAudioManager {

    private AudioManager mAudioManager;
    /**
     * This speaker choice is reapplied on every fallback to normal mode. It starts true, but a
     * wired headset plug sets it to false, so later fallbacks keep the speaker off.
     */
    private boolean isSpeakerOn = true;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that builds
     * this object, and the delayed Runnable runs on that thread.
     */
    private Handler bcHandler = new Handler();
    /**
     * Lets releaseReceiver call unregisterReceiver only after initAudio has registered the
     * receiver.
     */
    private boolean hasRegistered;

    private final Activity activity;

    /**
     * audioReceiver and connectBluetooth are field initializers, which run before this body, so
     * initAudio can already register and post them.
     */
    BroadcastAudioManager(Activity activity) {
        this.activity = activity;
        initAudio();
    }

    @SuppressLint("MissingPermission")
    private void initAudio() {
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With a Bluetooth headset already connected, SCO is reset first and restarted later by
        // the delayed Runnable.
        if (isBluetoothHeadsetConnected()) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            postDelayBluetoothConnection();
        } else {
            // With no Bluetooth headset, the speaker is on (the initial true), the mode is normal
            // and SCO is off.
            setSpeakerOn(isSpeakerOn);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver is registered three times with different filters; the single
        // unregisterReceiver call in releaseReceiver removes all of them.
        activity.registerReceiver(audioReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        activity.registerReceiver(audioReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        activity.registerReceiver(audioReceiver, bluetoothFilter);
        hasRegistered = true;
    }

    void releaseReceiver() {
        if (hasRegistered) {
            // Cancels a hookup still waiting on the Handler so it cannot change audio after
            // release.
            bcHandler.removeCallbacks(connectBluetooth);
            activity.unregisterReceiver(audioReceiver);
        }
        hasRegistered = false;
    }

    @SuppressLint("MissingPermission")
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Only an ACL connect reposts the hookup, so a plug event within two seconds of a
            // Bluetooth connect stops the Runnable from starting SCO.
            bcHandler.removeCallbacks(connectBluetooth);
            switch (action) {
                case AudioManager.ACTION_HEADSET_PLUG:
                    // The state is 0 for an unplugged wired headset and positive for a plugged
                    // one; -1 means the extra was missing.
                    int state = intent.getIntExtra("state", -1);
                    Log.d("MACHEVARA", "Intent.ACTION_HEADSET_PLUG : " + state);
                    if (state == 0 && !isBluetoothHeadsetConnected()) {
                        setSpeakerOn(isSpeakerOn);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.stopBluetoothSco();
                        mAudioManager.setBluetoothScoOn(false);
                    } else if (state > 0) {
                        setSpeakerOn(false);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.stopBluetoothSco();
                        mAudioManager.setBluetoothScoOn(false);
                    } else {
                        if (isBluetoothHeadsetConnected()) {
                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            mAudioManager.startBluetoothSco();
                            mAudioManager.setBluetoothScoOn(true);
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    postDelayBluetoothConnection();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    setSpeakerOn(isSpeakerOn);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.stopBluetoothSco();
                    mAudioManager.setBluetoothScoOn(false);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only the adapter turning fully off reroutes; all other adapter states are
                    // ignored.
                    if (s == BluetoothAdapter.STATE_OFF) {
                        setSpeakerOn(isSpeakerOn);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.stopBluetoothSco();
                        mAudioManager.setBluetoothScoOn(false);
                    }
                    break;
            }
        }
    };

    /**
     * Also records the choice in isSpeakerOn, so later fallbacks reuse it.
     */
    private void setSpeakerOn(boolean isOn) {
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(isOn);
        }
        this.isSpeakerOn = isOn;
    }

    private void postDelayBluetoothConnection() {
        bcHandler.postDelayed(connectBluetooth, 2000);
    }

    private Runnable connectBluetooth = new Runnable() {
        @Override
        public void run() {
            // Does nothing when SCO is already on, for example after the plug branch started it.
            if (mAudioManager.isBluetoothScoOn()) {
                return;
            }
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        }
    };

    // bluetooth
    @SuppressLint("MissingPermission")
    private boolean isBluetoothHeadsetConnected() {
        // True only when an adapter exists, is enabled and has the headset profile connected;
        // devices without Bluetooth get false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }
}
