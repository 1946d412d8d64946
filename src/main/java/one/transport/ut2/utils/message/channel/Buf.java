/*
 * Tracks the transfer of a fixed number of bytes between a ByteBuffer and a chunk, one partial
 * step at a time. HeapBuf keeps the bytes in an array window: put fills it from the given buffer
 * and get drains it into one. SkipBuf consumes bytes from the buffer and discards them.
 */
package one.transport.ut2.utils.message.channel;

import java.nio.ByteBuffer;

abstract class Buf {
  abstract void put(ByteBuffer that);
  abstract void get(ByteBuffer that);
  abstract boolean isBegin();
  abstract boolean isEnd();
  abstract byte[] array();
  abstract int remains();

  final static class HeapBuf extends Buf {
    private final byte[] array;
    private final int lowOff;
    private final int highOff;
    private int position;

    HeapBuf(int len) {
      this.array = new byte[len];
      this.lowOff = 0;
      this.highOff = len;
      position = lowOff;
    }

    HeapBuf(byte[] array, int off, int len) {
      this.array = array;
      this.lowOff = off;
      this.highOff = off + len;
      position = lowOff;
    }

    @Override
    void put(ByteBuffer that) {
      // Moves as many bytes as both sides still hold, e.g. 10 buffered bytes into a window with 4
      // left moves 4 and leaves 6.
      int k = Math.min(that.limit() - that.position(), highOff - position);
      that.get(array, position, k);
      position += k;
    }

    @Override
    void get(ByteBuffer that) {
      int k = Math.min(that.limit() - that.position(), highOff - position);
      that.put(array, position, k);
      position += k;
    }

    @Override
    boolean isBegin() {
      return position == lowOff;
    }

    @Override
    boolean isEnd() {
      return position == highOff;
    }

    @Override
    byte[] array() {
      return array;
    }

    @Override
    int remains() {
      return highOff - position;
    }
  }

  final static class SkipBuf extends Buf {
    final int len;
    int position;

    SkipBuf(int len) {
      this.len = len;
    }

    @Override
    void put(ByteBuffer that) {
      int p = that.position();
      // Skips by advancing the source position without copying.
      int k = Math.min(len - position, that.limit() - p);
      position += k;
      that.position(p + k);
    }

    @Override
    void get(ByteBuffer that) {
      throw new UnsupportedOperationException();
    }

    @Override
    boolean isBegin() {
      return position == 0;
    }

    @Override
    boolean isEnd() {
      return position == len;
    }

    @Override
    byte[] array() {
      return null;
    }

    @Override
    int remains() {
      return len - position;
    }
  }
}
