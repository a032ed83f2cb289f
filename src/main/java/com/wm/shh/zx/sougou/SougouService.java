package com.wm.shh.zx.sougou;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.evrovan.speech.utils.SpeechSegmenter;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Records the game's voice messages, keeps only the speech SpeechSegmenter cuts out of them,
 * stores it as wideband Speex and plays received messages back.
 */
public class SougouService {
    private static final String TAG = "JadeVoice";

    static final int RATE = 16000;
    // The segmenter counts time in blocks of 3200 samples, 0.2 s each.
    static final int BLOCK = 3200;
    // One 20 ms Speex frame, also the chunk size asked of the segmenter.
    static final int FRAME = 320;
    // The segmenter holds at most this much sound.
    static final int SECONDS = 5;
    // Wideband mode at quality 8 codes every frame in 556 bits, padded to 70 bytes.
    static final int MODE = 1;
    static final int QUALITY = 8;
    static final int FRAME_BYTES = 70;

    private static Recording recording;
    private static byte[] message = new byte[0];

    /**
     * Created once by PlatformHelper.init. Recording and playback need nothing from the activity.
     */
    public SougouService(Activity activity) {
    }

    public static synchronized void StartRecording() {
        recording = new Recording();
        recording.thread.setDaemon(true);
        recording.thread.start();
    }

    public static synchronized void StopRecording() {
        Recording done = finish();
        message = done == null ? new byte[0] : encode(done.speech, done.length);
    }

    public static synchronized void CancleRecording() {
        finish();
        message = new byte[0];
    }

    public static synchronized int GetAudioBufferLength() {
        return message.length;
    }

    public static synchronized byte[] GetAudioBuffer() {
        return message;
    }

    /**
     * Playing time in seconds of length bytes of a message, counted in whole frames.
     */
    public static double GetSpeexDuration(int length) {
        return length / FRAME_BYTES * FRAME / (double) RATE;
    }

    public static void PlayAudioBuffer(final byte[] aBuffer) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] pcm = decode(aBuffer);
                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
                    try {
                        track.write(pcm, 0, pcm.length);
                        track.play();
                        // A static track plays on by itself, so it is released once it has had
                        // time to play to the end.
                        Thread.sleep(pcm.length * 1000L / (RATE * 2));
                    } finally {
                        track.release();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "play failed", e);
                }
            }
        }, "jade-voice-play");
        thread.setDaemon(true);
        thread.start();
    }

    // Ends the recording under way, if there is one, and returns it.
    private static Recording finish() {
        Recording done = recording;
        recording = null;
        if (done != null) {
            done.stopped = true;
            try {
                done.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done;
    }

    // length is a whole number of frames, as readSegment pads its chunks to whole chunks.
    private static byte[] encode(short[] pcm, int length) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(MODE, QUALITY, RATE, 1);
        byte[] speex = new byte[length / FRAME * FRAME_BYTES];
        for (int i = 0; i < length / FRAME; i++) {
            encoder.processData(pcm, i * FRAME, FRAME);
            encoder.getProcessedData(speex, i * FRAME_BYTES);
        }
        return speex;
    }

    // Gives little-endian 16-bit samples, the byte order AudioTrack expects.
    private static byte[] decode(byte[] speex) throws StreamCorruptedException {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(MODE, RATE, 1, true);
        byte[] pcm = new byte[speex.length / FRAME_BYTES * FRAME * 2];
        for (int i = 0; i < speex.length / FRAME_BYTES; i++) {
            decoder.processData(speex, i * FRAME_BYTES, FRAME_BYTES);
            decoder.getProcessedData(pcm, i * FRAME * 2);
        }
        return pcm;
    }

    /**
     * One recording. Its thread reads the microphone until the segmenter ends the speech, the
     * recording is stopped or SECONDS have been read.
     */
    private static final class Recording implements Runnable {
        final Thread thread = new Thread(this, "jade-voice-record");
        final short[] speech = new short[SECONDS * RATE];
        int length;
        volatile boolean stopped;

        @Override
        public void run() {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(BLOCK * 4, AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            // 16-bit samples; 25 ms windows every 10 ms into a 512-point FFT; the two blocks before
            // onset as history; noise smoothing 0.7 with minimum tracking 0.998 and 0.96; ratio
            // smoothing 0.8 and a ratio of 3 in every band; spectra spread over 2 bins each side;
            // SECONDS of buffer; and an end of its own once speech stops.
            SpeechSegmenter segmenter = new SpeechSegmenter(16, RATE, 400, 160, BLOCK, BLOCK, 0.7, 0.998,
                    0.96, 0.8, 3, 3, 3, 3, 512, 2, SECONDS, true);
            short[] block = new short[BLOCK];
            try {
                record.startRecording();
                // All the segmenter keeps was read here, so reading no more than SECONDS never
                // overruns its buffer, or speech.
                for (int n = 0; n < SECONDS * RATE / BLOCK && !stopped; n++) {
                    int read = record.read(block, 0, BLOCK);
                    if (read <= 0)
                        break;
                    boolean ended = segmenter.process(block, read).ended;
                    for (short[] chunk; (chunk = segmenter.readSegment(FRAME)) != null; length += chunk.length)
                        System.arraycopy(chunk, 0, speech, length, chunk.length);
                    if (ended)
                        break;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "recording failed", e);
            } finally {
                record.release();
            }
        }
    }
}
