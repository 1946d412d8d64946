/*
 * Runs UT2Lib's main in a separate JVM with target/classes on the classpath. It expects "OK"
 * followed by the length of "hello" deflated with UT2Deflate.deflateFully. The same deflated bytes
 * are then inflated with java.util.zip to confirm they form a complete standard deflate stream.
 */
package one.transport.ut2.ntv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import one.transport.ut2.Natives;

class UT2LibTest {
    @BeforeAll
    static void load() {
        Natives.load();
    }

    @Test
    void mainPrintsTheDeflatedLengthOfHello() throws Exception {
        // Building the path from java.home starts the child on the same runtime as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", "target/classes", "one.transport.ut2.ntv.UT2Lib")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // The 30-second bound makes a hung child fail the test instead of blocking it.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());

        byte[] deflated = UT2Deflate.deflateFully("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK " + deflated.length, out.toString("UTF-8").trim());

        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        // Sixteen bytes is room enough for the five of "hello". finished() being true means the
        // input held the end-of-stream marker, not just a prefix.
        byte[] back = new byte[16];
        int n = inflater.inflate(back);
        assertTrue(inflater.finished());
        assertEquals("hello", new String(back, 0, n, StandardCharsets.UTF_8));
    }
}
