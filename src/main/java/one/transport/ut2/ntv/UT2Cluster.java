/*
 * Native cluster of hosts within a pool. Its properties come back from native code as
 * newline-terminated ASCII lines.
 */
package one.transport.ut2.ntv;

import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;

public class UT2Cluster extends UT2Obj {
    private final UT2Pool pool;

    public UT2Cluster(UT2Pool pool) {
        this.pool = pool;
        init(pool);
    }

    public final UT2Pool getPool() {
        return pool;
    }

    private native void init(UT2Pool pool);
    public native void close();

    public native void addHost(UT2Addr2 host);
    public native void update(UT2Addr2[] hosts);
    public native synchronized byte[] getProps();

    /**
     * Splits the bytes at each '\n' into an ordered set, so duplicate lines collapse and the
     * first-seen order is kept. Bytes after the last newline are dropped: "a\nb" yields only "a".
     * If getProps returns null, the result is null.
     */
    public Set<String> getPropsSet() {
        Set<String> set = new LinkedHashSet<String>();
        byte[] props = getProps();
        if (props == null)
            return null;
        int beg = 0;
        for (int i = 0; i < props.length; i++) {
            if (props[i] == '\n') {
                String line = new String(props, beg, i - beg, US_ASCII);
                set.add(line);
                beg = i + 1;
            }
        }
        return set;
    }

    private static final Charset US_ASCII = Charset.forName("US-ASCII");
}
