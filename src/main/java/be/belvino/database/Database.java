/*
 * Builds an in-memory model of a schema's tables, views, columns and foreign keys. It reads them
 * either from JDBC DatabaseMetaData or from the XML produced by save(). Tables are created first,
 * then their columns, then the foreign keys, because each key row is resolved by looking up tables
 * and columns that are already loaded. Rows that name an unknown table or column are skipped. Both
 * maps are TreeMaps, so getTables, getForeignKeys and the saved XML list their entries sorted by
 * name.
 */
package be.belvino.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

public class Database
{
	public final String				schema;
	public final String				driver;
	private final TreeMap<String, Table>		tables;
	private final TreeMap<String, ForeignKey>	fks;
	/**
	 * The driver's identifier quote string, trimmed; an empty value means quote() leaves names as
	 * they are.
	 */
	public final String				quote;
	
	public Database(Connection con, String schema) throws SQLException
	{
		this.tables = new TreeMap();
		this.fks = new TreeMap();
		
		this.schema = schema;
		
		DatabaseMetaData mdb = con.getMetaData();
		this.driver = mdb.getDriverName();
		this.quote = mdb.getIdentifierQuoteString().trim();
		
		// In this result set, column 3 is TABLE_NAME and column 4 is TABLE_TYPE, as the JDBC
		// getTables contract defines.
		ResultSet rst = mdb.getTables(null, schema, "%", new String[] { "TABLE", "VIEW" });
		try
		{
			while (rst.next())
			{
				String name = rst.getString(3);
				String type = rst.getString(4);
				this.tables.put(name, new Table(this, name, type));
			}
		} finally
		{
			rst.close();
		}
		
		for (Iterator<Table> it = this.tables.values().iterator(); it.hasNext();)
			it.next().loadColumns(con, mdb);
		// Keys are read in a separate pass, after every table has its columns, because a key can
		// point to a table that comes later in name order.
		for (Iterator<Table> it = this.tables.values().iterator(); it.hasNext();)
		{
			Table t = it.next();
			// In getImportedKeys rows, columns 3 and 4 are the referenced table and column, 7 and
			// 8 the referencing table and column, 10 and 11 the update and delete rules, and 12 is
			// FK_NAME.
			rst = mdb.getImportedKeys(null, schema, t.name);
			try
			{
				TreeMap<String, ForeignKey> seen = new TreeMap();
				while (rst.next())
				{
					Table tiD = getTable(rst.getString(3));
					Table tiS = getTable(rst.getString(7));
					// Keys that involve a table outside the loaded set, for example one in another
					// schema, are skipped row by row.
					if (tiD == null || tiS == null) continue;
					
					Column cD = tiD.getColumn(rst.getString(4));
					Column cS = tiS.getColumn(rst.getString(8));
					if (cD == null || cS == null) continue;
					
					String name = rst.getString(12);
					// Rows of this table with the same FK_NAME form one multi-column key. Keys are
					// stored by name, so a later key with an equal name replaces the earlier one
					// in fks.
					ForeignKey fk = seen.get(name);
					if (fk == null)
					{
						// The rules are taken from the first row of each key; later rows with the
						// same name only add column pairs.
						fk = new ForeignKey(name, rst.getShort(10), rst.getShort(11));
						seen.put(name, fk);
						this.fks.put(name, fk);
					}
					
					// The referencing column becomes the key's source and the referenced column
					// its destination.
					fk.add(cS, cD);
				}
			} finally
			{
				rst.close();
			}
		}
	}
	
	public Database(Document xml)
	{
		this.tables = new TreeMap();
		this.fks = new TreeMap();
		
		Element root = xml.getRootElement();
		// Only a root element named "database" is accepted.
		if (!root.getName().equals("database")) throw new IllegalArgumentException("database expected: "
				+ root.getName());
		
		this.schema = root.getAttributeValue("schema");
		this.driver = root.getAttributeValue("driver");
		this.quote = root.getAttributeValue("quote");
		
		// Tables and their columns are rebuilt before any key, so that each reference can resolve
		// its table and column by name.
		List<Element> list = root.getChild("tables").getChildren("table");
		for (int i = 0; i < list.size(); i++)
		{
			Table t = new Table(this, list.get(i));
			this.tables.put(t.name, t);
		}
		
		list = root.getChild("foreignKeys").getChildren("foreignKey");
		for (int i = 0; i < list.size(); i++)
		{
			Element Xml = list.get(i);
			// NumberFormatException is thrown if onUpdate or onDelete is missing or is not a
			// short.
			ForeignKey k = new ForeignKey(Xml.getAttributeValue("name"), Short.parseShort(Xml
					.getAttributeValue("onUpdate")), Short.parseShort(Xml.getAttributeValue("onDelete")));
			this.fks.put(k.name, k);
			
			List<Element> l = Xml.getChildren("reference");
			for (int j = 0; j < l.size(); j++)
			{
				Xml = l.get(j);
				Table s = getTable(Xml.getAttributeValue("sourceTable"));
				Table d = getTable(Xml.getAttributeValue("destinationTable"));
				// A reference that names an unknown table or column is dropped, but the key itself
				// stays in fks even if none of its references resolve.
				if (s == null || d == null) continue;
				
				Column cs = s.getColumn(Xml.getAttributeValue("sourceColumn"));
				Column cd = d.getColumn(Xml.getAttributeValue("destinationColumn"));
				if (cs == null || cd == null) continue;
				
				k.add(cs, cd);
			}
		}
	}
	
	public Table getTable(String name)
	{
		return this.tables.get(name);
	}
	
	public Table[] getTables()
	{
		// Returns a new array in name order; changing the array does not change the model.
		return this.tables.values().toArray(new Table[this.tables.size()]);
	}
	
	public ForeignKey getForeignKey(String name)
	{
		return this.fks.get(name);
	}
	
	public ForeignKey[] getForeignKeys()
	{
		return this.fks.values().toArray(new ForeignKey[this.fks.size()]);
	}
	
	public String quote(String name)
	{
		if (this.quote.length() == 0) return name;
		int l = name.length();
		// Only the first quote character is used, on both ends: a quote of "`" and the name ORDERS
		// give `ORDERS`.
		char[] of = new char[l + 2];
		of[l + 1] = (of[0] = this.quote.charAt(0));
		name.getChars(0, l, of, 1);
		return new String(of);
	}
	
	public Document save()
	{
		Element root = new Element("database").setAttribute("driver", this.driver);
		// The schema is left out when it is null, so reloading the XML gives a null schema again.
		if (this.schema != null) root.setAttribute("schema", this.schema);
		root.setAttribute("quote", this.quote);
		
		Element root_tables = new Element("tables");
		for (Iterator i = this.tables.values().iterator(); i.hasNext();)
			root_tables.addContent(((Table) i.next()).save());
		root.addContent(root_tables);
		
		Element root_fk = new Element("foreignKeys");
		for (Iterator i = this.fks.values().iterator(); i.hasNext();)
			root_fk.addContent(((ForeignKey) i.next()).save());
		root.addContent(root_fk);
		
		return new Document(root);
	}
}
