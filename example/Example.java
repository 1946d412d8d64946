import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import one.transport.ut2.MultiUT2OptHandler;
import one.transport.ut2.MultiUT2Rpc0Handler;
import one.transport.ut2.SecureUT2PipeHandler;
import one.transport.ut2.Streams;
import one.transport.ut2.UT2PipeInput;
import one.transport.ut2.UT2ServerHandler;
import one.transport.ut2.UTWorkers;
import one.transport.ut2.ahttp2.AHttpClient;
import one.transport.ut2.ahttp2.AHttpRequest;
import one.transport.ut2.ahttp2.AHttpResponse;
import one.transport.ut2.dict.UTPipesDict;
import one.transport.ut2.ntv.UT2Addr2;
import one.transport.ut2.ntv.UT2CipherCtx;
import one.transport.ut2.ntv.UT2Cluster;
import one.transport.ut2.ntv.UT2Lib;
import one.transport.ut2.ntv.UT2Pool;
import one.transport.ut2.ntv.UT2Server;
import one.transport.ut2.ntv.UT2ServerArgs;
import one.transport.ut2.ntv.UT2StreamCfg;
import one.transport.ut2.ntv.UT2ZeroServer;
import one.transport.ut2.pipes.UTPipes;
import one.transport.ut2.utils.message.MessageWriter;

/**
 * UT2 end to end on 127.0.0.1: a server with an "echo" option, an AHttp handler and a push pipe,
 * then a client that uses all three. Run after the build: java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Loads the natives once, before any native-backed object is created; a second call in the
        // same JVM throws.
        UT2Lib.load(false);
        InetAddress localhost = InetAddress.getByName("127.0.0.1");

        // The server: one shard; options come as datagrams, streams on the same port number.
        UT2ServerArgs serverArgs = new UT2ServerArgs();
        serverArgs.udp.enabled = true;
        serverArgs.udp.bindAddr.setHost(localhost);
        UT2Server server = new UT2Server();
        server.config(serverArgs);
        // bind reports failure by returning false rather than throwing, so the check is what stops
        // a run on a taken address.
        if (!server.bind())
            throw new IllegalStateException("bind failed");
        server.start();
        // Read after bind, because the port is chosen then; index 0 is the one shard.
        int port = server.getBindUdpPort(0);

        UT2ServerHandler handler = new UT2ServerHandler(server, UTWorkers.workers, 0);
        // The option's code is the text before the newline and the handler gets the rest: the
        // client's "echo\nhello" comes back as "hello".
        handler.setOptHandler(new MultiUT2OptHandler().addHandler("echo",
                (code, addr, output) -> payload -> output.send(payload, false)));
        handler.setRpc0Handler(new MultiUT2Rpc0Handler().addHandler(Streams.BASIC_STREAM,
                (streamId, ctx, output) -> bytes -> {
                    // A request that fails to parse, or a response that fails to build, resets the
                    // stream instead of leaving the client waiting for an answer.
                    try {
                        AHttpRequest request = new AHttpRequest(bytes);
                        AHttpResponse response = new AHttpResponse();
                        response.setCode(200);
                        response.setStatusLine("OK");
                        response.setContent(("hello, " + request.getUri()).getBytes(StandardCharsets.UTF_8));
                        output.send(response.toByteArray());
                    } catch (Exception e) {
                        output.reset();
                    }
                }));
        // The pipe answers the client's first update with one push to its "news" handler.
        handler.setPipeHandler(new SecureUT2PipeHandler(new UT2ZeroServer()).addHandler("push",
                (name, ctx, output) -> new UT2PipeInput() {
                    // Each new pipe gets its own input object, so the flag makes every pipe push
                    // once and ignore its later chunks.
                    boolean pushed;

                    @Override
                    public void onChunk(byte[] bytes) {
                        if (!pushed) {
                            pushed = true;
                            // OP selects a push, and VOL nests the push itself; the client routes
                            // it by HANDLER to the UTPipes handler registered as "news" and hands
                            // it BODY.
                            output.writeChunk(new MessageWriter()
                                    .put(UTPipesDict.OP, UTPipesDict.OP_PSH)
                                    .put(UTPipesDict.VOL, new MessageWriter()
                                            .putString(UTPipesDict.Push.HANDLER, "news")
                                            .putString(UTPipesDict.Push.BODY, "breaking news"))
                                    .toByteArray());
                        }
                    }

                    @Override
                    public void onClose() {
                    }
                }));
        handler.start();

        // The client: one datagram to "echo".
        try (DatagramSocket socket = new DatagramSocket()) {
            // Wire form of an option: code, newline, payload.
            byte[] option = "echo\nhello".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(option, option.length, localhost, port));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            // A lost datagram then ends in SocketTimeoutException after five seconds instead of
            // blocking forever.
            socket.setSoTimeout(5000);
            socket.receive(answer);
            // getLength bounds the text to the bytes received, not the whole 1500-byte buffer.
            System.out.println("echo: " + new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        }

        // One AHttp request.
        UT2Pool pool = new UT2Pool();
        UT2Cluster cluster = new UT2Cluster(pool);
        cluster.addHost(new UT2Addr2().setHost("127.0.0.1").setUdpPort(port));
        AHttpClient client = new AHttpClient(cluster, new UT2StreamCfg("0x0F00"));
        AHttpClient.Response response = client.newRequest().setUrl("ut2://127.0.0.1/world").execute();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // The loop stops on the first read that returns 0 or -1; expected output is "ahttp: 200
        // hello, /world".
        for (int n; (n = response.read(buf, 0, buf.length)) > 0; )
            body.write(buf, 0, n);
        System.out.println("ahttp: " + response.head().getCode() + " " + body.toString("UTF-8"));
        response.close();

        // The push channel.
        CountDownLatch received = new CountDownLatch(1);
        // The stream name "push" picks the server's pipe handler, and the cipher context matches
        // the server's SecureUT2PipeHandler.
        UTPipes pipes = new UTPipes(cluster, new UT2StreamCfg("push").setCipherCtx(new UT2CipherCtx(pool)), UTWorkers.workers);
        pipes.addHandler("news", UTWorkers.workers, new UTPipes.Handler() {
            @Override
            public void signal(String signal) {
            }

            @Override
            public void receive(byte[] bytes) {
                System.out.println("push: " + new String(bytes, StandardCharsets.UTF_8));
                received.countDown();
            }
        });
        // Starting sends the first update chunk, which is what makes the server's onChunk push.
        pipes.start();
        // The result of await is ignored, so a push that never comes delays shutdown by ten
        // seconds but does not stop it.
        received.await(10, TimeUnit.SECONDS);
        pipes.close();

        cluster.close();
        // waitForStop lets the handler finish before the server it reads from is stopped.
        handler.stop();
        handler.waitForStop();
        server.stop();
    }
}
