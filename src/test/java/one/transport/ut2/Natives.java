package one.transport.ut2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import one.transport.ut2.ntv.UT2Lib;
import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2ServerArgs;

/**
 * Loads the natives once for all tests of this JVM (UT2Lib.load throws on a second call), and
 * starts and stops the servers that the tests run against.
 */
public final class Natives {
    private static boolean loaded;

    public static synchronized void load() {
        if (!loaded) {
            loaded = true;
            UT2Lib.load(false);
        }
    }

    /**
     * Configures, binds and starts the server with udp on 127.0.0.1 and a free port.
     */
    public static UT2Server start(UT2Server server) {
        load();
        UT2ServerArgs args = new UT2ServerArgs();
        args.udp.enabled = true;
        server.config(args);
        assertTrue(server.bind());
        server.start();
        return server;
    }

    /**
     * Stops the handler, then the server, and checks that no selector thread is left.
     */
    public static void stop(UT2ServerHandler handler, UT2Server server) throws InterruptedException {
        handler.stop();
        handler.waitForStop();
        server.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(!t.isAlive() || !t.getName().startsWith("ut2selector_"), t.getName());
        }
    }
}
