/*
 * Supplies suggestions read line by line from a URL, with "[:TEXT]" in the URI replaced by the
 * URL-encoded query. When once is set, the full list is fetched at construction and again on each
 * stateChanged on a new thread, and each query filters it by prefix. Otherwise every query of two
 * or more characters makes its own request. Typed text is upper-cased through prepare.
 */
package be.belvino.util.swing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SuggestedFromURLComboBoxModel extends SuggestedComboBoxModel implements ChangeListener
{
    private final String uri;
    private final boolean once;
    /**
     * Holds every fetched line in once mode, and is null otherwise.
     */
    private final ArrayList fullList;

    public SuggestedFromURLComboBoxModel(String uri, boolean once)
    {
        this.uri = uri;
        this.once = once;
        if (once)
        {
            fullList = new ArrayList();
            // The first fetch blocks the constructing thread until reading ends. A failed read is
            // printed and leaves the list empty.
            reload();
        } else
        {
            fullList = null;
        } // end if
    }

    public boolean loadOnStartup()
    {
        return once;
    }

    public int getDelay()
    {
        // Returns 100 when queries filter the local list, and 1000 when each query reads the URL.
        return once ? 100 : 1000;
    }


    /**
     * Synchronized, so two background reloads cannot interleave their clear and fill steps.
     */
    private synchronized void reload()
    {
        if (!once)
        {
            return;
        } // end if
        fullList.clear();
        try
        {
            read(fullList, "");
        } catch (IOException io)
        {
            io.printStackTrace();
        } // end try/catch
    } // end method

    public String prepare(String text)
    {
        return text.toUpperCase();
    } // end method prepare

    private final List read(List _list, String _query) throws IOException
    {
        // Only the query is URL-encoded, as UTF-8, and each line read is added as it stands. If
        // opening the stream fails, the exception is thrown before the reader exists.
        URL url = new URL(uri.replace("[:TEXT]", URLEncoder.encode(_query, "UTF-8")));
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        try
        {
            String s;
            while ((s = br.readLine()) != null)
            {
                _list.add(s);
            } // end while
        } finally
        {
            // The reader is closed even when a read fails.
            br.close();
        } // end try/finally
        return _list;
    } // end method

    public List load(String query) throws Exception
    {
        List result = new ArrayList();
        // In once mode a trimmed query filters by case-sensitive prefix: "AB" keeps "ABC" and
        // "ABD" but not "XAB". An empty query copies the whole list.
        query = query.trim();
        if (once)
        {
            if (query.length() > 0)
            {
                Iterator it = fullList.iterator();
                String s;
                while (it.hasNext())
                {
                    s = (String) it.next();
                    if (s.startsWith(query))
                    {
                        result.add(s);
                    } // end if
                } // end while
            } else
            {
                result.addAll(fullList);
            } // end if
        } else
        {
            // Queries shorter than two characters return an empty list without a request.
            if (query.length() >= 2)
            {
                read(result, query);
            } // end if
        } // end if
        return result;
    } // end method

    public void stateChanged(ChangeEvent ce)
    {
        // Ignored unless once is set. The reload, including its network read, runs on a new
        // thread.
        if (once)
        {
            // The reload, including the network read, runs on a background thread.
            new Thread(new Runnable()
            {
                public void run()
                {
                    reload();
                } // end run
            }).start();
        } // end if
    } // end stateChanged

} // end class
