package net.valreren.functionaltvs.media.audio;

import java.io.IOException;

/** Streaming PCM producer. */
public interface AudioDecoder extends AutoCloseable {

    /**
     * Sample rate in Hz of the PCM returned by read.
     */
    int sampleRate();

    /** Channel count of the produced (interleaved) PCM. */
    int channels();

    /**
     * Fill {@code out} with signed 16-bit PCM frames.
     *
     * @return number of <em>frames</em> produced (samples per channel), {@code 0} if no data was
     *     available yet but the stream may continue, or {@code -1} at end of stream.
     */
    int read(short[] out) throws IOException;

    /** Preferred output buffer length in shorts (samples, not frames). */
    int preferredBufferSize();

    @Override
    void close() throws IOException;
}
