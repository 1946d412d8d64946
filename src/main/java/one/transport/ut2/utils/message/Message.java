/*
 * Reads a message laid out as a flat run of fields, each a varint length followed by that many
 * bytes, alternating key, value, key, value. Every method walks the same decoding loop over the
 * array from lowOff to highOff. verify checks the layout, find returns the value after a matching
 * key, and keys and vals collect one side of the pairs. Returned MessageBufs are views into the
 * same array, not copies.
 */
package one.transport.ut2.utils.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Message extends MessageBuf {

    public static final Message EMPTY = new Message(MessageBuf.EMPTY);

    public Message(MessageBuf buf) {
        super(buf);
    }

    public Message(byte[] buf) {
        this(buf, 0, buf.length);
    }

    public Message(byte[] buf, final int bufOff, final int bufLen) {
        super(buf, bufOff, bufLen);
    }

    @Override
    public Message separate() {
        // A view that already covers its whole array is returned as is; otherwise the range is
        // copied so the result no longer holds the larger array.
        if (lowOff == 0 && highOff == array.length)
            return this;

        return new Message(Arrays.copyOfRange(array, lowOff, highOff));
    }

    /**
     * True only if every field length fits inside the view and the field count is even; an empty
     * message passes.
     */
    public boolean verify() {
        int off = lowOff;
        int k = 0;
        main:
        while (off != highOff) {
            int i = 0;
            int l = 0;
            while (true) {
                if (off >= highOff)
                    return false;

                // The low seven bits add to the length at shift i, and a clear high bit ends the
                // varint.
                final int c = 255 & array[off++];
                if ((c & 0x80) == 0) {
                    l |= c << i;
                    // A negative length or one reaching past highOff marks malformed data, so the
                    // walk stops instead of reading out of range.
                    if (l < 0 || l > highOff - off)
                        return false;

                    k++;
                    off += l;
                    continue main;
                }

                l |= (c & 0x7F) << i;
                i += 7;
                // Rejects a varint that keeps setting the continuation bit beyond a few bytes.
                if (i > 35)
                    return false;
            }
        }
        return (k & 1) == 0;
    }

    /**
     * Null when the key is absent, when the matching key is the last field, or when a field before
     * the answer is malformed.
     */
    public MessageBuf find(final MessageBuf key) {
        int off = lowOff;
        int k = 0;
        boolean f = false;
        main:
        while (true) {
            int i = 0;
            int l = 0;
            while (true) {
                if (off >= highOff)
                    return null;

                final int c = 255 & array[off++];
                if ((c & 0x80) == 0) {
                    l |= c << i;
                    if (l < 0 || l > highOff - off)
                        return null;

                    // Even-numbered fields are keys; the length test runs first so eq never reads
                    // past the field.
                    if ((k & 1) == 0) {
                        if (l == key.len() && eq(array, off, key))
                            f = true;
                    } else if (f) {
                        return new MessageBuf(array, off, l);
                    }

                    k++;
                    off += l;
                    continue main;
                }

                l |= (c & 0x7F) << i;
                i += 7;
                if (i > 35)
                    return null;
            }
        }
    }

    public MessageBuf findOrEmpty(final MessageBuf key) {
        MessageBuf val = find(key);
        return val == null ? MessageBuf.EMPTY : val;
    }

    /**
     * A malformed field or an odd field count gives an empty list, never a partial one.
     */
    public List<MessageBuf> keys() {
        List<MessageBuf> out = new ArrayList<>();
        int off = lowOff;
        int k = 0;
        main:
        while (off != highOff) {
            int i = 0;
            int l = 0;
            while (true) {
                if (off >= highOff)
                    return Collections.emptyList();

                final int c = 255 & array[off++];
                if ((c & 0x80) == 0) {
                    l |= c << i;
                    if (l < 0 || l > highOff - off)
                        return Collections.emptyList();

                    if ((k & 1) == 0)
                        out.add(new MessageBuf(array, off, l));

                    k++;
                    off += l;
                    continue main;
                }

                l |= (c & 0x7F) << i;
                i += 7;
                if (i > 35)
                    return Collections.emptyList();
            }
        }

        if ((k & 1) == 1)
            return Collections.emptyList();

        return out;
    }

    public List<MessageBuf> vals() {
        List<MessageBuf> out = new ArrayList<>();
        int off = lowOff;
        int k = 0;
        main:
        while (off != highOff) {
            int i = 0;
            int l = 0;
            while (true) {
                if (off >= highOff)
                    return Collections.emptyList();

                final int c = 255 & array[off++];
                if ((c & 0x80) == 0) {
                    l |= c << i;
                    if (l < 0 || l > highOff - off)
                        return Collections.emptyList();

                    if ((k & 1) == 1)
                        out.add(new MessageBuf(array, off, l));

                    k++;
                    off += l;
                    continue main;
                }

                l |= (c & 0x7F) << i;
                i += 7;
                if (i > 35)
                    return Collections.emptyList();
            }
        }

        if ((k & 1) == 1)
            return Collections.emptyList();

        return out;
    }

    /**
     * Compares that.len() bytes of buf from bufOff with the key's range; the caller has already
     * matched the lengths.
     */
    private static boolean eq(byte[] buf, final int bufOff, final MessageBuf that) {
        for (int i = 0; i < that.len(); i++) {
            if (buf[bufOff + i] != that.array[that.lowOff + i])
                return false;
        }
        return true;
    }

}
