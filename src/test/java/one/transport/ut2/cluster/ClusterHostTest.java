/*
 * Tests parsing of a space-separated host line by ClusterHost.extract, and that toString and a
 * copy through the Builder reproduce the line. It also covers defaults, ignored tokens, repeated
 * keys and rejection of ports and weights out of range.
 */
package one.transport.ut2.cluster;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClusterHostTest {

    @Test
    void extractAndToStringRoundTrip() {
        String line = "10.0.0.1 udp:5000 tcp:65535 status:running weight:5 cdn:eu,us rev:r1 name:n1";
        ClusterHost h = ClusterHost.extract(line);
        assertEquals("10.0.0.1", h.ip);
        assertEquals(5000, h.udpPort);
        assertEquals(65535, h.tcpPort);
        assertEquals(ClusterHostStatus.running, h.status);
        assertEquals(5, h.weight);
        assertArrayEquals(new String[]{"eu", "us"}, h.cdnAffinity);
        assertEquals("r1", h.rev);
        assertEquals("n1", h.name);
        assertEquals(line, h.toString());
        // Copying through ClusterHost.Builder must keep every field, so the rebuilt host prints
        // the same line.
        assertEquals(line, new ClusterHost(new ClusterHost.Builder(h)).toString());

        // An unknown token and an empty cdn are dropped. Of the repeated udp keys the last one
        // wins. Status matching is case-sensitive, so "Running" resolves to undefined, and weight
        // 1000 is not printed back.
        ClusterHost bare = ClusterHost.extract("h weight:1000 junk cdn: udp:1 udp:2 status:Running");
        assertEquals(-1, bare.tcpPort);
        assertEquals(2, bare.udpPort);
        assertEquals(ClusterHostStatus.undefined, bare.status);
        assertEquals("h udp:2 status:undefined", bare.toString());
        // With only a host name, the weight defaults to 1000 and the status stays null, unlike an
        // unrecognised status, which becomes undefined.
        assertEquals("h", ClusterHost.extract("h").toString());
        assertEquals(1000, ClusterHost.extract("h").weight);
        assertNull(ClusterHost.extract("h").status);
    }

    @Test
    void badValuesThrow() {
        // Ports must lie in 1..65535, and the weight must be a non-negative number; an empty
        // weight also throws.
        for (String line : new String[]{"h udp:0", "h tcp:65536", "h udp:-1", "h tcp:x", "h weight:-1", "h weight:"})
            assertThrows(IllegalArgumentException.class, () -> ClusterHost.extract(line), line);
        assertEquals(ClusterHostStatus.stopping, ClusterHostStatus.resolve("stopping"));
        assertEquals(ClusterHostStatus.undefined, ClusterHostStatus.resolve(null));
    }
}
