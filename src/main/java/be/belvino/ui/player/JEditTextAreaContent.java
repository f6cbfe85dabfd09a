package be.belvino.ui.player;

import be.belvino.util.JDomHelper;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.TextAreaDefaults;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.XSLTokenMarker;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Color;
import java.awt.Dimension;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.border.LineBorder;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JEditTextAreaContent extends JEditTextArea implements XMLContent,SwingItem.LargeText
{
	private SAXBuilder builder;
	private XMLOutputter outputter;

	public JEditTextAreaContent() {
		super(true);
		setBorder(new LineBorder(Color.black));
		builder = new SAXBuilder();
		outputter = new XMLOutputter(Format.getPrettyFormat());
		
		setPreferredHeight(200);
		setTransferScrollToParent(true);
	}

    public JEditTextAreaContent(TextAreaDefaults defaults)
    {
    	super(defaults);
    	builder = new SAXBuilder();
    	outputter = new XMLOutputter(Format.getPrettyFormat());
    }

    /**
     * Returns the class of the currently installed
     * token marker. The property is called
     * <tt>tokenMarkerByClass</tt> since we use the class of the
     * token marker as the serialized persistent form instead of the
     * instance itself.
     */
    public String getTokenMarkerByClass() {
    	// An empty string stands for no token marker, as the setter accepts.
    	if (getTokenMarker()==null) return "";
    	return getTokenMarker().getClass().getName();
    }
	    
	/**
	 * Installs the given class as the <tt>TokenMarker</tt> for
	 * this text component.
	 * 
	 * @param cls fully qualified class name; <tt>null</tt> or empty removes the token marker
	 * @throws ClassNotFoundException if class cannot be found
	 */
	public final void setTokenMarkerByClass(final String cls) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (cls==null || cls.length()==0) {
			setTokenMarker(null);
		} else {
			// The class needs a public no-argument constructor and must be a TokenMarker, or a
			// ClassCastException is thrown.
			setTokenMarker((TokenMarker)java.lang.Class.forName(cls).newInstance());
		}
	}
	
	
	/** For external editing, the preferred height. */
	public int getPreferredHeight() {
		return getPreferredSize().height;
	}
	
	/** For external editing, the preferred height. */
	public void setPreferredHeight(int h) {
		// This also fixes the current preferred width.
		Dimension d = getPreferredSize();
		d.height = h;
		setPreferredSize(d);
	}

	public void loadXML(Element data) {
		// With an XML or XSL marker, markup is edited; with any other marker, only the text
		// content is.
		if (getTokenMarker() instanceof XMLTokenMarker || getTokenMarker() instanceof XSLTokenMarker) {
			setText(outputter.outputString(data.getContent()));
		} else {
			setText(JDomHelper.getAllTexts(data));
		}
		setCaretPosition(0);
	}

	public void saveXML(Element target) {
		if (getTokenMarker() instanceof XMLTokenMarker || getTokenMarker() instanceof XSLTokenMarker) {
			try {
				// Wrapping in <e> lets several top-level nodes or bare text parse as one document.
				Document doc = builder.build(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e>"+getText()+"</e>"));
				target.getContent().clear();
				target.removeAttribute("space", Namespace.XML_NAMESPACE);
				Iterator<?> i = doc.getRootElement().getContent().iterator();
				while (i.hasNext()) {
					Content c = (Content)i.next();
					// Removing through the iterator before adding to target keeps the iteration
					// valid.
					i.remove();
					target.addContent(c.detach());
				}
			} catch (Exception ex) {
				// The target is cleared only after parsing, so a parse error leaves it unchanged.
				throw new RuntimeException("XML invalide:\n"+ex,ex);
			}
		} else {
			
			target.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
			target.setText(getText());
		}
	}

	public void saveXML(Element target, boolean pedantic) {
		// pedantic has no effect; invalid XML is always thrown.
		saveXML(target);
	}
}
