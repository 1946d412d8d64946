/*
 * Parses and rewrites AVP streams held in byte arrays. A stream is a run of entries, each a varint
 * length followed by that many bytes, and entries pair up as key then value. isValid and
 * countEntries walk the length prefixes and check that the entries end exactly at the range end.
 * retainPrefix copies whole pairs whose key starts with a prefix. override and the unify overloads
 * concatenate streams and rebuild them through buildMap, removeMapDups and cmp, so each key
 * appears once, sorted by key, with its last value kept.
 */
package one.transport.ut2.utils.message;

import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils2.Varint;
import one.transport.ut2.utils2.utf8.Utf8;

/**
 * Low-level utilities that work with AVPs directly.
 */
public final class MessageUtils {
  /**
   * Shared zero-length result for malformed input and for nothing retained, so callers cannot tell
   * those two cases apart.
   */
  private static final byte[] EMPTY_BYTES = new byte[0];

  private MessageUtils() {}

  /**
   * Throws only for a negative length or a range outside the array; malformed content, including
   * an overrun caught as an index exception, gives false instead.
   */
  public static boolean isValid(byte[] buf, int off, int len) {
    if (len < 0) throw new IllegalArgumentException();
    if (off < 0 || off + len > buf.length) throw new ArrayIndexOutOfBoundsException();

    try {
      // Count entries.
      int amount = 0;
      int offLast = off + len;
      while (off < offLast) {
        int l = Varint.readUInt(buf, off);
        if (l < 0) return false;
        off += Varint.getUIntLength(l) + l;
        ++amount;
      }
      return off == offLast && (amount & 1) == 0; // Even amount (key-value pairs).
    } catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }

  /**
   * Retains properties, matching prefix and returns new array as a result.
   */
  public static byte[] retainPrefix(String prefix, byte[] buf, int off, int len) {
    byte[] prefixBytes = Utf8.toBytes(prefix);
    try {
      MemoryOutputStream ret = new MemoryOutputStream();
      int offLast = off + len;
      while (off < offLast) {
        // off1 and off2 end at the first byte of the key and of the value, and off then jumps past
        // the whole pair.
        int off1 = off;
        int len1 = Varint.readUInt(buf, off1);
        off1 += Varint.getUIntLength(len1);
        int off2 = off1 + len1;
        int len2 = Varint.readUInt(buf, off2);
        off2 += Varint.getUIntLength(len2);
        if (len1 < 0 || len2 < 0) return EMPTY_BYTES;
        off = off2 + len2;

        int c;
        // Keys shorter than the prefix cannot match. Comparing prefixBytes.length bytes on both
        // sides makes cmp return 0 exactly when the key starts with the prefix, e.g. key "ab" with
        // prefix "a".
        if (len1 < prefixBytes.length) continue;
        c = cmp(prefixBytes, 0, prefixBytes.length, // Prefix.
            buf, off1, prefixBytes.length);
        // Copies from the start of the key's length prefix to the end of the value, so retained
        // pairs keep their encoding and order.
        if (c == 0) ret.write(buf, off1 - Varint.getUIntLength(len1), off - (off1 - Varint.getUIntLength(len1)));
      }
      // A walk that stops beyond offLast gives an empty array, as does a stream with no matching
      // key.
      return off == offLast && ret.size() > 0? ret.toByteArray() : EMPTY_BYTES;
    } catch (ArrayIndexOutOfBoundsException e) {
      return EMPTY_BYTES;
    }
  }

  public static long getLong(byte[] buf, int off, int len, String key, long defaultValue) {
    return MessageReader.parse(buf, off, len).getLong(key, defaultValue);
  }

  // Generic helpers.

  public static byte[] override(byte[] base, byte[] delta) {
    // Putting delta after base lets the later-wins rule of override make delta's values replace
    // base's for equal keys.
    byte[] buffer = new byte[base.length + delta.length];
    System.arraycopy(base, 0, buffer, 0, base.length);
    System.arraycopy(delta, 0, buffer, base.length, delta.length);
    return override(buffer, 0, buffer.length);
  }

  public static byte[] unify(byte[] buf) {
    return override(buf, 0, buf.length);
  }

  public static byte[] unify(byte[]... bufs) {
    MemoryOutputStream buffer = new MemoryOutputStream();
    for (byte[] buf : bufs) buffer.write(buf);
    return unify(buffer.toByteArray());
  }

  public static Message unify(Message ... msgs) {
    MemoryOutputStream buffer = new MemoryOutputStream();
    // Copies each message's live range, len() bytes from lowOff, so later messages win on equal
    // keys.
    for (Message msg : msgs) buffer.write(msg.array, msg.lowOff, msg.len());
    byte[] bytes = unify(buffer.toByteArray());
    return new Message(bytes);
  }

  public static MessageBuf unify(MessageBuf ... msgs) {
    MemoryOutputStream buffer = new MemoryOutputStream();
    for (MessageBuf msg : msgs) buffer.write(msg.array, msg.lowOff, msg.len());
    byte[] bytes = unify(buffer.toByteArray());
    return new MessageBuf(bytes);
  }
  
  /**
   * Creates new array, replacing duplicating properties with the last ones.
   */
  public static byte[] override(byte[] buf, int off, int len) {
    // A malformed stream or an odd entry count makes buildMap return null, and both give an empty
    // result.
    int[] map = buildMap(buf, off, len);
    if (map == null) return EMPTY_BYTES;

    // Sort and remove dups.
    int l = removeMapDups(buf, map);
    MemoryOutputStream output = new MemoryOutputStream();
    // Each entry takes two map ints, an offset and a length, so each step writes one kept key or
    // value back as length prefix plus bytes.
    for (int i = 0; i < l; i += 2) {
      output.writeVUInt(map[i + 1]);
      output.write(buf, map[i], map[i + 1]);
    }
    return output.toByteArray();
  }

  /**
   * Map contains key blocks, each containing by 4 items: key-offset, key-length, value-offset, value-length.
   * Sorts the blocks by key in place (insertion sort), a block with a duplicating key replaces the earlier one.
   * Returns the used length of the map.
   */
  private static int removeMapDups(byte[] buf, int[] map) {
    // k is the length of the sorted, duplicate-free front of the map and never exceeds i.
    int k = 0;
    for (int i = 0; i < map.length; i += 4) {
      // Starting at 1 makes an empty sorted front skip the inner loop and insert the block at 0.
      int c = 1;
      int j;
      // Walks back over sorted blocks while their key is greater, leaving j at the last block with
      // a key less or equal, or at -4.
      for (j = k - 4; j >= 0; j -= 4) {
        c = cmp(buf, map[j], map[j + 1], buf, map[i], map[i + 1]);
        if (c > 0) continue;
        else break;
      }
      // An equal key overwrites the stored block, so the last value wins and k stays. E.g. keys B,
      // A, B end as A then B holding the second B's value.
      if (c == 0) System.arraycopy(map, i, map, j, 4);
      else {
        // When j + 4 equals i the block already follows the sorted front. Otherwise its four ints
        // are saved first, because shifting the front right by one block overwrites map[i..i+3]
        // when k equals i.
        if (j + 4 < i) {
          int d0 = map[i];
          int d1 = map[i + 1];
          int d2 = map[i + 2];
          int d3 = map[i + 3];
          j += 4;
          System.arraycopy(map, j, map, j + 4, k - j);
          map[j] = d0;
          map[j + 1] = d1;
          map[j + 2] = d2;
          map[j + 3] = d3;
        }
        k += 4;
      }
    }
    return k;
  }

  private static int[] buildMap(byte[] buf, int off, int len) {
    int amount = countEntries(buf, off, len);
    if (amount < 0 || (amount & 1) != 0) return null;

    // Two ints per entry, its offset past the length prefix and its length, so each key-value pair
    // takes four.
    int[] vals = new int[amount << 1];
    for (int i = 0; i < vals.length; ) {
      int l = Varint.readUInt(buf, off);
      off += Varint.getUIntLength(l);

      vals[i++] = off; // Entry offset.
      vals[i++] = l; // Entry length.

      off += l;
    }
    return vals;
  }

  /**
   * Counts entries, not pairs, so an odd count comes back unchanged.
   */
  public static int countEntries(byte[] buf, int off, int len) {
    try {
      int k = 0;
      int offLast = off + len;
      while (off < offLast) {
        int l = Varint.readUInt(buf, off);
        if (l < 0) return -1;
        off += Varint.getUIntLength(l) + l;
        ++k;
      }
      // -1 when an entry's length is negative or the last entry overruns the range or the array.
      return off == offLast? k :  -1;
    } catch (ArrayIndexOutOfBoundsException e) {
      return -1;
    }
  }

  /**
   * Compares signed bytes, so a byte with the high bit set sorts before any ASCII byte. When one
   * range is a prefix of the other, the shorter sorts first.
   */
  private static int cmp(byte[] buf1, int off1, int len1, byte[] buf2, int off2, int len2) {
    for (int len = Math.min(len1, len2); len > 0; --len) {
      if (buf1[off1] < buf2[off2]) return -1;
      if (buf1[off1] > buf2[off2]) return 1;
      ++off1;
      ++off2;
    }
    return len1 - len2;
  }
}
