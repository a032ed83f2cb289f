/*
 * Cuts one speech segment out of a stream of 16-bit blocks. Each process call feeds the block to a
 * SpectralDetector, which updates the shared DetectionState, and then copies audio into a fixed
 * linear buffer depending on that state. Before speech starts nothing is copied, and once three
 * seconds of such audio have accumulated the session ends with forceEnd. After speech starts, the
 * detector's pre-speech history goes in first, followed by each block while speaking or pausing
 * briefly. readSegment hands out buffered samples in whole chunks and zero-pads the last read
 * after the end.
 */
package com.evrovan.speech.utils;

import android.os.Build;
import android.text.TextUtils;

public class SpeechSegmenter{
    /**
     * Shared by reference with the detector, which sets started, inSpeech, justStarted and
     * pauseSeconds; process sets ended, forceEnd and silenceSeconds.
     */
    public class DetectionState{
        public boolean ended;
        public boolean started;
        public boolean inSpeech;
        public boolean justStarted;
        public boolean forceEnd;
        public double silenceSeconds;
        public double pauseSeconds;
        public DetectionState(){
            ended = false;
            started = false;
            inSpeech = false;
            justStarted = false;
            forceEnd = false;
            silenceSeconds = 0;
            pauseSeconds = 0;
        }
    }

    public DetectionState state;
    private short[] buffer;
    private SpectralDetector detector;
    private int readPos;
    private int writePos;
    private boolean endReached;
    private int frameCounter;
    private int sampleRate;
    private int bufferSize;
    private boolean allowSplit;
    /**
     * Static, so the raised value set for one device model in the constructor stays in force for
     * every later instance.
     */
    private static float threshold = 40.0f;
    public SpeechSegmenter(int samplelength, int samplerate, int outputframesize,
                           int framestep, int buffersize, int bufferbackup, double noiserange,
                           double noisemindecay, double noisedecayfactor,
                           double specsnrsmooth, double noisesnrthresh,
                           double voicesnrthresh, double voicedensitythresh,
                           double tonedensitythresh, int fftsize, int spreadsize,
                           int bufferseconds, boolean allowsplit){
        sampleRate = samplerate;
        bufferSize = buffersize;
        allowSplit = allowsplit;
        state = new DetectionState();
        if(TextUtils.equals(Build.MODEL,"Nexus 4"))
            threshold = 55.0f;
        detector = new SpectralDetector(samplerate, outputframesize, framestep, buffersize, buffersize + bufferbackup,
                noiserange, noisemindecay, noisedecayfactor, specsnrsmooth, noisesnrthresh, voicesnrthresh,
                voicedensitythresh, tonedensitythresh, fftsize, spreadsize, this, 20, threshold);
        // For example, samplelength 16, samplerate 16000 and bufferseconds 10 give 160000 samples.
        buffer = new short[(samplelength * sampleRate / 8 * bufferseconds) >> 1];
        readPos = 0;
        writePos = 0;
        endReached = false;
        frameCounter = 0;
    }
    private void drainSilence(){
        writePos += detector.readProcessed(buffer, writePos);
    }

    private void drainSpeech(){
        writePos += detector.readOutput(buffer, writePos);
    }

    public DetectionState process(short[] audio, int length){
        // frameCounter is 1 on the first call, so the detector's warm-up only covers the first
        // block.
        detector.feed(audio, length, ++frameCounter);
        if(state.started){
            if(state.inSpeech){
                if(state.justStarted){
                    // History goes in before the current block, and only on the block where speech
                    // began.
                    drainSilence();
                }
                drainSpeech();
            }
            else if (state.pauseSeconds < 1.17){
                drainSpeech();
            }
            else{
                // Without allowSplit a long pause neither ends the segment nor appends audio.
                if(allowSplit){
                    endReached = true;
                    state.ended = true;
                    drainSpeech();
                }
            }
        }
        else{
            // The check comes before the increment, so ended is set on the first call after the
            // total reaches 3.
            if(state.silenceSeconds < 3){
                // With sampleRate 16000, each 3200-sample block adds 0.2.
                state.silenceSeconds = state.silenceSeconds + 1.0 * length / sampleRate;
            }
            else{
                endReached = true;
                state.ended = true;
                state.forceEnd = true;
            }
        }
        return state;
    }

    public short[] readSegment(int chunkSize){
        if(!state.started || chunkSize <= 0){
            return null;
        }
        int remaining = writePos - readPos;
        if(remaining < 0 ){
            return null;
        }
        if(!endReached){
            // Before the end only whole chunks are released; with chunkSize 320 and 1000 unread
            // samples, 960 are returned.
            remaining = remaining - (remaining % chunkSize);
        }
        if(remaining <= 0){
            return null;
        }
        if(readPos + remaining >= buffer.length){
            remaining = buffer.length - readPos;
        }
        // round the segment length up to a whole number of chunks
        int paddingSize = remaining % chunkSize;
        if(paddingSize == 0){
            paddingSize = remaining;
        }
        else{
            paddingSize = chunkSize + remaining - paddingSize;
        }
        short[] chunk = new short[paddingSize];
        int j = 0;
        for(; j<remaining; j++){
            chunk[j] = buffer[readPos + j];
        }
        for(;j< paddingSize; j++){
            chunk[j] = 0;
        }
        readPos += remaining;
        return chunk;
    }
}
