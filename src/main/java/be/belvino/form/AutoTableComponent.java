/*
 * A repeating form table. Column components are built from the model's "component" children, and
 * each child element named by RowName becomes one row. Rows are rendered as an HTML table with a
 * label header, or as an ol, ul or dl list chosen by HtmlDisplay, with ListDisplay choosing how
 * inline columns are separated. Row verification reuses the base component check on each row
 * element.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.Text;

class AutoTableComponent extends Component {
	/**
	 * ListDisplay 0 separates columns with a space and 1 with a br element; any other value adds
	 * no separator.
	 */
	private static final int SPACE_DISPLAY = 0;
	private static final int LINE_DISPLAY = 1;

	private final Component[] columns;
	private final String[] labels;
	private final String rowname;
	private final String listtype;
	private final int listdisplay;
	private final boolean containsblock;

	AutoTableComponent(RootComponent rc, Element model) {
		super(rc, model);
		// Columns and labels are filled in the same order, so labels[i] heads columns[i]. cb
		// becomes true if any column renders as a block.
		List cs = new ArrayList();
		List ls = new ArrayList();
		boolean cb = false;
		if (null != this.model) {
			Iterator i = this.model.getChildren().iterator();
			while (i.hasNext()) {
				Element child = (Element) i.next();
				if ("component".equals(child.getName())) {
					Component c;
					cs.add(c = rc.buildComponent(child));
					cb |= c.isBlockComponent();
					ls.add(StringHelper.getStringNotNull(child.getAttributeValue("label")));
				}
			}
		}
		columns = (Component[]) cs.toArray(new Component[cs.size()]);
		labels = (String[]) ls.toArray(new String[ls.size()]);
		this.rowname = getProperty("RowName");
		containsblock = cb;
		String p = getProperty("HtmlDisplay");
		// Any other HtmlDisplay value, including a missing one, gives a table.
		if ("ol".equals(p) || "ul".equals(p) || "dl".equals(p)) {
			listtype = p;
		} else {
			listtype = "table";
		}
		listdisplay = StringHelper.parseInt(getProperty("ListDisplay"), SPACE_DISPLAY);
	}

	/**
	 * When usename is set, a column without a Name contributes its own sub-components instead of
	 * itself.
	 */
	protected void getSubComponents(Collection<Component> c, boolean usename) {
		for (int i = 0; i < columns.length; ++i) {
			if (usename && null == columns[i].getProperty("Name")) {
				columns[i].getSubComponents(c, usename);
			} else {
				c.add(columns[i]);
			}
		}
	}

	protected boolean isBlockComponent() {
		// The component counts as a block only when it has an XPath, a row name and at least one
		// column.
		return getElementXPath() != null && rowname != null && columns.length > 0;
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		// Without a row name there are no rows to check, so verification passes.
		if (null == rowname) {
			return true;
		}
		boolean r = true;
		Iterator i = content.getChildren(rowname).iterator();
		while (i.hasNext()) {
			r &= super.verifyDocument((Element) i.next(), errors, locale);
			if (null == errors && !r) {
				return false;
			}
		}
		return r;
	}

	Collection<Element> toStylesheet(FormElement.StyleSheet ss) {
		String select = getElementXPath();
		if (null == select || rowname == null) {
			return getErrorMessage("AutoTable must be named");
		}

		if (columns.length == 0) {
			return getErrorMessage("No columns in AutoTable");
		}

		Element r = new Element(listtype).setAttribute("class", "AutoTable");
		Element parent = null;
		// The for-each repeats once per row element under select; parent then moves down to the
		// per-row container.
		r.addContent(parent = new Element("for-each", JDomHelper.XSLT_NAMESPACE).setAttribute("select", select + "/"
				+ rowname));
		if ("ol".equals(listtype) || "ul".equals(listtype) || "dl".equals(listtype)) {
			int index = 0;
			if ("dl".equals(listtype)) {
				// In a dl, the first column becomes the term and the rest go into the dd. With
				// three columns, column 0 is in dt and columns 1 and 2 are in dd.
				parent.addContent(new Element("dt").addContent(columns[index++].toStylesheet(ss)));
				parent.addContent(parent = new Element("dd"));
			} else {
				parent.addContent(parent = new Element("li"));
			}
			// Inline columns are gathered into p elements, and a block column closes the open p.
			// For inline, inline, block, inline the result is p(c0 sep c1), c2, p(c3).
			if (containsblock) {
				Element p = new Element("p");
				for (; index < columns.length; ++index) {
					if (columns[index].isBlockComponent()) {
						if (!p.getContent().isEmpty()) {
							parent.addContent(p);
							p = new Element("p");
						}
						parent.addContent(columns[index].toStylesheet(ss));
					} else {
						if (!p.getContent().isEmpty()) {
							switch (listdisplay) {
								case SPACE_DISPLAY:
									p.addContent(new Text(" "));
									break;
								case LINE_DISPLAY:
									p.addContent(new Element("br"));
									break;
							}
						}
						p.addContent(columns[index].toStylesheet(ss));
					}
				}
				if (!p.getContent().isEmpty()) {
					parent.addContent(p);
				}
			} else {
				for (; index < columns.length; ++index) {
					// A separator goes before every column except the first in the container.
					if (!parent.getContent().isEmpty()) {
						switch (listdisplay) {
							case SPACE_DISPLAY:
								parent.addContent(new Text(" "));
								break;
							case LINE_DISPLAY:
								parent.addContent(new Element("br"));
								break;
						}
					}
					parent.addContent(columns[index].toStylesheet(ss));
				}
			}
		} else if ("table".equals(listtype)) {
			// The header row of th labels is inserted at index 0, before the for-each, so it
			// appears once. Each row then yields one tr with a td per column.
			Element header = new Element("tr");
			for (int i = 0; i < labels.length; ++i) {
				header.addContent(new Element("th").setText(labels[i]));
			}
			r.addContent(0, header);

			Element body = null;
			parent.addContent(body = new Element("tr"));
			for (int i = 0; i < columns.length; ++i) {
				body.addContent(new Element("td").addContent(columns[i].toStylesheet(ss)));
			}
		}

		return Collections.singleton(r);
	}
}
