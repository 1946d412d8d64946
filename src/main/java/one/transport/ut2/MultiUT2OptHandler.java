/*
 * Routes each incoming opt request to a handler registered under a text code. handle makes a Req
 * bound to the sender address and reply output. Req.handle reads the code from the buffer's
 * leading bytes up to the first newline and looks it up in the shared map. It then passes the
 * remaining bytes to the input that the handler returns.
 */
package one.transport.ut2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import one.transport.ut2.ntv.UT2Addr;

public class MultiUT2OptHandler implements UT2OptHandler {
    private final Map<String, UT2Opt2Handler> handlers = new HashMap<>();

    public MultiUT2OptHandler() {
    }

    /**
     * A later call with the same code replaces the earlier handler; returns this so registrations
     * can be chained.
     */
    public MultiUT2OptHandler addHandler(String code, UT2Opt2Handler handler) {
        handlers.put(code, handler);

        return this;
    }

    @Override
    public UT2OptInput handle(UT2Addr addr, UT2OptOutput output) {
        return new Req(addr, output);
    }

    private class Req implements UT2OptInput {
        UT2OptOutput output;
        UT2Addr addr;

        Req(UT2Addr addr, UT2OptOutput output) {
            this.output = output;
            this.addr = addr;
        }

        @Override
        public void handle(byte[] buf) {
            int p = 0;
            while (p < buf.length && buf[p] != 0x0a) {
                // Bytes below 0x10, other than the newline the loop stops on, abort the request
                // silently. Since Java bytes are signed, every byte of 0x80 or above is negative
                // and aborts it too.
                if (buf[p] < 0x10) {
                    return;
                }
                p++;
            }
            // For the buffer "ab\nxyz" p stops at 2, giving code "ab" and payload "xyz"; with no
            // newline the whole buffer is the code and the payload is empty.
            String code = new String(buf, 0, p);
            UT2Opt2Handler handler = handlers.get(code);
            if (handler == null) {
                return;
            }
            if (p + 1 < buf.length) {
                buf = Arrays.copyOfRange(buf, p + 1, buf.length);
            } else {
                buf = EMPTY_BYTES;
            }
            // Exceptions from the handler or from its input are swallowed, and the request gets no
            // further processing.
            try {
                UT2OptInput input = handler.handle(code, addr, output);
                if (input != null) {
                    input.handle(buf);
                }
            } catch (Exception ex) {
            }
        }
    }

    private final static byte[] EMPTY_BYTES = new byte[0];
}
