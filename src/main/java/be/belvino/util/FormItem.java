/*
 * Item with an added, unchangeable tag; both constructors pass the id, int or String, and the name
 * to Item.
 */
package be.belvino.util;

public class FormItem
extends Item
{
	private static final long serialVersionUID = -9057380882955577724L;
	
	public final String tag;
	
	public FormItem(int id, String tag, String name)
	{
		super(id, name);
		this.tag = tag;
	}
	
	public FormItem(String id, String tag, String name)
	{
		super(id, name);
		this.tag = tag;
	}
}
