/*
 * Base for items identified by a category id and a document id, where a positive idd marks a
 * document, a positive idc marks a category, and both together mark a folder. Equality and hashing
 * rest only on the two ids and the link flag.
 */
package be.belvino.xml.edit.module;

public abstract class AbstractItemXML {

	private final int idc, idd;
	private final boolean isLink, isDeleted;
	protected String name, type;

	protected AbstractItemXML(int idc, int idd, String name, String type, boolean isLink, boolean isRemoved) {
		// Any id of zero or below is stored as -1, so the is... checks only need to test for a
		// positive value.
		this.idc = idc > 0 ? idc : -1;
		this.idd = idd > 0 ? idd : -1;
		this.name = name;
		this.type = type;
		this.isLink = isLink;
		// Tests the raw idc argument, so an idc of -2 marks the item deleted even though it is
		// stored as -1.
		isDeleted = idc == -2 || isRemoved;
	}

	public final int getIDD() {
		return idd;
	}
	
	public final int getIDC() {
		return idc;
	}

	public String getType() {
		return type;
	}

	public abstract String getValue(String key);

	public final boolean isDocument() {
		return idd >  0;
	}
	
	/**
	 * idc == -1 (not in a category)
	 */
	public final boolean isPlainDocument() {
		return isDocument() && !isCategory();
	}

	public final boolean isCategory() {
		return idc > 0;
	}
	
	/**
	 * idd == -1
	 */
	public final boolean isPlainCategory() {
		return isCategory() && !isDocument();
	}

	public final boolean isFolder() {
		return isDocument() && isCategory();
	}

	public final boolean isLink() {
		return isLink;
	}
    
    public final boolean isDeleted() {
    	return isDeleted;
    }

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (!(obj instanceof AbstractItemXML))
			return false;
		else {
			AbstractItemXML other = (AbstractItemXML) obj;
			// Name, type and the deleted flag are ignored, so items differing only in those are
			// equal.
			return other.idd == idd && other.idc == idc && other.isLink == isLink;
		}
	}
	
	@Override
	public final int hashCode() {
		// Mixes the same fields as equals; the link flag chooses the multiplier for idc, so a link
		// and a non-link with the same ids usually hash apart.
		return (idd * 275604541
		     ^ idc * (isLink ? 256203161 : 67867967))
		     * 236887691;
	}

	@Override
	public String toString() {
		return name;
	}

}
