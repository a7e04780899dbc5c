/*
 * Tracks whether a wired headset or a Bluetooth audio device is present and reports the combined
 * result to a HeadsetStateListener, which drives the ear-monitor filter. register first reads the
 * current Bluetooth profile state when the BLUETOOTH permission is granted. It then notifies the
 * listener and subscribes to the plug and Bluetooth broadcasts. onReceive updates one of two flags
 * and notifies the listener only when that flag really changes, and isAnyDeviceConnected ORs the
 * two flags. register, unregister, setListener and onReceive are synchronized on the receiver, so
 * broadcasts and control calls never run at the same time.
 */
package com.pridelix.StreamPusher.audio.filter;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.utils.ALog;

/*
 * 音频设备状态监听类，监听蓝牙、耳机事件
 */
public final class AudioDevicesStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "AudioDevicesStateReceiver";

    /**
     * Application context the receiver was registered on; it is non-null only between register and
     * unregister, and unregister uses it to undo the registration.
     */
    private Context appContext = null;

    /**
     * Wired headset state, set only from ACTION_HEADSET_PLUG broadcasts.
     */
    private boolean headsetPlugged = false;

    /**
     * Bluetooth audio state, set by the initial profile query in register and by any of the three
     * Bluetooth broadcasts.
     */
    private boolean bluetoothAudioActive = false;

    private HeadsetStateListener listener = null;

    public final synchronized void register(Context context)
    {
        if (context == null)
        {
            return;
        }

        //判断是否有蓝牙权限
        int hasBluetoothPermission = PermissionChecker.checkCallingOrSelfPermission(PushManager.appContext,
                Manifest.permission.BLUETOOTH);

        // The check uses PushManager.appContext rather than the context argument. Without the
        // permission a ProgressEvent is posted and bluetoothAudioActive keeps its previous value.
        if (hasBluetoothPermission != PackageManager.PERMISSION_GRANTED)
        {
            ALog.e(TAG, "Without permission of Bluetooth !");
            Event event = ProgressEvent.create(5311);
            event.description = "Without permission of Bluetooth !";
            event.post();
        }
        else
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A missing or disabled adapter counts as no Bluetooth audio.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            {
                int a2dpBTState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int headsetBTState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

                // A2DP is checked before HEADSET, but either one being connected sets the same
                // flag, so the chosen profile only matters for not being -1.
                int connectedBTType = -1;
                if (a2dpBTState == BluetoothProfile.STATE_CONNECTED)
                {
                    connectedBTType = BluetoothProfile.A2DP;
                }
                else if (headsetBTState == BluetoothProfile.STATE_CONNECTED)
                {
                    connectedBTType = BluetoothProfile.HEADSET;
                }

                if (connectedBTType != -1)
                {
                    this.bluetoothAudioActive = true;
                }
                else
                {
                    this.bluetoothAudioActive = false;
                }
            }
            else
            {
                this.bluetoothAudioActive = false;
            }
        }

        // The listener hears the initial state before any broadcast arrives, so a listener set
        // before register learns the current Bluetooth state at once.
        if (this.listener != null)
        {
            listener.onConnectionChanged(isAnyDeviceConnected());
        }

        // Registering on the application context keeps the registration independent of the
        // caller's own context lifetime.
        this.appContext = context.getApplicationContext();

        // Register so that we get bluetooth / intent state updates!
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering usually delivers the last plug
        // state straight into onReceive.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        appContext.registerReceiver(this, filter);
    }

    /**
     * Clearing appContext makes a second call do nothing.
     */
    public final synchronized void unregister()
    {
        if (this.appContext != null)
        {
            this.appContext.unregisterReceiver(this);
            this.appContext = null;
        }
    }

    public final synchronized void setListener(HeadsetStateListener listener)
    {
        this.listener = listener;
    }

    private boolean isAnyDeviceConnected()
    {
        return headsetPlugged || bluetoothAudioActive;
    }

    /**
     * A broadcast that repeats the current state returns early, before the log line, so it causes
     * no listener call and no log.
     */
    public final synchronized void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        boolean connected = false;
        if (Intent.ACTION_HEADSET_PLUG.equals(action))
        {
            // The plug broadcast reports 1 for plugged; a missing extra defaults to 0 and is read
            // as unplugged.
            connected = intent.getIntExtra("state", 0) == 1;
            if (this.headsetPlugged == connected)
            {
                return;
            }

            this.headsetPlugged = connected;
            if (this.listener != null)
            {
                listener.onConnectionChanged(isAnyDeviceConnected());
            }
        }
        else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action))
        {
            // All Bluetooth actions write the same flag, so the last audio-state or
            // connection-state broadcast received decides it.
            connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED) == BluetoothHeadset.STATE_AUDIO_CONNECTED;
            if (this.bluetoothAudioActive == connected)
            {
                return;
            }

            this.bluetoothAudioActive = connected;
            if (this.listener != null)
            {
                listener.onConnectionChanged(isAnyDeviceConnected());
            }
        }
        else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            // Only STATE_CONNECTED counts as connected, so connecting and disconnecting states
            // both clear the flag.
            connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED) == BluetoothHeadset.STATE_CONNECTED;
            if (this.bluetoothAudioActive == connected)
            {
                return;
            }
            this.bluetoothAudioActive = connected;
            if (this.listener != null)
            {
                listener.onConnectionChanged(isAnyDeviceConnected());
            }
        }

        ALog.i(TAG, "action : " + action + " , connected : " + connected);
    }

    /**
     * Bridges device changes into AudioLoopFilter. On a real change it stores the new state and
     * recomputes the mix data type. It then starts the PCM player or asks for a non-forced
     * release, and that release keeps the player while background music is playing.
     */
    public static class HeadsetStateListener
    {
        final AudioLoopFilter loopFilter;

        public void onConnectionChanged(boolean connected)
        {
        	if(this.loopFilter.headsetConnected != connected)
        	{
        		this.loopFilter.headsetConnected = connected;
        		
                this.loopFilter.updateDataType();
                if (this.loopFilter.headsetConnected)
                {
                    this.loopFilter.createPcmPlayer();
                }
                else
                {
                    this.loopFilter.releasePcmPlayer(false);
                }
        	}
        }
        
        HeadsetStateListener(AudioLoopFilter loopFilter)
        {
            this.loopFilter = loopFilter;
        }
    }
}
