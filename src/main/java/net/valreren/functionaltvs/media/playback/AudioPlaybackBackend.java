package net.valreren.functionaltvs.media.playback;

/** A backend that produces sound. */
public interface AudioPlaybackBackend extends PlaybackBackend {
    /**
     * Never-null sink expected; MediaPlayer exposes it as the audio clock.
     */
    AudioSink audioSink();
}
