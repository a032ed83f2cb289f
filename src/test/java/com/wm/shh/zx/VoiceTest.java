/*
 * Records through PlatformHelper's voice calls from a scripted microphone, checks the size and
 * duration of the encoded message, checks that a cancelled recording leaves no buffer, then plays
 * the message back and checks that the decoded audio is loud. The microphone is ShadowAudioRecord
 * fed from a shared block counter, and playback is captured by an AudioTrack data listener.
 * Recording and playing run on worker threads found by name, which the test joins before reading
 * any result.
 */
package com.wm.shh.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.wanmei.zhuxian.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    // Waits for the named worker to end.
    private static void join(String name) throws InterruptedException {
        // Joins every live thread with that name, for up to 20 s each; if none is running, the
        // method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name)) thread.join(20000);
    }

    @Test public void recordsTheSpokenPartAsSpeexAndPlaysItBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AtomicInteger blocks = new AtomicInteger();
        // 1 s of silence, 1 s of a 440 Hz voice, then silence, in 0.2 s blocks.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read call is one 0.2 s block. The counter is shared so the test can count
                // the reads and reset them for the second recording.
                int block = blocks.getAndIncrement();
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (block >= 5 && block < 10 ? 8000 * Math.sin(2 * Math.PI * 440 * i / 16000) : 0);
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.write(audio, 0, audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // The recording worker ends by itself once the segment ends, so the join returns
            // before stop is called.
            PlatformHelper._sgStartRecording();
            join("jade-voice-record");
            PlatformHelper._sgStopRecording();
            byte[] message = PlatformHelper._sgGetAudioBuffer();
            // 17 reads are 5 silent blocks, 5 voiced blocks and the 7 silent blocks that end the
            // segment.
            assertEquals(17, blocks.get());
            // The expected length gives 9800 / 2.8 = 3500 bytes of encoded message per second.
            assertEquals(9800, message.length);
            assertEquals(9800, PlatformHelper._sgGetAudioBufferLength());
            // 0.4 s of history, the 1 s spoken, and the 1.4 s of silence that ends it.
            assertEquals(2.8, PlatformHelper._sgGetSpeexDuration(message.length), 1e-9);

            // The counter is reset so the second recording hears the same script from its start.
            blocks.set(0);
            PlatformHelper._sgStartRecording();
            join("jade-voice-record");
            // Cancelling after the worker has ended still drops the message, so the buffer length
            // reads 0.
            PlatformHelper._sgCancleRecording();
            assertEquals(0, PlatformHelper._sgGetAudioBufferLength());

            PlatformHelper._sgPlayAudioBuffer(message);
            join("jade-voice-play");
            byte[] pcm = played.toByteArray();
            // The expected length treats the message as 9800 / 70 = 140 frames, each decoded to
            // 640 bytes, which is 320 16-bit samples or 20 ms at 16 kHz; 140 frames are the 2.8 s
            // recorded.
            assertEquals(9800 / 70 * 640, pcm.length);
            int loud = 0;
            // The bytes are rebuilt as little-endian 16-bit samples; the low byte is masked so
            // that its sign does not spread into the high byte.
            for (int i = 0; i < pcm.length; i += 2) loud = Math.max(loud, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
            // The recorded tone had amplitude 8000, so a peak above 4000 shows that the voice
            // survived encoding and decoding.
            assertTrue("decoded voice " + loud, loud > 4000);
        } finally {
            // The shadow source and listener are static, so they are cleared here even when an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
            ShadowAudioRecord.clearSource();
            game.destroy();
        }
    }
}
