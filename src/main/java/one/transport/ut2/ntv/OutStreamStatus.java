/*
 * Maps an output stream status code to CREATED (0x10) or CLOSED (0x20). get returns UNDEFINED for
 * every other value, including 0 and combined bits such as 0x30, because the lookup matches the
 * exact value only.
 */
package one.transport.ut2.ntv;

import java.util.LinkedHashMap;
import java.util.Map;

public enum OutStreamStatus {
    UNDEFINED(0),
    CREATED(0x10),
    CLOSED(0x20);

    final int code;

    OutStreamStatus(int code) {
        this.code = code;
    }

    private static final Map<Integer, OutStreamStatus> map = new LinkedHashMap<Integer, OutStreamStatus>();

    static {
        for (OutStreamStatus status : values())
            if (status.code != 0)
                map.put(status.code, status);
    }

    public static OutStreamStatus get(int streamFlags) {
        OutStreamStatus status = map.get(streamFlags);
        if (status == null) {
            status = UNDEFINED;
        }
        return status;
    }
}
