package one.transport.ut2.ntv;

import java.net.Inet4Address;
import java.net.InetAddress;

public class UT2ServerArgs {
    public final Udp udp = new Udp();
    public final Tcp tcp = new Tcp();
    public final Agent agent = new Agent();

    public static class Udp {
        public boolean enabled = false;
        public final BindAddr bindAddr = new BindAddr();
        public final Sender sender = new Sender();
        public final Receiver receiver = new Receiver();

        public static class Sender {
            public int concurrency = 1;
            public int socketBufferSize = -1;
            public int fetchRate = 10;
            public int flushRate = 30;
        }

        public static class Receiver {
            public int concurrency = 1;
            public int socketBufferSize = -1;
            public int timeout = 100;
        }
    }

    public static class Tcp {
        public boolean enabled = false;
        public final EPoll epoll = new EPoll();
        public final Binding binding = new Binding();

        public static class EPoll {
            public int concurrency = 1;
        }

        public static class Binding {
            public boolean enabled = false;
            public final BindAddr bindAddr = new BindAddr();
        }
    }

    public static class Agent {
        public int concurrency = 1;
        public int maxPacketsQueued = 500;
    }

    public static class BindAddr {
        public int host = 127 << 24 | 1;
        public int port = 0;

        /**
         * Only Inet4Address is accepted. Any other address type, such as Inet6Address, throws
         * IllegalArgumentException carrying its class, and null throws NullPointerException from
         * getClass.
         */
        public void setHost(InetAddress bindAddr) {
            if (bindAddr instanceof Inet4Address) {
                byte[] ipAddress = bindAddr.getAddress();
                // Each byte is masked with 0xff because Java bytes are signed: 192 is stored as
                // -64 and would otherwise sign-extend over the higher octets.
                this.host =
                        (0xff & ipAddress[0]) << 24 |
                        (0xff & ipAddress[1]) << 16 |
                        (0xff & ipAddress[2]) << 8 |
                        0xff & ipAddress[3];
            } else {
                throw new IllegalArgumentException("" + bindAddr.getClass());
            }
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
