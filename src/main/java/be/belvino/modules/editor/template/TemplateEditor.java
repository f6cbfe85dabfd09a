/*
 * Modal dialog that shows one publication category's subtree with its html and zone templates for
 * one device, and opens a template dialog on double click or the edit button. The static open asks
 * the server for category and device choices, then constructs the dialog. Its init loads
 * categories and documents in one batched client call and builds the Category tree before creating
 * the JTree, which needs the finished root.
 */
package be.belvino.modules.editor.template;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.MapIntObject;
import be.belvino.util.data.ObjectPair;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.SimpleDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public final class TemplateEditor
	extends SimpleDialog
{
	private final Device device;
	Category root;
	private JTree tree;

	private static enum Device
	{
		DEFAULT,
		MOBILE,
		TABLET;
		
		private Device() { }
	}

	private TemplateEditor(Frame owner, AbstractWindow main, int idc, Device device)
			throws Exception
	{
		super(owner, main.params, true);

		this.device = device;
		init(main, idc);
	}

	private TemplateEditor(Dialog owner, AbstractWindow main, int idc, Device device)
			throws Exception
	{
		super(owner, main.params, true);

		this.device = device;
		init(main, idc);
	}

	private void init(final AbstractWindow main, final int idc)
			throws Exception
	{
		this.bOk.setVisible(false);
		this.bCancel.setText(I18n.AToms.tr("Fermer", new Object[0]));

		main.params.clientXML.multipleSend(new RunnableClient()
		{
			@Override
			public void runClient()
					throws Exception
			{
				MapIntObject categories = new MapIntObject();
				// Relies on descendants arriving parent before child, so a parent Category is
				// already in the map when its children are read; an element whose parent is not a
				// known category is dropped with its subtree.
				for (Iterator i = TemplateEditor.this.params.clientXML.getCategories(idc).getDescendants(new ElementFilter("category")); i.hasNext();)
				{
					Element el = (org.jdom.Element) i.next();

					Element parent = el.getParentElement();
					Category category = null;
					if (parent != null)
					{
						Category c = (Category) categories.get(Integer.parseInt(parent.getAttributeValue("id")));
						if (c != null)
							c.add(category = new Category(c, el));
					} else
					{
						// The element with no parent becomes the root; if there is none, the load
						// fails just below.
						category = TemplateEditor.this.root = new Category(null, el);
					}
					if (category != null)
						categories.put(category.idc, category);
				}
				if (TemplateEditor.this.root == null)
					throw new IllegalStateException("category not found " + idc);
				Map<String, String> hidden = new HashMap<String, String>();
				hidden.put("TAG", "html zone");
				hidden.put("SUB_CATEGORIES", "true");
				for (org.jdom.Element el : (List<Element>) TemplateEditor.this.params.clientXML.searchDocuments(idc, hidden).getRootElement().getChild("content").getChildren())
				{
					int doc = Integer.parseInt(el.getAttributeValue("ID"));

					// With no readable status this falls back to 3, which has no device bits, so
					// the document shows only in the default view.
					int templateStatus = StringHelper.parseInt(TemplateEditor.this.params.clientXML.getDocumentMeta(doc, "TEMPLATE_STATUS"), 3);

					/* Documents avec le bit 4 ignorés */
					if ((templateStatus & 4) != 0)
						continue;

					// Bit 32 shows a document for every device; otherwise mobile needs bit 8,
					// tablet needs bit 16 and default needs neither. Status 11 (1+2+8) appears
					// only in mobile, and 35 (1+2+32) appears in all three.
					if ((templateStatus & (32)) == 0)
						switch (device)
						{
						case MOBILE:
							if ((templateStatus & 0x8) == 0)
								continue;
							break;
						case TABLET:
							if ((templateStatus & 0x10) == 0)
								continue;
							break;
						case DEFAULT:
							if ((templateStatus & (8 | 16)) != 0)
								continue;
							break;
						}
					// One PageDocument is shared by every loaded category the document belongs to,
					// and it is created only at the first such category, so documents outside the
					// subtree are never fetched.
					PageDocument d = null;
					for (Item c : TemplateEditor.this.params.clientXML.getCategoryNames(doc))
					{
						Category category = (Category) categories.get(c.id);
						if (category == null)
							continue;
						if (d == null)
							d = PageDocument.create(doc, el.getAttributeValue("NAME"), templateStatus, category, TemplateEditor.this.params);
						category.add(d);
					}
				}
				TemplateEditor.this.root.fill();
			}
		});
		this.panelMain.add(new JScrollPane(this.tree = new JTree(this.root)), "Center");

		final JButton bEdit = ToolkitHelper.createButton("EDIT");
		this.panelButtons.add(bEdit);
		bEdit.setEnabled(false);

		this.tree.setRowHeight(20);
		DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
		r.setLeafIcon(ToolkitHelper.getIcon("images/text.gif"));
		r.setClosedIcon(ToolkitHelper.getIcon("images/folder_closed.gif"));
		r.setOpenIcon(ToolkitHelper.getIcon("images/folder_opened.gif"));
		this.tree.setCellRenderer(r);
		// A single click expands or collapses a category, which leaves the double click for
		// editing.
		this.tree.setToggleClickCount(1);
		this.tree.setExpandsSelectedPaths(true);

		TreeSelectionModel sel = this.tree.getSelectionModel();
		// At most one path is selected.
		sel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		sel.addTreeSelectionListener(new TreeSelectionListener()
		{

			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath path = TemplateEditor.this.tree.getSelectionPath();
				if (path == null)
					return;
				// Edit is enabled only while a Template leaf, not a category, is selected.
				bEdit.setEnabled(path.getLastPathComponent() instanceof Template);
			}
		});
		this.tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					TemplateEditor.this.edit(TemplateEditor.this.tree.getPathForLocation(e.getX(), e.getY()));
				}
			}
		});
		bEdit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TemplateEditor.this.edit(TemplateEditor.this.tree.getSelectionPath());
			}
		});
		Utils.setFont(this, AbstractModule.MINI_FONT);
		open();
	}

	/**
	 * Ignores null paths and category nodes, so the mouse handler and the button can pass their
	 * path unchecked.
	 */
	private void edit(TreePath path)
	{
		if ((path == null) || (!(path.getLastPathComponent() instanceof Template)))
			return;
		new DialogTemplate(this, this.params, (Template) path.getLastPathComponent());
	}

	@Override
	protected String close(boolean ok)
			throws Exception
	{
		return null;
	}

	public static void open(final AbstractWindow main)
			throws Exception
	{
		final ArrayList categories = new ArrayList();

		main.params.clientXML.multipleSend(new RunnableClient()
		{
			@Override
			public void runClient()
					throws Exception
			{
				// Goes over every document with a TEMPLATE_STATUS meta only to learn whether any
				// mobile or tablet template exists, and stops once both are found.
				SetInt hidden = main.params.clientXML.findDocumentsByMeta(null, "TEMPLATE_STATUS", null);
				boolean tab = false;
				boolean mob = false;

				for (IntIterator i = hidden.iterator(); i.hasNext();)
				{
					int doc = i.next();

					int templateStatus = StringHelper.parseInt(main.params.clientXML.getDocumentMeta(doc, "TEMPLATE_STATUS"), 3);

					if ((templateStatus & 8) != 0)
						mob = true;
					if ((templateStatus & 16) != 0)
						tab = true;
					if ((tab) && (mob))
						break;
				}
				for (IntIterator i = main.params.clientXML.findCategoriesByMeta("PUBLICATION", null).iterator(); i.hasNext();)
				{
					Integer idc = Integer.valueOf(i.next());

					String name = main.params.clientXML.getCategoryName(idc.intValue());
					String url = main.params.clientXML.getCategoryMeta(idc.intValue(), "PUBLICATION");
					if ((name != null) && (url != null))
					{
						// Each publication category with both a name and a URL gets a default
						// entry, plus mobile and tablet entries when such templates exist; the
						// label prefix is how the device is recovered below.
						categories.add(new ObjectPair("DEFAUT: " + name + " : " + url, idc));
						if (mob)
							categories.add(new ObjectPair("MOBILE: " + name + " : " + url, idc));
						if (tab)
							categories.add(new ObjectPair("TABLETTE: " + name + " : " + url, idc));
					}
				}
			}
		});
		if (categories.isEmpty())
		{
			JOptionPane.showMessageDialog(main.owner, I18n.AToms.tr("Aucune catégorie de publication définie", new Object[0]));
			return;
		}
		ObjectPair category = (ObjectPair) categories.get(0);
		// With a single choice no dialog is shown; cancelling the input dialog gives null and ends
		// here.
		if (categories.size() > 1)
		{
			category = (ObjectPair) JOptionPane.showInputDialog(main.owner, I18n.AToms.tr("Choisissez une catégorie de publication", new Object[0]),
					I18n.AToms.tr("Catégorie racine", new Object[0]), 3, null, categories.toArray(), category);
			if (category == null)
				return;
		}
		Device dev;
		// These prefixes must match the labels built above; any other label gives DEFAULT.
		if (((String) category.o1).startsWith("MOBILE:"))
			dev = Device.MOBILE;
		else
			dev = ((String) category.o1).startsWith("TABLETTE:") ? Device.TABLET : Device.DEFAULT;

		// An owner that is neither a Frame nor a Dialog opens nothing.
		if ((main.owner instanceof Frame))
			new TemplateEditor((Frame) main.owner, main, ((Integer) category.o2).intValue(), dev);
		else if ((main.owner instanceof Dialog))
			new TemplateEditor((Dialog) main.owner, main, ((Integer) category.o2).intValue(), dev);
	}
}
