/*
 * A panel that links a form field to a repository resource, with a thumbnail canvas, a name field
 * and buttons to select, remove and preview. set loads state from ids and a name or from an XML
 * element, and save writes it back as attributes. Picking through a dialog, mouse clicks, drops
 * and paste can replace or clear the link. After user actions, changed re-runs the input verifiers
 * and enables preview only when an id is set. The Params kept by set is needed for thumbnails,
 * dialogs and URLs, so most actions do nothing while it is null.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.repository.DialogFichier;
import be.belvino.repository.DialogRessource;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.ImageCanvas;
import be.belvino.util.swing.verifier.RequiredInputVerifier;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;
import be.belvino.xml.text.PasteMediaHelper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;

import org.jdom.Element;

public final class MM extends JPanel implements ActionListener, MouseListener, PasteMediaHelper.PasteImage
{
	private Params params;
	/**
	 * Linked resource id; null means no link and drives field editability, preview and save.
	 */
	public String id;
	/**
	 * Optional second id; when set, thumbnails and previews use it instead of id.
	 */
	public String idf;
	
	private final ImageCanvas canvas;
	private final JTextField field;
	private final JButton bSel;
	private final JButton bDel;
	private final JButton bPreview;
	
	private boolean editable = true;
	private boolean enabled = true;
	/**
	 * When false, the name field stays read-only and picking only opens the existing resource for
	 * viewing.
	 */
	private boolean changeable = true;
	private boolean askFile = false;
	private boolean forceFile = false;
	private int width;
	private String masque;
	private String htmldisplay;
	private String upload = "UPLOAD";
	private String types = "*";

	public MM()
	{
		super(new BorderLayout());

		field = new JTextField();
		add(field,BorderLayout.SOUTH);

		JPanel p = new JPanel(new GridLayout(1,3));
		add(p,BorderLayout.EAST);
		p.add(bSel = new JButton(ToolkitHelper.getIcon("images/16x16/pictures.png")));
		p.add(bDel = new JButton(ToolkitHelper.getIcon("images/16x16/delete.png")));
		p.add(bPreview = new JButton(ToolkitHelper.getIcon("images/16x16/magnifier.png")));
		
		canvas = new ImageCanvas(40,40);
		add(canvas,BorderLayout.CENTER);	
		
		setBorder(new BevelBorder(BevelBorder.LOWERED));
		
		// One handler is shared by the panel, canvas and select button, so a drop on any of them
		// imports.
		MMTransferhandler handler = new MMTransferhandler();
		setTransferHandler(handler);
		canvas.setTransferHandler(handler);
		bSel.setTransferHandler(handler);
		
		// Stays disabled until changed sees an id.
		bPreview.setEnabled(false);
		width = 20;
	}
	
	private final class MMTransferhandler extends TransferHandler
	{
		public MMTransferhandler()
		{
			super();
		}
		
		/**
		 * Accepts file lists, uri-list flavors readable as a Reader, or any flavor whose class is
		 * an Image.
		 */
		public boolean canImport(JComponent comp, DataFlavor[] flavors)
		{
			for(int i=0;i<flavors.length;i++)
			{
				DataFlavor flavor = flavors[i];
				if(flavor.isFlavorJavaFileListType()) return true;
				if(flavor.getMimeType().startsWith("text/uri-list") && flavor.isRepresentationClassReader()) return true;
				if(Image.class.isAssignableFrom(flavor.getRepresentationClass())) return true;
			}
			return false;
		}
		
		/**
		 * Returning null here and 0 from getSourceActions makes the panel a drop target only,
		 * never a drag source.
		 */
		protected Transferable createTransferable(JComponent component)
		{
			return null;
		}
		
		public int getSourceActions(JComponent c)
		{
			return 0;
		}
		
		/**
		 * Imports only while editable and after Params was set; the helper gets this panel both as
		 * its component and as the PasteImage receiver.
		 */
		public boolean importData(JComponent comp, Transferable t)
		{
			if(isEditable() && params != null)
			{
				try
				{
					new PasteMediaHelper(params,MM.this,t,true,MM.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				// Reports the import as accepted once the helper has run without error.
				return true;
			}
			else return false;
		}
	}
	
	/**
	 * A null p keeps the Params from an earlier call. Listeners are removed before being added so
	 * repeated calls register each only once.
	 */
	public void set(Params p, String idr, String idm, String name)
	{
		if(p == null) p = params;
		params = p;
		id = idr;
		idf = idm;
		if(id == null || params == null)
			canvas.clear();
		else
			refreshImage();
		field.setText(name);
		updateFieldEditable();
		bSel.removeActionListener(this);
		bDel.removeActionListener(this);
		bPreview.removeActionListener(this);
		bSel.addActionListener(this);
		bDel.addActionListener(this);
		bPreview.addActionListener(this);
		if(params != null)
		{
			bSel.setToolTipText(I18n.AToms.tr("Parcourir"));
			bDel.setToolTipText(I18n.AToms.tr("Supprimer"));
			bPreview.setToolTipText(I18n.AToms.tr("Prévisualisation"));
		}
		canvas.removeMouseListener(this);
		canvas.addMouseListener(this);
		changed();
	}
	
	public String getMask()
	{
		return masque;
	}
	
	public void setMask(String s)
	{
		masque = StringHelper.getStringTrimOrNull(s);
	}

	public String getText()
	{
		return field.getText().trim();
	}
	
	public int getCharWidth()
	{
		return width;
	}

	public void setCharWidth(int n)
	{
		width = n;
	}
	
	public void setForceFile(boolean b)
	{
		forceFile = b;
	}
	
	public boolean getForceFile()
	{
		return forceFile;
	}

	public void setAskFile(boolean b)
	{
		askFile = b;
	}
	
	public boolean getAskFile()
	{
		return askFile;
	}
		
	public void setMediaTypes(String s)
	{
		types = s;
	}
	
	public String getMediaTypes()
	{
		return types;
	}
	
	public boolean isEditable()
	{
		return editable;
	}
	
	public void setEditable(boolean tf)
	{
		editable = tf;
		updateFieldEditable();
		// The buttons follow editable and enabled only; changeable does not disable them.
		bSel.setEnabled(editable && enabled);
		bDel.setEnabled(editable && enabled);
	}
	
	private void updateFieldEditable()
	{
		// The name can be typed only when the panel is editable, changeable and linked to a
		// resource.
		field.setEditable(editable && changeable && id != null);
		field.setFocusable(editable && changeable && id != null);
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean tf)
	{
		enabled = tf;
		field.setEnabled(tf);
		bSel.setEnabled(editable && enabled);
		bDel.setEnabled(editable && enabled);
	}
	
	public boolean isChangeable()
	{
		return changeable;
	}

	public void setChangeable(boolean tf)
	{
		changeable = tf;
		updateFieldEditable();
		bSel.setEnabled(editable && enabled);
		bDel.setEnabled(editable && enabled);		
	}
	
	public boolean isFieldVisible()
	{
		return field.isVisible();
	}
	
	public void setFieldVisible(boolean tf)
	{
		field.setVisible(tf);
	}

	public String getHtmlDisplay()
	{
		return htmldisplay;
	}
	
	public void setHtmlDisplay(String s)
	{
		htmldisplay = s;
	}
	
	/**
	 * idf takes precedence over id for the thumbnail URL. It needs params to be set, and errors
	 * are printed and leave the canvas as it was.
	 */
	public void refreshImage()
	{
		try
		{
			URL url;
			if(idf != null)
				url = params.getThumbnailForIDF(idf);
			else
				url = params.getThumbnailForIDR(id);
			canvas.set(Toolkit.getDefaultToolkit().createImage(url));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void openPick()
	{
		pick();
		changed();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == bSel) openPick();
			if(e.getSource() == bDel)
			{
				// With no id, removal needs no confirmation; changed runs whether or not the user
				// confirmed.
				if(id == null || JOptionPane.showConfirmDialog(this,I18n.AToms.tr("Souhaitez-vous supprimer ce lien ?"),I18n.AToms.tr("Confirmation"),JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					canvas.clear();
					id = null;
					idf = null;
					field.setText("");
					updateFieldEditable();
				}
				changed();
			}
			else if(e.getSource() == bPreview)
			{
				if(id != null)
				{
					String fichier;
					// Builds a repository preview path by ID for idf or by IDR for id,
					// authenticates it and opens it with the platform viewer.
					if(idf != null)
						fichier = "/servlet/Repository/preview?ID="+idf;
					else
						fichier = "/servlet/Repository/preview?IDR="+id;
					ToolkitHelper.showDocument(params.clientMM.getURL(params.clientXML.getAuthenticatedURL(fichier)));
				}
			}
		}
		catch(Exception ex)
		{
			params.showErrorMessage(this,ex);
		}
	}

	/**
	 * Does nothing unless editable with Params. A cancelled selection (null) keeps the current
	 * link.
	 */
	private void pick()
	{
		if(!isEditable() || params == null) return;
		
		if(!changeable)
		{
			// pas changeable on ne permet que de voir la ressource
			// si elle est spécifiée
			if(id != null) DialogFichier.edit(Utils.getTopOwner((Window)getTopLevelAncestor()),params,id,null,true,false);
		}
		else
		{
			be.belvino.repository.MM mm = DialogRessource.select(this,params,id,idf,askFile,forceFile,types);
			if(mm != null)
			{
				canvas.clear();
				id = mm.idr;
				idf = mm.idf;
				String name = mm.alt;
				// Falls back to the resource text when the alt text is empty, "?" or "??".
				if (name == null || name.length() == 0 || name.equals("?") || name.equals("??")) name = mm.text;
				field.setText(name);
				updateFieldEditable();
				refreshImage();
			}
		}
	}
	
	/**
	 * A double click, or any click when not changeable, opens pick. A single click with a button
	 * other than the first clears the link without confirmation. A single left click only re-runs
	 * changed.
	 */
	public void mouseClicked(MouseEvent e)
	{
		if(isEditable() && params != null)
		{
			if(e.getClickCount() >= 2 || !changeable)
				pick();
			else
			if(e.getButton() != MouseEvent.BUTTON1)
			{
				canvas.clear();
				id = null;
				idf = null;
				field.setText("");
				updateFieldEditable();
			}
			changed();
		}
	}
	
	public void mouseEntered(MouseEvent e)
	{
	}
	
	public void mouseExited(MouseEvent e)
	{
	}
		
	public void mousePressed(MouseEvent e)
	{
	}
	
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * With no id, the field's verifier is marked ok and removed so an empty name is not flagged.
	 * With an id, the field is checked by a new RequiredInputVerifier.
	 */
	private void changed()
	{
		if(getInputVerifier() != null) getInputVerifier().verify(this);
		if(id == null)
		{
			if(field.getInputVerifier() instanceof TextComponentInputVerifier) ((TextComponentInputVerifier)field.getInputVerifier()).setOk(true);
			field.setInputVerifier(null);
		}
		else new RequiredInputVerifier(field).verify(field);
		bPreview.setEnabled(id != null);
	}
	
	/**
	 * The null checks are needed because the JPanel constructor can call setFont before the final
	 * fields are assigned.
	 */
	public void setFont(Font font)
	{
		super.setFont(font);
		if(bSel != null) bSel.setFont(font);
		if(bDel != null) bDel.setFont(font);
		if(field != null) field.setFont(font);
	}

	/**
	 * Without an id every id attribute is removed. With one, id is written both plain and
	 * namespaced. The namespaced idm mirrors id when there is no idf, and otherwise idf is written
	 * both ways. name holds the trimmed text and is removed when empty.
	 */
	public Element save(Element e)
	{
		if(id == null)
		{
			e.removeAttribute("idr",ATomsNamespaceHelper.NAMESPACE);
			e.removeAttribute("id");
			e.removeAttribute("idm",ATomsNamespaceHelper.NAMESPACE);
			e.removeAttribute("idf");
			e.removeAttribute("idf",ATomsNamespaceHelper.NAMESPACE);
		}
		else
		{
			e.setAttribute("id",id);
			e.setAttribute("idr",id,ATomsNamespaceHelper.NAMESPACE);
			if(idf == null)
			{
				e.setAttribute("idm",id,ATomsNamespaceHelper.NAMESPACE);
				e.removeAttribute("idf");
				e.removeAttribute("idf",ATomsNamespaceHelper.NAMESPACE);
			}
			else
			{
				e.removeAttribute("idm",ATomsNamespaceHelper.NAMESPACE);
				e.setAttribute("idf",idf);
				e.setAttribute("idf",idf,ATomsNamespaceHelper.NAMESPACE);
			}
		}
		String text = getText();
		if(text == null || text.length() == 0)
			e.removeAttribute("name");
		else
			e.setAttribute("name",text);
		return e;
	}

	/**
	 * Reads only the unprefixed id, idf and name attributes; a null element clears the link.
	 */
	public void set(Params params, Element e)
	{
		String id = null;
		String idf = null;
		String name = null;
		if(e != null)
		{
			id = e.getAttributeValue("id");
			idf = e.getAttributeValue("idf");
			name = e.getAttributeValue("name");
		}
		set(params,id,idf,name);
	}

	/**
	 * Applies a link like a dialog selection, but is ignored when not editable or without Params
	 * and does not call changed.
	 */
	public void paste(String idr, String idm, String name) throws Exception
	{
		if(isEditable() && params != null)
		{
			canvas.clear();
			id = idr;
			idf = idm;
			field.setText(name);
			updateFieldEditable();
			refreshImage();
		}
	}
	
	public String getUpload()
	{
		return upload;
	}
	
	/**
	 * Blank or null input falls back to "UPLOAD".
	 */
	public void setUpload(String upload)
	{
		upload = StringHelper.getStringTrimOrNull(upload);
		if(upload == null) upload = "UPLOAD";
		this.upload = upload;
	}
}
