/*
 * Parses and prints a one-line, space-separated description of a cluster host. The first token is
 * the IP, and later tokens carry a prefix such as udp:, tcp:, status:, weight:, cdn:, rev: or
 * name:. extract fills a mutable Builder token by token and passes it to the constructor, which
 * copies each field into final fields. toString writes the fields back in the same token form and
 * leaves out values still at their defaults.
 */
package one.transport.ut2.cluster;

import static one.transport.ut2.utils.StringUtils.split;
import static one.transport.ut2.utils.StringUtils.stripPrefix;

public final class ClusterHost {
    private static final String PREFIX_UDP = "udp:";
    private static final String PREFIX_TCP = "tcp:";
    private static final String PREFIX_STATUS = "status:";
    private static final String PREFIX_WEIGHT = "weight:";
    private static final String PREFIX_CDN = "cdn:";
    private static final String PREFIX_REV = "rev:";
    private static final String PREFIX_NAME = "name:";

    /**
     * Weight used when a line has no weight: token; toString omits a weight equal to this value.
     */
    private static final int DEFAULT_WEIGHT = 1000;

    public final String ip;

    public final int udpPort;

    public final int tcpPort;

    public final ClusterHostStatus status;

    public final int weight;

    public final String[] cdnAffinity;

    public final String rev;

    public final String name;

    /**
     * Copies the builder's fields as-is, so the cdnAffinity array reference is shared with the
     * builder rather than copied.
     */
    public ClusterHost(Builder that) {
        ip = that.ip;
        udpPort = that.udpPort;
        tcpPort = that.tcpPort;
        status = that.status;
        weight = that.weight;
        cdnAffinity = that.cdnAffinity;
        rev = that.rev;
        name = that.name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(ip);
        if (udpPort > 0) {
            sb.append(' ').append(PREFIX_UDP).append(udpPort);
        }
        if (tcpPort > 0) {
            sb.append(' ').append(PREFIX_TCP).append(tcpPort);
        }
        if (status != null) {
            sb.append(' ').append(PREFIX_STATUS).append(status);
        }
        // Negative weights and the 1000 default are skipped, and extract gives a missing weight
        // 1000, so output without a weight: token reads back with the same weight.
        if (weight >= 0 && weight != DEFAULT_WEIGHT) {
            sb.append(' ').append(PREFIX_WEIGHT).append(weight);
        }
        if (cdnAffinity != null && cdnAffinity.length > 0) {
            sb.append(' ').append(PREFIX_CDN);
            // Puts a comma before every value but the first, so {"eu","us"} becomes cdn:eu,us.
            boolean fl = false;
            for (String val : cdnAffinity) {
                if (fl)
                    sb.append(',');
                else
                    fl = true;

                sb.append(val);
            }
        }
        if (rev != null) {
            sb.append(' ').append(PREFIX_REV).append(rev);
        }
        if (name != null) {
            sb.append(' ').append(PREFIX_NAME).append(name);
        }
        return sb.toString();
    }

    public static ClusterHost extract(String line) {
        Builder builder = new Builder();
        int p1 = 0, p2;
        do {
            p2 = line.indexOf(' ', p1);
            // With no further space the token runs to the line end; an empty line yields one empty
            // IP token.
            if (p2 < 0) {
                p2 = line.length();
            }
            String arg = line.substring(p1, p2);
            if (p1 == 0) {
                builder.ip = arg;
            } else {
                String udpPortVal = stripPrefix(PREFIX_UDP, arg);
                if (udpPortVal != null) {
                    builder.udpPort = parsePort(udpPortVal);
                } else {
                    String tcpPortVal = stripPrefix(PREFIX_TCP, arg);
                    if (tcpPortVal != null) {
                        builder.tcpPort = parsePort(tcpPortVal);
                    } else {
                        String statusVal = stripPrefix(PREFIX_STATUS, arg);
                        if (statusVal != null) {
                            builder.status = ClusterHostStatus.resolve(statusVal);
                        } else {
                            String weightVal = stripPrefix(PREFIX_WEIGHT, arg);
                            if (weightVal != null) {
                                // A non-numeric weight makes parseInt throw NumberFormatException;
                                // zero is accepted, negatives are rejected.
                                int val = Integer.parseInt(weightVal);
                                if (val < 0) {
                                    throw new IllegalArgumentException();
                                }
                                builder.weight = val;
                            } else {
                                String cdnVal = stripPrefix(PREFIX_CDN, arg);
                                if (cdnVal != null) {
                                    builder.cdnAffinity = split(cdnVal, ',');
                                } else {
                                    String revVal = stripPrefix(PREFIX_REV, arg);
                                    if (revVal != null) {
                                        builder.rev = revVal;
                                    } else {
                                        String nameVal = stripPrefix(PREFIX_NAME, arg);
                                        if (nameVal != null) {
                                            builder.name = nameVal;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Skips the separating space; the loop ends after the token that reached the line end.
            p1 = p2 + 1;
        } while (p2 != line.length());
        return new ClusterHost(builder);
    }

    /**
     * Accepts only 1 to 65535, the port range; 0 or larger values throw IllegalArgumentException.
     */
    private static int parsePort(String s) {
        int val = Integer.parseInt(s);
        if (val > 0 && val <= 0xFFFF) {
            return val;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Ports default to -1, which toString treats as absent; status and the optional text fields
     * default to null.
     */
    public static class Builder {
        public String ip = "";

        public int udpPort = -1;

        public int tcpPort = -1;

        public ClusterHostStatus status;

        public int weight = DEFAULT_WEIGHT;

        public String[] cdnAffinity = null;

        public String rev = null;

        public String name = null;

        public Builder() {
        }

        public Builder(ClusterHost that) {
            ip = that.ip;
            udpPort = that.udpPort;
            tcpPort = that.tcpPort;
            status = that.status;
            weight = that.weight;
            cdnAffinity = that.cdnAffinity;
            rev = that.rev;
            name = that.name;
        }
    }
}
