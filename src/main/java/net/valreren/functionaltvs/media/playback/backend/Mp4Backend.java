/*
 * Plays MP4 media fetched over HTTP range requests, decoding H.264 video and AAC audio in one loop
 * and taking audio from a separate stream when one is given and decodable. open() builds the
 * tracks, the decoders, a ring of picture buffers and the output size. decodeLoop() alternates
 * between topping up the audio sink and decoding one video packet, pacing video against the clock
 * while audio still plays. Decoded pictures pass through a small PTS-sorted reorder buffer, then
 * emit() hands each to a single-thread converter that turns it into RGBA and submits the frame.
 * Seeks wait for the pending conversion, drop queued pictures and reset the end-of-track flags.
 */
package net.valreren.functionaltvs.media.playback.backend;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.http.HttpRangeChannel;
import net.valreren.functionaltvs.media.mp4.MediaPacket;
import net.valreren.functionaltvs.media.mp4.TrackSources;
import net.valreren.functionaltvs.media.playback.AudioSink;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.util.FrameConverter;
import net.valreren.functionaltvs.media.util.MediaExecutor;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

/**
 * Playback backend for MP4 files: H.264 video decoded with JCodec and AAC audio decoded with JAAD.
 * An optional separate audio stream can replace the muxed audio track. Colour conversion runs on a
 * single-thread converter executor.
 */
public final class Mp4Backend extends AbstractPlaybackBackend {

  /**
   * Size of the ring of preallocated picture buffers; each video packet decodes into the next one
   * in turn, so a buffer is written again after six decode calls.
   */
  private static final int DECODE_BUFFERS = 6;

  /**
   * Pictures held in the reorder buffer before the earliest is emitted; once a third arrives, the
   * lowest-PTS one leaves, so frames decoded out of presentation order come out sorted.
   */
  private static final int REORDER_DEPTH = 2;

  /**
   * How far past the clock the next queued picture may be before video decoding waits while audio
   * is still playing.
   */
  private static final long VIDEO_LEAD_MS = 250L;

  /**
   * Audio packets keep being decoded until the sink reports at least this much buffered.
   */
  private static final long AUDIO_LEAD_MS = 1_200L;

  /**
   * Caps audio packets per loop pass so a slowly filling sink cannot starve video decoding.
   */
  private static final int MAX_AUDIO_PACKETS_PER_PASS = 64;

  /**
   * Channels and containers in the order open() created them; closeQuietly() closes them in
   * reverse.
   */
  private final List<AutoCloseable> resources = new ArrayList<>();

  private TrackSources.VideoTrackSource videoTrack;
  private TrackSources.AudioTrackSource audioTrack;
  private H264Decoder h264;
  private byte[][][] decodeBuffers;
  private int decodeBufferIndex;
  private Decoder aacDecoder;
  private int outW;
  private int outH;
  /**
   * Seek target in ms, or -1 for none; emit() drops earlier pictures until the first one at or
   * past it arrives.
   */
  private long skipVideoBeforeMs = -1L;
  /**
   * Set when the video track returns no packet; cleared by seekTracks().
   */
  private boolean videoDone;
  private boolean audioDone;
  /** Decoded pictures awaiting presentation, kept sorted by PTS. */
  private final List<Picture> reorder = new ArrayList<>();
  /**
   * PTS of the picture at the same index in reorder; both lists are always changed together.
   */
  private final List<Long> reorderPts = new ArrayList<>();
  /**
   * Text describing audio that could not be decoded, exposed only while no audio track is
   * playable.
   */
  private String audioCodecNote;

  /**
   * A single worker means conversions run one at a time, in submit order.
   */
  private final ExecutorService converter = MediaExecutor.newSingleThreadExecutor("convert");

  /** Last submitted colour-conversion task; drained before the next one is submitted. */
  private Future<?> lastConversion;

  public Mp4Backend() {
    super(6);
  }

  /**
   * Any MediaException or RuntimeException closes everything opened so far before propagating, and
   * runtime errors are wrapped by MediaException.decode.
   */
  @Override
  protected void open(MediaSource source, PlaybackOptions options) throws MediaException {
    try {
      HttpRangeChannel chan =
          HttpRangeChannel.open(source.streamUri(), source.headers(), options.http());
      resources.add(chan);
      TrackSources.Opened opened = TrackSources.open(chan, options.videoEnabled());
      resources.add(opened.container());
      videoTrack = opened.video();
      audioTrack = opened.audio();
      audioCodecNote = opened.unsupportedAudioCodec();
      // Fails only when video was wanted, no H.264 track was found and the container named another
      // video codec; a file with no video at all continues with audio.
      if (options.videoEnabled()
          && videoTrack == null
          && opened.unsupportedVideoCodec() != null) {
        throw new MediaException(
            "media.functionaltvs.error.unsupported_codec",
            "Unsupported video codec "
                + opened.unsupportedVideoCodec()
                + " (only H.264 is supported)",
            opened.unsupportedVideoCodec());
      }

      if (source.audioStreamUri() != null) {
        HttpRangeChannel achan =
            HttpRangeChannel.open(source.audioStreamUri(), source.headers(), options.http());
        resources.add(achan);
        // Video is disabled here, so only an audio track is taken from this stream.
        TrackSources.Opened audioOpened = TrackSources.open(achan, false);
        resources.add(audioOpened.container());
        if (audioOpened.audio() != null) {
          /* A decodable separate audio track replaces the muxed one and clears the note. */
          audioTrack = audioOpened.audio();
          audioCodecNote = null;
        } else if (audioOpened.unsupportedAudioCodec() != null) {
          audioCodecNote = audioOpened.unsupportedAudioCodec();
        }
      }

      if (videoTrack != null) {
        int h = videoTrack.height();
        if (h > options.maxDecodeHeight()) {
          throw new MediaException(
              "media.functionaltvs.error.resolution",
              "Video is "
                  + h
                  + "p, above the decode limit of "
                  + options.maxDecodeHeight()
                  + "p",
              Integer.toString(h),
              Integer.toString(options.maxDecodeHeight()));
        }
        ByteBuffer headers = videoTrack.annexBHeaders();
        // A duplicate leaves the header buffer's position untouched for codedSize().
        h264 = H264Decoder.createH264DecoderFromCodecPrivate(headers.duplicate());
        /* Decode buffers are sized to the macroblock-aligned coded size. */
        Size coded = codedSize(headers, videoTrack.width(), videoTrack.height());
        decodeBuffers = new byte[DECODE_BUFFERS][][];
        for (int i = 0; i < DECODE_BUFFERS; i++) {
          decodeBuffers[i] =
              Picture.create(coded.getWidth(), coded.getHeight(), ColorSpace.YUV444).getData();
        }

        /* Output size is the native size fitted to the output height limit. */
        nativeWidth = videoTrack.width() > 0 ? videoTrack.width() : coded.getWidth();
        nativeHeight = videoTrack.height() > 0 ? videoTrack.height() : coded.getHeight();
        // The minimum of 2 keeps zero or unknown dimensions out of the fit calculation.
        int[] fit =
            FrameConverter.fit(
                Math.max(nativeWidth, 2), Math.max(nativeHeight, 2), options.maxOutputHeight());
        outW = fit[0];
        outH = fit[1];

        /* The video duration takes precedence over the audio duration. */
        durationMs = videoTrack.durationMs();
      }
      if (audioTrack != null) {
        try {
          // A config the decoder rejects drops audio and records the message instead of failing
          // open().
          aacDecoder = new Decoder(NIOUtils.toArray(audioTrack.audioSpecificConfig()));
        } catch (Exception e) {
          audioCodecNote = "AAC (" + e.getMessage() + ")";
          audioTrack = null;
        }
        // Audio duration is used only when video left durationMs unset or non-positive.
        if (audioTrack != null && durationMs <= 0) {
          durationMs = audioTrack.durationMs();
        }
      }
      if (videoTrack == null && audioTrack == null) {
        // When video was enabled or the file had a video track, the generic no-tracks error is
        // used; otherwise this was an audio-only open and the no-audio error applies.
        if (options.videoEnabled()
            || opened.unsupportedVideoCodec() != null
            || opened.video() != null) {
          throw new MediaException(
              "media.functionaltvs.error.no_tracks",
              "No playable tracks in this file"
                  + (audioCodecNote != null ? " (audio: " + audioCodecNote + ")" : ""));
        }
        throw new MediaException(
            "media.functionaltvs.error.no_audio_track",
            "This file has no playable audio track"
                + (audioCodecNote != null ? " (" + audioCodecNote + ")" : ""));
      }
      if (options.startPositionMs() > 0) {
        seekTracks(options.startPositionMs());
      }
    } catch (MediaException e) {
      closeQuietly();
      throw e;
    } catch (RuntimeException e) {
      closeQuietly();
      throw MediaException.decode(e);
    }
  }

  /**
   * Coded size comes from the first SPS: macroblocks times 16, with height doubled when frames are
   * not macroblock-only; a 1080p stream with 120x68 macroblocks gives 1920x1088.
   */
  private static Size codedSize(ByteBuffer annexBHeaders, int width, int height) {
    try {
      List<ByteBuffer> sps = H264Utils.getRawSPS(annexBHeaders.duplicate());
      if (!sps.isEmpty()) {
        SeqParameterSet seq = H264Utils.readSPS(sps.get(0));
        int mbW = seq.picWidthInMbsMinus1 + 1;
        int mbH =
            (seq.picHeightInMapUnitsMinus1 + 1) * (seq.frameMbsOnlyFlag ? 1 : 2);
        if (mbW > 0 && mbH > 0) {
          return new Size(mbW << 4, mbH << 4);
        }
      }
    } catch (RuntimeException ignore) {
      /* width/height fallback below */
    }
    // Fallback rounds each dimension up to a multiple of 16 with a minimum of 16, e.g. 1080 gives
    // (1080+15)&~15 = 1088 and 0 gives 16.
    return new Size(
        (Math.max(width, 16) + 15) & ~15, (Math.max(height, 16) + 15) & ~15);
  }

  /** Repositions the video and audio tracks and resets the decode state. */
  private void seekTracks(long positionMs) throws MediaException {
    // An interrupt while waiting restores the thread's interrupt flag and reports cancellation
    // instead of seeking.
    try {
      /* Finish the pending conversion and drop queued frames before moving the tracks. */
      drainConversion();
      clearPendingFrames();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new MediaException("media.functionaltvs.error.cancelled", "Cancelled");
    }
    try {
      if (videoTrack != null) {
        videoTrack.seek(positionMs);
        /* Frames before the target are dropped in emit(). */
        skipVideoBeforeMs = positionMs;
      }
      if (audioTrack != null) {
        audioTrack.seek(positionMs);
      }
    } catch (IOException | RuntimeException e) {
      throw new MediaException("media.functionaltvs.error.seek", "Seek failed: " + e.getMessage(), e);
    }
    // Pictures decoded before the seek are discarded, and both tracks may produce packets again.
    reorder.clear();
    reorderPts.clear();
    videoDone = false;
    audioDone = false;
  }

  @Override
  protected void performSeek(long positionMs) throws Exception {
    seekTracks(positionMs);
  }

  @Override
  protected void restartFromStart() throws Exception {
    // The clock is reset before seeking so pictures after position 0 are timed against the
    // restarted clock.
    resetClock(0L);
    seekTracks(0L);
  }

  /**
   * Runs until a stop is requested, both tracks are done or the audio sink refuses a write; a pass
   * that makes no progress sleeps 4 ms.
   */
  @Override
  protected void decodeLoop() throws Exception {
    AudioSink audioSink = null;
    SampleBuffer aacOut = new SampleBuffer();
    // The scratch array only grows, so it is reused across packets of equal or smaller size.
    short[] pcmScratch = new short[0];

    while (!isStopRequested()) {
      waitIfPaused();
      boolean progressed = false;
      long now = clockMs();

      /* 1. top up the audio buffer (bounded) and feed it to the sink. */
      int audioPackets = 0;
      while (audioTrack != null
          && !audioDone
          && audioPackets < MAX_AUDIO_PACKETS_PER_PASS
          && (audioSink == null || audioSink.bufferedMs() < AUDIO_LEAD_MS)) {
        MediaPacket packet = audioTrack.next();
        if (packet == null) {
          audioDone = true;
          break;
        }
        progressed = true;
        audioPackets++;
        try {
          aacDecoder.decodeFrame(NIOUtils.toArray(packet.data()), aacOut);
          aacOut.setBigEndian(false); /* 16-bit little-endian samples */
          byte[] raw = aacOut.getData();
          int channels = Math.max(1, aacOut.getChannels());
          int sampleRate = aacOut.getSampleRate();
          // Two bytes per sample divided across channels, e.g. 4096 stereo bytes give 1024 frames;
          // empty output or an unknown rate skips the packet.
          int frames = raw.length / 2 / channels;
          if (frames <= 0 || sampleRate <= 0) {
            continue;
          }
          // The sink is replaced whenever the decoded rate or channel count changes.
          if (audioSink == null
              || audioSink.sampleRate() != sampleRate
              || audioSink.channels() != channels) {
            audioSink = audioSink(sampleRate, channels);
          }
          /* little-endian bytes => 16-bit samples */
          if (pcmScratch.length < frames * channels) {
            pcmScratch = new short[frames * channels];
          }
          for (int i = 0, s = 0; s < frames * channels; s++, i += 2) {
            // The low byte is masked to unsigned and the high byte keeps its sign, so bytes 0x34,
            // 0x12 give 0x1234.
            pcmScratch[s] = (short) ((raw[i] & 0xFF) | (raw[i + 1] << 8));
          }
          // A rejected write ends the whole decode loop.
          if (writeAudio(audioSink, pcmScratch, 0, frames, packet.ptsMs())) {
            markPlaying();
          } else {
            return;
          }
        } catch (Exception frameError) {
          /* skip packets that fail to decode or play */
        }
      }

      /* 2. decode pictures, but pace an interleaved container by the audio clock. */
      if (videoTrack != null && !videoDone) {
        // Pacing applies only while audio still has packets; after audio ends video decodes as
        // fast as emit() allows.
        boolean pace = audioTrack != null && !audioDone;
        // With nothing queued the next PTS counts as now, so decoding never waits on an empty
        // reorder buffer.
        long nextVideoPts = reorderPts.isEmpty() ? now : reorderPts.get(0);
        // Video waits only when every condition holds: audio is still playing, the next queued
        // picture is more than VIDEO_LEAD_MS past the clock, and REORDER_DEPTH pictures are held.
        // Without the size check a gap in timestamps could stall video indefinitely.
        if (pace && nextVideoPts > now + VIDEO_LEAD_MS && reorder.size() >= REORDER_DEPTH) {
          /* far ahead and the reorder pipe is full => wait for the audio clock.
           * not full => decode past the gap so frames can drain into the sink. */
        } else {
          MediaPacket pkt = videoTrack.next();
          if (pkt == null) {
            videoDone = true;
            flushReorder(true);
          } else {
            progressed = true;
            byte[][] target = decodeBuffers[decodeBufferIndex];
            // Advancing the index before decoding means even a failed decode moves to the next
            // buffer.
            decodeBufferIndex = (decodeBufferIndex + 1) % DECODE_BUFFERS;
            Picture decoded = null;
            try {
              // A duplicate keeps the packet's own buffer position unchanged.
              decoded = h264.decodeFrame(pkt.data().duplicate(), target);
            } catch (RuntimeException frameError) {
              /* undecodable samples are skipped */
            }
            if (decoded != null) {
              insertReordered(decoded, pkt.ptsMs());
              if (reorder.size() > REORDER_DEPTH) {
                emit(reorder.remove(0), reorderPts.remove(0));
              }
            }
            // With no audio, playback is marked as started once video packets are decoded.
            if (audioTrack == null) {
              markPlaying();
            }
          }
        }
      }
      if ((videoTrack == null || videoDone) && (audioTrack == null || audioDone)) {
        break;
      }
      if (!progressed) {
        Thread.sleep(4);
      }
    }
  }

  /** Inserts a picture, keeping the reorder buffer sorted by PTS. */
  private void insertReordered(Picture picture, long ptsMs) {
    // Scans from the end so in-order pictures insert in one step; equal PTS go after existing
    // ones, e.g. inserting 60 into [40, 80] lands at index 1.
    int i = reorderPts.size();
    while (i > 0 && reorderPts.get(i - 1) > ptsMs) {
      i--;
    }
    reorder.add(i, picture);
    reorderPts.add(i, ptsMs);
  }

  private void flushReorder(boolean present) throws InterruptedException {
    while (!reorder.isEmpty()) {
      Picture picture = reorder.remove(0);
      long ptsMs = reorderPts.remove(0);
      if (present) {
        emit(picture, ptsMs);
      }
    }
  }

  /** Drops the picture if it is before the seek target or late, otherwise converts and submits it. */
  private void emit(Picture picture, long ptsMs) throws InterruptedException {
    // The first picture at or past the target clears the skip, so later pictures are never
    // compared with it again.
    if (skipVideoBeforeMs >= 0) {
      if (ptsMs < skipVideoBeforeMs) {
        return; // before the seek target
      }
      skipVideoBeforeMs = -1L;
    }
    long now = clockMs();
    // Pictures more than 150 ms behind the clock are dropped, but only when audio drives the
    // clock.
    boolean late = audioTrack != null && ptsMs < now - 150;
    if (late) {
      return;
    }
    // Wait for a free frame is the time until the picture is due plus 20 ms, kept within 20 to 300
    // ms; due in 100 ms gives 120, already due gives 20.
    long wait = Math.max(20, Math.min(300, ptsMs - now + 20));
    VideoFrame frame = acquireFrame(wait);
    // No free frame in time drops this picture.
    if (frame == null) {
      return;
    }
    // Waiting for the previous conversion keeps at most one in flight and frames submitted in PTS
    // order.
    drainConversion();
    // Output size is captured now so the task uses the size current at submit time.
    final int w = outW;
    final int h = outH;
    lastConversion =
        converter.submit(
            () -> {
              FrameConverter.yuv420ToRgba(picture, frame.prepare(w, h), w, h);
              frame.ptsMs = ptsMs;
              submitFrame(frame);
            });
  }

  private void drainConversion() throws InterruptedException {
    Future<?> pending = lastConversion;
    if (pending == null) {
      return;
    }
    try {
      // Blocks until the previous conversion finishes; its failure or cancellation is ignored.
      pending.get();
    } catch (ExecutionException | CancellationException ignore) {
      /* conversion failure surfaces as a missing frame */
    }
    lastConversion = null;
  }

  private void closeQuietly() {
    // Reverse order closes containers before the channels they read from.
    for (int i = resources.size() - 1; i >= 0; i--) {
      try {
        resources.get(i).close();
      } catch (Exception ignore) {
      }
    }
    resources.clear();
  }

  @Override
  public void close() {
    super.close();
    // shutdownNow interrupts a running conversion before the channels are closed.
    converter.shutdownNow();
    closeQuietly();
    reorder.clear();
    reorderPts.clear();
    decodeBuffers = null;
  }

  public String audioCodecNote() {
    // The note is hidden once a playable audio track exists.
    return audioTrack == null ? audioCodecNote : null;
  }
}
