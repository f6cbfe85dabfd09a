/*
 * Puts one XML element on the clipboard. getTransferData compares the requested flavor with the
 * static flavor array by index and produces text, an encoded text stream, a cloned element or
 * pretty-printed XML. Text comes from MailingHelper first. If that throws, the class walks the
 * element tree itself and marks line breaks for later replacement. Losing clipboard ownership does
 * nothing.
 */
package be.belvino.xml.text.clipboard;

import be.belvino.mailing.MailingHelper;
import be.belvino.util.StringHelper;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Clipboard content for one element. It is offered as a string, as a plain-text stream, as a
 * cloned element, and as pretty-printed XML under the HTML flavor.
 */
public class XmlSelection implements Transferable, ClipboardOwner
{
    /**
     * These indices must follow the order of the flavors array, because getTransferData looks
     * flavors up by them.
     */
    private static final int STRING = 0;
    private static final int PLAIN_TEXT = 1;
    private static final int XML =      2;
    private static final int HTML =     3;
    
    
    // Data flavors : XML, HTML
    public static final DataFlavor XML_FLAVOR;
    public static final DataFlavor HTML_FLAVOR;
    
    static
    {
        // Built from a class, so this is a Java object flavor that carries an Element instance
        // rather than text.
        XML_FLAVOR = new DataFlavor(Element.class, "XML");
        HTML_FLAVOR = new DataFlavor("text/html; class=java.lang.String", "HTML");
    }
    
    private static final DataFlavor[] flavors =
    {
        DataFlavor.stringFlavor,
        DataFlavor.getTextPlainUnicodeFlavor(),
        XmlSelection.XML_FLAVOR,
        XmlSelection.HTML_FLAVOR
    };
    
    
    private Element element;
    
    
    /* Constructors ***************************************************/
    
    public XmlSelection(Element element)
    {
        this.element = element;
    }
    
    
    
    /* Transferable ***************************************************/
    
    public DataFlavor[] getTransferDataFlavors()
    {
        // Hands out a copy, so callers cannot reorder the shared array on which the index
        // constants depend.
        return flavors.clone();
    }
    
    
    public boolean isDataFlavorSupported(DataFlavor dataFlavor)
    {
        for (int i=0; i<flavors.length; i++)
            if (dataFlavor.equals(flavors[i]))
                return true;
        
        return false;
    }
    
    
    /**
     * Recursive text walk. Each text node gets a leading space, and after the children of hr, br
     * or p a marker is appended. For example, <p>a</p><p>b</p> yields " a§ b§" before
     * normalization.
     */
    private void getText(Element element, StringBuilder sb)
    {
        for (Object o : element.getContent())
        {
            Content c = (Content)o;
            
            if (c instanceof Text)
            {
                sb.append(' ').append(((Text)c).getText());
            }
            else if (c instanceof Element)
            {
                Element e = (Element)c;
                getText(e, sb);
                
                // Line-breaking elements leave a marker that becomes a newline later
                String s = e.getName();
                if (s.equals("hr") || s.equals("br") || s.equals("p"))
                    sb.append('\u00a7');
            }
        }
    }
    
    
    /**
     * Prefers the HTML-to-text conversion. Only if it throws is the stack trace printed and the
     * local walk used instead.
     */
    private String getText()
    {
        try
        {
            return MailingHelper.htmlToText(element);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        
        StringBuilder sb = new StringBuilder(256);
        getText(element, sb);
        StringHelper.normalizeSpaces(sb);
        
        // Trimming happens before the markers become newlines, so a line break at either end of
        // the text survives the trim.
        return sb.toString().trim().replace('\u00a7', '\n');
    }
    
    
    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException
    {
        if (dataFlavor.equals(flavors[STRING]))
            return getText();
        
        // The stream is encoded in the charset named by the platform's Unicode plain-text flavor,
        // so readers decode it with that same parameter.
        if (dataFlavor.equals(flavors[PLAIN_TEXT]))
            return new ByteArrayInputStream(getText().getBytes(flavors[PLAIN_TEXT].getParameter("charset")));
                        
        // A clone is returned, so the receiver can change or attach the element without affecting
        // the one held here.
        if (dataFlavor.equals(flavors[XML]))
            return element.clone();
        
        if (dataFlavor.equals(flavors[HTML]))
            return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
        
        // Reached for any flavor not matched above, which keeps this consistent with
        // isDataFlavorSupported.
        throw new UnsupportedFlavorException(dataFlavor);
    }

    
    public void lostOwnership(Clipboard clipboard, Transferable transferable)
    {
        /* Do nothing */
    }
}
