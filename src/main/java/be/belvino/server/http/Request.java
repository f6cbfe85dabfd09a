/*
 * Read-only view of an incoming HTTP request given to handlers: method, headers, body stream,
 * decoded parameters and the parts of the request target.
 */
package be.belvino.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public interface Request
{
    String getMethod();
    String getHeader(String name);
    long getDateHeader(String name,long defaultValue);
    String getContentType();
    InputStream getInputStream();
    Iterator getParameterNames() throws IOException;
    String[] getParameterValues(String name) throws IOException;
    String getParameterValue(String name) throws IOException;
    String getQuery();
    String getPath();
    String getName();
}
