package one.transport.ut2;

import one.transport.ut2.ntv.UT2Lib;

/**
 * Loads the natives once for all tests of this JVM: UT2Lib.load throws on a second call.
 */
public final class Natives {
    private static boolean loaded;

    public static synchronized void load() {
        if (!loaded) {
            loaded = true;
            UT2Lib.load(false);
        }
    }
}
