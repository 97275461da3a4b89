package net.valreren.functionaltvs.client.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;
import net.valreren.functionaltvs.media.audio.AudioDecoder;

/**
 * Ogg Vorbis {@link AudioDecoder} backed by Minecraft's bundled JOrbis stream.
 */
public final class OggVorbisDecoder implements AudioDecoder {
    private final JOrbisAudioStream stream;
    private final AudioFormat format;
    private float[] scratch = new float[8192];
    private int scratchLen;
    /** Samples of the chunk in scratch already handed out; the rest go out on the next reads. */
    private int scratchPos;
    private boolean eof;

    public OggVorbisDecoder(InputStream in) throws IOException {
        this.stream = new JOrbisAudioStream(in);
        this.format = stream.getFormat();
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
        return 8192;
    }

    @Override
    public int read(short[] out) throws IOException {
        if (scratchPos == scratchLen) {
            if (eof) {
                return -1;
            }
            scratchLen = 0;
            scratchPos = 0;
            // Each chunk goes into scratch, which doubles when full, so a chunk of any size fits
            // without losing samples.
            boolean more = stream.readChunk(v -> {
                if (scratchLen == scratch.length) {
                    float[] bigger = new float[scratch.length * 2];
                    System.arraycopy(scratch, 0, bigger, 0, scratchLen);
                    scratch = bigger;
                }
                scratch[scratchLen++] = v;
            });
            // An empty chunk with more data pending returns 0 frames; only an empty final chunk
            // signals end of stream.
            if (scratchLen == 0) {
                if (!more) {
                    eof = true;
                    return -1;
                }
                return 0;
            }
            // End of stream is set as soon as the final chunk is read; its samples still go out.
            if (!more) {
                eof = true;
            }
        }
        int ch = Math.max(1, format.getChannels());
        int samples = Math.min(scratchLen - scratchPos, out.length);
        // Trimmed to whole frames: 8191 samples in stereo become 8190, which is 4095 frames.
        samples -= samples % ch; // whole frames only
        for (int i = 0; i < samples; i++) {
            float f = scratch[scratchPos + i];
            // Float samples are scaled by 32767 and clamped to the 16-bit range.
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(f * 32767f)));
        }
        // Samples beyond out.length stay in scratch for the next read.
        scratchPos += samples;
        return samples / ch;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
