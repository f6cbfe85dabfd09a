/*
 * Holds one column's metadata and writes it back out, so the XML form round-trips. A column is
 * built either from JDBC metadata values passed in by Table.loadColumns or from a saved "column"
 * element. Each ForeignKey registers itself through arrowOut and arrowIn as column pairs are added
 * to it, which gives the column lists of its outgoing and incoming keys.
 */
package be.belvino.database;

import java.util.ArrayList;

import org.jdom.Element;

public final class Column
{
	/**
	 * A column with no table, whose toString yields "<supprimer>" instead of a quoted name.
	 */
	public static final Column EMPTY = new Column(null, null, false, false, 0, null, 0, false, null);
	
	public final Table		table;
	public final String		name;
	public final int		size;
	public final int		typeCode;
	public final String		typeName, def, mapping;
	public final boolean	primary, indexed, nullable;
	/**
	 * Each list is created on the first arrow of its direction, so a column that takes part in no
	 * foreign key keeps both lists null.
	 */
	private ArrayList<ForeignKey>	in, out;
	
	Column(Table table, String name, boolean primary, boolean indexed, int code, String typeName, int size,
			boolean nullable, String def)
	{
		this.table = table;
		this.name = name;
		this.primary = primary;
		this.indexed = indexed;
		
		this.typeCode = code;
		this.typeName = typeName;
		this.size = size;
		this.nullable = nullable;
		this.def = def;
		// Columns read from metadata have no mapping; only the XML constructor can set one.
		this.mapping = null;
	}
	
	Column(Table table, Element element)
	{
		this.table = table;
		this.name = element.getAttributeValue("name");
		// A missing boolean attribute reads as false, which matches save(), since save() writes
		// these attributes only when they are true.
		this.primary = "true".equals(element.getAttributeValue("primary"));
		this.indexed = "true".equals(element.getAttributeValue("indexed"));
		this.nullable = "true".equals(element.getAttributeValue("nullable"));
		
		this.typeName = element.getAttributeValue("type");
		// Throws NumberFormatException if the "code" or "size" attribute is absent or is not an
		// integer.
		this.typeCode = Integer.parseInt(element.getAttributeValue("code"));
		this.size = Integer.parseInt(element.getAttributeValue("size"));
		this.def = element.getAttributeValue("def");
		this.mapping = element.getAttributeValue("mapped");
	}
	
	public String toString()
	{
		if (this.table != null)
			return this.table.toString() + "." + this.table.database.quote(this.name);
		return "<supprimer>";
	}
	
	void arrowOut(ForeignKey fk)
	{
		if (this.out == null) this.out = new ArrayList();
		this.out.add(fk);
	}
	
	void arrowIn(ForeignKey fk)
	{
		if (this.in == null) this.in = new ArrayList();
		this.in.add(fk);
	}
	
	Element save()
	{
		// The type, code and size attributes are always written, and def and mapped only when they
		// are set, which is the set of attributes the XML constructor reads back.
		Element xml = new Element("column").setAttribute("name", this.name);
		if (this.primary) xml.setAttribute("primary", String.valueOf(this.primary));
		if (this.indexed) xml.setAttribute("indexed", String.valueOf(this.indexed));
		if (this.nullable) xml.setAttribute("nullable", String.valueOf(this.nullable));
		
		xml.setAttribute("type", this.typeName).setAttribute("code", String.valueOf(this.typeCode)).setAttribute("size",
				String.valueOf(this.size));
		if (this.def != null) xml.setAttribute("def", this.def);
		if (this.mapping != null) xml.setAttribute("mapped", this.mapping);
		
		return xml;
	}
}
