/*
 * Collects written bytes in memory as a chain of byte arrays instead of one growing array. Writes
 * fill the current buffer. When it is full, it moves whole into the archive list and a buffer of
 * double size replaces it, so earlier bytes are never copied while writing. size, toByteArray and
 * both writeTo methods read the archive in order, then the first pos bytes of the current buffer.
 * The DataOutput methods that are implemented write big-endian.
 */
package one.transport.ut2.utils.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import one.transport.ut2.utils.message.MessageBuf;

public class MemoryOutputStream extends OutputStream implements DataOutput {

    protected final static long[] EMPTY_LONGS = new long[0];
    private static final byte[][] EMPTY_ARCHIVE = new byte[0][];

    /**
     * Filled buffers in write order; only the first archiveSize slots are in use.
     */
    private byte[][] archiveList = EMPTY_ARCHIVE;
    private byte archiveSize = 0;
    /**
     * Sum of the archived buffer lengths, which equals their byte count because a buffer is
     * archived only once it is completely full.
     */
    private int archiveLength = 0;

    private byte[] buffer = new byte[32];
    private int pos = 0;

    /**
     * Archives the current buffer and starts a new one of len bytes; the archive list grows eight
     * slots at a time.
     */
    private void doRotate(int len) {
        int archiveIdx = archiveSize++;
        if (archiveIdx == archiveList.length)
            archiveList = Arrays.copyOf(archiveList, archiveIdx + 8);

        archiveList[archiveIdx] = buffer;
        archiveLength += buffer.length;
        buffer = new byte[len];
        pos = 0;
    }

    private void doRotate() {
        // Doubling gives sizes 32, 64, 128 and so on, so n bytes need only about log2(n) buffers.
        doRotate(buffer.length << 1);
    }

    @Override
    public void write(int b) {
        if (pos == buffer.length)
            doRotate();
        buffer[pos++] = (byte) b;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        while (true) {
            // Copies what fits. With the buffer already full k is 0 and the loop rotates before
            // copying again, while a len of 0 returns at once.
            final int k = Math.min(buffer.length - pos, len);
            System.arraycopy(b, off, buffer, pos, k);
            off += k;
            len -= k;
            pos += k;
            if (len <= 0)
                return;

            doRotate();
        }
    }

    public void writeGap(int len) {
        while (true) {
            final int k = Math.min(buffer.length - pos, len);
            Arrays.fill(buffer, pos, pos + k, (byte) 0);
            len -= k;
            pos += k;
            if (len <= 0)
                return;

            doRotate();
        }
    }

    /**
     * Keeps the current buffer and its size for reuse. Archived buffers are released, and later
     * writes overwrite the old content.
     */
    public void reset() {
        Arrays.fill(archiveList, 0, archiveSize, null);
        archiveSize = 0;
        archiveLength = 0;
        pos = 0;
    }

    public void writeTo(OutputStream stream) throws IOException {
        for (int i = 0; i < archiveSize; i++)
            stream.write(archiveList[i]);

        if (pos > 0)
            stream.write(buffer, 0, pos);
    }

    public void writeTo(MemoryOutputStream that) {
        // Bytes of this stream still to be copied into that, counting the chunk being copied.
        int remain = archiveLength + pos;
        for (int i = 0; i <= archiveSize; i++) {
            byte[] buf;
            int len;
            if (i < archiveSize) {
                buf = archiveList[i];
                len = buf.length;
            } else {
                buf = buffer;
                len = pos;
            }

            int k = Math.min(that.buffer.length - that.pos, len);
            System.arraycopy(buf, 0, that.buffer, that.pos, k);
            that.pos += k;
            remain -= k;

            // The target filled up mid-chunk, so its new buffer is sized for everything still
            // pending, is at least double its old size and is rounded up to a power of two.
            // Example: remain 100 with a 32-byte target buffer gives max(100, 64) = 100,
            // highestOneBit(99) = 64, shifted to 128.
            if (k < len) {
                int newLen0 = Math.max(remain, that.buffer.length << 1);
                int newLen1 = Integer.highestOneBit(newLen0 - 1) << 1;
                that.doRotate(newLen1);

                int len1 = len - k;
                System.arraycopy(buf, k, that.buffer, that.pos, len1);
                that.pos += len1;
                remain -= len1;
            }
        }
    }

    public byte[] toByteArray() {
        final byte[] out = new byte[archiveLength + pos];
        int k = 0;

        for (int i = 0; i < archiveSize; i++) {
            byte[] bytes = archiveList[i];
            System.arraycopy(bytes, 0, out, k, bytes.length);
            k += bytes.length;
        }
        System.arraycopy(buffer, 0, out, k, pos);
        return out;
    }

    public int size() {
        return archiveLength + pos;
    }

    @Override
    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) {
        write(v);
    }

    @Override
    public void writeShort(int v) {
        // High byte first; write keeps only the low eight bits of each value.
        write(v >> 0x08);
        write(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeInt(int v) {
        write(v >> 0x18);
        write(v >> 0x10);
        write(v >> 0x08);
        write(v);
    }

    /**
     * Unsigned varint with seven bits per byte, least significant first, where a set high bit
     * means more bytes follow. Example: 300 gives 0xAC then 0x02. Because the shift is unsigned, a
     * negative value takes five bytes.
     */
    public void writeVUInt(int value) {
        for (; (value & ~0x7F) != 0; value >>>= 7)
            writeByte((value & 0x7f) | 0x80);

        writeByte(value & 0x7f);
    }

    @Deprecated
    public void writeVInt(int value) {
        writeVUInt(value);
    }

    @Override
    public void writeLong(long v) {
        write((int) (v >> 0x38));
        write((int) (v >> 0x30));
        write((int) (v >> 0x28));
        write((int) (v >> 0x20));
        // The cast comes before the shift here, which still works because bytes four to seven lie
        // in the low 32 bits.
        write((int) v >> 0x18);
        write((int) v >> 0x10);
        write((int) v >> 0x08);
        write((int) v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeDouble(double v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeBytes(String s) {
        // Writes only the low byte of each char, as DataOutput.writeBytes specifies.
        for (int i = 0; i < s.length(); i++)
            write(s.charAt(i));
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeUTF(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(MessageBuf buf) {
        write(buf.array(), buf.arrayOffset(), buf.arrayLength());
    }

}
