/*
 * An immutable link value read from and written back to a JDOM element, whose namespaced
 * 'linktype' attribute selects one of the Type values. The public constructor reads a top-level
 * element. The package constructor with embedded=true reads the 'sub' child of a SubLink and
 * always yields a DOCUMENT. save writes the fields back, so the result can be read again with the
 * constructor. Ids that are absent are -1 and strings that are absent are null, and isFilled
 * checks which fields each type needs.
 */
package be.belvino.modules;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import org.jdom.Element;

/**
 * A Link is a reference to a document/category.
 *
 * Link types: document, category, subreference. Where there is a name, it's saved using the 'linkname' attribute, where there is a type, it is saved using the 'doctype' attribute.
 * The linktype is an attribute with the value 'Link', 'CategoryLink' and 'SubLink' respectively. The text content is the document id or the category id depending on the type. A
 * 'SubLink' contains an element 'sub' containing the LINK to the subdocument.
 *
 */
public final class Link {
	/**
	 * Shared empty link with type NONE, both ids -1 and every reference field null, so isFilled
	 * returns false for it.
	 */
	public static final Link NONE = new Link();
	
	public enum Type {
		NONE, CATEGORY, DOCUMENT, EXTERNAL, SUB, MM_CATEGORY
	}

	private final Type type;
	/**
	 * Document id, or -1 when absent; save writes it only when it is >= 0.
	 */
	private final int idd;
	/**
	 * Category id for CATEGORY and for MM_CATEGORY, read from 'idc' or 'idcmm' respectively; -1
	 * when absent.
	 */
	private final int idc;
	private final String name;
	private final String href;
	private final String dtype;
	private final Link sub;

	/** Constructs a new <code>Link</code> based upon its XML serialisation. */
	public Link(Element element) {
		this(element, false);
	}

	private Link() {
		type = Type.NONE;
		idc = -1;
		idd = -1;
		dtype = null;
		href = null;
		name = null;
		sub = null;
	}

	/**
	 * When embedded is true, linktype is ignored and name and type come from plain, un-namespaced
	 * attributes, the same attributes save writes on the 'sub' child.
	 */
	Link(Element element, boolean embedded) {
		final String linkType = element.getAttributeValue("linktype", ATomsNamespaceHelper.NAMESPACE);

		if (embedded || "Link".equals(linkType)) {
			// An element embedded in a sub link ('sub' child) always refers to a document.
			type = Type.DOCUMENT;
			// -1 is the fallback handed to parseInt, the value that save, getInt and isFilled
			// treat as "no id" through their >= 0 checks.
			idd = StringHelper.parseInt(element.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE), -1);
			idc = StringHelper.parseInt(element.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE), -1);

			// Embedded elements use the plain 'name' and 'type' attributes.
			if (embedded) {
				name = element.getAttributeValue("name");
				this.dtype = element.getAttributeValue("type");
			} else {
				name = element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);
				this.dtype = element.getAttributeValue("doctype", ATomsNamespaceHelper.NAMESPACE);
			}

			href = null;
			sub = null;
		} else {
			if ("CategoryLink".equals(linkType)) {
				type = Type.CATEGORY;
				idc = StringHelper.parseInt(element.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE), -1);
				name = element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);
				idd = -1;
				this.dtype = null;
				href = null;
				sub = null;
			} else if ("MediaCategoryLink".equals(linkType)) {
				type = Type.MM_CATEGORY;
				// A media category keeps its id in idc, but the attribute is 'idcmm'; save writes
				// it back to 'idcmm' for this type.
				idc = StringHelper.parseInt(element.getAttributeValue("idcmm", ATomsNamespaceHelper.NAMESPACE), -1);
				name = element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);
				idd = -1;
				this.dtype = null;
				href = null;
				sub = null;
			} else if ("ExternalLink".equals(linkType)) {
				type = Type.EXTERNAL;
				href = element.getAttributeValue("href", ATomsNamespaceHelper.NAMESPACE);
				name = element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);

				idd = -1;
				idc = -1;
				this.dtype = null;
				sub = null;
			} else if ("SubLink".equals(linkType)) {
				type = Type.SUB;
				idd = StringHelper.parseInt(element.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE), -1);
				name = element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);
				this.dtype = element.getAttributeValue("doctype", ATomsNamespaceHelper.NAMESPACE);

				href = null;
				idc = -1;

				// getChild without a namespace looks up a 'sub' child in no namespace, which
				// matches the Element that save creates; without that child, sub stays null and
				// isFilled is false.
				Element subElement = element.getChild("sub");
				if (subElement != null) {
					sub = new Link(subElement, true);
				} else {
					sub = null;
				}
			} else {
				// An unknown or missing linktype gives a link with the same fields as NONE but a
				// separate instance, so test getLinkType rather than comparing with NONE.
				type = Type.NONE;
				idc = -1;
				idd = -1;
				this.dtype = null;
				href = null;
				name = null;
				sub = null;
			}
		}
	}

	public Type getLinkType() {
		return type;
	}

	public int getDocument() {
		return idd;
	}

	public String getDocumentType() {
		return dtype;
	}

	public int getCategory() {
		return idc;
	}

	public String getName() {
		return name;
	}

	public String getExternal() {
		return href;
	}

	public Link getSubLink() {
		return sub;
	}

	/** Returns the document or category id, depending on the type. */
	int getInt() {
		// For example, a CATEGORY link with idc 12 returns 12, while EXTERNAL and NONE links
		// return -1.
		switch (type) {
			case DOCUMENT:
				return idd;
			case CATEGORY:
				return idc;
			case SUB:
				return idd;
			case MM_CATEGORY:
				return idc;
			default:
				return -1;
		}
	}
	
	public Element save(Element element) {
		// removeContent clears the text and the children, such as an earlier 'sub' element, but
		// leaves the attributes; this is why each attribute below is either set or removed
		// explicitly.
		element.removeContent();
		
		switch (type) {
			case DOCUMENT:
				element.setAttribute("linktype", "Link", ATomsNamespaceHelper.NAMESPACE);
				break;
			case CATEGORY:
				element.setAttribute("linktype", "CategoryLink", ATomsNamespaceHelper.NAMESPACE);
				break;
			case SUB:
				element.setAttribute("linktype", "SubLink", ATomsNamespaceHelper.NAMESPACE);
				break;
			case MM_CATEGORY:
				element.setAttribute("linktype", "MediaCategoryLink", ATomsNamespaceHelper.NAMESPACE);
				break;
			case NONE:
				// With no linktype attribute, reading the element again falls into the
				// constructor's final branch and gives NONE again.
				element.removeAttribute("linktype", ATomsNamespaceHelper.NAMESPACE);
				break;
			case EXTERNAL:
				element.setAttribute("linktype", "ExternalLink", ATomsNamespaceHelper.NAMESPACE);
				break;
		}

		// The id goes into the 'idd' attribute for every type that has one, but into the text only
		// for DOCUMENT; for example, a document 42 gets idd="42" and the text "42".
		if (idd >= 0) {
			String s = String.valueOf(idd);
			element.setAttribute("idd", s, ATomsNamespaceHelper.NAMESPACE);
			if (type == Link.Type.DOCUMENT) {
				element.setText(s);
			}
		} else {
			element.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
		}
		
		if (idc >= 0) {
			String s = String.valueOf(idc);
			// A media category uses 'idcmm' and always sets the text; other types write 'idc', and
			// only CATEGORY also sets the text.
			if (type == Type.MM_CATEGORY) {
				element.setAttribute("idcmm", s, ATomsNamespaceHelper.NAMESPACE);
				
				element.setText(s);
			} else {
				element.setAttribute("idc", s, ATomsNamespaceHelper.NAMESPACE);
				
				if (type == Type.CATEGORY) {
					element.setText(s);
				}
			}
		} else {
			element.removeAttribute("idc", ATomsNamespaceHelper.NAMESPACE);
		}
		
		if (name != null) {
			element.setAttribute("linkname", name, ATomsNamespaceHelper.NAMESPACE);
		} else {
			element.removeAttribute("linkname", ATomsNamespaceHelper.NAMESPACE);
		}
		
		if (href != null) {
			element.setAttribute("href", href, ATomsNamespaceHelper.NAMESPACE);
		} else {
			element.removeAttribute("href", ATomsNamespaceHelper.NAMESPACE);
		}
		
		if (dtype != null) {
			element.setAttribute("doctype", dtype, ATomsNamespaceHelper.NAMESPACE);
		} else {
			element.removeAttribute("doctype", ATomsNamespaceHelper.NAMESPACE);
		}

		// The nested link is written with a namespaced 'idd' and plain 'name' and 'type'
		// attributes, which is the layout the embedded constructor reads.
		if (sub != null) {
			Element e = new Element("sub");
			if (sub.idd >= 0) {
				e.setAttribute("idd", String.valueOf(sub.idd), ATomsNamespaceHelper.NAMESPACE);
			}
			if (sub.name != null) {
				e.setAttribute("name", sub.name);
			}
			if (sub.dtype != null) {
				e.setAttribute("type", sub.dtype);
			}
			element.addContent(e);
		}
		
		return element;
	}

	/**
	 * Tells whether the link has the fields its type needs, with ids counted as set when they are
	 * >= 0.
	 */
	public boolean isFilled() {
		switch (type) {
			case DOCUMENT:
				return idd >= 0;

			case CATEGORY:
				return idc >= 0;

			case SUB:
				// A sub link needs both its own document id and a nested link with a document id.
				return idd >= 0 && sub != null && sub.idd >= 0;

			case MM_CATEGORY:
				return idc >= 0;

			// default sits before NONE and falls through to it, so any other value also returns
			// false.
			default:

			case NONE:
				return false;

			case EXTERNAL:
				// An external link needs both href and name to be non-empty after the helper's
				// trim; a link with a URL but no name is not filled.
				return StringHelper.getStringTrimOrEmpty(href).length() > 0 && StringHelper.getStringTrimOrEmpty(name).length() > 0;
		}
	}
}
