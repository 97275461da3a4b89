/*
 * Decodes MP3 into interleaved signed 16-bit PCM, one MPEG frame per read, using JLayer's
 * Bitstream to pull frame headers and its Decoder to turn each frame into a SampleBuffer. The
 * constructor reads the first header to learn the rate and channel count, then pushes that frame
 * back so the first read still decodes it. Each read returns that frame's frame count, 0 when a
 * corrupt frame was skipped, or -1 once the bitstream ends or fails, and the eof flag keeps that
 * end in place for all later reads.
 */
package net.valreren.functionaltvs.media.audio;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** {@link AudioDecoder} over JLayer's MP3 decoder. */
public final class Mp3Decoder implements AudioDecoder {

    private final Bitstream bitstream;
    private final Decoder decoder;
    private int sampleRate;
    private int channels;
    private boolean eof;

    public Mp3Decoder(InputStream in) throws IOException {
        this.bitstream = new Bitstream(in);
        this.decoder = new Decoder();
        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                throw new IOException("Not an MP3 stream");
            }
            // Without the unread, the first frame's audio would be consumed by the probe and never
            // reach read.
            bitstream.unreadFrame();
            this.sampleRate = header.frequency();
            // Every mode other than single channel (stereo, joint stereo, dual channel) counts as
            // two channels.
            this.channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        } catch (BitstreamException e) {
            throw new IOException("Not an MP3 stream: " + e.getMessage(), e);
        }
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public int preferredBufferSize() {
        // Max MPEG-1 Layer-3 frame: 1152 samples × 2 channels.
        return 1152 * 2;
    }

    @Override
    public int read(short[] out) throws IOException {
        if (eof) {
            return -1;
        }
        try {
            // readFrame gives null at the end of the data, which becomes the sticky end of stream.
            Header header = bitstream.readFrame();
            if (header == null) {
                eof = true;
                return -1;
            }
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            // closeFrame releases the current frame so the next readFrame moves on to the
            // following one.
            bitstream.closeFrame();
            int len = buffer.getBufferLength();
            int ch = buffer.getChannelCount();
            // The new rate or channel count takes effect for callers through sampleRate() and
            // channels() once this read returns.
            if (ch != channels || buffer.getSampleFrequency() != sampleRate) {
                channels = ch;
                sampleRate = buffer.getSampleFrequency();
            }
            // Only the first out.length shorts are copied, so a buffer of preferredBufferSize()
            // holds a full stereo MPEG-1 frame.
            int n = Math.min(len, out.length);
            System.arraycopy(buffer.getBuffer(), 0, out, 0, n);
            // Shorts are turned into frames, e.g. a stereo frame of 2304 shorts returns 1152; the
            // max keeps a zero channel count from dividing by zero.
            return n / Math.max(1, ch);
        } catch (BitstreamException e) {
            // Any bitstream error ends the stream for good; later reads return -1 without touching
            // the stream. A failed read of the stream below is reported, not taken for its end.
            eof = true;
            // STREAM_ERROR marks a failed read of the wrapped input stream.
            if (e.getErrorCode() == BitstreamException.STREAM_ERROR) {
                throw new IOException(e);
            }
            return -1;
        } catch (DecoderException e) {
            // Corrupt frame: skip it and keep going.
            bitstream.closeFrame();
            // Zero tells the caller that nothing was produced this time but the stream goes on.
            return 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            // Mid-stream channel/rate change handled above; anything else is a frame glitch.
            bitstream.closeFrame();
            return 0;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            bitstream.close();
        } catch (BitstreamException e) {
            // Bitstream errors on close reach the caller as IOException, as the interface
            // declares.
            throw new IOException(e);
        }
    }
}
