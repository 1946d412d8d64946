/*
 * Wraps every pipe stream in a Pipe built on UT2PipeMutator and the shared zero server. Raw
 * inbound chunks go to putInputChunk, and outbound writes from the inner handler go through
 * putOutputChunk on the peer's sequencer. The protected overrides are the mutator's hooks.
 * handleInfo picks the named inner handler once the connection reference matches, handleInputChunk
 * feeds it, and handleOutputChunk sends processed bytes to the transport output. Any refusal
 * resets the transport output.
 */
package one.transport.ut2;

import java.util.HashMap;
import java.util.Map;

import one.transport.ut2.ntv.UT2PipeMutator;
import one.transport.ut2.ntv.UT2ZeroServer;

public class SecureUT2PipeHandler implements UT2PipeHandler {
    private final UT2ZeroServer zeroServer;
    private final Map<String, UT2Pipe2Handler> handlers = new HashMap<>();

    public SecureUT2PipeHandler(UT2ZeroServer zeroServer) {
        this.zeroServer = zeroServer;
    }

    public SecureUT2PipeHandler addHandler(String name, UT2Pipe2Handler handler) {
        handlers.put(name, handler);

        return this;
    }

    @Override
    public UT2PipeInput createPipe(short streamId, UT2PeerCtx ctx, UT2PipeOutput output) {
        return new Pipe(ctx, output);
    }

    private final class Pipe extends UT2PipeMutator implements UT2PipeInput, UT2PipeOutput {
        final UT2PeerCtx ctx;
        final UT2PipeOutput output;
        /**
         * Null until handleInfo finds a handler that returns an input; chunks reaching
         * handleInputChunk before that are refused.
         */
        UT2PipeInput input;

        boolean closed = false;

        Pipe(UT2PeerCtx ctx, UT2PipeOutput output) {
            super(zeroServer);
            this.ctx = ctx;
            this.output = output;
        }

        @Override
        public void onChunk(byte[] chunk) {
            // A chunk the mutator refuses resets the transport output.
            if (!putInputChunk(chunk)) {
                this.reset();
            }
        }

        @Override
        public void onClose() {
            // Set before close() so WriteChunk tasks still queued on the sequencer drop their
            // bytes instead of writing after close.
            closed = true;
            close();
            try {
                // Only an input created by handleInfo is told of the close; its exceptions are
                // swallowed.
                if (input != null) {
                    this.input.onClose();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void writeChunk(byte[] chunk) {
            // Writes from the inner handler are not processed inline; they are queued on the
            // peer's sequencer as WriteChunk tasks.
            ctx.sequencer().execute(new WriteChunk(chunk));
        }

        @Override
        public void reset() {
            this.output.reset();
        }

        @Override
        protected boolean handleInfo(long cRef, String addrAndHandlerName) {
            // The info is accepted only for this peer's connection reference; a mismatch returns
            // false like any other failure.
            if (cRef != ctx.getCRef()) {
                return false;
            }

            try {
                // The whole received name is the lookup key; this pipe is passed as output, so the
                // inner handler's writes go through writeChunk.
                UT2Pipe2Handler handler = handlers.get(addrAndHandlerName);
                if (handler == null) {
                    return false;
                }
                input = handler.createPipe(addrAndHandlerName, ctx, this);
                if (input != null) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
            }

            return false;
        }

        @Override
        protected boolean handleInputChunk(byte[] chunk) {
            try {
                if (input == null) {
                    return false;
                }
                input.onChunk(chunk);
                return true;
            } catch (Exception ex) {
            }

            return false;
        }

        @Override
        protected boolean handleOutputChunk(byte[] chunk) {
            // Processed bytes go straight to the transport output, and this hook always reports
            // success.
            output.writeChunk(chunk);
            return true;
        }

        class WriteChunk implements Runnable {
            byte[] bytes;

            WriteChunk(byte[] bytes) {
                this.bytes = bytes;
            }

            @Override
            public void run() {
                if (closed) {
                    return;
                }
                // If the mutator refuses the bytes, the transport output is reset.
                if (!putOutputChunk(bytes)) {
                    reset();
                }
            }
        }
    }
}
