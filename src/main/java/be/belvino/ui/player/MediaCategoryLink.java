/*
 * A panel linking a form field to a media category, with a name field, a button opening a category
 * picker and a delete button. load reads the namespaced idcmm and name attributes from an XML
 * element, save writes them back, and copyContent copies the same two attributes between elements.
 * Every button action ends with changed, which runs this panel's input verifier and then
 * AbstractLink's own handling.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.repository.DialogPickCat;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.jdom.Element;

public final class MediaCategoryLink extends AbstractLink implements ActionListener
{
	private Params params;
	public String id;

	private JTextField field;
	private JButton bEdit;
	private JButton bDelete;
	
	private Icon iconEdit;
	private Icon iconDelete;

	private boolean editable = true;
	private boolean enabled = true;
	/**
	 * Semicolon-separated category aliases that restrict the picker's roots; null means no
	 * restriction.
	 */
	public String roots;

	public MediaCategoryLink()
	{
		super(new BorderLayout());

		add(field = new JTextField(24),BorderLayout.CENTER);
		JPanel p = new JPanel(new BorderLayout());
		iconEdit = ToolkitHelper.getIcon("images/16x16/folder_picture.png");
		iconDelete = ToolkitHelper.getIcon("images/16x16/link_delete.png");
		p.add(bEdit = new JButton(I18n.AToms.tr("Lien"),iconEdit),BorderLayout.CENTER);
		p.add(bDelete = new JButton(iconDelete),BorderLayout.EAST);
		add(p,BorderLayout.EAST);
		
		setBorder(new BevelBorder(BevelBorder.LOWERED));
	}
	
	public void setParams(Params params)
	{
		this.params = params;
	}
	
	/**
	 * A blank label is replaced by the translated default only when params is non-null. Listeners
	 * are removed before being added so repeated calls register each only once.
	 */
	public void set(Params params, String id, String name, String label)
	{
		setParams(params);
		this.id = id;
		field.setText(name);
		if(params != null && (label == null || label.trim().length() == 0)) label = I18n.AToms.tr("Lien");
		bEdit.setText(label);
		bEdit.removeActionListener(this);
		bDelete.removeActionListener(this);
		bEdit.addActionListener(this);
		bDelete.addActionListener(this);
		updateFieldEditable();
		changed();
	}
	
	public void load(Params params, Element e)
	{
		String id = null;
		String name = null;
		if(e != null)
		{
			id = e.getAttributeValue("idcmm",ATomsNamespaceHelper.NAMESPACE);
			name = e.getAttributeValue("name");
		}
		set(params,id,name,getName());
	}

	public String getLabel()
	{
		return bEdit.getText();
	}
	
	public String getText()
	{
		return field.getText().trim();
	}
	
	public boolean isEditable()
	{
		return editable;
	}
	
	public void setEditable(boolean tf)
	{
		editable = tf;
		updateFieldEditable();
		bEdit.setEnabled(editable && enabled);
		bDelete.setEnabled(editable && enabled);
	}
	
	private void updateFieldEditable()
	{
		// The name can be typed only while editable and linked to a category.
		field.setEditable(editable && id != null);
		field.setFocusable(editable && id != null);
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean tf)
	{
		enabled = tf;
		field.setEnabled(tf);
		bEdit.setEnabled(editable && enabled);
		bDelete.setEnabled(editable && enabled);
	}

	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		field.setToolTipText(text);
		bEdit.setToolTipText(text);
		bDelete.setToolTipText(text);
	}

	public String getRoots()
	{
		return roots;
	}
	
	public void setRoots(String roots)
	{
		roots = StringHelper.getStringTrimOrNull(roots);
		this.roots = roots;
	}

	/**
	 * The finally block runs changed even after the early return or an error.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(!isEditable() || params == null) return;
			if(e.getSource() == bEdit)
			{
				Set roots2 = null;
				// Each alias is resolved to a category and unknown ones are dropped; the
				// LinkedHashSet keeps order and drops duplicates. roots2 stays null when roots is
				// unset.
				if(roots != null)
				{
					roots2 = new LinkedHashSet();
					Tokenizer t = new Tokenizer(roots,';');
					while(t.hasMoreTokens())
					{
						String alias = t.next();
						if((alias = params.clientMM.getCategoryForAlias(alias)) != null) roots2.add(alias);
					}
				}
				Item item = DialogPickCat.select(bEdit,params,"",id,roots2);
				// Only a positive category id is accepted, stored as its decimal string.
				if(item != null && item.id > 0)
				{
					field.setText(item.name);
					id = String.valueOf(item.id);
					updateFieldEditable();
				}
			}
			else if(e.getSource() == bDelete)
			{
				// Removal needs an existing link and the user's confirmation.
				if(id != null && JOptionPane.showConfirmDialog(this,I18n.AToms.tr("Supprimer ce lien ?"),I18n.AToms.tr("Supprimer"),JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					id = null;
					field.setText("");
					updateFieldEditable();
				}
			}
		}
		catch(Exception ex)
		{
			params.showErrorMessage(this,ex);
		}
		finally
		{
			changed();
		}
	}
	
	protected void changed()
	{
		if(getInputVerifier() != null) getInputVerifier().verify(this);
		super.changed();
	}
	
	public void setFont(Font font)
	{
		super.setFont(font);
		if(bEdit != null) bEdit.setFont(font);
		if(bDelete != null) bDelete.setFont(font);
		if(field != null) field.setFont(font);
	}

	public Element save(Element e)
	{
		if(id != null)
			e.setAttribute("idcmm",id,ATomsNamespaceHelper.NAMESPACE);
		else
			e.removeAttribute("idcmm",ATomsNamespaceHelper.NAMESPACE);
		String text = getText();
		if(text == null || text.length() == 0)
			e.removeAttribute("name");
		else
			e.setAttribute("name",text);
		return e;
	}

	/**
	 * Only the id counts; a name without an id is not filled.
	 */
	public boolean isFilled()
	{
		return id != null;
	}
	
	/**
	 * Does nothing unless both elements are given.
	 */
	public void copyContent(Element esrc, Element edest)
	{
		if(esrc != null && edest != null)
		{
			JDomHelper.setAttribute(edest,"idcmm",ATomsNamespaceHelper.NAMESPACE,esrc.getAttributeValue("idcmm",ATomsNamespaceHelper.NAMESPACE));
			JDomHelper.setAttribute(edest,"name",esrc.getAttributeValue("name"));
		}
	}
}
