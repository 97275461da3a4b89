package net.valreren.functionaltvs.media.mp4;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jcodec.common.io.SeekableByteChannel;

/**
 * Low-level random-access ISO BMFF box reading.
 *
 * Payloads are read with explicit seeks rather than by streaming the whole
 * file, and a box whose size is 0 is taken to run to the end of its
 * container.
 */
final class BoxReader {

    private BoxReader() {
    }

    record Header(long offset, long size, long payloadOffset, String type) {
        long end() {
            return offset + size;
        }

        long payloadSize() {
            return size - (payloadOffset - offset);
        }
    }

    /**
     * Read the box header starting at {@code offset}. The box must fit within
     * {@code limit}. Handles the 64-bit largesize form and the
     * "size 0 = to end of container" form.
     *
     * @return the header, or {@code null} if there isn't room for one at this
     *     offset (clean end of container)
     */
    static Header header(SeekableByteChannel ch, long offset, long limit)
            throws IOException {
        if (offset + 8 > limit) {
            return null;
        }
        ByteBuffer b = read(ch, offset, 8);
        // The relative read moves b past the size field, but the type bytes are read by absolute
        // index, so the order of these two reads does not matter.
        long size = u32(b);
        String type = new String(new byte[]{b.get(4), b.get(5), b.get(6), b.get(7)},
                StandardCharsets.ISO_8859_1);
        long payload = offset + 8;

        if (size == 1) {
            b = read(ch, offset + 8, 8);
            // Largesize is a signed 64-bit read. The size check that follows also rejects values
            // with the top bit set.
            size = b.getLong(0);
            payload = offset + 16;
        } else if (size == 0) {
            // Size 0 means the box extends to the limit. For example, a box at 100 with limit 500
            // gets size 400.
            size = limit - offset;
        }
        if (size < payload - offset) {
            throw new IOException("Corrupt box '" + type + "' at " + offset);
        }
        return new Header(offset, size, payload, type);
    }

    // -- byte-level helpers -------------------------------------------------

    /** Read exactly {@code length} bytes at {@code offset}. */
    static ByteBuffer read(SeekableByteChannel ch, long offset, int length)
            throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        ch.setPosition(offset);
        // A single channel read may return fewer bytes than asked, so reading loops until the
        // buffer is full.
        while (buf.hasRemaining()) {
            int n = ch.read(buf);
            if (n < 0) {
                throw new EOFException(
                        "Unexpected end of file at " + (offset + buf.position()));
            }
        }
        buf.flip();
        return buf;
    }

    /** Read the payload of a header fully into memory (capped). */
    static ByteBuffer payload(SeekableByteChannel ch, Header h, int maxBytes)
            throws IOException {
        long size = h.payloadSize();
        // The size is checked before the cast to int, so a payload larger than maxBytes can never
        // wrap to a negative or small length.
        if (size > maxBytes) {
            throw new IOException(
                    "Box '" + h.type + "' too large: " + size);
        }
        return read(ch, h.payloadOffset, (int) size);
    }

    // -- in-buffer helpers (children/payloads already in memory) ------------

    static ByteBuffer child(ByteBuffer parent, String type) {
        // Works on a duplicate so the caller's position and limit are left untouched. Positions
        // below are absolute indexes into the parent's backing buffer.
        ByteBuffer p = parent.duplicate();
        while (p.remaining() >= 8) {
            int start = p.position();
            long size = u32(p);
            String t = fourcc(p);
            int headerLen = 8;
            if (size == 1) {
                if (p.remaining() < 8) {
                    return null;
                }
                size = p.getLong();
                headerLen = 16;
            } else if (size == 0) {
                size = p.limit() - start;
            }
            // Rejects a box whose header claims less than itself or which runs past the parent, so
            // the later int casts cannot overflow. Scanning stops there instead of throwing.
            if (size < headerLen || start + size > p.limit()) {
                return null;
            }
            if (t.equals(type)) {
                ByteBuffer c = p.duplicate();
                c.position(start + headerLen);
                c.limit((int) (start + size));
                // The slice starts at index 0 and holds only the payload. For example, a 24-byte
                // box at 8 with an 8-byte header gives content over bytes 16 to 31.
                return c.slice();
            }
            p.position((int) (start + size));
        }
        return null;
    }

    /**
     * Visits every well-formed child in order, duplicates included. It stops silently at the first
     * box that is malformed or truncated.
     */
    static void children(ByteBuffer parent, ChildVisitor visitor) {
        ByteBuffer p = parent.duplicate();
        while (p.remaining() >= 8) {
            int start = p.position();
            long size = u32(p);
            String t = fourcc(p);
            int headerLen = 8;
            if (size == 1) {
                if (p.remaining() < 8) {
                    return;
                }
                size = p.getLong();
                headerLen = 16;
            } else if (size == 0) {
                size = p.limit() - start;
            }
            if (size < headerLen || start + size > p.limit()) {
                return;
            }
            ByteBuffer c = p.duplicate();
            c.position(start + headerLen);
            c.limit((int) (start + size));
            visitor.visit(t, c.slice());
            p.position((int) (start + size));
        }
    }

    interface ChildVisitor {
        void visit(String type, ByteBuffer content);
    }

    static String fourcc(ByteBuffer b) {
        byte[] t = new byte[4];
        b.get(t);
        return new String(t, StandardCharsets.ISO_8859_1);
    }

    static long u32(ByteBuffer b) {
        // The mask makes the 32-bit box size unsigned. For example, 0xFFFFFFFF becomes 4294967295,
        // not -1.
        return b.getInt() & 0xFFFFFFFFL;
    }

    static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }
}
