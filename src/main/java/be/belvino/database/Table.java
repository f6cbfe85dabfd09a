/*
 * Holds one table or view and its columns, keyed by name in insertion order. The columns come
 * either from JDBC metadata through loadColumns or from a saved "table" element. loadColumns first
 * collects the names of indexed columns and of primary-key columns, then reads the column list and
 * flags each column from those two sets. toString gives the quoted table name that Column.toString
 * builds on.
 */
package be.belvino.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom.Element;

public final class Table
{
	public final Database	database;
	public final String		name, type;
	private final LinkedHashMap<String, Column>	columns;
	
	Table(Database database, String name, String type)
	{
		this.columns = new LinkedHashMap();
		
		this.database = database;
		this.name = name;
		this.type = type;
	}
	
	Table(Database database, Element Xml)
	{
		this.columns = new LinkedHashMap();
		
		this.database = database;
		this.name = Xml.getAttributeValue("name");
		this.type = Xml.getAttributeValue("type");
		
		List<Element> l = Xml.getChildren("column");
		for (int i = 0; i < l.size(); i++)
		{
			Column c = new Column(this, l.get(i));
			// A repeated column name replaces the earlier column but keeps its original position
			// in the map.
			this.columns.put(c.name, c);
		}
	}
	
	public String toString()
	{
		return this.database.quote(this.name);
	}
	
	public Column getColumn(String name)
	{
		return this.columns.get(name);
	}
	
	public int getColumnCount()
	{
		return this.columns.size();
	}
	
	public Column[] getColumns()
	{
		return this.columns.values().toArray(new Column[this.columns.size()]);
	}
	
	void loadColumns(Connection con, DatabaseMetaData mdb) throws SQLException
	{
		HashSet pks = new HashSet(), idx = new HashSet();
		// Indexes are requested with unique set to false and approximate set to true; column 9 is
		// COLUMN_NAME, and a null there only adds null to the set.
		ResultSet rst = mdb.getIndexInfo(null, this.database.schema, this.name, false, true);
		try
		{
			while (rst.next())
				idx.add(rst.getString(9));
		} finally
		{
			rst.close();
		}
		// Column 4 of getPrimaryKeys is COLUMN_NAME.
		rst = mdb.getPrimaryKeys(null, this.database.schema, this.name);
		try
		{
			while (rst.next())
				pks.add(rst.getString(4));
		} finally
		{
			rst.close();
		}
		rst = mdb.getColumns(null, this.database.schema, this.name, "%");
		try
		{
			while (rst.next())
			{
				// The table name acts as a pattern in which "_" and "%" are wildcards, so rows of
				// other matching tables can appear and are skipped.
				if (!this.name.equals(rst.getString(3)))
					continue;
				String name = rst.getString(4);
				// Columns 5, 6, 7, 11 and 13 are DATA_TYPE, TYPE_NAME, COLUMN_SIZE, NULLABLE and
				// COLUMN_DEF; a column counts as nullable unless the driver reports columnNoNulls,
				// so columnNullableUnknown also yields true.
				this.columns.put(name, new Column(this, name, pks.contains(name), idx.contains(name), rst.getInt(5),
						rst.getString(6), rst.getInt(7), rst.getInt(11) != DatabaseMetaData.columnNoNulls, rst.getString(13)));
			}
		} finally
		{
			rst.close();
		}
	}
	
	Element save()
	{
		Element root = new Element("table").setAttribute("name", this.name).setAttribute("type", this.type);
		for (Iterator i = this.columns.values().iterator(); i.hasNext();)
			root.addContent(((Column) i.next()).save());
		return root;
	}
}
