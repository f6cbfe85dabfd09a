/*
 * Sends an XML document to a remote service for checking, and fetches new documents from it. check
 * stamps the caller's ids and locale onto the root as atoms_ attributes and POSTs the serialized
 * document. It then reads a message from the reply, may replace the document's root with one the
 * reply carries, and strips the atoms_ attributes again. create fetches and parses a document from
 * a URL extended with IDU, IDF and TYPE query parameters.
 */
package be.belvino.util.net;

import be.belvino.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public final class RemoteValidation {

    public static String check(String idu, String idc, String idd, String idf, Document doc, URL url) throws Exception  {
        return check(idu, idc, idd, idf, doc, url, null);
    }

    public static String check(String idu, String idc, String idd, String idf, Document doc, URL url, Locale locale) throws Exception  {
        String message;

        // A null argument is simply not stamped.
        if (idu != null) doc.getRootElement().setAttribute("atoms_idu", idu);
        if (idc != null) doc.getRootElement().setAttribute("atoms_idc", idc);
        if (idd != null) doc.getRootElement().setAttribute("atoms_idd", idd);
        if (idf != null) doc.getRootElement().setAttribute("atoms_idf", idf);
        if (locale != null) doc.getRootElement().setAttribute("atoms_locale", StringHelper.localeToString(locale));

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        XMLOutputter xml = new XMLOutputter();
        // The body is serialized up front so its exact byte count can go in Content-Length.
        xml.output(doc, baos);
        
        HttpURLConnection connection  = (HttpURLConnection) url.openConnection();
        // 30 seconds for both connecting and reading.
        URLConnectionHelper.setTimeOut(connection, 30000);
        OutputStream out = null;
        InputStream in = null;
        Document result;
        try {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Content-Encoding", xml.getFormat().getEncoding());
            connection.setRequestProperty("Content-Length", String.valueOf(baos.size()));
            if (locale != null) {
                connection.setRequestProperty("Accept-Language", StringHelper.localeToString(locale));
            }
            connection.connect();
            out = connection.getOutputStream();

            baos.writeTo(out);
            out.flush();
            
            in = connection.getInputStream();
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities of the response
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            result = builder.build(connection.getInputStream());
        }
        finally {
            if (out!=null) out.close();
            if (in!=null)  in.close();
        }
        Element el = result.getRootElement().getChild("message");
        // The returned message is the text of the reply's "message" child, or null when the reply
        // has none.
        message = (el==null) ? null : el.getText();
        el = result.getRootElement().getChild("document");
        // When the reply carries a "document" element, its first child replaces the caller's root;
        // detach removes it from the reply tree so it can become the root of doc.
        if (el != null){
            el = (Element)el.getChildren().get(0);
            el.detach();
            doc.setRootElement(el);
        }
        // Removed from whatever root doc has now, so a replaced root loses them too; this is
        // reached only when the exchange succeeded, otherwise the stamped attributes stay on the
        // caller's document.
        doc.getRootElement().removeAttribute("atoms_idu");
        doc.getRootElement().removeAttribute("atoms_idc");
        doc.getRootElement().removeAttribute("atoms_idd");
        doc.getRootElement().removeAttribute("atoms_idf");
        doc.getRootElement().removeAttribute("atoms_locale");

        return message;
    }

    public static Document create(String idu, String idf, String type, URL url) throws Exception {
        // Percent escapes already in the URL are kept as they are, and the new URL is built from
        // that text.
        String sURL = url.toExternalForm();

        StringBuffer _url = new StringBuffer(sURL.length()+32).append(sURL);
        if (_url.indexOf("?")<0)
            _url.append('?');
        else
            _url.append('&');
        // String.valueOf turns a null argument into the text "null" before encoding.
        _url.append("IDU=").append(URLEncoder.encode(String.valueOf(idu), "UTF-8"));
        _url.append("&IDF=").append(URLEncoder.encode(String.valueOf(idf), "UTF-8"));
        _url.append("&TYPE=").append(URLEncoder.encode(String.valueOf(type), "UTF-8"));
        
        url = new URL(_url.toString());
        SAXBuilder sb = new SAXBuilder();
        // do not resolve external entities of the response
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return sb.build(url);
    }
}
