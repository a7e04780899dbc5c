/*
 * Captures mono 16-bit PCM from the microphone with AudioRecord and passes it downstream in
 * 2048-byte pooled frames. start opens and starts the record under recordLock. Only if that works
 * does it launch one reader thread under threadLock and then call the base start. The thread fills
 * the shared read buffer over as many reads as needed and copies it into a new frame each time it
 * is full. stop clears running, interrupts and joins the thread, then stops and releases the
 * record and switches off any effects; failures surface as ProgressEvents 3371 and 3372.
 */
package com.pridelix.StreamPusher.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import com.pridelix.StreamPusher.PushManager;
import com.pridelix.StreamPusher.VideoProcessor;
import com.pridelix.StreamPusher.pool.Frame;
import com.pridelix.StreamPusher.pool.PooledFrame;
import com.pridelix.StreamPusher.event.Event;
import com.pridelix.StreamPusher.event.ProgressEvent;
import com.pridelix.StreamPusher.utils.ALog;
import com.pridelix.StreamPusher.utils.AudioEffector;

public final class AudioSource extends VideoProcessor {
    /**
     * Read buffer of bufferSize bytes, reused by every read; listeners get a copy, so the next
     * read may overwrite it.
     */
    private byte[] buffer;
    private int bufferSize;
    private AudioRecord audioRecord;
    private AudioEffector effect;
    private final Object recordLock;
    private AudioConfig config;
    /**
     * Number of bytes of buffer the current partial block already holds; it returns to 0 each time
     * a full block is emitted.
     */
    private int readOffset;
    private final Object threadLock;
    private Thread thread;
    /**
     * Checked by the reader thread on every pass; volatile, so the false set by stop is seen
     * without a lock.
     */
    private volatile boolean running;
    private boolean started;

    public AudioSource(AudioConfig config) {
        this.audioRecord = null;
        this.effect = null;
        this.config = null;
        this.readOffset = 0;
        this.bufferSize = 2048;
        this.buffer = null;
        this.recordLock = new Object();
        this.threadLock = new Object();
        this.thread = null;
        this.running = false;
        this.started = false;
        this.config = config;
    }

    @Override
    public final void start() {
        ALog.d("AudioSource", "start ...");
        // On failure, neither the thread nor the base start runs.
        if (!openRecord()) {
            ALog.e("AudioSource", "create AudioRecord Failed,no need to start AudioSource thread.");
            return;
        }
        ALog.d("AudioSource", "start ..." + this);

        synchronized (this.threadLock) {
            // A second start while the thread exists returns here, after openRecord has found the
            // record already open.
            if (this.thread != null) {
                return;
            }
            this.running = true;
            this.thread = new Thread("AudioSource") {
                public final void run() {
                    Process.setThreadPriority(-1);
                    while (AudioSource.this.running) {
                        // Without a record the thread polls every 10 ms; an interrupt just returns
                        // to the running check.
                        if (AudioSource.this.audioRecord == null) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                                continue;
                            }
                        } else {
                            // Asks only for the bytes still missing from the current block: with
                            // readOffset at 1500, at most 548.
                            int numRead = AudioSource.this.audioRecord.read(AudioSource.this.buffer, AudioSource.this.readOffset, AudioSource.this.bufferSize - AudioSource.this.readOffset);
                            // A negative count is an error code (e.g. -3 ERROR_INVALID_OPERATION,
                            // -2 ERROR_BAD_VALUE, -6 ERROR_DEAD_OBJECT, -1 ERROR); a sticky event is
                            // posted with a 5 s delay.
                            if (numRead < 0) {
                                ALog.e("AudioSource", "An error occured with the AudioRecord API !");
                                ProgressEvent pe = ProgressEvent.create(3371);
                                pe.description = "Mic launch failed";
                                pe.delayBy(5000L).postSticky();
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException ex) {
                                    continue;
                                }
                            } else if (numRead == 0) {
                                // A zero-byte read posts a sticky event delayed by 20 s and loops
                                // again without sleeping.
                                ProgressEvent pe = ProgressEvent.create(3371);
                                pe.description = "Mic may be using by other app";
                                pe.delayBy(20000L).postSticky();
                            } else {

                                AudioSource.this.readOffset += numRead;
                                // Only a full 2048 bytes becomes a frame, with pooled capacity
                                // 3072 and limit 2048 set by write. Without a listener the block
                                // is discarded.
                                if (AudioSource.this.readOffset >= AudioSource.this.bufferSize) {
                                    AudioSource.this.readOffset = 0;
                                    if (AudioSource.this.listener != null) {
                                        Frame frame = PooledFrame.obtainPooled(AudioSource.this.bufferSize);
                                        frame.write(AudioSource.this.buffer);
                                        AudioSource.this.listener.onFrame(frame);
                                    }
                                }
                            }
                        }
                    }
                    ALog.d("AudioSource", "exiting ..." + this);
                }
            };

            this.thread.start();
        }
        ALog.d("AudioSource", "start done " + this);
        // 调用VideoProcessor的start方法
        super.start();
        return;

    }

    @Override
    public final void stop() {
        // The base stop runs first, before the reader thread is ended.
        super.stop();
        ALog.d("AudioSource", "stop ... " + this);

        synchronized (this.threadLock) {
            if (this.thread != null) {
                // running is cleared before the interrupt, so a thread woken from sleep leaves the
                // loop. The record is stopped and released only after this join returns.
                this.running = false;
                this.thread.interrupt();
                try {
                    this.thread.join();
                } catch (InterruptedException ex) {
                }
                this.thread = null;
            }
        }
        ALog.d("AudioSource", "stop done " + this);

        synchronized (this.recordLock) {
            if (this.audioRecord != null) {
                // stop is called only while recording.
                if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    this.audioRecord.stop();
                }
                // Release happens whether or not the record was recording, and the null lets the
                // next openRecord build a new record.
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.effect != null) {
                // The effects attached in openRecord are switched off and dropped.
                this.effect.disableAec().disableAns().disableAgc();
                this.effect = null;
            }
            return;
        }
    }

    private boolean openRecord() {
        synchronized (this.recordLock) {
            // Already open: report success without rebuilding, so repeated starts reuse the
            // record.
            if (this.audioRecord != null) {
                return true;
            }

            // Without RECORD_AUDIO, event 3372 is posted at once and no record is created.
            int permissionCheck = PermissionChecker.checkCallingOrSelfPermission(PushManager.appContext, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ALog.e("AudioSource", "Without permission to open mic !");

                ProgressEvent permissionEvent = ProgressEvent.create(3372);
                permissionEvent.description = "Without permission to open mic !";
                permissionEvent.post();
                return false;
            }

            // This local, twice the minimum, sizes AudioRecord's internal buffer. The bufferSize
            // field (2048) sizes the read buffer.
            int bufferSize = 2 * AudioRecord.getMinBufferSize(this.config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            this.buffer = new byte[this.bufferSize];
            try {
                ALog.d("AudioSource", "sample_rate: " + this.config.sampleRate);
                // The record source comes from getState(). On API 16 and up, isEnabled() switches
                // it to VOICE_COMMUNICATION and later enables the Aec, Ans and Agc effects.
                int micSource = getState();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isEnabled()) {
                    micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                }
                this.audioRecord = new AudioRecord(micSource, this.config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // Unless initialized, the record is released and event 3372 is posted.
                if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    this.audioRecord.release();
                    this.audioRecord = null;
                    ProgressEvent permissionEvent = ProgressEvent.create(3372);
                    permissionEvent.description = "Mic authority error";
                    permissionEvent.post();
                    return false;
                }
            } catch (Exception ex) {
                // A constructor exception is reported as a sticky 3372 event delayed by 5 s,
                // unlike the immediate event used for a bad state.
                ALog.e("AudioSource", "Exception: ", ex);
                this.audioRecord = null;
                ProgressEvent pe = ProgressEvent.create(3372);
                pe.description = "Mic launch failed";
                pe.delayBy(5000L).postSticky();
                return false;
            }

            // Recording starts while recordLock is held, before the reader thread exists.
            this.audioRecord.startRecording();
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (isEnabled())) {
                // The effects attach to this record's audio session id.
                this.effect = new AudioEffector(this.audioRecord.getAudioSessionId());
                this.effect.enableAec().enableAns().enableAgc();
            }

            return true;
        }
    }


}
