/*
 * Holds a fixed view of the byte range from lowOff up to highOff of a shared array, and decodes it
 * as a string, flag, byte or big-endian number. Equality and hash code depend only on the bytes in
 * the range, so views of different arrays can be equal.
 */
package one.transport.ut2.utils.message;

import java.nio.ByteBuffer;
import java.util.Arrays;

import one.transport.ut2.utils2.utf8.Utf8;

public class MessageBuf {

    public static final MessageBuf EMPTY = new MessageBuf(new byte[0]);

    /**
     * Shared, not copied: changes to this array show through every view on it.
     */
    final byte[] array;

    final int lowOff;

    /**
     * Exclusive end; len() is highOff minus lowOff.
     */
    final int highOff;

    MessageBuf(byte[] array) {
        this(array, 0, array.length);
    }

    MessageBuf(byte[] array, final int bufOff, final int bufLen) {
        this.array = array;
        this.lowOff = bufOff;
        this.highOff = bufOff + bufLen;
    }

    MessageBuf(MessageBuf that) {
        this.array = that.array;
        this.lowOff = that.lowOff;
        this.highOff = that.highOff;
    }

    public MessageBuf(String val) {
        this(Utf8.toBytes(val));
    }

    public final int len() {
        return highOff - lowOff;
    }

    public MessageBuf separate() {
        if (lowOff == 0 && highOff == array.length)
            return this;

        return new MessageBuf(Arrays.copyOfRange(array, lowOff, highOff));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof MessageBuf)) return false;

        MessageBuf that = (MessageBuf) o;

        if (len() != that.len())
            return false;

        for (int i = 0; i < len(); i++) {
            if (array[lowOff + i] != that.array[that.lowOff + i])
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same formula as Arrays.hashCode over the range, so equal views hash alike.
        int result = 1;
        for (int i = 0; i < len(); i++)
            result = 31 * result + array[lowOff + i];
        return result;
    }

    public String asString() {
        return Utf8.toString(array, lowOff, len());
    }

    /**
     * Only a one-byte value is read, with any nonzero byte true; other lengths return the default.
     */
    public boolean asBool(final boolean defaultValue) {
        if (len() != 1)
            return defaultValue;

        return array[lowOff] != 0;
    }

    public byte asByte(final byte defaultValue) {
        if (len() != 1)
            return defaultValue;

        return array[lowOff];
    }

    /**
     * Four bytes, most significant first: 00 00 01 02 gives 258.
     */
    public int asInt(final int defaultValue) {
        if (len() != 4)
            return defaultValue;

        int k = 0;
        k |= 255 & array[lowOff];
        k <<= 8;
        k |= 255 & array[lowOff + 1];
        k <<= 8;
        k |= 255 & array[lowOff + 2];
        k <<= 8;
        k |= 255 & array[lowOff + 3];
        return k;
    }

    public long asLong(final long defaultValue) {
        if (len() != 8)
            return defaultValue;

        long k = 0L;
        for (int i = 0; i < 8; i++) {
            k <<= 8;
            k |= 255L & array[lowOff + i];
        }
        return k;
    }

    /**
     * A copy, unlike array() and buffer(), which expose the shared array.
     */
    public final byte[] getBytes() {
        return Arrays.copyOfRange(array, lowOff, highOff);
    }

    /**
     * The ByteBuffer's position and limit mark the range, and writes through it change the shared
     * array.
     */
    public final ByteBuffer buffer() {
        return ByteBuffer.wrap(array, lowOff, highOff - lowOff);
    }

    public final byte[] array() {
        return array;
    }

    public final int arrayOffset() {
        return lowOff;
    }

    public final int arrayLength() {
        return highOff - lowOff;
    }

    public static MessageBuf wrap(byte[] buf) {
        return new MessageBuf(buf);
    }

}
