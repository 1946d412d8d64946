/*
 * Maps integer connection status codes to enum constants and groups them as opened, closed or
 * released. The static map holds every constant with a nonzero code. get returns CONN_UNDEFINED
 * for any code missing from it, including 0.
 */
package one.transport.ut2.ntv;

import java.util.LinkedHashMap;
import java.util.Map;

public enum ConnStatus {
    CONN_UNDEFINED(0),
    CONN_ERR_NOTAVAIL(1),

    CONN_ALLOCATED(0x11),
    CONN_RECEIVED(0x12),

    CONN_RESET(0x21),
    CONN_TIMEOUT(0x22),

    CONN_RELEASED(0x40);

    private int code;

    ConnStatus(int code) {
        this.code = code;
    }

    /**
     * CONN_UNDEFINED and CONN_ERR_NOTAVAIL satisfy none of isOpened, isClosed or isReleased.
     */
    public boolean isOpened() {
        return this == ConnStatus.CONN_ALLOCATED || this == ConnStatus.CONN_RECEIVED;
    }

    public boolean isClosed() {
        return this == ConnStatus.CONN_RESET|| this == ConnStatus.CONN_TIMEOUT;
    }

    public boolean isReleased() {
        return this == ConnStatus.CONN_RELEASED;
    }

    private static final Map<Integer, ConnStatus> map = new LinkedHashMap<Integer, ConnStatus>();

    static {
        for (ConnStatus status : values())
            if (status.code != 0)
                map.put(status.code, status);
    }

    /**
     * Lookup is by exact value: get(0x21) gives CONN_RESET, while get(0x13) gives CONN_UNDEFINED.
     */
    public static ConnStatus get(int code) {
        ConnStatus status = map.get(code);
        if (status == null) {
            status = CONN_UNDEFINED;
        }
        return status;
    }
}
