/*
 * Loads an image from the source URI into memory, decodes it once into a list of RGBA buffers at a
 * reduced output size, and then replays those buffers as video frames forever. open fetches the
 * bytes and calls decode, which picks the output size and a frame-keeping step from a shared 48
 * MiB budget. For GIFs, decodeGif composites every frame onto a full-size canvas and stores each
 * kept frame with its display time. decodeLoop copies the stored buffers into pooled frames in
 * order, sleeping per frame, while a still image is submitted once and held until stop wakes it.
 */
package net.valreren.functionaltvs.media.playback.backend;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.http.MediaHttp;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.util.FrameConverter;

/**
 * Renders still images and animated GIFs.
 *
 * <p>All frames are composited to the full frame size (handling GIF frame sub-rects and
 * disposal methods), converted to RGBA once, then played back in a loop. Frames are
 * resized to fit the output-height/RAM budget.
 */
public final class ImageBackend extends AbstractPlaybackBackend {

    /** Memory budget for all decoded frames combined. */
    private static final long FRAME_MEMORY_BUDGET = 48L * 1024 * 1024; // 48 MiB
    /**
     * Upper bound on GIF frames decoded; later frames are ignored entirely, not merged into
     * earlier delays.
     */
    private static final int MAX_FRAMES = 600;
    /**
     * Delays under this value are treated as missing and replaced by 100 ms; it is also the
     * playback sleep floor.
     */
    private static final int MIN_DELAY_MS = 20;

    /**
     * Parallel to delays: index i in both lists describes the same kept frame, and every buffer
     * holds outW*outH*4 bytes.
     */
    private final List<ByteBuffer> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int outW, outH;

    @Override
    protected void open(MediaSource source, PlaybackOptions options) throws MediaException {
        // Marked live before any bytes are read.
        live = true;
        // The whole body is buffered in memory, capped by the configured image byte limit.
        byte[] data = MediaHttp.readAll(source.streamUri(), source.headers(),
                options.http(), options.http().maxImageBytes());
        try {
            decode(data, options.maxOutputHeight());
        } catch (IOException | RuntimeException e) {
            throw new MediaException("media.functionaltvs.error.image_decode",
                    "Could not decode image: " + e.getMessage(), e);
        }
        if (frames.isEmpty()) {
            throw new MediaException("media.functionaltvs.error.image_decode", "Image contains no frames");
        }
    }

    private void decode(byte[] data, int maxHeight) throws IOException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            if (iis == null) {
                throw new IOException("unreadable image data");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                throw new IOException("unsupported image format");
            }
            ImageReader reader = readers.next();
            try {
                // Seeking backward must stay allowed and metadata must be kept, because decodeGif
                // reads each frame's GIF metadata after reading its pixels.
                reader.setInput(iis, false, false);
                boolean gif = reader.getFormatName().equalsIgnoreCase("gif");
                // Passing true makes the reader scan the whole stream to count frames; any non-GIF
                // format is treated as a single image.
                int count = gif ? reader.getNumImages(true) : 1;
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                BufferedImage first;
                if (gif) {
                    // GIF frames are composited at full size, so the canvas must fit the budget.
                    checkFrameSize(reader, 0);
                    first = reader.read(0);
                } else {
                    // Still images are decoded with source subsampling so the decoded
                    // raster fits the memory budget; the output is scaled down anyway.
                    ImageReadParam param = reader.getDefaultReadParam();
                    int sub = 1;
                    // Chooses the smallest integer subsampling factor whose rounded-up decoded
                    // size fits the budget; e.g. 8000x6000 needs 192,000,000 bytes, over the
                    // 50,331,648-byte budget, while sub=2 gives 4000x3000, 48,000,000 bytes, so
                    // sub stops at 2.
                    while ((long) ((width + sub - 1) / sub) * ((height + sub - 1) / sub) * 4
                            > FRAME_MEMORY_BUDGET) {
                        sub++;
                    }
                    if (sub > 1) {
                        param.setSourceSubsampling(sub, sub, 0, 0);
                    }
                    first = reader.read(0, param);
                }
                // The native size is the first frame's full size, even when the still image was
                // decoded subsampled.
                nativeWidth = width;
                nativeHeight = height;
                int[] fit = FrameConverter.fit(nativeWidth, nativeHeight, maxHeight);
                // Downsample the frame list to fit the RAM budget; each kept frame
                // shows for the accumulated original duration so the total loop
                // length matches the source.
                int keep = Math.min(count, MAX_FRAMES);
                // First shrinks the output height by a quarter at a time while all kept frames
                // would exceed the budget, stopping once the height drops to 90 or below.
                while ((long) fit[0] * fit[1] * 4 * keep > FRAME_MEMORY_BUDGET && fit[1] > 90) {
                    fit = FrameConverter.fit(nativeWidth, nativeHeight, fit[1] * 3 / 4);
                }
                int step = 1;
                // If shrinking was not enough, only every step-th frame is kept; e.g. 200,000
                // bytes per frame and 600 frames gives 120 MB at step 1, 60 MB at step 2 and 40 MB
                // at step 3, so step becomes 3.
                while ((long) fit[0] * fit[1] * 4 * (keep / step) > FRAME_MEMORY_BUDGET) {
                    step++;
                }
                outW = fit[0];
                outH = fit[1];
                // A single-frame GIF takes the same path as a still image and gets delay 0, which
                // playback never uses.
                if (!gif || count <= 1) {
                    addFrame(first, 0);
                    return;
                }
                decodeGif(reader, count, first, step);
            } finally {
                reader.dispose();
            }
        }
    }

    /** Composite GIF frames onto a full-size canvas, honoring disposal methods. */
    private void decodeGif(ImageReader reader, int count, BufferedImage first, int step) throws IOException {
        // The canvas is ARGB at native size so transparent areas of partial frames let earlier
        // frames show through.
        BufferedImage canvas = new BufferedImage(nativeWidth, nativeHeight, BufferedImage.TYPE_INT_ARGB);
        BufferedImage previous = null;
        int accumulatedDelay = 0;
        // Frame 0 was already read and size-checked by decode, so both are skipped for it here.
        for (int i = 0; i < count && i < MAX_FRAMES; i++) {
            if (i != 0) {
                checkFrameSize(reader, i);
            }
            BufferedImage frame = (i == 0) ? first : reader.read(i);
            IIOMetadata meta = reader.getImageMetadata(i);
            int delay = 100; // fallback: 100 ms
            String disposal = "none";
            int left = 0;
            int top = 0;
            if (meta != null) {
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = firstChild(root, "GraphicControlExtension");
                if (gce != null) {
                    try {
                        // GIF delays are stored in hundredths of a second, so a value of 5 becomes
                        // 50 ms.
                        delay = Integer.parseInt(gce.getAttribute("delayTime")) * 10;
                    } catch (NumberFormatException ignored) {
                        // keep default
                    }
                    disposal = gce.getAttribute("disposalMethod");
                }
                IIOMetadataNode desc = firstChild(root, "ImageDescriptor");
                if (desc != null) {
                    try {
                        left = Integer.parseInt(desc.getAttribute("imageLeftPosition"));
                        top = Integer.parseInt(desc.getAttribute("imageTopPosition"));
                    } catch (NumberFormatException ignored) {
                        // keep defaults
                    }
                }
            }
            if (delay < MIN_DELAY_MS) {
                delay = 100;
            }
            // The snapshot must be taken before this frame is drawn, so the disposal below can
            // undo it.
            if ("restoreToPrevious".equals(disposal)) {
                previous = copy(canvas);
            }
            Graphics2D g = canvas.createGraphics();
            try {
                g.drawImage(frame, left, top, null);
            } finally {
                g.dispose();
            }
            // Accumulate delays of dropped frames; the kept frame shows for their sum.
            accumulatedDelay += delay;
            // Frame 0 is always kept; with step 3 and 100 ms delays, frame 0 shows 100 ms and
            // frame 3 shows 300 ms, carrying frames 1 and 2.
            if (i % step == 0) {
                // The frame is stored before disposal runs, so disposal only affects what the next
                // frame is drawn over.
                addFrame(canvas, accumulatedDelay);
                accumulatedDelay = 0;
            }
            switch (disposal) {
                case "restoreToBackgroundColor" -> {
                    Graphics2D gc = canvas.createGraphics();
                    try {
                        gc.setComposite(AlphaComposite.Clear);
                        gc.setColor(new Color(0, 0, 0, 0));
                        // Clears only the rectangle this frame covered to full transparency.
                        gc.fillRect(left, top, frame.getWidth(), frame.getHeight());
                    } finally {
                        gc.dispose();
                    }
                }
                case "restoreToPrevious" -> {
                    if (previous != null) {
                        Graphics2D gc = canvas.createGraphics();
                        try {
                            gc.setComposite(AlphaComposite.Src);
                            gc.drawImage(previous, 0, 0, null);
                        } finally {
                            gc.dispose();
                        }
                    }
                }
                default -> {
                    // "none"/unspecified: leave canvas as is
                }
            }
        }
        // E.g. with 5 frames of 100 ms and step 3, frame 4's 100 ms is added to frame 3, giving
        // 400 ms and keeping the 500 ms total.
        if (accumulatedDelay > 0 && !delays.isEmpty()) {
            // Trailing dropped frames extend the final kept frame.
            delays.set(delays.size() - 1, delays.get(delays.size() - 1) + accumulatedDelay);
        }
    }

    private void addFrame(BufferedImage image, int delayMs) {
        // A fresh buffer per frame, so later changes to the shared canvas do not alter frames
        // already stored.
        ByteBuffer buf = ByteBuffer.allocate(outW * outH * 4);
        FrameConverter.imageToRgba(image, buf, outW, outH);
        frames.add(buf);
        delays.add(delayMs);
    }

    /**
     * Rejects a frame whose ARGB pixels alone would exceed the whole budget, before it is read.
     */
    private static void checkFrameSize(ImageReader reader, int index) throws IOException {
        if ((long) reader.getWidth(index) * reader.getHeight(index) * 4 > FRAME_MEMORY_BUDGET) {
            throw new IOException("image dimensions too large");
        }
    }

    /**
     * Produces an ARGB copy; the Src composite writes alpha as is rather than blending it.
     */
    private static BufferedImage copy(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        try {
            g.setComposite(AlphaComposite.Src);
            g.drawImage(src, 0, 0, null);
        } finally {
            g.dispose();
        }
        return dst;
    }

    /**
     * Searches only the direct children of root and returns the first match, or null when root is
     * null or nothing matches.
     */
    private static IIOMetadataNode firstChild(IIOMetadataNode root, String name) {
        if (root == null) {
            return null;
        }
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i) instanceof IIOMetadataNode node && node.getNodeName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    @Override
    protected void decodeLoop() throws Exception {
        int index = 0;
        boolean animated = frames.size() > 1;
        while (!isStopRequested()) {
            waitIfPaused();
            // A null frame just loops again, so a stop request is still noticed while no pooled
            // frame is free.
            VideoFrame frame = acquireFrame(animated ? 100 : 500);
            if (frame == null) {
                continue;
            }
            ByteBuffer src = frames.get(index);
            ByteBuffer dst = frame.prepare(outW, outH);
            // The stored buffer's position is reset each time because the previous put left it at
            // its end.
            src.rewind();
            dst.put(src);
            // Flipping makes the copied bytes readable from the start for whoever consumes the
            // frame.
            dst.flip();
            frame.ptsMs = -1;
            submitFrame(frame);
            markPlaying();
            if (!animated) {
                // Static image: hold the single frame until stopped.
                synchronized (this) {
                    // Held on this object's monitor; stop calls notifyAll to wake it, and the 500
                    // ms timeout re-checks the flag anyway.
                    while (!isStopRequested()) {
                        wait(500);
                    }
                }
                return;
            }
            // Hold each frame for its delay, but never shorter than the minimum.
            Thread.sleep(Math.max(MIN_DELAY_MS, delays.get(index)));
            // Wraps to frame 0 so the animation loops until stopped.
            index = (index + 1) % frames.size();
        }
    }

    @Override
    protected boolean isFinite() {
        // Reports the stream as endless, matching the looped playback.
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        // Wakes the static-image wait in decodeLoop at once instead of waiting out its timeout.
        synchronized (this) {
            notifyAll();
        }
    }
}
