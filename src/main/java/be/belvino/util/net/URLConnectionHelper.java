/*
 * Sets connect and read timeouts in milliseconds on a URLConnection; setTimeOut applies one value
 * to both, while each deprecated method forwards a single setting.
 */
package be.belvino.util.net;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class URLConnectionHelper {
    
    @Deprecated
    public static void setConnectTimeOut(URLConnection connection, int milis) {
        connection.setConnectTimeout(milis);
    }
    
    @Deprecated
    public static void setReadTimeOut(URLConnection connection, int milis) {
        connection.setReadTimeout(milis);
    }

    @Deprecated
    public static void setFixedLengthStreamingMode(HttpURLConnection connection, int contetnLength) {
        connection.setFixedLengthStreamingMode(contetnLength);
    }
    
    /**
     * With 0, both timeouts become infinite, as URLConnection defines.
     */
    public static void setTimeOut(URLConnection connection, int milis) {
        connection.setConnectTimeout(milis);
        connection.setReadTimeout(milis);
    }
    
}
