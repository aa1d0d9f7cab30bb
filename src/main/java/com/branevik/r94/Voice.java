package com.branevik.r94;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

/**
 * Voice chat on this end -- the microphone in, the mixed room out.
 *
 * <p>The native side codes, mixes and keeps the voice state. This class owns the microphone,
 * the speaker, two threads that shuttle frames between them and the native side, and the
 * permission dialog.
 */
public class Voice {

    private static final String TAG = "r94";

    /** Request code for the microphone permission dialog. */
    private static final int PERMISSION_REQUEST = 4941;

    /** Hands one coded frame on to the network. */
    public interface Wire {
        void send(int sequence, byte[] bits, int length);
    }

    private final Context mContext;
    private final Wire mWire;
    /**
     * Volatile because stop() writes it from the caller's thread while both loops read it.
     */
    private volatile boolean mRunning = false;
    private Thread mCapture;
    private Thread mPlayback;

    public Voice(Context context, Wire wire) {
        mContext = context;
        mWire = wire;
    }

    /** Whether the microphone has been allowed. */
    public static boolean allowed(Context context) {
        return context.checkPermission(Manifest.permission.RECORD_AUDIO,
                android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Shows the microphone dialog if the microphone is not allowed yet. */
    public static void ask(Activity activity) {
        // Below M the permission is granted at install time, and requestPermissions does not exist
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allowed(activity)) {
            return;
        }
        activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST);
    }

    /**
     * Starts both threads. A refused microphone is a log line, not a crash.
     *
     * @return true if voice is running.
     */
    public boolean start() {
        // A second start while running does nothing and still reports true.
        if (mRunning) {
            return true;
        }
        if (!allowed(mContext)) {
            Log.w(TAG, "voice: the microphone was not allowed");
            return false;
        }

        // The native side starts before the threads, so their first calls find it ready. mRunning
        // is set before they start, so their loops do not exit at once.
        nativeVoiceStart();
        mRunning = true;

        mCapture = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "r94-voice-in");
        mPlayback = new Thread(new Runnable() {
            @Override
            public void run() {
                playback();
            }
        }, "r94-voice-out");
        mCapture.start();
        mPlayback.start();
        return true;
    }

    /** Hangs up: the loops exit after their current frame. */
    public void stop() {
        // Each loop ends at its next check of mRunning and of its own thread, so a start that
        // follows at once does not keep it going. The threads are not waited for.
        mRunning = false;
        mCapture = null;
        mPlayback = null;
        nativeVoiceStop();
    }

    /** @return whether voice is muted after this press. */
    public boolean toggleMute() {
        // The native side answers 1 for muted.
        return nativeVoiceToggleMute() == 1;
    }

    public boolean muted() {
        return nativeVoiceMuted() == 1;
    }

    public boolean talking() {
        return nativeVoiceTalking() == 1;
    }

    /** Feeds one frame off the wire in for mixing. */
    public void heard(int userId, int sequence, int level, byte[] bits, int length) {
        nativeVoiceIncoming(userId, sequence, level, bits, length);
    }

    /** Drops one speaker's audio (they left). */
    public void forget(int userId) {
        nativeVoiceForget(userId);
    }

    /** Microphone => room. Blocks on AudioRecord reads. */
    private void capture() {
        final int rate = nativeVoiceSampleRate();
        final int frame = nativeVoiceFrameSamples();
        // At least the platform minimum and at least two frames of 16-bit mono. For example, 480
        // samples need 480 x 2 x 2 = 1920 bytes.
        final int bufferBytes = Math.max(
                AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT),
                frame * 4);

        AudioRecord microphone = null;
        try {
            // VOICE_COMMUNICATION turns on the device's echo-cancellation and noise-suppression
            // effects where it has them.
            microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            // A failed open leaves an object in an uninitialized state rather than throwing, so
            // the state must be checked.
            if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "voice: the microphone would not open");
                return;
            }
            microphone.startRecording();

            short[] pcm = new short[frame];
            // A coded frame must fit in as many bytes as the frame has samples. The length is
            // passed so the native side stays within it.
            byte[] bits = new byte[frame];
            // One-element array the native side fills with this frame's sequence number.
            int[] sequence = new int[1];
            while (mRunning && mCapture == Thread.currentThread()) {
                int read = microphone.read(pcm, 0, frame);
                // A short read or a negative error code is dropped, and the loop re-checks
                // mRunning.
                if (read != frame) {
                    continue; // a partial read is not a frame
                }
                int length = nativeVoiceCapture(pcm, read, bits, bits.length, sequence);
                // Zero or negative means nothing was coded for this frame. Without a wire, coded
                // frames are discarded.
                if (length > 0 && mWire != null) {
                    mWire.send(sequence[0], bits, length);
                }
            }
        } catch (Throwable error) {
            // Any failure, including ones thrown from the native side or the wire, ends this
            // thread only.
            Log.e(TAG, "voice: capture stopped", error);
        } finally {
            if (microphone != null) {
                try {
                    // stop() may throw if recording never started, and release() must still run.
                    microphone.stop();
                } catch (Throwable e) {
                    // already dead
                }
                microphone.release();
            }
        }
    }

    /** Room => speaker. */
    private void playback() {
        final int rate = nativeVoiceSampleRate();
        final int frame = nativeVoiceFrameSamples();
        final int bufferBytes = Math.max(
                AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT),
                frame * 4);

        AudioTrack speaker = null;
        try {
            speaker = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    bufferBytes,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            speaker.play();

            short[] pcm = new short[frame];
            // For example, 480 samples at 48000 Hz sleeps 10 ms. Integer division rounds down,
            // possibly to 0.
            long idleSleep = (frame * 1000L) / rate; // a frame's worth of wall time
            while (mRunning && mPlayback == Thread.currentThread()) {
                // Returns how many samples were mixed into pcm. Zero or less means nothing to
                // play.
                int mixed = nativeVoiceMix(pcm, pcm.length);
                if (mixed > 0) {
                    // In stream mode this write blocks until the samples are queued, which paces
                    // the loop at the playback rate.
                    speaker.write(pcm, 0, mixed);
                } else {
                    // An interrupt here throws, is caught below and ends playback.
                    Thread.sleep(idleSleep); // nothing to play; come back at frame rate, not spin
                }
            }
        } catch (Throwable error) {
            Log.e(TAG, "voice: playback stopped", error);
        } finally {
            if (speaker != null) {
                try {
                    speaker.stop();
                } catch (Throwable e) {
                    // already dead
                }
                speaker.release();
            }
        }
    }

    private static native int nativeVoiceStart();

    private static native void nativeVoiceStop();

    private static native int nativeVoiceCapture(short[] pcm, int samples,
                                                 byte[] bits, int bufferLength,
                                                 int[] sequence);

    private static native int nativeVoiceIncoming(int userId, int sequence, int level,
                                                  byte[] bits, int length);

    private static native int nativeVoiceForget(int userId);

    private static native int nativeVoiceMix(short[] pcm, int samples);

    private static native int nativeVoiceMuted();

    private static native int nativeVoiceToggleMute();

    private static native int nativeVoiceTalking();

    private static native int nativeVoiceSampleRate();

    private static native int nativeVoiceFrameSamples();
}
