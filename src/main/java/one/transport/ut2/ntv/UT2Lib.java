/*
 * Loads the bundled native library from the classpath. The shared object is written to a temporary
 * file under /tmp, renamed to a name keyed by its CRC32, and passed to System.load. main loads the
 * release build and runs one deflate call as a smoke check, printing the deflated length.
 */
package one.transport.ut2.ntv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class UT2Lib {
    public static void main(String[] argv) {
        load(false);

        byte[] bytes = "hello".getBytes();
        int deflatedLength = UT2Deflate.deflateFully(bytes).length;
        System.out.println("OK " + deflatedLength);
    }


    private static final String LIB_VERSION = "0.1.2";
    /**
     * Set before any loading work begins, so a second call throws even when the first load failed.
     */
    private static final AtomicBoolean isLoaded = new AtomicBoolean();

    public static void load(boolean debug) {
        if (isLoaded.getAndSet(true))
            throw new IllegalStateException("You can't do UT2Lib.load twice");
        final String arch = "linux.x86_64";
        final String type = debug ? "-debug" : "";
        final String libName = "ut2native" + type;
        // With debug false the resource path is native/ut2native.linux.x86_64-0.1.2, and readRes
        // appends .so to it.
        final String libPath = "native/" + libName + '.' + arch + '-' + LIB_VERSION;

        // Both the release and debug builds use the base name ut2native, so their /tmp files
        // differ only by CRC.
        load("ut2native", libPath);
    }

    private static void load(String name, String path) {
        try {
            byte[] bytes = readRes(path);
            CRC32 crc32 = new CRC32();
            crc32.update(bytes);
            String crc32String = Long.toHexString(crc32.getValue());
            // Writing to a uniquely named temp file and then renaming means the CRC-named file
            // appears only once its bytes are complete.
            File tmp = File.createTempFile(name + ".tmp.", null, new File("/tmp"));
            File so = new File("/tmp/" + name + '.' + crc32String + ".so");
            writeFile(tmp, bytes);
            // On success the .so file stays in /tmp under its CRC name. If the rename fails, the
            // temp copy is loaded directly and deleted afterwards, even when loading throws.
            if (tmp.renameTo(so)) {
                System.load(so.getAbsolutePath());
            } else {
                try {
                    System.load(tmp.getAbsolutePath());
                } finally {
                    tmp.delete();
                }
            }
        } catch (IOException e) {
            // Any IOException here, including a missing resource, surfaces as an unchecked
            // RuntimeException that names the path.
            throw new RuntimeException("unable to load '" + path + "'", e);
        }
    }


    /**
     * Looks up "/" + name + ".so" relative to the classpath root. A missing resource throws
     * FileNotFoundException, and the stream is closed even when the read fails.
     */
    private static byte[] readRes(String name) throws IOException {
        InputStream in = UT2Lib.class.getResourceAsStream("/" + name + ".so");
        if (in == null)
            throw new FileNotFoundException("Lib '" + name + "' not found");
        try {
            return readFully(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1, so the result holds every byte of
     * the resource.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        byte[] tmp = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int n = in.read(tmp);
            if (n < 0)
                break;
            out.write(tmp, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeFile(File path, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
