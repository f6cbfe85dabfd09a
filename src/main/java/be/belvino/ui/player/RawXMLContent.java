/*
 * Shows an XML element as highlighted source text and writes the edited text back into a JDOM
 * element. The DTD that drives highlighting comes from a URL resolved against params.host, else a
 * DTD name, else the loaded element's name when neither is set. loadDTD and loadXML share the dtd
 * field and the dtdFromName and dtdFromElement flags recording where it came from. loadXML works
 * on a clone: it strips xml:lang and atoms:valid, aligns namespace and name with the DTD root, and
 * fills a bare element from the DTD. saveXML replaces the target's children, attributes and extra
 * namespaces with those of the edited root, keeping those two attributes.
 */
package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.util.swing.editor.xml.dtd.DTDAttribute;
import be.belvino.util.swing.editor.xml.dtd.DTDElement;
import be.belvino.xml.edit.XMLEditor;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class RawXMLContent extends JPanel implements XMLContent, SwingItem.LargeText, ComponentWithParams {
  private Params params;
  private final HighlightTextPane sourceEditor;
  private final XmlHighlighter highlighter;
  private String dtdName;
  private String dtdURL;
  private DTD dtd;
  private boolean noNamespace;
  /**
   * True when the DTD was looked up from the element name, which lets each later loadXML look it
   * up again.
   */
  private boolean dtdFromElement = false;
  private boolean dtdFromName = false;

  /**
   * One shared Dimension; setPreferredHeight changes its height and sets it again as the preferred
   * size.
   */
  private final Dimension defaultSize = new Dimension(320, 160);

  public RawXMLContent() {
    super(new BorderLayout());
    highlighter = new XmlHighlighter();
    sourceEditor = new HighlightTextPane(highlighter);

    JScrollPane scrollPane = new JScrollPane(sourceEditor, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.addMouseWheelListener(TransferScrollEvent.get());
    add(scrollPane, BorderLayout.CENTER);
    setPreferredSize(defaultSize);
  }

  @Override
  public void setParams(Params params) {
    this.params = params;
    // URL lookup needs params.host, so a URL set before params only resolves now.
    loadDTD();
  }

  public String getDtdName() {
    return dtdName;
  }

  public void setDtdName(String dtdName) {
    this.dtdName = StringHelper.getStringOrNull(dtdName);
    // A configured URL wins, so a name change triggers loading only when no URL is set.
    if (this.dtdName != null && this.dtdURL == null) {
      loadDTD();
    }
  }

  public String getDtdURL() {
    return dtdURL;
  }

  public void setDtdURL(String dtdURL) {
    this.dtdURL = StringHelper.getStringOrNull(dtdURL);
    if (this.dtdURL != null) {
      loadDTD();
    }
  }

  private synchronized void loadDTD() {
    // Does nothing once a DTD is set, except that a URL DTD replaces one loaded by name; other
    // later name or URL changes don't replace it.
    if (dtd == null || (dtdFromName && params != null && dtdURL != null)) {
      dtdFromName = false;
      if (params != null && dtdURL != null) {
        try {
          // Resolves dtdURL against params.host; MalformedURLException is an IOException, so a bad
          // URL lands in the catch.
          dtd = DTD.get(new URL(params.host, dtdURL));
        }
        catch (IOException e) {
          dtd = null;
          e.printStackTrace();
        }
      }
      else if (dtdName != null) {
        try {
          // May run with params still null when setDtdName comes before setParams.
          dtd = XMLEditor.getDTDFor(params, dtdName);
          dtdFromName = true;
        }
        catch (IOException e) {
          dtd = null;
          e.printStackTrace();
        }
      }
      // On failure the highlighter keeps whatever DTD it already had.
      if (dtd != null) {
        highlighter.setDTD(dtd);
      }
    }
  }

  public boolean isEditable() {
    return sourceEditor.isEditable();
  }

  public void setEditable(boolean editable) {
    sourceEditor.setEditable(editable);
  }

  public boolean isNoNamespace() {
    return noNamespace;
  }

  public void setNoNamespace(boolean noNamespace) {
    this.noNamespace = noNamespace;
  }

  public int getPreferredHeight() {
    return defaultSize.height;
  }

  public void setPreferredHeight(int height) {
    defaultSize.height = height;
    setPreferredSize(defaultSize);
  }

  // implements XMLContent
  @Override
  public void loadXML(Element content) {
    // Cloned so the caller's element keeps its attributes and a Document can own the copy below.
    content = (Element) content.clone();
    // remove xml:lang and atoms:valid attributes
    for (Iterator<Attribute> iAtt = content.getAttributes().iterator(); iAtt.hasNext(); ) {
      Attribute att = iAtt.next();
      if ((att.getNamespace().equals(Namespace.XML_NAMESPACE) && "lang".equals(att.getName())) ||
          (att.getNamespace().equals(ATomsNamespaceHelper.NAMESPACE) && "valid".equals(att.getName()))) {
        iAtt.remove();
      }
    }

    // Only when no name or URL is configured, so an explicit DTD is never replaced here.
    if ((dtd == null || dtdFromElement) && dtdName == null && dtdURL == null) {
      try {
        dtd = XMLEditor.getDTDFor(params, content.getName());
      }
      catch (IOException e) {
        dtd = null;
        e.printStackTrace();
      }
      if (dtd != null) {
        dtdFromElement = true;
        highlighter.setDTD(dtd);
      }
    }

    if (dtd != null) {
      DTDElement root = dtd.get(dtd.getRoot());
      // -1 without a prefix, so substring(pf + 1) below yields the whole name; for "doc:article",
      // pf is 3, prefix "doc" and the attribute looked up is "xmlns:doc".
      int pf = root.name.indexOf(':');
      String prefix, uri;
      DTDAttribute att;

      if (!noNamespace) {
        // fix namespace
        if (pf > 0) {
          prefix = root.name.substring(0, pf);
          att = root.attribute("xmlns:" + prefix);
        }
        else {
          prefix = "";
          att = root.attribute("xmlns");
        }
        uri = content.getNamespaceURI();
        // A namespace is taken from the DTD only when the element has none and the DTD declares
        // the matching xmlns attribute.
        if (uri.length() == 0 && att != null) {
          // 3: attribute with a fixed value
          if (att.getRequired() == 3) {
            uri = att.getDefault();
          }
          else {
            uri = content.getNamespaceURI();
          }
        }
        // The namespace is replaced only when prefix or URI differ from the element's.
        if (!prefix.equals(content.getNamespacePrefix()) || !uri.equals(content.getNamespaceURI())) {
          content.setNamespace(Namespace.getNamespace(prefix, uri));
        }
      }

      // fix qualifiedname
      String qn = content.getQualifiedName();
      // An element unknown to the DTD is renamed to the root's local name, such as "foo" becoming
      // "article" for root "doc:article".
      if (dtd.get(qn) == null) {
        content.setName(root.name.substring(pf + 1));
      }

      // create empty content
      if (content.getContent().isEmpty() && content.getAttributes().isEmpty()) {
        try {
          JDomHelper.moveContent(JDomHelper.clean(new SAXBuilder().build(new StringReader(dtd.create(content.getName(), "")))).getRootElement(), content, true);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    Document d;
    try {
      d = new Document(content);
      highlighter.setDocument(d);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void saveXML(Element content) {
    saveXML(content, true);
  }

  @Override
  public void saveXML(Element content, boolean clean) {
    try {
      // Cloned so cleaning and moving leave the highlighter's document intact.
      Element data = (Element) highlighter.getDocument().getRootElement().clone();
      JDomHelper.clean(data);
      content.getContent().clear();

      // remove all attributes except xml:lang and atoms:valid
      for (Iterator<Attribute> iAtt = content.getAttributes().iterator(); iAtt.hasNext(); ) {
        Attribute att = iAtt.next();
        if ((att.getNamespace().equals(Namespace.XML_NAMESPACE) && "lang".equals(att.getName())) ||
            (att.getNamespace().equals(ATomsNamespaceHelper.NAMESPACE) && "valid".equals(att.getName()))) {
          continue;
        }
        iAtt.remove();
      }
      // remove additional namespaces except the xml and atoms ones
      List<Namespace> lns = content.getAdditionalNamespaces();
      Namespace ns;
      // Iterates over an array copy because removing declarations changes the live list.
      for (Namespace namespace : lns.toArray(new Namespace[lns.size()])) {
        ns = namespace;
        if (!ns.equals(Namespace.XML_NAMESPACE) && !ns.equals(ATomsNamespaceHelper.NAMESPACE)) {
          content.removeNamespaceDeclaration(ns);
        }
      }
      // set uri
      content.setNamespace(data.getNamespace());
      // move content
      JDomHelper.moveContent(data, content);
      // reset attributes
      for (Iterator<Attribute> iAtt = data.getAttributes().iterator(); iAtt.hasNext(); ) {
        Attribute att = iAtt.next();
        if ((att.getNamespace().equals(Namespace.XML_NAMESPACE) && "lang".equals(att.getName())) ||
            (att.getNamespace().equals(ATomsNamespaceHelper.NAMESPACE) && "valid".equals(att.getName()))) {
          continue;
        }
        iAtt.remove();
        content.setAttribute(att.detach());
      }
    }
    catch (Exception e) {
      // With clean set the failure is rethrown wrapped; otherwise it is printed and the target
      // keeps whatever earlier steps changed.
      if (clean) {
        throw new RuntimeException(e);
      }
      System.err.println(e);
    }
  }
}
