/*
 * Wraps an input stream status bit set, where bit 0x01 means closed and bit 0x02 means cancelled,
 * and keeps one instance per code. For example, get(3) reports both closed and cancelled.
 */
package one.transport.ut2.ntv;

import java.util.LinkedHashMap;
import java.util.Map;

public class InpStreamStatus {
    private final static int F_CLOSED = 0x01;
    private final static int F_CANCELLED = 0x02;

    private final int code;

    private InpStreamStatus(int code) {
        this.code = code;
    }

    public boolean isClosed() {
        return (code & F_CLOSED) != 0;
    }

    public boolean isCancelled() {
        return (code & F_CANCELLED) != 0;
    }

    /**
     * Lookups read the current map without locking. A new code is added by copying the map,
     * inserting into the copy, then publishing it through this volatile field, so a published map
     * is never changed afterwards.
     */
    private volatile static Map<Integer, InpStreamStatus> cache = new LinkedHashMap<Integer, InpStreamStatus>();

    public static InpStreamStatus get(int code) {
        Map<Integer, InpStreamStatus> map = cache;
        InpStreamStatus status = map.get(code);
        if (status == null) {
            status = new InpStreamStatus(code);
            map = new LinkedHashMap<Integer, InpStreamStatus>(map); // safe copy-on-write
            map.put(code, status);
            cache = map;
        }
        return status;
    }
}
