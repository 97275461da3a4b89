/*
 * Plays a media source by running the FFmpeg binary as child processes and parsing their output.
 * One probe run, plus one more when the source has a separate audio URI, prints stream information
 * that regular expressions read for duration, stream presence, picture size and frame rate. Each
 * playback segment then starts a video process that writes raw RGBA frames and an audio process
 * that writes 48 kHz stereo signed 16-bit little-endian PCM, both seeked to the same start. A
 * daemon thread turns the video pipe into timed pooled frames, while the decode loop thread feeds
 * audio to the sink. Seeking, stopping and closing kill both processes, and open must run first
 * because it fixes the output size, frame rate and start position.
 */
package net.valreren.functionaltvs.media.playback.backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.playback.AudioSink;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.util.FrameConverter;

import org.jetbrains.annotations.Nullable;

/**
 * Full playback through FFmpeg: video as raw RGBA frames and audio as S16 PCM,
 * each from its own FFmpeg process started at the same position.
 */
public final class FfmpegBackend extends AbstractPlaybackBackend {
    /**
     * Captures hours, minutes and fractional seconds from the input header; "Duration: 01:02:03.5"
     * becomes 3723500 ms in parseDuration.
     */
    private static final Pattern DURATION = Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Group 1 is the stream index, group 2 the codec and groups 3 and 4 the width and height,
     * taken from the first 2-to-5-digit WxH pair after the codec.
     */
    private static final Pattern VIDEO = Pattern.compile("Stream #\\d+:(\\d+)(?:\\[[^]]*])?(?:\\([^)]*\\))?: Video: ([^,]+),.*?(\\d{2,5})x(\\d{2,5})");
    /**
     * FPS and TBR are only searched within the matched video stream's own line, and the tbr value
     * is used only when no fps value is found.
     */
    private static final Pattern FPS = Pattern.compile("(\\d+(?:\\.\\d+)?) fps");
    private static final Pattern TBR = Pattern.compile("(\\d+(?:\\.\\d+)?) tbr");
    /**
     * Only used to detect whether an audio stream exists; its groups are never read.
     */
    private static final Pattern AUDIO = Pattern.compile("Stream #\\d+:(\\d+)(?:\\[[^]]*])?(?:\\([^)]*\\))?: Audio: ([^,]+),\\s*(\\d+) Hz,\\s*([^,]+)");

    /**
     * Audio is always resampled to this fixed format, so a PCM frame is 4 bytes and a 4096-short
     * buffer holds exactly one 8192-byte read.
     */
    private static final int AUDIO_RATE = 48_000;
    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_CHUNK_FRAMES = 2048;

    private Path ffmpeg;
    private boolean hasVideoStream;
    private boolean hasAudioStream;
    private double sourceFps = 30.0;
    private double outputFps = 30.0;
    private int outW;
    private int outH;
    /**
     * Media position in ms that the current processes were seeked to, used as the base for audio
     * and video timestamps.
     */
    private long segmentStartMs;

    /**
     * Volatile because the video thread compares its own process against this field on each loop
     * and stopSegment replaces it from another thread.
     */
    private volatile Process videoProcess;
    private volatile Process audioProcess;
    private Thread videoThread;

    /**
     * Probes the source, chooses output size and frame rate, and stores the first segment's start;
     * it throws when no FFmpeg path is configured or no stream is found.
     */
    @Override
    protected void open(MediaSource source, PlaybackOptions options) throws MediaException {
        ffmpeg = FfmpegBackend.ffmpegOf(options);
        if (ffmpeg == null) {
            throw new MediaException("media.functionaltvs.error.generic", "FFmpeg not configured");
        }
        // probe may still switch this to true when no duration can be read.
        live = source.live();
        probe(source, options);
        if (!hasVideoStream && !hasAudioStream) {
            throw new MediaException(
                    "media.functionaltvs.error.no_tracks", "FFmpeg found no audio or video streams");
        }
        // The probe counts a video stream even when video is disabled; clearing it afterwards
        // means only the audio process is started.
        if (!options.videoEnabled()) {
            hasVideoStream = false;
        }
        if (hasVideoStream) {
            // The Math.max floor of 2 keeps fit from receiving a zero size when the probe matched
            // nothing.
            int[] fit = FrameConverter.fit(
                    Math.max(nativeWidth, 2), Math.max(nativeHeight, 2),
                    options.maxOutputHeight());
            outW = fit[0];
            outH = fit[1];
            // A 59.94 fps source with maxFps 30 gives 30; a maxFps of 0 is raised to 1.
            outputFps = Math.min(sourceFps > 1.0 ? sourceFps : 30.0, Math.max(1, options.maxFps()));
        }
        // Live input always starts at 0 with no seek argument; on-demand input starts at the
        // requested position.
        segmentStartMs = live ? 0 : options.startPositionMs();
    }

    /**
     * Runs FFmpeg with only an input and no output, so it prints the input's stream information
     * and exits; a seek of -1 keeps loglevel at info and adds no seek.
     */
    private void probe(MediaSource source, PlaybackOptions options) throws MediaException {
        List<String> cmd = baseCommand(source.streamUri(), source.headers(), options, -1);
        cmd.add("-i");
        cmd.add(source.streamUri().toString());
        String err = runForStderr(cmd, 25);
        parseProbe(err);
        // A separate audio URI is probed only to detect audio and to supply a duration when the
        // main input gave none.
        if (source.audioStreamUri() != null) {
            List<String> acmd = baseCommand(source.audioStreamUri(), source.headers(), options, -1);
            acmd.add("-i");
            acmd.add(source.audioStreamUri().toString());
            String aerr = runForStderr(acmd, 25);
            if (AUDIO.matcher(aerr).find()) {
                hasAudioStream = true;
            }
            if (durationMs <= 0) {
                durationMs = parseDuration(aerr);
            }
        }
        // The error reason is always taken from the main input's probe text.
        if (!hasVideoStream && !hasAudioStream) {
            String reason = lastLine(err);
            throw new MediaException("media.functionaltvs.error.decode",
                    "FFmpeg could not open the media: " + reason, reason);
        }
        if (durationMs <= 0) {
            live = true;
        }
    }

    /**
     * Only the first video stream match is used; durationMs is overwritten here even when no
     * Duration line exists, giving -1.
     */
    private void parseProbe(String err) {
        durationMs = parseDuration(err);
        Matcher v = VIDEO.matcher(err);
        if (v.find()) {
            hasVideoStream = true;
            nativeWidth = Integer.parseInt(v.group(3));
            nativeHeight = Integer.parseInt(v.group(4));
            // Restricting the rate search to the stream's own line keeps a rate from another
            // stream from being picked up.
            String line = lineOf(err, v.start());
            Matcher f = FPS.matcher(line);
            Matcher t = TBR.matcher(line);
            if (f.find()) {
                sourceFps = Double.parseDouble(f.group(1));
            } else if (t.find()) {
                sourceFps = Double.parseDouble(t.group(1));
            }
            // Rates at or below 1 or above 240 fall back to 30 fps.
            if (sourceFps <= 1.0 || sourceFps > 240.0) {
                sourceFps = 30.0;
            }
        }
        if (AUDIO.matcher(err).find()) {
            hasAudioStream = true;
        }
    }

    /**
     * Returns -1 when no Duration line is present, which probe treats as live.
     */
    private static long parseDuration(String err) {
        Matcher d = DURATION.matcher(err);
        if (!d.find()) {
            return -1;
        }
        return (long) ((Long.parseLong(d.group(1)) * 3600L
                + Long.parseLong(d.group(2)) * 60L + Double.parseDouble(d.group(3))) * 1000.0);
    }

    private static String lineOf(String text, int index) {
        // When no newline precedes the index, lastIndexOf gives -1 and the line starts at 0; a
        // missing newline after it takes the rest of the text.
        int start = text.lastIndexOf('\n', index) + 1;
        int end = text.indexOf('\n', index);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    /**
     * Returns the last non-empty line that is not an input, metadata, duration or stream header,
     * or "unknown error" if none; longer lines are cut to 157 characters plus "..." for 160.
     */
    private static String lastLine(String text) {
        String best = "unknown error";
        for (String l : text.split("\n")) {
            String t = l.trim();
            if (!t.isEmpty() && !t.startsWith("Input #") && !t.startsWith("Metadata")
                    && !t.startsWith("Duration") && !t.startsWith("Stream")) {
                best = t;
            }
        }
        return best.length() > 160 ? best.substring(0, 157) + "..." : best;
    }

    /**
     * Merges stdout into stderr and drains it on its own thread so a full pipe cannot block the
     * process while this thread waits.
     */
    private String runForStderr(List<String> cmd, int timeoutSeconds) throws MediaException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new MediaException("media.functionaltvs.error.resolver_missing",
                    "Could not start FFmpeg: " + e.getMessage(), e, ffmpeg.toString());
        }
        StringBuilder err = new StringBuilder();
        try {
            // Closing stdin gives FFmpeg immediate end of input on its standard input.
            p.getOutputStream().close();
            Thread reader = new Thread(() -> {
                try (InputStream in = p.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        synchronized (err) {
                            // The cap is checked before appending, so the text can exceed 200000
                            // characters by at most one chunk.
                            if (err.length() < 200_000) {
                                err.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "FunctionalTVs-ffprobe");
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // A timed-out probe is killed and reported as a timeout, not as missing streams.
                p.destroyForcibly();
                throw new MediaException(
                        "media.functionaltvs.error.resolver_timeout", "FFmpeg took too long to open the media");
            }
            // Gives the reader up to 2 s to drain output left in the pipe after the process exits.
            reader.join(2_000);
        } catch (InterruptedException e) {
            // On interruption the process is killed and the interrupt flag restored before
            // reporting cancellation.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new MediaException(
                    "media.functionaltvs.error.cancelled", "Cancelled");
        } catch (IOException ignored) {
            // getOutputStream().close() cannot realistically fail
        }
        // Read under the lock because the reader may still be appending if its join timed out.
        synchronized (err) {
            return err.toString();
        }
    }

    /**
     * A negative seekMs marks a probe, which needs info logging to print stream details; playback
     * runs log only errors, and a seek of 0 adds no -ss, so 1500 ms becomes "-ss 1.500" placed
     * before -i.
     */
    private List<String> baseCommand(URI uri, Map<String, String> headers, PlaybackOptions options, long seekMs) {
        List<String> cmd = new ArrayList<>();
        cmd.add(ffmpeg.toString());
        cmd.add("-hide_banner");
        cmd.add("-nostdin");
        cmd.add("-loglevel");
        cmd.add(seekMs < 0 ? "info" : "error");
        // A URI with no scheme becomes "", so it gets no HTTP options; the "http" prefix also
        // matches https.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.startsWith("http")) {
            cmd.add("-reconnect");
            cmd.add("1");
            cmd.add("-reconnect_streamed");
            cmd.add("1");
            cmd.add("-reconnect_delay_max");
            cmd.add("5");
            // A User-Agent from the source headers, matched case-insensitively, wins over the
            // configured default.
            String ua = headers.entrySet().stream()
                    .filter(e -> e.getKey().equalsIgnoreCase("User-Agent"))
                    .map(Map.Entry::getValue).findFirst().orElse(options.http().userAgent());
            cmd.add("-user_agent");
            cmd.add(ua);
            // All other headers are joined into one argument, each line ending in CRLF.
            StringBuilder extra = new StringBuilder();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase("User-Agent")) {
                    continue;
                }
                extra.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            if (extra.length() > 0) {
                cmd.add("-headers");
                cmd.add(extra.toString());
            }
        }
        if (seekMs > 0) {
            cmd.add("-ss");
            cmd.add(String.format(Locale.ROOT, "%.3f", seekMs / 1000.0));
        }
        return cmd;
    }

    /**
     * Forces a constant frame rate at outputFps and a fixed outW×outH RGBA size, so every frame in
     * the pipe is exactly outW*outH*4 bytes and frame index divided by outputFps gives its time;
     * stderr is discarded so it cannot fill.
     */
    private Process startVideo(MediaSource source, PlaybackOptions options, long startMs) throws IOException {
        List<String> cmd = baseCommand(source.streamUri(), source.headers(), options, Math.max(0, startMs));
        cmd.add("-i");
        cmd.add(source.streamUri().toString());
        cmd.add("-map");
        cmd.add("0:v:0");
        cmd.add("-an");
        cmd.add("-sn");
        cmd.add("-dn");
        cmd.add("-vf");
        cmd.add("scale=" + outW + ":" + outH + ":flags=lanczos+accurate_rnd+full_chroma_int");
        cmd.add("-r");
        cmd.add(String.format(Locale.ROOT, "%.3f", outputFps));
        cmd.add("-fps_mode");
        cmd.add("cfr");
        cmd.add("-f");
        cmd.add("rawvideo");
        cmd.add("-pix_fmt");
        cmd.add("rgba");
        cmd.add("pipe:1");
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * Reads from the separate audio URI when there is one, else the main stream, taking its first
     * audio stream and converting it to the fixed stereo 48 kHz s16le format.
     */
    private Process startAudio(MediaSource source, PlaybackOptions options, long startMs) throws IOException {
        URI uri = source.audioStreamUri() != null ? source.audioStreamUri() : source.streamUri();
        List<String> cmd = baseCommand(uri, source.headers(), options, Math.max(0, startMs));
        cmd.add("-i");
        cmd.add(uri.toString());
        cmd.add("-map");
        cmd.add("0:a:0");
        cmd.add("-vn");
        cmd.add("-sn");
        cmd.add("-dn");
        cmd.add("-ac");
        cmd.add(Integer.toString(AUDIO_CHANNELS));
        cmd.add("-ar");
        cmd.add(Integer.toString(AUDIO_RATE));
        cmd.add("-f");
        cmd.add("s16le");
        cmd.add("-acodec");
        cmd.add("pcm_s16le");
        cmd.add("pipe:1");
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * A true result from runSegment ends playback, while false repeats runSegment on whatever
     * segment is current; the finally block kills any processes still running.
     */
    @Override
    protected void decodeLoop() throws Exception {
        startSegment(segmentStartMs);
        try {
            while (!isStopRequested()) {
                if (runSegment()) {
                    return; // segment ended naturally → on-demand end
                }
            }
        } finally {
            stopSegment();
        }
    }

    /** Feeds audio (or waits for the video-only loop) of the current segment; false = seek pending. */
    private boolean runSegment() throws Exception {
        if (hasAudioStream) {
            return feedAudio();
        }
        // Video-only: wait for the video thread, leaving early on a seek.
        Thread vt = videoThread;
        while (!isStopRequested() && vt != null && vt.isAlive()) {
            if (waitIfPaused()) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Kills any running segment before starting new processes; the video thread captures its own
     * process and start time so a thread from an older segment exits once videoProcess no longer
     * equals its process.
     */
    private void startSegment(long startMs) throws Exception {
        stopSegment();
        segmentStartMs = startMs;
        if (hasAudioStream) {
            try {
                audioProcess = startAudio(source, options, startMs);
                audioProcess.getOutputStream().close();
            } catch (IOException e) {
                throw new MediaException("media.functionaltvs.error.decode",
                        "Could not start FFmpeg (audio): " + e.getMessage(), e, String.valueOf(e.getMessage()));
            }
        }
        if (hasVideoStream) {
            try {
                videoProcess = startVideo(source, options, startMs);
                videoProcess.getOutputStream().close();
            } catch (IOException e) {
                throw new MediaException("media.functionaltvs.error.decode",
                        "Could not start FFmpeg (video): " + e.getMessage(), e, String.valueOf(e.getMessage()));
            }
            Process vp = videoProcess;
            videoThread = new Thread(
                    () -> readVideo(vp, startMs), "FunctionalTVs-ffmpeg-video");
            videoThread.setDaemon(true);
            videoThread.setPriority(Thread.NORM_PRIORITY);
            videoThread.start();
        }
    }

    /**
     * Fields are cleared before the processes are killed, so the video loop sees the change, and
     * killing closes the pipes so blocked reads return.
     */
    private void stopSegment() {
        Thread vt = videoThread;
        videoThread = null;
        Process vp = videoProcess;
        Process ap = audioProcess;
        videoProcess = null;
        audioProcess = null;
        if (vp != null) {
            vp.destroyForcibly();
        }
        if (ap != null) {
            ap.destroyForcibly();
        }
        // The join is skipped when called from the video thread itself, which would otherwise wait
        // on itself.
        if (vt != null && vt != Thread.currentThread()) {
            vt.interrupt();
            try {
                vt.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Timestamps come from frames counted since the segment start: after 96000 frames a chunk is
     * stamped start + 2000 ms.
     */
    private boolean feedAudio() throws Exception {
        AudioSink sink = audioSink(AUDIO_RATE, AUDIO_CHANNELS);
        Process ap = audioProcess;
        if (ap == null) {
            return true;
        }
        InputStream in = ap.getInputStream();
        // Frames are 4 bytes (2 channels × s16). Read whole frames to keep the
        // byte and PTS streams aligned; max 8 KiB (2048 frames) per iteration.
        byte[] bytes = new byte[8192];
        short[] pcm = new short[AUDIO_CHUNK_FRAMES * AUDIO_CHANNELS];
        long framesRead = 0;
        long start = segmentStartMs;
        while (!isStopRequested()) {
            if (waitIfPaused()) {
                return false;
            }
            int n = readUpTo(in, bytes, bytes.length);
            if (n <= 0) {
                break;
            }
            // Four bytes per stereo frame, so 8192 bytes give 2048 frames.
            int frames = n / 4;
            int i = 0;
            for (int j = 0; j < frames * AUDIO_CHANNELS; j++) {
                // Little-endian: the low byte is masked and the high byte sign-extended by the
                // shift, so bytes 0x34, 0x12 give 0x1234.
                pcm[j] = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8));
                i += 2;
            }
            long ptsMs = start + (framesRead * 1000L) / AUDIO_RATE;
            framesRead += frames;
            if (!writeAudio(sink, pcm, 0, frames, ptsMs)) {
                return true; // sink shut down
            }
            markPlaying();
        }
        // At end of audio, waits up to 5 s for the video thread so trailing frames are delivered
        // before playback ends.
        Thread vt = videoThread;
        if (vt != null) {
            vt.join(5_000);
        }
        return true;
    }

    /**
     * Returns early once at least 1024 bytes of whole frames are read and nothing more is
     * available, so a slow stream is not held back waiting for a full 8 KiB; an immediate end of
     * stream returns 0.
     */
    private static int readUpTo(InputStream in, byte[] buf, int want) throws IOException {
        int off = 0;
        while (off < want) {
            int n = in.read(buf, off, want - off);
            if (n < 0) {
                break;
            }
            off += n;
            if (off >= 1024 && (off & 3) == 0 && in.available() == 0) {
                break; // got whole frames and nothing pending — flush what we have
            }
        }
        return off;
    }

    /**
     * Frames that are late, or for which no pooled frame was acquired, are read into a direct
     * scratch buffer and discarded so the pipe keeps its frame alignment.
     */
    private void readVideo(Process process, long startMs) {
        ReadableByteChannel channel = Channels.newChannel(process.getInputStream());
        ByteBuffer scratch = ByteBuffer.allocateDirect(outW * outH * 4);
        long index = 0;
        try {
            while (!isStopRequested() && !Thread.currentThread().isInterrupted()
                    && videoProcess == process) {
                // While paused nothing is read, so the process blocks once the pipe fills.
                if (isPaused()) {
                    Thread.sleep(20);
                    continue;
                }
                // At 30 fps, frame index 45 is stamped startMs + 1500.
                long ptsMs = startMs + (long) (index * 1000.0 / outputFps);
                long clock = clockMs();
                // Only audio drives the clock, so frames are dropped as late only when audio is
                // present; a frame at 1000 ms against a clock of 1200 is discarded.
                boolean late = hasAudioStream && ptsMs < clock - 120;
                VideoFrame frame = null;
                if (!late) {
                    // Waits until roughly 15 ms past the frame's time, clamped to 10–400 ms; pts
                    // 1000 with clock 900 waits 115 ms.
                    long wait = Math.max(10, Math.min(400, ptsMs - clock + 15));
                    frame = acquireFrame(wait);
                }
                ByteBuffer target = frame != null ? frame.prepare(outW, outH) : scratch;
                target.clear();
                target.limit(outW * outH * 4);
                // Every frame is exactly outW*outH*4 bytes; a short read means the pipe closed and
                // any acquired frame must go back to the pool, as it must when a seek or stop
                // interrupts the read.
                boolean complete = false;
                try {
                    complete = readFully(channel, target);
                } finally {
                    if (!complete && frame != null) {
                        releaseFrame(frame);
                    }
                }
                if (!complete) {
                    break; // EOF or process killed (seek/stop)
                }
                // Flip so the consumer reads the frame from position 0.
                target.flip();
                if (frame != null) {
                    frame.ptsMs = ptsMs;
                    submitFrame(frame);
                    if (!hasAudioStream) {
                        // With no audio, the video thread is what reports that playback has
                        // started.
                        markPlaying();
                    }
                }
                index++;
            }
        } catch (InterruptedException | ClosedByInterruptException ignored) {
            // seek/stop
        } catch (IOException ignored) {
            // pipe closed
        }
    }

    /**
     * Returns false at end of stream, possibly leaving part of the buffer filled.
     */
    private static boolean readFully(ReadableByteChannel channel, ByteBuffer target) throws IOException {
        while (target.hasRemaining()) {
            int n = channel.read(target);
            if (n < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces both processes with ones seeked to the new position.
     */
    @Override
    protected void performSeek(long positionMs) throws Exception {
        startSegment(positionMs);
    }

    @Override
    protected void restartFromStart() throws Exception {
        resetClock(0);
        segmentStartMs = 0;
    }

    /**
     * Killing the processes after the base stop unblocks any pipe reads in progress.
     */
    @Override
    public void stop() {
        super.stop();
        stopSegment();
    }

    @Override
    public void close() {
        super.close();
        stopSegment();
    }

    /** Backend label: always FFmpeg here. */
    public static String describe() {
        return "ffmpeg";
    }

    /** FFmpeg binary handed to the backend, or null. */
    @Nullable
    public static Path ffmpegOf(PlaybackOptions options) {
        return options.ffmpeg();
    }
}
