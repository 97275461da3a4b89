package net.valreren.functionaltvs.media.playback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reusable RGBA frame buffer. Backends acquire frames from an internal pool, decode/convert
 * into them, and hand them back to the pool once they are replaced. This keeps heap churn low.
 *
 * <p>Frame layout: tightly packed RGBA, row-major, {@code width * height * 4} bytes. The buffer
 * is direct (off-heap).</p>
 */
public final class VideoFrame
{
    /**
     * The empty initial buffer forces allocation on the first prepare. That first buffer is
     * created through the native-order path.
     */
    private ByteBuffer rgba = ByteBuffer.allocateDirect(0);
    private int width;
    private int height;
    /** Stream presentation timestamp this frame should be shown at, or -1 for backends that have no clock. */
    public long ptsMs = -1L;
    /** Source of serials, shared by every frame so that no two prepares give the same one. */
    private static final AtomicInteger SERIALS = new AtomicInteger();
    /**
     * Renewed on every prepare, even at the same size, so consumers can detect that the
     * content changed.
     */
    public int serial;

    /** The RGBA pixel data. Valid for {@link #width()}×{@link #height()} until the next {@link #prepare}. */
    public ByteBuffer rgba()
    {
        return rgba;
    }

    public int width()
    {
        return width;
    }

    public int height()
    {
        return height;
    }

    /**
     * Resize this frame's buffer to the given dimensions, reusing capacity when possible.
     * Returns the buffer to write into. Position is reset to 0 with {@code limit = width*height*4}.
     */
    public ByteBuffer prepare(int newWidth, int newHeight)
    {
        // Computed in int, so very large dimensions overflow. For example, 1920x1080 needs
        // 8,294,400 bytes.
        int needed = newWidth * newHeight * 4;
        // The buffer only ever grows; a smaller frame reuses the larger buffer with a reduced
        // limit.
        if (this.rgba.capacity() < needed)
        {
            this.rgba = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder());
        }
        this.rgba.clear();
        this.rgba.limit(needed);
        this.width = newWidth;
        this.height = newHeight;
        this.serial = SERIALS.incrementAndGet();
        return this.rgba;
    }
}
