/*
 * Classifies blocks of 16-bit audio as speech or silence using a per-bin noise tracker over FFT
 * power spectra, and buffers that audio for the owning SpeechSegmenter. feed appends a block after
 * the unprocessed tail of the previous one. processFrames then slides a Hamming window across it,
 * transforms each frame with a radix-2 FFT built from the tables initTables prepares, and smooths
 * the power across neighbouring bins. It also updates noise, minimum and SNR estimates that
 * persist between calls. Each frame counts as speech or silence from its level and from how many
 * bins in four frequency bands pass their thresholds, and feed writes the block's verdict into the
 * owner's shared state. Consumed samples become the block that readOutput returns, and before
 * speech starts the earlier blocks collect in a bounded history that readProcessed returns.
 */
package com.evrovan.speech.utils;

public class SpectralDetector {
    /**
     * Segmenter whose public state feed both reads (to decide whether to keep history) and writes
     * (pause, speech and start flags).
     */
    private SpeechSegmenter owner;
    /**
     * Smoothing weights for the previous value: alphaNoise for the noise estimate, alphaDecay for
     * the minimum tracker and alphaSpectrum for the SNR ratio; decayFactor must not be 1 because
     * the minimum tracker divides by 1 - decayFactor.
     */
    private double alphaNoise;
    private double alphaDecay;
    private double decayFactor;
    private double alphaSpectrum;
    /**
     * SNR thresholds applied in order to the 0-2k, 2k-4k, 4k-6k and upper bands.
     */
    private double thresh1;
    private double thresh2;
    private double thresh3;
    private double thresh4;

    private int sampleRate;
    private int windowSize;
    private int hopSize;
    /**
     * One caller block plus one window: the carried tail is at most windowSize samples, so a new
     * block of up to buffsize always fits.
     */
    private int bufferLen;
    private int historyLen;
    private int warmupFrames;
    private int frameCount;
    /**
     * Samples after the last frame start, moved to the front of inputBuffer for the next feed.
     */
    private int remaining;
    private int inputEnd;

    /**
     * Frames whose mean-square level in dB is below this are silent whatever their spectrum shows.
     */
    private float thresholdDb;
    private short[] inputBuffer;
    private short[] outputBuffer;
    /**
     * Pre-speech history of up to historyLen samples, oldest first; outputFilled is how much of it
     * is valid.
     */
    private short[] outputSamples;
    private int outputLength;
    private int outputFilled;

    private double[] window;
    private int fftSize;
    private int log2Size;
    private int[] bitReverse;
    private double[] sinTable;
    private double[] cosTable;

    private double[] windowed;
    private double[] realPart;
    private double[] imagPart;
    private double[] power;
    private double[] smoothed;
    /**
     * These four arrays keep their values across feed calls, so the tracker adapts over the whole
     * stream.
     */
    private double[] noiseEstimate;
    private double[] minTrack;
    private double[] prevNoise;
    private double[] snr;
    private double[] spreadKernel;

    private int spreadWidth;
    private int halfSpectrum;
    private int bin2k;
    private int bin4k;
    private int bin6k;
    private int silentFrames;
    private int speechFrames;

    public SpectralDetector(int samplerate, int windowsize, int hopstep, int buffsize, int backupsize,
                            double noiserange, double noisemindecay, double noisedecayfactor, double spectrumsnr,
                            double noisesnrthresh, double voicesnrthresh, double voicedensitythresh,
                            double tonedensitythresh, int fftsize, int spreadsize, SpeechSegmenter Owner,
                            int warmupmaxframes, float threshold){
        sampleRate = samplerate;
        windowSize = windowsize;
        hopSize = hopstep;
        bufferLen = buffsize + windowsize;
        historyLen = backupsize;
        frameCount = 0;
        remaining = 0;
        alphaNoise = noiserange;
        alphaDecay = noisemindecay;
        decayFactor = noisedecayfactor;
        alphaSpectrum = spectrumsnr;
        inputEnd = 0;
        warmupFrames = warmupmaxframes;
        thresholdDb = threshold;

        inputBuffer = new short[bufferLen];
        outputBuffer = new short[bufferLen];
        outputLength = 0;
        outputSamples = new short[historyLen];
        outputFilled = 0;

        // Hamming window
        window = new double[windowSize];
        for(int k = 0; k < windowSize; k++){
            // The cosine is sampled at half-sample offsets, so window[k] equals window[windowSize
            // - 1 - k].
            window[k] = 0.54 - Math.cos(((k << 1) + 1) * 3.1415926 / windowSize) * 0.46;
        }


        fftSize = fftsize;
        // Bins 0 to fftSize/2 of a real input's spectrum, for example 257 bins for fftSize 512.
        halfSpectrum = fftsize / 2 + 1;
        // Integer division truncates. For example, fftSize 512 and samplerate 16000 give bins
        // 64, 128 and 192.
        bin2k = fftSize * 2000 / samplerate;
        bin4k = fftSize * 4000 / samplerate;
        bin6k = fftSize * 6000 / samplerate;
        thresh1 = noisesnrthresh;
        thresh2 = voicesnrthresh;
        thresh3 = voicedensitythresh;
        thresh4 = tonedensitythresh;

        bitReverse = new int[fftSize];
        sinTable = new double[fftSize >> 1];
        cosTable = new double[fftSize >> 1];


        windowed = new double[fftSize];
        realPart = new double[fftSize];
        imagPart = new double[fftSize];

        power = new double[halfSpectrum];
        smoothed = new double[halfSpectrum];
        noiseEstimate = new double[halfSpectrum];
        minTrack = new double[halfSpectrum];
        prevNoise = new double[halfSpectrum];
        snr = new double[halfSpectrum];

        // A ratio of 1 means noise equals its tracked minimum, a neutral start for the SNR
        // smoothing.
        for(int l = 0; l < halfSpectrum; l++)
            snr[l] = 1;

        // triangular smoothing kernel over neighbouring bins
        spreadWidth = spreadsize;
        spreadKernel = new double[(spreadWidth << 1) + 1];
        // For spreadWidth 2 the kernel becomes 1/3, 2/3, 1, 2/3, 1/3.
        int cnt = spreadWidth + 1;
        for(int m = 0; m < spreadWidth; m++){
            spreadKernel[m] = (m + 1) * (1.0 / cnt);
            spreadKernel[(spreadWidth << 1) - m] = spreadKernel[m];
        }
        spreadKernel[spreadWidth] = 1.0;

        owner = Owner;
        // Needs fftSize and the table arrays set first, which is why it runs last.
        initTables();
    }

    // bit-reversal indices and twiddle factors for the FFT
    private void initTables(){
        int bits = 0;
        int size = 1;
        // fftSize must be a power of two; otherwise size never equals it and this loop does not
        // end.
        while(size != fftSize){
            bits ++;
            size *= 2;
        }
        log2Size = bits;
        int b;
        for(int j = 0; j < fftSize; j++){
            bitReverse[j] = 0;
            b = j;
            for(int m = 0; m < log2Size; m++){
                // Reverses the low log2Size bits of j; with fftSize 8, index 1 (001) maps to 4
                // (100) and 6 (110) maps to 3 (011).
                bitReverse[j] = (bitReverse[j] << 1) | (b & 1);
                b >>= 1;
            }
        }
        for(int i = 0; i < (fftSize >> 1); i++){
            // Only the first half-turn of angles is stored, which is enough because the FFT only
            // reads index n * skip, always below fftSize / 2.
            sinTable[i] = Math.sin(i * 6.2831852 / fftSize);
            cosTable[i] = Math.cos(i * 6.2831852 / fftSize);
        }
    }


    /**
     * Frames are counted per call in speechFrames and silentFrames, but the spectral estimates
     * carry over between calls.
     */
    private void processFrames(int feedSerial){
        silentFrames = 0;
        speechFrames = 0;
        double frameEnergy;
        double levelDb;
        double[] bandDensity = {0, 0, 0, 0};
        int startPos = 0;
        // A frame must end strictly before inputEnd; with windowSize 400, hopSize 160 and inputEnd
        // 800, frames start at 0, 160 and 320, and 320 samples remain.
        while(startPos + windowSize < inputEnd){
            ++frameCount;
            frameEnergy = 0.0;
            for(int i = 0; i < windowSize; i++){
                // Entries from windowSize to fftSize - 1 are never written and stay zero as
                // padding, so windowSize must not exceed fftSize.
                windowed[i] = inputBuffer[i + startPos] * window[i];
                // Energy uses the raw samples rather than the windowed ones; each short product
                // fits in an int.
                frameEnergy += inputBuffer[i + startPos] * inputBuffer[i + startPos];
            }
            // The small constant keeps the log finite for an all-zero frame; a constant amplitude
            // of 100 gives a mean square of 10000, which is 40 dB.
            levelDb = 10.0 * Math.log10(2.2204e-16 + frameEnergy / windowSize);
            fft(windowed, realPart, imagPart);
            // Zeroing the DC bin keeps any constant offset out of the smoothing.
            power[0] = 0.0;
            for(int i = 1; i < halfSpectrum; i++){
                power[i] = realPart[i] * realPart[i] + imagPart[i] * imagPart[i];
            }
            // The three loops split the bins so that the kernel never reads outside power, and
            // each divides by the weights it actually used, so edge bins are not pulled low;
            // smoothed[0] and smoothed[halfSpectrum - 1] are left at zero.
            for(int i = 1; i < spreadWidth; i++){
                smoothed[i] = 0.0;
                frameEnergy = 0.0;
                for(int j = 0; j <= i + spreadWidth; j++){
                    smoothed[i] += power[j] * spreadKernel[j -i + spreadWidth];
                    frameEnergy += spreadKernel[j -i + spreadWidth];
                }
                smoothed[i] /= frameEnergy;
            }

            for(int i = spreadWidth; i < halfSpectrum - 1 - spreadWidth; i++){
                smoothed[i] = 0.0;
                frameEnergy = 0.0;
                for(int j = i - spreadWidth; j <= i + spreadWidth; j++){
                    smoothed[i] += power[j] * spreadKernel[j -i + spreadWidth];
                    frameEnergy += spreadKernel[j -i + spreadWidth];
                }
                smoothed[i] /= frameEnergy;
            }
            for(int i = halfSpectrum - 1 - spreadWidth; i < halfSpectrum - 1; i++){
                smoothed[i] = 0.0;
                frameEnergy = 0.0;
                for(int j = i - spreadWidth; j < halfSpectrum; j++){
                    smoothed[i] += power[j] * spreadKernel[j -i + spreadWidth];
                    frameEnergy += spreadKernel[j -i + spreadWidth];
                }
                smoothed[i] /= frameEnergy;
            }
            // during warm-up the noise estimates are initialised from the averaged spectrum
            if(feedSerial == 1 && frameCount <= warmupFrames){
                for(int i = 0; i < halfSpectrum; i++){
                    noiseEstimate[i] += smoothed[i] / warmupFrames;
                    minTrack[i] += smoothed[i] / warmupFrames;
                    prevNoise[i] += smoothed[i] / warmupFrames;
                }
            }
            else{
                for(int i = 0; i < halfSpectrum; i++){
                    noiseEstimate[i] = alphaNoise * noiseEstimate[i] + (1 - alphaNoise) * smoothed[i];
                }
                for(int i = 0; i < halfSpectrum; i++){
                    // When the minimum lies below the noise it rises gradually toward an
                    // extrapolated target; otherwise it snaps down to the noise.
                    if(minTrack[i] < noiseEstimate[i]){
                        minTrack[i] = alphaDecay * minTrack[i] + (1 - alphaDecay) *
                                (noiseEstimate[i] - decayFactor * prevNoise[i]) / (1 - decayFactor);
                    }
                    else
                        minTrack[i] = noiseEstimate[i];
                }
                for(int i = 0; i < halfSpectrum; i++){
                    // SNR here is the noise estimate over its tracked minimum, smoothed over
                    // frames; the small constant avoids division by zero.
                    snr[i] = alphaSpectrum * snr[i] + (1 - alphaSpectrum) * (noiseEstimate[i] / (minTrack[i] + 2.2204e-16));
                }
                for(int i = 0; i < 4; i++)
                    bandDensity[i] = 0;
                // count bins above threshold in the 0-2k, 2k-4k, 4k-6k and upper bands
                for(int i = 1; i < bin2k; i++){
                    if(snr[i] >= thresh1)
                        bandDensity[0]++;
                }
                for(int i = bin2k; i < bin4k; i++){
                    if(snr[i] >= thresh2)
                        bandDensity[1]++;
                }
                for(int i = bin4k; i < bin6k; i++){
                    if(snr[i] >= thresh3)
                        bandDensity[2]++;
                }
                for(int i = bin6k; i <= halfSpectrum - 2; i++){
                    if(snr[i] >= thresh4)
                        bandDensity[3]++;
                }
                // Uses the raw counts before normalisation; with fftSize 512 at 16000 Hz, 64 of
                // the 128 bins from 4k upward passing their thresholds marks the frame as tonal.
                boolean toncom = (bandDensity[2] + bandDensity [3]) / (halfSpectrum - 1 - bin4k) >= 0.5;
                // Each count becomes a fraction of its band, for example over 63, 64, 64 and 64
                // bins with fftSize 512 at 16000 Hz.
                bandDensity[0] /= (bin2k - 1);
                bandDensity[1] /= (bin4k - bin2k);
                bandDensity[2] /= (bin6k - bin4k);
                bandDensity[3] /= (halfSpectrum - 1 - bin6k);
                frameEnergy = 0;
                // frameEnergy is reused here as the number of bands in which at least 30 percent
                // of bins pass.
                for(int i = 0; i < 4; i++){
                    frameEnergy += bandDensity[i] >= 0.3 ? 1 : 0;
                }
                // Level is checked first, so a quiet frame is silent even if its bands look dense.
                if(levelDb < thresholdDb)
                    silentFrames++;
                else if(frameEnergy >= 1 || toncom)
                    speechFrames++;
                else
                    silentFrames++;
                // Saves this frame's noise for the next frame's minimum-tracker target.
                System.arraycopy(noiseEstimate, 0, prevNoise, 0, halfSpectrum);
            }
            startPos += hopSize;
        }
        // The loop exit guarantees remaining is at most windowSize.
        remaining = inputEnd - startPos;
    }

    /**
     * Iterative in-place radix-2 transform, unscaled, of a real input. Each stage i merges pairs
     * of 2^(i-1)-point blocks, and skip is both the number of pairs and the twiddle stride. The
     * butterfly multiplies by cos - j sin, which is the forward sign.
     */
    private void fft(double[] x, double[] real, double[] img){
        for(int n = 0; n < fftSize; n++){
            real[bitReverse[n]] = x[n];
            img[bitReverse[n]] = 0.0;
        }
        int skip = fftSize >> 1;
        for(int i = 1; i <= log2Size; i++){
            int startIdx = 0;
            int endIdx = startIdx + (1 << (i - 1));
            // Each group advances startIdx by 2^i, past both halves it just combined.
            for(int j = 0; j < skip; j++){
                int k = startIdx;
                int l = endIdx;
                for(int n = 0; n < (1 << (i - 1)); n++){
                    double tempReal = real[l] * cosTable[n * skip] + img[l] * sinTable[n * skip];
                    double tempImg = img[l] * cosTable[n * skip] - real[l] * sinTable[n * skip];
                    real[l] = real[k] - tempReal;
                    img[l] = img[k] - tempImg;
                    real[k] += tempReal;
                    img[k] += tempImg;
                    k++;
                    l++;
                }
                startIdx = l;
                endIdx = startIdx + (1 << (i - 1));
            }
            skip >>= 1;
        }
    }

    // append the last output block to the history, dropping the oldest samples when full
    private void shiftBuffer(){
        // With historyLen 100, outputFilled 80 and a 30-sample block, cutoff is 10, so samples
        // 10..79 move to 0..69 and the block fills 70..99.
        if(outputFilled + outputLength > historyLen){
            int cutoff = outputFilled + outputLength - historyLen;
            short[] temp = new short[outputFilled - cutoff];
            System.arraycopy(outputSamples, cutoff, temp, 0, outputFilled - cutoff);
            System.arraycopy(temp, 0, outputSamples, 0, outputFilled - cutoff);
            System.arraycopy(outputBuffer, 0, outputSamples, historyLen - outputLength, outputLength);
            outputFilled = historyLen;
        }
        else{
            System.arraycopy(outputBuffer, 0, outputSamples, outputFilled, outputLength);
            outputFilled += outputLength;
        }

    }

    /**
     * Returns the latest block without consuming it, so repeated calls give the same samples; the
     * destination needs outputLength free slots after offset or System.arraycopy throws.
     */
    public int readOutput(short[] buffer, int offset){
        if(buffer == null || outputLength <= 0){
            return 0;
        }
        System.arraycopy(outputBuffer, 0, buffer, offset, outputLength);
        return outputLength;
    }

    public void feed(short[] input, int length, int feedCount){
        if(input == null || length <= 0)
            return;
        inputEnd = remaining + length;
        // A block that would overflow inputBuffer is neither copied nor analysed.
        if(inputEnd > bufferLen)
            return;
        System.arraycopy(input, 0, inputBuffer, remaining, length);
        speechFrames = 0;
        silentFrames = 0;
        processFrames(feedCount);
        // This runs before outputBuffer is overwritten and before started can flip, so the history
        // receives the previous block, including on the block where speech first appears, and
        // never the current one.
        if(owner.state.started == false)
            shiftBuffer();
        // Only samples before the last frame start are output; with inputEnd 800 and remaining
        // 320, 480 samples are output and 320 move to the front.
        System.arraycopy(inputBuffer, 0, outputBuffer, 0, inputEnd - remaining);
        outputLength = inputEnd - remaining;
        short[] temp = new short[remaining];
        System.arraycopy(inputBuffer, inputEnd - remaining, temp, 0, remaining);
        System.arraycopy(temp, 0, inputBuffer, 0, remaining);
        // One speech frame is enough to mark the whole block as speech.
        boolean hasSpeech = speechFrames > 0;
        // pauseSeconds grows by 0.01 per frame across silent blocks. The first silent block after
        // speech resets it to that block's count, and speech blocks leave it unchanged.
        if (owner.state.inSpeech && !hasSpeech)
            owner.state.pauseSeconds = 0.01 * (speechFrames + silentFrames);
        else if (!owner.state.inSpeech && !hasSpeech)
            owner.state.pauseSeconds = owner.state.pauseSeconds + 0.01 * (speechFrames + silentFrames);
        owner.state.inSpeech = hasSpeech;
        // justStarted is true only for the block where started flips; a later speech block clears
        // it, and silent blocks leave it unchanged.
        if(owner.state.inSpeech && !owner.state.started){
            owner.state.justStarted = true;
            owner.state.started = true;
        }
        else if(owner.state.inSpeech && owner.state.started){
            owner.state.justStarted = false;
        }
    }

    /**
     * Returns the whole history without clearing it.
     */
    public int readProcessed(short[] buffer, int offset){
        if(buffer == null || outputFilled <= 0)
            return 0;
        System.arraycopy(outputSamples, 0, buffer, offset, outputFilled);
        return outputFilled;
    }
}
