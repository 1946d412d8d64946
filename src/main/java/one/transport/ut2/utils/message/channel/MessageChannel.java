package one.transport.ut2.utils.message.channel;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import one.transport.ut2.utils.message.MessageReader;
import one.transport.ut2.utils.message.MessageWriter;

/**
 * Wraps socket and produces/consumes "messages" over its data stream.
 */
public class MessageChannel implements Closeable {
  /** Incoming chunks longer than this value are skipped. */
  public static final int MAX_CHUNK_LENGTH = 1 << 18;

  /** Socket selection key. */
  private final SelectionKey selectionKey;

  /**
   * Socket channel.
   * To read/write {@link MessageWriter} data.
   */
  private final SocketChannel channel;

  /** Output queue in FIFO order. */
  private OutputItem outputTail = new OutputItem(null);
  private final AtomicReference<OutputItem> outputHead = new AtomicReference<>(outputTail);

  /** Outgoing message being written. */
  private ByteBuffer outputBuffer = null;

  /** Length of current incoming chunk. */
  private final ByteBuffer inputBufferLen = ByteBuffer.allocate(4);

  /** Incoming message being read. */
  private ByteBuffer inputBuffer = null;

  /** Remaining bytes of an oversized chunk being discarded. */
  private int skipBytes = 0;

  public MessageChannel(SelectionKey key) {
    selectionKey = key;
    channel = (SocketChannel) key.channel();
  }

  public SocketAddress getRemoteAddress() {
    return channel.socket().getRemoteSocketAddress();
  }

  /**
   * The method assumes that it's called only if there's incoming data.
   * It may or may not return any complete message, then it will return null.
   * Incomplete data will be cached inside the class.
   */
  public MessageReader readChannel() throws IOException {
    ByteBuffer buffer;
    for (;;) {
      // Alternates between the 4-byte length header and the chunk body. inputBuffer null means a
      // header is expected.
      buffer = inputBuffer == null? inputBufferLen : inputBuffer;

      // Try to read full chunk data.
      int r = channel.read(buffer);
      if (r < 0) throw new IOException("closed");
      // Nothing read: the partial state is kept and the next call resumes the same buffer. An empty
      // chunk's buffer is already full, so it goes on.
      if (r == 0 && buffer.hasRemaining()) return null;

      if (buffer.hasRemaining()) return null;

      if (inputBuffer == null) {
        // Chunk data length has been read.
        inputBufferLen.flip();
        // The header is a big-endian int, the ByteBuffer default order.
        int length = inputBufferLen.getInt();
        inputBufferLen.clear();
        if (length < 0) throw new IOException("negative chunk length");
        // An oversized chunk is read into one MAX_CHUNK_LENGTH buffer block by block and
        // discarded. For example, a length of 600000 is read as blocks of 262144, 262144, then
        // 75712.
        if (length > MAX_CHUNK_LENGTH) {
          inputBuffer = ByteBuffer.allocate(MAX_CHUNK_LENGTH);
          skipBytes = length;
        } else {
          inputBuffer = ByteBuffer.allocate(length);
        }
      } else if(skipBytes > 0) {
        // The buffer is full here, so position is the size of the block just consumed.
        skipBytes -= buffer.position();
        if (skipBytes == 0) inputBuffer = null;
        else {
          buffer.clear();
          int nextBlock = Math.min(skipBytes, buffer.capacity());
          buffer.limit(nextBlock);
        }
      } else break;
    }

    // Reset first so the next call starts with a header. array() is exactly the chunk because it
    // was allocated to its length.
    inputBuffer = null;
    return MessageReader.parse(buffer.array());
  }

  /**
   * The method assumes that it's called only if the channel is ready to send data.
   * If nothing to send, it unregisters socket from "send" interest.
   */
  public void writeChannel() throws IOException {
    for (;;) {
      if (outputBuffer != null) {
        channel.write(outputBuffer);
        if (outputBuffer.hasRemaining()) {
          setWriteInterest(true);
          return;
        } else outputBuffer = null;
      }
      // outputTail is an already consumed item whose link holds the oldest pending one.
      OutputItem message = outputTail.get();
      if(message == null) {
        setWriteInterest(false);
        return;
      }
      // Unlinks the old tail and drops the body reference once it is copied into outputBuffer.
      outputTail.lazySet(null);
      outputTail = message;
      byte[] buffer = message.buffer;
      int length = buffer.length;
      message.buffer = null;
      // A frame is a 4-byte length followed by the body, the layout readChannel expects.
      outputBuffer = ByteBuffer.allocate(length + 4);
      outputBuffer.putInt(length);
      outputBuffer.put(buffer);
      outputBuffer.flip();
    }
  }

  public int getQueueLength() {
    OutputItem outputTail = this.outputTail;
    OutputItem outputHead = this.outputHead.get();
    // Counts items pushed but not yet taken; the frame in outputBuffer is excluded.
    return outputHead.order - outputTail.order;
  }

  private void setWriteInterest(boolean fl) {
    int val = selectionKey.interestOps();
    if (fl) selectionKey.interestOps(val | SelectionKey.OP_WRITE);
    else selectionKey.interestOps(val & ~SelectionKey.OP_WRITE);
  }

  /**
   * Accepts MessageWriter as parameter and enqueues packets for sending.
   */
  public void push(MessageWriter args) {
    byte[] body = args.toByteArray();
    OutputItem nextItem = new OutputItem(body);
    OutputItem prevItem;
    // Producers race on the head by CAS, and order is recomputed on every retry so sequence
    // numbers stay consecutive.
    do {
      prevItem = outputHead.get();
      nextItem.order = prevItem.order + 1;
    } while (!outputHead.compareAndSet(prevItem, nextItem));
    // The link is set after the swap, so for a moment the item is counted but not yet reachable
    // from the tail.
    prevItem.set(nextItem);
  }

  @Override
  public void close() {
    try {
      channel.close();
    } catch (IOException ignore) {}
  }

  /**
   * The referenced value is the next item in the queue.
   */
  private static class OutputItem extends AtomicReference<OutputItem> {
    byte[] buffer;
    int order;

    public OutputItem(byte[] buffer) {
      this.buffer = buffer;
    }

    @Override
    public String toString() {
      return "OutputItem{" + "order=" + order + '}';
    }
  }
}
