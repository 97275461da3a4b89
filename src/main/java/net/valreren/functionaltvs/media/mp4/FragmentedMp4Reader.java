/*
 * Reads MP4 files through a seekable channel without loading media data in full. open locates the
 * moov box, takes track, duration and trex defaults from it, and then looks at the boxes just
 * after moov for sidx indexes. Each track keeps its own cursor and sample queue. next drains the
 * queue and refills it through loadNextFragment, which walks top-level boxes, turns each moof's
 * traf/trun entries into file offsets and times, and reads only those byte ranges. seek clears the
 * queue and moves the cursor, using sidx entries when present or otherwise the tfdt times found by
 * walking moof boxes.
 */
package net.valreren.functionaltvs.media.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.common.io.SeekableByteChannel;
import org.jetbrains.annotations.Nullable;

/**
 * Reads fragmented MP4 (seekable segments or fragment streams).
 * moof/trun parsing; mdat is never loaded in full.
 */
public final class FragmentedMp4Reader implements AutoCloseable {
    /**
     * timescale is units per second, and durationMs is -1 when unknown. codec is "h264", "aac",
     * "mp4a" or the raw sample entry type. Width and height are set only for avc1/avc3, channels
     * and sampleRate only for mp4a. editOffsetUnits is subtracted from every timestamp before
     * conversion to ms.
     */
    public record TrackInfo(int id, boolean video, int timescale, long durationMs, String codec,
                            @Nullable ByteBuffer codecPrivate, int width, int height, int channels,
                            int sampleRate, long editOffsetUnits) {
    }
    /**
     * Times are in ms after the edit offset is removed; ptsMs is dtsMs plus the composition
     * offset, and sync comes from the sample flags.
     */
    public record Sample(ByteBuffer data, long ptsMs, long dtsMs, boolean sync) {
    }
    /**
     * Caps on bytes read into memory for one moov, one moof and one sample; exceeding them makes
     * the relevant path return false, null or throw.
     */
    private static final int MAX_MOOV_BYTES = 32 * 1024 * 1024;
    private static final int MAX_MOOF_BYTES = 8 * 1024 * 1024;
    private static final int MAX_SAMPLE_BYTES = 16 * 1024 * 1024;
    private final SeekableByteChannel channel;
    /**
     * Long.MAX_VALUE when size() fails, so scans then run until a header read returns null.
     */
    private final long fileSize;
    /**
     * End of moov; every scan, seek fallback and initial track cursor starts here.
     */
    private final long firstFragmentOffset;
    private final boolean fragmented;
    private final Map<Integer, TrackInfo> tracks = new HashMap<>();
    private final Map<Integer, Trex> trex = new HashMap<>();
    private final Map<Integer, List<SidxRef>> sidx = new HashMap<>();
    private final Map<Integer, TrackState> states = new HashMap<>();
    /**
     * Stays -1 unless mvhd or mehd gives a positive duration.
     */
    private long movieDurationMs = -1L;

    /**
     * Fallback values for fields a tfhd omits; tracks without a trex box use (0, 0, 0).
     */
    private record Trex(long defaultDuration, long defaultSize, long defaultFlags) {
    }
    /**
     * offset is an absolute file position of a subsegment; timeUnits is its earliest presentation
     * time in timescale units.
     */
    private record SidxRef(long offset, long timeUnits, long durationUnits, int timescale) {
    }
    /**
     * nextBoxOffset is where the next top-level header read happens; eof stays set until seek
     * clears it; dropBeforeMs of -1 disables filtering in next.
     */
    private static final class TrackState {
        long nextBoxOffset;
        final ArrayDeque<Sample> pending = new ArrayDeque<>();
        boolean eof;
        long dropBeforeMs = -1L;
    }

    private FragmentedMp4Reader(SeekableByteChannel channel, long firstFragmentOffset, boolean fragmented) {
        this.channel = channel;
        this.fileSize = safeSize(channel);
        this.firstFragmentOffset = firstFragmentOffset;
        this.fragmented = fragmented;
    }

    private static long safeSize(SeekableByteChannel ch) {
        try { return ch.size(); } catch (IOException e) { return Long.MAX_VALUE; }
    }

    public static boolean isFragmented(SeekableByteChannel ch) throws IOException {
        long size = safeSize(ch);
        long offset = 0;
        // Inspects at most 64 top-level boxes before giving up with false.
        for (int boxes = 0; boxes++ < 64; ) {
            BoxReader.Header h = BoxReader.header(ch, offset, size);
            if (h == null) return false;
            if (h.type().equals("moof")) return true;
            if (h.type().equals("moov")) {
                if (h.payloadSize() > MAX_MOOV_BYTES) return false;
                ByteBuffer moov = BoxReader.payload(ch, h, MAX_MOOV_BYTES);
                // A moov decides the answer: fragmented only when it has an mvex child.
                return BoxReader.child(moov, "mvex") != null;
            }
            // An mdat larger than 64 MiB (four times MAX_SAMPLE_BYTES) seen before moov ends the
            // probe with false.
            if (h.type().equals("mdat") && h.size() > (long) MAX_SAMPLE_BYTES * 4) return false;
            offset = h.end();
        }
        return false;
    }

    public static FragmentedMp4Reader open(SeekableByteChannel ch) throws IOException {
        long size = safeSize(ch);
        long offset = 0;
        ByteBuffer moov = null;
        long moovEnd = -1;
        // Boxes before moov are skipped, but a moof there is an error because trex defaults would
        // not yet be known.
        while (moov == null) {
            BoxReader.Header h = BoxReader.header(ch, offset, size);
            if (h == null) throw new IOException("No moov box found");
            if (h.type().equals("moov")) {
                moov = BoxReader.payload(ch, h, MAX_MOOV_BYTES);
                moovEnd = h.end();
            } else if (h.type().equals("moof")) {
                throw new IOException("Fragment before moov");
            }
            offset = h.end();
        }
        // Files without mvex still open; they simply yield no moof fragments to next.
        boolean fragmented = BoxReader.child(moov, "mvex") != null;
        FragmentedMp4Reader reader = new FragmentedMp4Reader(ch, moovEnd, fragmented);
        reader.parseMoov(moov);
        // Must follow parseMoov, since parseSidx consults the tracks map to assign each index to a
        // track.
        reader.scanIndex();
        return reader;
    }

    public boolean isFragmentedFile() { return fragmented; }
    /**
     * Order follows HashMap iteration, not file order.
     */
    public List<TrackInfo> tracks() { return new ArrayList<>(tracks.values()); }

    @Nullable
    public TrackInfo videoTrack() {
        // Returns the first video track in HashMap iteration order, not necessarily the lowest id.
        for (TrackInfo t : tracks.values()) if (t.video()) return t;
        return null;
    }

    @Nullable
    public TrackInfo audioTrack() {
        for (TrackInfo t : tracks.values()) if (!t.video()) return t;
        return null;
    }

    /**
     * Movie-level duration wins; otherwise the largest of the track durations and each track's
     * summed sidx durations, or -1 if none is known.
     */
    public long durationMs() {
        if (movieDurationMs > 0) return movieDurationMs;
        long best = -1;
        for (TrackInfo t : tracks.values()) best = Math.max(best, t.durationMs());
        for (var e : sidx.entrySet()) {
            long total = 0;
            // Each reference is converted separately and truncated, e.g. two refs of 90000 units
            // at timescale 90000 give 1000 + 1000 = 2000 ms.
            for (SidxRef r : e.getValue()) total += r.durationUnits() * 1000 / Math.max(1, r.timescale());
            best = Math.max(best, total);
        }
        return best;
    }

    private void parseMoov(ByteBuffer moov) throws IOException {
        ByteBuffer mvhd = BoxReader.child(moov, "mvhd");
        // Without mvhd, mehd durations are taken as milliseconds.
        long movieTimescale = 1000;
        if (mvhd != null) {
            int version = mvhd.get(0) & 0xFF;
            ByteBuffer b = mvhd.duplicate();
            b.position(4);
            // Version 1 stores creation and modification times as 64-bit values, version 0 as
            // 32-bit, so timescale and duration sit at different offsets.
            if (version == 1) {
                b.getLong();
                b.getLong();
                movieTimescale = BoxReader.u32(b);
                long duration = b.getLong();
                // Zero and all-ones durations mean unknown; e.g. duration 6000 at timescale 600
                // gives 10000 ms.
                if (duration > 0 && duration != 0xFFFFFFFFL) movieDurationMs = duration * 1000 / Math.max(1, movieTimescale);
            } else {
                b.getInt();
                b.getInt();
                movieTimescale = BoxReader.u32(b);
                long duration = BoxReader.u32(b);
                if (duration > 0 && duration != 0xFFFFFFFFL) movieDurationMs = duration * 1000 / Math.max(1, movieTimescale);
            }
        }

        ByteBuffer mvex = BoxReader.child(moov, "mvex");
        if (mvex != null) {
            long ts = movieTimescale;
            BoxReader.children(mvex, (type, payload) -> {
                if (type.equals("trex")) {
                    ByteBuffer b = payload.duplicate();
                    // Skips version/flags; trex then holds track_ID, description index, default
                    // duration, size and flags.
                    b.position(4);
                    int trackId = (int) BoxReader.u32(b);
                    BoxReader.u32(b); // default_sample_description_index
                    long dur = BoxReader.u32(b);
                    long sz = BoxReader.u32(b);
                    long flags = BoxReader.u32(b);
                    trex.put(trackId, new Trex(dur, sz, flags));
                } else if (type.equals("mehd")) {
                    ByteBuffer b = payload.duplicate();
                    int v = b.get(0) & 0xFF;
                    b.position(4);
                    long dur = v == 1 ? b.getLong() : BoxReader.u32(b);
                    // mehd is read after mvhd, so a positive mehd duration replaces the mvhd one.
                    if (dur > 0) movieDurationMs = dur * 1000 / Math.max(1, ts);
                }
            });
        }

        BoxReader.children(moov, (type, payload) -> {
            if (type.equals("trak")) {
                TrackInfo info = parseTrak(payload);
                if (info != null) {
                    tracks.put(info.id(), info);
                    TrackState st = new TrackState();
                    // Every track starts reading at the end of moov.
                    st.nextBoxOffset = firstFragmentOffset;
                    states.put(info.id(), st);
                }
            }
        });
        // parseTrak yields null for tracks that are neither video nor sound or that lack a sample
        // entry.
        if (tracks.isEmpty()) throw new IOException("No usable tracks (need avc1 video or mp4a audio)");
    }

    @Nullable
    private TrackInfo parseTrak(ByteBuffer trak) {
        ByteBuffer tkhd = BoxReader.child(trak, "tkhd");
        ByteBuffer mdia = BoxReader.child(trak, "mdia");
        if (tkhd == null || mdia == null) return null;

        int tkVersion = tkhd.get(0) & 0xFF;
        // track_ID follows version/flags plus creation and modification times: 4+4+4 bytes in
        // version 0, 4+8+8 in version 1.
        int trackId = (int) (tkVersion == 1 ? BoxReader.u32(pos(tkhd, 20)) : BoxReader.u32(pos(tkhd, 12)));

        ByteBuffer mdhd = BoxReader.child(mdia, "mdhd");
        ByteBuffer hdlr = BoxReader.child(mdia, "hdlr");
        ByteBuffer minf = BoxReader.child(mdia, "minf");
        if (mdhd == null || hdlr == null || minf == null) return null;

        int version = mdhd.get(0) & 0xFF;
        ByteBuffer b = mdhd.duplicate();
        b.position(4);
        int timescale;
        long duration;
        if (version == 1) {
            b.getLong();
            b.getLong();
            timescale = (int) BoxReader.u32(b);
            duration = b.getLong();
        } else {
            b.getInt();
            b.getInt();
            timescale = (int) BoxReader.u32(b);
            duration = BoxReader.u32(b);
        }
        // A non-positive timescale, including u32 values past int range after the cast, becomes
        // 1000 so later divisions never divide by zero.
        if (timescale <= 0) timescale = 1000;
        // E.g. duration 96000 at timescale 48000 gives 2000 ms.
        long durationMs = duration > 0 && duration != 0xFFFFFFFFL ? duration * 1000 / timescale : -1;

        // handler_type follows version/flags and the 4-byte pre_defined field.
        String handler = BoxReader.fourcc(pos(hdlr, 8));
        boolean video = handler.equals("vide");
        boolean audio = handler.equals("soun");
        if (!video && !audio) return null;

        ByteBuffer stbl = BoxReader.child(minf, "stbl");
        ByteBuffer stsd = stbl != null ? BoxReader.child(stbl, "stsd") : null;
        if (stsd == null) return null;
        ByteBuffer entries = stsd.duplicate();
        // Skips version/flags and entry_count to reach the first sample entry.
        entries.position(8);

        String[] codec = {null};
        ByteBuffer[] codecPrivate = {null};
        int[] dims = {0, 0, 0, 0};
        BoxReader.children(entries.slice(), (type, payload) -> {
            // Only the first sample entry is used, since every branch for a video or audio track
            // sets codec.
            if (codec[0] != null) return;
            if (video && (type.equals("avc1") || type.equals("avc3"))) {
                codec[0] = "h264";
                // Width and height sit at 24 and 26 of the visual sample entry; child boxes such
                // as avcC follow its 78-byte fixed part.
                dims[0] = BoxReader.u16(pos(payload, 24));
                dims[1] = BoxReader.u16(pos(payload, 26));
                ByteBuffer rest = payload.duplicate();
                rest.position(78);
                codecPrivate[0] = BoxReader.child(rest.slice(), "avcC");
            } else if (video) {
                codec[0] = type;
            } else if (audio && type.equals("mp4a")) {
                ByteBuffer buf = payload.duplicate();
                int soundVersion = BoxReader.u16(pos(buf, 8));
                dims[2] = BoxReader.u16(pos(buf, 16));
                // samplerate is 16.16 fixed point, e.g. 0xAC440000 shifted right by 16 gives
                // 44100.
                dims[3] = (int) (BoxReader.u32(pos(buf, 24)) >> 16);
                // Sound entry versions 1 and 2 add 16 or 36 bytes after the 28-byte base before
                // child boxes start.
                int headerLen = 28 + (soundVersion == 1 ? 16 : (soundVersion == 2 ? 36 : 0));
                ByteBuffer rest = payload.duplicate();
                rest.position(Math.min(headerLen, rest.limit()));
                ByteBuffer esds = BoxReader.child(rest.slice(), "esds");
                ByteBuffer asc = esds != null ? parseEsds(esds) : null;
                // "aac" only when esds yields decoder-specific bytes; otherwise "mp4a" with no
                // codecPrivate.
                codec[0] = asc != null ? "aac" : "mp4a";
                codecPrivate[0] = asc;
            } else if (audio) {
                codec[0] = type;
            }
        });
        if (codec[0] == null) return null;

        long editOffset = 0;
        ByteBuffer edts = BoxReader.child(trak, "edts");
        ByteBuffer elst = edts != null ? BoxReader.child(edts, "elst") : null;
        if (elst != null) {
            ByteBuffer b2 = elst.duplicate();
            int v = b2.get(0) & 0xFF;
            b2.position(4);
            long count = BoxReader.u32(b2);
            // Takes the first entry with a non-negative media_time; -1 marks an empty edit and is
            // skipped. The loop stops early if fewer bytes remain than one entry (12 or 20).
            for (long i = 0; i < count && b2.remaining() >= (v == 1 ? 20 : 12); i++) {
                if (v == 1) b2.getLong(); else b2.getInt(); // segment_duration
                long mediaTime = v == 1 ? b2.getLong() : b2.getInt();
                b2.getInt(); // media_rate
                if (mediaTime >= 0) {
                    editOffset = mediaTime;
                    break;
                }
            }
        }

        return new TrackInfo(trackId, video, timescale, durationMs, codec[0], codecPrivate[0],
                dims[0], dims[1], dims[2], dims[3], editOffset);
    }

    @Nullable
    private static ByteBuffer parseEsds(ByteBuffer esds) {
        ByteBuffer b = esds.duplicate();
        b.position(4);
        try {
            if ((b.get() & 0xFF) != 0x03) return null;
            readDescriptorLength(b);
            b.getShort();
            int flags = b.get() & 0xFF;
            if ((flags & 0x80) != 0) b.getShort();
            if ((flags & 0x40) != 0) {
                int len = b.get() & 0xFF;
                b.position(b.position() + len);
            }
            if ((flags & 0x20) != 0) b.getShort();
            if ((b.get() & 0xFF) != 0x04) return null;
            readDescriptorLength(b);
            b.get();
            b.get();
            b.get();
            b.getShort();
            b.getInt();
            b.getInt();
            if ((b.get() & 0xFF) != 0x05) return null;
            int len = readDescriptorLength(b);
            if (len <= 0 || len > b.remaining()) return null;
            byte[] asc = new byte[len];
            b.get(asc);
            return ByteBuffer.wrap(asc);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads up to four bytes, 7 bits each, while the high bit is set; e.g. 0x81 0x10 gives (1 <<
     * 7) | 16 = 144.
     */
    private static int readDescriptorLength(ByteBuffer b) {
        int len = 0;
        for (int i = 0; i < 4; i++) {
            int c = b.get() & 0xFF;
            len = (len << 7) | (c & 0x7F);
            if ((c & 0x80) == 0) break;
        }
        return len;
    }

    /**
     * Works on a duplicate so the caller's position is untouched, and clamps to the limit instead
     * of throwing on a short box.
     */
    private static ByteBuffer pos(ByteBuffer b, int position) {
        ByteBuffer d = b.duplicate();
        d.position(Math.min(position, d.limit()));
        return d;
    }

    /**
     * Checks at most 16 boxes after moov, stopping at the first moof or mdat, and parses any sidx
     * whose payload is under 4 MiB.
     */
    private void scanIndex() throws IOException {
        long offset = firstFragmentOffset;
        for (int boxes = 0; boxes++ < 16; ) {
            BoxReader.Header h = BoxReader.header(channel, offset, fileSize);
            if (h == null || h.type().equals("moof") || h.type().equals("mdat")) break;
            if (h.type().equals("sidx") && h.payloadSize() < 4 * 1024 * 1024) parseSidx(h);
            offset = h.end();
        }
    }

    private void parseSidx(BoxReader.Header h) throws IOException {
        ByteBuffer b = BoxReader.payload(channel, h, 4 * 1024 * 1024);
        int version = b.get(0) & 0xFF;
        b.position(4);
        int referenceId = (int) BoxReader.u32(b);
        int timescale = (int) BoxReader.u32(b);
        long earliest;
        long firstOffset;
        if (version == 1) {
            earliest = b.getLong();
            firstOffset = b.getLong();
        } else {
            earliest = BoxReader.u32(b);
            firstOffset = BoxReader.u32(b);
        }
        b.getShort(); // reserved
        int count = BoxReader.u16(b);
        List<SidxRef> refs = new ArrayList<>(count);
        // Offsets count from the end of the sidx box; e.g. a sidx ending at 1000 with first_offset
        // 0 and sizes 5000 and 6000 gives refs at 1000 and 6000.
        long offset = h.end() + firstOffset;
        long time = earliest;
        for (int i = 0; i < count; i++) {
            if (b.remaining() < 12) break;
            long sizeAndType = BoxReader.u32(b);
            long duration = BoxReader.u32(b);
            b.getInt(); // SAP info
            long size = sizeAndType & 0x7FFFFFFFL;
            // hierarchical references are not indexed, but still advance offset and time
            if ((sizeAndType & 0x80000000L) == 0) {
                refs.add(new SidxRef(offset, time, duration, timescale <= 0 ? 1 : timescale));
            }
            offset += size;
            time += duration;
        }
        if (!refs.isEmpty()) {
            // An unknown reference_ID is still assigned when there is exactly one track; a later
            // sidx for the same track replaces the earlier one.
            if (tracks.containsKey(referenceId)) sidx.put(referenceId, refs);
            else if (tracks.size() == 1) sidx.put(tracks.keySet().iterator().next(), refs);
        }
    }

    /** Returns the next sample for the track, or null at end of stream. */
    @Nullable
    public Sample next(int trackId) throws IOException {
        TrackState st = states.get(trackId);
        TrackInfo info = tracks.get(trackId);
        if (st == null || info == null) return null;
        // After a seek, audio samples earlier than the target are discarded, while video samples
        // pass through from the fragment start, and the filter ends at the first video sample at
        // or after the target.
        while (true) {
            Sample s = st.pending.pollFirst();
            if (s != null) {
                if (st.dropBeforeMs >= 0) {
                    boolean isVideo = info.video();
                    if (!isVideo && s.ptsMs() < st.dropBeforeMs) continue;
                    if (isVideo && s.ptsMs() >= st.dropBeforeMs) st.dropBeforeMs = -1;
                }
                return s;
            }
            if (st.eof) return null;
            // An empty queue triggers loading the next fragment that has samples for this track;
            // once none remain, eof makes later calls return null immediately.
            if (!loadNextFragment(trackId, st, info)) {
                st.eof = true;
                return null;
            }
        }
    }

    /** Repositions the track so the next samples start at or before positionMs. */
    public void seek(int trackId, long positionMs) throws IOException {
        TrackState st = states.get(trackId);
        TrackInfo info = tracks.get(trackId);
        if (st == null || info == null) return;
        st.pending.clear();
        st.eof = false;
        // Filtering is deferred to next because the chosen fragment may start well before
        // positionMs.
        st.dropBeforeMs = positionMs;
        List<SidxRef> refs = sidx.get(trackId);
        if (refs != null && !refs.isEmpty()) {
            // Targets before the first reference fall back to it.
            SidxRef best = refs.get(0);
            for (SidxRef r : refs) {
                // The edit offset is rescaled from track units to sidx units before conversion;
                // e.g. with no edit offset, refs at 0, 2000 and 4000 units at timescale 1000,
                // seeking to 3000 ms picks the 2000 ref.
                long startMs = (r.timeUnits() - info.editOffsetUnits() * r.timescale() / Math.max(1, info.timescale())) * 1000 / r.timescale();
                if (startMs <= positionMs) best = r; else break;
            }
            st.nextBoxOffset = best.offset();
            return;
        }
        // Fallback: walk fragments, picking the latest fragment whose decode time starts at or before target.
        long offset = firstFragmentOffset;
        long chosen = firstFragmentOffset;
        for (int guard = 0; guard++ < 100000; ) {
            BoxReader.Header h = BoxReader.header(channel, offset, fileSize);
            if (h == null) break;
            if (h.type().equals("moof")) {
                Long decodeTime = fragmentDecodeTimeUnits(h, trackId);
                if (decodeTime != null) {
                    long ms = (decodeTime - info.editOffsetUnits()) * 1000 / info.timescale();
                    if (ms > positionMs) break;
                    chosen = h.offset();
                }
            }
            offset = h.end();
        }
        st.nextBoxOffset = chosen;
    }

    @Nullable
    private Long fragmentDecodeTimeUnits(BoxReader.Header moof, int trackId) throws IOException {
        if (moof.payloadSize() > MAX_MOOF_BYTES) return null;
        ByteBuffer payload = BoxReader.payload(channel, moof, MAX_MOOF_BYTES);
        Long[] result = {null};
        BoxReader.children(payload, (type, traf) -> {
            if (!type.equals("traf") || result[0] != null) return;
            ByteBuffer tfhd = BoxReader.child(traf, "tfhd");
            ByteBuffer tfdt = BoxReader.child(traf, "tfdt");
            if (tfhd == null || tfdt == null) return;
            if ((int) BoxReader.u32(pos(tfhd, 4)) != trackId) return;
            int version = tfdt.get(0) & 0xFF;
            result[0] = version == 1 ? pos(tfdt, 4).getLong() : BoxReader.u32(pos(tfdt, 4));
        });
        return result[0];
    }

    /**
     * The cursor moves past each box before it is parsed, so a moof with no samples for this
     * track, or one rejected as too large, is not read again on the next call. At most 100000
     * boxes are examined per call.
     */
    private boolean loadNextFragment(int trackId, TrackState st, TrackInfo info) throws IOException {
        for (int guard = 0; guard++ < 100000; ) {
            BoxReader.Header h = BoxReader.header(channel, st.nextBoxOffset, fileSize);
            if (h == null) return false;
            st.nextBoxOffset = h.end();
            if (!h.type().equals("moof")) continue;
            if (h.payloadSize() > MAX_MOOF_BYTES) throw new IOException("moof too large");
            ByteBuffer moof = BoxReader.payload(channel, h, MAX_MOOF_BYTES);
            List<Sample> samples = parseFragment(moof, h.offset(), trackId, info);
            if (!samples.isEmpty()) {
                st.pending.addAll(samples);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the whole sample layout first, without reading media, then reads each non-empty
     * sample; so a bounds error leaves no partial sample list.
     */
    private List<Sample> parseFragment(ByteBuffer moof, long moofOffset, int trackId, TrackInfo info) throws IOException {
        List<long[]> layout = new ArrayList<>(); // {fileOffset, size, dts, cto, isKey}
        Trex defaults = trex.getOrDefault(trackId, new Trex(0, 0, 0));
        IOException[] error = {null};
        BoxReader.children(moof, (type, traf) -> {
            if (!type.equals("traf") || error[0] != null) return;
            ByteBuffer tfhd = BoxReader.child(traf, "tfhd");
            if (tfhd == null) return;
            ByteBuffer th = tfhd.duplicate();
            // Version/flags word; tfhd flags 0x1 base offset, 0x2 description index, 0x8/0x10/0x20
            // default duration, size and flags.
            int tfFlags = th.getInt() & 0xFFFFFF;
            int id = (int) BoxReader.u32(th);
            if (id != trackId) return;
            long baseDataOffset = moofOffset;
            boolean explicitBase = false;
            if ((tfFlags & 0x1) != 0) {
                baseDataOffset = th.getLong();
                explicitBase = true;
            }
            if ((tfFlags & 0x2) != 0) th.getInt();
            // Fields absent from tfhd fall back to the trex values for the track.
            long defDuration = (tfFlags & 0x8) != 0 ? BoxReader.u32(th) : defaults.defaultDuration();
            long defSize = (tfFlags & 0x10) != 0 ? BoxReader.u32(th) : defaults.defaultSize();
            long defFlags = (tfFlags & 0x20) != 0 ? BoxReader.u32(th) : defaults.defaultFlags();
            if (!explicitBase && (tfFlags & 0x20000) == 0) baseDataOffset = moofOffset;

            long decodeTime = 0;
            ByteBuffer tfdt = BoxReader.child(traf, "tfdt");
            if (tfdt != null) {
                int version = tfdt.get(0) & 0xFF;
                decodeTime = version == 1 ? pos(tfdt, 4).getLong() : BoxReader.u32(pos(tfdt, 4));
            }

            // Held in arrays because the trun lambda must update them; without a trun data offset,
            // a run continues where the previous run in this traf ended.
            long[] runOffset = {baseDataOffset};
            long[] dts = {decodeTime};
            long fDefDuration = defDuration, fDefSize = defSize, fDefFlags = defFlags, fBase = baseDataOffset;
            BoxReader.children(traf, (trunType, payload) -> {
                if (!trunType.equals("trun")) return;
                ByteBuffer tr = payload.duplicate();
                int vf = tr.getInt();
                int trunVersion = (vf >>> 24) & 0xFF;
                int flags = vf & 0xFFFFFF;
                long count = BoxReader.u32(tr);
                // Data offset is signed and relative to the traf base, which defaults to the moof
                // start.
                if ((flags & 0x1) != 0) runOffset[0] = fBase + tr.getInt();
                long firstFlags = (flags & 0x4) != 0 ? BoxReader.u32(tr) : -1;
                // E.g. 10 samples with default duration 1024 advance the decode time by 10240
                // units without adding layout entries.
                if ((flags & 0xF00) == 0 && fDefSize <= 0) {
                    // every sample is empty and would be skipped; only the decode time advances
                    dts[0] += fDefDuration * count;
                    return;
                }
                for (long i = 0; i < count; i++) {
                    long duration = (flags & 0x100) != 0 ? BoxReader.u32(tr) : fDefDuration;
                    long size = (flags & 0x200) != 0 ? BoxReader.u32(tr) : fDefSize;
                    // Per-sample flags win, then first-sample flags for the first entry, then the
                    // defaults.
                    long sflags = (flags & 0x400) != 0 ? BoxReader.u32(tr) : (i == 0 && firstFlags >= 0 ? firstFlags : fDefFlags);
                    long cto = 0;
                    if ((flags & 0x800) != 0) {
                        // Version 0 offsets are unsigned, version 1 signed, allowing pts before
                        // dts.
                        cto = trunVersion == 0 ? BoxReader.u32(tr) : tr.getInt();
                    }
                    // Lambdas cannot throw checked exceptions, so the error is stored and the
                    // fragment parse fails after the walk.
                    if (size > 0 && (runOffset[0] < 0 || size > fileSize - runOffset[0])) {
                        error[0] = new IOException("Sample outside file at offset " + runOffset[0]);
                        return;
                    }
                    // Bit 16 is sample_is_non_sync_sample; clear means a sync sample.
                    boolean sync = ((sflags >> 16) & 1) == 0;
                    layout.add(new long[] {runOffset[0], size, dts[0], cto, sync ? 1 : 0});
                    runOffset[0] += size;
                    dts[0] += duration;
                }
            });
        });
        if (error[0] != null) throw error[0];

        List<Sample> samples = new ArrayList<>(layout.size());
        for (long[] l : layout) {
            // Oversized samples fail the whole fragment rather than being skipped.
            if (l[1] > MAX_SAMPLE_BYTES) throw new IOException("Sample too large: " + l[1]);
            // Zero-size samples get no Sample, though their duration already advanced later decode
            // times.
            if (l[1] <= 0) continue;
            ByteBuffer data = BoxReader.read(channel, l[0], (int) l[1]);
            // E.g. dts 93000, cto 3000, edit offset 3000 at timescale 90000 gives dtsMs 1033 and
            // ptsMs 1033; with cto 0 and dts 93000 the same track gives dtsMs 1000.
            long dtsMs = (l[2] - info.editOffsetUnits()) * 1000 / info.timescale();
            long ptsMs = (l[2] + l[3] - info.editOffsetUnits()) * 1000 / info.timescale();
            samples.add(new Sample(data, ptsMs, dtsMs, l[4] == 1));
        }
        return samples;
    }

    @Override
    public void close() throws IOException {
        // Closes the channel passed to open.
        channel.close();
    }

    /**
     * Read-only view, empty when the track has no sidx.
     */
    List<SidxRef> indexFor(int trackId) { return Collections.unmodifiableList(sidx.getOrDefault(trackId, List.of())); }
}
