package i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AToms_fr extends ResourceBundle {
	private static final Object table[];
	static void clinit_part_2(final Object[] translations) {
		translations[9850] = "Temps de pause minimum (en millisecondes) entre deux appels r\u00e9seau.";
		translations[9851] = "Temps de pause minimum (en millisecondes) entre deux appels r\u00e9seau.";
		translations[9852] = "Types de documents pris en compte s\u00e9par\u00e9s par des virgules";
		translations[9853] = "Types de documents pris en compte s\u00e9par\u00e9s par des virgules";
		translations[9862] = "Manuel d'utilisation";
		translations[9863] = "Manuel d'utilisation";
		translations[9870] = "Mettre \u00e0 jour les fichiers (si n\u00e9cessaire) et supprimer les anciens";
		translations[9871] = "Mettre \u00e0 jour les fichiers (si n\u00e9cessaire) et supprimer les anciens";
		translations[9872] = "Voulez-vous supprimer la collection {0}?";
		translations[9873] = "Voulez-vous supprimer la collection {0}?";
		translations[9874] = "D\u00e9geler ?";
		translations[9875] = "D\u00e9geler ?";
		translations[9876] = "Contrainte de QCM\u0004Nombre de bonnes r\u00e9ponses";
		translations[9877] = "Nombre de bonnes r\u00e9ponses";
		translations[9878] = "Barre de synchronisation";
		translations[9879] = "Barre de synchronisation";
		translations[9886] = "Jours :";
		translations[9887] = "Jours :";
		translations[9892] = "Exporter chemins m\u00e9dias";
		translations[9893] = "Exporter chemins m\u00e9dias";
		translations[9894] = "Fichiers attach\u00e9s";
		translations[9895] = "Fichiers attach\u00e9s";
		translations[9898] = "Cat\u00e9gorie racine";
		translations[9899] = "Cat\u00e9gorie racine";
		translations[9904] = "Export en cours";
		translations[9905] = "Export en cours";
		translations[9908] = "Qualit\u00e9s";
		translations[9909] = "Qualit\u00e9s";
		translations[9910] = "Ajouter le contenu d'un fichier";
		translations[9911] = "Ajouter le contenu d'un fichier";
		translations[9914] = "Remplacer le fichier {0}";
		translations[9915] = "Remplacer le fichier {0}";
		translations[9916] = "{0} n'est pas un r\u00e9pertoire";
		translations[9917] = "{0} n'est pas un r\u00e9pertoire";
		translations[9932] = "Nouveau type";
		translations[9933] = "Nouveau type";
		translations[9948] = "Vous ne pouvez pas faire cette action sur une cat\u00e9gorie prot\u00e9g\u00e9e.\nContactez \u00e9ventuellement votre administrateur.";
		translations[9949] = "Vous ne pouvez pas faire cette action sur une cat\u00e9gorie prot\u00e9g\u00e9e.\nContactez \u00e9ventuellement votre administrateur.";
		translations[9952] = "Noms des fichiers";
		translations[9953] = "Noms des fichiers";
		translations[9958] = "Fichier enregistr\u00e9";
		translations[9959] = "Fichier enregistr\u00e9";
		translations[9962] = "Nouvel utilisateur ou groupe";
		translations[9963] = "Nouvel utilisateur ou groupe";
		translations[9964] = "Nom de variable incorrect";
		translations[9965] = "Nom de variable incorrect";
		translations[9966] = "Parcourir";
		translations[9967] = "Parcourir";
		translations[9968] = "Exporter les cat\u00e9gories m\u00e9dia";
		translations[9969] = "Exporter les cat\u00e9gories m\u00e9dia";
		translations[9972] = "Cat\u00e9gorie m\u00e9dia";
		translations[9973] = "Cat\u00e9gorie m\u00e9dia";
		translations[9974] = "Supprimer la ligne {0}";
		translations[9975] = new String[]{"Supprimer la ligne {0}", "Supprimer les lignes {0} \u00e0 {1}"};
		translations[9978] = "Choisissez des ressources";
		translations[9979] = "Choisissez des ressources";
		translations[9980] = "cr\u00e9ation du graphique";
		translations[9981] = "cr\u00e9ation du graphique";
		translations[9982] = "Entr\u00e9e dans le workflow si URL modifi\u00e9e";
		translations[9983] = "Entr\u00e9e dans le workflow si URL modifi\u00e9e";
		translations[9986] = "barr\u00e9";
		translations[9987] = "barr\u00e9";
		translations[9996] = "Ignorer la suppression";
		translations[9997] = "Ignorer la suppression";
		translations[10000] = "CTRL+Z : annuler";
		translations[10001] = "CTRL+Z : annuler";
		translations[10002] = "Choix d'ancre";
		translations[10003] = "Choix d'ancre";
		translations[10016] = "Normale";
		translations[10017] = "Normale";
		translations[10018] = "Supprimer la table s\u00e9lectionn\u00e9e";
		translations[10019] = "Supprimer la table s\u00e9lectionn\u00e9e";
		translations[10026] = "Choisissez le fichier \u00e0 supprimer :";
		translations[10027] = "Choisissez le fichier \u00e0 supprimer :";
		translations[10028] = "Le pilote JDBC \u00e0 utiliser";
		translations[10029] = "Le pilote JDBC \u00e0 utiliser";
		translations[10042] = "v\u00e9rification en cours";
		translations[10043] = "v\u00e9rification en cours";
		translations[10048] = "nom de portlet\u0004Afficher la date du calendrier";
		translations[10049] = "Afficher la date du calendrier";
		translations[10050] = "Limiter le nombre de questions al\u00e9atoires :";
		translations[10051] = "Limiter le nombre de questions al\u00e9atoires :";
		translations[10064] = "Aucune cat\u00e9gorie";
		translations[10065] = "Aucune cat\u00e9gorie";
		translations[10068] = "Import annul\u00e9, suppression des m\u00e9dias import\u00e9es";
		translations[10069] = "Import annul\u00e9, suppression des m\u00e9dias import\u00e9es";
		translations[10072] = "Cat\u00e9gories ressources et liens";
		translations[10073] = "Cat\u00e9gories ressources et liens";
		translations[10082] = "Texte multilignes";
		translations[10083] = "Texte multilignes";
		translations[10086] = "Activer le filtrage de date minimum";
		translations[10087] = "Activer le filtrage de date minimum";
		translations[10090] = "Forcer dimension :";
		translations[10091] = "Forcer dimension :";
		translations[10092] = "annuler coller\u0004Annuler";
		translations[10093] = "Annuler";
		translations[10098] = "Choisissez les cat\u00e9gories o\u00f9 les documents pourront \u00eatre d\u00e9plac\u00e9s";
		translations[10099] = "Choisissez les cat\u00e9gories o\u00f9 les documents pourront \u00eatre d\u00e9plac\u00e9s";
		translations[10100] = "S\u00e9lectionnez un rapport \u00e0 gauche";
		translations[10101] = "S\u00e9lectionnez un rapport \u00e0 gauche";
		translations[10106] = "avec le texte par d\u00e9faut";
		translations[10107] = "avec le texte par d\u00e9faut";
		translations[10114] = "Fiche";
		translations[10115] = "Fiche";
		translations[10118] = "multiple";
		translations[10119] = "multiple";
		translations[10122] = "Annulation";
		translations[10123] = "Annulation";
		translations[10126] = "en attente";
		translations[10127] = "en attente";
		translations[10128] = "\u00c9diteur de templates";
		translations[10129] = "\u00c9diteur de templates";
		translations[10132] = "Importation des fiches";
		translations[10133] = "Importation des fiches";
		translations[10134] = "nombre incorrect pour la colonne {0}";
		translations[10135] = "nombre incorrect pour la colonne {0}";
		translations[10136] = "Appliquer le style \u00e0";
		translations[10137] = "Appliquer le style \u00e0";
		translations[10146] = "Souhaitez-vous d\u00e9tecter seulement les modifications de documents gel\u00e9s ?";
		translations[10147] = "Souhaitez-vous d\u00e9tecter seulement les modifications de documents gel\u00e9s ?";
		translations[10150] = "Ordre des questions :";
		translations[10151] = "Ordre des questions :";
		translations[10152] = "Pas de sujet";
		translations[10153] = "Pas de sujet";
		translations[10154] = "Voulez-vous sauver les textes ?";
		translations[10155] = "Voulez-vous sauver les textes ?";
		translations[10158] = "Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre";
		translations[10159] = "Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre";
		translations[10162] = "Date";
		translations[10163] = "Date";
		translations[10180] = "Plus de {0} fichier";
		translations[10181] = new String[]{"Plus de {0} fichier", "Plus de {0} fichiers"};
		translations[10184] = "Lignes bris\u00e9es";
		translations[10185] = "Lignes bris\u00e9es";
		translations[10186] = "Choix";
		translations[10187] = "Choix";
		translations[10190] = "PC";
		translations[10191] = "PC";
		translations[10192] = "Annuler";
		translations[10193] = "Annuler";
		translations[10194] = "Condition Lucene :";
		translations[10195] = "Condition Lucene :";
		translations[10202] = "Remplacer les fiches sans v\u00e9rification";
		translations[10203] = "Remplacer les fiches sans v\u00e9rification";
		translations[10204] = "Chargement de la liste de s\u00e9quences";
		translations[10205] = "Chargement de la liste de s\u00e9quences";
		translations[10208] = "Actif :";
		translations[10209] = "Actif :";
		translations[10212] = "{0} texte mis \u00e0 jour";
		translations[10213] = new String[]{"{0} texte mis \u00e0 jour", "{0} textes mis \u00e0 jour"};
		translations[10222] = "Ressource verrouill\u00e9e par '{0}'";
		translations[10223] = "Ressource verrouill\u00e9e par '{0}'";
		translations[10224] = "Relations";
		translations[10225] = "Relations";
		translations[10228] = "Le fichier {0} n'a pas le nom attendu.";
		translations[10229] = "Le fichier {0} n'a pas le nom attendu.";
		translations[10230] = "L'identifiant du fichier est toujours en fin de nom, permet de choisir le d\u00e9but du fichier";
		translations[10231] = "L'identifiant du fichier est toujours en fin de nom, permet de choisir le d\u00e9but du fichier";
		translations[10238] = "Alias :";
		translations[10239] = "Alias :";
		translations[10240] = "Ex\u00e9cuter la requ\u00eate";
		translations[10241] = "Ex\u00e9cuter la requ\u00eate";
		translations[10242] = "Liste d\u00e9roulante";
		translations[10243] = "Liste d\u00e9roulante";
		translations[10250] = "Langues";
		translations[10251] = "Langues";
		translations[10254] = "Liste";
		translations[10255] = "Liste";
		translations[10264] = "en-t\u00eate non valide: colonnes id et/ou nom absentes";
		translations[10265] = "en-t\u00eate non valide: colonnes id et/ou nom absentes";
		translations[10266] = "Email";
		translations[10267] = "Email";
		translations[10272] = "Faut-il grouper plusieurs fiches pour les transformer en une fois?";
		translations[10273] = "Faut-il grouper plusieurs fiches pour les transformer en une fois?";
		translations[10278] = "Exclure certains types de fiches";
		translations[10279] = "Exclure certains types de fiches";
		translations[10280] = "Auteur initial";
		translations[10281] = "Auteur initial";
		translations[10282] = "Dupliquer l'utilisateur";
		translations[10283] = "Dupliquer l'utilisateur";
		translations[10284] = "Profils d'export";
		translations[10285] = "Profils d'export";
		translations[10296] = "Aucun fichier s\u00e9lectionn\u00e9";
		translations[10297] = "Aucun fichier s\u00e9lectionn\u00e9";
		translations[10298] = "Navigateur";
		translations[10299] = "Navigateur";
		translations[10300] = "Version";
		translations[10301] = "Version";
		translations[10312] = "Ce document est d\u00e9j\u00e0 en cours de traitement dans le workflow";
		translations[10313] = "Ce document est d\u00e9j\u00e0 en cours de traitement dans le workflow";
		translations[10314] = "GERER";
		translations[10315] = "GERER";
		translations[10316] = "Tous les mots-cl\u00e9s";
		translations[10317] = "Tous les mots-cl\u00e9s";
		translations[10318] = "Propositions";
		translations[10319] = "Propositions";
		translations[10324] = "R\u00e9ponses";
		translations[10325] = "R\u00e9ponses";
		translations[10330] = "Export";
		translations[10331] = "Export";
		translations[10336] = "Ce document n'a aucun lien vers d'autres documents.";
		translations[10337] = "Ce document n'a aucun lien vers d'autres documents.";
		translations[10342] = "V\u00e9rifier les fiches";
		translations[10343] = "V\u00e9rifier les fiches";
		translations[10346] = "Auteur :";
		translations[10347] = "Auteur :";
		translations[10348] = "Exporter tous les types";
		translations[10349] = "Exporter tous les types";
		translations[10352] = "Destination";
		translations[10353] = "Destination";
		translations[10358] = "Bouton";
		translations[10359] = "Bouton";
		translations[10360] = "Changer {0} en {1}";
		translations[10361] = "Changer {0} en {1}";
		translations[10368] = "Dans la ligne";
		translations[10369] = "Dans la ligne";
		translations[10372] = "Score moyen";
		translations[10373] = "Score moyen";
		translations[10376] = "Score minimum";
		translations[10377] = "Score minimum";
		translations[10378] = "Taille maximale :";
		translations[10379] = "Taille maximale :";
		translations[10380] = "Le mot-cl\u00e9 a \u00e9t\u00e9 modifi\u00e9, souhaitez-vous le sauver ?";
		translations[10381] = "Le mot-cl\u00e9 a \u00e9t\u00e9 modifi\u00e9, souhaitez-vous le sauver ?";
		translations[10382] = "Vous devez fournir un XPath pour trouver la ressource o\u00f9 supprimer un fichier";
		translations[10383] = "Vous devez fournir un XPath pour trouver la ressource o\u00f9 supprimer un fichier";
		translations[10392] = "Ce label sera invisible, il faut un texte ou une ic\u00f4ne.";
		translations[10393] = "Ce label sera invisible, il faut un texte ou une ic\u00f4ne.";
		translations[10400] = "Ajouter une valeur";
		translations[10401] = "Ajouter une valeur";
		translations[10402] = "URL non valide :";
		translations[10403] = "URL non valide :";
		translations[10404] = "Propri\u00e9t\u00e9s";
		translations[10405] = "Propri\u00e9t\u00e9s";
	}
	public static final String[] get_msgid_plural_table() {
		return new String[] { "Suppression de {0} documents", "{0} liens depuis le document \"{1}\" :", "{0} adresses import\u00e9es.", "{0} destinataires", "Voulez-vous supprimer {0} textes?", "Les traductions du template dans les langues {0} ne sont pas compl\u00e8tes, voulez-vous malgr\u00e9 tout l''envoyer aux destinataires utilisant ces langues?\nSi non, elle ne sera envoy\u00e9es qu''aux destinataires dont la traduction est compl\u00e8te.", "{0} lignes \u00e0 supprimer.\nVoulez-vous supprimer ces lignes de la base de donn\u00e9es ?", "Zones sp\u00e9cifiques", "{0} octets re\u00e7us", "{0} par d\u00e9faut (en attente de traduction)", "{0} r\u00e9f\u00e9rences", "{0} liens vers le document \"{1}\" :", "{0} types de document", "Les documents suivants sont d\u00e9j\u00e0 dans le workflow:\n{0}", "Supprimer les colonnes {0} \u00e0 {1}", "{0} valid\u00e9s", "Voulez-vous supprimer les {0} fichiers suivants ?", "{0} ressources", "{0} octets envoy\u00e9s", "{0} pr\u00e9sents", "Voulez-vous convertir automatiquement toutes les {0} fiches ?", "Voulez-vous continuer avec les {0} documents restants?", "Voulez-vous envoyer la newsletter \u00e0 {0} destinataires", "{0} par d\u00e9faut (ne pas traduire)", "Voulez-vous supprimer d\u00e9finitivement les {0} ressources suivantes ?", "{0} fichiers import\u00e9s.", "Choisissez \u00e0 quel endroit du workflow vous voulez faire entrer les {0} documents s\u00e9lectionn\u00e9s.", "Destruction de {0} documents", "{0} cat\u00e9gories", "{0} fichiers ignor\u00e9s.", "{0} fichiers ont g\u00e9n\u00e9r\u00e9 des erreurs :", "{0} types d''\u00e9v\u00e9nement", "{0}/{1} enregistrements", "Attention, ce mot-cl\u00e9 est utilis\u00e9 par {0} ressources.", "{0} fichiers", "{0} mails envoy\u00e9s", "Les {0} adresses suivantes ne sont pas valides et ont \u00e9t\u00e9 reject\u00e9es lors de l'import :", "{0} documents dans l''\u00e9tat \u00ab{1}\u00bb", "{0} non valid\u00e9s", "Supprimer les lignes {0} \u00e0 {1}", "Plus de {0} fichiers", "{0} textes mis \u00e0 jour" };
	}
	// Open-addressing lookup with double hashing over key/value pairs.
	public Object lookup(final String key) {
		int idx = (key.hashCode() & Integer.MAX_VALUE) % 5203 << 1;
		Object value = AToms_fr.table[idx];
		if (value == null)
			return null;
		else if (key.equals(value))
			return AToms_fr.table[idx + 1];
		final int hash2 = (key.hashCode() & Integer.MAX_VALUE) % 5201 + 1 << 1;
		for (;;) {
			idx += hash2;
			if (idx >= 10406)
				idx -= 10406;
			value = AToms_fr.table[idx];
			if (value == null)
				return null;
			else if (key.equals(value))
				return AToms_fr.table[idx + 1];
		}
	}
	@Override
	public Object handleGetObject(final String key)
			throws MissingResourceException {
		final Object value = lookup(key);
		if (value instanceof String[])
			return ((String[]) value)[0];
		else
			return value;
	}
	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				while (idx < 10406 && AToms_fr.table[idx] == null)
					idx += 2;
			}
			public boolean hasMoreElements() {
				return idx < 10406;
			}
			public Object nextElement() {
				final Object key = AToms_fr.table[idx];
				do
					idx += 2;
				while (idx < 10406 && AToms_fr.table[idx] == null);
				return key;
			}
		};
	}
	public static long pluralEval(final long n) {
		return n > 1 ? 1 : 0;
	}
	public ResourceBundle getParent() {
		return parent;
	}
}
