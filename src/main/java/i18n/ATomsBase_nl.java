package i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ATomsBase_nl extends ResourceBundle {
	public Object handleGetObject (String key) throws MissingResourceException {
		Object found = lookup(key);
		return found instanceof String[] ? ((String[]) found)[0] : found;
	}
	public Enumeration getKeys () {
		return 
		new Enumeration() {
			private int idx = 0;
			{ while (idx < table.length && table[idx] == null) idx += 2; }
			public boolean hasMoreElements () { return idx < table.length; }
			public Object nextElement () {
				Object key = table[idx];
				do idx += 2; while (idx < table.length && table[idx] == null);
				return key;
			}
		};
	}
	// Open-addressing hash table: keys at even slots, translations in the following slot,
	// collisions resolved by double hashing.
	public Object lookup (String key) {
		int hash_val = key.hashCode () & 0x7fffffff;
		int idx = (hash_val % 389) << 1;
		{
			Object found = table[idx];
			if (found == null) return null;
			if (key.equals (found)) return table[idx + 1];
		}
		int hash_val2 = (1 + (hash_val % 387)) << 1;
		for (;;) {
			idx += hash_val2;
			if (idx >= 778) idx -= 778;
			Object found = table[idx];
			if (found == null) return null;
			if (key.equals (found)) return table[idx + 1];
		}
	}
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"Supprimer les lignes {0} à {1}", "Voulez-vous envoyer la newsletter à {0} destinataires", "{0} octets envoyés", "{0} mails envoyés", "{0} octets reçus", "Supprimer les colonnes {0} à {1}"
		};
	}
	public static long pluralEval(long n) {
		return n != 1 ? 1 : 0;
	}
	public ResourceBundle getParent () { return parent; }
	private static final Object[] table;
	static {
		Object[] t = new Object[778];
		t[0] = "";
		t[1] = "Project-Id-Version: AToms\n"
					+ "Report-Msgid-Bugs-To: \n"
					+ "POT-Creation-Date: 2015-05-13 15:59+0200\n"
					+ "PO-Revision-Date: 2012-03-16 12:18+0100\n"
					+ "Last-Translator: Jan Peeters <jan.peeters@translators.example>\n"
					+ "Language-Team: French <>\n"
					+ "Language: nl\n"
					+ "MIME-Version: 1.0\n"
					+ "Content-Type: text/plain; charset=UTF-8\n"
					+ "Content-Transfer-Encoding: 8bit\n"
					+ "Plural-Forms: nplurals=2; plural=(n != 1);\n"
					+ "X-Generator: Lokalize 1.2\n";
		t[8] = "Supprimer";
		t[9] = "Verwijderen";
		t[10] = "Version";
		t[11] = "Versie";
		t[12] = "Nouveau membre";
		t[13] = "Nieuw lid";
		t[26] = "Dessiner";
		t[27] = "Tekenen";
		t[30] = "Souhaitez-vous supprimer ce lien ?";
		t[31] = "Wenst u deze link te verwijderen?";
		t[48] = "Format";
		t[49] = "Formaat";
		t[54] = "Voulez-vous supprimer cette ressource ?";
		t[55] = "Wilt u dit hulpmiddel verwijderen?";
		t[56] = "Envoyer";
		t[57] = "Versturen";
		t[58] = "Renommer un membre";
		t[59] = "Een lid opnieuw benoemen";
		t[60] = "Lien";
		t[61] = "Link";
		t[64] = "Règle";
		t[65] = "Regel";
		t[68] = "Type";
		t[69] = "Type";
		t[70] = "Lire";
		t[71] = "Lezen";
		t[84] = "Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre";
		t[85] = "Het wachtwoord moet minstens 5 letters tellen en de 2 velden moeten overeenstemmen";
		t[86] = "Qualités";
		t[87] = "Kwaliteiten";
		t[92] = "Copie";
		t[93] = "Kopie";
		t[98] = "Identifiant";
		t[99] = "volgnummer";
		t[108] = "Envoi de newsletter";
		t[109] = "Versturen van nieuwsbrief";
		t[110] = "Ouvrir";
		t[111] = "Openen";
		t[112] = "Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur.";
		t[113] = "U heeft niet het recht om deze actie uit te voeren. Contacteer eventueel uw administrator.";
		t[114] = "indice";
		t[115] = "onderdeel";
		t[118] = "Télécharger";
		t[119] = "Downloaden";
		t[120] = "image";
		t[121] = "beeld";
		t[124] = "Mot de passe";
		t[125] = "paswoord";
		t[128] = "Catégorie :";
		t[129] = "Categorie:";
		t[132] = "Editer un utilisateur";
		t[133] = "Een gebruiker  bewerken";
		t[136] = "nom de portlet\u0004Recherche SQL";
		t[137] = "SQL zoeken";
		t[142] = "aucun";
		t[143] = "Geen enkel";
		t[148] = "Erreurs";
		t[149] = "Fouten";
		t[150] = "Déplacer";
		t[151] = "Verplaatsen";
		t[162] = "Supprimer la catégorie";
		t[163] = "De categorie verwijderen";
		t[164] = "Workflow";
		t[165] = "Workflow";
		t[170] = "Gestion des abonnés à la newsletter";
		t[171] = "Beheer van de abonnees op de nieuwsbrief";
		t[178] = "Description";
		t[179] = "Beschrijving";
		t[182] = "Type :";
		t[183] = "Type:";
		t[184] = "identification réfusée";
		t[185] = "identificatie geweigerd";
		t[194] = "nom de portlet\u0004Login";
		t[195] = "Login";
		t[198] = "Supprimer la colonne";
		t[199] = "De kolom verwijderen";
		t[208] = "italique";
		t[209] = "Italiek";
		t[210] = "Fichier";
		t[211] = "Bestand (het)";
		t[216] = "Dupliquer";
		t[217] = "Kopiëren";
		t[222] = "Tri par";
		t[223] = "Sortering door";
		t[226] = "Groupe";
		t[227] = "Groep";
		t[228] = "nom de famille\u0004Nom";
		t[229] = "Familienaam";
		t[230] = "Nom du document";
		t[231] = "Naam van het document";
		t[232] = "Supprimer la ligne {0}";
		t[233] = new String[] {"De lijn {0} verwijderen", "De lijnen {0} tot {1} verwijderen"};
		t[240] = "Voulez-vous envoyer la newsletter à {0} destinataire";
		t[241] = new String[] {"Wilt u de nieuwsbrief naar de {0} bestemmeling versturen?", "Wilt u de nieuwsbrief naar de {0} bestemmelingen versturen?"};
		t[244] = "{0} octet envoyé";
		t[245] = new String[] {"{0} verzonden byte", "{0} verzonden bytes"};
		t[246] = "Effacer";
		t[247] = "Uitwissen";
		t[254] = "Gérer";
		t[255] = "Beheren";
		t[256] = "Imprimer";
		t[257] = "Print";
		t[258] = "Sélection";
		t[259] = "Selectie";
		t[266] = "Remplacer";
		t[267] = "Vervangen";
		t[276] = "Un fichier existe déjà avec ce nom, remplacer ce fichier ?";
		t[277] = "Er bestaat reeds een bestand met die naam, wilt u dit bestand vervangen?";
		t[280] = "Décharger le backup";
		t[281] = "De back-up downloaden";
		t[282] = "Contraintes";
		t[283] = "Compacteren";
		t[286] = "Erreur";
		t[287] = "Fout";
		t[290] = "racine";
		t[291] = "hoofd directory";
		t[298] = "Confirmation";
		t[299] = "Bevestiging";
		t[300] = "Hauteur";
		t[301] = "Hoogte";
		t[306] = "Le message a été envoyé à defimedia par mail";
		t[307] = "De boodschap werd verstuurd naar webatelier per mail";
		t[308] = "Nouveau groupe";
		t[309] = "Nieuwe groep";
		t[316] = "{0} mail envoyé";
		t[317] = new String[] {"{0} verzonden mail", "{0} verzonden mails"};
		t[318] = "Nouveaux fichiers";
		t[319] = "Nieuwe bestanden";
		t[324] = "Adresse";
		t[325] = "Adres";
		t[326] = "Langue";
		t[327] = "Taal";
		t[328] = "Tableau";
		t[329] = "Tabel";
		t[330] = "Renommer une catégorie";
		t[331] = "Een categorie opnieuw benoemen";
		t[342] = "Formulaire";
		t[343] = "Formulier";
		t[344] = "Nom du fichier";
		t[345] = "bestandsnaam";
		t[348] = "Ce fichier est déjà présent dans la base de données.";
		t[349] = "Dat bestand bestaat al in de databank";
		t[350] = "Taille";
		t[351] = "Grootte";
		t[352] = "Texte";
		t[353] = "Tekst";
		t[358] = "Retirer";
		t[359] = "Verwijderen";
		t[368] = "Catégories";
		t[369] = "Categorieën";
		t[370] = "Fermer";
		t[371] = "Sluiten";
		t[372] = "Langue :";
		t[373] = "Taal:";
		t[374] = "adresse e-mail";
		t[375] = "e-mailadres";
		t[378] = "{0} octet reçu";
		t[379] = new String[] {"{0} ontvangen byte", "{0} ontvangen bytes"};
		t[380] = "OK";
		t[381] = "OK";
		t[382] = "Serveur";
		t[383] = "Server";
		t[386] = "Sélection multiple";
		t[387] = "Multiple choice";
		t[390] = "Module";
		t[391] = "Module";
		t[392] = "Copie de";
		t[393] = "Kopie van";
		t[394] = "Créer";
		t[395] = "creëren";
		t[396] = "Supprimer la colonne {0}";
		t[397] = new String[] {"De kolom {0} verwijderen", "De kolommen {0} tot {1} verwijderen"};
		t[400] = "Supprimer un membre";
		t[401] = "Een lid verwijderen";
		t[406] = "Texte alternatif";
		t[407] = "Legende";
		t[408] = "Titre :";
		t[409] = "Titel:";
		t[410] = "Etes-vous sûr de vouloir supprimer\ntoutes les anciennes versions des\ndocuments de la base de données ?";
		t[411] = "Bent u er zeker van alle oude versies van de documenten in de databank te willen verwijderen?";
		t[412] = "Utilisateurs";
		t[413] = "Gebruikers";
		t[414] = "tout";
		t[415] = "alles";
		t[416] = "Connexion";
		t[417] = "Connectie";
		t[418] = "Nouveau document";
		t[419] = "Nieuw Document";
		t[422] = "Destinataires";
		t[423] = "Bestemmelingen";
		t[424] = "Catégorie";
		t[425] = "Categorie";
		t[428] = "Non";
		t[429] = "Nee";
		t[430] = "Nouveautés Atoms";
		t[431] = "News Atoms";
		t[432] = "Média";
		t[433] = "Media";
		t[440] = "Affichage";
		t[441] = "Tonen";
		t[444] = "Règles héritées";
		t[445] = "Geërfde regels";
		t[450] = "Format personnalisé";
		t[451] = "klasse";
		t[464] = "Résumé";
		t[465] = "Samenvatting";
		t[466] = "Modifié";
		t[467] = "Gewijzigd";
		t[470] = "Nouvelle règle";
		t[471] = "Nieuwe regel";
		t[472] = "Ajouter";
		t[473] = "Toevoegen";
		t[486] = "Voulez-vous créer un doublon ?";
		t[487] = "Wilt u een kopie maken?";
		t[492] = "Prévisualisation";
		t[493] = "Voorvertonen";
		t[494] = "Photo";
		t[495] = "Foto";
		t[496] = "Editer";
		t[497] = "Bewerken";
		t[500] = "Attention, cette opération est irréversible\net peut prendre beaucoup de temps";
		t[501] = "Opgelet, deze operatie is onomkeerbaar en kan veel tijd vragen";
		t[506] = "Contenu :";
		t[507] = "Inhoud:";
		t[510] = "Utilisateur";
		t[511] = "Gebruiker";
		t[522] = "colonnes";
		t[523] = "kolommen";
		t[524] = "Scanner";
		t[525] = "Scanner";
		t[528] = "Supprimer la ligne";
		t[529] = "De lijn verwijderen";
		t[530] = "Nom";
		t[531] = "Naam";
		t[532] = "Editer un media";
		t[533] = "Een hulpmiddel bewerken";
		t[534] = "Liens";
		t[535] = "Links";
		t[542] = "type de média\u0004Documents";
		t[543] = "Documents";
		t[550] = "Formats";
		t[551] = "Formaten";
		t[558] = "Prénom";
		t[559] = "Voornaam";
		t[560] = "spécial";
		t[561] = "Speciaal";
		t[562] = "Voulez-vous supprimer ce fichier ?";
		t[563] = "Wilt u dit bestand verwijderen?";
		t[568] = "Rechercher";
		t[569] = "Zoeken";
		t[570] = "Voulez-vous sauver le texte de la newsletter ?";
		t[571] = "Wilt u de tekst van de nieuwsbrief bewaren ?";
		t[574] = "Action interdite";
		t[575] = "Verboden actie";
		t[578] = "Chercher";
		t[579] = "Zoeken";
		t[580] = "Titre";
		t[581] = "Titel";
		t[586] = "Trier";
		t[587] = "Sorteren";
		t[588] = "Avancé";
		t[589] = "geavanceerd";
		t[590] = "Oui";
		t[591] = "Ja";
		t[592] = "gras";
		t[593] = "vet";
		t[596] = "Règles";
		t[597] = "Regels";
		t[598] = "Nom :";
		t[599] = "Naam:";
		t[602] = "Nouveau";
		t[603] = "Nieuw";
		t[612] = "Nom de la catégorie";
		t[613] = "Naam van de categorie";
		t[614] = "Supprimer la table";
		t[615] = "De tabel verwijderen";
		t[622] = "Groupes";
		t[623] = "Groepen";
		t[624] = "Score";
		t[625] = "Score";
		t[632] = "Newsletter";
		t[633] = "Nieuwsbrief";
		t[636] = "Date";
		t[637] = "Datum";
		t[638] = "Modifié par";
		t[639] = "Gewijzigd door";
		t[640] = "Informations";
		t[641] = "Informatie";
		t[646] = "Remarques";
		t[647] = "Opmerkingen";
		t[654] = "Document :";
		t[655] = "Document:";
		t[656] = "Sauver";
		t[657] = "Bewaren";
		t[662] = "Durée";
		t[663] = "Duur";
		t[668] = "Supprimer une catégorie";
		t[669] = "Een categorie verwijderen";
		t[680] = "Largeur";
		t[681] = "Breedte";
		t[688] = "Editer un groupe";
		t[689] = "Een groep bewerken";
		t[690] = "Ajouter {0}/{1}";
		t[691] = "Toevoegen {0}/{1}";
		t[694] = "Niveau";
		t[695] = "Niveau";
		t[696] = "Texte :";
		t[697] = "Tekst:";
		t[704] = "Envoi d'infos à defimedia";
		t[705] = "Versturen van informatie naar webatelier";
		t[708] = "Annuler";
		t[709] = "Annuleren";
		t[720] = "exposant";
		t[721] = "exponent";
		t[722] = "Supprimer une colonne";
		t[723] = "Een kolom verwijderen";
		t[724] = "Qualité";
		t[725] = "Kwaliteit";
		t[726] = "table";
		t[727] = "tabel";
		t[730] = "Recherche";
		t[731] = "Zoeken";
		t[744] = "Fichiers attachés";
		t[745] = "attachments";
		t[746] = "Administrateur";
		t[747] = "administrator";
		t[748] = "Contenu";
		t[749] = "Inhoud";
		t[752] = "HTML H1\u0004Titre";
		t[753] = "Titel";
		t[754] = "Nouvelle catégorie";
		t[755] = "Nieuwe Categorie";
		t[756] = "Souhaitez-vous vraiment supprimer la categorie ?";
		t[757] = "Wenst u werkelijk de categorie te verwijderen ?";
		t[762] = "Fichiers";
		t[763] = "Bestanden (de)";
		t[770] = "Abonnés à la newsletter";
		t[771] = "Abonnees op de nieuwsbrief";
		t[772] = "Quitter";
		t[773] = "Verlaten";
		t[774] = "Document";
		t[775] = "Document";
		table = t;
	}
}
