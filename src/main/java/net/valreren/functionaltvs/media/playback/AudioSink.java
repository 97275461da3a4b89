package net.valreren.functionaltvs.media.playback;

/**
 * Where decoded PCM goes.
 *
 * <p>The contract that actually matters is the <b>clock</b>: {@link #playedFrames()}
 * is how far through the <em>audio</em> is.
 */
public interface AudioSink extends AutoCloseable {
    /**
     * Configure for a format. Called by the decoder once it knows what it is
     * producing, before any PCM. May discard previous content.
     */
    void configure(int sampleRate, int channels);

    /**
     * Should be true only after configure with a positive rate.
     */
    boolean isConfigured();

    int sampleRate();

    int channels();

    /**
     * Accept interleaved PCM.
     * @return {@code false} if the sink can no longer accept audio (closed).
     *         May block briefly to apply backpressure.
     */
    boolean write(short[] pcm, int offset, int frames);

    /** Frames <b>audibly</b> played, not merely handed to the device. */
    long playedFrames();

    /** Audio buffered ahead of what has been played, in milliseconds. */
    long bufferedMs();

    /** Signal end of stream: play what is left, then report {@link #isDrained()}. */
    void finish();

    /** True once {@link #finish()} was called and everything has been played. */
    boolean isDrained();

    /** Drop buffered audio. */
    void flush();

    void pause();

    void resume();

    void setVolume(float volume);

    @Override
    void close();
}
