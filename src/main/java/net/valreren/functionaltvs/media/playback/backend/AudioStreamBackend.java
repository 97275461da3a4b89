package net.valreren.functionaltvs.media.playback.backend;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.audio.AudioDecoder;
import net.valreren.functionaltvs.media.audio.AudioDecoders;
import net.valreren.functionaltvs.media.http.MediaHttp;
import net.valreren.functionaltvs.media.playback.AudioSink;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;

/**
 * Backend for pure-audio formats. Has no frames — just drives the {@link AudioSink}.
 *
 * <p>Decoding here is done by an {@link AudioDecoder} wrapped around the response body stream,
 * so seeking is unsupported on the wire: {@link #performSeek} instead re-opens the stream and
 * silently discards decoded frames until the target time.</p>
 */
public final class AudioStreamBackend extends AbstractPlaybackBackend
{
    /** Upper bound on how far a seek skips by decoding (4 hours). */
    private static final long MAX_SKIP_MS = 4L * 60L * 60L * 1000L;

    /**
     * These fields are touched by the decode thread and by stop() or close() without a lock.
     */
    private HttpResponse<InputStream> response;
    private AudioDecoder decoder;
    private long decodedFrames;
    /** Skip frames up to this PTS after the next open (used for seek). */
    private long pendingSkipMs;

    @Override protected void open(MediaSource source, PlaybackOptions options) throws MediaException
    {
        if (!AudioDecoders.supports(source.format()))
            throw MediaException.unsupported(source.format());
        this.live = source.live();
        openStream(source);
        // Capped at four hours, because skipping means decoding every frame up to the target.
        pendingSkipMs = live ? 0L : Math.min(MAX_SKIP_MS, options.startPositionMs());
    }

    private void openStream(MediaSource source) throws MediaException
    {
        // Any previous response is closed first, so reopening for a seek does not leak a
        // connection.
        closeStream();
        response = MediaHttp.send(source.streamUri(), "GET", source.headers(), options.http());
        String ct = MediaHttp.contentType(response).orElse("");
        // Catches pages served in place of media, which would otherwise fail deep inside the
        // decoder. A missing content type becomes an empty string and is allowed.
        if (ct.toLowerCase().startsWith("text/html"))
        {
            MediaHttp.closeQuietly(response);
            throw new MediaException("media.functionaltvs.error.html_page",
                "Server returned a web page instead of audio");
        }
        try
        {
            this.decoder = AudioDecoders.open(
                source.format(), new BufferedInputStream(response.body(), 64 * 1024));
        }
        catch (IOException e)
        {
            MediaHttp.closeQuietly(response);
            throw MediaException.decode(e);
        }
        // PTS is counted from decoded frames, so it restarts at 0 on each open. That is why seeks
        // skip by decoding.
        decodedFrames = 0;
    }

    private void closeStream()
    {
        try
        {
            if (decoder != null) decoder.close();
        }
        catch (IOException ignored)
        {
        }
        decoder = null;
        if (response != null) MediaHttp.closeQuietly(response);
        response = null;
    }

    @Override protected void decodeLoop() throws Exception
    {
        // At least 2048 samples, whatever the decoder prefers.
        short[] buf = new short[Math.max(2048, decoder.preferredBufferSize())];
        AudioSink sink = audioSink(decoder.sampleRate(), decoder.channels());
        while (!isStopRequested())
        {
            // A seek replaced the decoder, so the sink and buffer must match the new stream.
            if (waitIfPaused())
            {
                // Reconfigure the audio sink for the (potentially new) format after the seek.
                sink = audioSink(decoder.sampleRate(), decoder.channels());
                buf = new short[Math.max(2048, decoder.preferredBufferSize())];
            }
            int frames = decoder.read(buf);
            if (frames < 0) return;                              // EOF
            if (frames == 0) continue;                           // nothing decoded this round
            if (decoder.sampleRate() != sink.sampleRate() || decoder.channels() != sink.channels())
            {
                sink = audioSink(decoder.sampleRate(), decoder.channels());
            }
            // Example: 441000 frames at 44100 Hz gives a PTS of 10000 ms.
            long ptsMs = decodedFrames * 1000L / decoder.sampleRate();
            decodedFrames += frames;
            if (pendingSkipMs > 0)
            {
                // A chunk is dropped only if it ends before the target; a chunk crossing the
                // target plays in full.
                if (ptsMs + frames * 1000L / decoder.sampleRate() < pendingSkipMs) continue;
                pendingSkipMs = 0;
            }
            // Returning on a false write is treated like end of stream by runDecode.
            if (!writeAudio(sink, buf, 0, frames, ptsMs)) return;
            markPlaying();
        }
    }

    @Override protected void performSeek(long positionMs) throws Exception
    {
        openStream(source);
        // Not limited to the duration; a seek past the end decodes to EOF and then ends.
        pendingSkipMs = Math.min(MAX_SKIP_MS, positionMs);
    }

    @Override protected void restartFromStart() throws Exception
    {
        resetClock(0L);
        // Reopens instead of calling performSeek, so no skip is applied when looping.
        openStream(source);
        pendingSkipMs = 0L;
    }

    @Override public void stop()
    {
        super.stop();
        // Closing the stream unblocks a decoder read that may be stuck on the network.
        closeStream();
    }

    @Override public void close()
    {
        super.close();
        closeStream();
    }
}
