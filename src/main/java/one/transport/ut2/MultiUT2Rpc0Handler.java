/*
 * Dispatches an RPC stream to the handler registered for its exact stream id, and resets the
 * output when none takes it.
 */
package one.transport.ut2;

import java.util.HashMap;
import java.util.Map;

public class MultiUT2Rpc0Handler implements UT2Rpc0Handler {
    private final Map<Short, UT2Rpc0Handler> handlers = new HashMap<>();

    public MultiUT2Rpc0Handler() {
    }

    /**
     * A later call with the same id replaces the earlier handler; returns this for chaining.
     */
    public MultiUT2Rpc0Handler addHandler(short streamId, UT2Rpc0Handler handler) {
        handlers.put(streamId, handler);

        return this;
    }

    @Override
    public UT2Rpc0Input handle(
        short streamId,
        UT2PeerCtx ctx,
        UT2Rpc0Output output
    ) {
        UT2Rpc0Handler handler = handlers.get(streamId);
        try {
            if (handler != null) {
                UT2Rpc0Input input = handler.handle(streamId, ctx, output);
                if (input != null) {
                    return input;
                }
            }
        } catch (Exception ex) {
        }
        // Reached when no handler is registered, the handler returns null, or it throws; the
        // output is reset and null means there is no input.
        output.reset();
        return null;
    }
}
