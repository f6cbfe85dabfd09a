/*
 * Loads player model documents by name and caches them in one cache shared by every instance. A
 * plain name is read as a model/ remote file; a name ending in .xml is fetched through the client
 * proxy relative to the host.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.Params;
import be.belvino.remote.Client;
import be.belvino.ui.player.AbstractXMLModelLoader;
import be.belvino.ui.player.ModelLoader;
import be.belvino.util.data.CacheObjectObjectTime;

import java.net.URL;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public final class RemoteModelLoader
    extends AbstractXMLModelLoader
    implements ModelLoader
{
    private static final CacheObjectObjectTime<String, Document> cacheModels = new CacheObjectObjectTime<String, Document>(12, 1000L * 60);

    private Params params;

    public RemoteModelLoader(Params params) {
        this.params = params;
    }

    protected Document load(String model) throws Exception
    {
        Document doc = null;
        try
        {
            // The lock is held during the fetch, so concurrent loads wait on it. The entry is put
            // back on every call, hit or miss.
            synchronized (cacheModels)
            {
                doc = cacheModels.get(model);
                if (doc==null)
                {
                    if (!model.endsWith(".xml")) {
                        // Example: "order" is read from model/order.xml.
                        doc = new SAXBuilder().build(params.getRemoteFile("model/"+model+".xml"));
                    }
                    else {
                        doc = new SAXBuilder().build(Client.proxy.get(new URL(params.host, model)));
                    }
                }
                cacheModels.put(model, doc);
            }
        }
        catch (Exception ex) {
            // Any failure returns null, and nothing is cached for it.
            doc = null;
        }

        return doc;
    }
}
