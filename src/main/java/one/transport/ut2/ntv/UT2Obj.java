package one.transport.ut2.ntv;

/**
 * Base of the native-backed classes: the natives keep the native object's pointer in ptr.
 */
public abstract class UT2Obj {
    private long ptr;
}
