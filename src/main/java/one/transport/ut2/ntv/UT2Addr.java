/*
 * Mutable IPv4 address with a port and a transport tag (UDP or TCP), built through chained setters
 * and copied field by field.
 */
package one.transport.ut2.ntv;

public class UT2Addr {
    public static final byte UDP = 1;
    public static final byte TCP = 2;

    public int host;
    public int port;
    public byte transport;

    /**
     * Packs four octets big-endian into one int, so 10,0,0,1 gives 0x0A000001. Values are OR-ed
     * without masking, so an octet outside 0..255 overlaps the bits of its neighbours.
     */
    public UT2Addr setHost(int a1, int a2, int a3, int a4) {
        this.host = (a1 << 24) | (a2 << 16) | (a3 << 8) | a4;
        return this;
    }

    public UT2Addr setPort(int port) {
        this.port = port;
        return this;
    }

    public UT2Addr setTransport(byte transport) {
        this.transport = transport;
        return this;
    }

    public String getHostAsString() {
        return new StringBuilder()
                .append(0xff & (host >> 24))
                .append('.')
                .append(0xff & (host >> 16))
                .append('.')
                .append(0xff & (host >> 8))
                .append('.')
                .append(0xff & host)
                .toString();
    }

    public UT2Addr copy() {
        UT2Addr copy = new UT2Addr();
        copy.host = host;
        copy.port = port;
        copy.transport = transport;
        return copy;
    }
}
