/*
 * Lets a JTable cell edit one field of the XML document behind a row, using a form definition
 * chosen for the row's document type. isCellEditable and getTableCellEditorComponent resolve the
 * form through a shared cache (getSwingForm), find the field's component description with Locator,
 * and build a typed Editor around one of six reused Swing widgets. While editing, the row's
 * document id sits in locked, with the loaded document and editor beside it. On commit the edited
 * document is optionally validated remotely, transformed and sent back, and the table cell is
 * updated. Every exit path goes through canceled, which unlocks and clears that shared state.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.net.RemoteValidation;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.verifier.RegexInputVerifier;
import be.belvino.xml.text.form.swing.FormPlayer;
import be.belvino.xml.text.form.swing.SwingItem;
import be.belvino.xml.xsl.AtomsURIResolver;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * Acts both as the table's cell editor and as a listener on itself, so stopping or cancelling
 * editing runs editingStopped or editingCanceled below.
 */
final class SpecialCellEditor extends AbstractCellEditor implements TableCellEditor, CellEditorListener
{
	/**
	 * Caches resolved forms per "type:categoryID" key, including a placeholder with idd -1 for
	 * types that have no usable form, so repeated isCellEditable checks do not refetch. It is
	 * accessed only inside synchronized blocks.
	 */
	private final CacheObjectObjectTime<String, SwingForm> cacheForms = new CacheObjectObjectTime<String, SwingForm>(128, 60*1000);

        private ModuleXML module;
	private final JTable table;
	private final ArrayList<ItemXML> data;
	
	private Structure structure;
	
	/**
	 * Id of the document currently open for editing, or -1 when none is. editor and document are
	 * set and cleared together with it, and most handlers return early when it is negative.
	 */
	private int locked = -1;
	private Document document;
	private Editor editor;
	
	/**
	 * These widgets are created once and shared by every Editor of the matching kind; each Editor
	 * reconfigures its widget in getComponent before returning it.
	 */
	private final JTextField textfield = new JTextField();
	private final JIntegerSpinner intSpinner = new JIntegerSpinner();
	private final JDoubleSpinner doubleSpinner = new JDoubleSpinner();
	private final JCheckBox checkbox = new JCheckBox();
	private final JComboBox combo = new JComboBox(new DefaultComboBoxModel());
	private final JDateField dateField = new JDateField();

	SpecialCellEditor(final ModuleXML module, final JTable table, final ArrayList<ItemXML> data)
	{
                this.module = module;
		this.table = table;
		this.data = data;
		
		addCellEditorListener(this);
		
		checkbox.setHorizontalAlignment(JCheckBox.CENTER);
		
		// Escape releases the document without saving; Enter commits through the table's current
		// cell editor, which leads to editingStopped.
		final KeyAdapter key_listener = new KeyAdapter()
		{
			@Override
			public void keyPressed(final KeyEvent ev)
			{
				if(ev.getKeyCode() == KeyEvent.VK_ESCAPE)
					canceled();
				else if(ev.getKeyCode() == KeyEvent.VK_ENTER)
				{
					final JTable table = SpecialCellEditor.this.table;
					if(table.getCellEditor() != null)
						table.getCellEditor().stopCellEditing();
				}
			}
		};
		// Leaving the editor for anything other than the table, one of the shared widgets, a
		// spinner's or combo's inner part, or an open date popup cancels the edit and unlocks the
		// document.
		final FocusAdapter focus_listener = new FocusAdapter()
		{
			@Override
			public void focusLost(final FocusEvent e)
			{
				final JTable table = SpecialCellEditor.this.table;
				final Component opp = e.getOppositeComponent();

				if((locked < 0)
					|| (opp == table)
					|| (opp == textfield)
					|| (opp == intSpinner)
					|| (opp == doubleSpinner)
					|| (opp == checkbox)
					|| (opp == combo)
					|| (opp == dateField)
					|| (intSpinner.isAncestorOf(opp))
					|| (doubleSpinner.isAncestorOf(opp))
					|| (combo.isAncestorOf(opp))
					|| (dateField.popupIsShowing()))
				{
					return;
				}
				
				if(table.getCellEditor() != null)
					table.getCellEditor().cancelCellEditing();
				canceled();
			}
		};
		
		textfield.addKeyListener(key_listener);
		intSpinner.addKeyListener(key_listener);
		doubleSpinner.addKeyListener(key_listener);
		checkbox.addKeyListener(key_listener);
		combo.addKeyListener(key_listener);
		dateField.addKeyListener(key_listener);
		
		textfield.addFocusListener(focus_listener);
		checkbox.addFocusListener(focus_listener);
		combo.addFocusListener(focus_listener);
		intSpinner.addFocusListener(focus_listener);
		intSpinner.getEditor().addFocusListener(focus_listener);
		doubleSpinner.addFocusListener(focus_listener);
		doubleSpinner.getEditor().addFocusListener(focus_listener);
		dateField.addFocusListener(focus_listener);
		
		// Checkbox toggles and combo selections are saved immediately, without waiting for the
		// editor to stop.
		final ItemListener item_listener = new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				if((locked < 0)
					|| (editor == null)
					|| (document == null))
				{
					return;
				}
				
				if(table.getCellEditor() == null)
					return;
				
				// A combo selection change fires a DESELECTED event for the old item and a
				// SELECTED event for the new one; only the second triggers a save.
				if((e.getSource() == combo)
					&& (e.getStateChange() == ItemEvent.DESELECTED))
				{
					return;
				}
				
				// Checks focus so that setSelected called from BooleanEditor.load, while the
				// checkbox is not yet focused, does not write back.
				if((e.getSource() == checkbox)
					&& !checkbox.isFocusOwner())
				{
					return;
				}
				
				save();
			}
		};
		
		checkbox.addItemListener(item_listener);
		combo.addItemListener(item_listener);
	}
	
	/**
	 * Writes the widget's value into the held document, validates it if the form names a
	 * validation URL, and sends it only when it differs from the snapshot. Unlike editingStopped
	 * it leaves the lock in place, so editing can continue.
	 */
	private void save()
	{
        final Editor editor = this.editor;
		// Snapshot taken before editor.save mutates the document; it is compared afterwards to
		// skip a needless update.
		final Document ori = (Document)document.clone();
		
		editor.save(document);

		try
		{
			// Read before any validation reload, so the table shows what the user entered.
			final String string = editor.get();
			
			if(editor.sf.validation != null)
			{
                String error = RemoteValidation.check(
                        module.params.clientXML.id_user,
                        String.valueOf(module.params.clientXML.getMainCategory(locked)),
						String.valueOf(locked),
                        String.valueOf(editor.sf.idd),
                        document,
                        editor.sf.validation);
				// On a validation error the user is warned and nothing is sent; the document keeps
				// the rejected value in memory.
				if(error != null)
				{
					JOptionPane.showMessageDialog(null, error, I18n.AToms.tr("Sauver"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Reloads the widget from the document after a successful validation.
				editor.load(document);
			}
			
			if(JDomHelper.equals(ori, document))
				return;
			
			// The stored form is the result of the save-side stylesheet, while the held document
			// stays in the load-side shape.
			module.params.clientXML.updateDocument(locked, editor.transformAtSave(document));
			
			table.setValueAt(string, table.getSelectedRow(), table.getSelectedColumn());
		}
		catch(final Exception e)
		{
			module.params.showErrorMessage(table, e);
		}
	}
	
	@Override
	public Object getCellEditorValue()
	{
        final Editor editor = this.editor;
		// Returns null when no edit is in progress, otherwise the editor's display string.
		return editor == null ? null : editor.get();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
	{
		// Releases any document still held from a previous edit before another one is opened.
		canceled();
		
		table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			final int c = table.convertColumnIndexToModel(column);
			
			// Same eligibility rules as isCellEditable; a null return leaves the cell without an
			// editor component.
			if((structure == null) || !structure.isEditable(c))
				return null;
			
			final AbstractItemXML item = data.get(row);

			if((item.isDeleted() == true)
				|| (item.isDocument() == false))
				return null;

			final String tag = structure.getColumnTag(c);
			// for attribute
			if((tag == null)
				|| !tag.startsWith("/"))
				return null;

			// One-element array so the anonymous client task can hand the component back to this
			// method.
			final Component[] component = new Component[]{null};
			module.params.clientXML.multipleSend(new RunnableClient()
			{
				@Override
				public void runClient() throws Exception
				{
					final String tmp = item.getType();

					final SwingForm sf = getSwingForm(tmp);
					if(sf == null)
						return;

					// getEditor returns null for unsupported component classes or disabled,
					// read-only or translated components, ending the setup quietly.
					editor = getEditor(sf, tag, new Item(item.getIDD(), item.getType()));
					
					if(editor == null)
						return;
					
					if(!module.params.clientXML.hasRightOnDocument(item.getIDD(), RightConstants.WRITE))
						return;
					
					document = module.params.clientXML.getDocument(item.getIDD(), true);
					
					if(document == null)
						return;

					// Stays true until the document has been transformed and loaded; if either
					// step throws, the finally block unlocks and clears the shared state so no
					// lock is left behind.
					boolean bool = true;
					try
					{
						// Set before the transform so that, from here on, canceled or the finally
						// block can release this id.
						locked = item.getIDD();
						document = editor.transformAtLoad(document);
						editor.load(document);
						bool = false;

						final JComponent editorComponent = editor.getComponent();
						if(editorComponent != null)
						{
							// Matches the table's font so the editor looks like the cell it
							// covers.
							editorComponent.setFont(table.getFont());
							component[0] = editorComponent;
						}
					}
					finally
					{
						if(bool)
						{
							module.params.clientXML.unlock(item.getIDD());
							locked = -1;
							editor = null;
							document = null;
						}
					}
				}
			});
			
			return component[0];
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			module.params.showErrorMessage(table, e);
			return null;
		}
		finally
		{
			table.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Swapping the column structure first cancels any active edit and releases its lock, since
	 * column tags may change meaning.
	 */
	void setStucture(final Structure structure)
	{
		if(table.getCellEditor() != null)
			table.getCellEditor().cancelCellEditing();
		
		canceled();

		this.structure = structure;
	}

	/**
	 * Holds a form definition: its document id, the form document, optional load and save
	 * stylesheets and an optional remote validation URL. The no-argument constructor leaves idd at
	 * -1, which getSwingForm uses as the "no form" placeholder.
	 */
	final class SwingForm
	{
		int idd = -1;
		Document document;
		Transformer transformAtLoad;
		Transformer transformAtSave;
		URL validation;

		SwingForm()
		{
		}

		/**
		 * Fetches the form document and compiles its stylesheets. Embedded xsl:stylesheet elements
		 * under transform_at_load and transform_at_save are read first; meta entries with the same
		 * names, processed afterwards, replace them with the document found for their alias.
		 * Unknown aliases or missing documents are skipped, keeping the earlier choice.
		 */
		SwingForm(final int idd) throws Exception
		{
			this.idd = idd;

			document = module.params.clientXML.getDocument(idd);
			
			final Element root_element = document.getRootElement();
	
            Document document_transform_at_load = null;
            Document document_transform_at_save = null;
            final Element transform_at_load = root_element.getChild("transform_at_load");
            if(transform_at_load != null)
            {
                final Element stylesheet = transform_at_load.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
                if(stylesheet != null)
                    document_transform_at_load = new Document((Element)stylesheet.clone());
            }
            final Element transform_at_save = root_element.getChild("transform_at_save");
            if(transform_at_save != null)
            {
                final Element stylesheet = transform_at_save.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
                if(stylesheet != null)
                    document_transform_at_save = new Document((Element)stylesheet.clone());
            }
	
			final Element metass = root_element.getChild("metas");
			if(metass != null)
			{
				@SuppressWarnings("unchecked")
                final List<Element> metas = (List<Element>)metass.getChildren("meta");
				// A meta without a name attribute makes n null, and the equals call then throws,
				// failing the whole form.
				for(final Element meta : metas)
				{
					final String n = meta.getAttributeValue("name");
					if(n.equals("remote_validation"))
					{
						validation = module.params.clientXML.getURL(meta.getAttributeValue("value"));
					}
                    else if(n.equals("transform_at_load"))
                    {
                        final String alias = meta.getAttributeValue("value");
                        final int idd2 = module.params.clientXML.getDocumentForAlias(alias);
                        if(idd2 <= 0) continue;
                        
                        final Document document3 = module.params.clientXML.getDocument(idd2);
                        if(document3 == null) continue;
                        
                        document_transform_at_load = document3;
                    }
                    else if(n.equals("transform_at_save"))
                    {
                        final String alias = meta.getAttributeValue("value");
                        final int idd2 = module.params.clientXML.getDocumentForAlias(alias);
                        if(idd2 <= 0) continue;
                        
                        final Document document3 = module.params.clientXML.getDocument(idd2);
                        if(document3 == null) continue;
                        
                        document_transform_at_save = document3;
                    }
				}
			}
	
			// Both transformers share one factory and URI resolver, so includes and imports in
			// either stylesheet resolve through the client.
			if((document_transform_at_load != null) || (document_transform_at_save != null))
			{
				final TransformerFactory tf = TransformerFactory.newInstance();

				final AtomsURIResolver atoms_uri_resolver = new AtomsURIResolver(module.params.clientXML, 100, 2000);
                tf.setURIResolver(atoms_uri_resolver);
	
				if(document_transform_at_load != null)
				{
					transformAtLoad = tf.newTransformer(new JDOMSource(document_transform_at_load));
					// Stylesheet parameters are filled from the names the stylesheet declares,
					// with this form's idd; the trailing -1 is passed as given.
					FormPlayer.setParameters(
                            module.params,
                            transformAtLoad,
                            XSLHelper.getParamNames(document_transform_at_load, atoms_uri_resolver),
                            idd,
                            -1);
				}
				if(document_transform_at_save != null)
				{
					transformAtSave = tf.newTransformer(new JDOMSource(document_transform_at_save));
					FormPlayer.setParameters(
                            module.params,
                            transformAtSave,
                            XSLHelper.getParamNames(document_transform_at_save, atoms_uri_resolver),
                            idd,
                            -1);
				}
			}
		}
	}

	/**
	 * Resolves the form for a document type in the selected category, caching both hits and
	 * misses. Types that have a predefined editor or an XML_EDITOR meta get no form here.
	 * Otherwise the form id from Editor.getEditorFor is used only if the form's root "tag"
	 * attribute equals the type; for type "wine" and category 12 the key is "wine:12". Any
	 * exception yields null and is not cached.
	 */
	private SwingForm getSwingForm(final String type)
	{
		try
		{
			final Category criteria = module.getSelectedCategory();
			final String key = type + ":" + criteria.getID();

			SwingForm sf;
			synchronized(cacheForms)
			{
				sf = cacheForms.get(key);
			}
			if(sf != null)
			{
				// A cached placeholder means this type was already found to have no usable form.
				return sf.idd == -1 ? null : sf;
			}
				
			if(!be.belvino.xml.edit.Editor.predefinedEditors.containsKey(type) && !(module.params.clientXML.getDocumentTypeMeta(type, "XML_EDITOR") != null))
			{
			    String s = be.belvino.xml.edit.Editor.getEditorFor(module.main.owner, module.params, type, null, criteria.getFilter(module));
                
                if(s != null)
                {
                    // getEditorFor returns the form id as text; a non-numeric value throws and
                    // ends in the catch below.
                    sf = new SwingForm(Integer.parseInt(s));
                    
                    if((sf.document == null) || !type.equals(sf.document.getRootElement().getAttributeValue("tag")))
                        sf = null;
                }
			}
			if(sf == null)
				sf = new SwingForm();
				
			synchronized(cacheForms)
			{
				cacheForms.put(key, sf);
			}
			
			return sf.idd == -1 ? null : sf;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Cheap pre-check used by the table: column editable in the structure, tag is a document path,
	 * row is a live document, and its type has a form. Unlike getTableCellEditorComponent it
	 * neither locks nor loads the document, so an edit can still be refused when it starts.
	 */
	boolean isCellEditable(final int row, final int column)
	{
		try
		{
			final int c = table.convertColumnIndexToModel(column);

			if((structure == null)
				|| !structure.isEditable(c))
			{
				return false;
			}
			
			final String tag = structure.getColumnTag(c);
			// for attribute
			if((tag == null)
				|| !tag.startsWith("/"))
				return false;

			final AbstractItemXML item = data.get(row);

			if((item.isDeleted() == true)
				|| (item.isDocument() == false))
			{
				return false;
			}

			if(getSwingForm(item.getType()) != null)
				return true;
			
			return false;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Commits the edit: the same save, validate, compare and update sequence as save, but the
	 * finally block always calls canceled, so the lock is released whether the update succeeds,
	 * fails validation or throws.
	 */
	@Override
	public void editingStopped(final ChangeEvent e)
	{
		if((locked < 0)
			|| (editor == null)
			|| (document == null))
		{
			return;
		}
		
		try
		{
			final Document ori = (Document)document.clone();
			
			editor.save(document);

			if(editor.sf.validation != null)
			{
				final String error = RemoteValidation.check(
                        module.params.clientXML.id_user,
                        String.valueOf(module.params.clientXML.getMainCategory(locked)),
						String.valueOf(locked),
                        String.valueOf(editor.sf.idd),
                        document,
                        editor.sf.validation,
						I18n.AToms.getLocale());
				if(error != null)
				{
					JOptionPane.showMessageDialog(null, error, I18n.AToms.tr("Sauver"), JOptionPane.WARNING_MESSAGE);
					// Returning here still runs the finally block, so a rejected value is dropped
					// and the document unlocked.
					return;
				}
				editor.load(document);
			}
			
			if(JDomHelper.equals(ori, document))
				return;
			
			module.params.clientXML.updateDocument(locked, editor.transformAtSave(document));
			
			table.setValueAt(editor.get(), table.getSelectedRow(), table.getSelectedColumn());
		}
		catch(final Exception ee)
		{
			module.params.showErrorMessage(table, ee);
		}
		finally
		{
			canceled();
		}
	}

	@Override
	public void editingCanceled(final ChangeEvent e)
	{
		canceled();
	}
	
	/**
	 * Unlocks the held document and clears the edit state. The fields are reset even if unlock
	 * throws, so a failed unlock never leaves the editor thinking a document is still open.
	 */
	private void canceled()
	{
		if(locked < 0)
			return;
		try
		{
			module.params.clientXML.unlock(locked);
		}
		catch(final Exception ee)
		{
			ee.printStackTrace();
		}
		finally
		{
			locked = -1;
			editor = null;
			document = null;
		}
	}

	/**
	 * Picks the Editor subclass from the "class" attribute of the component element that the tag
	 * locates in the form. Any constructor failure, such as a disabled component or an invalid
	 * tag, is printed and turned into null.
	 */
	private Editor getEditor(final SwingForm sf, final String tag, final Item item)
	{
		try
		{
			final Locator locator = new Locator(tag);
			final Element config = locator.findComponent(sf.document.getRootElement(), 1);
			if(config == null)
				return null;

			// the component class decides which editor is used
			final String cls = config.getAttributeValue("class");
			if("javax.swing.JTextField".equals(cls))
				return new StringEditor(sf, locator, config);
			if("be.belvino.util.swing.JIntegerSpinner".equals(cls))
				return new IntEditor(sf, locator, config);
			if("be.belvino.util.swing.JDoubleSpinner".equals(cls))
				return new DoubleEditor(sf, locator, config);
			if("javax.swing.JCheckBox".equals(cls))
				return new BooleanEditor(sf, locator, config);
			if("javax.swing.JComboBox".equals(cls))
				return new ComboEditor(sf, locator, config, item);
			if("be.belvino.ui.player.Link".equals(cls))
				return new LinkEditor(sf, locator, config);
			if("be.belvino.util.swing.JDateField".equals(cls))
				return new DateEditor(sf, locator, config);
			return null;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	final class Locator
	{
		private final String[] path;
		private final int size;
		
		Locator(final String tag)
		{
            path = tag.substring(1).split("/");
            size = path.length;
			
			if(size < 3)
				throw new IllegalArgumentException("invalid tag size "+tag);
			
			final String tmp = path[size - 1];
			if(!tmp.startsWith("@") && !tmp.equals("#"))
				throw new IllegalArgumentException("invalid tag "+tag);
		}
		
		/**
		 * Walks from the root through path[1] to path[size-2], ignoring the last segment. In the
		 * example above it returns the "region" element. With create true, missing elements are
		 * appended; with false, the first missing one returns null, as does a root whose name
		 * differs from path[0].
		 */
		Element findElement(final Document document, final boolean create)
		{
			Element e = document.getRootElement();
			
			if(!e.getName().equals(path[0]))
				return null;
				
			for(int i = 1; i < (size-1); i++)
			{
				Element tmp = e.getChild(path[i]);
				if(tmp == null)
				{
					if(!create)
						return null;
					tmp = new Element(path[i]);
					e.addContent(tmp);
				}
				e = tmp;
			}

			return e;
		}
		
		/**
		 * Depth-first search of the form for nested "component" elements whose "Name" string
		 * property matches path[k], then path[k+1], and so on. In the example above it matches
		 * "origin" at k 1 and returns the "region" component at k 2 (size-2). Non-matching
		 * elements, including non-matching components, are searched at the same k.
		 */
		Element findComponent(final Element parent, final int k)
		{
			@SuppressWarnings("unchecked")
            final List<Element> list = (List<Element>)parent.getChildren();
			for(final Element e : list)
			{
				if(e.getName().equals("component"))
				{
					final Element pproperty = JDomHelper.getChildWithAttribute(e, "string", "property", "Name");
					
					if((pproperty != null)
						&& pproperty.getTextTrim().equals(path[k]))
					{
						if(k == (size-2))
							return e;
						else
							return findComponent(e, k + 1);
					}
				}
				
				final Element tmp = findComponent(e, k);
				if(tmp != null)
					return tmp;
			}
			
			return null;
		}
	}
	
	/**
	 * Base for the typed editors. Each reads its settings from the component's property children,
	 * loads and saves one field of the document, and returns a display string from get. The
	 * constructor rejects translated, non-editable and disabled components, and reads an optional
	 * "verifier" child giving a required flag and a regex.
	 */
	private abstract class Editor
	{
		final SwingForm sf;
		final Locator locator;
		final Element config;
		final boolean required;
		final Pattern pattern;
		abstract JComponent getComponent();
		Editor(final SwingForm sf, final Locator locator, final Element config)
		{
			this.sf = sf;
			this.locator = locator;
			this.config = config;

			if(getBooleanProperty("@translate", false))
				throw new IllegalStateException("component is translated");
		
			if(!getBooleanProperty("Editable", true))
				throw new IllegalStateException("component not editable");
		
			if(!getBooleanProperty("Enabled", true))
				throw new IllegalStateException("component not enabled");
			
			boolean r = false;
			Pattern p = null;
			final Element verifier = config.getChild("verifier");
			if(verifier != null)
			{
				r = "true".equals(verifier.getAttributeValue("required"));
				final String regex = StringHelper.getStringTrimOrNull(verifier.getText());
				if(regex != null)
					p = Pattern.compile(regex);
			}
			required = r;
			pattern = p;
		}
		
		abstract String get();
		abstract void save(final Document document);
		abstract void load(final Document document);
		
		/**
		 * Returns the result of the form's load stylesheet, or the same document when there is
		 * none.
		 */
		final Document transformAtLoad(final Document document) throws TransformerException
		{
			if((sf != null) && (sf.transformAtLoad != null))
			{
				final JDOMResult result = new JDOMResult();
				sf.transformAtLoad.transform(new JDOMSource(document), result);
				return result.getDocument();
			}
			return document;
		}
		
		/**
		 * Returns the result of the form's save stylesheet, or the same document when there is
		 * none.
		 */
		public Document transformAtSave(final Document document) throws TransformerException
		{
			if((sf != null) && (sf.transformAtSave != null))
			{
				final JDOMResult result = new JDOMResult();
				sf.transformAtSave.transform(new JDOMSource(document), result);
				return result.getDocument();
			}
			return document;
		}
		
		/**
		 * Finds a "string" child whose "property" attribute equals name, trimmed; empty text
		 * yields null.
		 */
		protected final String getStringProperty(final String name)
		{
			final Element property = JDomHelper.getChildWithAttribute(config, "string", "property", name);
			if(property == null)
				return null;
			return StringHelper.getStringTrimOrNull(property.getText());
		}

		protected final int getIntProperty(final String name, final int defaultValue)
		{
			final Element property = JDomHelper.getChildWithAttribute(config, "integer", "property", name);
			if(property == null)
				return defaultValue;
			// A property present but unparseable falls back to the default through
			// StringHelper.parseInt.
			return StringHelper.parseInt(property.getText(), defaultValue);
		}

		protected final double getDoubleProperty(final String name, final double defaultValue)
		{
			final Element property = JDomHelper.getChildWithAttribute(config, "double", "property", name);
			if(property == null)
				return defaultValue;
			return StringHelper.parseDouble(property.getText(), defaultValue);
		}

		protected final boolean getBooleanProperty(final String name, final boolean defaultValue)
		{
			final Element property = JDomHelper.getChildWithAttribute(config, "boolean", "property", name);
			if(property == null)
				return defaultValue;
			// Any text other than "true", in any case, counts as false once the property is
			// present.
			return "true".equalsIgnoreCase(property.getTextTrim());
		}
		
		protected final Date getDateProperty(final String name)
		{
			final Element property = JDomHelper.getChildWithAttribute(config, "date", "property", name);
			if(property == null)
				return null;
			// The date text is parsed as a number of milliseconds; non-numeric text throws
			// NumberFormatException.
			return new Date(Long.parseLong(property.getTextTrim()));
		}
	}
	
	private final class StringEditor extends Editor
	{
		private final int maxlength = getIntProperty("@maxLength", 0);
		private final String attribute;
		private String init;
		
		StringEditor(final SwingForm sf, final Locator locator, final Element config)
		{
			super(sf, locator, config);
		
			attribute = getStringProperty("@attribute");
		}
		
		@Override
		JComponent getComponent()
		{
			// The field stays non-editable until the queued task runs, which re-enables it,
			// focuses it and moves the caret to the end.
			textfield.setEditable(false);
            
            if(required || (pattern != null))
                new RegexInputVerifier(textfield, pattern, required);
            else
                textfield.setInputVerifier(null);
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					textfield.setEditable(true);
					textfield.requestFocusInWindow();
					textfield.setCaretPosition(textfield.getText().length());
				}
			});
			
			return textfield;
		}

		@Override
		String get()
		{
			String text;
			
			final InputVerifier verifier = textfield.getInputVerifier();
			// Text rejected by the verifier falls back to the value loaded for this cell, so an
			// invalid entry is saved as the original value. Accepted text is trimmed and cut to
			// maxlength: with maxlength 5, "abcdefg" becomes "abcde".
			if(verifier != null && !verifier.verify(textfield))
            {
                text = init;
            }
			else
            {
                text = StringHelper.getStringTrimOrEmpty(textfield.getText());
            
                if(maxlength > 0 && text.length() > maxlength)
                    text = text.substring(0, maxlength);
            }

			return text;
		}

		@Override
		void load(final Document document)
		{
			String text = null;
			final Element element = locator.findElement(document, false);
			if(element != null)
			{
				if(attribute != null)
					text = element.getAttributeValue(attribute);
				else
					text = element.getTextTrim();
			}
			
			// A missing element or attribute loads as the empty string, which also becomes the
			// fallback for rejected input.
			init = StringHelper.getStringTrimOrEmpty(text);
			textfield.setText(init);
		}

		@Override
		void save(final Document document)
		{
			final String text = get();
			
			// Creates any missing intermediate elements so the value always has somewhere to go.
			final Element element = locator.findElement(document, true);
			
			if(attribute != null)
				element.setAttribute(attribute, text);
			else
				element.setText(text);
		}
	}
	
	/**
	 * Edits an integer stored in the located element's "int" attribute, with Minimum and Maximum
	 * defaulting to 0 and 100.
	 */
	private final class IntEditor extends Editor
	{
		private final int min = getIntProperty("Minimum", 0);
		private final int max = getIntProperty("Maximum", 100);
		
		IntEditor(final SwingForm sf, final Locator locator, final Element config)
		{
			super(sf, locator, config);
		}

		@Override
		JComponent getComponent()
		{
			intSpinner.setEnabled(false);
			intSpinner.setMinimum(min);
			intSpinner.setMaximum(max);

			intSpinner.setStepSize(getIntProperty("StepSize", 1));
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					intSpinner.setEnabled(true);
					intSpinner.getEditor().requestFocusInWindow();
				}
			});
			return intSpinner;
		}

		@Override
		String get()
		{
			return intSpinner.getValue().toString();
		}
		
		@Override
		void load(final Document document)
		{
			// The component's IntegerValue property is used when the element is missing or its
			// "int" attribute does not parse. The result is clamped: with the defaults, a stored
			// 150 loads as 100, and a later save writes 100.
			int v = getIntProperty("IntegerValue", 0);

			final Element element = locator.findElement(document, false);
			if(element != null)
				v = StringHelper.parseInt(element.getAttributeValue("int"), v);
				
			if(v < min)
				v = min;
			if(v > max)
				v = max;
		
			intSpinner.setValue(v);
		}
		
		@Override
		void save(final Document document)
		{
			// Writes the value both as element text and as the "int" attribute that load reads
			// back.
			final String t = intSpinner.getValue().toString();
			
			final Element element = locator.findElement(document, true);
			element.setText(t);
			element.setAttribute("int", t);
		}
	}

	/**
	 * Edits a decimal number stored in the "double" attribute, with the same default range of 0 to
	 * 100 and fraction digits from the component's properties (0 to 3 by default).
	 */
	private final class DoubleEditor extends Editor
	{
		private final double min = getDoubleProperty("Minimum", 0);
		private final double max = getDoubleProperty("Maximum", 100);
		
		DoubleEditor(final SwingForm sf, final Locator locator, final Element config)
		{
			super(sf, locator, config);
		}
		
		@Override
		JComponent getComponent()
		{
			doubleSpinner.setEnabled(false);

			doubleSpinner.setMinimum(min);
			doubleSpinner.setMaximum(max);
			doubleSpinner.setStepSize(getDoubleProperty("StepSize", 1));
			doubleSpinner.setMinimumFractionDigits(getIntProperty("MinimumFractionDigits", 0));
			doubleSpinner.setMaximumFractionDigits(getIntProperty("MaximumFractionDigits", 3));
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					doubleSpinner.setEnabled(true);
					doubleSpinner.getEditor().requestFocusInWindow();
				}
			});

			return doubleSpinner;
		}

		@Override
		String get()
		{
			return doubleSpinner.getStringValue();
		}
		
		@Override
		void load(final Document document)
		{
			// As for integers, the default comes from DoubleValue and the loaded value is clamped
			// into the range, so -2.5 loads as 0 with the default minimum.
			double v = getDoubleProperty("DoubleValue", 0);

			final Element element = locator.findElement(document, false);
			if(element != null)
				v = StringHelper.parseDouble(element.getAttributeValue("double"), v);
				
			if(v < min)
				v = min;
			if(v > max)
				v = max;
		
			doubleSpinner.setValue(v);
		}

		@Override
		void save(final Document document)
		{
			// Uses the spinner's formatted string, so the stored text follows the fraction-digit
			// settings.
			final String s = doubleSpinner.getStringValue();
			
			final Element element = locator.findElement(document, true);
			element.setText(s);
			element.setAttribute("double", s);
		}
	}
	
	/**
	 * Edits a date stored as epoch milliseconds in the "ms" attribute, with its formatted text as
	 * element content. Min and Max stay null when not configured.
	 */
	private final class DateEditor extends Editor
	{
		private final Date min = getDateProperty("Min");
		private final Date max = getDateProperty("Max");
		private final boolean withTime = getBooleanProperty("WithTime", false);

		private final String mask;
		
		DateEditor(final SwingForm sf, final Locator locator, final Element config)
		{
			super(sf, locator, config);

			String m = getStringProperty("Mask");

			// Without a Mask property the format is day/month/year, prefixed by hours and minutes
			// when WithTime is set.
			if(m == null)
				m = withTime ? "HH:mm dd/MM/yyyy" : "dd/MM/yyyy";

			mask = m;
		}
		
		@Override
		JComponent getComponent()
		{
			dateField.setEnabled(false);
			
			dateField.setMin(min);
			dateField.setMax(max);
			dateField.setWithTime(withTime);
			dateField.setMask(mask);
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					dateField.setEnabled(true);
					dateField.requestFocusInWindow();
				}
			});
			
			return dateField;
		}
		
		@Override
		String get()
		{
			return dateField.getText();
		}
		
		@Override
		void load(final Document document)
		{
			Date v = getDateProperty("Date");

			final Element element = locator.findElement(document, false);
			if(element != null)
			{
				// Long.MIN_VALUE is the fallback given to StringHelper.parseLong, so any value
				// that yields it is treated as absent and the configured Date property stays in
				// use.
				final long t = StringHelper.parseLong(element.getAttributeValue("ms"), Long.MIN_VALUE);
				if(t != Long.MIN_VALUE)
					v = new Date(t);
			}
				
			dateField.setDate(v);
		}
		
		@Override
		void save(final Document document)
		{
			final Date date = dateField.getDate();
			
			final Element element = locator.findElement(document, true);
			// Clearing the field empties the element's content and removes its "ms" attribute
			// instead of writing an empty date.
			if(date == null)
			{
				element.removeContent();
				element.removeAttribute("ms");
			}
			else
			{
				element.setText(dateField.getText());
				element.setAttribute("ms", String.valueOf(date.getTime()));
			}
		}
	}
	
	/**
	 * Edits a boolean stored in the "boolean" attribute. Its checkbox is saved on every toggle
	 * through the item listener.
	 */
	private final class BooleanEditor extends Editor
	{
		BooleanEditor(final SwingForm sf, final Locator locator, final Element config)
		{
			super(sf, locator, config);
		}
		
		@Override
		JComponent getComponent()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					checkbox.requestFocusInWindow();
				}
			});
			return checkbox;
		}
		
		@Override
		String get()
		{
			return String.valueOf(checkbox.isSelected());
		}
		
		@Override
		void load(final Document document)
		{
			boolean selected = getBooleanProperty("Selected", false);

			final Element element = locator.findElement(document, false);
			// When the element exists, an absent or non-"true" attribute loads as false rather
			// than the component's Selected default.
			if(element != null)
				selected = "true".equalsIgnoreCase(element.getAttributeValue("boolean"));

			checkbox.setSelected(selected);
		}
		
		@Override
		void save(final Document document)
		{
			final boolean selected = checkbox.isSelected();
			
			final Element element = locator.findElement(document, true);
			element.setAttribute("boolean", Boolean.toString(selected));
		}
	}
	
	private final class ComboEditor extends Editor
	{
        private final DefaultComboBoxModel model = new DefaultComboBoxModel();

		private Code def;
		private Code selected;
		
		ComboEditor(final SwingForm sf, final Locator locator, final Element config, final Item item) throws Exception
		{
			super(sf, locator, config);
			
			final String model_url = getStringProperty("@model.URL");

			if(model_url == null)
			{
				@SuppressWarnings("unchecked")
				final List<Element> list = (List<Element>)config.getChild("model").getChildren("code");
				for(final Element e : list)
				{
					final Code code = new Code(e.getAttributeValue("id"),e.getTextTrim());
					// If several entries are marked selected, the last one becomes the default.
					if("true".equals(e.getAttributeValue("selected")))
						def = code;
					model.addElement(code);
				}
			}
			else
			{
				final Document document = SwingItem.getModelFromURL(module.params, model_url, item, getBooleanProperty("@model.Authenticate", false));

				@SuppressWarnings("unchecked")
                final List<Element> list = (List<Element>)document.getRootElement().getChildren("item");
				
				for(final Element e : list)
				{
					final Code code = new Code(e.getAttributeValue("code"), e.getTextTrim());

					if("true".equals(e.getAttributeValue("selected")))
						def = code;

					model.addElement(code);
				}
			}
		}
		
		@Override
		JComponent getComponent()
		{
			combo.setEnabled(false);
			// Each ComboEditor owns its model and installs it on the shared combo, then restores
			// the choice found by load.
			combo.setModel(model);

			if(selected != null)
				combo.setSelectedItem(selected);
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					combo.setEnabled(true);
					combo.requestFocusInWindow();
					// The popup opens at once, so editing starts with the choices visible.
					combo.setPopupVisible(true);
				}
			});
			return combo;
		}

		@Override
		String get()
		{
			// An empty selection falls back to the default; with neither, get returns null.
			Code selectedItem = (Code)combo.getSelectedItem();
			if(selectedItem == null)
				selectedItem = def;
			if(selectedItem == null)
				return null;
			return selectedItem.name;
		}
		
		@Override
		void load(final Document document)
		{
			final Element element = locator.findElement(document, false);
			
			if(element != null)
			{
				selected = null;
				
				final String text = element.getTextTrim();
				
				// Searches from the end, so with duplicate ids the last matching entry wins. An
				// element whose text matches no id leaves selected null, keeping the combo's
				// current selection.
				for(int i = model.getSize() - 1; i >= 0; i--)
				{
					final Code code = (Code)model.getElementAt(i);
					if(StringHelper.equals(code.id, text))
					{
						selected = code;
						return;
					}
				}
			}
			else
			{
				selected = def;
			}
		}
		
		@Override
		void save(final Document document)
		{
			Code selectedItem = (Code)combo.getSelectedItem();
			if(selectedItem == null)
				selectedItem = def;

			final Element element = locator.findElement(document, true);
			// With no selection and no default, the stored id and label are removed.
			if(selectedItem == null)
			{
				element.removeAttribute("text");
				element.removeContent();
			}
			else
			{
				element.setAttribute("text", selectedItem.name);
				element.setText(selectedItem.id);
			}
		}
	}
	
	/**
	 * Edits a link to another document, chosen from the documents of one category. The Mask
	 * property has the form "alias;filter": for "wines;red" the category comes from alias "wines"
	 * and "red" is passed as the filter to getDocuments. Each returned pair becomes a Code of id
	 * and name.
	 */
	private final class LinkEditor extends Editor
	{
		private final DefaultComboBoxModel model;
		private final String filter;
		private final int idc;
		
		private Code selected;
		
		LinkEditor(final SwingForm sf, final Locator locator, final Element config) throws Exception
		{
			super(sf, locator, config);
		
			if(!getBooleanProperty("Combo", false))
				throw new IllegalArgumentException("Link only allowed with comboboxes");
			
			final String mask = getStringProperty("Mask");
			if(mask == null)
				throw new IllegalArgumentException("Link only allowed with proper mask");

			final int i = mask.indexOf(';');
			// An index of 0 or -1 means an empty alias or no separator, both rejected.
			if(i <= 0)
				throw new IllegalArgumentException("Link only allowed with proper mask");
			
	        idc = module.params.clientXML.getCategoryForAlias(mask.substring(0, i).trim());
			if(idc < 0)
				throw new IllegalArgumentException("alias not found "+mask);
			
	        filter = mask.substring(i + 1);
			model = new DefaultComboBoxModel();

			// Optional links get a blank first entry with id "-1", which get and save treat as no
			// link.
			if(!required)
				model.addElement(new Code("-1", ""));
	
			for(final String[] strings : module.params.clientXML.getDocuments(filter, idc, false))
				model.addElement(new Code(strings[0], strings[1]));
		}

		@Override
		JComponent getComponent()
		{
			combo.setEnabled(false);
			combo.setModel(model);
			
			if(selected != null)
				combo.setSelectedItem(selected);
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					combo.setEnabled(true);
					combo.requestFocusInWindow();
					combo.setPopupVisible(true);
				}
			});
			return combo;
		}

		@Override
		String get()
		{
			final Code selectedItem = (Code)combo.getSelectedItem();
			if((selectedItem == null) || "-1".equals(selectedItem.id))
				return null;
			return selectedItem.name;
		}
		
		@Override
		void load(final Document document)
		{
			selected = null;
			final Element element = locator.findElement(document, false);
			if(element == null)
				return;

            // The linked id is taken from the namespaced "idd" attribute, then "atoms_idd", then
            // "id", whichever is found first.
            String idd = element.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
            if(idd == null) 
                idd = element.getAttributeValue("atoms_idd");
            if(idd == null) 
                idd = element.getAttributeValue("id");
            
			if(idd == null)
				return;
			
			for(int i = model.getSize() - 1; i >= 0; i--)
			{
				final Code code = (Code)model.getElementAt(i);
				if(StringHelper.equals(code.id, idd))
				{
					selected = code;
					return;
				}
			}
		}
		
		@Override
		void save(final Document document)
		{
			Code selectedItem = (Code)combo.getSelectedItem();

			if((selectedItem != null) && "-1".equals(selectedItem.id))
				selectedItem = null;

			// Clearing the link removes every attribute that save otherwise writes, so no stale
			// link data remains.
			final Element element = locator.findElement(document, true);
			if(selectedItem == null)
			{
				element.removeAttribute("id");
				element.removeAttribute("atoms_idd");
				element.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
				element.removeAttribute("idc");
				element.removeAttribute("name");
				element.removeAttribute("type");
			}
			else
			{
				// The same id goes into all three attributes that load reads, with the category
				// id, label and the root element's name as type.
				element.setAttribute("id", selectedItem.id);
				element.setAttribute("atoms_idd", selectedItem.id);
                element.setAttribute("idd", selectedItem.id, ATomsNamespaceHelper.NAMESPACE);
				element.setAttribute("name", selectedItem.name);
				element.setAttribute("idc", String.valueOf(idc));
				element.setAttribute("type", document.getRootElement().getName());
			}
		}
	}

    /**
     * Marks editable columns in the header with the small bold font; the column index is passed to
     * structure as given, without model conversion.
     */
    void updateHeader(final JLabel l, final int c)
    {
        if(structure != null && structure.isEditable(c))
            l.setFont(Params.FONT_MINI_BOLD);
        else
            l.setFont(table.getFont());
    }
}
