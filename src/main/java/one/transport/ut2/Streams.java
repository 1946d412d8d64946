/*
 * Holds stream id constants and classifies an id by its bits under the mask 0x0F00 alone; every
 * check ignores the other bits.
 */
package one.transport.ut2;

public final class Streams {
    public static final short CIPHER_STREAM = (short) 0xAF00;
    public static final short INFO_STREAM = (short) 0x0F00;
    public static final short NOOP_STREAM = (short) 0x0FFF;
    public static final short MASK_ANY = (short) 0xFFFF;
    public static final short RPC_STREAM = (short) 0x0100;
    public static final short PIPE_STREAM = (short) 0x0200;
    /**
     * Equals INFO_STREAM; CIPHER_STREAM (0xAF00) and NOOP_STREAM (0x0FFF) also mask to 0x0F00, so
     * all three count as basic.
     */
    public static final short BASIC_STREAM = (short) 0x0F00;

    public static final int STATE_CREATED = 1;

    public static boolean isBasicStream(short streamId) {
        // The short is sign-extended to int, but the mask keeps only bits 8 to 11, so negative ids
        // such as 0xAF00 still classify correctly.
        switch (streamId & 0x0F00) {
            case BASIC_STREAM:
                return true;
            default:
                return false;
        }
    }

    /**
     * For example 0x1234 masks to 0x0200 and is a chunked pipe stream, while 0x0100 is a chunked
     * RPC stream.
     */
    public static boolean isChunkedStream(short streamId) {
        switch (streamId & 0x0F00) {
            case RPC_STREAM:
            case PIPE_STREAM:
                return true;
            default:
                return false;
        }
    }

    public static boolean isRpcStream(short streamId) {
        return (streamId & 0x0F00) == RPC_STREAM;
    }

    public static boolean isPipeStream(short streamId) {
        return (streamId & 0x0F00) == PIPE_STREAM;
    }
}
