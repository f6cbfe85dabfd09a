/*
 * Opens HTTP connections that carry a session cookie and reads lists of codes from XML responses.
 * openAuthenticatedConnection first requests the client's authenticated form of the location only
 * to collect its Set-Cookie header. It then returns a new, not yet connected connection to the
 * plain location carrying that cookie. loadCodes connects such a connection, parses the XML reply,
 * closes it and turns its items into codes.
 */
package be.belvino.util.net;

import be.belvino.util.Code;
import be.belvino.xml.remote.ClientXML;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ClientURLHelper {

    private ClientURLHelper() {
    }

    public static HttpURLConnection openAuthenticatedConnection( ClientXML client, String location ) throws MalformedURLException, Exception {
        // Uses 2000 ms for both the connect and the read timeout.
        return openAuthenticatedConnection(client, location, 2000);
    }

    public static HttpURLConnection openAuthenticatedConnection( ClientXML client, String location, int timeout) throws MalformedURLException, Exception {
        HttpURLConnection conn = (HttpURLConnection) client.getURL(client.getAuthenticatedURL(location)).openConnection();
        //contact server and get the cookie header
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // Redirects are not followed, so the Set-Cookie header is taken from this first response
        // itself.
        conn.setInstanceFollowRedirects(false);
        conn.connect();
        String cookie = conn.getHeaderField("Set-Cookie");
        conn.disconnect();

        //contact server WITHOUT authentication
        conn = (HttpURLConnection) client.getURL(location).openConnection();
        //set cookie to get authenticated
        conn.setRequestProperty("Cookie", cookie);

        // The timeout applies only to the first request; the returned connection keeps its
        // defaults and is left unconnected so the caller can still set request properties.
        return conn;
    }

    public static Code[] loadCodes( HttpURLConnection conn ) throws MalformedURLException, Exception {
        conn.connect();
        InputStream in = conn.getInputStream();
        Element root;
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities of the response
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = builder.build(in).getRootElement();
        }
        finally {
            in.close();
        }
        conn.disconnect();
        // Each "item" child of the root becomes one Code from its "code" attribute and its text;
        // the loop runs backwards but writes index i from item i, so the array keeps document
        // order.
        List<Element> items = root.getChildren("item");
        Code[] codes = new Code[items.size()];
        {
            for (int i = codes.length - 1; i >= 0; i--) {
                Element item = items.get(i);
                Code code = new Code(item.getAttributeValue("code"), item.getText());
                codes[i] = code;
            }
        }
        return codes;
    }

    public static <C extends Collection<String>> C loadCodes( HttpURLConnection conn, C codes ) throws MalformedURLException, Exception {
        conn.connect();
        InputStream in = conn.getInputStream();
        Element root;
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities of the response
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = builder.build(in).getRootElement();
        }
        finally {
            in.close();
        }
        conn.disconnect();
        List<Element> lines = root.getChildren("item");
        for (Element line : lines) {
            // Only the "code" attributes are collected, into the caller's collection, which is
            // returned; a Set there drops repeated codes.
            codes.add(line.getAttributeValue("code"));
        }
        return codes;
    }
}
