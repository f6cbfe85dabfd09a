/*
 * Represents one foreign key as ordered pairs of source (referencing) columns and destination
 * (referenced) columns. All source columns belong to one table and all destination columns to one
 * table. Database creates the key and then calls add once per column pair, and each add also
 * registers the key on both of its columns. save() writes one "reference" child per pair, and
 * Database's XML constructor feeds these back through add.
 */
package be.belvino.database;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public final class ForeignKey
{
	/**
	 * Rule codes as JDBC metadata or the saved XML give them, stored without interpretation.
	 */
	public final short		onUpdate, onDelete;
	public final String		name;
	/**
	 * Both maps keep insertion order, so the source and destination arrays line up index by index
	 * as long as no column repeats.
	 */
	private final LinkedHashMap<Column, Column>	toPrimary, toForeign;
	private Table			source, destination;
	
	ForeignKey(String name, short onUpdate, short onDelete)
	{
		this.name = name;
		this.onUpdate = onUpdate;
		this.onDelete = onDelete;
		this.toPrimary = new LinkedHashMap();
		this.toForeign = new LinkedHashMap();
	}
	
	void add(Column cs, Column cd)
	{
		// The first pair fixes the source and destination tables; a later pair from any other
		// table throws IllegalStateException before either map is changed.
		if (this.source == null)
			this.source = cs.table;
		else if (this.source != cs.table) throw new IllegalStateException("diferent tables");
		
		if (this.destination == null)
			this.destination = cd.table;
		else if (this.destination != cd.table) throw new IllegalStateException("diferent tables");
		
		// Each pair is stored in both directions, so getColumnSources and getColumnDestinations
		// each read their own map's keys.
		this.toPrimary.put(cs, cd);
		this.toForeign.put(cd, cs);
		
		cs.arrowOut(this);
		cd.arrowIn(this);
	}
	
	public Table getTableSource()
	{
		return this.source;
	}
	
	public Table getTableDestination()
	{
		return this.destination;
	}
	
	public Column[] getColumnSources()
	{
		return this.toPrimary.keySet().toArray(new Column[this.toPrimary.size()]);
	}
	
	public Column[] getColumnDestinations()
	{
		return this.toForeign.keySet().toArray(new Column[this.toForeign.size()]);
	}
	
	Element save()
	{
		Element root = new Element("foreignKey").setAttribute("name", this.name)
				.setAttribute("onUpdate", String.valueOf(this.onUpdate)).setAttribute("onDelete",
						String.valueOf(this.onDelete));
		for (Iterator<Map.Entry<Column, Column>> it = this.toPrimary.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Column, Column> e = it.next();
			Column cs = e.getKey();
			Column cd = e.getValue();
			// Each pair becomes one reference element that names both tables and both columns,
			// which is all that Database needs to rebuild the key.
			root.addContent(new Element("reference").setAttribute("sourceTable", cs.table.name).setAttribute(
					"sourceColumn", cs.name).setAttribute("destinationTable", cd.table.name).setAttribute(
					"destinationColumn", cd.name));
		}
		return root;
	}
}
