/*
 * Initializes the SDK audio-only with microphone and Bluetooth permissions granted and checks that
 * PushManager holds a bluetoothHelper. It then broadcasts headset connection changes and reads
 * AudioManager's SCO state after each one. After SPManager.release the broadcasts must leave SCO
 * off.
 */
package com.pridelix.StreamPusher.rtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.core.SdkTestBase;
import com.pridelix.StreamPusher.sdk.SPManager;
import com.pridelix.StreamPusher.sdk.SPSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth helper that init creates with a microphone: SCO follows the headset until release. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest extends SdkTestBase {

    @Test
    public void scoFollowsTheHeadsetUntilRelease() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH);
        // init comes from SdkTestBase; with no video only the audio path is set up.
        init(SPManager.getConfig().setSurfaceView(new SPSurfaceView(app)).setHasVideo(false));
        assertNotNull(field(PushManager.getInstance(), "bluetoothHelper"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        headset(BluetoothProfile.STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        headset(BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(audio.isBluetoothScoOn());

        headset(BluetoothProfile.STATE_CONNECTED);
        SPManager.release();
        // Runs the work queued by release, then the main looper's tasks, before SCO is checked.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isBluetoothScoOn());
        headset(BluetoothProfile.STATE_CONNECTED); // no longer listened to
        assertFalse(audio.isBluetoothScoOn());
    }

    private void headset(int state) {
        // Only the connection state is attached. Idling the main looper delivers the broadcast
        // before the caller asserts.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
