/*
 * Collects request parameters and sends them as an encrypted upload, then wraps the reply in a
 * seed-keyed stream. String values wait in a map until send(), which encodes them, splits the
 * UTF-8 bytes into blocks and encrypts each with the classpath public key as data0, data1 and so
 * on. send() also draws 64 random bytes, derives the int seed from them and uploads the bytes
 * encrypted as #rnd; file, document and object parameters and the response all pass through
 * streams keyed by that seed.
 */
package be.belvino.remote;

import be.belvino.crypto.CryptedInputStream;
import be.belvino.crypto.CryptoHelper;
import be.belvino.crypto.Random19937;
import be.belvino.util.StringHelper;
import be.belvino.util.data.Pool;
import be.belvino.util.io.ByteArrayStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.zip.GZIPOutputStream;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

@SuppressWarnings({"ReuseOfLocalVariable"})
public final class CryptedRequest extends AbstractRequest {
    private final static int MAX_BLOCK = 245;
    // Shared across requests so XMLOutputter instances are reused; see getOutputter and close.
    private final static Pool<XMLOutputter> outputters = new Pool<XMLOutputter>(4);
    private XMLOutputter outputter;
    private DataInputStream stream;
    // Insertion-ordered, so the encoded string lists parameters in the order they were first set.
    private LinkedHashMap<String, String> stringParams = new LinkedHashMap<String, String>();
    private final static PublicKey publicKey;
    private final static SecureRandom secureRandom = new SecureRandom();
    // Assigned by each send(); null before the first call.
    private int[] seed;

    static {
        try {
            ClassLoader classLoader = CryptedRequest.class.getClassLoader();
            // A public.key resource takes precedence over default-public.key; if neither loads,
            // the RuntimeException aborts class initialization and the class cannot be used.
            InputStream inputStream = classLoader.getResourceAsStream("public.key");
            try {
                if (inputStream == null)
                    inputStream = classLoader.getResourceAsStream("default-public.key");
                if (inputStream == null)
                    throw new NullPointerException("public key not found");
                publicKey = CryptoHelper.loadPublicKey(inputStream);
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public CryptedRequest(URL url) {
        super(url);
    }

    protected boolean isUpload() {
        return true;
    }

    private XMLOutputter getOutputter() {
        // Borrowed on first use and kept until close(); a new outputter is made when the pool
        // yields none.
        if (outputter == null) {
            outputter = outputters.get();
            if (outputter == null)
                outputter = new XMLOutputter();
        }
        return outputter;
    }

    public void setKeepInput() {
        // Dropping the reference makes close() below leave the response stream open for the
        // caller.
        stream = null;
        super.setKeepInput();
    }

    public void close() {
        if (outputter != null) {
            // Returns the outputter to the pool; clearing the field stops a second close() from
            // releasing it twice.
            outputters.release(outputter);
            outputter = null;
        }
        try {
            // A failure closing the response is ignored so super.close() still runs.
            if (stream != null)
                stream.close();
        } catch (IOException e) {
        }
        super.close();
    }

    public void set(String name, String value) {
        // Null values are dropped; setting an existing name again replaces its value but keeps its
        // first position.
        if (value != null)
            stringParams.put(name, value);
    }

    public String get(String name) {
        return stringParams.get(name);
    }

    public void set(String name, Object value) throws IOException {
        if (value != null) {
            // Strings and boxed primitives become text parameters via toString, e.g. Integer 42 is
            // stored as "42"; documents and files get their own parameter types and any other
            // object is Java-serialized.
            if (value instanceof String)
                set(name, (String) value);
            else if (value instanceof Integer || value instanceof Long || value instanceof Byte || value instanceof Character || value instanceof Short || value instanceof Boolean || value instanceof Double || value instanceof Float)
                set(name, value.toString());
            else if (value instanceof Document)
                set(name, (Document) value);
            else if (value instanceof File)
                set(name, (File) value);
            else
                new ObjectParam(name, value);
        }
    }

    public void set(String name, File value) {
        if (value != null)
            new FileParam(name, value);
    }

    public void set(String name, Document value) throws IOException {
        if (value != null)
            new DocumentParam(name, value);
    }

    /**
     * Sends the data to the server and returns an <code>InputStream</code>.
     *
     * @return the server's response to the request
     * @throws java.io.IOException io error
     */
    public DataInputStream send() throws IOException {
        try {
            byte[] rndBytes = new byte[64];
            // A fresh random value per send() gives every request its own seed.
            secureRandom.nextBytes(rndBytes);
            seed = Random19937.toInt(rndBytes);
            byte[] bytes = StringHelper.encodeToString(stringParams).getBytes("UTF-8");
            int i = 0;
            // Splits the encoded bytes into blocks of at most MAX_BLOCK: 600 bytes give data0 and
            // data1 of 245 bytes and data2 of 110; empty input adds no dataN parameter.
            for (int j = 0; j < bytes.length; j += MAX_BLOCK) {
                int len = Math.min(MAX_BLOCK, bytes.length - j);
                new StringParams(i++, bytes, j, len);
            }
            new BinaryParams("#rnd", CryptoHelper.encrypt(rndBytes, publicKey));
            // The seed is set before super.send(), and file and stream parameters read it only
            // when their input stream is opened; the response uses the same seed and is kept for
            // close().
            return stream = new DataInputStream(new SpecialInputStream(super.send(), seed));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than IOException, such as from the encryption calls, are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private final class StringParams extends BinaryParams {
        StringParams(int i, byte[] bytes, int offset, int len) throws Exception {
            super("data" + i, CryptoHelper.encrypt(bytes, offset, len, publicKey));
        }
    }

    // Sends a fixed byte array with no file name; these bytes are already encrypted, so no seed
    // stream is applied.
    private class BinaryParams extends Param {
        private final byte[] bytes;

        BinaryParams(String name, byte[] bytes) {
            super(name, null);
            this.bytes = bytes;
        }

        protected final String getValue() {
            return null;
        }

        protected final int getContentSize() {
            return bytes.length;
        }

        protected final InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    private final class FileParam extends Param {
        private final File file;

        FileParam(String name, File file) {
            super(name, file.getName());
            this.file = file;
        }

        protected String getValue() {
            return null;
        }

        protected int getContentSize() {
            return (int) file.length();
        }

        protected InputStream getInputStream() throws IOException {
            // The file is read when the stream is opened, through a CryptedInputStream keyed by
            // the current seed.
            return new CryptedInputStream(new FileInputStream(file), seed);
        }
    }

    // Buffers gzip-compressed data in memory; the reported size is the compressed buffer size, and
    // the buffer is read back through a CryptedInputStream keyed by the current seed.
    private abstract class StreamParam extends Param {
        private ByteArrayStream array;

        StreamParam(String name, String filename, int size) {
            super(name, filename);
            array = new ByteArrayStream(size);
        }

        protected final String getValue() {
            return null;
        }

        protected final int getContentSize() {
            return array.size();
        }

        protected final InputStream getInputStream() throws IOException {
            return new CryptedInputStream(array.getInputStream(), seed);
        }

        protected final OutputStream getOutputStream() throws IOException {
            return new GZIPOutputStream(array);
        }
    }

    private final class DocumentParam extends StreamParam {
        DocumentParam(String name, Document document) throws IOException {
            super(name, name + ".xml", 1024);
            OutputStream outputStream = getOutputStream();
            try {
                getOutputter().output(document, outputStream);
            } finally {
                // Closing finishes the gzip stream, writing its trailer into the buffer before its
                // size is measured.
                outputStream.close();
            }
        }
    }

    private final class ObjectParam extends StreamParam {
        ObjectParam(String name, Object value) throws IOException {
            // The file name is the parameter name plus .class, e.g. "cart.class" for name cart.
            super(name, name + ".class", 256);
            final ObjectOutputStream stream = new ObjectOutputStream(getOutputStream());
            try {
                stream.writeObject(value);
            } finally {
                stream.close();
            }
        }
    }

}
