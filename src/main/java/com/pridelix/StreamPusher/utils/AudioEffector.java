/*
 * Has two separate roles. Its static helpers, which FileLogUtil uses for log housekeeping, list
 * files by modification time, add up directory sizes, measure free space and choose a storage
 * directory. Each instance manages the platform echo canceller, noise suppressor and automatic
 * gain control for one audio session. An effect is created and enabled on request, then held until
 * its disable method releases it. Enabling one that is already held keeps the existing effect.
 */
package com.pridelix.StreamPusher.utils;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AudioEffector {
    private int audioSessionId = 0;

    private AcousticEchoCanceler aec = null;
    private NoiseSuppressor ans = null;
    private AutomaticGainControl agc = null;

    /**
     * Sorts oldest first. The long difference is reduced to -1, 0 or 1 rather than cast to int,
     * which would truncate large gaps in time. Elements that are not File instances throw
     * ClassCastException.
     */
    static final class LastModifiedComparator implements Comparator {
        public final boolean equals(Object obj) {
            return true;
        }

        public final int compare(Object a, Object b) {
            long result = ((File) a).lastModified() - ((File) b).lastModified();

            if (result > 0) {
                return 1;
            } else {
                if (result == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Gives null when the path is not a directory. Otherwise entries are sorted ascending by
     * modification time, so index 0 is the oldest and the last entry is the newest.
     */
    public static File[] listFilesSorted(String dir) {
        File[] files;
        File f = new File(dir);
        if (!f.isDirectory()) {
            return null;
        }
        files = f.listFiles();
        Arrays.sort(files, new LastModifiedComparator());
        return files;
    }

    /**
     * Adds up file lengths, going into subdirectories. A path that is missing or is a plain file
     * gives 0, not its own length. For example, a directory holding a 100-byte file and a
     * subdirectory with a 50-byte file gives 150.
     */
    public static long getDirectorySize(String path) {
        long total = 0;
        File file = new File(path);
        if (file.isDirectory()) {
            File f[] = file.listFiles();
            for (int j = 0; j < f.length; j++) {
                if (f[j].isDirectory()) {
                    total = total + getDirectorySize(f[j].getPath());
                } else {
                    total = total + f[j].length();
                }
            }
            return total;
        } else {
            return total;
        }

    }

    /**
     * Creates the directory if it is missing, so StatFs has a real path to query. Block size and
     * block count are held in longs before they are multiplied, so 4096 × 1,000,000 does not
     * overflow int.
     */
    public static synchronized long getAvailableSpace(String dir) {
        long available = -1L;
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSize();

        long availableBlocks = stat.getAvailableBlocks();
        available = blockSize * availableBlocks;
        return available;
    }

    /**
     * Prefers the app-specific external files directory when external storage is mounted or can't
     * be removed. Otherwise, or when that directory is null, it falls back to the app's data
     * directory. It gives null for a null Context.
     */
    public static File getStorageDir(Context context) {
        if (context == null) {
            return null;
        }

        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Non-removable storage is used even when not reported as mounted
            mExternalStorageAvailable = !Environment.isExternalStorageRemovable();
        }

        String dir = null;
        if (mExternalStorageAvailable) {
            File sdkDir = context.getExternalFilesDir(null);
            if (sdkDir != null) {
                dir = sdkDir.getPath();
            }
        }
        if (dir == null) {
            dir = context.getApplicationInfo().dataDir;
        }
        if (dir == null) {
            return null;
        }
        return new File(dir);
    }

    /**
     * Every effect this instance creates attaches to this session id.
     */
    public AudioEffector(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    /**
     * Leaves the effect unchanged in three cases: the device reports no support, an echo canceller
     * is already held, or create returns null. It returns this so calls can be chained, e.g.
     * enableAec().enableAns().
     */
    public AudioEffector enableAec() {
        if (!AcousticEchoCanceler.isAvailable()) {
            Log.e("AudioEffector", "enableAEC isAvailable false");
            return this;
        }

        if (aec != null) {
            Log.e("AudioEffector", "Already enable AEC !");
            return this;
        }
        aec = AcousticEchoCanceler.create(audioSessionId);
        if (aec == null) {
            return this;
        }

        Log.i("AudioEffector", "enableAEC " + audioSessionId);
        aec.setEnabled(true);
        // Logs the descriptor to record which implementation the device supplied.
        AudioEffect.Descriptor descriptor = aec.getDescriptor();
        Log.i("AudioEffector", "AcousticEchoCanceler" +
                " name: " + descriptor.name +
                ", implementor: " + descriptor.implementor +
                ", uuid: " + descriptor.uuid);
        return this;
    }

    /**
     * Disables the effect and then releases it, then clears the field so a later enableAec can
     * create a new one.
     */
    public AudioEffector disableAec() {
        if (aec != null) {
            aec.setEnabled(false);
            aec.release();
            aec = null;
        }
        return this;
    }

    /**
     * Same steps as enableAec, for the noise suppressor.
     */
    public AudioEffector enableAns() {
        if (!NoiseSuppressor.isAvailable()) {
            Log.e("AudioEffector", "enableANS isAvailable false");
            return this;
        }

        if (ans != null) {
            Log.e("AudioEffector", "Already enable ANS !");
            return this;
        }
        ans = NoiseSuppressor.create(audioSessionId);
        if (ans == null) {
            return this;
        }

        Log.i("AudioEffector", "enableANS " + audioSessionId);
        ans.setEnabled(true);
        AudioEffect.Descriptor descriptor = ans.getDescriptor();
        Log.i("AudioEffector", "NoiseSuppressor" +
                " name: " + descriptor.name +
                ", implementor: " + descriptor.implementor +
                ", uuid: " + descriptor.uuid);
        return this;
    }

    public AudioEffector disableAns() {
        if (ans != null) {
            ans.setEnabled(false);
            ans.release();
            ans = null;
        }
        return this;
    }

    /**
     * Same steps as enableAec, for automatic gain control.
     */
    public AudioEffector enableAgc() {
        if (!AutomaticGainControl.isAvailable()) {
            Log.e("AudioEffector", "enableAGC isAvailable false");
            return this;
        }
        if (agc != null) {
            Log.e("AudioEffector", "Already enable AGC !");
            return this;
        }
        agc = AutomaticGainControl.create(audioSessionId);
        if (agc == null) {
            return this;
        }

        Log.i("AudioEffector", "enableAGC " + audioSessionId);
        agc.setEnabled(true);
        AudioEffect.Descriptor descriptor = agc.getDescriptor();
        Log.i("AudioEffector", "AutomaticGainControl" +
                " name: " + descriptor.name +
                ", implementor: " + descriptor.implementor +
                ", uuid: " + descriptor.uuid);
        return this;
    }

    public AudioEffector disableAgc() {
        if (agc != null) {
            agc.setEnabled(false);
            agc.release();
            agc = null;
        }
        return this;
    }
}
