package one.transport.ut2.ntv;

/**
 * What clusters, monitors and cipher contexts are built on. It has no native side.
 */
public class UT2Pool extends UT2Obj {
    public UT2Pool() {
    }
}
