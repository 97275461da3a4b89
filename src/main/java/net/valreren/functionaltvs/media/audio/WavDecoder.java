/*
 * Decodes audio through javax.sound's AudioSystem, converting whatever format it detects into
 * little-endian signed 16-bit PCM at the source rate and channel count. The constructor keeps the
 * raw stream when it already has that format and otherwise wraps it in a conversion stream. Each
 * read fills a fixed byte scratch buffer from that stream and assembles shorts from byte pairs.
 */
package net.valreren.functionaltvs.media.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** {@link AudioDecoder} over {@code javax.sound} (PCM WAV plus anything AudioSystem decodes). */
public final class WavDecoder implements AudioDecoder {

    private final AudioInputStream pcm;
    private final AudioFormat format;
    /**
     * 8192 bytes of scratch, so a single read yields at most 4096 shorts whatever the size of the
     * caller's array.
     */
    private final byte[] bytes = new byte[4096 * 2];

    public WavDecoder(InputStream in) throws IOException {
        try {
            // The buffered wrapper supplies the mark/reset support that AudioSystem needs to probe
            // the stream type before reading it.
            AudioInputStream raw = AudioSystem.getAudioInputStream(new BufferedInputStream(in, 65536));
            AudioFormat src = raw.getFormat();
            // Frame size is channels times two bytes, frame rate equals sample rate, and the final
            // false selects little-endian order.
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, src.getSampleRate(),
                    16, src.getChannels(), src.getChannels() * 2, src.getSampleRate(), false);
            this.pcm = src.matches(target) ? raw : AudioSystem.getAudioInputStream(target, raw);
            this.format = pcm.getFormat();
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Unsupported WAV data: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot convert audio format: " + e.getMessage(), e);
        }
    }

    @Override
    public int sampleRate() {
        return (int) format.getSampleRate();
    }

    @Override
    public int channels() {
        return format.getChannels();
    }

    @Override
    public int preferredBufferSize() {
        return bytes.length / 2;
    }

    @Override
    public int read(short[] out) throws IOException {
        // The request is capped to whole frames, e.g. three channels and out of 1000 shorts:
        // min(8192, 2000) = 2000, frame size 6, so 1998 bytes.
        int maxBytes = Math.min(bytes.length, out.length * 2);
        int frameSize = format.getChannels() * 2;
        maxBytes -= maxBytes % frameSize;
        int n = pcm.read(bytes, 0, maxBytes);
        if (n < 0) {
            return -1;
        }
        // Keeps the byte count to whole frames so the returned frame count matches the shorts
        // written.
        n -= n % frameSize;
        for (int i = 0, j = 0; i < n; i += 2, j++) {
            // Little-endian 16-bit PCM.
            out[j] = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8));
        }
        // Bytes become frames, e.g. 2000 bytes of stereo give 500 frames.
        return n / frameSize;
    }

    @Override
    public void close() throws IOException {
        pcm.close();
    }
}
