/*
 * Routes audio through a Bluetooth headset's SCO link while an instance lives. create registers a
 * receiver for headset connection and SCO audio state broadcasts, then starts SCO at once if the
 * default adapter reports a connected headset. After that the receiver starts SCO on connect and
 * stops it on disconnect. The scoStarted flag makes start and stop idempotent. release unregisters
 * the receiver, stops SCO and drops the listener.
 */
package com.pridelix.StreamPusher.rtc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.pridelix.StreamPusher.utils.ALog;

/**
 * While it exists, capture is routed to a connected Bluetooth headset over SCO: SCO starts when a
 * headset connects (or is connected at create) and stops when it disconnects or on release.
 * Created and released on the main looper.
 */
public class BluetoothHelper
{
    private static final String TAG = "BluetoothHelper";

    public interface Listener
    {
    }

    private final Context context;
    private final AudioManager audioManager;
    private Listener listener;
    /**
     * Guards startSco and stopSco, so repeated connect or disconnect broadcasts cause each
     * AudioManager call only once per transition.
     */
    private boolean scoStarted = false;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
            {
                // A missing state extra counts as disconnected; intermediate states such as
                // connecting change nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                ALog.i(TAG, "headset connection state " + state);
                if (state == BluetoothProfile.STATE_CONNECTED)
                {
                    startSco();
                }
                else if (state == BluetoothProfile.STATE_DISCONNECTED)
                {
                    stopSco();
                }
            }
            else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
            {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                ALog.i(TAG, "sco audio state " + state);
                // startBluetoothSco connects asynchronously, so routing is requested again once
                // the link reports connected. This is skipped if stopSco ran in the meantime.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && scoStarted)
                {
                    audioManager.setBluetoothScoOn(true);
                }
            }
        }
    };

    private BluetoothHelper(Context context)
    {
        // The application context is used both to register and to unregister the receiver, so both
        // calls go to the same context.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static BluetoothHelper create(Context context)
    {
        BluetoothHelper helper = new BluetoothHelper(context);
        helper.start();
        return helper;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void release()
    {
        // The registered flag lets release run twice; unregistering a receiver that is no longer
        // registered would throw IllegalArgumentException.
        if (registered)
        {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        stopSco();
        listener = null;
    }

    private void start()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The receiver is registered before the adapter query, so broadcasts sent during the check
        // are still delivered.
        context.registerReceiver(receiver, filter);
        registered = true;
        // API 31+ also wants BLUETOOTH_CONNECT for the query, which nothing checks.
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
            {
                startSco();
            }
        }
        catch (SecurityException e)
        {
            ALog.e(TAG, "Bluetooth query refused", e);
        }
    }

    private void startSco()
    {
        if (scoStarted)
        {
            return;
        }
        scoStarted = true;
        // Starts the link and then requests SCO routing; the SCO state broadcast repeats the
        // routing request once the link is up.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private void stopSco()
    {
        if (!scoStarted)
        {
            return;
        }
        scoStarted = false;
        // Reverses startSco: routing is turned off before the link is stopped.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
