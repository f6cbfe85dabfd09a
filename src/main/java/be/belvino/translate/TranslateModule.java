/*
 * A Swing window shows translation collections and their per-language translations in a tree, and
 * lets the user create, delete, edit, export and import them through a ClientTranslations proxy.
 * The constructor checks the module name and the rights level. It then builds the tree model,
 * which fetches every collection and language name from the client, and lays out buttons whose
 * presence depends on the rights. Tree selection enables or disables the buttons. Button clicks
 * and tree double-clicks go through actionPerformed and edit, which call the client and rebuild
 * the model when the server-side list has changed. Editing takes a server lock first and releases
 * it in a finally block, and CSV export and import map each term to one row and each translation
 * to one column.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.ModuleAToms;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.ClientProxy;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.Pair;
import be.belvino.util.io.CSVReader;
import be.belvino.util.io.CSVWriter;
import be.belvino.util.swing.CSVParametersDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Acts as its own listener for buttons, tree selection and tree mouse clicks; each handler
 * compares the event source or the selected node's class to decide what to do.
 */
public class TranslateModule
	extends ModuleAToms
	implements ActionListener, TreeSelectionListener, MouseListener
{
	/**
	 * Proxy to the translation service; the constructor closes it on every failure path after it
	 * has been obtained.
	 */
	private final ClientTranslations client;
	/**
	 * Rights level for the TRANSLATE module, compared numerically against READ, WRITE and MANAGE
	 * to decide which buttons are shown and which actions run.
	 */
	private final int rights;

	private final JTree tree;
	/**
	 * Not final because it is assigned inside a try block; calling reload() on it refetches the
	 * whole tree from the server.
	 */
	private TranslateTreeModel model;

	private final JButton bNewColl, bNewTrans, bEdit, bDelete, bClose, bExpCSV, bImpCSV;
	/**
	 * Only created when rights reach MANAGE; both CSV handlers check the same level before
	 * touching it, so they never reach it while it is null.
	 */
	private JFileChooser csvchooser;

	public TranslateModule(JFrame owner, Params p)
	{
		super(owner, p);

		setTitle(I18n.AToms.tr("Traduire"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		try
		{
			// Stops the window from being built under another module name; the catch below reports
			// the exception and rethrows it.
			if (!"TRANSLATE".equals(getModuleName()))
				throw new IllegalStateException("Wrong module name, expecting TRANSLATE but found " + getModuleName());

			// getRightsOnModules takes an array of module names, and the rights for TRANSLATE are
			// read from the first slot of the result.
			rights = p.clientXML.getRightsOnModules(new String[] { "TRANSLATE" })[0];

			client = (ClientTranslations)ClientProxy.getSpecializedClient(p.clientXML, ClientTranslations.class);
		}
		catch (Exception e)
		{
			// Failures are shown to the user and then rethrown unchecked, so the caller sees the
			// constructor fail.
			p.showErrorMessage(owner, e);
			throw new RuntimeException(e);
		}

		// Below READ the window is not built at all; the client is closed first because it has
		// already been obtained.
		if (rights < RightConstants.READ)
		{
			client.close();
			throw new RuntimeException("no rights");
		}

		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		try
		{
			// Building the model fetches every collection and its translations from the server, so
			// it can fail; the client is closed before rethrowing.
			model = new TranslateTreeModel();
		}
		catch (Exception e)
		{
			p.showErrorMessage(owner, e);
			client.close();
			throw new RuntimeException(e);
		}

		// The model's root is a bare Object hidden just below, so the visible top level is the
		// list of collections.
		content.add(new JScrollPane(tree = new JTree(model)), BorderLayout.CENTER);

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
		// expansions and leaves every collection opened on its translations.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);

		Box bs = new Box(BoxLayout.Y_AXIS);

		bs.add(Box.createVerticalStrut(4));

		// The create and delete buttons are always built, since the fields are final and the
		// handlers compare against them, but they are only added to the layout with MANAGE rights.
		bNewColl = new JButton(I18n.AToms.tr("Créer Collection"), ToolkitHelper.getIcon("images/new24.gif"));
		bNewTrans = new JButton(I18n.AToms.tr("Ajouter Traduction"), ToolkitHelper.getIcon("images/new24.gif"));
		bDelete = ToolkitHelper.createButton("DELETE");
		if (rights >= RightConstants.MANAGE)
		{
			Box top = new Box(BoxLayout.X_AXIS);
			top.add(Box.createHorizontalGlue());
			top.add(bNewColl);
			top.add(Box.createHorizontalStrut(4));
			top.add(bNewTrans);
			top.add(Box.createHorizontalStrut(4));
			top.add(bDelete);
			top.add(Box.createHorizontalGlue());
			bs.add(top);
		}

		// Labelled for editing with WRITE rights and for viewing below that; the limits that
		// actually apply are passed to the editors in edit() as rights and lock flag.
		bEdit = new JButton(rights >= RightConstants.WRITE ? I18n.AToms.tr("Editer") : I18n.AToms.tr("Voir"), ToolkitHelper.getIcon("images/config.gif"));
		bExpCSV = new JButton("CSV", ToolkitHelper.getIcon("images/right.gif"));
		bExpCSV.setToolTipText(I18n.AToms.tr("Export CSV"));
		bImpCSV = new JButton("CSV", ToolkitHelper.getIcon("images/left.gif"));
		bImpCSV.setToolTipText(I18n.AToms.tr("Import CSV"));
		
		bs.add(Box.createVerticalStrut(4));
		bClose = ToolkitHelper.createButton("CLOSE");

		Box bottom = new Box(BoxLayout.X_AXIS);

		bottom.add(Box.createHorizontalGlue());

		if (rights >= RightConstants.MANAGE)
		{
			bottom.add(bExpCSV);
			bottom.add(Box.createHorizontalStrut(4));
			bottom.add(bImpCSV);
			bottom.add(Box.createHorizontalStrut(4));
		}

		bottom.add(bEdit);
		bottom.add(Box.createHorizontalStrut(4));
		bottom.add(bClose);
		bottom.add(Box.createHorizontalGlue());

		bs.add(bottom);

		bs.add(Box.createVerticalStrut(4));

		content.add(bs, BorderLayout.SOUTH);

		bNewColl.addActionListener(this);
		bNewTrans.addActionListener(this);
		// Buttons that need a selection start disabled; valueChanged turns them on to match the
		// selected node.
		bNewTrans.setEnabled(false);
		bEdit.addActionListener(this);
		bEdit.setEnabled(false);
		bExpCSV.addActionListener(this);
		bExpCSV.setEnabled(false);
		bImpCSV.addActionListener(this);
		bImpCSV.setEnabled(false);
		bDelete.addActionListener(this);
		bClose.addActionListener(this);

		Utils.pack(this);

		tree.addTreeSelectionListener(this);
		tree.addMouseListener(this);
		
		if (rights >= RightConstants.MANAGE)
		{
			// Single-file chooser shared by CSV export and import; its filter shows directories
			// and names ending in .csv, and the chosen file is used as given, with no extension
			// added.
			csvchooser = new JFileChooser();
			csvchooser.setMultiSelectionEnabled(false);
			csvchooser.setFileFilter(new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory() || f.getName().endsWith(".csv");
				}

				public String getDescription()
				{
					return I18n.AToms.tr("Fichiers CSV (*.csv)");
				}

			});
		}

		setVisible(true);
	}

	/**
	 * Opens the editor for the node under a server-side lock and sends the result back when the
	 * editor returns a document. A collection is only edited with MANAGE rights; any other case
	 * falls through and does nothing, which matches valueChanged enabling Edit only on
	 * translations below MANAGE. When the lock cannot be taken the user is warned and the editor
	 * still opens, with the lock flag false passed to it.
	 */
	private void edit(Node n) throws Exception
	{
		if (n instanceof CollectionNode && rights >= RightConstants.MANAGE)
		{
			String coll = ((CollectionNode) n).name;
			boolean lock = client.lockCollection(coll);
			try
			{
				// The finally block releases the lock only when it was obtained here, so a lock
				// held by another user is left alone.
				if (!lock)
					JOptionPane.showMessageDialog(
						this,
						I18n.AToms.tr(
							"Cette collection est verrouillée en écriture par un autre utilisateur.\nVous ne pourrez pas enregistrer vos modifications."),
						I18n.AToms.tr("Collection verrouillée"),
						JOptionPane.INFORMATION_MESSAGE);
				Document doc = client.getCollection(coll);
				doc = CollectionEditor.edit(this, I18n.AToms.tr("Traduire") + " " + coll, params, doc, lock);
				// A null document from the editor means there is nothing to save, so
				// updateCollection is skipped.
				if (doc != null)
					client.updateCollection(coll, doc);
			}
			finally
			{
				if (lock)
					client.unlockCollection(coll);
			}
		}
		else if (n instanceof TranslationNode)
		{
			String coll = ((TranslationNode) n).collectionname;
			String langue = ((TranslationNode) n).name;
			boolean lock = client.lockTranslation(coll, langue);
			try
			{
				if (!lock)
					JOptionPane.showMessageDialog(
						this,
						I18n.AToms.tr(
							"Cette traduction est verrouillée en écriture par un autre utilisateur.\nVous ne pourrez pas enregistrer vos modifications."),
						I18n.AToms.tr("Traduction verrouillée"),
						JOptionPane.INFORMATION_MESSAGE);
				// The translation editor receives the collection as source alongside the
				// translation document, so both are fetched on each edit.
				Document source = client.getCollection(coll);
				Document transl = client.getTranslation(coll, langue);
				transl = TranslationEditor.edit(this, I18n.AToms.tr("Traduire") + " " + coll + " " + langue, params, source, transl, rights, lock);
				if (transl != null)
				{
					client.updateTranslation(coll, langue, transl);
				}
			}
			finally
			{
				if (lock)
					client.unlockTranslation(coll, langue);
			}
		}
	}

	/**
	 * Dispatches on the clicked button. Actions that change the set of collections or translations
	 * set reloadNeeded, so the tree is rebuilt once at the end. Any exception from the client or
	 * from file I/O is printed and shown in a dialog instead of reaching Swing.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		try
		{
			Object realSource = event.getSource();

			boolean reloadNeeded = false;

			if (realSource == bClose)
				dispose();
			else if (realSource == bNewColl)
			{
				String n =
					JOptionPane.showInputDialog(
						this,
						I18n.AToms.tr("Entrez le nom de la nouvelle collection"),
						I18n.AToms.tr("Nouvelle collection"));
				if (n != null)
				{
					// A hyphen only triggers a warning; the collection is still created with the
					// name as typed.
					if (n.indexOf('-') > -1)
					{
						JOptionPane.showMessageDialog(
							this,
							"Il est préférable de ne pas mettre de tiret dans les noms de collection.\nVous le faites à vos risques et périls.\nje vous aurai prévenu.",
							I18n.AToms.tr("Attention"),
							JOptionPane.WARNING_MESSAGE);
					}
					client.createCollection(n);
					reloadNeeded = true;
				}
			}
			else
			{	
				
				// Every remaining button acts on the single selected node; with no selection
				// nothing happens.
				TreePath path = tree.getSelectionPath();
				Object selectedElement = null;
				if (path != null)
					selectedElement = path.getLastPathComponent();
				if (selectedElement == null)
					;
				else if (realSource == bNewTrans && selectedElement instanceof CollectionNode)
				{
					String n =
						JOptionPane.showInputDialog(
							this,
							I18n.AToms.tr("Entrez le nom de la nouvelle traduction"),
							I18n.AToms.tr("Nouvelle traduction"));
					if (n != null)
					{
						if (n.indexOf('-') > -1)
						{
							JOptionPane.showMessageDialog(
								this,
								"Il est préférable de ne pas mettre de tiret dans les noms de traductions.\nVous le faites à vos risques et périls.\nje vous aurai prévenu.",
								I18n.AToms.tr("Attention"),
								JOptionPane.WARNING_MESSAGE);
						}
						// toString of a CollectionNode returns its name, so this passes the
						// collection name to the client.
						client.addTranslation(selectedElement.toString(), n);
						reloadNeeded = true;
					}
				}
				else if (realSource == bEdit)
				{
					if (selectedElement instanceof Node)
						edit((Node)selectedElement);
				}
				else if (realSource == bDelete)
				{
					if (selectedElement instanceof CollectionNode)
					{
						// Deletion only happens after a Yes answer; the node is passed as the
						// message argument and shows as its name.
						if (JOptionPane.showConfirmDialog(
							this,
							I18n.AToms.tr("Voulez-vous supprimer la collection {0}?", new Object[] { selectedElement }),
							I18n.AToms.tr("Supprimer"),
							JOptionPane.YES_NO_OPTION)
							== JOptionPane.YES_OPTION)
						{
							client.removeCollection(((CollectionNode) selectedElement).name);
							reloadNeeded = true;
						}
					}
					else if (selectedElement instanceof TranslationNode)
					{
						if (JOptionPane.showConfirmDialog(
							this,
							I18n.AToms.tr(
								"Voulez-vous supprimer la traduction {0}?",
								new Object[] { selectedElement }),
							I18n.AToms.tr("Supprimer"),
							JOptionPane.YES_NO_OPTION)
							== JOptionPane.YES_OPTION)
						{
							client.removeTranslation(
								((TranslationNode) selectedElement).collectionname,
								((TranslationNode) selectedElement).name);
							reloadNeeded = true;
						}						
					}
				}
				else if (realSource == bExpCSV)
				{
					// Export writes one header row, then one row per term element of the
					// collection: name, description, default value, and one cell per translation
					// in the order getTranslations returned them. For example, a collection with
					// languages en and nl gives five columns, the last two headed en and nl.
					if (selectedElement instanceof CollectionNode && rights >= RightConstants.MANAGE)
					{
						if (csvchooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
						{
							// The dialog returns two characters that are handed unchanged to the
							// CSV writer, and to the reader on import; null stops the action.
							char[] csvparams = CSVParametersDialog.getCSVParameters(this);
							if (csvparams != null)
							{
								String coll = ((CollectionNode)selectedElement).name;
								
								Document doc;
								
								doc = client.getCollection(coll);
								Element colroot = doc.getRootElement();
								
								// All translation documents are loaded before the file is opened,
								// so a failing fetch leaves no partial file behind.
								String[] langs = client.getTranslations(coll);
								Element[] transls = new Element[langs.length];
								for (int i = 0; i < langs.length; i++)
								{
									doc = client.getTranslation(coll, langs[i]);
									transls[i] = doc.getRootElement();
								}
								
								CSVWriter writer = new CSVWriter(
									new FileWriter(csvchooser.getSelectedFile()),
									csvparams[0],
									csvparams[1]);
								try
								{
									// header: three fixed columns, then one column per translation
									writer.putField(I18n.AToms.tr("Identifiant (ne pas modifier!)"));
									writer.putField(I18n.AToms.tr("Description"));
									writer.putField(I18n.AToms.tr("Valeur par défaut"));

									// The language names follow the three fixed header cells, in
									// the same order as transls.
									writer.putLine(langs);
									writer.newLine();
									
									Element curTerm;
									for (Iterator it = colroot.getChildren("term").iterator(); it.hasNext();)
									{
										curTerm = (Element)it.next();
										String key = curTerm.getAttributeValue("name");
										writer.putField(key);
										writer.putField(curTerm.getAttributeValue("desc"));
										String type = curTerm.getAttributeValue("type");
										// HTML terms keep their markup: the term is cloned,
										// renamed to html, stripped of all attributes and
										// serialized, so the cell holds one html element that
										// import can parse back.
										boolean isHTML = "html".equals(type);
										if (isHTML)
										{
											Element e0 = (Element)curTerm.clone();
											e0.setName("html");
											for (Iterator it2 = e0.getAttributes().iterator(); it2.hasNext();)
											{
												it2.next();
												it2.remove();
											}
											writer.putField(new XMLOutputter().outputString(e0));
										}
										else
											writer.putField(curTerm.getText());
										for (int i = 0; i < transls.length; i++)
										{
											// Translation documents hold one child element named
											// after each term key; a missing child gives an empty
											// cell so the columns stay aligned.
											curTerm = transls[i].getChild(key);
											if (curTerm == null)
												writer.putField("");
											else if (isHTML)
											{
												// Translation cells of an HTML term are serialized
												// the same way; the type comes from the source term,
												// not from the translation element.
												Element e0 = (Element)curTerm.clone();
												e0.setName("html");
												for (Iterator it2 = e0.getAttributes().iterator(); it2.hasNext();)
												{
													it2.next();
													it2.remove();
												}
												writer.putField(new XMLOutputter().outputString(e0));
											}
											else
												writer.putField(curTerm.getText());
										}
										writer.newLine();
									}
								}
								finally
								{
									writer.close(true);
								}
							}
						}
					}
				}
				else if (realSource == bImpCSV)
				{
					// Import reads the layout that export writes: the first row names the
					// languages from its fourth cell on, and each later row updates one term.
					// Changes are collected in memory and written to the server only after the
					// whole file has been read, the collection first and then each translation.
					if (selectedElement instanceof CollectionNode && rights >= RightConstants.MANAGE)
					{
						if (csvchooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
						{
							char[] csvparams = CSVParametersDialog.getCSVParameters(this);
							if (csvparams != null)
							{
								String coll = ((CollectionNode)selectedElement).name;
								
								CSVReader reader = new CSVReader(
									new FileReader(csvchooser.getSelectedFile()),
									csvparams[0],
									csvparams[1]);
								try
								{
									Document doc = client.getCollection(coll);
									Element curTerm;
									// Maps each term name to its term element, so each row finds
									// its source term without scanning the document.
									HashMap acMap = new HashMap();
									List l = doc.getRootElement().getChildren("term");
									for (Iterator it = l.iterator(); it.hasNext();)
									{
										curTerm = (Element)it.next();
										acMap.put(curTerm.getAttributeValue("name"), curTerm);
									}

									String[] line = reader.readLine();
									// Columns past the first three are languages. A header of five
									// cells gives two slots, with langs[0] for the cell at index
									// 3.
									Pair[] langs = new Pair[Math.max(0, line.length - 3)];
									if (langs.length > 0)
									{
										boolean addNewTransls = false;
										// A language missing on the server makes getTranslation
										// throw, and the user is asked whether to create it. A Yes
										// is remembered for later columns. A No leaves that slot
										// null, and the question comes up again for the next
										// missing language.
										for (int i = line.length - 1; i >= 3; i--)
										{
											try
											{
												langs[i - 3] = new Pair(client.getTranslation(coll, line[i]), line[i]);
											}
											catch (Exception e)
											{
												if (addNewTransls || (addNewTransls = JOptionPane.showConfirmDialog(
													this,
													I18n.AToms.tr(
														"Certaines traductions listées dans le fichiers ne sont pas présentes sur le serveur, voulez-vous créer ces traductions?"),
													I18n.AToms.tr("Créer les traductions"),
													JOptionPane.YES_NO_OPTION,
													JOptionPane.WARNING_MESSAGE)
													== JOptionPane.YES_OPTION))
												{
													client.addTranslation(coll, line[i]);
													langs[i - 3] = new Pair(client.getTranslation(coll, line[i]), line[i]);
													reloadNeeded = true;
												}
											}
										}
									}
									// Same rule as for languages: a Yes to adding unknown terms is
									// remembered, while a No skips that row and asks again at the
									// next unknown term.
									boolean addNewTerms = false;
									SAXBuilder saxb = new SAXBuilder();
									// External general and parameter entities and external DTD
									// loading are switched off, so cell text is parsed only as the
									// XML it contains.
									saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
									saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
									boolean isHTML;
									StringBuffer alertbuf = new StringBuffer();
									while ((line = reader.readLine()) != null)
									{
										// Rows whose first cell is empty name no term and are
										// skipped.
										if (line.length > 0 && line[0] != null && line[0].length() != 0)
										{
											isHTML = false;
											// For a term already on the server only its type is
											// read here; the row's description and default cells
											// are not applied to it.
											if (acMap.containsKey(line[0]))
											{
												curTerm = (Element)acMap.get(line[0]);
												if ("html".equals(curTerm.getAttributeValue("type")))
													isHTML = true;
											}
											else if (addNewTerms || (addNewTerms = JOptionPane.showConfirmDialog(
												this,
												I18n.AToms.tr("Le fichier contient des termes qui ne sont pas présents sur le serveur, voulez-vous ajouter ces termes?"),
												I18n.AToms.tr("Ajouter les termes"),
												JOptionPane.YES_NO_OPTION,
												JOptionPane.WARNING_MESSAGE)
												== JOptionPane.YES_OPTION))
												{
													// insertNewTerm returns the new child's index among
													// the root's children, which is used to fetch the
													// inserted element.
													int i = CollectionEditor.insertNewTerm(doc, line[0]);
													curTerm = (Element)doc.getRootElement().getChildren().get(i);
													acMap.put(line[0], curTerm);
													// For a new term the description comes from cell 1
													// and the default from cell 2. A default that parses
													// as XML becomes HTML content with type html;
													// otherwise it is stored as plain text with type
													// string.
													if (line.length > 1)
													{
														curTerm.setAttribute("desc", line[1]);
														if (line.length > 2)
														{
															try
															{
																JDomHelper.moveContent(saxb.build(new StringReader(line[2])).getRootElement(), curTerm);
																curTerm.setAttribute("type", "html");
																isHTML = true;
															}
															catch (JDOMException jde)
															{
																curTerm.setText(line[2]);
																curTerm.setAttribute("type", "string");
															}
														}
													}
												}
												else
													continue;
											// Walks the row's translation cells. A row shorter
											// than the header leaves the remaining languages
											// untouched, and a null slot marks a language that was
											// not created and is skipped. For example, a five-cell
											// row with two languages updates langs[0] from cell 3
											// and langs[1] from cell 4.
											for (int i = 0; i + 3 < line.length && i < langs.length; i++)
											{
												if (langs[i] == null)
													continue;
												Element curT2 = ((Document)langs[i].object).getRootElement().getChild(line[0]);
												// A term missing from a translation gets a new child
												// element named after the key; an existing element
												// loses its date attribute when its value is
												// replaced.
												if (curT2 == null)
												{
													curT2 = new Element(line[0]);
													((Document)langs[i].object).getRootElement().addContent(curT2);
												}
												else
													curT2.removeAttribute("date");
												// HTML cells replace the element's content only
												// after parsing succeeds. A bad cell keeps the old
												// value and is added to alertbuf with the term, the
												// language and the parser message.
												if (isHTML)
												{
													try
													{
														Element parsed = saxb.build(new StringReader(line[i + 3])).getRootElement();
														curT2.getContent().clear();
														JDomHelper.moveContent(parsed, curT2);
													}
													catch (JDOMException jde)
													{
														alertbuf.append('\n').append(line[0]).append(" (").append(langs[i].string).append(")");
														alertbuf.append("\n\t").append(jde.toString());
													}
												}
												else
													curT2.setText(line[i + 3]);
											}
										}
									}
				
									// Writes happen only here, after the loop, so an exception
									// while reading leaves the collection and translations
									// unchanged on the server; translations created above already
									// exist there.
									client.updateCollection(coll, doc);
									for (int i = langs.length - 1; i >= 0; i--)
									{
										if (langs[i] != null)
											client.updateTranslation(coll, langs[i].string, (Document)langs[i].object);
									}
									// Parse failures are listed in a scrollable text area instead
									// of the success message.
									if (alertbuf.length() > 0)
									{
										JOptionPane.showMessageDialog(
											this,
											new JScrollPane(
												new JTextArea(
													I18n.AToms.tr("Il y eu des erreur d'import HTML pour les termes suivants:")
														+ '\n'
														+ alertbuf,
													6,
													60)),
											"",
											JOptionPane.WARNING_MESSAGE);
									}
									else
										JOptionPane.showMessageDialog(this, I18n.AToms.tr("La collection de traductions a été importée avec success."), "", JOptionPane.INFORMATION_MESSAGE);
								}
								finally
								{
									reader.close(true);
								}
							}
						}
					}
				}
			}

			// Reload happens at most once per action, and only when the server-side list of
			// collections or translations changed.
			if (reloadNeeded)
				model.reload();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			params.showErrorMessage(this, e);
		}

	}

	/**
	 * Keeps the buttons in line with the selection and rights. Below MANAGE only translations can
	 * be opened, matching edit(), and the CSV buttons need a collection plus MANAGE. Delete is
	 * enabled for any selection, but it is only placed in the window with MANAGE.
	 */
	public void valueChanged(TreeSelectionEvent event)
	{
		TreePath path = tree.getSelectionPath();
		Object selectedElement = path == null ? null : path.getLastPathComponent();
		bNewTrans.setEnabled(selectedElement instanceof CollectionNode);
		bEdit.setEnabled(rights >= RightConstants.MANAGE ? selectedElement != null : selectedElement instanceof TranslationNode);
		bExpCSV.setEnabled(rights >= RightConstants.MANAGE && selectedElement instanceof CollectionNode);
		bImpCSV.setEnabled(rights >= RightConstants.MANAGE && selectedElement instanceof CollectionNode);
		bDelete.setEnabled(selectedElement != null);
	}

	/**
	 * A double-click opens whatever node is selected at that moment through the same edit() as the
	 * Edit button, so the same rights checks apply.
	 */
	public final void mouseClicked(MouseEvent event)
	{
		try
		{
			if (event.getSource() == tree)
			{
				if (event.getClickCount() == 2)
				{
					TreePath path = tree.getSelectionPath();
					Object selectedElement = null;
					if (path != null)
					{
						selectedElement = path.getLastPathComponent();
						if (selectedElement instanceof Node)
							edit((Node)selectedElement);
					}
				}
			}
		}
		catch (Exception e)
		{
			params.showErrorMessage(this, e);
		}
	}

	/**
	 * Only clicks are used; the remaining MouseListener methods are empty.
	 */
	public void mousePressed(MouseEvent event)
	{}

	public void mouseReleased(MouseEvent event)
	{}

	public void mouseEntered(MouseEvent event)
	{}

	public void mouseExited(MouseEvent event)
	{}

	/**
	 * Base of the tree's node types: it displays as its name and compares by name. equals also
	 * requires the other object's class to be this class or a subclass, so a collection and a
	 * translation with the same name are never equal.
	 */
	private static class Node
	{
		public final String name;

		protected Node(String n)
		{
			name = n;
		}

		public String toString()
		{
			return name;
		}

		public boolean equals(Object o)
		{
			if (o == null)
				return false;
			else if (!getClass().isAssignableFrom(o.getClass()))
				return false;

			// For translations only the language is compared and collectionname plays no part;
			// hashCode follows name to stay consistent with equals.
			return name.equals(((Node) o).name);
		}

		public int hashCode()
		{
			return name.hashCode();
		}
	}

	/**
	 * A collection; its name is the collection name passed to the client.
	 */
	private static class CollectionNode extends Node
	{
		CollectionNode(String collname)
		{
			super(collname);
		}
	}

	/**
	 * A language within a collection: name holds the language and collectionname the owning
	 * collection, and the client calls need both.
	 */
	private static class TranslationNode extends Node
	{
		public final String collectionname;

		TranslationNode(String collname, String lang)
		{
			super(lang);
			collectionname = collname;
		}
	}

	/**
	 * TreeModel with two levels below a hidden root: collections, then their translations. It
	 * keeps its own listener list and only ever sends a structure-changed event on the root after
	 * each reload.
	 */
	private class TranslateTreeModel implements TreeModel
	{
		private List listeners = new ArrayList();
		/**
		 * Placeholder root compared by identity in every method and never shown.
		 */
		private Object root = new Object();

		/**
		 * Collection nodes in the order the server returned them, and for each one the list of its
		 * translation nodes, keyed by the node itself.
		 */
		private List collnodes;
		private Map transnodes;

		public TranslateTreeModel() throws Exception
		{
			reload();
		}

		/**
		 * Rebuilds both structures inside client.multipleSend, setting the dialog title for each
		 * collection. It then tells the tree that its whole structure changed so the tree rereads
		 * everything. New lists replace the old ones rather than being cleared.
		 */
		private void reload() throws Exception
		{
			client.multipleSend("reload", new RunnableClient()
			{
				public void runClient() throws Exception {
					String[] collections = client.getCollections();
					collnodes = new ArrayList();
					transnodes = new HashMap();

					for (int i = 0; i < collections.length; i++)
					{
						client.setDialogTitle("reload " + collections[i]);
						CollectionNode cn = new CollectionNode(collections[i]);
						collnodes.add(cn);
						String[] langs = client.getTranslations(collections[i]);
						List l = new ArrayList();
						for (int j = 0; j < langs.length; j++)
							l.add(new TranslationNode(collections[i], langs[j]));
						transnodes.put(cn, l);
					}
				}
			});

			fireTreeStructureChanged(new TreePath(root));
		}

		/**
			 * @see javax.swing.tree.TreeModel#getRoot()
			 */
		public Object getRoot()
		{
			return root;
		}

		/**
			 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
			 */
		public Object getChild(Object parent, int index)
		{
			// Root children come straight from collnodes by index; an index outside the list
			// throws from List.get.
			if (parent == root)
			{
				return (collnodes.get(index));
			}
			else if (parent instanceof CollectionNode)
			{
				// transnodes is looked up by CollectionNode, and since Node.equals and hashCode
				// compare names, any node with the same collection name finds the list.
				List l = (List)transnodes.get(parent);
				if (l != null)
					return l.get(index);
			}

			return null;
		}

		/**
			 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
			 */
		public int getChildCount(Object parent)
		{
			if (parent == root)
				return collnodes.size();
			if (parent instanceof CollectionNode)
			{
				List l = (List)transnodes.get(parent);
				if (l != null)
					return l.size();
			}

			return 0;
		}

		/**
			 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
			 */
		public boolean isLeaf(Object node)
		{
			if (node == root)
				return collnodes.isEmpty();
			if (node instanceof CollectionNode)
			{
				List l = (List)transnodes.get(node);
				if (l != null)
					return l.isEmpty();
			}

			// Translation nodes and unknown objects are leaves.
			return true;
		}

		/**
			 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
			 */
		public void valueForPathChanged(TreePath path, Object newValue)
		{}

		/**
			 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
			 */
		public int getIndexOfChild(Object parent, Object child)
		{
			if (parent == root)
				return collnodes.indexOf(child);
			if (parent instanceof CollectionNode)
			{
				List l = (List)transnodes.get(parent);
				if (l != null)
					return l.indexOf(child);
			}

			return 0;
		}

		/**
			 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
			 */
		public void addTreeModelListener(TreeModelListener listener)
		{
			listeners.add(listener);
		}

		/**
			 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
			 */
		public void removeTreeModelListener(TreeModelListener listener)
		{
			listeners.remove(listener);
		}

		/**
		 * Listeners are notified in registration order, all with one event carrying the given
		 * path.
		 */
		protected void fireTreeStructureChanged(TreePath tp)
		{
			int len = listeners.size();
			TreeModelEvent e = new TreeModelEvent(this, tp);
			for (int i = 0; i < len; i++)
			{
				((TreeModelListener) listeners.get(i)).treeStructureChanged(e);
			}
		}

	}

}
