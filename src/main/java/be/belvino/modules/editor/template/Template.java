/*
 * Pairs one html document with the zone documents used alongside it, as a leaf of the editor's
 * Swing category tree under its category. Equality goes by the identity of the html document and
 * the equality of the zone lists, and contains checks the html and every zone for a module item.
 */
package be.belvino.modules.editor.template;

import be.belvino.atoms.I18n;
import be.belvino.util.data.EmptyEnumeration;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

final class Template implements javax.swing.tree.TreeNode
{
    final Category category;
    final HtmlDocument html;
    final ArrayList<ZoneDocument> zones = new ArrayList<>();

    Template(Category category, HtmlDocument html)
    {
	this.category = category;
	this.html = html;
    }

    @Override
    public int hashCode()
    {
	// Equal templates share the same html object and equal zone lists, and therefore the same zone
	// count, so this hash stays consistent with equals.
	return html.hashCode() ^ zones.size();
    }

    @Override
    public boolean equals(Object o)
    {
	if (o == this)
	    return true;
	if (!(o instanceof Template))
	    return false;
	Template t = (Template) o;
	if (html != t.html)
	    return false;
	return zones.equals(t.zones);
    }

    @Override
    public String toString()
    {
	StringBuilder builder = new StringBuilder(128);
	builder.append(I18n.AToms.tr("Template \"{0}\"", new Object[] { this.html }));
	if (!this.zones.isEmpty())
	{
	    ArrayList<ZoneDocument> zz = new ArrayList<ZoneDocument>();
	    for (ZoneDocument zd : this.zones)
	    {
		// Only zones filed in this template's own category, and not in the html's category, count
		// as specific: with template category 5 and html category 2, a zone in category 5 is
		// listed and a zone in category 2 is not.
		if ((this.category.idc != zd.category.idc) || (this.html.category.idc == zd.category.idc))
		    continue;
		zz.add(zd);
	    }
	    if (!zz.isEmpty())
	    {
		builder.append(" + ").append(I18n.AToms.trn("Zone spécifique", "Zones spécifiques", zz.size())).append(' ');
		// Marks the first name so that the separating comma goes only between names.
		boolean e = true;
		for (ZoneDocument zd : zz)
		{
		    if (e)
			e = false;
		    else
			builder.append(", ");
		    builder.append("\"").append(zd.name).append("\"");
		}
	    }
	}
	return builder.toString();
    }

    @Override
    public TreeNode getChildAt(int index)
    {
	return null;
    }

    @Override
    public int getChildCount()
    {
	return 0;
    }

    @Override
    public TreeNode getParent()
    {
	return this.category;
    }

    @Override
    public int getIndex(TreeNode node)
    {
	return -1;
    }

    @Override
    public boolean getAllowsChildren()
    {
	return false;
    }

    @Override
    public boolean isLeaf()
    {
	return true;
    }

    @Override
    public Enumeration<TreeNode> children()
    {
	return new EmptyEnumeration<TreeNode>();
    }

    boolean contains(ModuleItem item)
    {
	if (this.html.items.contains(item))
	    return true;
	for (ZoneDocument zd : this.zones)
	    if (zd.items.contains(item))
		return true;
	return false;
    }
}
