/*
 * Builds and sends one HTTP request to a URL and exposes the response as a DataInputStream. A
 * request made with the script constructor has no parameter list and is sent as a plain GET. One
 * made with the URL-only constructor is sent as a POST. Its body is a URL-encoded form, or a
 * multipart body of precomputed length when any parameter has no string value. Subclasses create
 * Param objects, which register themselves in the list, before send() is called; close() releases
 * the streams afterwards. A session cookie taken from the first matching Set-Cookie header is kept
 * in static state and sent with every later POST from any instance.
 */
package be.belvino.remote;

import be.belvino.util.data.StringPair;
import be.belvino.util.io.CounterInputStream;
import be.belvino.util.io.CounterOutputStream;
import be.belvino.util.io.FileHelper;
import be.belvino.util.net.URLConnectionHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractRequest
{
    /**
     * When true, multipart uploads use fixed-length streaming, so the body goes straight to the
     * connection instead of being buffered; the connection then expects exactly the byte count
     * that getFullSize predicts for what write produces.
     */
    public static boolean USE_STREAMING = true;

    private final static String BOUNDARY_STRING = "-----Aa6Bb5Cc4Dd3Ee2Ff1";
    /**
     * ISO-8859-1 bytes of the boundary and of the constant header pieces, filled once by the
     * static initializer at the end of the class.
     */
    private final static byte[] BOUNDARY_BYTES;
    private final static byte[] DATA1, DATA2, DATA3, DATA4;
    private final URL url;
    protected final ArrayList<Param> params;
    private CounterOutputStream output;
    /**
     * Response stream returned by the last send; close() closes it unless setKeepInput has cleared
     * the reference.
     */
    private DataInputStream input;
    /**
     * Applied only to POST connections; the GET path in send opens the URL without it.
     */
    private int timeout = 30000;
    /**
     * HTTP status of the last POST; it stays 0 for a GET.
     */
    private int code;
    /**
     * Static, so the one-time header dump and the remembered session cookie name (s1) and value
     * (s2) are shared by every request in the JVM; session is also the lock guarding its own two
     * fields.
     */
    private static boolean firstRequest = true;
    private final static StringPair session = new StringPair(null, null);

    public AbstractRequest(final URL url)
    {
        this.url = url;
        params = new ArrayList<Param>();
    }

    /**
     * Joins base and script with a slash added only when neither side has one, e.g. a base ending
     * in /app and script list.jsp give /app/list.jsp; params stays null, which makes the request a
     * GET on which no Param can be registered.
     */
    public AbstractRequest(final URL url, final String script) throws MalformedURLException
    {
        String x = url.toString();
        if (!x.endsWith("/") && !script.startsWith("/")) x += '/';
        this.url = new URL(x + script);
        params = null;
    }
    
    /**
     * Drops the reference to the last response stream so close() leaves it open for the caller; it
     * must be called after send, because send assigns input again.
     */
    public void setKeepInput()
    {
        input = null;
    }
    
    public final void setTimeOut(final int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * One form field; the constructor appends it to the enclosing request's params, so fields are
     * sent in creation order, and a null getValue marks it as binary content, which switches the
     * whole request to multipart.
     */
    protected abstract class Param
    {
        protected final String name, filename;

        Param(final String name, final String filename)
        {
            if (name == null || name.length() == 0) throw new IllegalArgumentException("no name");
            this.name = name;
            this.filename = filename;
            params.add(this);
        }

        protected abstract String getValue();

        protected abstract int getContentSize();

        protected abstract InputStream getInputStream() throws IOException;

        /**
         * Counts the bytes write emits for this part: the boundary line, the disposition header
         * with name, optional filename and quote, the two binary headers with CRLFs when getValue
         * is null, then 4 for the CRLF after the quote and the blank line, the content and its
         * trailing CRLF. For a text field id with content size N: 2+23+2+38+2+1+4+N+2 = 74+N.
         * Names count in chars, which ISO-8859-1 writes one byte each.
         */
        private final int getFullSize()
        {
            int s = 2 + BOUNDARY_BYTES.length + 2 + DATA1.length + name.length() + 1;
            if (filename != null) s += DATA2.length + filename.length();
            if (getValue() == null) s += DATA3.length + 2 + DATA4.length + 2;
            s += 4 + getContentSize() + 2;
            return s;
        }

        /**
         * The content stream is opened before any bytes are written and closed in finally even
         * when writing fails; the order of writes here must stay in step with getFullSize.
         */
        private void write() throws IOException
        {
            final InputStream in = getInputStream();
            try
            {
                boundary();
                newline();
                output.write(DATA1);
                output.write(name.getBytes("ISO-8859-1"));
                if (filename != null)
                {
                    output.write(DATA2);
                    output.write(filename.getBytes("ISO-8859-1"));
                }
                output('"');
                newline();
                if (getValue() == null)
                {
                    output.write(DATA3);
                    newline();
                    output.write(DATA4);
                    newline();
                }
                newline();
                FileHelper.copy(in, output);
                newline();
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Each stream is closed in its own try with IOException ignored, so a failure on output still
     * lets input be closed.
     */
    public void close()
    {
        try
        {
            if (output != null) output.close();
        }
        catch (IOException ignore)
        {
        }
        try
        {
            if (input != null) input.close();
        }
        catch (IOException ignore)
        {
        }
    }

    private void newline() throws IOException
    {
        output('\r');
        output('\n');
    }

    private void boundary() throws IOException
    {
        output('-');
        output('-');
        output.write(BOUNDARY_BYTES);
    }

    private void output(final char c) throws IOException
    {
        output.write(c);
    }

    public final boolean isGet()
    {
        return params == null;
    }

    /**
     * A POST counts as an upload as soon as one parameter has a null value; with no parameters at
     * all it is a form post.
     */
    protected boolean isUpload()
    {
        if (isGet()) return false;
        for (final Param param : params)
            if (param.getValue() == null) return true;
        return false;
    }

    public DataInputStream send() throws IOException
    {
        // GET path: no timeout, cookie or status code are applied.
        if (params == null)
            return input = new DataInputStream(new CounterInputStream(url.openStream()));
        final HttpURLConnection http = (HttpURLConnection) url.openConnection();
        URLConnectionHelper.setTimeOut(http, timeout);
        http.setDoInput(true);
        http.setDoOutput(true);
        http.setUseCaches(false);
        http.setRequestMethod("POST");
        // Sends the remembered session cookie as name=value, only when both parts are known.
        synchronized (session) {
            if (session.s1 != null && session.s2 != null)
                http.setRequestProperty("Cookie", session.s1 + '=' + session.s2);
        }
        if (!isUpload())
        {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Content-Encoding", "UTF-8");

            final StringBuilder sb = new StringBuilder(80);
            // The form body always starts with a t= timestamp, so with one param a=1 it reads
            // t=<millis>&a=1.
            sb.append("t=").append(System.currentTimeMillis());
            for (final Param param : params)
                sb.append('&').append(URLEncoder.encode(param.name, "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            // The char count equals the byte count here because URLEncoder output and the
            // timestamp are plain ASCII.
            http.setRequestProperty("Content-Length", String.valueOf(sb.length()));
            output = new CounterOutputStream(http.getOutputStream());
            try
            {
                output.write(sb.toString().getBytes("ISO-8859-1"));
            }
            finally
            {
                output.flush();
            }
        }
        else
        {
            // Closing delimiter: two dashes, boundary, two dashes and CRLF; each part then adds
            // its own getFullSize.
            int s = 2 + BOUNDARY_BYTES.length + 2 + 2;
            for (int i = 0, n = params.size(); i < n; i++)
                s += params.get(i).getFullSize();
            if (USE_STREAMING) http.setFixedLengthStreamingMode(s);
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY_STRING);
            http.setRequestProperty("Content-Encoding", "ISO-8859-1");
            http.setRequestProperty("Content-Length", String.valueOf(s));
            http.connect();
            output = new CounterOutputStream(new BufferedOutputStream(http.getOutputStream(), 512));
            try
            {
                for (final Param param : params)
                    param.write();
                boundary();
                output('-');
                output('-');
                newline();
            }
            finally
            {
                // The flush in finally pushes buffered bytes out even when a part fails while
                // writing.
                output.flush();
            }
        }
        // For statuses of 400 and above HttpURLConnection.getInputStream throws an IOException at
        // the end of this method, while getErrorCode still reports the status stored here.
        code = http.getResponseCode();
        if (code == 200)
        {
            // Prints all response headers once per JVM (or after reset), with Set-Cookie values
            // masked as ***.
            if (firstRequest) {
                System.out.println("-------------------------------");
                System.out.println("First request response headers:");
                int ii = 0;
                for (final Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet())
                    for (final String ee : e.getValue())
                        System.out.println(++ii + ": " + e.getKey() + '=' + ("Set-Cookie".equalsIgnoreCase(e.getKey()) ? "***" : ee));
                System.out.println("-------------------------------");
                firstRequest = false;
            }
            // remember the first session cookie sent by the server
        looking:
            for (final Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(e.getKey()))
                    for (String ss : e.getValue()) {
                        // Cuts attributes at the first semicolon, then splits at the first =;
                        // JSESSIONID=abc; Path=/ yields name JSESSIONID and value abc, kept
                        // because the lower-cased name contains session. Entries with no = or an
                        // empty name are skipped, and the labelled break stops at the first match.
                        int x = ss.indexOf(';');
                        if (x > 0) ss = ss.substring(0, x).trim();
                        x = ss.indexOf('=');
                        if (x <= 0) continue;
                        final String s1 = ss.substring(0, x).trim();
                        if (s1.toLowerCase().indexOf("session") < 0) continue;
                        synchronized (session) {
                            session.s1 = s1;
                            session.s2 = ss.substring(x + 1).trim();
                            System.out.println("session: " + session.s1);
                            break looking;
                        }
                    }
        }
        return input = new DataInputStream(new CounterInputStream(http.getInputStream()));
    }

    public final int getErrorCode()
    {
        return code;
    }

    /**
     * ISO-8859-1 is a charset every Java platform must support, so the wrapped exception is not
     * expected in practice.
     */
    static
    {
        try
        {
            BOUNDARY_BYTES = BOUNDARY_STRING.getBytes("ISO-8859-1");
            DATA1 = "Content-Disposition: form-data; name=\"".getBytes("ISO-8859-1");
            DATA2 = "\"; filename=\"".getBytes("ISO-8859-1");
            DATA3 = "Content-Type: application/octet-stream".getBytes("ISO-8859-1");
            DATA4 = "Content-Transfer-Encoding: binary".getBytes("ISO-8859-1");
        }
        catch (final UnsupportedEncodingException uee)
        {
            throw new RuntimeException(uee);
        }
    }

    public abstract String get(final String name);

	/**
	 * Returns a copy made under the lock, or null until both cookie name and value are known.
	 */
	public static StringPair getSession() {
		synchronized (session) {
			return session.s1 == null || session.s2 == null ? null : new StringPair(session.s1, session.s2);
		}
	}

	/**
	 * Clears the session and re-enables the first-request header dump; Client.resetProperties
	 * calls this when the host changes.
	 */
	public static void reset() {
		firstRequest = true;
		synchronized (session) {
			session.s1 = session.s2 = null;
		}
	}
}
