package be.belvino.xml.edit.module.export;

import be.belvino.atoms.I18n;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.editor.AbstractWindow;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.io.CSVReader;
import be.belvino.util.swing.CSVParametersDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Gère l'importation CSV, dans le format par défaut.
 * 
 */
public final class Import extends Shared
{

	/**
	 * Répertoire et noms des fichiers à importer.
	 */
	private File[] files;
	/**
	 * File being imported; once set, log() prefixes each entry with its name.
	 */
	private File   file;

	/**
	 * Journal de l'exécution. Vidé lors de l'appel du constructeur.
	 */
	private StringBuilder sbLog = new StringBuilder(512);

	/**
	 * L'identifiant du ConnectionInfo associé aux documents à importer.
	 */
	private final int idc;

	/**
	 * Constructeur, initialise se connectionInfo.
	 * @param main
	 * @param idc
	 * @throws Exception
	 */
	public Import(AbstractWindow main, int idc) throws Exception
	{
		super(main);
		this.idc = idc;
		File currentDir = AbstractWindow.getCurrentDir("import-csv");
		// lance la boîte de dialogue
		JFileChooser chooser = new JFileChooser(currentDir);
		chooser.setDialogTitle(I18n.AToms.tr("Importer"));
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new ExtensionFileFilter("CSV", "csv"));
		chooser.setAcceptAllFileFilterUsed(false);

		// Cancelling the chooser leaves files null and schedules nothing.
		if (chooser.showOpenDialog(main.owner) != JFileChooser.APPROVE_OPTION) return;

		File currentDirectory = chooser.getCurrentDirectory();
		if (currentDirectory == null) return;
		AbstractWindow.setCurrentDir("import-csv", currentDirectory);

		files = chooser.getSelectedFiles();
		if (files == null || files.length == 0) return;

		// Exécute la suite
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs later on the event thread, after the constructor has returned.
				try
				{
					client.getDialog();
					client.multipleSend(Import.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					log("ERREUR: " + e.getMessage());
				}

				// The log dialog is shown in every case, including after an error or a cancelled
				// parameter dialog.
				JTextArea area = new JTextArea(sbLog.toString(), 32, 64);
				area.setLineWrap(true);
				area.setWrapStyleWord(true);
				area.setEditable(false);
				JOptionPane.showMessageDialog(main.owner, new JScrollPane(area));
			}
		});
	}

	/**
	 * Complète le journal.
	 * @param message
	 */
	private void log(String message)
	{
		if (message == null || message.length() == 0) return;
		// Entries are separated by CRLF, with no separator before the first one.
		if (sbLog.length() > 0) sbLog.append("\r\n");
		if (file != null) sbLog.append(file.getName()).append(": ");
		sbLog.append(message);
	}

	/* (non-Javadoc)
	 * @see be.belvino.xml.edit.module.export.Shared#getDecimalFormat()
	 */
	@Override
	protected DecimalFormat getDecimalFormat()
	{
		return getDecimalFormat(I18n.AToms.tr("Comment souhaitez-vous importer les nombres décimaux ?"));
	}

	/* (non-Javadoc)
	 * @see be.belvino.xml.edit.module.export.Shared#runClient()
	 */
	@Override
	public void runClient() throws Exception
	{
		csvparams = CSVParametersDialog.getCSVParametersWithCharset(client.getDialog());
		// Null means the parameter dialog was cancelled; no file is read.
		if (csvparams == null) return; // Abandon

		for (int i = 0; i < files.length; i++)
		{
			file = files[i];

			// Ouvre le fichier
			CSVReader reader = new CSVReader(new BufferedReader(new InputStreamReader(new FileInputStream(file), csvparams.o1)), csvparams.o2[0], csvparams.o2[1]);
			// The reader is closed even when a header or row error aborts this file; that
			// exception also stops the remaining files.
			try
			{
				// Lit l'en-tête
				String[] header = reader.readLine(null);
				// At least three columns are needed: id, nom and one data column whose path starts
				// with the type, e.g. 'poi/nom@fr'.
				if (header == null || header.length <= 2) throw new IOException(I18n.AToms.tr("en-tête non valide"));
				if (!"id".equals(header[0]) || !"nom".equals(header[1]) || header[2] == null || header[2].indexOf('/') <= 0) throw new IOException(I18n.AToms.tr("en-tête non valide: colonnes id et/ou nom absentes"));

				// The type is the first path segment: 'poi/adresse/rue' gives 'poi'.
				String tag = header[2].substring(0, header[2].indexOf('/'));
				if (!JDomHelper.isValidIdentifier(tag)) throw new IOException(I18n.AToms.tr("type de fiche incorrect") + ": " + tag);

				log(I18n.AToms.tr("Type de fiche") + ": '" + tag + "'");
				Type type = new Type(tag, reader, header);

				// Affiche le résumé des opérations
				log(I18n.AToms.tr("Fiches ''{0}'' modifiées", tag) + ": " + type.updated);
				// Rows that were processed but whose update returned false; skipped or failed rows
				// count in neither figure.
				log(I18n.AToms.tr("Fiches ''{0}'' non modifiées", tag) + ": " + (type.read - type.updated));
			}
			finally
			{
				reader.close(true);
			}

		}
	}

	/**
	 * Imports the data rows of one file for one document type. All the work happens in the
	 * constructor, which leaves the counters for the summary.
	 */
	private final class Type extends AbstractType
	{
		/**
		 * La description des colonnes contenues dans se fichier.
		 */
		private final Column[] cols;

		/**
		 * Numéro (absolu) de la ligne en cours.
		 */
		private int lineNumber;

		/**
		 * Nombre de documents chargés.
		 */
		private int read;

		/**
		 * Nombre de documents mis à jour.
		 */
		private int updated;

		/**
		 * Liste des éléments chargés clé = XPath sans le nom du type de fiche.
		 */
		private final HashMap<String, Element> elements = new HashMap<String, Element>();

		/**
		 * Liste des éléments traduits à trier (après chaque ligne, en un seul passage).
		 */
		private final HashSet<Element> translatedSort = new HashSet<Element>();

		/**
		 * Constructeur, initialise se type.
		 * Le lecteur est déjà positionné juste après l'en-tête.
		 * @param tag nom ce ce type.
		 * @param reader
		 * @param header
		 * @throws Exception
		 */
		Type(String tag, CSVReader reader, String[] header) throws Exception
		{
			super(tag);
			// Recherche la dernière définition non nulle
			int cnt = 0;
			// Trailing blank header cells are ignored, and cnt is one past the last named column.
			// E.g. 'id;nom;a/x;a/y;;' gives cnt 4.
			for (int i = header.length - 1; i >= 2; i--)
			{
				if (StringHelper.getStringTrimOrNull(header[i]) != null)
				{
					cnt = i + 1;
					break;
				}
			}
			if (cnt == 0) { throw new IOException(I18n.AToms.tr("Aucune définition de colonne trouvée dans la première ligne")); }

			// Construit les colonnes, où on sait qu'il y a quelque chose
			cols = new Column[cnt - 2];

			// cols[i] describes CSV column i + 2, after id and nom. The same Column may appear
			// only once, compared by identity.
			for (int i = 0; i < cols.length; i++)
			{
				// Recherche dans la liste des colonnes.
				cols[i] = columns.get(header[i + 2]);
				if (cols[i] == null) { throw new IOException(I18n.AToms.tr("la colonne {0} ne peut pas être importée, car elle n''est pas définie dans les formulaires de ce type de fiche", header[i + 2])); }
				// Vérifie qu'elle n'a pas été définie déjà.
				for (int j = 0; j < i; j++)
					if (cols[j] == cols[i]) { throw new IOException(I18n.AToms.tr("la colonne {0} est définie plusieurs fois", header[i + 2])); }
			}

			// Crée et formate un document pour chaque ligne du fichier
			String[] line = null; // Réutilisée
			// Line 1 is the header, so the first data row is line 2.
			lineNumber = 2;
			while ((line = reader.readLine(line)) != null)
			{
				// Scans back from the last cell for a non-blank one. An all-blank row falls
				// through the loop and is skipped silently. Every path after the first non-blank
				// cell ends in break, so each row is handled at most once.
				for (int i = line.length - 1; i >= 0; i--)
				{
					// Présence de première signification
					if (StringHelper.getStringTrimOrNull(line[i]) != null)
					{
						// A short row is rejected only when it carries data.
						if (line.length < cnt)
						{
							log(I18n.AToms.tr("{0} colonnes au lieu de {1}, la ligne est ignorée", line.length, cnt));
							break;
						}
						// Test la présence de définition de colonnes excédentaires
						if (line.length > cnt)
						{
							// Extra cells are tolerated while blank; a filled cell beyond the
							// header rejects the row.
							boolean skip = false;
							for (int j = line.length - 1; j >= cnt; j--)
								if (StringHelper.getStringTrimOrNull(line[j]) != null)
								{
									log(I18n.AToms.tr("{0} colonnes au lieu de {1}, la ligne est ignorée", j + 1, cnt));
									skip = true;
									break;
								}
							if (skip) break;
						}
					}
					else
					{
						// Pas d'information pour cette ligne.
						continue;
					}

					// Ici la ligne contient au moins une information, on est censé trouver une définition.

					// On a un premier identifiant ?
					int idDocument = StringHelper.parseInt(line[0], 0);
					// A blank id gives 0 and creates a new document. Any other non-positive or
					// unparsable id rejects the row.
					if (idDocument <= 0 && line[0].trim().length() != 0)
					{
						log(I18n.AToms.tr("identifiant incorrect") + ": " + line[0]);
						break;
					}
					// Nom du document
					String name = StringHelper.clear32(line[1]).trim();
					if (name.length() <= 0)
					{
						log(I18n.AToms.tr("nom de document incorrect") + ": " + line[1]);
						break;
					}

					Document doc = null;
					// Lecture et formatage dans une méthode.
					if (idDocument > 0) doc = client.getDocument(idDocument, true);

					try
					{
						// Crée un nouveau document ou mets à jour via la ligne
						if (idDocument == 0) doc = new Document(new Element(tag));
						else if (doc == null)
						{
							log(I18n.AToms.tr("document non trouvé") + ": " + idDocument);
							break;
						}
						else if (!doc.getRootElement().getName().equals(tag))
						{
							log(I18n.AToms.tr("type de document incorrect: {0} au lieu de {1}", doc.getRootElement().getName(), tag));
							break;
						}
						// Both caches belong to the current document and must be reset for each
						// row. Otherwise paths would resolve to the previous document's elements,
						// and AutoTable contents would not be cleared.
						elements.clear();
						translatedSort.clear();
						for (int j = 0; j < cols.length; j++)
							updateDocument(idDocument, doc, cols[j], line[j + 2]);
						// Sorting runs once per element after all columns are set, so every
						// language added by this row ends up in order.
						if (!translatedSort.isEmpty()) for (Element elt : translatedSort)
							sortTranslations(elt);
						if (idDocument > 0)
						{
							// Only updates that return true count as modified; new documents
							// always count.
							if (client.updateDocument(idDocument, name, doc)) updated++;
						}
						else
						{
							client.addDocument(name, doc, idc);
							updated++;
						}
						// Counts only rows whose save completed without an exception.
						read++;
					}
					catch (Exception e)
					{
						// Message de l'erreur
						String error = e.getMessage();
						if (error == null) error = e.toString();
						// A message starting with '#NAME' signals a name conflict; it is logged
						// without the prefix.
						if (error.startsWith("#NAME"))
						{
							log(I18n.AToms.tr("Conflit de nom") + ": " + error.substring("#NAME".length()));
							break;
						}
						log(error);
					}
					finally
					{
						// Every existing id fetched above is unlocked here, even when the document
						// was missing, of the wrong type, or failed to save.
						if (idDocument > 0) client.unlock(idDocument);
					}
					break;
				}
				lineNumber++;
			}
		}

		/**
		 * Ajoute une clé à un document
		 * @param id
		 * @param doc
		 * @param col
		 * @param value
		 * @throws IOException 
		 */
		private void updateDocument(int id, Document doc, Column col, String value) throws IOException
		{
			// Walks col.path segment by segment, finding or creating each element, then hands the
			// last one to col.set. Cache keys are cumulative: 'poi/adresse/rue' is looked up as
			// 'poi', then 'poi/adresse', then 'poi/adresse/rue'.
			Element e = null;
			Element parent = null;

			// Descend dans le fichier
			String key = null;
			for (Tokenizer tk = new Tokenizer(col.path, '/'); tk.hasMoreTokens();)
			{
				String s = tk.next();
				// Crée une clé
				if (key == null) key = s;
				else key = key + "/" + s;

				// Essaie d'accélérer
				e = elements.get(key);
				if (e == null)
				{
					// The first segment must name the root element; otherwise the locator yields
					// null and the column is rejected.
					if (parent == null) e = new LocatorRoot(doc, s).get();
					else
					{
						// pourrait être un tag de traduction.
						int p = s.indexOf('@');
						if (p < 0) e = new LocatorElement(parent, s).get();
						else
						{
							String tag = s.substring(p + 1);
							s = s.substring(0, p);
							// Coordinate suffixes are not languages: both resolve to the same
							// plain element named before '@'.
							if (tag.equals("latitude") || tag.equals("longitude"))
							{
								// traite comme une map.
								e = new LocatorElement(parent, s).get();
							}
							else
							{
								// Any other suffix must be a configured language.
								if (!Import.this.languages.contains(tag)) throw new IOException(I18n.AToms.tr("langue non définie") + ": " + tag);
								// A missing translation is created only for a non-empty value. An
								// empty cell for an absent language returns without touching the
								// document.
								LocatorElementTranslated loc = new LocatorElementTranslated(parent, s, tag, value != null && value.length() > 0);
								e = loc.get();
								// null si la cellule est vide pour une autre langue
								if (e == null) return;
								// Note une translation triée
								Element p2 = e.getParentElement();
								// Only newly created translations need sorting; existing ones keep
								// their place.
								if (loc.wasCreated() && "true".equals(p2.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) translatedSort.add(p2);
							}
						}
					}
					// A null element means the path does not match the document. An AutoTable
					// element is emptied only the first time it is reached in a row, because later
					// columns find it in the cache.
					if (e == null) throw new IOException(I18n.AToms.tr("colonne invalide") + ": " + col.path);
					// Mémorise
					elements.put(key, e);
					// Traite spécifiquement si c'est une table
					if ("AutoTable".equals(specials.get(key))) e.removeContent();
				}
				parent = e;
			}
			if (e == null) throw new IOException(I18n.AToms.tr("colonne invalide") + ": " + col.path);

			col.set(e, value, id);
		}

		/**
		 * Rebuilds the children named like src: translations in ascending xml:lang order, then the
		 * default (no xml:lang) last, after all other children. Of several defaults, only the last
		 * is kept.
		 */
		private void sortTranslations(Element src)
		{
			// On doit réorganiser
			TreeMap<String, Element> translations = new TreeMap<String, Element>();
			Element def = null;
			for (Iterator<?> i2 = src.getChildren(src.getName()).iterator(); i2.hasNext();)
			{
				Element e2 = (Element) i2.next();
				i2.remove();
				e2.detach();
				String lang = e2.getAttributeValue("lang", Namespace.XML_NAMESPACE);
				if (lang == null)
				{
					if (def != null) System.err.println("Multiple definition of default language for element " + src.getName() + ", keeping only last");
					def = e2;
				}
				else
				{
					translations.put(lang, e2);
				}
			}
			for (Element e2 : translations.values())
				src.addContent(e2);
			if (def != null) src.addContent(def);
		}

		/**
		 * Ajoute le journal au journal de l'importateur.
		 * @param message
		 */
		private void log(String message)
		{
			if (message == null || message.length() == 0) return;
			// Adds the row number; the importer log then adds the file name.
			Import.this.log(I18n.AToms.tr("ligne {0}", lineNumber) + ": " + message);
		}

		/* (non-Javadoc)
		 * @see be.belvino.xml.edit.module.export.AbstractType#reject()
		 */
		@Override
		protected void reject() throws IOException
		{
			throw new IOException(I18n.AToms.tr("Le type ''{0}'' ne peut être importé, pas de formulaire trouvé.", tag));
		}
	}
}
