/*
 * Plays live capture-input audio straight back out: an AudioRecord reads 16-bit stereo PCM at
 * 44100 Hz, and a background thread writes each chunk into a streaming AudioTrack. The constructor
 * builds both objects. start begins recording and playback and spawns the reader thread, stop
 * clears isRecording so that thread leaves its loop, and release frees both objects. isRecording
 * is volatile because the caller's thread and the reader thread share it.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.util.Collections;
import java.util.HashSet;

public class CameraAudioCapture {
    public final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    public volatile boolean isRecording = false;
    public AudioRecord audioRecord;
    public AudioTrack audioTrack;
    /**
     * Used as the AudioRecord source instead of CAMCORDER on models listed in tryRealtekModels.
     */
    public final static int HDMIRX = 9;
    /**
     * Holds exact, case-sensitive matches against Build.MODEL, checked by isRealtekModel.
     */
    public final static HashSet<String> tryRealtekModels = new HashSet<>(Collections.singletonList("Realtek Kylin 32-bit OTT"));
    public final static HashSet<String> tryRKModels = new HashSet<>(Collections.singletonList("rk3288"));

    public CameraAudioCapture() {
        initAudio();
    }

    public final void initAudio() {
        int audioSource = isRealtekModel() ? HDMIRX : MediaRecorder.AudioSource.CAMCORDER;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int sampleRate = 44100;
        // The same minimum buffer size sizes both the record buffer and the playback buffer.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build();
            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(bufferSize)
                    .build();
            AudioFormat trackFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build();
            audioTrack = new AudioTrack.Builder()
                    .setAudioFormat(trackFormat)
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception ex) {
            log.trace("initAudio error: " + ex);
        }
    }

    public void start() {
        // The state and flag checks stop a second call from spawning another reader thread.
        if (audioRecord != null && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && !isRecording) {
            try {
                audioRecord.startRecording();
            } catch (Exception ex) {
                log.trace("startRecording error: " + ex);
            }

            if (audioTrack != null) {
                audioTrack.play();
            }

            isRecording = true;
            startPullingData();
        }
    }

    public void stop() {
        log.trace("stop");
        try {
            // Clearing the flag first lets the reader thread leave its loop after its current
            // read.
            isRecording = false;
            if (audioRecord != null) {
                audioRecord.stop();
            }

            if (audioTrack != null) {
                // flush discards data not yet played, so the track stops at once instead of
                // playing out the queued buffer.
                audioTrack.flush();
                audioTrack.stop();
            }
        } catch (Exception ex) {
            log.trace("stop error: " + ex);
        }
    }

    public void release() {
        log.trace("release");
        try {
            if (audioRecord != null) {
                audioRecord.release();
            }

            if (audioTrack != null) {
                audioTrack.release();
                // Only the track is nulled, so playAudio skips writes once the track is released.
                audioTrack = null;
            }
        } catch (Exception ex) {
            log.trace("release error: " + ex);
        }
    }

    public final void playAudio(final byte[] data, final int size) {
        try {
            // A track left paused or stopped is restarted before each write.
            checkPlayerState();
            if (audioTrack != null) {
                // Non-blocking: when the track buffer is full, the rest of the chunk is dropped
                // rather than stalling the reader thread.
                audioTrack.write(data, 0, size, AudioTrack.WRITE_NON_BLOCKING);
            }
        } catch (Exception ex) {
            log.trace("playAudio error: " + ex);
        }
    }

    public final void checkPlayerState() {
        if (audioTrack != null) {
            try {
                int playerState = audioTrack.getPlayState();
                switch (playerState) {
                    case AudioTrack.PLAYSTATE_PLAYING:
                        return;
                    case AudioTrack.PLAYSTATE_PAUSED:
                    case AudioTrack.PLAYSTATE_STOPPED:
                        audioTrack.play();
                        break;
                }
            } catch (IllegalStateException ex) {
                log.trace("CheckPlayerState error: " + ex);
            }
        }
    }

    public final void startPullingData() {
        new Thread() {
            public void run() {
                // 256 bytes hold 64 stereo 16-bit frames, about 1.45 ms of audio at 44100 Hz.
                byte[] buffer = new byte[256];
                // Starting at 1 enters the loop; a read of 0 or an error code ends it.
                int len = 1;
                while (isRecording && len > 0) {
                    len = audioRecord.read(buffer, 0, buffer.length);
                    if (len > 0)
                        playAudio(buffer, len);
                }

                // Only negative error codes are logged; a zero-length read ends the thread
                // silently.
                if (len < 0) {
                    log.error("audioRecord read error. error code: " + len);
                }
            }
        }.start();
    }

    public final boolean isRealtekModel() {
        return tryRealtekModels.contains(Build.MODEL);
    }
}
