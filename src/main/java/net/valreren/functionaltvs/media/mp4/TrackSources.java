/*
 * Opens an MP4 channel and returns up to one video and one audio source, each emitting H.264
 * Annex-B or raw AAC packets with millisecond timestamps. open probes whether the file is
 * fragmented and passes the channel either to FragmentedMp4Reader or to jcodec's MP4Demuxer. Each
 * path wraps a supported track in an adapter class and records the codec name of any track it
 * rejects. Both sources read through the same reader or demuxer, which comes back as the container
 * for the caller to close. Fragmented video is rewritten from length-prefixed AVCC to start codes
 * by toAnnexB, and progressive audio has its ADTS header skipped.
 */
package net.valreren.functionaltvs.media.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import net.valreren.functionaltvs.media.MediaException;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jetbrains.annotations.Nullable;

/**
 * Opens an MP4 as per-track, normalized sources — in either kind of file.
 *
 * <p>Every source speaks one format regardless of what it contains:
 * <ul>
 *   <li>video is <b>H.264 Annex-B</b> {@link MediaPacket}s,</li>
 *   <li>audio is <b>AAC raw</b> {@link MediaPacket}s,</li>
 *   <li>parameter sets (SPS/PPS) are exposed once, out-of-band.</li>
 * </ul>
 * Progressive and fragmented files are folded together here, so every backend
 * above is written against exactly one shape.
 */
public final class TrackSources {
    private TrackSources() {}

    /** A video track. */
    public interface VideoTrackSource extends AutoCloseable {
        int width();
        int height();
        /** Annex-B SPS/PPS, ready to prepend to decoder input. */
        ByteBuffer annexBHeaders();
        /** Next coded frame, or null at end of stream. */
        @Nullable MediaPacket next() throws IOException;
        void seek(long positionMs) throws IOException;
        long durationMs();
        /**
         * Closing a source does nothing by default; the shared reader or demuxer is released only
         * through Opened.container.
         */
        default void close() {}
    }

    /** An audio track. */
    public interface AudioTrackSource extends AutoCloseable {
        /** AAC AudioSpecificConfig. */
        ByteBuffer audioSpecificConfig();
        /** Next coded frame, or null at end of stream. */
        @Nullable MediaPacket next() throws IOException;
        void seek(long positionMs) throws IOException;
        long durationMs();
        default void close() {}
    }

    /** The opened file: sources plus what we found but refused to decode. */
    public record Opened(
        @Nullable VideoTrackSource video,
        @Nullable AudioTrackSource audio,
        /** Codec we saw but declined; null = fine. */
        @Nullable String unsupportedVideoCodec,
        @Nullable String unsupportedAudioCodec,
        /** The underlying reader or demuxer. */
        AutoCloseable container
    ) {}

    /**
     * Open an MP4, fragmented or progressive, and hand back normalized sources.
     * Callers are responsible for {@link Opened#container()}.
     */
    public static Opened open(SeekableByteChannel channel, boolean wantVideo) throws MediaException {
        // Any IOException or RuntimeException from probing or opening becomes a MediaException
        // with the parse key, and the cause's message is appended to its text.
        try {
            if (FragmentedMp4Reader.isFragmented(channel)) {
                return openFragmented(channel, wantVideo);
            }
            return openProgressive(channel, wantVideo);
        } catch (IOException | RuntimeException e) {
            throw new MediaException("media.functionaltvs.error.mp4_parse",
                "Not a readable MP4 file: " + e.getMessage(), e);
        }
    }

    // ---- Fragmented ----------------------------------------------------------

    private static Opened openFragmented(SeekableByteChannel channel, boolean wantVideo) throws IOException {
        var reader = FragmentedMp4Reader.open(channel);

        // A file without a video or audio track leaves both the source and the codec name null for
        // that kind.
        VideoTrackSource video = null;
        AudioTrackSource audio = null;
        String badVideo = null;
        String badAudio = null;

        var v = reader.videoTrack();
        // Video is only looked at when wantVideo is set, so with it false even an unsupported
        // video codec leaves badVideo null; audio below is examined either way.
        if (wantVideo && v != null) {
            // The avcC in codecPrivate must be present because FragmentedVideo parses it in its
            // constructor; anything else records the codec name instead.
            if (v.codec().equals("h264") && v.codecPrivate() != null) {
                video = new FragmentedVideo(reader, v);
            } else badVideo = v.codec();
        }
        var a = reader.audioTrack();
        if (a != null) {
            if (a.codec().equals("aac") && a.codecPrivate() != null) {
                audio = new FragmentedAudio(reader, a);
            } else badAudio = a.codec();
        }
        return new Opened(video, audio, badVideo, badAudio, reader);
    }

    private static final class FragmentedVideo implements VideoTrackSource {
        private final FragmentedMp4Reader reader;
        private final FragmentedMp4Reader.TrackInfo info;
        private final ByteBuffer headers;
        private final int nalLengthSize;

        FragmentedVideo(FragmentedMp4Reader reader, FragmentedMp4Reader.TrackInfo info) {
            this.reader = reader;
            this.info = info;
            // Working on duplicates leaves the track's own buffer position untouched, and the
            // parser gets a further copy so avcC stays available for the absolute read below.
            ByteBuffer avcC = info.codecPrivate().duplicate();
            AvcCBox box = H264Utils.parseAVCCFromBuffer(avcC.duplicate());
            this.headers = H264Utils.avcCToAnnexB(box);
            // The byte at index 4 of the avcC record holds the NAL length size minus one in its
            // low two bits; for example 0xFF gives 3 + 1 = 4-byte length prefixes.
            this.nalLengthSize = (avcC.get(4) & 0x03) + 1;
        }

        @Override public int width() { return info.width(); }
        @Override public int height() { return info.height(); }

        /**
         * A duplicate is handed out so a caller reading the headers cannot move the position of
         * the stored buffer.
         */
        @Override public ByteBuffer annexBHeaders() { return headers.duplicate(); }

        @Override public MediaPacket next() throws IOException {
            var s = reader.next(info.id());
            if (s == null) return null;
            // A null sample from the reader means end of stream for this track id; otherwise the
            // sample's sync flag becomes the packet's keyframe flag.
            return new MediaPacket(toAnnexB(s.data(), nalLengthSize), s.ptsMs(), s.sync());
        }

        @Override public void seek(long positionMs) throws IOException {
            reader.seek(info.id(), positionMs);
        }

        @Override public long durationMs() {
            // The track's own duration wins when positive; a duration of 0 falls back to the
            // reader's whole-file duration.
            return info.durationMs() > 0 ? info.durationMs() : reader.durationMs();
        }
    }

    private static final class FragmentedAudio implements AudioTrackSource {
        private final FragmentedMp4Reader reader;
        private final FragmentedMp4Reader.TrackInfo info;

        FragmentedAudio(FragmentedMp4Reader reader, FragmentedMp4Reader.TrackInfo info) {
            this.reader = reader;
            this.info = info;
        }

        @Override public ByteBuffer audioSpecificConfig() {
            return info.codecPrivate().duplicate();
        }

        @Override public MediaPacket next() throws IOException {
            var s = reader.next(info.id());
            // Sample bytes pass through unchanged and every AAC frame is marked as a sync point.
            return s == null ? null : new MediaPacket(s.data(), s.ptsMs(), true);
        }

        @Override public void seek(long positionMs) throws IOException {
            reader.seek(info.id(), positionMs);
        }

        @Override public long durationMs() {
            return info.durationMs() > 0 ? info.durationMs() : reader.durationMs();
        }
    }

    /** Convert one length-prefixed AVCC access unit to Annex-B start codes. */
    static ByteBuffer toAnnexB(ByteBuffer avcc, int lengthSize) {
        ByteBuffer in = avcc.duplicate();
        // Each NAL swaps its length prefix for a 4-byte start code, so 4-byte prefixes give the
        // same size and 1- or 2-byte prefixes grow by 3 or 2 per NAL; the 64 spare bytes absorb
        // small growth before a reallocation.
        ByteBuffer out = ByteBuffer.allocate(in.remaining() + 64);
        while (in.remaining() >= lengthSize) {
            long len = 0;
            // The prefix is read big-endian; with lengthSize 4, the bytes 00 00 00 05 give len 5.
            for (int i = 0; i < lengthSize; i++) len = (len << 8) | (in.get() & 0xFF);
            // A zero length or one running past the remaining bytes ends the conversion, keeping
            // the NALs already copied and dropping the rest.
            if (len <= 0 || len > in.remaining()) break;
            // grow if needed
            if (out.remaining() < len + 4) {
                // The new capacity is twice the old plus this NAL and its start code, so after
                // copying the written bytes there is always room for this NAL in one step.
                ByteBuffer bigger = ByteBuffer.allocate(out.capacity() * 2 + (int) len + 4);
                out.flip();
                bigger.put(out);
                out = bigger;
            }
            out.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 1);
            int limit = in.limit();
            // Narrowing the limit makes put copy exactly len bytes and leave in positioned at the
            // next prefix; the old limit is restored right after.
            in.limit(in.position() + (int) len);
            out.put(in);
            in.limit(limit);
        }
        // Flipping makes the returned buffer span from 0 to the last byte written.
        out.flip();
        return out;
    }

    // ---- Progressive ---------------------------------------------------------

    private static Opened openProgressive(SeekableByteChannel channel, boolean wantVideo) throws IOException {
        var demuxer = MP4Demuxer.createMP4Demuxer(channel);

        VideoTrackSource video = null;
        AudioTrackSource audio = null;
        String badVideo = null;
        String badAudio = null;

        List<DemuxerTrack> videos = demuxer.getVideoTracks();
        if (wantVideo && !videos.isEmpty()) {
            var t = (SeekableDemuxerTrack) videos.get(0);
            var meta = t.getMeta();
            if (meta.getCodec() == Codec.H264 && meta.getCodecPrivate() != null) {
                video = new JCodecVideo(t, meta);
            } else {
                // A rejected track is reported by its jcodec Codec enum name, or "unknown" when
                // the demuxer found no codec.
                badVideo = meta.getCodec() == null ? "unknown" : meta.getCodec().name();
            }
        }
        List<DemuxerTrack> audios = demuxer.getAudioTracks();
        if (!audios.isEmpty()) {
            var t = (SeekableDemuxerTrack) audios.get(0);
            var meta = t.getMeta();
            if (meta.getCodec() == Codec.AAC && meta.getCodecPrivate() != null) {
                audio = new JCodecAudio(t, meta);
            } else {
                badAudio = meta.getCodec() == null ? "unknown" : meta.getCodec().name();
            }
        }
        // The demuxer is the container, shared by both sources.
        return new Opened(video, audio, badVideo, badAudio, demuxer);
    }

    private static final class JCodecVideo implements VideoTrackSource {
        private final SeekableDemuxerTrack track;
        private final DemuxerTrackMeta meta;
        private final int width;
        private final int height;

        JCodecVideo(SeekableDemuxerTrack t, DemuxerTrackMeta meta) {
            this.track = t;
            this.meta = meta;
            // Missing codec metadata or size leaves width and height at 0.
            Size size = meta.getVideoCodecMeta() != null ? meta.getVideoCodecMeta().getSize() : null;
            this.width = size != null ? size.getWidth() : 0;
            this.height = size != null ? size.getHeight() : 0;
        }

        @Override public int width() { return width; }
        @Override public int height() { return height; }
        /**
         * The codec private data is returned as is, without the AVCC conversion the fragmented
         * path applies.
         */
        @Override public ByteBuffer annexBHeaders() { return meta.getCodecPrivate().duplicate(); }

        @Override public MediaPacket next() throws IOException {
            Packet p = track.nextFrame();
            if (p == null) return null;
            // Presentation time in seconds is scaled to milliseconds and truncated, so 1.2345 s
            // becomes 1234 ms; the frame data is passed through without rewriting.
            return new MediaPacket(p.getData(), (long) (p.getPtsD() * 1000.0), p.isKeyFrame());
        }

        @Override public void seek(long positionMs) throws IOException {
            // jcodec seeks in seconds, so 2500 ms becomes 2.5.
            track.seek(positionMs / 1000.0);
            // Decoding starts at the keyframe at or before that sample; the backend drops the frames
            // before the target. gotoSyncFrame does nothing for the current frame, hence the step back.
            long frame = track.getCurFrame();
            // Frame 0 is skipped, and the sync-frame search runs only when stepping back to the
            // previous frame succeeded.
            if (frame > 0 && track.gotoFrame(frame - 1)) track.gotoSyncFrame(frame);
        }

        /**
         * Total duration in seconds is scaled to milliseconds and truncated.
         */
        @Override public long durationMs() { return (long) (meta.getTotalDuration() * 1000.0); }
    }

    private static final class JCodecAudio implements AudioTrackSource {
        private final SeekableDemuxerTrack track;
        private final DemuxerTrackMeta meta;

        JCodecAudio(SeekableDemuxerTrack t, DemuxerTrackMeta meta) {
            this.track = t;
            this.meta = meta;
        }

        @Override public ByteBuffer audioSpecificConfig() { return meta.getCodecPrivate().duplicate(); }

        @Override public MediaPacket next() throws IOException {
            Packet p = track.nextFrame();
            if (p == null) return null;
            // jcodec hands each AAC frame out behind a 7-byte ADTS header: read() steps over it,
            // so the packet is raw AAC.
            ByteBuffer data = p.getData();
            ADTSParser.read(data);
            // Every AAC frame counts as a sync point, and the timestamp is converted the same way
            // as for video.
            return new MediaPacket(data, (long) (p.getPtsD() * 1000.0), true);
        }

        @Override public void seek(long positionMs) throws IOException {
            // No keyframe adjustment follows, since every audio packet is already marked as sync.
            track.seek(positionMs / 1000.0);
        }

        @Override public long durationMs() { return (long) (meta.getTotalDuration() * 1000.0); }
    }
}
