package i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Message catalog for locale "en" in Java format.
public class AToms_en extends ResourceBundle {

	private static final Object[] table;

	static void clinit_part_2(Object[] localTable) {
		localTable[9850] = "Temps de pause minimum (en millisecondes) entre deux appels réseau.";
		localTable[9851] = "Minimum pause time (in milliseconds) between two network requests.";
		localTable[9852] = "Types de documents pris en compte séparés par des virgules";
		localTable[9853] = "Document's types to take into account, separated by colons";
		localTable[9862] = "Manuel d'utilisation";
		localTable[9863] = "Handbook";
		localTable[9870] = "Mettre à jour les fichiers (si nécessaire) et supprimer les anciens";
		localTable[9871] = "Update files (if needed) and delete old files";
		localTable[9872] = "Voulez-vous supprimer la collection {0}?";
		localTable[9873] = "Do you want to delete the collection {0}?";
		localTable[9874] = "Dégeler ?";
		localTable[9875] = "Unfreeze?";
		localTable[9876] = "Contrainte de QCM\u0004Nombre de bonnes réponses";
		localTable[9877] = "Number of correct answers";
		localTable[9878] = "Barre de synchronisation";
		localTable[9879] = "Synchronization bar";
		localTable[9886] = "Jours :";
		localTable[9887] = "Days:";
		localTable[9892] = "Exporter chemins médias";
		localTable[9893] = "Import medias paths";
		localTable[9894] = "Fichiers attachés";
		localTable[9895] = "Attachments";
		localTable[9898] = "Catégorie racine";
		localTable[9899] = "Root category:";
		localTable[9904] = "Export en cours";
		localTable[9905] = "Exporting";
		localTable[9908] = "Qualités";
		localTable[9909] = "Qualities";
		localTable[9910] = "Ajouter le contenu d'un fichier";
		localTable[9911] = "Add the content of a file";
		localTable[9914] = "Remplacer le fichier {0}";
		localTable[9915] = "Replace file {0}";
		localTable[9916] = "{0} n'est pas un répertoire";
		localTable[9917] = "{0} is not a directory.";
		localTable[9932] = "Nouveau type";
		localTable[9933] = "New type";
		localTable[9948] = "Vous ne pouvez pas faire cette action sur une catégorie protégée.\nContactez éventuellement votre administrateur.";
		localTable[9949] = "You may not do this action on a locked category.\nContact eventually your administrator.";
		localTable[9952] = "Noms des fichiers";
		localTable[9953] = "Files names";
		localTable[9958] = "Fichier enregistré";
		localTable[9959] = "File saved";
		localTable[9962] = "Nouvel utilisateur ou groupe";
		localTable[9963] = "New user or group";
		localTable[9964] = "Nom de variable incorrect";
		localTable[9965] = "Invalid variable name";
		localTable[9966] = "Parcourir";
		localTable[9967] = "Browse";
		localTable[9968] = "Exporter les catégories média";
		localTable[9969] = "Export media categories";
		localTable[9972] = "Catégorie média";
		localTable[9973] = "Media category";
		localTable[9974] = "Supprimer la ligne {0}";
		localTable[9975] = new String[]{ "Delete row {0}", "Delete row {0} to {1}" };
		localTable[9978] = "Choisissez des ressources";
		localTable[9979] = "Choose resources";
		localTable[9980] = "création du graphique";
		localTable[9981] = "creating graphic";
		localTable[9982] = "Entrée dans le workflow si URL modifiée";
		localTable[9983] = "Enter in workflow on modified URL";
		localTable[9986] = "barré";
		localTable[9987] = "striked";
		localTable[9996] = "Ignorer la suppression";
		localTable[9997] = "Ignore delete";
		localTable[10000] = "CTRL+Z : annuler";
		localTable[10001] = "CTRL+Z : undo";
		localTable[10002] = "Choix d'ancre";
		localTable[10003] = "Anchor choice";
		localTable[10016] = "Normale";
		localTable[10017] = "Normal";
		localTable[10018] = "Supprimer la table sélectionnée";
		localTable[10019] = "Delete the selected table";
		localTable[10026] = "Choisissez le fichier à supprimer :";
		localTable[10027] = "Select the file to delete:";
		localTable[10028] = "Le pilote JDBC à utiliser";
		localTable[10029] = "The JDBC driver to use";
		localTable[10042] = "vérification en cours";
		localTable[10043] = "checking";
		localTable[10048] = "nom de portlet\u0004Afficher la date du calendrier";
		localTable[10049] = "Display calendar date";
		localTable[10050] = "Limiter le nombre de questions aléatoires :";
		localTable[10051] = "Limit the number of random questions:";
		localTable[10064] = "Aucune catégorie";
		localTable[10065] = "No category";
		localTable[10068] = "Import annulé, suppression des médias importées";
		localTable[10069] = "Import cancelled, deleting imported medias";
		localTable[10072] = "Catégories ressources et liens";
		localTable[10073] = "Categories resources and links";
		localTable[10082] = "Texte multilignes";
		localTable[10083] = "Multiline text field";
		localTable[10086] = "Activer le filtrage de date minimum";
		localTable[10087] = "Enable filtering on minimum date";
		localTable[10090] = "Forcer dimension :";
		localTable[10091] = "Force dimension:";
		localTable[10092] = "annuler coller\u0004Annuler";
		localTable[10093] = "Undo";
		localTable[10098] = "Choisissez les catégories où les documents pourront être déplacés";
		localTable[10099] = "Choose the categories where the documents could be moved to";
		localTable[10100] = "Sélectionnez un rapport à gauche";
		localTable[10101] = "Select a report on the left";
		localTable[10106] = "avec le texte par défaut";
		localTable[10107] = "with default text";
		localTable[10114] = "Fiche";
		localTable[10115] = "Document";
		localTable[10118] = "multiple";
		localTable[10119] = "multiple";
		localTable[10122] = "Annulation";
		localTable[10123] = "Cancelling";
		localTable[10126] = "en attente";
		localTable[10127] = "waiting";
		localTable[10128] = "Éditeur de templates";
		localTable[10129] = "Templates editor";
		localTable[10132] = "Importation des fiches";
		localTable[10133] = "Importing documents";
		localTable[10134] = "nombre incorrect pour la colonne {0}";
		localTable[10135] = "invalid number for column {0}";
		localTable[10136] = "Appliquer le style à";
		localTable[10137] = "Apply style to";
		localTable[10146] = "Souhaitez-vous détecter seulement les modifications de documents gelés ?";
		localTable[10147] = "Do you want to detect only the modifications to frozzen documents?";
		localTable[10150] = "Ordre des questions :";
		localTable[10151] = "Questions order:";
		localTable[10152] = "Pas de sujet";
		localTable[10153] = "No subject";
		localTable[10154] = "Voulez-vous sauver les textes ?";
		localTable[10155] = "Do you want to save the texts?";
		localTable[10158] = "Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre";
		localTable[10159] = "The password must contain at least 5 characters\nand the two fields must match.";
		localTable[10162] = "Date";
		localTable[10163] = "Date";
		localTable[10180] = "Plus de {0} fichier";
		localTable[10181] = new String[]{ "More than {0} file", "More than {0} files" };
		localTable[10184] = "Lignes brisées";
		localTable[10185] = "Broken lines";
		localTable[10186] = "Choix";
		localTable[10187] = "Choice";
		localTable[10190] = "PC";
		localTable[10191] = "PC";
		localTable[10192] = "Annuler";
		localTable[10193] = "Cancel";
		localTable[10194] = "Condition Lucene :";
		localTable[10195] = "Lucene condition:";
		localTable[10202] = "Remplacer les fiches sans vérification";
		localTable[10203] = "Replace documents without check";
		localTable[10204] = "Chargement de la liste de séquences";
		localTable[10205] = "Loading sequences list";
		localTable[10208] = "Actif :";
		localTable[10209] = "Enabled:";
		localTable[10212] = "{0} texte mis à jour";
		localTable[10213] = new String[]{ "{0} text updated", "{0} texts updated" };
		localTable[10222] = "Ressource verrouillée par '{0}'";
		localTable[10223] = "Resource is locked by '{0}'";
		localTable[10224] = "Relations";
		localTable[10225] = "References";
		localTable[10228] = "Le fichier {0} n'a pas le nom attendu.";
		localTable[10229] = "The file {0} does not have the expected name.";
		localTable[10230] = "L'identifiant du fichier est toujours en fin de nom, permet de choisir le début du fichier";
		localTable[10231] = "The file identifier is always at the end of the name, allows to choose the start of the name";
		localTable[10238] = "Alias :";
		localTable[10239] = "Alias:";
		localTable[10240] = "Exécuter la requête";
		localTable[10241] = "Execute query";
		localTable[10242] = "Liste déroulante";
		localTable[10243] = "Drop-down list";
		localTable[10250] = "Langues";
		localTable[10251] = "Languages";
		localTable[10254] = "Liste";
		localTable[10255] = "List";
		localTable[10264] = "en-tête non valide: colonnes id et/ou nom absentes";
		localTable[10265] = "invalid header: column id and/or name missing";
		localTable[10266] = "Email";
		localTable[10267] = "Email";
		localTable[10272] = "Faut-il grouper plusieurs fiches pour les transformer en une fois?";
		localTable[10273] = "Should multiple documents be grouped to be transformed at once?";
		localTable[10278] = "Exclure certains types de fiches";
		localTable[10279] = "Exclude some documents types";
		localTable[10280] = "Auteur initial";
		localTable[10281] = "Initial author";
		localTable[10282] = "Dupliquer l'utilisateur";
		localTable[10283] = "Duplicate user";
		localTable[10284] = "Profils d'export";
		localTable[10285] = "Export profiles";
		localTable[10296] = "Aucun fichier sélectionné";
		localTable[10297] = "No file selected";
		localTable[10298] = "Navigateur";
		localTable[10299] = "Browser";
		localTable[10300] = "Version";
		localTable[10301] = "Version";
		localTable[10312] = "Ce document est déjà en cours de traitement dans le workflow";
		localTable[10313] = "This document is already in processing by the workflow";
		localTable[10314] = "GERER";
		localTable[10315] = "MANAGE";
		localTable[10316] = "Tous les mots-clés";
		localTable[10317] = "All keywords";
		localTable[10318] = "Propositions";
		localTable[10319] = "Proposals";
		localTable[10324] = "Réponses";
		localTable[10325] = "Answers";
		localTable[10330] = "Export";
		localTable[10331] = "Export";
		localTable[10336] = "Ce document n'a aucun lien vers d'autres documents.";
		localTable[10337] = "This document does not have any link to another document.";
		localTable[10342] = "Vérifier les fiches";
		localTable[10343] = "Check documents";
		localTable[10346] = "Auteur :";
		localTable[10347] = "Author:";
		localTable[10348] = "Exporter tous les types";
		localTable[10349] = "Export all types";
		localTable[10352] = "Destination";
		localTable[10353] = "Target";
		localTable[10358] = "Bouton";
		localTable[10359] = "Button";
		localTable[10360] = "Changer {0} en {1}";
		localTable[10361] = "Replace {0} with {1}";
		localTable[10368] = "Dans la ligne";
		localTable[10369] = "In the line";
		localTable[10372] = "Score moyen";
		localTable[10373] = "Mean score";
		localTable[10376] = "Score minimum";
		localTable[10377] = "Minimum score";
		localTable[10378] = "Taille maximale :";
		localTable[10379] = "Maximum size:";
		localTable[10380] = "Le mot-clé a été modifié, souhaitez-vous le sauver ?";
		localTable[10381] = "The keyword was modified, do you want to save it?";
		localTable[10382] = "Vous devez fournir un XPath pour trouver la ressource où supprimer un fichier";
		localTable[10383] = "You must provide an XPath to find the resource from which files will be deleted";
		localTable[10392] = "Ce label sera invisible, il faut un texte ou une icône.";
		localTable[10393] = "This label will not be visible, you must provide a text or an icon.";
		localTable[10400] = "Ajouter une valeur";
		localTable[10401] = "Add a value";
		localTable[10402] = "URL non valide :";
		localTable[10403] = "Invalid URL:";
		localTable[10404] = "Propriétés";
		localTable[10405] = "Properties";
	}

	public static final String[] get_msgid_plural_table() {
		return new String[]{ "Suppression de {0} documents", "{0} liens depuis le document \"{1}\" :",
				"{0} adresses import\u00e9es.", "{0} destinataires", "Voulez-vous supprimer {0} textes?",
				"Les traductions du template dans les langues {0} ne sont pas compl\u00e8tes, voulez-vous malgr\u00e9 tout l''envoyer aux destinataires utilisant ces langues?\nSi non, elle ne sera envoy\u00e9es qu''aux destinataires dont la traduction est compl\u00e8te.",
				"{0} lignes \u00e0 supprimer.\nVoulez-vous supprimer ces lignes de la base de donn\u00e9es ?",
				"Zones sp\u00e9cifiques", "{0} octets re\u00e7us", "{0} par d\u00e9faut (en attente de traduction)",
				"{0} r\u00e9f\u00e9rences", "{0} liens vers le document \"{1}\" :", "{0} types de document",
				"Les documents suivants sont d\u00e9j\u00e0 dans le workflow:\n{0}",
				"Supprimer les colonnes {0} \u00e0 {1}", "{0} valid\u00e9s",
				"Voulez-vous supprimer les {0} fichiers suivants ?", "{0} ressources", "{0} octets envoy\u00e9s",
				"{0} pr\u00e9sents", "Voulez-vous convertir automatiquement toutes les {0} fiches ?",
				"Voulez-vous continuer avec les {0} documents restants?",
				"Voulez-vous envoyer la newsletter \u00e0 {0} destinataires", "{0} par d\u00e9faut (ne pas traduire)",
				"Voulez-vous supprimer d\u00e9finitivement les {0} ressources suivantes ?",
				"{0} fichiers import\u00e9s.",
				"Choisissez \u00e0 quel endroit du workflow vous voulez faire entrer les {0} documents s\u00e9lectionn\u00e9s.",
				"Destruction de {0} documents", "{0} cat\u00e9gories", "{0} fichiers ignor\u00e9s.",
				"{0} fichiers ont g\u00e9n\u00e9r\u00e9 des erreurs :", "{0} types d''\u00e9v\u00e9nement",
				"{0}/{1} enregistrements", "Attention, ce mot-cl\u00e9 est utilis\u00e9 par {0} ressources.",
				"{0} fichiers", "{0} mails envoy\u00e9s",
				"Les {0} adresses suivantes ne sont pas valides et ont \u00e9t\u00e9 reject\u00e9es lors de l'import :",
				"{0} documents dans l''\u00e9tat \u00ab{1}\u00bb", "{0} non valid\u00e9s",
				"Supprimer les lignes {0} \u00e0 {1}", "Plus de {0} fichiers", "{0} textes mis \u00e0 jour" };
	}

	// Lookup function (open addressing with double hashing over key/value pairs)
	public Object lookup(String key) {
		int h = key.hashCode();
		int index = (h & 0x7fffffff) % 5203;
		Object value;
		if ((value = table[index<<1]) != null) {
			if (key.equals(value))
				return table[(index<<1)+1];
		} else
			return null;
		int incr = ((h & 0x7fffffff) % 5201) + 1;
		for (;;) {
			index += incr;
			if (index >= 5203)
				index -= 5203;
			if ((value = table[index<<1]) != null) {
				if (key.equals(value))
					return table[(index<<1)+1];
			} else
				return null;
		}
	}

	// ResourceBundle.getObject() method
	// Returns "static" variables
	public Object handleGetObject (String key) throws MissingResourceException {
		Object obj = lookup(key);
		if (obj instanceof String[])
			return ((String[])obj)[0];
		else
			return obj;
	}

	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;

			{
				while ((idx < 10406) && (table[idx] == null)) idx += 2;
			}

			public boolean hasMoreElements() {
				return (idx < 10406);
			}

			public Object nextElement() {
				Object key = table[idx];
				do idx += 2; while ((idx < 10406) && (table[idx] == null));
				return key;
			}
		};
	}

	public static long pluralEval (long n) {
		return (n != 1) ? 1 : 0;
	}

	// ResourceBundle.getParent() method
	// Returns the parent bundle.
	public ResourceBundle getParent () {
		return parent;
	}

}
