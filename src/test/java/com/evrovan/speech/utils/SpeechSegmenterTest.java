package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechSegmenterTest {
    // As SougouService builds it: 16 kHz, 3200-sample blocks of 0.2 s, a 512-point FFT, 5 s of buffer.
    private final SpeechSegmenter segmenter = new SpeechSegmenter(16, 16000, 400, 160, 3200, 3200,
            0.7, 0.998, 0.96, 0.8, 3, 3, 3, 3, 512, 2, 5, true);
    private final short[] silence = new short[3200];

    private static short[] tones(short[] base, double from, int count, int amplitude) {
        short[] block = base.clone();
        for (int i = 0; i < block.length; i++)
            for (int k = 0; k < count; k++)
                block[i] += (short) (amplitude * Math.sin(2 * Math.PI * (from + 31.25 * k) * i / 16000 + k * k));
        return block;
    }

    @Test public void silenceAloneEndsAfterThreeSecondsWithNothingKept() {
        for (int n = 1; n < 16; n++) assertFalse(segmenter.process(silence, 3200).ended);
        SpeechSegmenter.DetectionState state = segmenter.process(silence, 3200);
        assertTrue(state.ended && state.forceEnd);
        assertNull(segmenter.readSegment(320));
    }

    @Test public void segmentKeepsHistoryBridgesPausesAndPadsTheLastChunk() {
        short[] speech = tones(silence, 440, 1, 8000);
        int read = 0, n = 0;
        for (; n < 5; n++) segmenter.process(silence, 3200);
        segmenter.process(speech, 3200);
        // Two blocks of history before the onset block: 9600 samples, of which whole 700s are handed out.
        assertEquals(9100, segmenter.readSegment(700).length);
        read += 9100;
        for (n = 6; !segmenter.state.ended; n++) {
            // speech, a 1 s pause, speech again, then silence until the segmenter ends it
            boolean ended = segmenter.process(n < 10 || n >= 15 && n < 20 ? speech : silence, 3200).ended;
            assertTrue("one segment across the pause", ended == (n == 26));
            for (short[] chunk; (chunk = segmenter.readSegment(700)) != null; read += chunk.length) ;
        }
        // 2 blocks of history and 22 fed are 76800 samples; only the end pads them to 110 chunks.
        assertEquals(77000, read);
        assertFalse(segmenter.state.forceEnd);
    }

    @Test public void upperBandAloneCountsAsSpeech() {
        // A steady click train as background, then 20 tones from 6.5 kHz: a third of the top band's
        // bins, a sixth of the two upper bands together.
        short[] background = new short[3200];
        for (int i = 0; i < background.length; i += 160) background[i] = 8000;
        for (int n = 0; n < 5; n++) assertFalse(segmenter.process(background, 3200).started);
        assertTrue(segmenter.process(tones(background, 6500, 20, 900), 3200).started);
    }
}
