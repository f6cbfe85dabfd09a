/*
 * A modal dialog applies one XSLT stylesheet, picked from the server documents, to a list of
 * documents and lets the user review and save each result. Selecting a single to-do item fetches
 * it, transforms it locally and shows source and result side by side as forms, XML text and a
 * diff; Save parses the right-hand XML text, uploads it and moves the item to the done list. The
 * bulk action fetches the selected (or all) documents in one batch, transforms each one, updates
 * those that changed, unlocks them and then moves the processed items. The shared static factory
 * holds this dialog's URI resolver while it is open, and the chosen stylesheet is kept statically
 * so the next dialog reopens with it.
 */
package be.belvino.xml.xsl;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.ListInt;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.DiffComponent;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;
import be.belvino.xml.edit.DialogPickXML;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public class TransformatorDialog extends JDialog implements ActionListener, ListSelectionListener {
	// VARIABLES
	public static final SAXTransformerFactory FACTORY = (SAXTransformerFactory) TransformerFactory.newInstance();
	/**
	 * Root element name of the last loaded document, paired with the form document chosen for it,
	 * so the user is asked to pick a form only when the type changes.
	 */
	private String lastEditorType = null;
	private Document lastEditorDocument = null;
	/**
	 * Static, so it outlives the dialog; it is assigned only after its stylesheet compiled
	 * successfully.
	 */
	private static Item transfo = null;
	/**
	 * Compiled stylesheet; while null, previews are refused and the bulk action shows an error.
	 */
	private Templates templates;
	private Params params;
	private DefaultListModel mToDo, mDone;
	private JList lToDo, lDone;
	private JTextField tfTransfo;
	private JSplitPane spSwing, spXML;
	private SwingEditor swing1, swing2;
	private JEditTextArea xml1, xml2;
	private DiffComponent diffXml;
	private JButton bSave, bClose, bTransfo, bAll;
	private AtomsURIResolver resolver;
	/**
	 * True while the bulk action moves items between the two models, so the selection events fired
	 * by those removals clear the views without loading anything.
	 */
	private boolean locked;

	/**
	 * Picks the constructor that matches the owner type; since the dialog is modal and shown at
	 * the end of init, this returns only after it has closed.
	 */
	public static void execute(Window parent, Params params, Item[] items) throws Exception {
		if (parent instanceof Frame)
			new TransformatorDialog((Frame) parent, params, items);
		else if (parent instanceof Dialog)
			new TransformatorDialog((Dialog) parent, params, items);
		else
			throw new IllegalArgumentException("invalid owner " + parent);
	}

	// CONSTRUCTEURS & INITIALISATIONS
	private TransformatorDialog(Frame parent, Params params, Item[] items) throws Exception {
		super(parent, I18n.AToms.tr("Transformation de fiches"), true);
		init(params, items);
	}

	private TransformatorDialog(Dialog parent, Params params, Item[] items) throws Exception {
		super(parent, I18n.AToms.tr("Transformation de fiches"), true);
		init(params, items);
	}

	/**
	 * Builds the layout, wires the listeners, installs the resolver and restores the previous
	 * stylesheet before showing the dialog.
	 */
	private void init(Params params, Item[] items) throws Exception {
		this.params = params;

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		JPanel panel2, panel3;
		contentPane.add(panel2 = new JPanel(new BorderLayout()), BorderLayout.NORTH);
		panel2.add(panel3 = new JPanel(new GridLayout(1, 2)), BorderLayout.CENTER);

		JPanel panel4;
		panel3.add(panel4 = new JPanel(new BorderLayout()));
		panel4.setBorder(new TitledBorder(I18n.AToms.tr("Fiches à transformer")));
		panel4.add(new JScrollPane(lToDo = new JList(mToDo = new DefaultListModel())));
		for (int i = 0; i < items.length; i++)
			mToDo.addElement(items[i]);
		panel3.add(panel4 = new JPanel(new BorderLayout()));
		panel4.setBorder(new TitledBorder(I18n.AToms.tr("Fiches transformées")));
		panel4.add(new JScrollPane(lDone = new JList(mDone = new DefaultListModel())));

		JPanel panel5;
		panel2.add(panel5 = new JPanel(new BorderLayout()), BorderLayout.SOUTH);
		panel5.add(new JLabel(I18n.AToms.tr("Transformation :")), BorderLayout.WEST);
		panel5.add(tfTransfo = new JTextField(), BorderLayout.CENTER);
		tfTransfo.setEditable(false);
		panel5.add(bTransfo = ToolkitHelper.createButton("EDIT"), BorderLayout.EAST);
		bTransfo.addActionListener(this);

		JTabbedPane tabs = new JTabbedPane();
		contentPane.add(tabs, BorderLayout.CENTER);

		tabs.add("Fomulaires", panel5 = new JPanel(new BorderLayout()));
		spSwing = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		Toolbar toolbar = new Toolbar(params);
		toolbar.setFloatable(false);
		panel5.add(toolbar, BorderLayout.NORTH);
		panel5.add(spSwing, BorderLayout.CENTER);
		spSwing.setLeftComponent(new JScrollPane(swing1 = new SwingEditor(toolbar, false)));
		swing1.setEditable(false);
		spSwing.setRightComponent(new JScrollPane(swing2 = new SwingEditor(toolbar, false)));
		swing2.setEditable(false);
		swing1.setEnabled(false);

		tabs.add("XML", spXML = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT));
		spXML.setLeftComponent(xml1 = new JEditTextArea());
		xml1.setEditable(false);
		// Unlike the left pane, the right XML pane stays editable: Save uploads its text, so hand
		// edits to the transformed XML are kept.
		spXML.setRightComponent(xml2 = new JEditTextArea());

		xml1.setTokenMarker(new XMLTokenMarker());
		xml2.setTokenMarker(new XMLTokenMarker());

		tabs.add("Diff", diffXml = new DiffComponent(128,
				AbstractModule.MICRO_FONT));
		diffXml.setAttributesExpanded(true);

		JPanel panel6;
		contentPane.add(panel6 = new JPanel(new FlowLayout()), BorderLayout.SOUTH);

		// The bulk button exists only with the MANAGE right on TRANSFO; otherwise bAll stays null
		// and its action branch never matches.
		if (params.clientXML.hasRightOnModule("TRANSFO", RightConstants.MANAGE)) {
			panel6.add(bAll = new JButton(I18n.AToms.tr("Transformer tout")));
			bAll.setIcon(ToolkitHelper.getIcon("images/while.gif")); // FIXME trouver une clé pour un
																		// bouton idoine....
			bAll.addActionListener(this);
		}
		panel6.add(bSave = ToolkitHelper.createButton("SAVE"));
		bSave.addActionListener(this); 
		// Enabled only by valueChanged, once exactly one to-do item has been previewed.
		bSave.setEnabled(false);
		panel6.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bClose.addActionListener(this);

		// Several to-do items can be selected so the bulk action can target a subset, while the
		// done list only previews one at a time.
		lToDo.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		lDone.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lToDo.clearSelection(); lDone.clearSelection();
		lToDo.getSelectionModel().addListSelectionListener(this);
		lDone.getSelectionModel().addListSelectionListener(this);

		// Set on the shared factory so imports and includes resolve through the client while
		// stylesheets compile; the same resolver is also set on every Transformer created here.
		resolver = new AtomsURIResolver(params.clientXML,  100, 10000L);
		FACTORY.setURIResolver(resolver);
		// Refetches and recompiles the stylesheet chosen in an earlier dialog.
		if (transfo != null) setTransfo(transfo);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Utils.pack(this, false, false);
		// Deferred because a proportional divider location only takes effect once the split pane
		// has been laid out and sized.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				spSwing.setDividerLocation(0.5);
				spXML.setDividerLocation(0.5);
			}
		});
		setVisible(true);
	}

	public void dispose() { FACTORY.setURIResolver(null); super.dispose(); }

	// MÉTHODES
	private void setTransfo(Item item) {
		try {
			Document templatesDocument = params.clientXML.getDocument(item.id, false);
			JDOMSource source = new JDOMSource(templatesDocument);
			source.setSystemId("atoms:" + item.id);
			templates = FACTORY.newTemplates(source);
			tfTransfo.setText(item.name); transfo = item;
		} catch (Exception ex) { params.showErrorMessage(this, ex); }
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == bClose) {
				// Confirmation is asked only when untransformed items remain.
				if (mToDo.size() != 0)
					if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Terminer la transformation ?"),
							I18n.AToms.tr("Transformation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						return;
					}
				dispose();
			} else if (ev.getSource() == bSave) {
				// With Save enabled only for a single selection, this is that item; -1 when
				// nothing is selected.
				int pos = lToDo.getSelectedIndex();
				if (pos >= 0) {
					Item item = (Item) mToDo.get(pos);
					// Saves the text of the right pane rather than recomputing the transform;
					// malformed XML throws, is reported below, and the item stays in the to-do
					// list.
					Document doc = new SAXBuilder().build(new StringReader(xml2.getText()));
					params.clientXML.updateDocument(item.id, doc);
					// The removal changes the selection, which fires valueChanged and clears the
					// views.
					mToDo.remove(pos); mDone.addElement(item);
				}
			} else if (ev.getSource() == bTransfo) {
				String dId = (DialogPickXML.select(this, params, "stylesheet", null,
						null, transfo == null ? null : String.valueOf(transfo.id)));
				if (dId != null) {
					// Anything up to the first colon is dropped, so "prefix:42" yields 42.
					int pos = dId.indexOf(':');
					if (pos >= 0)  dId = dId.substring(pos + 1);
					int id = Integer.parseInt(dId);
					setTransfo(new Item(id, params.clientXML.getDocumentName(id)));
				}
			} else if (ev.getSource() == bAll) {
				if (templates == null) {
					JOptionPane.showMessageDialog(this, I18n.AToms.tr("Choisissez une transformation"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				} else {
					// With no selection, every to-do index is used, e.g. 3 items give {0, 1, 2}.
					int[] selection = lToDo.getSelectedIndices();
					if (selection.length == 0) {
						selection = new int[mToDo.size()];
						for (int i = 0; i < selection.length; i++)
							selection[i] = i;
					}
					// Reached only when the to-do list is empty.
					if (selection.length == 0) return;
					String msg = I18n.AToms.trn("Voulez-vous convertir automatiquement {0} fiche ?", "Voulez-vous convertir automatiquement toutes les {0} fiches ?", selection.length, selection.length);
					if (JOptionPane.showConfirmDialog(this, msg, I18n.AToms.tr("Transformer tout"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// Runs inside the client's batch call and records in done the to-do list
						// index of every document it got through.
						class TransformAll implements RunnableClient {
							private int[] indices;
							private ListInt done;
							TransformAll(int[] indices, ListInt done) {
								this.indices = indices;
								this.done = done;
							}
							public void runClient() throws Exception {
								// 1: créer les appels qui récupèrent les documents
								ArrayList toFetch = new ArrayList();
								// Ids fetched but not yet unlocked; the outer finally releases
								// whatever is left if the loop ends early.
								SetInt toUnlock = new SetInt();
								for (int i = 0; i < indices.length; i++) {
									Integer id = ((Item) mToDo.getElementAt(indices[i])).id;
									// Continue-on-error keeps one failed fetch from stopping the
									// batch; its failure is read back from the result's exception
									// instead.
									toFetch.add(new MethodCall("getDocument", id, Integer.valueOf(-1), Boolean.TRUE).setContinueOnError(true));
									toUnlock.add(id);
								}
								MultipleSendIterator loop = params.clientXML.multipleSend(toFetch);
								try {
									while (loop.hasNext()) {
										MultipleSendIterator.Result result = loop.next();
										params.clientXML.setDialogTitle("Transformation "+result.getOrder()+"/"+indices.length);
										// The document id is taken back from the first parameter
										// of the call that produced this result.
										int id = ((Integer) result.getMethod().parameters[0]).intValue();
										try {
											// on s'assure que l'on a bien récupéré le document
											if (result.getException() == null) {
												// 2: transformation (coté client)
												JDOMResult jdomResult = new JDOMResult();
												Transformer transformer = templates.newTransformer();
												transformer.setURIResolver(resolver);
												Document doc = (Document) result.getResult();
												// Both documents are cleaned before comparing, so a
												// transform that changes nothing skips the update.
												JDomHelper.clean(doc);
												transformer.transform(new JDOMSource(doc), jdomResult);
												Document doc2 = jdomResult.getDocument();
												JDomHelper.clean(doc2);
												if (JDomHelper.equals(doc, doc2))
													System.out.println("Document "+id+" is identical");
												else {
													System.out.println("Updating document "+id);
													// 3: mise à jour du document
													params.clientXML.updateDocument(id, doc2);
												}
											} else
												System.err.println(result.getException());
										} catch (Exception ex) {
											// OK continues with the next result, Cancel ends the
											// run; either way the finally still unlocks this id.
											// After OK, and also after a failed fetch, the item is
											// still added to done.
											params.showErrorMessage(TransformatorDialog.this, ex);
											if (JOptionPane.showConfirmDialog(TransformatorDialog.this, I18n.AToms.tr("Voulez-vous ignorer ce problème et continuer ?"), I18n.AToms.tr("Erreur"), JOptionPane.OK_CANCEL_OPTION)
												!= JOptionPane.OK_OPTION)
												return;
										} finally {
											// déverrouillage
											params.clientXML.unlock(id);
											toUnlock.remove(id);
										}
										// The result order is the call's position in toFetch,
										// which maps back to the matching entry of indices.
										done.add(indices[result.getOrder()]);
									}
									params.clientXML.setDialogTitle("Transformation "+indices.length+"/"+indices.length);
								} finally {
									// Each leftover id is unlocked on its own so that one failure
									// does not stop the others.
									if (!toUnlock.isEmpty()) {
										IntIterator loop2 = toUnlock.iterator();
										while (loop2.hasNext())
											try {
												params.clientXML.unlock(loop2.next());
											} catch (Exception ex) {
												// erreur ignorée, on continue à déverrouiller
												System.err.println(ex);
											}
									}
									loop.close();
								}
							}
						}
						// Errors from the batch are only reported, so items already processed are
						// still moved below.
						TransformAll ta = new TransformAll(selection, new ListInt());
						try {
							params.clientXML.multipleSend("Transformation", ta);
						} catch (Exception ex) {
							params.showErrorMessage(this, ex);
						}
						// Removing from mToDo fires selection events; locked makes valueChanged
						// skip loading while they run.
						locked = true;
						try {
							if (!ta.done.isEmpty()) {
								// Working from the last entry back keeps earlier indices valid
								// when they ascend: done [1, 3] removes 3 then 1, and inserting
								// each at 0 leaves them in list order at the top of the done list.
								for (int i = ta.done.size() - 1; i >= 0; i--)
									mDone.add(0, mToDo.remove(ta.done.get(i)));
							}
						} finally {
							locked = false;
						}
					}
				}
			}
		} catch (Exception ex) { params.showErrorMessage(this, ex); }
	}

	/**
	 * For a to-do item the original goes left and its local transform right; for a done item the
	 * stored document, already transformed, goes right and no transform runs.
	 */
	private void load(int id, boolean done) throws Exception {
		Document doc = params.clientXML.getDocument(id, false);
		JEditTextArea xmlSource, xmlDest;
		SwingEditor swingSource, swingDest;

		if (!done) {
			xmlSource = xml1;
			swingSource = swing1;
			xmlDest = xml2;
			swingDest = swing2;
		} else {
			xmlSource = xml2;
			swingSource = swing2;
			xmlDest = null;
			swingDest = null;
		}

		xmlSource.setText(new XMLOutputter(Format.getPrettyFormat()).outputString(doc));
		xmlSource.getPainter().setRowsAndColumns(xmlSource.getLineCount(), xmlSource.getMaximumLineLength()); // force resize
		xmlSource.setFirstLine(0); // force scrollbar update
		xmlSource.updateScrollBars();

		String type = doc.getRootElement().getName();

		// The form is chosen by root element name and reused for later documents of the same type.
		if (!type.equals(lastEditorType)) {
			Item[] items = Editor.getEditorsFor(params, type);
			if (items.length > 0) {
				Item item;

				// One form is used directly and several prompt the user; cancelling returns before
				// the transform and leaves the type unchanged, so the next load asks again.
				if (items.length == 1)
					item = items[0];
				else
					item = (Item) JOptionPane.showInputDialog(this, I18n.AToms.tr("Choisissez un formulaire :"), I18n.AToms.tr("Formulaire"),
						JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
				if (item == null) return;

				lastEditorDocument = params.clientXML.getDocument(item.id, false);
				lastEditorType = type;
			} else {
				lastEditorDocument = null;
				lastEditorType = type;
			}
		}
		if (lastEditorDocument != null) {
			// The form definition is loaded first and the data document set into it afterwards.
			swingSource.load(lastEditorDocument);
			swingSource.setEditable(false);
			swingSource.setEnabled(false);
			if (swingDest != null) {
				swingDest.load(lastEditorDocument);
				swingDest.setEditable(false);
				swingDest.setEnabled(false);
			}
			swingSource.setDocument(doc);
			swingSource.setEditable(false);
			swingSource.setEnabled(false);
		}
		// valueChanged loads only while templates is set, so the transform here always has a
		// stylesheet.
		if (swingDest != null) {
			// transformation locale
			JDOMResult jdomResult = new JDOMResult();
			Transformer transformer = templates.newTransformer();
			transformer.setURIResolver(resolver);
			transformer.transform(new JDOMSource(doc), jdomResult);
			Document doc2 = jdomResult.getDocument();
			if (lastEditorDocument != null) {
				swingDest.setDocument(doc2);
				swingDest.setEditable(false);
				swingDest.setEnabled(false);
			}
			if (xmlDest != null) {
				xmlDest.setText(new XMLOutputter(Format.getPrettyFormat()).outputString(doc2));
				xmlDest.getPainter().setRowsAndColumns(xmlDest.getLineCount(), xmlDest.getMaximumLineLength()); // force resize
				xmlDest.setFirstLine(0); // force scrollbar update
				xmlDest.updateScrollBars();
			}
			diffXml.set(doc, doc2);
		}
	}

	/**
	 * Every settled selection change disables Save and clears all views; only a single selection
	 * is then loaded.
	 */
	public void valueChanged(ListSelectionEvent ev) {
		if (ev.getValueIsAdjusting()) return;
		bSave.setEnabled(false);
		swing1.setText(""); swing2.setText("");
		xml1.setText(""); xml2.setText("");
		diffXml.set("", "");
		// Set during the bulk move, so the cleared views stay empty.
		if (locked) return;
		if (templates != null) {
			try {
				Item item = null;
				if (ev.getSource() == lToDo.getSelectionModel()) {
					// A multiple selection is previewed by nothing and is left for the bulk
					// action.
					if (lToDo.getSelectedIndices().length == 1) {
						item = (Item) lToDo.getSelectedValue();
						if (item != null) {
							// Clearing the other list first lets its selection event run, and wipe
							// the views, before this load fills them.
							if (lDone.getSelectedIndex() >= 0) lDone.clearSelection();	
							load(item.id, false);
							bSave.setEnabled(true);
						}
					}
				} else if (ev.getSource() == lDone.getSelectionModel()) {
					if (lDone.getSelectedIndices().length == 1) {
						item = (Item) lDone.getSelectedValue();
						if (item != null) {
							if (lToDo.getSelectedIndex() >= 0) lToDo.clearSelection();
							load(item.id, true);
						}
					}
				}
			} catch (Exception ex) {
				params.showErrorMessage(this, ex);
			}
		} else {
			// Without a stylesheet, selections are cleared and a warning is shown; the events from
			// clearing find nothing selected, so the warning is not repeated.
			boolean doIt = false;
			if (lDone.getSelectedIndex() >= 0) {
				doIt = true;
				lDone.clearSelection();
			}
			if (lToDo.getSelectedIndex() >= 0) {
				doIt = true;
				lToDo.clearSelection();
			}
			if (doIt)
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Choisissez une transformation"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
