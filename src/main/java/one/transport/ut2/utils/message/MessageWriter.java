/*
 * Builds an AVP stream in memory by appending key-value entries to the inherited
 * MemoryOutputStream, and build wraps the bytes written so far in a Message. MessageBuf keys are
 * written as a varint length followed by the key bytes. String keys go through Utf8.writeTo
 * instead. Puts that take an object value skip the whole entry, key included, when the value is
 * null, which keeps keys and values paired, while primitive puts always write. Each put returns
 * this so calls chain, and checked IOExceptions are rethrown as RuntimeException.
 */
package one.transport.ut2.utils.message;

import java.io.IOException;

import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils2.Varint;
import one.transport.ut2.utils2.utf8.Utf8;

/**
 * Used to build AVP streams.
 */
public class MessageWriter extends MemoryOutputStream {
  public MessageWriter put(MessageBuf key, MessageBuf val) {
    if(val != null) {
      writeVUInt(key.len());
      write(key.array, key.lowOff, key.len());
      writeVUInt(val.len());
      write(val.array, val.lowOff, val.len());
    }
    return this;
  }

  /**
   * Nests another writer's bytes as the value. Its size is written as the length before its
   * content is copied in.
   */
  public MessageWriter put(MessageBuf key, MessageWriter writer) {
    if(writer != null) {
      writeVUInt(key.len());
      write(key.array, key.lowOff, key.len());
      writeVUInt(writer.size());
      writer.writeTo(this);
    }
    return this;
  }

  public MessageWriter put(MessageBuf key, byte[] bytes) {
    if(bytes != null) {
      writeVUInt(key.len());
      write(key.array, key.lowOff, key.len());
      writeVUInt(bytes.length);
      write(bytes, 0, bytes.length);
    }
    return this;
  }

  public MessageWriter put(String key, byte[] bytes) {
    if(bytes != null) {
      try {
        Utf8.writeTo(key, this);
        Varint.writeUInt(bytes.length, this);
        this.write(bytes);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  public MessageWriter put(String key, MemoryOutputStream buffer) {
    if(buffer != null) {
      try {
        Utf8.writeTo(key, this);
        Varint.writeUInt(buffer.size(), this);
        buffer.writeTo(this);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  /**
   * Key and value both go through Utf8.writeTo, with no separate length written here.
   */
  public MessageWriter putString(String key, String value) {
    if(value != null) {
      try {
        Utf8.writeTo(key, this);
        Utf8.writeTo(value, this);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  public MessageWriter putString(MessageBuf key, String value) {
    if(value != null) {
      writeVUInt(key.len());
      write(key.array, key.lowOff, key.len());
      try {
        Utf8.writeTo(value, this);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  public MessageWriter putBool(MessageBuf key, boolean value) {
    writeVUInt(key.len());
    write(key.array, key.lowOff, key.len());
    // The single byte 1 is the value's length prefix, followed by the boolean. The other
    // fixed-size puts do the same with 2, 4 or 8.
    write(1);
    writeBoolean(value);
    return this;
  }

  public MessageWriter putBool(String key, boolean value) {
    try {
      Utf8.writeTo(key, this);
      write(1);
      writeBoolean(value);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public MessageWriter putByte(String key, byte value) {
    try {
      Utf8.writeTo(key, this);
      write(1);
      writeByte(value);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public MessageWriter putShort(String key, short value) {
    try {
      Utf8.writeTo(key, this);
      write(2);
      writeShort(value);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public MessageWriter putShort(MessageBuf key, short value) {
    writeVUInt(key.len());
    write(key);
    write(2);
    writeShort(value);
    return this;
  }

  public MessageWriter putInt(String key, int value) {
    try {
      Utf8.writeTo(key, this);
      write(4);
      writeInt(value);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public MessageWriter putInt(MessageBuf key, int value) {
    writeVUInt(key.len());
    write(key.array, key.lowOff, key.len());
    writeVUInt(4);
    writeInt(value);
    return this;
  }

  public MessageWriter putLong(MessageBuf key, long value) {
    writeVUInt(key.len());
    write(key.array, key.lowOff, key.len());
    write(8);
    writeLong(value);
    return this;
  }

  public MessageWriter putLong(String key, long value) {
    try {
      Utf8.writeTo(key, this);
      write(8);
      writeLong(value);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public MessageWriter putLongs(String key, long... array) {
    if (array != null) {
      try {
        Utf8.writeTo(key, this);
        // The value length is eight bytes per long, e.g. three longs give 24.
        writeVUInt(array.length << 3);
        for (long val : array) writeLong(val);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  public MessageWriter putStrings(String key, Iterable<String> values) {
    if (values != null) {
      try {
        // Values collect in a separate buffer because their total size must be written before
        // them. Null elements are dropped, and an empty iterable still writes the key with a
        // zero-length value.
        MemoryOutputStream buffer = new MemoryOutputStream();
        for (String value : values) if (value != null) Utf8.writeTo(value, buffer);
        Utf8.writeTo(key, this);
        writeVUInt(buffer.size());
        buffer.writeTo(this);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  public Message build() {
    return new Message(toByteArray());
  }
}
