/*
 * Sends form, raw and XML POST requests, converts a Set-Cookie value into a Cookie header and
 * parses query strings. The postToURL overloads all funnel into the four-argument String version.
 * That version sends the body with the given headers and reads the whole reply into a String in
 * the charset the reply declares. postFormToURL and postXMLToURL instead return the reply's
 * InputStream unread, leaving reading and closing to the caller.
 */
package be.belvino.util.net;

import be.belvino.util.Tokenizer;
import be.belvino.util.io.ByteArrayStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class URLHelper {

    private static final String ENCODING_DEF = "ISO-8859-1";
    private static final String ENCODING_UTF8 = "UTF-8";
    /**
     * Default of 60 seconds, used for both connect and read by the overloads that take no timeout.
     */
    private static final int DEFAULT_POST_TIMEOUT = 60000;

    private URLHelper(){
    }

    public static String postToURL(URL url, Map<String, String> params) throws IOException {
        // Passes a fresh HashMap because the form overload adds Content-Type to the headers map it
        // receives.
        return postToURL(url, params, new HashMap<String, String>());
    }

    public static String postToURL(URL url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return postToURL(url, params, headers, DEFAULT_POST_TIMEOUT);
    }

    /**
     * Builds key=value pairs joined by '&', each side URL-encoded as ISO-8859-1; a null value
     * gives "key=" with nothing after it, and a null key becomes the text "null". The headers map
     * must accept put, since Content-Type is written into it.
     */
    public static String postToURL(URL url, Map<String, String> params, Map<String, String> headers, int timeout) throws IOException {
        StringBuffer sb;
        {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            sb = new StringBuffer(params.size() * 10);
            while (it.hasNext()) {
                Map.Entry<String, String> me = it.next();
                sb.append(URLEncoder.encode(String.valueOf(me.getKey()), ENCODING_DEF));
                sb.append('=');
                if (me.getValue() != null){
                    sb.append(URLEncoder.encode(String.valueOf(me.getValue()), ENCODING_DEF));
                }
                if (it.hasNext()) sb.append('&');
            }
        }
        // Overwrites any Content-Type the caller put in headers.
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset="+ENCODING_DEF);
        return postToURL(url, sb.toString(), headers, timeout);
    }

    public static String postToURL(URL url, String content, String contentType) throws IOException {
        return postToURL(url, content, Collections.singletonMap("Content-Type", contentType), DEFAULT_POST_TIMEOUT);
    }

    public static String postToURL(URL url, String content, String contentType, int timeout) throws IOException {
        return postToURL(url, content, Collections.singletonMap("Content-Type", contentType), timeout);
    }

    public static String postToURL(URL url, String content, Map<String, String> headers) throws IOException {
        return postToURL(url, content, headers, DEFAULT_POST_TIMEOUT);
    }

    public static String postToURL(URL url, String content, Map<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        URLConnectionHelper.setTimeOut(connection, timeout);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        for (Map.Entry<String, String> me : headers.entrySet()){
            connection.setRequestProperty(me.getKey(), me.getValue());
        }
        // Content-Length counts chars; it matches the bytes sent because the loop below writes
        // exactly one byte per char.
        connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
        connection.connect();

        int len = content.length();
        // Buffer size is clamped to 16..1024 bytes: a 0-char body uses 16, a 5000-char body uses
        // 1024.
        OutputStream os = new BufferedOutputStream(connection.getOutputStream(), Math.max(Math.min(len, 1024), 16));
        try {
            {
                for (int i = 0; i < len; i++)
                    os.write(content.charAt(i) & 0xFF);
            }
            os.flush();

            // getContentLength is -1 when the reply gives no length, so the buffer then starts at
            // 32 chars.
            len = connection.getContentLength();
            StringBuffer sb = new StringBuffer(Math.max(len, 32));
            // The reply charset comes from the Content-Encoding header first, then from the
            // charset= part of Content-Type, else UTF-8; for "text/xml; charset=ISO-8859-1"
            // everything after "charset=" gives "ISO-8859-1".
            String enc = connection.getContentEncoding();
            if (enc == null) {
                enc = connection.getContentType();
                if (enc == null)
                    enc = ENCODING_UTF8;
                else {
                    int pos = enc.indexOf("charset=");
                    if (pos > -1)
                        enc = enc.substring(pos + 8).trim();
                    else
                        enc = ENCODING_UTF8;
                }
            }
            InputStreamReader is = new InputStreamReader(connection.getInputStream(), enc);
            try {
                char[] cbuf = new char[64];
                while ((len = is.read(cbuf)) > -1)
                    sb.append(cbuf, 0, len);
            }
            finally {
                is.close();
            }

            return sb.toString();
        }
        finally {
            os.close();
        }
    }

    /**
     * Form parameters are URL-encoded as UTF-8 and joined with '&', the separator added only once
     * some bytes are already buffered. The whole body is buffered first so Content-Length is
     * exact, and no connect call is needed since getOutputStream connects.
     */
    public static InputStream postFormToURL(URL url, Map<String, String> parameters, int timeout) throws IOException{
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        URLConnectionHelper.setTimeOut(connection, timeout);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset="+ENCODING_UTF8);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Map.Entry<String, String> me : parameters.entrySet()){
            if (baos.size()!=0) baos.write('&');
            baos.write(URLEncoder.encode(me.getKey(), ENCODING_UTF8).getBytes(ENCODING_UTF8));
            baos.write('=');
            baos.write(URLEncoder.encode(me.getValue(), ENCODING_UTF8).getBytes(ENCODING_UTF8));
        }

        connection.setRequestProperty("Content-Length", String.valueOf(baos.size()));
        OutputStream os = connection.getOutputStream();
        baos.writeTo(os);
        os.flush();
        
        return connection.getInputStream();
    }

    /**
     * Turns a Set-Cookie value into a Cookie request header. Entries are split on ',' and
     * attributes on ';'; a piece after a comma whose first part has no '=' (as in an Expires date)
     * continues the previous entry. Only Path and Domain are kept, as $Path and $Domain, and parts without
     * '=' are skipped. For example "a=1;Path=/x" gives "$Version=1.0;a=1;$Path=/x".
     */
    public static String parseCookie(String cookie) {
        StringBuffer sb = new StringBuffer(cookie.length());
        sb.append("$Version=1.0");
        Tokenizer t1 = new Tokenizer(cookie, ',');
        while (t1.hasMoreTokens()) {
            Tokenizer t2 = new Tokenizer(t1.nextToken(), ';');
            String first = t2.nextToken();
            if (first.indexOf('=') > -1) {
                sb.append(';');
                sb.append(first);
            }
            while (t2.hasMoreTokens()) {
                String s = t2.nextToken();
                int idx = s.indexOf('=');
                if (idx < 0)
                    continue;
                // Attribute names are trimmed and compared without case, but the value after '='
                // is copied untrimmed, so "a=1; Path=/x" yields ";$Path=/x".
                String key = s.substring(0, idx).trim();
                if ("path".equalsIgnoreCase(key))
                    sb.append(";$Path=").append(s.substring(idx + 1));
                else {
                    key = s.substring(0, idx).trim();
                    if ("domain".equalsIgnoreCase(key))
                        sb.append(";$Domain=").append(s.substring(idx + 1));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Splits on '&' and keeps only pieces with a non-empty name before '=', so "=v" and "flag" are
     * dropped. Names and values are URL-decoded as UTF-8, turning '+' into a space, and a repeated
     * name keeps its first position with the last value: "a=1&b=x+y&a=2" gives {a=2, b=x y}. Null
     * or empty input gives an empty map.
     */
    public static Map<String, String> parseRequestString(String qs) {
        Map<String, String> rc = new LinkedHashMap<String, String>();
        if (qs != null && qs.length() > 0) {
            for (Tokenizer tokens = new Tokenizer(qs, '&'); tokens.hasMoreTokens();) {
                String n = tokens.next();
                int idx = n.indexOf('=');
                if (idx > 0) {
                    String key = n.substring(0, idx);
                    String value = n.substring(idx + 1);
                    try {
                        key = URLDecoder.decode(key, ENCODING_UTF8);
                        value = URLDecoder.decode(value, ENCODING_UTF8);
                        rc.put(key, value);
                    }
                    catch (UnsupportedEncodingException uee) {
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Serializes the document in compact format, declares its charset in Content-Type and POSTs it
     * with the exact byte count; unlike postToURL, no timeout is set here, so the connection's
     * defaults apply.
     */
    public static InputStream postXMLToURL(URL url, Document doc) throws IOException{
        ByteArrayStream bas = new ByteArrayStream();
        Format format = Format.getCompactFormat();
        new XMLOutputter(format).output(doc, bas);
        int len = bas.size();
        
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Length", String.valueOf(len));
        connection.setRequestProperty("Content-Type", "text/xml; charset="+format.getEncoding());

        connection.connect();
        OutputStream os = connection.getOutputStream();
        
        os.write(bas.getSharedArray(),0,len);
        
        return connection.getInputStream();
    }

}
