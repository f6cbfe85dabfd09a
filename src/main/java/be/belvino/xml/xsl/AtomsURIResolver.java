/*
 * Resolves atoms: URIs used by XSLT into JDOM sources from a DocumentProvider. An href such as
 * atoms:42:3?withid is split into a query parsed into Properties, a document id and an optional
 * version, and a non-numeric id is looked up as an alias. getDocument then fetches the document, a
 * stub or a name element, and may add id, alias, name and main-category attributes to the root.
 * resolve wraps the result with an atoms: system id and, when caching is enabled, stores it under
 * the base and href pair.
 */
package be.belvino.xml.xsl;

import be.belvino.form.SwingForm;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.data.StringPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * an {@link URIResolver} implementation which can contain a cache using the {@link CacheObjectObjectTime} object. The {@link Source} objects returned by the
 * resolve method are {@link JDOMSource} objects.
 * 
 */
public class AtomsURIResolver implements URIResolver {

    private final DocumentProvider provider;

    /**
     * Null when caching is off; every access checks for that.
     */
    private final CacheObjectObjectTime<StringPair, Source> cache;

    public AtomsURIResolver(DocumentProvider provider) {
        // Zero size and time-to-live leave the cache disabled.
        this(provider, 0, 0);
    }

    public AtomsURIResolver(DocumentProvider provider, int cacheMaxSize, long ttl) {
        this.provider = provider;
        // Both limits must be positive to enable caching; either one at zero or below means no
        // cache.
        if (cacheMaxSize > 0 && ttl > 0) {
            this.cache = new CacheObjectObjectTime<StringPair, Source>(cacheMaxSize, ttl);
        } else {
            this.cache = null;
        }

    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            if (this.cache != null) {
                // The key is the raw base and href with the query included, so the same target
                // reached with different arguments is cached separately.
                Source cacheSource = this.cache.get(new StringPair(base, href));
                if (cacheSource != null) {
                    return cacheSource;
                }
            }

            Properties args = new Properties();

            String path = this.analyzeHref(href, args);

            int[] v = getIddAndIdvFromHref(this.provider, path, base);

            // Null tells the processor no source was found here; an href outside atoms:, with a
            // base also outside it, arrives here with id 0.
            if (v[0] <= 0) {
                return null;
            }

            Document doc = this.getDocument(args, v[0], v[1]);
            if (doc == null) {
                return null;
            }

            JDOMSource source = new JDOMSource(doc);
            // A version of -1 means none was given, so the system id carries only the document id,
            // as in atoms:42.
            if (v[1] > -1) {
                source.setSystemId("atoms:" + v[0] + ":" + v[1]);
            } else {
                source.setSystemId("atoms:" + v[0]);
            }

            if (this.cache != null) {
                this.cache.put(new StringPair(base, href), source);
            }
            return source;
        } catch (Exception e) {
            // Any failure is printed and reported to the processor with its cause.
            e.printStackTrace();
            // A NumberFormatException from a non-numeric version also ends here.
            throw new TransformerException(e);
        }
    }

    /**
     * Same lookup as resolve without the cache or the source wrapper; returns null when no id is
     * found.
     */
    public Document getDocument(String href, String base) throws Exception {
        Properties args = new Properties();

        href = this.analyzeHref(href, args);
        int[] v = getIddAndIdvFromHref(this.provider, href, base);

        if (v[0] > 0) {
            return this.getDocument(args, v[0], v[1]);
        }
        return null;
    }

    /**
     * Removes the query from href and puts each &-separated pair, URL-decoded as UTF-8, into args;
     * returns the path before the '?'.
     */
    private String analyzeHref(String href, Properties args) throws UnsupportedEncodingException {
        int i = href.indexOf('?');
        if (i > -1) {
            String paramString = href.substring(i + 1);

            href = href.substring(0, i);

            Tokenizer tokens = new Tokenizer(paramString, '&');
            while (tokens.hasMoreTokens()) {
                String s = tokens.nextToken();

                int j = s.indexOf('=');
                if (j > -1) {
                    args.setProperty(URLDecoder.decode(s.substring(0, j), "UTF-8"), URLDecoder.decode(s.substring(j + 1), "UTF-8"));
                } else {
                    // With no '=', j is -1, so substring(0) is the whole token: a flag like withid
                    // is stored with itself as both key and value.
                    args.setProperty(URLDecoder.decode(s, "UTF-8"), URLDecoder.decode(s.substring(j + 1), "UTF-8"));
                }
            }
        }
        return href;
    }

    private Document getDocument(Properties args, int idd, int idv) throws Exception {
        // Properties.contains checks values rather than keys, so it matches the bare flags that
        // analyzeHref stores with themselves as values.
        if (args.contains("getName")) {
            String sLocale = args.getProperty("locale");
            String sName;
            if (sLocale != null) {
                sName = this.provider.getDocumentNameTranslated(idd, StringHelper.parseLocale(sLocale));
            } else {
                sName = this.provider.getDocumentName(idd);
            }

            // The name element is returned even when no name is found, just empty.
            Element element = new Element("name");

            if (sName != null) {
                element.setText(sName);
            }
            return new Document(element);
        } else {
            Document doc;
            // noContent gives a document whose empty root is named by the document type, with no
            // content loaded.
            if (args.contains("noContent")) {
                String sType = this.provider.getDocumentType(idd);
                if (sType == null) {
                    return null;
                }
                doc = new Document(new Element(sType));
            }

            // load the correct version of the document
            else if (idv > -1) {
                doc = this.provider.getDocument(idd, idv);
            }
            // just load the document itself
            else {
                doc = this.provider.getDocument(idd);
            }

            if (doc == null) {
                return null;
            }

            // A swingForm document can be replaced by the stylesheet SwingForm builds, using
            // rootName and baseMode from the query.
            if ("swingForm".equals(doc.getRootElement().getName()) && args.contains("swingForm2XSL")) {
                String rootName = args.getProperty("rootName");
                String baseMode = args.getProperty("baseMode");
                if (rootName == null) {
                    doc = new SwingForm(doc).getStyleSheet(false, baseMode);
                } else {
                    doc = new SwingForm(doc).getStyleSheet(rootName, baseMode);
                }

            }

            // The flags below decorate the root of whichever document was chosen above, including
            // a stub or a converted stylesheet.
            if (args.contains("withid")) {
                doc.getRootElement().setAttribute("id", String.valueOf(idd));
            }

            if (args.contains("withalias")) {
                String alias = this.provider.getAliasForDocument(idd);
                if (alias != null) {
                    doc.getRootElement().setAttribute("alias", alias);
                }
            }

            if (args.contains("withname")) {
                String sLocale = args.getProperty("locale");
                String sName;
                if (sLocale != null) {
                    sName = this.provider.getDocumentNameTranslated(idd, StringHelper.parseLocale(sLocale));
                } else {
                    sName = this.provider.getDocumentName(idd);
                }

                if (sName != null) {
                    doc.getRootElement().setAttribute("name", sName);
                }
            }

            if (args.contains("withMainCategory")) {
                int mainCat = this.provider.getMainCategory(idd);

                // A main category below 0 adds no attribute.
                if (mainCat > -1) {
                    doc.getRootElement().setAttribute("mainIdc", String.valueOf(mainCat));
                }
            }
            return doc;
        }
    }

    public int getIddFromHref(String href, String base) {
        return getIddAndIdvFromHref(this.provider, href, base)[0];
    }

    public static int getIddFromHref(DocumentProvider dp, String href, String base) {
        return getIddAndIdvFromHref(dp, href, base)[0];
    }

    /**
     * Returns {document id, version}, or {0, -1} when neither href nor base uses atoms:. With an
     * atoms: base, a bare href such as 42 or home is taken as it is.
     */
    private static int[] getIddAndIdvFromHref(DocumentProvider dp, String href, String base) {
        if (href.startsWith("atoms:")) {
            href = href.substring(6);
        } else if (base != null && base.startsWith("atoms:")) {
            // do nothing...
        } else {
            return new int[] { 0, -1 };
        }

        int i = href.indexOf('?');
        if (i > -1) {
            href = href.substring(0, i);
        }

        int idv = -1;
        int j = href.indexOf(':');
        if (j > -1) {
            // Text after the first colon is the version, so 42:3 yields idd 42 and idv 3.
            idv = Integer.parseInt(href.substring(j + 1));
            href = href.substring(0, j);
        }
        int idd = StringHelper.parseInt(href, 0);
        // When the numeric parse gives 0 or less, the text is tried as an alias; a failing lookup
        // is printed and the id stays as parsed.
        if (idd <= 0){
        	// is it an alias?
        	try{
              idd = dp.getDocumentForAlias(href);
        	} catch(Exception e){
        	       e.printStackTrace();
        	}
        }

        return new int[] { idd, idv };

    }

}
