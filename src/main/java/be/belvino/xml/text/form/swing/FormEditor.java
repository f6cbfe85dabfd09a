/*
 * Swing dialog that loads a form document by id and version, lets the user edit its layout in a
 * SwingEditor along with its name, tag, default-name XPath, always-save flag, usage bits, metas
 * and load/save XSLT transforms, and writes the result back through params.clientXML. edit builds
 * the whole window, may move old category, default-name and NAME: metas into the document type
 * metas, shows the window and returns isChanged(), unlocking the document in a finally when it was
 * opened editable. getCurrentDocument rebuilds the XML from the editor output plus the side state
 * held in fields. shouldSave compares that XML with currentDocument, the baseline replaced after
 * each successful save, and save, close and the buttons all build on these two. A key listener
 * opens the form item under the mouse on F3, and a lazily created inner dialog edits the metas and
 * both transforms directly in the outer fields.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.DiffComponent;
import be.belvino.util.swing.EditXMLDialog;
import be.belvino.util.swing.WindowClosingListener;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.xml.edit.module.DialogEditTypeMetas;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdom.Document;
import org.jdom.Element;

/** Composant d'edition de formulaires */
public class FormEditor extends XmlEditor implements ActionListener, ItemListener, WindowListener, AWTEventListener
{
	/**
	 * True only when the caller did not ask for read-only and the user has WRITE on the document;
	 * it gates saving, the input verifiers and the metadata migration.
	 */
	private boolean editable;
	private JButton  bSave;
	private JButton  bClose;
	private JButton  bPreview;
	private JButton  bDiff;
	private JButton  bMetas; // edition des metas du type
	private JButton  bUsages; // usages dans les differents clients
	/**
	 * Baseline for change detection and the XML diff; replaced by a clone of each successfully
	 * saved document.
	 */
	private Document currentDocument;
	/**
	 * Holds only the xsl stylesheet child of the transform_at_load wrapper, or null;
	 * getCurrentDocument wraps it again on save.
	 */
	private Element  transformAtLoad;
	private Element  transformAtSave;
	private JTextField   tfName;
	private JTextField   tfTag;
	private JTextField   tfDefName;
	private JCheckBox    cbSaveAlways;
	private JPopupMenu     menuUsages;
	private JCheckBoxMenuItem cbSwing;
	private JCheckBoxMenuItem cbHtml;
	private JCheckBoxMenuItem cbAjax;
	private JCheckBoxMenuItem cbDisplay;
	private JCheckBoxMenuItem cbModule;
	private JToggleButton tbMeta;
	private SwingEditor editor;
	private String currentName;
	/**
	 * Detached working copy of the root's metas element, so edits in the meta dialog never touch
	 * currentDocument.
	 */
	private Element metas;
	private DialogMeta dialog;
	private boolean isManager;
	/**
	 * Last version id when a specific version was opened, or -1 when idv is -1; shouldSave treats
	 * any difference from the instance's idv as a pending change.
	 */
	private int lv;

	/**
	Crée une nouvelle instance de FormEditor
	@param owner La fenêtre propriétaire de cette boite de dialogue
	**/
	public FormEditor(Window owner)
	{
		super(owner);
	}


	/**
	@throws Exception Erreur lancée si un problème avec le document
	**/
	protected boolean edit(Params params, String name, int idd, int idv, String[] args, boolean readOnly, boolean modal) throws Exception
	{
		// Both the read-only flag and the WRITE right must allow editing, otherwise every edit
		// control is disabled.
		this.editable = !readOnly && params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE);
		this.isManager = params.clientXML.hasRightOnModule("XML",RightConstants.MANAGE);
		this.setTitle(I18n.AToms.tr("Editer") + " (" + idd + ')');

		// The editable flag is passed on here, and the outer finally calls unlock for idd whenever
		// editable is true, whatever fails in between.
		this.currentDocument = params.clientXML.getDocument(idd, idv, this.editable);

		try
		{
			// Example: opening version 3 when the last is 5 gives lv = 5, which differs from the
			// instance's idv of 3, so closing offers to save even without edits, turning the old
			// version into a new one.
			this.lv = (idv == -1) ? -1 : params.clientXML.getLastVersionID(idd);
			// on nettoie la fiche
			JDomHelper.clean(this.currentDocument.getRootElement());
			this.currentName = params.clientXML.getDocumentName(idd);
			this.metas = this.currentDocument.getRootElement().getChild("metas");
			// Cloning keeps the dialog's meta edits off the baseline document until
			// getCurrentDocument copies them back in.
			if (this.metas == null) this.metas = new Element("metas");
			else                    this.metas = (Element)this.metas.clone();

			final Toolbar toolbar = new Toolbar(params);

			final JPanel content = new JPanel(new BorderLayout());
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(toolbar, BorderLayout.NORTH);
			this.getContentPane().add(content, BorderLayout.CENTER);

			JPanel meta;
			content.add(meta = new JPanel(new BorderLayout()), BorderLayout.NORTH);
			JPanel fields,options,panel;
			meta.add(fields = new JPanel(new GridLayout(1,0)), BorderLayout.CENTER);
			meta.add(options = new JPanel(new FlowLayout()), BorderLayout.EAST);
			fields.add(panel = new JPanel(new BorderLayout()));
			panel.add(new JLabel(I18n.AToms.tr("Nom :")), BorderLayout.WEST);
			panel.add(this.tfName = new JTextField(this.currentName),BorderLayout.CENTER);
			fields.add(panel = new JPanel(new BorderLayout()));
			panel.add(new JLabel(I18n.AToms.tr("Tag :")),BorderLayout.WEST);
			String tag = this.currentDocument.getRootElement().getAttributeValue("tag");
			panel.add(this.tfTag = new JTextField(tag),BorderLayout.CENTER);
			
			String defName = this.currentDocument.getRootElement().getAttributeValue("defName");
			options.add(this.cbSaveAlways = new JCheckBox(I18n.AToms.tr("Sauver toujours"), "true".equals(this.currentDocument.getRootElement().getAttributeValue("alwaysSave"))));
			this.cbSaveAlways.setToolTipText(I18n.AToms.tr("Permettre de sauver même si formulaire incomplet"));
			// Old metadata is migrated only when the user can edit, manages the XML module and the
			// tag is a valid identifier, since the type metas are keyed by that tag.
			if(this.editable && this.isManager && JDomHelper.isValidIdentifier(tag))
			{
				try
				{
					Map metas = null;
					// A category form becomes an IS_FOLDER type meta instead of an isCategory
					// attribute.
					if ("true".equals(this.currentDocument.getRootElement().getAttributeValue("isCategory")))
					{
						metas = params.clientXML.getDocumentTypeMetas(tag);
						metas.put("IS_FOLDER", "true");
					}

					if (defName != null)
					{
						// An empty defName still fetches the type metas, so the migration runs and
						// drops the attribute, but no XPATH_NAME is written.
						if (metas == null) metas = params.clientXML.getDocumentTypeMetas(tag);
						// migration du XPATH_NAME
						if (defName.length() > 0) metas.put("XPATH_NAME", defName);
					}

					// migration des metas NAME:xxx en XPATH_NAME:xxx
					Element migrate = (Element)this.metas.clone();
					// Works on the migrate copy, so this.metas keeps the NAME: entries if writing
					// the type metas fails.
					for (final Iterator iter = migrate.getChildren("meta").iterator(); iter.hasNext();)
					{
						final Element e = (Element)iter.next();
						final String key = e.getAttributeValue("name");
						if (key != null && key.startsWith("NAME:"))
						{
							iter.remove();
							if (metas == null) metas = params.clientXML.getDocumentTypeMetas(tag);
							// Example: a meta named NAME:fr with value " x " becomes the type meta
							// XPATH_NAME:fr with the trimmed value.
							metas.put("XPATH_NAME:"+key.substring(5), StringHelper.getStringTrimOrEmpty(e.getAttributeValue("value")));
						}
					}

					if (metas != null)
					{
						try
						{
							// on va essayer de migrer
							params.clientXML.setDocumentTypeMetas(tag, metas);
							// Removing the attributes from the baseline itself keeps
							// getCurrentDocument from writing isCategory back and makes the
							// migrated form count as changed.
							this.currentDocument.getRootElement().removeAttribute("isCategory");
							this.currentDocument.getRootElement().removeAttribute("defName");
							this.metas = migrate;
							// Clearing defName hides the default-name field, whose job is now done
							// by the XPATH_NAME type meta.
							defName = null;
						}
						catch (Exception ee)
						{
							// migration impossible, on garde l'ancien format
						}
					}
				}
				catch (Exception e)
				{
					// erreur ignoree, l'edition continue
					e.printStackTrace(); 
				}
			}
			
			if (defName != null)
			{
				fields.add(panel = new JPanel(new BorderLayout()));
				panel.add(new JLabel("Nom par déf : "),BorderLayout.WEST);
				panel.add(this.tfDefName = new JTextField(defName),BorderLayout.CENTER);
				this.tfDefName.setToolTipText(I18n.AToms.tr("expression XPath définissant automatiquement le nom"));
			}
			
			// A missing use attribute is parsed with the default 1, i.e. Swing only.
			int usages = StringHelper.parseInt(this.currentDocument.getRootElement().getAttributeValue("use"),1);
			this.bUsages = new JButton("Usages", ToolkitHelper.getIcon("images/16x16/monitor_window.png"));
			options.add(this.bUsages);
			this.bUsages.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(final ActionEvent e)
					{
						// The usage checkboxes live in a popup opened at the button's top-left
						// corner rather than in the panel.
						FormEditor.this.menuUsages.show(FormEditor.this.bUsages, 0, 0);
					}
				}
			);
			
			this.menuUsages = new JPopupMenu("Usages");
			// Each item maps to one bit of use: 1 Swing, 2 HTML, 4 AJAX, 8 Display, 0x10 Module;
			// use="5" checks Swing and AJAX.
			this.menuUsages.add(this.cbSwing   = new JCheckBoxMenuItem("Swing",   (usages & 1   ) != 0));
			this.menuUsages.add(this.cbHtml    = new JCheckBoxMenuItem("HTML",    (usages & 2   ) != 0));
			this.menuUsages.add(this.cbAjax    = new JCheckBoxMenuItem("AJAX",    (usages & 4   ) != 0));
			this.menuUsages.add(this.cbDisplay = new JCheckBoxMenuItem("Display", (usages & 8   ) != 0));
			this.menuUsages.add(this.cbModule  = new JCheckBoxMenuItem("Module",  (usages & 0x10) != 0));
			Utils.setFont(this.menuUsages, AbstractModule.MICRO_FONT);
			this.cbSwing.setToolTipText(I18n.AToms.tr("Disponible dans l'interface javawebstart/swing"));
			this.cbHtml.setToolTipText(I18n.AToms.tr("Disponible pour l'affichage HTML"));
			this.cbAjax.setToolTipText(I18n.AToms.tr("Disponible pour les formulaires AJAX"));
			this.cbDisplay.setToolTipText(I18n.AToms.tr("Disponible pour la mise en forme des fiches"));
			this.cbModule.setToolTipText(I18n.AToms.tr("Disponible pour les modules"));
			
			// Toggling any item goes through itemStateChanged, which recomputes the usage mask and
			// pushes it to the editor.
			this.cbSwing.addItemListener(this);
			this.cbHtml.addItemListener(this);
			this.cbAjax.addItemListener(this);
			this.cbDisplay.addItemListener(this);
			this.cbModule.addItemListener(this);

			// Toggles the non-modal meta dialog; its selected state mirrors whether that dialog is
			// shown.
			options.add(this.tbMeta = new JToggleButton("Form", ToolkitHelper.getIcon("images/16x16/application_form.png")));
			this.tbMeta.addItemListener(this);
			// Only module managers get this button; elsewhere bMetas stays null and can never
			// match an event source.
			if(params.clientXML.hasRightOnModule("XML",RightConstants.MANAGE))
			{
				options.add(this.bMetas = new JButton("Meta", ToolkitHelper.getIcon("images/16x16/server_information.png")));
				this.bMetas.addActionListener(this);
			}

			this.editor = new SwingEditor(toolbar, this.editable);
			// Must run after the popup items and bUsages exist, because getFormUsage reads the
			// items and relabels the button.
			this.editor.setFormUsage(this.getFormUsage());

			// The editor gets a clone with both transform wrappers detached, so it never shows
			// them and the baseline keeps them for comparison.
			final Document doc = (Document)this.currentDocument.clone();
			this.transformAtLoad = doc.getRootElement().getChild("transform_at_load");
			if (this.transformAtLoad != null)
			{
				this.transformAtLoad.detach();
				this.transformAtLoad = this.transformAtLoad.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
			}
			this.transformAtSave = doc.getRootElement().getChild("transform_at_save");
			if (this.transformAtSave != null)
			{
				this.transformAtSave.detach();
				this.transformAtSave = this.transformAtSave.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
			}
			this.editor.load(doc);
			this.editor.setEditable(this.editable);

			this.tfName.setEditable(this.editable);
			this.tfTag.setEditable(this.editable);
			// Verifiers are installed only when editable; shouldSave and check return early when
			// not editable, so they never ask these fields for a verifier that is not there.
			if (this.editable) new XmlTagInputVerifier(this.tfTag,true);
			if (this.tfDefName != null)
			{
				this.tfDefName.setEditable(this.editable);
				if (this.editable) new XPathInputVerifier(this.tfDefName,false);
			}

			Utils.setFont(meta, AbstractModule.MICRO_FONT);

			content.add(new JScrollPane(this.editor), BorderLayout.CENTER);

			content.add(panel = new JPanel(new FlowLayout()),BorderLayout.SOUTH);
			panel.add(this.bSave    = ToolkitHelper.createButton("SAVE"));
			this.bSave.addActionListener(this);
			this.bSave.setEnabled(this.editable);
			panel.add(this.bClose   = ToolkitHelper.createButton("CLOSE"));
			this.bClose.addActionListener(this);
			panel.add(new JSeparator());
			panel.add(this.bPreview = ToolkitHelper.createButton("PREVIEW"));
			this.bPreview.addActionListener(this);
			// The XML diff needs both edit rights and MANAGE on this document; otherwise bDiff
			// stays null.
			if (this.editable && params.clientXML.hasRightOnDocument(idd, RightConstants.MANAGE))
			{
				panel.add(this.bDiff    = new JButton(I18n.AToms.tr("Comparer XML"),ToolkitHelper.getIcon("images/16x16/clock_history_frame.png")));
				this.bDiff.addActionListener(this);
			}
			Utils.setFont(panel, AbstractModule.MICRO_FONT);

			// Closing the window must go through windowClosing and close() so unsaved changes are
			// prompted for.
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			this.addWindowListener(this);
			Utils.pack(this, false, false);

			// The global key listener is added for the time the window is shown, and the finally
			// removes it even if showing throws.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
			try
			{
				this.setVisible(true);
			}
			finally
			{
				Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			}

			return this.isChanged();
		}
		finally
		{
			if (this.editable)params.clientXML.unlock(idd);
		}
	}

	/**
	 * Starts from all five bits (31) and clears each one whose item is unchecked, building the
	 * button label from the checked ones; Swing and AJAX checked give 5 and the label "Usages
	 * [SA]", none checked gives 0 and "Usages [?]".
	 */
	private int getFormUsage()
	{
		StringBuilder build = new StringBuilder(16).append(I18n.AToms.tr("Usages")).append(" [");
		int usage = 31;

		if (!this.cbSwing.isSelected()) usage &= ~1;
		else build.append('S');
		if (!this.cbHtml.isSelected()) usage &= ~2;
		else build.append('H');
		if (!this.cbAjax.isSelected()) usage &= ~4;
		else build.append('A');
		if (!this.cbDisplay.isSelected()) usage &= ~8;
		else build.append('D');
		if (!this.cbModule.isSelected()) usage &= ~0x10;
		else build.append('M');

		if (usage == 0) build.append('?');
		this.bUsages.setText(build.append(']').toString());

		return usage;
	}

	/**
	 * Returns the document to save, or null when there is nothing to save. An invalid tag or XPath
	 * also returns the document, so the save path reaches check() and reports the error instead of
	 * closing silently.
	 */
	protected Document shouldSave()
	{
		if (!this.editable) return null;
		final Document doc = this.getCurrentDocument();
		if (!this.currentName.equals(this.tfName.getText().trim())) return doc;
		if (this.lv != this.idv) return doc;
		if (!this.tfTag.getInputVerifier().verify(this.tfTag)) return doc;
		if (this.tfDefName != null && !this.tfDefName.getInputVerifier().verify(this.tfDefName)) return doc;
		return JDomHelper.equals(this.currentDocument, doc) ? null : doc;
	}

	public Document getCurrentDocument()
	{
		// The editor output is renamed to swingForm, and the header fields and side state are then
		// written onto it.
		final Element currentElement = this.editor.save().setName("swingForm");
		JDomHelper.clean(currentElement);

		currentElement.setAttribute("tag", this.tfTag.getText().trim());
		if (this.tfDefName != null) currentElement.setAttribute("defName", this.tfDefName.getText().trim());
		currentElement.setAttribute("alwaysSave", Boolean.toString(this.cbSaveAlways.isSelected()));
		
		// isCategory is copied only while the baseline still has it, i.e. when the migration did
		// not run or failed.
		if ("true".equals(this.currentDocument.getRootElement().getAttributeValue("isCategory")))
			currentElement.setAttribute("isCategory", "true");

		currentElement.setAttribute("use", String.valueOf(this.getFormUsage()));

		// Any metas from the editor output are discarded in favour of the dialog's working copy,
		// which is inserted only when it has children.
		Element metas = currentElement.getChild("metas");
		if (metas != null) metas.detach();
		if (!this.metas.getChildren().isEmpty())
			currentElement.getChildren().add(0, (Element)this.metas.clone());

		// Each insertion goes to index 0, so the final order is transform_at_load,
		// transform_at_save, metas, then the form content.
		if (this.transformAtSave != null)
			currentElement.getChildren().add(0, new Element("transform_at_save").addContent((Element)this.transformAtSave.clone()));

		if (this.transformAtLoad != null)
			currentElement.getChildren().add(0, new Element("transform_at_load").addContent((Element)this.transformAtLoad.clone()));

		final Document doc = new Document(currentElement);
		JDomHelper.clean(doc);
		return doc;
	}

	/**
	 * A null document means nothing changed: no server call is made, but the user is still told
	 * the document was saved and true is returned.
	 */
	protected boolean save(final Document doc)
	{
		try
		{
			if (doc != null)
			{
				// Invalid tag or XPath blocks the save before any server call.
				final String syntaxError = this.check();
				if (syntaxError!=null)
				{
					JOptionPane.showMessageDialog(this,syntaxError,I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
					return false;
				}
				
				final String newName = this.tfName.getText().trim();
				// A false result from updateDocument leaves all state as it was and reports
				// failure to close().
				if(this.params.clientXML.updateDocument(this.idd, newName, doc))
				{
					this.setChanged(false);
					this.currentName = newName;
					// The saved document becomes the new baseline, and both lv and idv become -1
					// so the version rule in shouldSave stops firing.
					this.currentDocument = (Document)doc.clone();
					this.lv = -1;
					this.idv = -1;
				}
				else return false;
			}
			JOptionPane.showMessageDialog(this.bSave,I18n.AToms.tr("Document sauvé"));
			return true;
		}
		catch (Exception e)
		{
			this.params.showErrorMessage(this,e);
		}
		return false;
	}

	private void close()
	{
		// Nothing to save, including a read-only editor, disposes at once without asking.
		final Document doc = this.shouldSave();
		if (doc != null)
		{
			int res = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);

			// Cancel or closing the prompt keeps the editor open, as does a failed save. No disposes without saving.
			if (res==JOptionPane.CANCEL_OPTION || res==JOptionPane.CLOSED_OPTION) return;

			if (res==JOptionPane.YES_OPTION)
			{
				if(!this.save(doc))
					return;
			}
		}
		this.dispose();
	}

	/** Vérifie la syntaxe du formulaire
	 * @return Un message d'erreur si échec, sinon null
	 */
	protected String check()
	{
		// A read-only editor always passes, as its fields cannot change and have no verifiers.
		if (!this.editable) return null;
		if (!this.tfTag.getInputVerifier().verify(this.tfTag))
			return I18n.AToms.tr("tag du formulaire non valide :") + ' ' + this.tfTag.getText();
		if (this.tfDefName != null && !this.tfDefName.getInputVerifier().verify(this.tfDefName))
			return I18n.AToms.tr("expression XPath du nom par défaut non valide :") + ' ' + this.tfDefName.getText();
		return null;
	}

	//
	// ItemListener
	//
	public void itemStateChanged(final ItemEvent e)
	{
		// The dialog is built on first selection and then only hidden and shown again, so its
		// table keeps working on the same metas element.
		if (e.getSource() == this.tbMeta)
		{
			if (this.tbMeta.isSelected())
			{
				if (this.dialog == null) this.dialog = new DialogMeta();
				this.dialog.setVisible(true);
			}
			else
			{
				this.dialog.setVisible(false);
			}
		}
		else if (e.getSource() instanceof JCheckBoxMenuItem)
		{
			// Each usage toggle recomputes the mask, which also refreshes the button label, and
			// passes it to the editor.
			this.editor.setFormUsage(this.getFormUsage());
		}
	}


	//
	// ActionListener
	//
	public void actionPerformed(final ActionEvent e)
	{
		try
		{
			// bDiff and bMetas may be null, which is why a null source is rejected before the
			// identity checks.
			final Object source = e.getSource();
			if (source == null) return;

			if (source == this.bSave)
			{
				// shouldSave may return null, which save treats as nothing to do and still reports
				// success.
				this.save(this.shouldSave());
			}
			else if (source == this.bClose)
			{
				this.close();
			}
			else if (source == this.bPreview)
			{
				// The preview uses only the editor output and header fields, without metas,
				// transforms or usage bits, and is shown only if check() passes.
				final Element element = this.editor.save().setName("swingForm");
				final String syntaxError = this.check();
				if (syntaxError!=null)
				{
					JOptionPane.showMessageDialog(this,syntaxError,I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					element.setAttribute("tag", this.tfTag.getText().trim());
					if (this.tfDefName != null) element.setAttribute("defName", this.tfDefName.getText().trim());
					element.setAttribute("alwaysSave", Boolean.toString(this.cbSaveAlways.isSelected()));
					JDomHelper.clean(element);
					new FormPlayer(this, new Document(element));
				}
			}
			else if (source == this.bDiff)
			{
				// Compares the last saved baseline with what would be saved now, in a resizable
				// non-modal dialog.
				final DiffComponent comp = new DiffComponent(128, AbstractModule.MICRO_FONT);
				comp.setAttributesExpanded(true);
				comp.set(this.currentDocument, this.getCurrentDocument());
				JDialog test = new JOptionPane(comp, JOptionPane.PLAIN_MESSAGE).createDialog(this, I18n.AToms.tr("Comparer"));
				test.setResizable(true);
				test.setModal(false);
				test.setVisible(true);

			}
			else if(source == this.bMetas)
			{
			   // The type metas are keyed by the tag as currently typed, and nothing opens while
			   // it is not a valid identifier.
			   String idd = this.tfTag.getText().trim();
			   if(JDomHelper.isValidIdentifier(idd))
			   {
			      DialogEditTypeMetas.edit(this,this.params,idd);
			   }
			}
		}
		catch (Exception exception)
		{
			this.params.showErrorMessage(this, exception);
		}
	}

	//
	// WindowListener
	//
	public void windowClosing(final WindowEvent e)
	{
		this.close();
	}
	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	//
	// AWTEventListener
	//
	public void eventDispatched(final AWTEvent event)
	{
		// F3 : edition de l'element sous la souris
		if (event instanceof KeyEvent && this.isActive())
		{
			final KeyEvent e = (KeyEvent)event;
			// Acts only on the release of F3 while this window is active, so each key press
			// triggers one edit.
			if (e.getKeyCode() == KeyEvent.VK_F3 && e.getID() == KeyEvent.KEY_RELEASED)
			{
				final Point loc = MouseInfo.getPointerInfo().getLocation();
				if (loc != null)
				{
					Point p = new Point(loc);
					// Screen coordinates are converted into the editor's space so the deepest
					// component under the mouse can be found.
					SwingUtilities.convertPointFromScreen(p, this.editor);
					Component clicked = SwingUtilities.getDeepestComponentAt(this.editor, p.x, p.y);
					SwingEditor toSearch = Utils.getFirstOfClass(clicked, SwingEditor.class);
					if (toSearch != null)
					{
						ArrayList<Form.Item> items = new ArrayList<Form.Item>();
						// The first item whose component contains the clicked component, or lies
						// inside it, is edited and the loop stops at that match.
						toSearch.findFormItems(items, true);
						for (final Form.Item item : items)
						{
							if (SwingUtilities.isDescendingFrom(clicked, item.getComponent()) || SwingUtilities.isDescendingFrom(item.getComponent(), clicked))
							{
								try
								{
									item.edit();
								}
								catch (Exception ex)
								{
									this.params.showErrorMessage(toSearch, ex);
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	
	//
	// Private class
	//
	private final class DialogMeta extends JDialog implements WindowClosingListener, TableModelListener, ActionListener
	{
		private final JTable   table;
		private final JComboBox combo;
		private final JButton  btload;
		private final JButton  btsave;

		/**
		 * Non-modal, so the form stays usable while metas are edited.
		 */
		DialogMeta()
		{
			super(FormEditor.this, I18n.AToms.tr("Méta-Informations"), false);
			this.getContentPane().setLayout(new BorderLayout());
			// The table is backed by the shared metas element: meta children with name and value
			// columns, editable only when the form is.
			ElementModel model = new ElementModel(FormEditor.this.metas, "meta", "name","value", FormEditor.this.editable);
			model.addTableModelListener(this);
			this.table = new JTable(model);

			this.combo = new JComboBox();
			this.combo.setEditable(true);
			this.updateCombo();
			// Meta names are typed or picked in an editable combo that offers the predefined form
			// metas plus an empty entry.
			this.table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(this.combo));

			this.getContentPane().add(new JScrollPane(this.table), BorderLayout.CENTER);

			JPanel panel = new JPanel();
			panel.add(this.btload = new JButton(I18n.AToms.tr("Transformation au chargement")));
			this.btload.addActionListener(this);
			panel.add(this.btsave = new JButton(I18n.AToms.tr("Transformation à l'enregistrement")));
			this.btsave.addActionListener(this);
			this.getContentPane().add(panel, BorderLayout.SOUTH);

			ToolkitHelper.addWindowClosingListener(this, this, 0);
			this.pack();
			this.setLocationRelativeTo(FormEditor.this.tbMeta);
		}

		private void updateCombo()
		{
			// The TreeSet sorts the names and merges duplicates, and the combo model is rebuilt
			// after each table change.
			final TreeSet set = new TreeSet(MetaHelper.PREFINED_FORM_METAS);
			set.add("");
			this.combo.setModel(new DefaultComboBoxModel(set.toArray()));
		}

		public void tableChanged(TableModelEvent e)
		{
			this.updateCombo();
		}

		public void windowClosing(AWTEvent e)
		{
			// Ends any cell edit in progress so a half-typed value is kept; the exception raised
			// when no editor is active is ignored.
			try { this.table.getCellEditor().stopCellEditing();} catch (Exception ee) {}
			// Unselecting the toggle runs itemStateChanged, which hides this dialog.
			FormEditor.this.tbMeta.setSelected(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == this.btload)
			{
				// With no transform yet, editing starts from the dummy stylesheet.
				final Document doc = new Document((FormEditor.this.transformAtLoad == null) ? XSLHelper.getDummyXSLT() : (Element)FormEditor.this.transformAtLoad.clone());
				final Document res = EditXMLDialog.editXSLT(this, doc);
				// A null result, i.e. a cancelled edit, leaves the transform as it was.
				if(res != null)
				{
					final Element element = res.detachRootElement();
					// An empty stylesheet or one equal to the dummy clears the transform, so
					// getCurrentDocument writes no transform_at_load wrapper.
					if(element.getChildren().isEmpty() || JDomHelper.equals(element,XSLHelper.getDummyXSLT()))
						FormEditor.this.transformAtLoad = null;
					else
						FormEditor.this.transformAtLoad = element;
				}
			}
			else if (e.getSource() == this.btsave)
			{
				// Same flow as the load transform, applied to transformAtSave.
				final Document doc = new Document((FormEditor.this.transformAtSave == null) ? XSLHelper.getDummyXSLT() : (Element)FormEditor.this.transformAtSave.clone());
				final Document res = EditXMLDialog.editXSLT(this, doc);
				if(res != null)
				{
					final Element element = res.detachRootElement();
					// An empty stylesheet or one equal to the dummy means no transform_at_save
					// wrapper is saved.
					if(element.getChildren().isEmpty() || JDomHelper.equals(element,XSLHelper.getDummyXSLT()))
						FormEditor.this.transformAtSave = null;
					else
						FormEditor.this.transformAtSave = element;
				}
	        }
		}
	}
}
