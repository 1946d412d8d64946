/*
 * IPv4 host with separate UDP and TCP ports, used as a host entry for UT2Cluster.addHost and
 * update. The host can be set from four octets or from a dotted string, and is copied field by
 * field.
 */
package one.transport.ut2.ntv;

import one.transport.ut2.utils.StringUtils;

public class UT2Addr2 {
    public int host;
    public int udpPort;
    public int tcpPort;

    /**
     * Big-endian packing: 127,0,0,1 gives 0x7F000001. The octets are not masked before they are
     * combined.
     */
    public UT2Addr2 setHost(int a1, int a2, int a3, int a4) {
        this.host = (a1 << 24) | (a2 << 16) | (a3 << 8) | a4;
        return this;
    }

    /**
     * The string must split into exactly four parts at '.', otherwise IllegalArgumentException is
     * thrown. A part that fails to parse is rethrown as IllegalArgumentException with the
     * NumberFormatException as its cause. Parsed values go to the octet setter without a range
     * check.
     */
    public UT2Addr2 setHost(String host) {
        String[] parts = StringUtils.split(host, '.');
        if (parts.length != 4)
            throw new IllegalArgumentException(host);
        try {
            return setHost(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(host, e);
        }
    }

    public UT2Addr2 setUdpPort(int port) {
        this.udpPort = port;
        return this;
    }

    public UT2Addr2 setTcpPort(int port) {
        this.tcpPort = port;
        return this;
    }

    /**
     * Reverses the packing by shifting and masking each byte with 0xff, so sign extension of the
     * top octet never shows in the output.
     */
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

    public UT2Addr2 copy() {
        UT2Addr2 copy = new UT2Addr2();
        copy.host = host;
        copy.udpPort = udpPort;
        copy.tcpPort = tcpPort;
        return copy;
    }
}
