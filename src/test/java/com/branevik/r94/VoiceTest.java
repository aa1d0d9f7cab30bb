/*
 * Tests voice chat: capture, coding of microphone frames, and mixing of heard frames through the
 * engine's natives. Before each test the game view class is loaded for the native library, and the
 * fake microphone is fed a loud rising ramp. The game view must ask for the microphone and start
 * voice once it is granted and the engine runs. Captured frames are coded one byte per sample with
 * increasing sequence numbers until muted. A restart must leave one capture thread and one
 * playback thread, and a forgotten speaker drops out of the native mix.
 */
package com.branevik.r94;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The game view loads the engine library that holds Voice's natives; the microphone hears a loud ramp. */
    @Before
    public void loadTheEngineAndALoudMicrophone()
    {
        // Touching a static of ActivityGlView loads that class, and with it the engine library
        // that Voice's native methods need.
        ActivityGlView.getSurfaceState();
        // Every read fills its slots with `4096 + 16 * i`, so frames are loud and their values can
        // be worked out.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking)
            {
                for (int i = 0; i < size; i++)
                    audio[offset + i] = (short) (4096 + 16 * i);
                return size;
            }
        });
    }

    /** The game view asks for the microphone; allowed while the engine runs, voice starts, and it stops with the game. */
    @Test
    public void theGameViewRunsVoiceOnceTheMicrophoneIsAllowed() throws Exception
    {
        // Without the RECORD_AUDIO grant, `start` refuses.
        assertFalse(new Voice(mApp, null).start());

        ActivityController<ActivityGlView> controller = ActivityGlViewTest.open().setup();
        ActivityGlView view = controller.get();
        // The game view asks for the microphone as it starts.
        assertEquals(RECORD_AUDIO, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);

        List<String> before = Host.trace();
        ActivityGlViewTest.create(ActivityGlViewTest.holder(view));
        shadowOf(mApp).grantPermissions(RECORD_AUDIO);
        // 4941 is the request code the activity is expected to match in its result handler.
        view.onRequestPermissionsResult(4941, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        final Voice voice = new Voice(mApp, null);
        // `talking` turns true once captured frames are loud.
        Host.waitFor("the loud microphone", voice::talking);
        controller.pause().stop().destroy();

        List<String> told = Host.traceSince(before);
        assertTrue(told.get(0), told.get(0).startsWith("nativeStartGame "));
        // After the game starts, voice must start at 48000 Hz with 480-sample frames, and stop
        // after the game stops.
        assertEquals(Arrays.asList("nativeVoiceStart rate=48000 frame=480", "nativeStopGame", "nativeVoiceStop"), told.subList(1, told.size()));
    }

    /** Loud frames go to the wire coded a byte a sample and numbered; muted, nothing is coded. */
    @Test
    public void capturedFramesAreCodedUntilMuted() throws Exception
    {
        shadowOf(mApp).grantPermissions(RECORD_AUDIO);
        final AtomicInteger count = new AtomicInteger();
        final List<byte[]> frames = new ArrayList<>();
        final int[] numbers = new int[2];
        // The callback keeps only the first two frames and their sequence numbers, but counts
        // every call.
        Voice voice = new Voice(mApp, (sequence, bits, length) ->
        {
            int index = count.getAndIncrement();

            if (index < 2)
            {
                numbers[index] = sequence;
                frames.add(Arrays.copyOf(bits, length));
            }
        });

        assertTrue(voice.start());
        Host.waitFor("two frames", () -> count.get() >= 2);
        assertTrue(voice.talking());
        assertEquals(480, frames.get(0).length);
        // One byte per sample is the sample shifted right by 8: 4096 >> 8 is 16, and the last
        // sample, 11760, gives 45.
        assertEquals(16, frames.get(0)[0]);
        assertEquals((4096 + 16 * 479) >> 8, frames.get(0)[479]);
        // Consecutive frames carry consecutive sequence numbers.
        assertEquals(numbers[0] + 1, numbers[1]);

        assertTrue(voice.toggleMute());
        assertTrue(voice.muted());
        assertFalse(voice.talking());
        // The first pause lets a frame already in flight land; the count must then not move for
        // another 100 ms.
        Thread.sleep(50);
        int muted = count.get();
        Thread.sleep(100);
        assertEquals(muted, count.get());

        assertFalse(voice.toggleMute());
        assertFalse(voice.muted());
        voice.stop();
    }

    /** Started again right after a stop, voice runs one microphone loop and one speaker loop, not two of each. */
    @Test
    public void aRestartLeavesOneLoopOfEach() throws Exception
    {
        shadowOf(mApp).grantPermissions(RECORD_AUDIO);
        Voice voice = new Voice(mApp, null);

        assertTrue(voice.start());
        voice.stop();
        assertTrue(voice.start());
        // Threads are counted by name, and a stop followed at once by a start must not leave the
        // old pair alive.
        Host.waitFor("one loop of each", () -> loops("r94-voice-in") == 1 && loops("r94-voice-out") == 1);
        voice.stop();
    }

    private static long loops(String name)
    {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive() && name.equals(thread.getName())).count();
    }

    /** What is heard is summed by the native mix once; a forgotten speaker is left out. */
    @Test
    public void framesHeardAreMixedUntilTheSpeakerIsForgotten() throws Exception
    {
        // `nativeVoiceMix` is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method mix = Voice.class.getDeclaredMethod("nativeVoiceMix", short[].class, int.class);
        mix.setAccessible(true);
        Voice voice = new Voice(mApp, null);
        byte[] quiet = new byte[480];
        byte[] loud = new byte[480];
        Arrays.fill(quiet, (byte) 10);
        Arrays.fill(loud, (byte) 20);
        short[] pcm = new short[480];
        short[] expected = new short[480];

        voice.heard(7, 1, 0, quiet, 480);
        voice.heard(8, 1, 0, loud, 480);
        assertEquals(480, mix.invoke(null, pcm, 480));
        // Both speakers' bytes are summed and scaled back by 256: (10 + 20) × 256 = 7680 per
        // sample.
        Arrays.fill(expected, (short) (30 * 256));
        assertArrayEquals(expected, pcm);
        // Frames are mixed once; a second mix finds nothing and returns 0.
        assertEquals(0, mix.invoke(null, pcm, 480));

        voice.heard(7, 2, 0, quiet, 480);
        voice.heard(8, 2, 0, loud, 480);
        // After speaker 7 is forgotten only speaker 8 is mixed, so each sample is 20 × 256 = 5120.
        voice.forget(7);
        assertEquals(480, mix.invoke(null, pcm, 480));
        Arrays.fill(expected, (short) (20 * 256));
        assertArrayEquals(expected, pcm);
    }
}
