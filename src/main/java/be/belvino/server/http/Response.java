package be.belvino.server.http;

/**
 * The answer to one request: status, headers, then the body through getOutputStream. Headers can
 * only be set until the first bytes of the body are flushed.
 */
public interface Response
{
    ResponseOutputStream getOutputStream();
    void setStatus(int status);
    void sendError(int code,String message);
    void setContentType(String value);
    /** The MIME type that the server maps to the extension of fileName. */
    String getContentType(String fileName);
    void setContentLength(int value);
    void setDateHeader(String name,long value);
    void setHeader(String name,String value);
    void setNoCache();
}
