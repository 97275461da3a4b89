package net.valreren.functionaltvs.media.playback;

/** Lifecycle status of the player. */
public enum PlaybackStatus
{
    /** Constructed but not yet loaded. */
    IDLE,
    /** Loading / opening the source. */
    LOADING,
    /** Streaming and decoding but waiting on data. */
    BUFFERING,
    /** Playing forward in real time. */
    PLAYING,
    /** Paused. A subsequent play resumes. */
    PAUSED,
    /** Reached the end of a finite source. */
    ENDED,
    /** Stopped by the user. */
    STOPPED,
    /** Encountered an unrecoverable error. */
    ERROR;

    /**
     * BUFFERING counts as active, so pause() is accepted while waiting for data, not only while
     * playing.
     */
    public boolean isActive()
    {
        return this == LOADING || this == BUFFERING || this == PLAYING || this == PAUSED;
    }

    /**
     * IDLE is neither active nor terminal.
     */
    public boolean isTerminal()
    {
        return this == ENDED || this == STOPPED || this == ERROR;
    }
}
