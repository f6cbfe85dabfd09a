/*
 * Base class for remote modules: each instance holds a host, a module URL, an encrypted login and
 * password, a random client id and a request counter. It turns a method name plus arguments into a
 * CryptedRequest that WorkContext executes, optionally with a progress dialog. Batches of
 * MethodCall objects go through multipleSend, which reads results as an object stream and falls
 * back to a compatibility iterator when the reply is not one. Static state shared by all instances
 * keeps the last host and a cached Properties object read from ini files in the user's home
 * directory. Building a client for a different host resets that cache and the session cookie held
 * by AbstractRequest.
 */
package be.belvino.remote;

import be.belvino.atoms.I18n;
import be.belvino.util.StringHelper;
import be.belvino.util.data.StringPair;
import be.belvino.util.io.Proxy;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JDialog;

public abstract class Client implements Remote, InterfaceClient
{
    public static boolean SEND_LOCAL_ADDRESS = false; // true to send the local address to the server
    public static boolean NO_PASSWORD_MENU = false; // true to disable password menu

    /**
     * Host of the most recently constructed client; it selects the per-host ini file and, when it
     * changes, triggers resetProperties.
     */
    private static URL HOST;
    public final URL host;
    protected final URL url;
    public final String login;
    private final String elogin;
    private final String epassword;
    private final String uid;
    /**
     * Request sequence number, sent in base 36 as parameter d and incremented once per send_.
     */
    private final AtomicLong counter;
    /**
     * volatile so that a flag set on one thread is seen by threads running requests.
     */
    private volatile boolean showDialog = true, closed = false;
    final LinkedList<Method> streamingMethods;
    /**
     * Timeout in ms used by send and isAvailable, 60 seconds unless setTimeOut changes it.
     */
    private int timeout = 60000;
    /**
     * Static cache behind loadProperties: file is the ini file last tracked and written by
     * saveProperties, propslm its modification time after the last load or save, and global the
     * mode the cache was built in.
     */
    private static File file = null;
    private static Properties props;
    private static long propslm;
    private static boolean global;

    /**
     * Shared by every client; getRemoteFile delegates to it, and its settings file is .atoms.proxy
     * in the user's home directory.
     */
    public final static Proxy proxy = new Proxy(new File(new File(System.getProperty("user.home")), ".atoms.proxy"));

    public static synchronized Properties loadProperties()
    {
        return loadProperties(false);
    }
    
    /**
     * Switching between global and per-host mode discards the cache. Files are read on first use,
     * when no file has been chosen yet, or when the chosen file changed after propslm. Loading
     * goes into the existing Properties, so a key removed from a file stays until resetProperties.
     * Read errors are swallowed and whatever was loaded is returned.
     */
    public static synchronized Properties loadProperties(final boolean global)
    {
        if (global != Client.global)
        {
            file = null;
            props = null;
            Client.global = global;
        }
        boolean loaded = false;
        if (props == null)
        {
            props = new Properties();
            loaded = true;
        }
        else if (file == null || file.lastModified() > propslm) loaded = true;
        if (loaded)
        {
            try
            {
                final File home = new File(System.getProperty("user.home"));
                final File g = new File(home, "be.belvino.xml.ini");
                // Global mode, or no client built yet: only the shared be.belvino.xml.ini is read
                // and tracked.
                if (HOST == null || global)
                {
                    file = g;
                    if (file.canRead())
                    {
                        final InputStream in = new FileInputStream(file);
                        try
                        {
                            props.load(in);
                        }
                        catch (Exception ignore)
                        {
                        }
                        finally
                        {
                            in.close();
                        }
                        propslm = file.lastModified();
                    }
                }
                else
                {
                    // Per-host mode: the shared file is loaded first and the per-host file second,
                    // so its keys override; only the per-host file is tracked for changes and
                    // saving.
                    file = new File(home, ".atoms-" + StringHelper.simplify(HOST.toExternalForm()) + ".ini");
                    if (g.canRead())
                    {
                        final InputStream in = new FileInputStream(g);
                        try
                        {
                            props.load(in);
                        }
                        catch (Exception ignore)
                        {
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    if (file.canRead())
                    {
                        final InputStream in = new FileInputStream(file);
                        try
                        {
                            props.load(in);
                        }
                        catch (Exception ignore)
                        {
                        }
                        finally
                        {
                            in.close();
                        }
                        propslm = file.lastModified();
                    }
                }
            }
            catch (Exception ignore)
            {
            }
        }
        return props;
    }

    /**
     * Writes to the tracked file, which in per-host mode also receives keys loaded from the shared
     * file; propslm is updated so this write does not trigger a reload.
     */
    public static synchronized void saveProperties()
    {
        if (props != null && file != null)
        {
            try
            {
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                    props.store(out, "example suite");
                }
                finally
                {
                    out.close();
                }
                propslm = file.lastModified();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also clears the session cookie and header-dump flag held by AbstractRequest.
     */
    public static synchronized void resetProperties()
    {
        props = null;
        file = null;
        AbstractRequest.reset();
    }

    public Client(final URL host, final String module, final String login, final String password) throws MalformedURLException
    {
        this.host = host;
        // Host change: resets the cached properties and the session before anything else reads
        // them.
        if (!host.equals(HOST))
        {
            HOST = host;
            resetProperties();
        }
        // Plain concatenation, so the module string must bring its own separator.
        url = new URL(host + module);
        this.login = login;
        elogin = StringHelper.encrypt(login);
        epassword = StringHelper.encrypt(password);
        final SecureRandom random = new SecureRandom();
        // Client id: a non-negative random long written in base 36, e.g. 35 becomes z; getUID
        // parses it back.
        uid = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        // Starts the counter at a random value below 2^62, leaving room to increment before
        // reaching Long.MAX_VALUE.
        counter = new AtomicLong(random.nextLong() & 0x3FFFFFFFFFFFFFFFl);
        streamingMethods = new LinkedList<Method>();
        // Collects public methods of the concrete subclass that take an OutputStream first and
        // return an InputStream.
        final Method[] met = getClass().getMethods();
        for (int i = 0; i < met.length; i++)
        {
            final Class<?>[] c = met[i].getParameterTypes();
            if (c.length > 0 && c[0] == OutputStream.class && met[i].getReturnType() == InputStream.class)
                streamingMethods.add(met[i]);
        }
        try
        {
            // getMethods lists only public methods, so the package-private
            // multipleSend(OutputStream, MethodCall[]) is added by declared lookup.
            streamingMethods.add(Client.class.getDeclaredMethod("multipleSend", new Class[]
            {OutputStream.class, MethodCall[].class}));
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    public void setTimeOut(final int ms)
    {
        this.timeout = ms;
    }

    public long getUID()
    {
        return Long.parseLong(uid, 36);
    }

    public Client(final Client other, final String module) throws MalformedURLException
    {
        // Decrypts the other client's password so the main constructor can encrypt it again,
        // giving a client with the same host and credentials for another module.
        this(other.host, module, other.login, StringHelper.decrypt(other.epassword));
    }

    public synchronized boolean checkPassword(final String password) throws InterruptedException
    {
        // Compares encrypted forms; a mismatch sleeps one second, and synchronized makes
        // concurrent checks on the same client wait their turn.
        final boolean b = StringHelper.encrypt(password).equals(epassword);
        if (!b) Thread.sleep(1000);
        return b;
    }

    public void showDialog(final boolean show)
    {
        showDialog = show;
    }

    public final URL getURL(final String file)
    {
        try
        {
            // Full http and https URLs pass through; other paths are joined to the host with one
            // slash, e.g. a host ending in /app and img/a.png give /app/img/a.png.
            if (file.startsWith("http://") || file.startsWith("https://")) return new URL(file);
            final String h = host.toString();
            final StringBuilder sb = new StringBuilder(h.length() + file.length() + 1).append(h);
            if (!h.endsWith("/") && !file.startsWith("/")) sb.append('/');
            sb.append(file);
            final String abs = sb.toString();
            final URL url = new URL(abs);
            // Only Repository servlet URLs carrying CHECK=false get the session cookie, and only
            // once a session is known.
            if (abs.indexOf("/servlet/Repository") < 0
                    || abs.indexOf("CHECK=false") < 0) return url;
            final StringPair s = AbstractRequest.getSession();
            if (s == null) return url;
            // The handler opens the plain URL's connection and adds the Cookie captured here, so
            // the cookie is sent even when the URL is opened by code unaware of the session.
            return new URL(null, abs, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(final URL u) throws IOException {
                    final URLConnection c = url.openConnection();
                    c.setRequestProperty("Cookie", s.s1 + '=' + s.s2);
                    return c;
                }
            });
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public final String getEncryptedPassword()
    {
        return epassword;
    }

    public final File getRemoteFile(final String file) throws Exception
    {
        return proxy.get(this, file);
    }

    public File getRemoteFileNoProxy(final String file) throws Exception
    {
		// Refuses once close() was called; otherwise fetches the path with a PlainRequest on the
		// host rather than the module URL and returns the File that WorkContext yields.
		if (closed) throw new IOException("connection closed");
        final PlainRequest request = new PlainRequest(host, file);
        try
        {
            return (File) WorkContext.execute(this, request, file, false);
        }
        finally
        {
            request.close();
        }
    }

    public void close()
    {
        // Only sets a flag: later sends still run, but without a dialog, and getRemoteFileNoProxy
        // refuses.
        closed = true;
    }

    public void multipleSend(final RunnableClient runnable) throws Exception
    {
        multipleSend("multipleSend", runnable);
    }

    public void multipleSend(final String dialog, final RunnableClient runnable) throws Exception
    {
        // The dialog is disabled when showDialog is false.
        multipleSend(dialog, runnable, !showDialog);
    }

    //<editor-fold defaultstate="collapsed" desc="multipleSend">
    void multipleSend(final String dialog, final RunnableClient runnable, final boolean disableDialog) throws Exception
    {
        // Already inside a WorkContext of this client: runs inline on the current thread instead
        // of opening a nested context.
        if (Thread.currentThread() instanceof WorkContext && ((WorkContext) Thread.currentThread()).client == this)
        {
            runnable.runClient(); // no need to open any new connection
            return;
        }
        final WorkContext context = WorkContext.create(this, runnable, dialog, disableDialog);
        try
        {
            if (runnable instanceof RunnableClientWithDialog) ((RunnableClientWithDialog) runnable).setDialog(context.getDialog(false));
            context.getDialog(false).execute();
            // An exception raised inside the context is rethrown here, wrapped in
            // InvocationTargetException, after the dialog finishes; end() runs in every case.
            if (context.exception != null) throw new InvocationTargetException(context.exception, context.exception.toString());
        }
        finally
        {
            context.end();
        }
    }
    //</editor-fold>

    public <R> MultipleSendIterator<R> multipleSend(final Collection<?> calls) throws Exception
    {
        // Copies the collection into an array in iteration order; an element that is not a
        // MethodCall throws ClassCastException.
        final MethodCall[] m = new MethodCall[calls.size()];
        int i = 0;
        for (final Object r : calls)
            m[i++] = (MethodCall) r;
        return multipleSend(m);
    }

    //<editor-fold defaultstate="collapsed" desc="multipleSend">
    public <R> MultipleSendIterator<R> multipleSend(final MethodCall<R>... calls) throws Exception
    {
        // The arguments become {null, calls}, matching the (OutputStream, MethodCall[]) signature,
        // with null in the OutputStream position.
        final InputStream in = (InputStream) send("multipleSend", null, (Object[]) calls);
        try
        {
            // ObjectInputStream reads the stream header in its constructor, so a reply that is not
            // a serialization stream fails here with StreamCorruptedException and switches to
            // CompatibilityMultipleSendIterator; any other failure closes the stream and
            // propagates.
            return new MultipleSendIterator<R>(calls, new ObjectInputStream(in));
        }
        catch (StreamCorruptedException e)
        {
            System.err.println(e);
            System.err.println("Looks like the server doesn't support streaming multipleSend, trying to continue the old way...");
            in.close();
            return new CompatibilityMultipleSendIterator<R>(calls, this);
        }
        catch (Exception e2)
        {
            in.close();
            throw e2;
        }
    }

    <R> InputStream multipleSend(final OutputStream out, final MethodCall<R>[] calls) throws Exception
    {
        // Same call, but with the given stream in the first argument position.
        return (InputStream) send("multipleSend", out, (Object[]) calls);
    }
//</editor-fold>

    public final JDialog getDialog()
    {
        // Returns null when not called on a WorkContext thread.
        if (!(Thread.currentThread() instanceof WorkContext)) return null;
        return ((WorkContext) Thread.currentThread()).getDialog(true);
    }

    public void setDialogTitle(final String title) throws InterruptedException
    {
        WorkContext.setTitle(title);
    }

    private boolean available;
    private long checkavailable;

    public boolean isAvailable()
    {
        // The result is cached for ten minutes (600000 ms); the probe sends only
        // available=available, without credentials.
        if (checkavailable < System.currentTimeMillis())
        {
            final CryptedRequest request = new CryptedRequest(url);
            try
            {
                request.setTimeOut(timeout);
                request.set("available", "available");
                WorkContext.execute(this, request, "available", !showDialog || closed);
                available = true;
            }
            catch (Exception e)
            {
                final String msg = e.getMessage();
                // A failure whose message is exactly method is null still counts as available;
                // failures mentioning HTTP response code 500 are not logged.
                available = "method is null".equals(msg);
                if (!available && (msg == null || msg.indexOf("HTTP response code: 500") < 0))
                    System.out.println("module " + getClass().getName() + " not available : " + msg);
            }
            finally
            {
                request.close();
            }
            checkavailable = System.currentTimeMillis() + 10 * 60 * 1000;
        }
        return available;
    }

    //<editor-fold defaultstate="collapsed" desc="send">
    protected final Object send(final String string, final Object... objects) throws Exception
    {
        // Uses this client's showDialog flag and its timeout.
        return send_(showDialog, string, objects);
    }

    protected final Object send_(final int timeout, final boolean dialog, final String string, final Object... objects) throws Exception
    {
        // Sends method, a and b (encrypted login and password), c client id, l locale if set, d
        // counter in base 36, n argument count, then c1..cn type names and o1..on values. E.g.
        // send("find", "x", null) sets n=2, c1=java.lang.String, o1=x, c2=null and no o2.
        final int s = objects == null ? 0 : objects.length;
        final CryptedRequest request = new CryptedRequest(url);
        try
        {
            request.setTimeOut(timeout);
            request.set("method", string);
            request.set("a", elogin);
            request.set("b", epassword);
            request.set("c", uid);
            final Locale loc = I18n.AToms.getLocale();
            if (loc != null) request.set("l", StringHelper.localeToString(loc));
            request.set("d", Long.toString(counter.getAndIncrement(), 36));
            request.set("n", String.valueOf(s));
            if (SEND_LOCAL_ADDRESS) request.set("addr", InetAddress.getLocalHost().toString());
            for (int i = 1; i <= s; i++)
            {
                final Object o = objects[i - 1];
                if (o == null)
                {
                    request.set("c" + i, "null");
                }
                else
                {
                    // Any File or Image subclass is typed by the base class name, so the type tag
                    // does not depend on the concrete subclass.
                    if (o instanceof File)
                        request.set("c" + i, "java.io.File");
                    else if (o instanceof Image)
                        request.set("c" + i, "java.awt.Image");
                    else
                        request.set("c" + i, o.getClass().getName());
                    request.set("o" + i, o);
                }
            }
            // The dialog is off when dialog is false or the client is closed; the request is
            // closed in finally.
            return WorkContext.execute(this, request, string, !dialog || closed);
        }
        finally
        {
            request.close();
        }
    }

    protected final Object send_(final boolean dialog, final String string, final Object... objects) throws Exception
    {
        return send_(timeout, dialog, string, objects);
    }
//</editor-fold>

    final boolean isAssignableFrom(final Class<?> type, final Class<?> argument)
    {
        // Also accepts boxed Integer and Boolean for int and boolean parameters; e.g. type long
        // with argument Long returns false.
        if (type.isAssignableFrom(argument)) return true;
        if (argument == Integer.class && type == int.class) return true;
        if (argument == Boolean.class && type == boolean.class) return true;
        return false;
    }
}
