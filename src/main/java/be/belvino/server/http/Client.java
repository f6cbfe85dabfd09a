/*
 * Serves one HTTP connection: run reads the request line and headers from the socket, collects
 * parameters from the query string or a url-encoded POST body, then hands this object, as both
 * Request and Response, to server.execute. Response headers gather in responseHeaders, and
 * setHeader and setEncoding refuse to work while that map is null. If the handler throws while
 * headers can still change, the reply is replaced with a 500 plain-text stack trace. After the
 * handler the response stream, output, input and socket are closed in that order, each in its own
 * finally block.
 */
package be.belvino.server.http;

import be.belvino.util.Tokenizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

final class Client implements Runnable,Request,Response
{
    static final String CONTENT_LENGTH="Content-Length";
    static final String CONTENT_TYPE="Content-Type";
    /**
     * Default charset for decoding query strings and form bodies, and the starting value of the
     * response encoding field.
     */
    final static String ENCODING="ISO-8859-1";
    private final static String PATTERN1="EEE MMM d HH:mm:ss yyyy";
    private final static String PATTERN2="EEEE, dd-MMM-yy HH:mm:ss zzz";
    private final static String PATTERN3="EEE, dd MMM yyyy HH:mm:ss zzz";

    private final static TimeZone GMT=TimeZone.getTimeZone("GMT");
    private final static Date DEFAULT_TWO_DIGIT_YEAR_START;
    /**
     * With the two-digit year start at 1 January 2000, a "yy" year parsed by the second pattern
     * lands within the following hundred years, so "94" is read as 2094 and "05" as 2005.
     */
    static
    {
        Calendar calendar=Calendar.getInstance();
        calendar.set(2000,0,1,0,0);
        DEFAULT_TWO_DIGIT_YEAR_START=calendar.getTime();
    }

    final be.belvino.server.http.Server server;
    private final Socket socket;
    private InputStream input;
    private InputStream requestStream;
    OutputStream output;
    private ResponseOutputStreamImpl responseStream;
    /**
     * Response charset chosen through setEncoding or getOutputStream(encoding).
     */
    String encoding=ENCODING;
    private String method;
    private String query;
    private String version;
    /**
     * Request header names are stored lower-cased so getHeader can match any case; a header sent
     * twice keeps only its last value.
     */
    private LinkedHashMap requestHeaders;
    int status;
    String message;
    LinkedHashMap responseHeaders;
    /**
     * Decoded parameters: a name seen once maps to a String, a repeated name to a String[] of all
     * values in arrival order.
     */
    private LinkedHashMap params;
    /**
     * Date formats are created on first use and kept per Client.
     */
    private SimpleDateFormat dateFormat1;
    private SimpleDateFormat dateFormat2;
    private SimpleDateFormat dateFormat3;
    Client(final be.belvino.server.http.Server server,final Socket socket)
    {
        this.server=server;
        this.socket=socket;
        // Starts every response as 200 with the message looked up in Server.codes.
        setStatus(200);
    }

    /**
     * Reads bytes one at a time, each cast to a char in the Latin-1 range, up to a CR that must be
     * followed by LF. Other control characters, including a lone LF, become spaces, so a line
     * ended only by LF never finishes on its own. A line may hold at most 2048 characters; end of
     * stream before CR raises EOFException with the text read so far.
     */
    private String readLine() throws IOException
    {
        StringBuffer sb=new StringBuffer();
        while(true)
        {
            int c=input.read();
            if(c==-1)
                throw new EOFException("invalid header "+sb);
            if(c=='\r')
            {
                if(input.read()!='\n')
                    throw new IOException("invalid header, LF missing : "+sb);
                break;
            }
            if(c<' ')
                c=' ';
            sb.append((char)c);
            if(sb.length()>2048)
                throw new IOException("invalid header, too long : "+sb.substring(0,32)+"...");
        }
        String value=sb.toString();
        if(server.debug)
            System.out.println(value);
        return value;
    }

    @Override
    public void run()
    {
        try
        {
            try
            {
                socket.setKeepAlive(false);
                // The read timeout makes a client that stops sending fail readLine instead of
                // holding the thread.
                socket.setSoTimeout(Server.SOCKET_TIMEOUT);
                input=socket.getInputStream();
                try
                {
                    output=socket.getOutputStream();
                    try
                    {
                        // request
                        String line=readLine();
                        // The request line must have three space-separated parts, the method
                        // uppercased and limited to GET, HEAD or POST, and a version starting with
                        // "HTTP/"; any failure aborts before a handler runs.
                        if(line.length()==0)
                            throw new IOException("invalid request "+line);
                        Tokenizer st=new Tokenizer(line,' ');
                        method=st.nextToken().toUpperCase();
                        if(!(method.equals("GET") || method.equals("HEAD") || method.equals("POST")))
                            throw new IOException("invalid method "+method);
                        query=st.nextToken();
                        version=st.nextToken();
                        if(!version.startsWith("HTTP/"))
                            throw new IOException("invalid version "+version);

                        // headers
                        requestHeaders=new LinkedHashMap();
                        // Header lines run until the first empty line; a line with no colon or
                        // with the colon first is rejected, and name and value are trimmed around
                        // the colon.
                        while(true)
                        {
                            line=readLine();
                            if(line.length()==0)
                                break;
                            int keyPos=line.indexOf(':');
                            if(keyPos<=0)
                                throw new IOException("invalid header "+line);
                            String headerName=line.substring(0,keyPos).trim();
                            String headerValue=line.substring(keyPos+1).trim();
                            requestHeaders.put(headerName.toLowerCase(),headerValue);
                        }
                        // The response header map is created only once the request headers parsed,
                        // so a failure earlier leaves it null and setHeader would throw.
                        responseHeaders=new LinkedHashMap();
                        setDateHeader("Date",System.currentTimeMillis());
                        setHeader("Server","defimedia web server");
                        setHeader("Connection","close"); // we close socket by default
                        params=new LinkedHashMap();
                        // For GET and HEAD only the text after the first '?' is parsed, with
                        // ISO-8859-1, and there is no request body stream.
                        if(method.equals("HEAD") || method.equals("GET"))
                        {
                            int p=query.indexOf('?');
                            if(p>=0)
                                parse(query.substring(p+1),ENCODING);
                            requestStream=null;
                        }
                        else if(method.equals("POST"))
                        {
                            // A missing or invalid Content-Length yields -1, and the buffer size
                            // is capped at 1024: a length of 300 gives 300, a length of 5000 gives
                            // 1024, and 0 or -1 give 1024.
                            int len=getIntHeader("content-length",-1);
                            int size=(len<=0)?1024:Math.min(len,1024);
                            requestStream=new BufferedInputStream(new RequestInputStream(input,len),size);

                            String type=getContentType();
                            // The body is read here only for a url-encoded form with a known
                            // length; any other POST body is left in requestStream for the
                            // handler.
                            if(type!=null && len>=0 && type.startsWith("application/x-www-form-urlencoded"))
                            {
                                String encoding=ENCODING;
                                // The charset is taken only from the first parameter after ';',
                                // lower-cased: "application/x-www-form-urlencoded; charset=UTF-8"
                                // gives "utf-8", and without a charset parameter ISO-8859-1 is
                                // kept.
                                String str=type.toLowerCase();
                                int posParams=str.indexOf(';');
                                if(posParams>=0)
                                {
                                    String lowerEnc=str.substring(posParams+1).trim();
                                    if(lowerEnc.startsWith("charset"))
                                    {
                                        lowerEnc=lowerEnc.substring(7).trim();
                                        if(lowerEnc.startsWith("="))
                                            encoding=lowerEnc.substring(1).trim();
                                    }
                                }

                                // Reads exactly len bytes, asking for at most a buffer's worth at
                                // a time; a stream that ends early makes the request fail.
                                byte[] buffer=new byte[size];
                                ByteArrayOutputStream body=new ByteArrayOutputStream(size);
                                int remaining=len;
                                while(remaining>0)
                                {
                                    int count=requestStream.read(buffer,0,Math.min(buffer.length,remaining));
                                    if(count<0)
                                        throw new IOException("invalid POST request");
                                    body.write(buffer,0,count);
                                    remaining-=count;
                                }
                                // The body is taken as ASCII text so that only the percent escapes
                                // are decoded with the charset found above.
                                parse(body.toString("US-ASCII"),encoding);
                                requestStream.close();
                            }
                        }
                        // response
                        responseStream=new ResponseOutputStreamImpl(this);
                        try
                        {
                            // The handler writes through this object's Response methods and the
                            // response stream; a SocketException is taken as the peer having gone
                            // and is not reported.
                            server.execute(this,this);
                        }
                        catch(SocketException ignore) // connexion fermée
                        {
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                            if(responseHeaders!=null) // headers pas encore envoyés
                            {
                                // The response stream's reset method is called before writing, and
                                // Content-Length is removed because the error text replaces
                                // whatever length the handler declared.
                                responseStream.reset();
                                responseHeaders.remove(CONTENT_LENGTH);
                                responseHeaders.put(CONTENT_TYPE,"text/plain");
                                setStatus(500);
                                StringWriter sw=new StringWriter(4096);
                                PrintWriter pw=new PrintWriter(sw);
                                // Prints the exception and then each cause down the chain, each
                                // cause headed by a "caused by" line, reusing one StringWriter
                                // that is emptied after each trace is written to the response.
                                Throwable x=ex;
                                while(x!=null)
                                {
                                    if(x!=ex)
                                        pw.println("caused by");
                                    x.printStackTrace(pw);
                                    pw.flush();
                                    responseStream.println(sw.toString());
                                    sw.getBuffer().setLength(0);
                                    x=x.getCause();
                                }
                            }
                        }
                        // Closing the response stream runs on both the normal and the error path,
                        // before output is closed.
                        responseStream.close();
                    }
                    finally
                    {
                        output.close();
                    }
                }
                finally
                {
                    input.close();
                }
            }
            finally
            {
                socket.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public ResponseOutputStream getOutputStream()
    {
        return getOutputStream(null);
    }

    /**
     * A non-null encoding is applied through setEncoding first, so it fails the same way once
     * headers are gone. The stream returned is null until run has finished parsing the request.
     */
    public ResponseOutputStream getOutputStream(String encoding)
    {
        if(encoding!=null)
            setEncoding(encoding);
        return responseStream;
    }

    /**
     * Null for GET and HEAD; for a url-encoded POST the stream has already been read to its end
     * and closed.
     */
    public InputStream getInputStream()
    {
        return requestStream;
    }

    public String getMethod()
    {
        return method;
    }

    /**
     * Sets the status and takes its message from Server.codes, or a fallback text for unknown
     * codes.
     */
    public void setStatus(int status)
    {
        this.status=status;
        this.message=getMessage(status);
    }

    /**
     * Unlike setStatus, the message is used as given, with no lookup.
     */
    public void sendError(int code, String message)
    {
        this.status=code;
        this.message=message;
    }

    /**
     * Sets 302 with its message and a Location header; setHeader throws if headers can no longer
     * be changed.
     */
    public void sendRedirect(String location)
    {
        sendError(302,"Moved Temporarily");
        setHeader("Location",location);
    }

    public void setContentLength(int value)
    {
        setIntHeader(CONTENT_LENGTH,value);
    }

    public void setContentType(String value)
    {
        setHeader(CONTENT_TYPE,value);
    }

    public void setEncoding(String encoding)
    {
        if(responseHeaders==null)
            throw new IllegalStateException("headers already sent");
        if(encoding==null)
            throw new NullPointerException("invalid encoding "+encoding);
        this.encoding=encoding;
    }

    /**
     * Each format reads English day and month names, works in GMT and uses the year-2000 start for
     * two-digit years.
     */
    private SimpleDateFormat getDateFormat(final String pattern)
    {
        SimpleDateFormat dateFormat=new SimpleDateFormat(pattern,Locale.US);
        dateFormat.setTimeZone(GMT);
        dateFormat.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
        return dateFormat;
    }

    /**
     * Writes the time in the third layout; for example a value of 0, as used for Expires in
     * setNoCache, gives "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    public void setDateHeader(String name,long value)
    {
        if(dateFormat3==null)
            dateFormat3=getDateFormat(PATTERN3);
        setHeader(name,dateFormat3.format(new Date(value)));
    }

    /**
     * Strips one pair of surrounding single quotes, then tries the three layouts in order and
     * returns the first parse that succeeds; an absent or empty header, or one no layout accepts,
     * gives defaultValue.
     */
    public long getDateHeader(String name,long defaultValue)
    {
        String value=getHeader(name);
        if(value==null || value.length()==0)
            return defaultValue;
        int len=value.length();
        if((len>1) && (value.charAt(0)=='\'') && (value.charAt(len-1)=='\''))
            value=value.substring(1,len-1);
        if(dateFormat1==null)
            dateFormat1=getDateFormat(PATTERN1);
        try
        {
            return dateFormat1.parse(value).getTime();
        }
        catch(ParseException ignore)
        {
        }
        if(dateFormat2==null)
            dateFormat2=getDateFormat(PATTERN2);
        try
        {
            return dateFormat2.parse(value).getTime();
        }
        catch(ParseException ignore)
        {
        }
        if(dateFormat3==null)
            dateFormat3=getDateFormat(PATTERN3);
        try
        {
            return dateFormat3.parse(value).getTime();
        }
        catch(ParseException ignore)
        {
        }
        return defaultValue;
    }

    public void setHeader(String name,String value)
    {
        if(responseHeaders==null)
            throw new IllegalStateException("headers already sent");
        responseHeaders.put(name,value);
    }

    public void setIntHeader(String name,int value)
    {
        setHeader(name,String.valueOf(value));
    }

    /**
     * Stamps Last-Modified with the current time and Expires with the epoch, alongside both
     * no-cache headers.
     */
    public void setNoCache()
    {
        setDateHeader("Last-Modified",System.currentTimeMillis());
        setHeader("Cache-Control","no-cache");
        setHeader("Pragma","no-cache");
        setDateHeader("Expires",0);
    }

    public String getHeader(String name)
    {
        return (String)requestHeaders.get(name.toLowerCase()); // not good for many headers
    }

    /**
     * An absent, empty or non-numeric header gives defaultValue.
     */
    public int getIntHeader(String name,int defaultValue)
    {
        String value=getHeader(name);
        if(value==null || value.length()==0)
            return defaultValue;
        try
        {
            return Integer.parseInt(value);
        }
        catch(Exception ignore)
        {
            return defaultValue;
        }
    }

    public String getContentType()
    {
        return getHeader("Content-Type");
    }

    /**
     * Splits on '&' and each pair at its first '=', so "a=1&a=2&b" yields a mapped to {"1","2"}
     * and b mapped to "". Names and values are URL-decoded with the given charset, so '+' becomes
     * a space.
     */
    private void parse(final String query,final String encoding) throws UnsupportedEncodingException
    {
        Tokenizer st=new Tokenizer(query,'&');
        while(st.hasMoreTokens())
        {
            String pair=st.nextToken();
            int pos=pair.indexOf('=');
            String name,value;
            if(pos>=0)
            {
                name=pair.substring(0,pos);
                value=pair.substring(pos+1);
            }
            else
            {
                name=pair;
                value="";
            }
            name=URLDecoder.decode(name,encoding);
            value=URLDecoder.decode(value,encoding);
            Object old=params.get(name);
            if(old==null)
            {
                params.put(name,value);
                continue;
            }
            // A third or later value copies the array into one longer by one element, keeping
            // arrival order.
            if(old instanceof String[])
            {
                String[] old2=(String[])old;
                String[] values=new String[old2.length+1];
                System.arraycopy(old2,0,values,0,old2.length);
                values[old2.length]=value;
                params.put(name,values);
                continue;
            }
            String[] values={old.toString(),value};
            params.put(name,values);
        }
    }

    public Iterator getParameterNames() throws IOException
    {
        return params.keySet().iterator();
    }

    /**
     * For a repeated name only the first value received is returned.
     */
    public String getParameterValue(String name) throws IOException
    {
        Object old=params.get(name);
        if(old==null)
            return null;
        if(old instanceof String[])
            return ((String[])old)[0];
        return old.toString();
    }

    public String[] getParameterValues(String name) throws IOException
    {
        Object old=params.get(name);
        if(old==null)
            return null;
        if(old instanceof String[])
            return (String[])old;
        return new String[] { old.toString() };
    }

    private String getMessage(final int code)
    {
        String message=(String)Server.codes.get(code);
        if(message!=null)
            return message;
        return "unkown message code "+code;
    }

    /**
     * The extension runs from the last dot and is lower-cased, so "Photo.JPG" looks up ".jpg", dot
     * included; a name with no dot, a trailing dot, or an extension not in server.mime gives
     * application/octet-stream.
     */
    public String getContentType(final String name)
    {
        int pos=name.lastIndexOf('.');
        if(pos>=0 && pos<name.length()-1)
        {
            String extension=name.substring(pos).toLowerCase();
            String mime=server.mime.getProperty(extension);
            if(mime!=null)
                return mime;
        }
        return "application/octet-stream";
    }

    public String getQuery()
    {
        return query;
    }

    /**
     * Takes the target before '?' and returns what follows its last '/': "/a/b/page.html?x=1"
     * gives "page.html", and "page" with no slash gives "page".
     */
    public String getName()
    {
        int pos=query.indexOf('?');
        if(pos<0)
            pos=query.length();
        String result=query.substring(0,pos);
        pos=result.lastIndexOf('/');
        return result.substring(pos+1);
    }

    /**
     * Returns the target before '?' up to and including its last '/': "/a/b/page.html?x=1" gives
     * "/a/b/", and a target with no slash gives "".
     */
    public String getPath()
    {
        int pos=query.indexOf('?');
        if(pos<0)
            pos=query.length();
        String result=query.substring(0,pos);
        pos=result.lastIndexOf('/');
        return result.substring(0,pos+1);
    }
}
