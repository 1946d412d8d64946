/*
 * Snapshot of transport counters decoded from a flat int array: peer counts plus UDP and TCP
 * traffic, split into received and sent. read builds a new snapshot, while update overwrites an
 * existing one in place.
 */
package one.transport.ut2.ntv;

public final class UT2Stats {
    public final PeerCounters peers = new PeerCounters();
    public final Udp udp = new Udp();
    public final Tcp tcp = new Tcp();

    /**
     * The counter groups are inner, non-static classes, so each instance belongs to its enclosing
     * UT2Stats.
     */
    public class PeerCounters {
        public int opened;
        public int closed;
    }

    public class Udp {
        public final Counters recv = new Counters();
        public final Counters sent = new Counters();
        public int recv_via, sent_via;
        public int retransmit;

        public class Counters {
            public int overall;
            public int data;
            public int dat0;
            public int ctrl;
            public int halt;
            public int ping;
            public int _opt;
        }

    }

    public class Tcp {
        public final Counters recv = new Counters();
        public final Counters sent = new Counters();
        public int recv_via, sent_via;

        public class Counters {
            public int data;
            public int ctrl;
            public int ping;
            public int halt;
            public int _opt;
        }
    }



    /**
     * Reads 31 ints by position: 2 peer, 7 UDP received, 7 UDP sent, UDP recv_via and sent_via, 5
     * TCP received, 5 TCP sent, TCP recv_via and sent_via, then retransmit. A shorter array throws
     * ArrayIndexOutOfBoundsException, and extra entries are ignored.
     */
    public void update(int[] d) {
        int i = 0;

        peers.opened = d[i++];
        peers.closed = d[i++];

        udp.recv.overall = d[i++];
        udp.recv.data = d[i++];
        udp.recv.dat0 = d[i++];
        udp.recv.ctrl = d[i++];
        udp.recv.halt = d[i++];
        udp.recv.ping = d[i++];
        udp.recv._opt = d[i++];

        udp.sent.overall = d[i++];
        udp.sent.data = d[i++];
        udp.sent.dat0 = d[i++];
        udp.sent.ctrl = d[i++];
        udp.sent.halt = d[i++];
        udp.sent.ping = d[i++];
        udp.sent._opt = d[i++];
        udp.recv_via = d[i++];
        udp.sent_via = d[i++];

        // TCP counters have no overall or dat0 field. They are read in the order data, ctrl, ping,
        // halt, unlike UDP's ctrl, halt, ping.
        tcp.recv.data = d[i++];
        tcp.recv.ctrl = d[i++];
        tcp.recv.ping = d[i++];
        tcp.recv.halt = d[i++];
        tcp.recv._opt = d[i++];

        tcp.sent.data = d[i++];
        tcp.sent.ctrl = d[i++];
        tcp.sent.ping = d[i++];
        tcp.sent.halt = d[i++];
        tcp.sent._opt = d[i++];
        tcp.recv_via = d[i++];
        tcp.sent_via = d[i++];

        // Index 30 is the last slot, placed after all TCP fields rather than next to the other UDP
        // fields.
        udp.retransmit = d[i++];
    }

    public static UT2Stats read(int[] d) {
        UT2Stats s = new UT2Stats();
        s.update(d);
        return s;
    }
}
