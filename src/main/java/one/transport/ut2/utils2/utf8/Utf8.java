package one.transport.ut2.utils2.utf8;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import one.transport.ut2.utils2.Varint;

/**
 * Fast converter of UTF8 bytes to string back and forth.
 */
public final class Utf8 {
    private static final Charset UTF8 = Charset.forName("UTF8");
    /**
     * Both constants size the scratch buffers: decoding never yields more chars than bytes, and
     * encoding takes at most three bytes per char.
     */
    private static final int maxCharsPerByte = 1;
    private static final int maxBytesPerChar = 3;

    /**
     * These buffers only grow and are reused by every call on the same thread. Results must be
     * copied out before the next call.
     */
    private char[] charsArray = new char[128];
    private byte[] bytesArray = new byte[256];

    private Utf8() {
    }

    /**
     * Holds one instance per thread, because every call mutates the scratch arrays.
     */
    private static class THolder extends ThreadLocal<Utf8> {
        static final THolder INSTANCE = new THolder();

        @Override
        protected Utf8 initialValue() {
            return new Utf8();
        }

        public static Utf8 getInstance() {
            return INSTANCE.get();
        }
    }

    public String internalReadFrom(DataInput stream, int length) throws IOException {
        byte[] input = bytesArray;
        if (input.length < length)
            input = bytesArray = new byte[Integer.highestOneBit(length) << 1];
        stream.readFully(input, 0, length);
        return internalToString(input, 0, length);
    }

    public String internalToString(byte[] buffer, int offset, int length) {
        int outputLength = length * maxCharsPerByte;
        char[] output = charsArray;
        if (output.length < outputLength)
            output = charsArray = new char[Integer.highestOneBit(outputLength) << 1];
        // The result can be shorter than length for multi-byte input or a truncated trailing
        // sequence.
        int written = doDecode(buffer, offset, length, output);
        return new String(output, 0, written);
    }

    private int internalWriteChars(CharSequence s) {
        int inputLength = s.length();
        char[] input = charsArray;
        if (inputLength > input.length)
            input = charsArray = new char[Integer.highestOneBit(inputLength) << 1];
        for (int i = 0; i < inputLength; i++) {
            input[i] = s.charAt(i);
        }
        int outputLength = inputLength * maxBytesPerChar;
        byte[] output = bytesArray;
        if (outputLength > output.length)
            output = bytesArray = new byte[Integer.highestOneBit(outputLength) << 1];
        // The encoded bytes occupy bytesArray from 0 up to the returned count.
        return doEncode(input, inputLength, output);
    }

    public byte[] internalToBytes(CharSequence s) {
        int written = internalWriteChars(s);
        // The copy is required because bytesArray is overwritten by the next call on this thread.
        return Arrays.copyOf(bytesArray, written);
    }

    public void internalWriteTo(CharSequence s, DataOutput output) throws IOException {
        int written = internalWriteChars(s);
        // The prefix is the byte count, not the char count.
        Varint.writeUInt(written, output);
        output.write(bytesArray, 0, written);
    }

    public static String toString(final byte[] buffer, final int offset, final int length) {
        // Input longer than the 3072 bytes that 1024 chars encode to at most bypasses the scratch
        // buffers, so all that doEncode writes is read back by doDecode, and each thread's arrays
        // stay bounded at about 4096 entries.
        if (length > 1024L * maxBytesPerChar) {
            return new String(buffer, offset, length, UTF8);
        }
        return THolder.getInstance().internalToString(buffer, offset, length);
    }

    public static String toString(final byte[] buffer) {
        return toString(buffer, 0, buffer.length);
    }

    public static String readFrom(DataInput stream, int length) throws IOException {
        if (length > 1024L * maxBytesPerChar) {
            byte[] buffer = new byte[length];
            stream.readFully(buffer);
            return new String(buffer, UTF8);
        }
        return THolder.getInstance().internalReadFrom(stream, length);
    }

    public static byte[] toBytes(CharSequence sb) {
        if (sb.length() > 1024) {
            return sb.toString().getBytes(UTF8);
        }
        return THolder.getInstance().internalToBytes(sb);
    }

    public static void writeTo(CharSequence val, DataOutput output) throws IOException {
        // Above the limit the JDK encoder is used. It writes NUL as one byte and a surrogate pair
        // as four bytes, unlike doEncode.
        if (val.length() > 1024) {
            byte[] bytes = val.toString().getBytes(UTF8);
            Varint.writeUInt(bytes.length, output);
            output.write(bytes);
        } else {
            THolder.getInstance().internalWriteTo(val, output);
        }
    }

    /**
     * Returns how many chars have been written to the buffer. May be less than input length in case of not enough
     * source bytes.
     *
     * @param input  bytes to parse
     * @param offset the offset to start from
     * @param length how many bytes to convert
     * @param output to write to
     * @return how many chars have been written
     */
    public static int doDecode(byte[] input, int offset, int length, char[] output) {
        int j = 0;
        // This is the inclusive index of the last byte. A length of zero makes the loop run no
        // times.
        final int latestOffset = offset + length - 1;
        for (int i = offset; i <= latestOffset; ++j) {
            int b0 = input[i++];
            // Bytes are signed, so a non-negative value is ASCII 0 to 127.
            if (b0 >= 0) {
                output[j] = (char) b0;
            } else if ((b0 & 0xE0) == 0xC0) { //2 bytes
                // A two-byte lead with no continuation byte ends decoding early.
                if (i > latestOffset)
                    return j;
                int v1 = (b0 & 0x1F) << 6; //5 bits
                int v2 = input[i++] & 0x3F; //6 bits
                output[j] = (char) (v1 | v2);
            } else if ((b0 & 0xF8) == 0xF0) { //4 bytes, as a surrogate pair
                if (i + 2 > latestOffset)
                    return j;
                int cp = (b0 & 0x7) << 18 | (input[i++] & 0x3F) << 12 | (input[i++] & 0x3F) << 6 | input[i++] & 0x3F;
                output[j++] = Character.highSurrogate(cp);
                output[j] = Character.lowSurrogate(cp);
            } else { //3 bytes
                // Fewer than two bytes remain after the lead, so decoding stops at the truncated
                // sequence.
                if (i >= latestOffset)
                    return j;
                int v1 = (b0 & 0xF) << 12; //4 bits
                int v2 = (input[i++] & 0x3F) << 6; //6 bit
                int v3 = input[i++] & 0x3F; //6 bit
                output[j] = (char) (v1 | v2 | v3);
            }
        }
        return j;
    }

    /**
     * Returns how many bytes have been written to the buffer. Throws if not enough space for encoding
     *
     * @param value  characters to encode
     * @param length how many characters to encode
     * @param output to write encoded bytes to
     * @return how many bytes have been written
     */
    public static int doEncode(char[] value, int length, byte[] output) {
        int j = 0;
        for (int i = 0; i < length; i++) {
            int ch = value[i];

            // NUL is excluded here so it takes the two-byte form 0xC0 0x80, keeping zero bytes out
            // of the output.
            if (ch <= 127 && ch != 0) {
                output[j++] = (byte) ch;
            } else if (ch > 0x7FF) {
                output[j++] = (byte) (0xE0 | ((ch >>> 12) & 0x0F));
                output[j++] = (byte) (0x80 | ((ch >>> 6) & 0x3F));
                output[j++] = (byte) (0x80 | (ch & 0x3F));
            } else {
                output[j++] = (byte) (0xC0 | ((ch >>> 6) & 0x1F));
                output[j++] = (byte) (0x80 | (ch & 0x3F));
            }
        }
        return j;
    }
}
