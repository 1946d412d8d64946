/*
 * Creates the input for one opt request whose text code already matched.
 */
package one.transport.ut2;

import one.transport.ut2.ntv.UT2Addr;

public interface UT2Opt2Handler {
    UT2OptInput handle(String code, UT2Addr addr, UT2OptOutput output);
}
