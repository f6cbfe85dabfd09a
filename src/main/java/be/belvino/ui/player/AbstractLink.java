/*
 * Base for Swing link editors that load and save a link as a JDOM element, with two fixed adapters
 * between that form and a namespaced form. loadATomsNamespace rebuilds a namespaced element into
 * the plain form passed to the subclass's load, after handing it the params. saveATomsNamespace
 * lets the subclass save into a fresh element. It then rewrites the caller's element in place,
 * with namespaced attributes and a body chosen by link type. Change listeners are kept in a lazily
 * created list that subclasses notify through changed().
 */
package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.LayoutManager;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

public abstract class AbstractLink extends JPanel implements SwingItem.LargeText {
  /**
   * List of changeListeners
   */
  private List<ChangeListener> listeners;

  public AbstractLink(final LayoutManager layout) {
    super(layout);
  }

  /**
   * Loads the xml structure in this link tree
   *
   * @param params  the current instance parameters
   * @param content the xml tree to load
   */
  public abstract void load(Params params, Element content);

  /**
   * Sets the new params
   *
   * @param params the params
   */
  public abstract void setParams(Params params);

  /**
   * Saves and returns the xml structure from this link tree
   *
   * @param content This is a callback element that save() should modify and return
   *
   * @return the link as an xml tree
   */
  public abstract Element save(Element content);

  /**
   * Copy the CatalogueMedia content the element e in Anylink format
   *
   * @param original the original element
   * @param e        the copy element
   */
  public abstract void copyContent(Element original, Element e);


  public abstract boolean isFilled();


  public abstract boolean isEditable();


  public abstract void setEditable(final boolean editable);




  public abstract boolean isEnabled();


  public abstract void setEnabled(final boolean enabled);


  /**
   * Null is rejected with NullPointerException; the same listener may be added twice and is then
   * notified twice.
   */
  public void addChangeListener(ChangeListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    if (listeners == null) {
      listeners = new LinkedList<ChangeListener>();
    }
    listeners.add(listener);
  }


  public void removeChangeListener(ChangeListener listener) {
    // Unlike add, null and removal before any add are ignored; for a listener added twice, only
    // the first match is removed.
    if (listener == null || listeners == null) {
      return;
    }
    listeners.remove(listener);
  }

  protected void changed() {
    if (listeners != null) {
      // One event with this link as source is shared by all listeners, called in the order they
      // were added.
      ChangeEvent e = new ChangeEvent(this);
      for (ChangeListener listener : listeners) {
        listener.stateChanged(e);
      }
    }
  }


  public final void loadATomsNamespace(Params params, Element content) {
    // A new element with the same name and namespace is filled, so the caller's element is only
    // read.
    final Element c = new Element(
        content.getName(),
        content.getNamespace()
    );
    // setParams runs before load, so the subclass already has the params while loading.
    setParams(params);
    JDomHelper.setAttribute(c, "name", content.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE));
    final String linktype = content.getAttributeValue("linktype", ATomsNamespaceHelper.NAMESPACE);
    JDomHelper.setAttribute(c, "link_type", linktype);
    JDomHelper.setAttribute(c, "type", content.getAttributeValue("doctype", ATomsNamespaceHelper.NAMESPACE));
    JDomHelper.setAttribute(c, "href", content.getAttributeValue("href", ATomsNamespaceHelper.NAMESPACE));
    // MediaCategoryLink carries its category id in idcmm; every other link type, a missing one
    // included, uses idc.
    if ("MediaCategoryLink".equals(linktype)) {
      JDomHelper.setAttribute(c, "idcmm", ATomsNamespaceHelper.NAMESPACE, content.getAttributeValue("idcmm", ATomsNamespaceHelper.NAMESPACE));
    } else {
      JDomHelper.setAttribute(c, "idc", ATomsNamespaceHelper.NAMESPACE, content.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE));
    }
    JDomHelper.setAttribute(c, "idd", ATomsNamespaceHelper.NAMESPACE, content.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE));
    // Only the first sub child is copied, as a clone, so the source tree keeps its own.
    final Element sub = content.getChild("sub");
    if (sub != null) {
      c.addContent((Element) sub.clone());
    }
    load(params, c);
  }

  public final Element saveATomsNamespace(Element c) {
    final Element n = new Element(c.getName(), c.getNamespace());
    // The subclass writes its state into n, not into c; c is then stripped and rebuilt from n.
    save(n);
    // removeAttribute with a plain name drops only attributes without a namespace; namespaced
    // attributes on c are left for the setAttribute calls below.
    c.removeAttribute("id");
    c.removeAttribute("idc");
    c.removeAttribute("atoms_idd");
    c.removeAttribute("atoms_idc");
    c.removeAttribute("link_type");
    c.removeAttribute("linkname");
    c.removeAttribute("type");
    c.removeAttribute("href");
    c.removeContent();
    String linktype = n.getAttributeValue("link_type");
    // Without a link_type, the simple class name is used; for example
    // "be.belvino.ui.player.SubLink" gives "SubLink". AnyLink maps to null.
    if (null == linktype) {
      final String classname = getClass().getName();
      linktype = classname.substring(classname.lastIndexOf('.') + 1);
      if (linktype.equals("AnyLink")) {
        linktype = null;
      }
    }
    JDomHelper.setAttribute(c, "linkname", ATomsNamespaceHelper.NAMESPACE, n.getAttributeValue("name"));
    JDomHelper.setAttribute(c, "linktype", ATomsNamespaceHelper.NAMESPACE, linktype);
    JDomHelper.setAttribute(c, "doctype", ATomsNamespaceHelper.NAMESPACE, n.getAttributeValue("type"));
    JDomHelper.setAttribute(c, "href", ATomsNamespaceHelper.NAMESPACE, n.getAttributeValue("href"));
    String idc;
    if ("MediaCategoryLink".equals(linktype)) {
      idc = n.getAttributeValue("idcmm", ATomsNamespaceHelper.NAMESPACE);
      JDomHelper.setAttribute(c, "idcmm", ATomsNamespaceHelper.NAMESPACE, idc);
    } else {
      idc = n.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE);
      JDomHelper.setAttribute(c, "idc", ATomsNamespaceHelper.NAMESPACE, idc);
    }
    final String idd = n.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
    JDomHelper.setAttribute(c, "idd", ATomsNamespaceHelper.NAMESPACE, idd);
    // For Link the namespaced idc is written again from n's plain idc attribute, replacing the
    // value set above, and the document id becomes the body text.
    if ("Link".equals(linktype)) {
      JDomHelper.setAttribute(c, "idc", ATomsNamespaceHelper.NAMESPACE, n.getAttributeValue("idc"));
      c.setText(idd);
    } else if ("CategoryLink".equals(linktype)) {
      c.setText(idc);
    } else if ("MediaCategoryLink".equals(linktype)) {
      c.setText(idc);
    } else if ("SubLink".equals(linktype)) {
      // For SubLink the first sub child of the saved element is rebuilt with only its idd, name
      // and type; without one, c has no content.
      final Element sub = n.getChild("sub");
      if (sub != null) {
        Element e = new Element("sub");
        JDomHelper.setAttribute(e, "idd", ATomsNamespaceHelper.NAMESPACE, sub.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE));
        JDomHelper.setAttribute(e, "name", sub.getAttributeValue("name"));
        JDomHelper.setAttribute(e, "type", sub.getAttributeValue("type"));
        c.addContent(e);
      }
    }
    return c;
  }
}
