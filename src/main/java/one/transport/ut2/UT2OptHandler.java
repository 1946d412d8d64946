/*
 * Creates the input for one opt request from an address, with a reply output.
 */
package one.transport.ut2;

import one.transport.ut2.ntv.UT2Addr;

public interface UT2OptHandler {
    UT2OptInput handle(UT2Addr addr, UT2OptOutput output);
}
