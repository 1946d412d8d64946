/*
 * Parses a key/value message eagerly, where each field is a varint length and its bytes and fields
 * alternate key and value. parse first counts fields and checks bounds. A second pass then decodes
 * each key to a String and records where its value lies, so lookups need no further decoding.
 * Getters find the key by linear scan, returning a default, null or an empty array when it is
 * absent or the length does not fit the type. The byte array is kept, not copied.
 */
package one.transport.ut2.utils.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import one.transport.ut2.utils.io.MemoryInputStream;
import one.transport.ut2.utils2.ByteUtils;
import one.transport.ut2.utils2.Varint;
import one.transport.ut2.utils2.utf8.Utf8;

@Deprecated
public class MessageReader {

    private final static long[] EMPTY_LONGS = new long[0];
    private final static String[] EMPTY_STRINGS = new String[0];

    public final static MessageReader EMPTY = new MessageReader(new byte[0], EMPTY_STRINGS, new int[0]);

    private final byte[] buffer;
    private final String[] keys;
    /**
     * Two ints per key: location[2i] is the value's start offset in buffer and location[2i+1] its
     * length.
     */
    private final int[] location;

    private MessageReader(byte[] buffer, String[] keys, int[] location) {
        this.buffer = buffer;
        this.keys = keys;
        this.location = location;
    }

    public String getString(String key) {
        int idx = find(key);
        if (idx < 0)
            return null;

        return getString(idx);
    }

    /**
     * Takes a key index, not a byte offset; shifting left by one gives the position of its pair in
     * location.
     */
    public String getString(int idx) {
        idx <<= 1;
        return Utf8.toString(buffer, location[idx], location[idx + 1]);
    }

    public byte getByte(String key, byte defaultValue) {
        int idx = find(key);
        if (idx < 0)
            return defaultValue;

        idx <<= 1;
        // The stored length must equal the type's size exactly, so a value of another width gives
        // the default instead of a partial read.
        if (location[idx + 1] == 1)
            return buffer[location[idx]];
        else
            return defaultValue;
    }

    public short getShort(String key, short defaultValue) {
        int idx = find(key);
        if (idx < 0)
            return defaultValue;

        idx <<= 1;
        if (location[idx + 1] == 2)
            return ByteUtils.readShort(buffer, location[idx]);
        else
            return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        int idx = find(key);
        if (idx < 0)
            return defaultValue;

        idx <<= 1;
        if (location[idx + 1] == 4)
            return ByteUtils.readInt(buffer, location[idx]);
        else
            return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        int idx = find(key);
        if (idx < 0)
            return defaultValue;

        idx <<= 1;
        if (location[idx + 1] == 8)
            return ByteUtils.readLong(buffer, location[idx]);
        else
            return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        int idx = find(key);
        if (idx < 0)
            return defaultValue;

        idx <<= 1;
        if (location[idx + 1] == 1)
            return buffer[location[idx]] != 0;
        else
            return defaultValue;
    }

    public long[] getLongs(String key) {
        int idx = find(key);
        if (idx < 0)
            return EMPTY_LONGS;

        idx <<= 1;
        int len = location[idx + 1];
        if (len == 0)
            return EMPTY_LONGS;
        // The length must be a multiple of eight: 16 bytes give two longs, 12 bytes give the empty
        // array.
        if ((len & 7) == 0) {
            len = len >> 3;
            long[] ret = new long[len];
            for (int i = 0; i < len; i++)
                ret[i] = ByteUtils.readLong(buffer, location[idx] + (i << 3));

            return ret;
        }

        return EMPTY_LONGS;
    }

    /**
     * The value is itself a run of varint-prefixed strings; a string whose length runs past the
     * value makes the whole result empty.
     */
    public String[] getStrings(String key) {
        int idx = find(key);
        if (idx < 0)
            return EMPTY_STRINGS;

        idx <<= 1;
        if (location[idx + 1] == 0)
            return EMPTY_STRINGS;

        List<String> ret = new ArrayList<>();
        MemoryInputStream input = new MemoryInputStream(buffer, location[idx], location[idx + 1]);
        try {
            while (input.available() > 0) {
                int len = Varint.readUInt(input);
                int p = input.position();
                int len2 = input.skipBytes(len);
                if (len2 != len)
                    return EMPTY_STRINGS;

                String word = Utf8.toString(buffer, p, len);
                ret.add(word);
            }
        } catch (IOException e) {
            return EMPTY_STRINGS;
        }

        return ret.toArray(EMPTY_STRINGS);
    }

    public byte[] getBytes(String key) {
        int idx = find(key);
        if (idx < 0)
            return null;

        idx <<= 1;
        return Arrays.copyOfRange(buffer, location[idx], location[idx] + location[idx + 1]);
    }

    public MessageReader getMessage(String key) {
        int idx = find(key);
        if (idx < 0)
            return null;

        idx <<= 1;
        // Parses the value as a nested message, so a malformed value gives EMPTY rather than null.
        return parse(buffer, location[idx], location[idx + 1]);
    }

    /**
     * First match wins, so a repeated key hides its later values.
     */
    private int find(String myKey) {
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.equals(myKey))
                return i;
        }
        return -1;
    }

    public String[] getKeys() {
        return Arrays.copyOf(keys, keys.length);
    }

    public int size() {
        return keys.length;
    }

    public String getKey(int index) {
        return keys[index];
    }

    public static MessageReader parse(byte[] bytes) {
        return parse(bytes, 0, bytes.length);
    }

    /**
     * First pass: counts fields and returns EMPTY for any field that overruns the range, as it
     * does for an out-of-range read or an IllegalArgumentException while decoding lengths.
     */
    public static MessageReader parse(byte[] bytes, int offset, int length) {
        final int offsetLast = offset + length;
        int amount = 0;
        try {
            for (int off = offset; off != offsetLast; amount++) {
                if (off > offsetLast)
                    return EMPTY;

                int len = Varint.readUInt(bytes, off);
                if (len < 0)
                    return EMPTY;
                off += Varint.getUIntLength(len);
                off += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return EMPTY;
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }

        // An odd count means a key without a value.
        if ((amount & 1) > 0)
            return EMPTY;

        amount = amount >> 1;

        final String[] keys = new String[amount];
        final int[] location = new int[amount << 1];
        // Second pass needs no checks, since the first already proved every length fits.
        for (int i = 0; i < amount; i++) {
            int keyLength = Varint.readUInt(bytes, offset);
            offset += Varint.getUIntLength(keyLength);
            keys[i] = Utf8.toString(bytes, offset, keyLength);
            offset += keyLength;

            int valLength = Varint.readUInt(bytes, offset);
            offset += Varint.getUIntLength(valLength);

            int j = i << 1;
            location[j] = offset;
            location[j + 1] = valLength;
            offset += valLength;
        }

        return new MessageReader(bytes, keys, location);
    }

}
