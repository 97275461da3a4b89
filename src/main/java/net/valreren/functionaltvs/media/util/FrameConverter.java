/*
 * Converts decoded video frames and still images into packed RGBA8 bytes (red, green, blue, alpha
 * per pixel, rows top to bottom) in a caller-supplied ByteBuffer, and computes the output size to
 * request. Callers pick a size with fit and pass it to yuv420ToRgba for JCodec pictures, to
 * imageToRgba for BufferedImages, or to argbToRgba for pixels that are already scaled. Each
 * converter clears the buffer, writes outW x outH x 4 bytes (count x 4 for argbToRgba), then flips
 * it, so the caller reads from position 0 to the limit. The buffer must have at least that much
 * capacity.
 */
package net.valreren.functionaltvs.media.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

/** Frame-conversion paths shared by the codec sources. */
public final class FrameConverter {

    private FrameConverter() {}

    /**
     * Output frame size that fits the source into maxHeight (never above the source
     * height) while keeping the source aspect ratio. Dimensions are rounded down to even,
     * with a minimum of 2.
     */
    public static int[] fit(int srcW, int srcH, int maxHeight) {
        // Non-positive source sizes yield the 2x2 minimum rather than dividing by zero.
        if (srcW <= 0 || srcH <= 0) return new int[] {2, 2};
        // Height is maxHeight raised to at least 2, then capped at the source height so frames are
        // never enlarged, and width follows the source aspect ratio. For 1920x1080 with maxHeight
        // 720, outH is 720 and outW is round(1920*720/1080) = 1280.
        int outH = Math.min(srcH, Math.max(2, maxHeight));
        int outW = (int) Math.round((double) srcW * outH / srcH);
        // Clearing bit 0 rounds down to even, so a width of 853 becomes 852, and the max turns a
        // result of 0 back into 2.
        outW = Math.max(2, outW & ~1);
        outH = Math.max(2, outH & ~1);
        return new int[] {outW, outH};
    }

    // -------------------------------------------------------------------------------------
    // JCodec: fixed-point YUV -> RGBA (BT.601), nearest-neighbour at native or larger
    // size, box-filter when downscaling.
    // -------------------------------------------------------------------------------------

    /** Fills {@code out} (RGBA8, outW x outH, flipped) from a YUV420 picture. */
    public static void yuv420ToRgba(Picture pic, ByteBuffer out, int outW, int outH) {
        ColorSpace cs = pic.getColor();
        // Full-range (J) color spaces use the full 0..255 luma swing, while the others are decoded
        // as limited range with luma 16..235; this flag picks the coefficient set below.
        boolean fullRange = cs == ColorSpace.YUV420J || cs == ColorSpace.YUV422J
                || cs == ColorSpace.YUV444J;
        byte[] y = pic.getPlaneData(0);
        byte[] u = pic.getPlaneData(1);
        byte[] v = pic.getPlaneData(2);
        int yStride = pic.getPlaneWidth(0);
        int cStride = pic.getPlaneWidth(1);
        // The color-space chroma values are used as right-shifts from luma to chroma coordinates,
        // so with a shift of 1, luma columns 2 and 3 both read chroma column 1.
        int cShiftX = cs.compWidth[1];
        int cShiftY = cs.compHeight[1];

        // Only the cropped region is converted: source coordinates start at the crop offset and
        // span the cropped width and height.
        Rect crop = pic.getCrop();
        int cropX = crop != null ? crop.getX() : 0;
        int cropY = crop != null ? crop.getY() : 0;
        int srcW = pic.getCroppedWidth();
        int srcH = pic.getCroppedHeight();

        // This path runs only when neither axis shrinks. If either output axis is smaller than the
        // source, the box-filter path handles both axes.
        if (outW >= srcW && outH >= srcH) {
            // Native or larger output: precomputed nearest-neighbour maps, no division in the hot loop.
            int[] sx = columnMap(outW, srcW, cropX);
            // The same map serves rows. With outH 4 and srcH 2, the rows map to 0,0,1,1 plus
            // cropY, so each source row repeats.
            int[] sy = columnMap(outH, srcH, cropY);
            int uLen = u.length, vLen = v.length, yLen = y.length;
            // One output row is built in a byte array and bulk-put, instead of one buffer call per
            // byte.
            byte[] row = new byte[outW * 4];
            out.clear();
            for (int oy = 0; oy < outH; oy++) {
                int yRow = sy[oy] * yStride;
                int cRow = (sy[oy] >> cShiftY) * cStride;
                int o = 0;
                for (int ox = 0; ox < outW; ox++) {
                    int yi = yRow + sx[ox];
                    int ci = cRow + (sx[ox] >> cShiftX);
                    // Luma is a signed byte shifted by 128 into 0..255, while chroma stays signed
                    // around zero, the centered form the formulas take. An index past a plane's
                    // end reads 0 instead of throwing.
                    int yv = (yi < yLen ? y[yi] : 0) + 128;
                    int uv = ci < uLen ? u[ci] : 0;
                    int vv = ci < vLen ? v[ci] : 0;

                    int r, g, b;
                    // Fixed-point BT.601 with coefficients scaled by 256 and shifted back. In full
                    // range, 359/256 (about 1.402) weights V for red and 454/256 (about 1.772)
                    // weights U for blue.
                    if (fullRange) {
                        r = yv + ((359 * vv) >> 8);
                        g = yv - ((88 * uv + 183 * vv) >> 8);
                        b = yv + ((454 * uv) >> 8);
                    } else {
                        // Limited range stretches luma 16..235 to 0..255 through 298/256. With
                        // zero chroma, yv 16 gives (0+128)>>8 = 0 and yv 235 gives (65262+128)>>8
                        // = 255.
                        int c = 298 * (yv - 16);
                        r = (c + 409 * vv + 128) >> 8;
                        g = (c - 100 * uv - 208 * vv + 128) >> 8;
                        b = (c + 516 * uv + 128) >> 8;
                    }
                    // Results can leave 0..255, so each channel is clamped, and alpha is always
                    // opaque.
                    row[o++] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
                    row[o++] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
                    row[o++] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);
                    row[o++] = (byte) 0xFF;
                }
                out.put(row);
            }
            out.flip();
            return;
        }

        // Downscale: average (box filter) the source pixels/chroma samples each output
        // pixel covers, not a single texel.
        yuv420ToRgbaArea(y, u, v, yStride, cStride, cShiftX, cShiftY, fullRange,
                cropX, cropY, srcW, srcH, out, outW, outH);
    }

    /** Downscaling path: box-filter (area average) both luma and chroma. */
    private static void yuv420ToRgbaArea(byte[] y, byte[] u, byte[] v,
            int yStride, int cStride, int cShiftX, int cShiftY, boolean fullRange,
            int cropX, int cropY, int srcW, int srcH, ByteBuffer out, int outW, int outH) {
        // Precompute each output column/row's source extent once.
        int[] xs = edges(outW, srcW, cropX);
        // Each output pixel gets a half-open source range. With 5 source rows, 2 output rows and
        // no crop, the edges are 0,2,5, so output row 0 averages rows 0..1 and output row 1
        // averages rows 2..4.
        int[] ys = edges(outH, srcH, cropY);
        int uLen = u.length, vLen = v.length, yLen = y.length;
        byte[] row = new byte[outW * 4];
        out.clear();
        for (int oy = 0; oy < outH; oy++) {
            // The max forces at least one source row, because when this axis is enlarged while the
            // other shrinks, consecutive edges can be equal.
            int y0 = ys[oy], y1 = Math.max(ys[oy + 1], y0 + 1);
            while (y1 > y0 + 1 && y1 * yStride > yLen) y1--; // plane-bounds guard
            int cy0 = y0 >> cShiftY;
            // Chroma rows run from the one under the first covered luma row to the one under the
            // last. With a shift of 1 and luma rows 2..4, chroma rows 1 and 2 are read.
            int cy1 = Math.max(((y1 - 1) >> cShiftY) + 1, cy0 + 1);
            int o = 0;
            for (int ox = 0; ox < outW; ox++) {
                int x0 = xs[ox], x1 = Math.max(xs[ox + 1], x0 + 1);
                int sumY = 0, n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    int base = yy * yStride;
                    // The end is cut at the plane length, so a span that runs past the plane
                    // averages only the existing samples, and n counts just those.
                    int end = Math.min(base + x1, yLen);
                    for (int i = base + x0; i < end; i++) {
                        sumY += y[i];
                        n++;
                    }
                }
                // Integer division truncates the average. With no samples, luma falls back to 128.
                int yv = (n > 0 ? sumY / n : 0) + 128;
                int cx0 = x0 >> cShiftX;
                int cx1 = Math.max(((x1 - 1) >> cShiftX) + 1, cx0 + 1);
                int sumU = 0, sumV = 0, cn = 0;
                for (int cy = cy0; cy < cy1; cy++) {
                    int base = cy * cStride;
                    for (int cx = cx0; cx < cx1; cx++) {
                        int ci = base + cx;
                        if (ci < uLen) sumU += u[ci];
                        if (ci < vLen) sumV += v[ci];
                        // cn counts every position, so a chroma sample past the plane end adds
                        // zero to the sum but still counts toward the average.
                        cn++;
                    }
                }
                int uv = cn > 0 ? sumU / cn : 0;
                int vv = cn > 0 ? sumV / cn : 0;

                // This is the same fixed-point conversion as the native-size path, so a
                // coefficient change must be made in both.
                int r, g, b;
                if (fullRange) {
                    r = yv + ((359 * vv) >> 8);
                    g = yv - ((88 * uv + 183 * vv) >> 8);
                    b = yv + ((454 * uv) >> 8);
                } else {
                    int c = 298 * (yv - 16);
                    r = (c + 409 * vv + 128) >> 8;
                    g = (c - 100 * uv - 208 * vv + 128) >> 8;
                    b = (c + 516 * uv + 128) >> 8;
                }
                row[o++] = (byte) clamp(r);
                row[o++] = (byte) clamp(g);
                row[o++] = (byte) clamp(b);
                row[o++] = (byte) 0xFF;
            }
            out.put(row);
        }
        out.flip();
    }

    /** Source-axis span boundaries: edges[i]..edges[i+1] covers output pixel i. */
    private static int[] edges(int outN, int srcN, int offset) {
        int[] e = new int[outN + 1];
        // The long product avoids int overflow. The last edge is always offset + srcN, so the
        // spans tile the whole cropped range with no gaps.
        for (int i = 0; i <= outN; i++) e[i] = offset + (int) ((long) i * srcN / outN);
        return e;
    }

    /** Nearest-neighbour source column per output column (no division in hot loops). */
    private static int[] columnMap(int outN, int srcN, int offset) {
        int[] map = new int[outN];
        // Each entry is the floor of i * srcN / outN, so each output index takes the first source
        // sample of its span. Unlike edges, there is no closing entry.
        for (int i = 0; i < outN; i++) map[i] = offset + (int) ((long) i * srcN / outN);
        return map;
    }

    // -------------------------------------------------------------------------------------
    // BufferedImage input.
    // -------------------------------------------------------------------------------------

    /**
     * Converts an image to RGBA8 at outW x outH. Larger images are reduced by repeated
     * 2x halving followed by one bilinear pass.
     */
    public static void imageToRgba(BufferedImage img, ByteBuffer out, int outW, int outH) {
        int[] argb;
        // The image is redrawn unless it is already TYPE_INT_ARGB at the exact output size; in
        // that case its pixel array is read directly.
        if (img.getType() != BufferedImage.TYPE_INT_ARGB
                || img.getWidth() != outW || img.getHeight() != outH) {
            BufferedImage scaled = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                // Halve while the image is at least twice the target size, then do one
                // final bilinear pass.
                if (outW * 2 <= img.getWidth()) {
                    BufferedImage cur = img;
                    while (outW * 2 <= cur.getWidth() && outH * 2 <= cur.getHeight()) {
                        BufferedImage half = new BufferedImage(
                                cur.getWidth() / 2, cur.getHeight() / 2,
                                BufferedImage.TYPE_INT_ARGB);
                        Graphics2D hg = half.createGraphics();
                        try {
                            hg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            hg.drawImage(cur, 0, 0, half.getWidth(), half.getHeight(), null);
                        } finally {
                            hg.dispose();
                        }
                        cur = half;
                    }
                    img = cur;
                }
                // Draws the halved or original image into the output-sized ARGB image with the
                // bilinear and quality hints set above.
                g.drawImage(img, 0, 0, outW, outH, null);
            } finally {
                g.dispose();
            }
            // A TYPE_INT_ARGB raster holds one packed 0xAARRGGBB int per pixel in row-major order,
            // so its first outW x outH entries are the output pixels.
            argb = ((DataBufferInt) scaled.getRaster().getDataBuffer()).getData();
        } else {
            argb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        }

        out.clear();
        int n = outW * outH;
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            // Each int is split into R, G, B and A bytes, and the unsigned shift brings alpha down
            // from the top byte. For 0x80FF0000 the bytes are FF, 00, 00, 80.
            out.put((byte) (p >> 16))
                    .put((byte) (p >> 8))
                    .put((byte) p)
                    .put((byte) (p >>> 24));
        }
        out.flip();
    }

    /** Packs an already scaled ARGB pixel buffer (row-major) into RGBA8. */
    public static void argbToRgba(int[] argb, ByteBuffer out, int count) {
        out.clear();
        // count is in pixels, not bytes: out needs count x 4 bytes and argb at least count
        // entries.
        for (int i = 0; i < count; i++) {
            int p = argb[i];
            out.put((byte) (p >> 16))
               .put((byte) (p >> 8))
               .put((byte) p)
               .put((byte) (p >>> 24));
        }
        out.flip();
    }

    /**
     * Limits a channel to 0..255 for the downscaling path.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
