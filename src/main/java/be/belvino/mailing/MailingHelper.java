/*
 * Converts JDOM HTML elements into plain text wrapped to a fixed line width, and also defines the
 * mailing placeholders, the translation keys with their default texts, and the style objects read
 * from a mailing template. Text conversion enters through htmlToText, whose private overload picks
 * a layout for each tag and calls htmlToTextChild to walk the element's content; text nodes then
 * pass to appendText, which does the wrapping. Lists, block quotes, definitions and table cells
 * are rendered into a separate builder first, so insertIndentation can indent their continuation
 * lines or the table code can split them into rows. loadStyles builds a set of Style objects from
 * a template's customStyles block; each style can then change an element through apply or write a
 * CSS rule through appendCSS.
 */
package be.belvino.mailing;

import be.belvino.translate.DefaultText;
import be.belvino.translate.GlobalAlias;
import be.belvino.translate.TranslateHelper;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.filter.Filter;

public final class MailingHelper {
	public static final String MAILING_MODULE = "MAILING";
	public static final String MAILING_DOCUMENT_TYPE = "mailing-newsletter";
	public static final String MAILING_TEMPLATE_TYPE = "mailing-template";
	public static final String MAILING_RECIPIENT_TYPE = "mailing-recipient";
	public static final String NAMESPACE_URI = "http://www.newsletter-vendor.example/atoms/mailing";
	/**
	 * The [:idLog] and [:hostname] placeholders use the same bracket form as the default texts
	 * below; nothing in this class replaces them.
	 */
	public static final String DEFAULT_RETURN_PATH = "[:idLog]-[:hostname]@mailing.newsletter-vendor.example";
	
	/**
	 * Each constant is a placeholder that appears in mailings as $name$ (see toString). The first
	 * flag marks URL variables, the optional second flag marks the only variable whose link
	 * content goes when absent, and each row of the definitions array gives a parameter name
	 * followed by its allowed values.
	 */
	public enum SystemVariable {
		unsubscribe(true, true, null),
		html(true, null),
		forward(true, null),
		documents(false, new String[][] {new String[] {"display", "paragraph", "ordered-list", "unordered-list"},
		                                 new String[] {"filterCount", "all", "odd", "even"},
		                                 new String[] {"filterType", "", "article", "agenda", "actualite", "agenda;actualite"}}),
		translator(false, new String[][] {new String[] {"alias"}, new String[] {"missingHandling", "error", "ignore", "alias"}}),
		date(false, new String[][] {new String[] {"format", "short", "medium", "long"}}),
		time(false, new String[][] {new String[] {"format", "short", "medium", "long"}}),
		datetime(false, new String[][] {new String[] {"format", "", "short", "medium", "long"}});
		
		/**
		 * True for the variables that stand for a URL: unsubscribe, html and forward.
		 */
		private final boolean url;
		/**
		 * Only unsubscribe sets this, through the three-argument constructor.
		 */
		private final boolean removeLink;
		/**
		 * Parameter names in the same order as the rows of the definitions array.
		 */
		private final String[] parameters;
		/**
		 * Maps a parameter name to its allowed values; parameters whose row holds only a name have
		 * no entry.
		 */
		private final Map<String, String[]> values;
		
		/**
		 * The two-argument form leaves removeLink false.
		 */
		private SystemVariable(boolean url, String[][] definitions) {
			this(url, false, definitions);
		}
		
		/**
		 * Splits each definitions row into its name, which is stored at the row's index in
		 * parameters, and its value list, which is copied into values.
		 */
		private SystemVariable(boolean url, boolean removeLink, String[][] definitions) {
			this.url = url;
			this.removeLink = removeLink;
			this.values = new HashMap<String, String[]>();
			// With no definitions the parameter array is empty, so hasParameters is false and
			// getParameterValues returns null for every key.
			if (definitions == null) {
				this.parameters = new String[0];
			}
			else {
				this.parameters = new String[definitions.length];
				// The loop runs backwards, but since each name is stored at its own index the
				// order of parameters still matches the rows. For translator the result is
				// parameters {"alias", "missingHandling"} and one values entry, missingHandling ->
				// {"error", "ignore", "alias"}.
				for (int i = definitions.length - 1; i >= 0; i--) {
					this.parameters[i] = definitions[i][0];
					// A row with only a name, such as translator's "alias", gets no values entry,
					// so getParameterValues returns null for it. An empty string in a row, as in
					// datetime's format, is kept as an ordinary allowed value.
					if (definitions[i].length > 1) {
						String[] valueNames = new String[definitions[i].length - 1];
						System.arraycopy(definitions[i], 1, valueNames, 0, valueNames.length);
						this.values.put(definitions[i][0], valueNames);
					}
				}
			}
		}
		
		public boolean hasParameters() {
			return this.parameters.length > 0;
		}
		
		/**
		 * Returns the enum's own array, not a copy.
		 */
		public String[] getParameterNames() {
			return this.parameters;
		}
		
		/**
		 * Returns null both for an unknown key and for a parameter that has no fixed value list.
		 */
		public String[] getParameterValues(String key) {
			return this.values.get(key);
		}
		
		public boolean isURL() {
			return this.url;
		}
		
		public boolean shouldRemoveLinkContentIfAbsent() {
			return this.removeLink;
		}
		
		@Override
		public String toString() {
			// The char '$' plus the String from name() gives string concatenation, so unsubscribe
			// prints as "$unsubscribe$".
			return '$' + this.name() + '$';
		}
	}
	
	/**
	 * Holds the translation keys of the mailing module. Each key carries a GlobalAlias and a
	 * DefaultText annotation, and the default texts use [:NAME] or [:index] placeholders. Several
	 * keys share one alias, for example "erreur" and "desinscription", so an alias does not
	 * identify a single key.
	 */
	public static final class translate {
		/**
		 * Built once at class initialisation by passing this class to TranslateHelper.findAliases,
		 * then wrapped in an unmodifiable view so that callers cannot change the map through it.
		 */
		public static Map<String, TranslateHelper.TextValues> translatedTexts = Collections.unmodifiableMap(TranslateHelper.findAliases(translate.class));
		
		/**
		 * The default text expects FIRST_NAME, LAST_NAME and CONFIRM values to be substituted into
		 * its placeholders.
		 */
		@GlobalAlias("mailingConfirmRegister")
		@DefaultText("Bonjour [:FIRST_NAME] [:LAST_NAME]\n\nPour confirmer votre inscription à la lettre d'information, veuillez cliquer (ou recopier dans un navigateur) sur le lien suivant \n\n[:CONFIRM]")
		public static final String CONFIRM_REGISTER = "atoms:mailing:CONFIRM_REGISTER";
		
		@GlobalAlias("mailingConfirmRegisterSubject")
		@DefaultText("Inscription à la lettre d'information de [:HOST]")
		public static final String CONFIRM_REGISTER_SUBJECT = "atoms:mailing:CONFIRM_REGISTER_SUBJECT";
		
		@GlobalAlias("mailingConfirmUnregister")
		@DefaultText("Bonjour [:FIRST_NAME] [:LAST_NAME]\n\nPour vous désinscrire de la lettre d'information, veuillez cliquer (ou recopier dans un navigateur) sur le lien suivant \n\n[:CONFIRM]")
		public static final String CONFIRM_UNREGISTER = "atoms:mailing:CONFIRM_UNREGISTER";
		
		@GlobalAlias("mailingConfirmUnregisterSubject")
		@DefaultText("Inscription à la lettre d'information de [:HOST]")
		public static final String CONFIRM_UNREGISTER_SUBJECT = "atoms:mailing:CONFIRM_UNREGISTER_SUBJECT";
		
		@GlobalAlias("desinscription")
		@DefaultText("Désinscription")
		public static final String UNREGISTER_FORM_TITLE = "atoms:mailing:UNREGISTER_FORM_TITLE";
		
		@GlobalAlias("mailingUnregisterFormBody")
		@DefaultText("<h1>Résiliation d'abonnement à la lettre d'information</h1>\n<p>Pour vous désinscrire de la lettre d'information, veuillez fournir votre adresse email:</p>\n<form action=\"\" method=\"POST\">\n<p>Email: <input type=\"text\" name=\"email\"/></p>\n<p><input type=\"submit\" value=\"Désinscrire\"/></p>\n</form>")
		public static final String UNREGISTER_FORM_BODY = "atoms:mailing:UNREGISTER_FORM_BODY";
		
		/**
		 * Shares the "desinscription" alias with UNREGISTER_FORM_TITLE and
		 * UNREGISTER_REASON_FORM_TITLE.
		 */
		@GlobalAlias("desinscription")
		@DefaultText("Désinscription")
		public static final String UNREGISTER_CHOICE_FORM_TITLE = "atoms:mailing:UNREGISTER_CHOICE_FORM_TITLE";
		
		/**
		 * [:CHOICES] sits inside a GET form, so whatever replaces it has to supply the form fields
		 * that select one registration.
		 */
		@GlobalAlias("mailingUnregisterChoiceFormBody")
		@DefaultText("<h1>Résiliation d'abonnement à la lettre d'information</h1>\n<p>Vous disposez de plusieurs inscriptions différentes pour cette adresse email, choisissez celle que vous voulez supprimer:</p>\n<form action=\"\" method=\"GET\">\n[:CHOICES]\n<p><input type=\"submit\" value=\"Désinscrire\"/></p>\n</form>")
		public static final String UNREGISTER_CHOICE_FORM_BODY = "atoms:mailing:UNREGISTER_CHOICE_FORM_BODY";
		
		@GlobalAlias("desinscription")
		@DefaultText("Désinscription")
		public static final String UNREGISTER_REASON_FORM_TITLE = "atoms:mailing:UNREGISTER_REASON_FORM_TITLE";
		
		@GlobalAlias("mailingUnregisterReasonFormBody")
		@DefaultText("<h1>Résiliation d'abonnement à la lettre d'information</h1>\n<p>Nous somme prêt à vous désinscrire de la lettre d'information, il suffit pour cela de cliquer sur le bouton \"Désinscrire\" ci-après.<br />Vous pouvez, si vous le désirez, nous indiquer la raison de votre désinscription:</p>\n<form action=\"\" method=\"POST\">\n<p><textarea name=\"reason\" rows=\"5\" cols=\"50\"></textarea></p>\n<p>[:HIDDEN]<input type=\"submit\" value=\"Désinscrire\"/></p>\n</form>")
		public static final String UNREGISTER_REASON_FORM_BODY = "atoms:mailing:UNREGISTER_REASON_FORM_BODY";
		
		@GlobalAlias("transfert")
		@DefaultText("Transfert")
		public static final String FORWARD_FORM_TITLE = "atoms:mailing:FORWARD_FORM_TITLE";
		
		@GlobalAlias("mailingForwardFormBody")
		@DefaultText("<h1>Transférer la lettre d'information</h1>\n<p>Veuillez indiquer le destinataire à qui vous voulez transférer la lettre d'information:</p>\n[:MESSAGE]<form action=\"\" method=\"POST\">\n<p>Nom: <input type=\"text\" name=\"last_name\"/></p>\n<p>Prénom: <input type=\"text\" name=\"first_name\"/></p>\n<p>Email: <input type=\"text\" name=\"email\"/> (obligatoire)</p>\n<p><input type=\"submit\" value=\"Transférer\"/>[:HIDDEN]</p>\n</form>")
		public static final String FORWARD_FORM_BODY = "atoms:mailing:FORWARD_FORM_BODY";
		
		
		/* Register errors */
		@GlobalAlias("inscription")
		@DefaultText("Inscription")
		public static final String REGISTER_FORM_TITLE = "atoms:mailing:REGISTER_FORM_TITLE";
		
		@GlobalAlias("emailNonTrouve")
		@DefaultText("Courriel non trouvé")
		public static final String REGISTER_NOT_FOUND_TITLE = "atoms:mailing:REGISTER_NOT_FOUND_TITLE";
		
		@GlobalAlias("mailingRegisterNotFound")
		@DefaultText("Courriel non trouvé, veuillez réessayer de vous inscrire.")
		public static final String REGISTER_NOT_FOUND_MESSAGE = "atoms:mailing:REGISTER_NOT_FOUND_MESSAGE";
		
		@GlobalAlias("codeInvalide")
		@DefaultText("Code invalide")
		public static final String INVALID_REGISTER_CODE_TITLE = "atoms:mailing:INVALID_REGISTER_CODE_TITLE";
		
		@GlobalAlias("mailingInvalidCode")
		@DefaultText("Code de confirmation invalide ou manquant.")
		public static final String INVALID_REGISTER_CODE_MESSAGE = "atoms:mailing:INVALID_REGISTER_CODE_MESSAGE";
		
		@GlobalAlias("enregistrementReussi")
		@DefaultText("Registration successfull")
		public static final String REGISTERED_TITLE = "atoms:mailing:REGISTERED_TITLE";
		
		@GlobalAlias("mailingRegistered")
		@DefaultText("Vous avez été enregistré à la lettre d'information avec le courriel: [:0]")
		public static final String REGISTERED_MESSAGE = "atoms:mailing:REGISTERED_MESSAGE";
		
		@GlobalAlias("erreur")
		@DefaultText("Erreur")
		public static final String REGISTRATION_ERROR_TITLE = "atoms:mailing:REGISTRATION_ERROR_TITLE";
		
		@GlobalAlias("mailingRegistrationError")
		@DefaultText("Impossible de finaliser l'enregistrement, veuillez contacter un administrateur.")
		public static final String REGISTRATION_ERROR_MESSAGE = "atoms:mailing:REGISTRATION_ERROR_MESSAGE";
		
		@GlobalAlias("idInvalide")
		@DefaultText("Identifiant invalide")
		public static final String REGISTER_INVALID_ID_TITLE = "atoms:mailing:REGISTER_INVALID_ID_TITLE";
		
		@GlobalAlias("mailingRegisterInvalidId")
		@DefaultText("Identifiant invalide, veuillez ré-essayer de vous enregistrer.")
		public static final String REGISTER_INVALID_ID_MESSAGE = "atoms:mailing:REGISTER_INVALID_ID_MESSAGE";
		
		@GlobalAlias("erreur")
		@DefaultText("Erreur")
		public static final String REGISTER_SAVE_ERROR_TITLE = "atoms:mailing:REGISTER_SAVE_ERROR_TITLE";
		
		/**
		 * The trailing [:0] lets a caller append detail right after the sentence.
		 */
		@GlobalAlias("mailingRegisterSaveError")
		@DefaultText("Une erreur a été rencontrée lors de l'enregistrement de votre inscription, vous êtes peut-être enregistré malgré tout, veuillez contacter un administrateur.[:0]")
		public static final String REGISTER_SAVE_ERROR_MESSAGE = "atoms:mailing:REGISTER_SAVE_ERROR_MESSAGE";
		
		/* Unregister errors */
		@GlobalAlias("codeInvalide")
		@DefaultText("Code invalide")
		public static final String INVALID_UNREGISTER_CODE_TITLE = "atoms:mailing:INVALID_UNREGISTER_CODE_TITLE";
		
		@GlobalAlias("mailingInvalidCode")
		@DefaultText("Code de confirmation invalide ou manquant.")
		public static final String INVALID_UNREGISTER_CODE_MESSAGE = "atoms:mailing:INVALID_UNREGISTER_CODE_MESSAGE";
		
		@GlobalAlias("abonneNonTrouve")
		@DefaultText("Abonné introuvable")
		public static final String NOT_REGISTERED_TITLE = "atoms:mailing:NOT_REGISTERED_TITLE";
		
		@GlobalAlias("mailingNotRegistered")
		@DefaultText("Cet abonné est introuvable dans notre base de données.")
		public static final String NOT_REGISTERED_MESSAGE = "atoms:mailing:NOT_REGISTERED_MESSAGE";
		
		@GlobalAlias("erreur")
		@DefaultText("Erreur")
		public static final String REGISTER_SEND_ERROR_TITLE = "atoms:mailing:REGISTER_SEND_ERROR_TITLE";
		
		@GlobalAlias("mailingRegisterSendError")
		@DefaultText("Une erreur a été rencontrée lors de l'envoi du courriel de confirmation. Veuillez réessayer plus tard ou contacter un administrateur. [:0]")
		public static final String REGISTER_SEND_ERROR_MESSAGE = "atoms:mailing:REGISTER_SEND_ERROR_MESSAGE";
		
		@GlobalAlias("confirmationEnvoyee")
		@DefaultText("Confirmation envoyée")
		public static final String REGISTER_SENT_TITLE = "atoms:mailing:REGISTER_SENT_TITLE";
		
		@GlobalAlias("emailConfirmationEnvoye")
		@DefaultText("Courriel de confirmation envoyé.")
		public static final String REGISTER_SENT_MESSAGE = "atoms:mailing:REGISTER_SENT_MESSAGE";
		
		@GlobalAlias("erreur")
		@DefaultText("Erreur")
		public static final String UNREGISTER_SEND_ERROR_TITLE = "atoms:mailing:UNREGISTER_SEND_ERROR_TITLE";
		
		@GlobalAlias("mailingUnregisterSendError")
		@DefaultText("Une erreur a été rencontrée lors de l'envoi du courriel de confirmation. Veuillez réessayer plus tard ou contacter un administrateur. [:0]")
		public static final String UNREGISTER_SEND_ERROR_MESSAGE = "atoms:mailing:UNREGISTER_SEND_ERROR_MESSAGE";
		
		@GlobalAlias("emailNonTrouve")
		@DefaultText("Courriel non trouvé")
		public static final String UNREGISTER_INVALID_EMAIL_TITLE = "atoms:mailing:UNREGISTER_INVALID_EMAIL_TITLE";
		
		@GlobalAlias("desinscriptionImpossible")
		@DefaultText("Désinscription impossible")
		public static final String UNREGISTER_NOT_POSSIBLE_TITLE = "atoms:mailing:UNREGISTER_NOT_POSSIBLE_TITLE";
		
		@GlobalAlias("mailingUnregisterNotPossible")
		@DefaultText("Cette inscription ne peut pas être supprimée automatiquement, contactez un administrateur pour demander la désinscription.")
		public static final String UNREGISTER_NOT_POSSIBLE_MESSAGE = "atoms:mailing:UNREGISTER_NOT_POSSIBLE_MESSAGE";
		
		@GlobalAlias("mailingUnregisterNotPossibleContacted")
		@DefaultText("Cette inscription ne peut pas être supprimée automatiquement, l'administrateur a été contacté pour qu'il supprime l'inscription manuellement.")
		public static final String UNREGISTER_NOT_POSSIBLE_CONTACTED_MESSAGE = "atoms:mailing:UNREGISTER_NOT_POSSIBLE_CONTACTED_MESSAGE";
		
		@GlobalAlias("mailingUnregisterInvalidEmail")
		@DefaultText("Impossible de désinscrire le courriel [:0].")
		public static final String UNREGISTER_INVALID_EMAIL_MESSAGE = "atoms:mailing:UNREGISTER_INVALID_EMAIL_MESSAGE";
		
		@GlobalAlias("confirmationEnvoyee")
		@DefaultText("Confirmation envoyée")
		public static final String UNREGISTER_SENT_TITLE = "atoms:mailing:UNREGISTER_SENT_TITLE";
		
		@GlobalAlias("emailConfirmationEnvoye")
		@DefaultText("Courriel de confirmation envoyé.")
		public static final String UNREGISTER_SENT_MESSAGE = "atoms:mailing:UNREGISTER_SENT_MESSAGE";
		
		@GlobalAlias("desinscrit")
		@DefaultText("Désinscrit")
		public static final String UNREGISTERED_TITLE = "atoms:mailing:UNREGISTERED_TITLE";
		
		@GlobalAlias("mailingUnregistered")
		@DefaultText("Vous avez été retiré de la liste des destinataires.")
		public static final String UNREGISTERED_MESSAGE = "atoms:mailing:UNREGISTERED_MESSAGE";
		
		@GlobalAlias("erreur")
		@DefaultText("Erreur")
		public static final String REGISTER_DELETE_ERROR_TITLE = "atoms:mailing:REGISTER_DELETE_ERROR_TITLE";
		
		@GlobalAlias("mailingRegisterDeleteError")
		@DefaultText("Un problème a été rencontré lors de la désinscription, veuillez contacter un administrateur.[:0]")
		public static final String REGISTER_DELETE_ERROR_MESSAGE = "atoms:mailing:REGISTER_DELETE_ERROR_MESSAGE";

		@GlobalAlias("mailingForwardedTitle")
		@DefaultText("Lettre d'information transférée")
		public static final String FORWARDED_TITLE = "atoms:mailing:FORWARDED_TITLE";
		
		@GlobalAlias("mailingForwarded")
		@DefaultText("La lettre d'information a été transférée.")
		public static final String FORWARDED_MESSAGE = "atoms:mailing:FORWARDED_MESSAGE";
		
		@GlobalAlias("emailManquant")
		@DefaultText("Courriel manquant")
		public static final String MISSING_EMAIL = "atoms:mailing:MISSING_EMAIL";
		
		@GlobalAlias("dejaEnregistre")
		@DefaultText("Déjà enregistré")
		public static final String ALREADY_REGISTERED = "atoms:mailing:ALREADY_REGISTERED";
		
		@GlobalAlias("formulaireInvalide")
		@DefaultText("Formulaire invalide.")
		public static final String INVALID_FORM = "atoms:mailing:INVALID_FORM";
		
		@GlobalAlias("emailInvalide")
		@DefaultText("Courriel invalide: [:0].")
		public static final String INVALID_EMAIL = "atoms:mailing:INVALID_EMAIL";
		
		@GlobalAlias("mailingSeeHtml")
		@DefaultText("Voir ce courriel en HTML")
		public static final String SEE_MAILING_HTML = "atoms:mailing:SEE_MAILING_HTML";
		
		@GlobalAlias("champsObligatoires")
		@DefaultText("Champs obligatoires")
		public static final String REQUIRED_FIELDS = "atoms:mailing:REQUIRED_FIELDS";		
		
		/**
		 * Has a default text but no GlobalAlias; [:0] fills the title element and [:1] the body.
		 */
		@DefaultText("<html>\n<head><title>[:0]</title></head>\n<body>\n[:1]\n</body>\n</html>")
		public static final String HTML_MESSAGE_TEMPLATE = "atoms:mailing:HTML_MESSAGE_TEMPLATE";
		
		/**
		 * Prevents instantiation; the class exists only for its constants and the alias map.
		 */
		private translate() {}
	}
	
	/**
	 * Matches only td and th elements. Passing it to getContent gives a row's cells without the
	 * text nodes or other children around them; the table renderer and countColumns both use it.
	 */
	private static final Filter TdThFilter = new Filter() {
		public boolean matches(Object o) {
			if (!(o instanceof Element))
				return false;
			
			String name = ((Element) o).getName();
			return "td".equals(name) || "th".equals(name);
		}
	};
	
	/**
	 * Indentation blocks for list items, and FOUR_SPACES below for block quotes and dd; they are
	 * only read, never changed.
	 */
	private static final char[] TWO_SPACES = {' ', ' '};
	private static final char[] FOUR_SPACES = {' ', ' ', ' ', ' '};
	
	public static String htmlToText(Element htmlElement) {
		// Uses a default width of 72 characters per line.
		return htmlToText(htmlElement, 72);
	}
	
	/**
	 * Creates a simple textual representation of the provided element.
	 * The text is wrapped according to a maximum line width.
	 * 
	 * @param htmlElement the element to transform
	 * @param lineWidth the maximum line width
	 * @return the textual representation of the element
	 */
	public static String htmlToText(Element htmlElement, int lineWidth) {
		StringBuilder builder = new StringBuilder();
		// The root starts with spaces preserved; any element can switch this off through
		// xml:space, see shouldPreserve.
		MailingHelper.htmlToText(htmlElement, true, builder, lineWidth);
		return builder.toString();
	}
	
	/**
	 * Appends the text form of one element to builder. The tag name picks the layout: block tags
	 * add blank lines, lists and quotes indent, tables draw borders, links and images add their
	 * address in parentheses. Child content always goes through htmlToTextChild, which calls back
	 * into this method for nested elements.
	 */
	private static void htmlToText(Element htmlElement, boolean preserveSpaces, StringBuilder builder, int lineWidth) {
		// The mailingIgnoreText attribute in ATomsNamespaceHelper.NAMESPACE controls output: "all"
		// drops the element and its whole subtree, "element" drops only the element's own layout.
		String ignoreText = htmlElement.getAttributeValue("mailingIgnoreText", ATomsNamespaceHelper.NAMESPACE);
		if (ignoreText != null && "all".equals(ignoreText)) {
			return;
		}
		
		String tagName = htmlElement.getName();
		
		// With "element", lists, definition lists and tables are flattened to one entry per line,
		// with no bullets, numbers, indentation or borders.
		if ("element".equals(ignoreText)) {
			/* Ignore the element itself, but add text of the children */
			if ("ul".equals(tagName) || "ol".equals(tagName)) {
				// Each item still gets lineWidth - 2, the same width a bulleted item would get.
				for (Element listItem : (List<Element>) htmlElement.getChildren("li")) {
					htmlToTextChild(listItem, preserveSpaces, builder, lineWidth - 2);
					builder.append('\n');
				}
			}
			else if ("dl".equals(tagName)) {
				for (Element descriptionListItem : (List<Element>) htmlElement.getChildren()) {
					if ("dt".equals(descriptionListItem.getName()) || "dd".equals(descriptionListItem.getName())) {
						htmlToTextChild(descriptionListItem, preserveSpaces, builder, lineWidth);
						builder.append('\n');
					}
				}
			}
			else if ("table".equals(tagName)) {
				// Only tr elements that are direct children of the table are read here, so rows
				// inside thead, tbody or tfoot give no text in this mode.
				for (Element tableRow : (List<Element>) htmlElement.getChildren("tr")) {
					for (Element tableCell : (List<Element>) tableRow.getChildren()) {
						if ("th".equals(tableCell.getName()) || "td".equals(tableCell.getName())) {
							htmlToTextChild(tableCell, preserveSpaces, builder, lineWidth);
							builder.append('\n');
						}
					}
				}
			}
			else {
				htmlToTextChild(htmlElement, preserveSpaces, builder, lineWidth);
			}
		}
		else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName)) {
			builder.append('\n');
			// The header goes into its own builder so that its wrapped lines can be measured
			// before the underline is written.
			StringBuilder textHeader = new StringBuilder();
			htmlToTextChild(htmlElement, preserveSpaces, textHeader, lineWidth);
			/* Find the longest header line */
			int maxHeaderLength = textHeader.length();
			int maxHeaderLineLength = 0;
			// Scans backwards and measures each line from its preceding newline. For "ab\ncdef",
			// the tail records 7 - 2 - 1 = 4 and the first line 2, so the underline is 4 characters
			// long.
			for (int i = maxHeaderLength - 1; i >= 0; i--) {
				if (textHeader.charAt(i) == '\n') {
					maxHeaderLineLength = Math.max(maxHeaderLineLength, maxHeaderLength - i - 1);
					maxHeaderLength = i;
				}
			}
			// Covers the first line, which has no newline before it; maxHeaderLength now holds
			// that line's length.
			maxHeaderLineLength = Math.max(maxHeaderLineLength, maxHeaderLength);
			
			builder.append(textHeader);
			builder.append('\n');
			
			/* Headers h1 and h2 are underlined using =, h3 using - */
			char headerMarker = ("h3".equals(tagName) ? '-' : '=');
			// The underline is as long as the longest header line; an empty header gets no marker
			// characters, only the surrounding newlines.
			while (maxHeaderLineLength > 0) {
				builder.append(headerMarker);
				maxHeaderLineLength--;
			}
			builder.append("\n\n");
		}
		else if ("h4".equals(tagName) || "h5".equals(tagName) || "h6".equals(tagName)) {
			builder.append("\n");
			htmlToTextChild(htmlElement, preserveSpaces, builder, lineWidth);
			builder.append("\n\n");
		}
		else if ("p".equals(tagName) || "div".equals(tagName)) {
			htmlToTextChild(htmlElement, preserveSpaces, builder, lineWidth);
			builder.append("\n\n");
		}
		else if ("blockquote".equals(tagName)) {
			StringBuilder recursiveText = new StringBuilder();
			// The quote is rendered four columns narrower, so that after indentation it still fits
			// in lineWidth.
			htmlToTextChild(htmlElement, preserveSpaces, recursiveText, lineWidth - 4);
			insertIndentation(recursiveText, FOUR_SPACES);
			// insertIndentation only indents after newlines, so the first line gets its four
			// spaces here.
			builder.append(FOUR_SPACES).append(recursiveText);
		}
		else if ("br".equals(tagName)) {
			builder.append('\n');
		}
		else if ("hr".equals(tagName)) {
			// The ruler always starts on a fresh line and is exactly lineWidth dashes long.
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
				builder.append('\n');
			}
			
			/* Create a horizontal ruler of the desired length */
			int rulerLength = lineWidth;
			while (rulerLength > 0) {
				builder.append('-');
				rulerLength--;
			}
			builder.append('\n');
		}
		else if ("ul".equals(tagName)) {
			// A list's own xml:space setting applies to all its items.
			boolean recursivePreserveSpaces = shouldPreserve(htmlElement, preserveSpaces);
			
			// The list starts on a fresh line unless the output is empty or already ends with a
			// newline.
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
				builder.append('\n');
			}
			
			/* Create a StringBuilder for the list item, so that we can add
			 * spaces to the items
			 */
			StringBuilder recursiveText = new StringBuilder();
			
			List<Element> listItems = htmlElement.getChildren("li");
			for (Element listItem : listItems) {
				// The two-character bullet is why each item is rendered two columns narrower and
				// its continuation lines are indented by TWO_SPACES, so wrapped text lines up
				// under the first character after the bullet.
				builder.append("* ");
				
				recursiveText.setLength(0);
				htmlToTextChild(listItem, recursivePreserveSpaces, recursiveText, lineWidth - 2);
				insertIndentation(recursiveText, TWO_SPACES);
				
				builder.append(recursiveText);
				builder.append('\n');
			}
			// A blank line after the last item separates the list from what follows.
			builder.append('\n');
		}
		else if ("ol".equals(tagName)) {
			boolean recursivePreserveSpaces = shouldPreserve(htmlElement, preserveSpaces);
			
			int indentSize;
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
				builder.append('\n');
			}
			
			/* Create a StringBuilder for the list item, so that we can add
			 * spaces to the items
			 */
			StringBuilder recursiveText = new StringBuilder();
			
			List<Element> listItems = htmlElement.getChildren("li");
			int listItemCount = listItems.size();
			// Width of the number column: decimal digits of the item count plus two, for the dot
			// and a space. For example, 9 items give 3 and 10 items give 4. The count is clamped
			// to 1 so that log10 never sees 0.
			indentSize = ((int) Math.floor(Math.log10(Math.max(1, listItemCount)))) + 3;
			char[] indentation = new char[indentSize];
			java.util.Arrays.fill(indentation, ' ');

			// The start attribute sets the first number, parsed through StringHelper.parseInt with
			// 1 as the fallback argument.
			int counter = StringHelper.parseInt(htmlElement.getAttributeValue("start"), 1);
			for (int i = 0; i < listItemCount; i++) {
				Element listItem = listItems.get(i);
				// A value attribute replaces the number of that item only; later items keep i +
				// counter rather than continuing from it.
				String value = listItem.getAttributeValue("value");
				if (value == null) {
					value = String.valueOf(i + counter);
				}
				
				builder.append(value).append('.');
				// Pads "N." up to the column width. With 10 items the width is 4, so "3" becomes
				// "3." plus two spaces and "10" becomes "10." plus one space; both texts start at
				// column 4.
				builder.append(indentation, 0, indentation.length - value.length() - 1);
				
				recursiveText.setLength(0);
				// The item is rendered narrower by the number column, and its continuation lines
				// are indented by the same amount.
				htmlToTextChild(listItem, recursivePreserveSpaces, recursiveText, lineWidth - indentation.length);
				insertIndentation(recursiveText, indentation);

				builder.append(recursiveText);
				builder.append('\n');
			}
			builder.append('\n');
		}
		else if ("dl".equals(tagName)) {
			boolean recursivePreserveSpaces = shouldPreserve(htmlElement, preserveSpaces);
			
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
				builder.append('\n');
			}
			
			StringBuilder recursiveText = new StringBuilder();
			
			for (Element child : (List<Element>) htmlElement.getChildren()) {
				if ("dt".equals(child.getName())) {
					// dt text is written flush left, straight into the main builder.
					htmlToTextChild(child, recursivePreserveSpaces, builder, lineWidth);
					builder.append('\n');
				}
				else if ("dd".equals(child.getName())) {
					recursiveText.setLength(0);
					// dd text is rendered four columns narrower and indented four spaces, with the
					// first line indented explicitly as for block quotes.
					htmlToTextChild(child, recursivePreserveSpaces, recursiveText, lineWidth - 4);
					insertIndentation(recursiveText, FOUR_SPACES);
					
					builder.append(FOUR_SPACES).append(recursiveText);
					builder.append('\n');
				}
			}
		}
		else if ("table".equals(tagName)) {
			// Draws the table as ASCII art: a "+---+" line above and below every row and "|"
			// between cells. Column widths come from col and colgroup width percentages, or an
			// equal split when the table has no column definitions.
			boolean recursivePreserveSpaces = shouldPreserve(htmlElement, preserveSpaces);
			
			builder.append('\n');
			
			/* Stays null if there are no
			 * column definitions
			 */
			List<String> columnWidthDefinitions = null;
			List<Element> tableRows = new ArrayList<Element>();
			for (Element tableElement : (List<Element>) htmlElement.getChildren()) {
				String elementName = tableElement.getName();
				if ("col".equals(elementName)) {
					if (columnWidthDefinitions == null) {
						columnWidthDefinitions = new ArrayList<String>();
					}
					columnWidthDefinitions.add(StringHelper.getStringTrimOrNull(tableElement.getAttributeValue("width")));
				}
				else if ("colgroup".equals(elementName)) {
					if (columnWidthDefinitions == null) {
						columnWidthDefinitions = new ArrayList<String>();
					}
					List<Element> columnDefinitions = tableElement.getChildren("col");
					String columnGroupWidth = StringHelper.getStringTrimOrNull(tableElement.getAttributeValue("width"));
					if (columnDefinitions.isEmpty()) {
						// A colgroup without col children counts as span columns, at least 1, each
						// taking the group's width.
						int columns = Math.max(1, StringHelper.parseInt(tableElement.getAttributeValue("span"), 1));
						while (columns > 0) {
							columnWidthDefinitions.add(columnGroupWidth);
							columns--;
						}
					}
					else {
						for (Element colDefinition : columnDefinitions) {
							String colWidth = StringHelper.getStringTrimOrNull(colDefinition.getAttributeValue("width"));
							// A col without its own width inherits the colgroup's width.
							if (colWidth == null) {
								colWidth = columnGroupWidth;
							}
							columnWidthDefinitions.add(colWidth);
						}
					}
				}
				else if ("tr".equals(elementName)) {
					tableRows.add(tableElement);
				}
				else if ("thead".equals(elementName) || "tfoot".equals(elementName) || "tbody".equals(elementName)) {
					// Rows of thead, tfoot and tbody are added in document order, so a tfoot
					// written before tbody is also printed before it.
					tableRows.addAll(tableElement.getChildren("tr"));
				}
			}
			
			/* Determine the number of columns */
			int columnCount = countColumns(tableRows);
			// With no cells at all nothing beyond the opening newline is written.
			if (columnCount == 0) {
				/* Nothing to display */
				return;
			}
			
			/* Determine the width of each column */
			int[] columnWidths = new int[columnCount];
			if (columnWidthDefinitions == null) {
				// Each column gets lineWidth / columnCount minus one character for its border, at
				// least 5. With 72 characters and 3 columns every column is 23 wide.
				int cellWidth = Math.max(5, lineWidth / columnCount - 1);
				java.util.Arrays.fill(columnWidths, cellWidth);
			}
			else {
				int widthDefinitionsCount = columnWidthDefinitions.size();
				int specifiedWidth = 0;
				int unspecifiedWidthCount = 0;
				// Only widths ending in '%' count as specified; other widths, missing widths and
				// columns beyond the definitions are counted as unspecified and keep 0 for now.
				for (int i = 0; i < columnWidths.length; i++) {
					if (i >= widthDefinitionsCount) {
						unspecifiedWidthCount++;
						continue;
					}
					
					String columnWidth = columnWidthDefinitions.get(i);
					if (columnWidth == null || columnWidth.charAt(columnWidth.length() - 1) != '%') {
						unspecifiedWidthCount++;
						continue;
					}
					
					try {
						// With lineWidth 72, "50%" gives 72 * 50 / 100 - 1 = 35 characters, and 36
						// are counted as used, border included.
						columnWidths[i] = lineWidth * Integer.parseInt(columnWidth.substring(0, columnWidth.length() - 1))
											/ 100 - 1;
						specifiedWidth += columnWidths[i] + 1;
					}
					catch (RuntimeException runtimeException) {
						// A percentage that cannot be parsed is reported on stderr and the column
						// is treated as unspecified.
						System.err.println("Illegal value for width " + runtimeException);
						unspecifiedWidthCount++;
					}
				}
				
				if (unspecifiedWidthCount > 0) {
					// The unused width, less one character for the leading border, is split among
					// the unspecified columns. With 72, one 50% column and two others: (72 - 1 -
					// 36) / 2 - 1 = 16 each.
					int cellWidth = Math.max(5, (lineWidth - 1 - specifiedWidth) / unspecifiedWidthCount - 1);
					for (int i = 0; i < columnWidths.length; i++) {
						if (columnWidths[i] == 0) {
							columnWidths[i] = cellWidth;
						}
					}
				}
			}
			
			// columnEnds[i] is the number of characters after the leading '|' up to column i's
			// closing border, so that border sits at line position columnEnds[i] + 1. Widths 23,
			// 23, 23 give ends 23, 47, 71.
			int[] columnEnds = new int[columnWidths.length];
			columnEnds[0] = columnWidths[0];
			for (int i = 1; i < columnWidths.length; i++) {
				columnEnds[i] = columnEnds[i - 1] + 1 + columnWidths[i];
			}
			
			/* Adjust the last column to fill the entire linewidth */
			int remainingSpace = lineWidth - 2 - columnEnds[columnEnds.length - 1];
			if (remainingSpace > 0) {
				/* Increase the width of the last field */
				columnEnds[columnEnds.length - 1] += remainingSpace;
				columnWidths[columnWidths.length - 1] += remainingSpace;
			}
			else if (remainingSpace < 0) {
				/* Decrease the width of the last field, but keep some characters available */
				remainingSpace = Math.max(remainingSpace, 5 - columnWidths[columnWidths.length - 1]);
				columnEnds[columnEnds.length - 1] += remainingSpace;
				columnWidths[columnWidths.length - 1] += remainingSpace;
			}
			
			/* Create an empty line and delimeter line */
			char[] emptyLine = new char[columnEnds[columnEnds.length - 1] + 2];
			char[] delimeterLine = new char[emptyLine.length];
			java.util.Arrays.fill(emptyLine, ' ');
			java.util.Arrays.fill(delimeterLine, '-');
			delimeterLine[0] = '+';
			// Puts a '+' at each column border, matching where the '|' characters fall in the cell
			// lines.
			for (int i = 0; i < columnEnds.length; i++) {
				delimeterLine[columnEnds[i] + 1] = '+';
			}
			
			StringBuilder recursiveText = new StringBuilder();
			List<CharSequence> cellLines = new ArrayList<CharSequence>();
			// cellText and colspans are indexed by the cell's position in the row, not by column,
			// and are reset for each row.
			CharSequence[][] cellText = new CharSequence[columnWidths.length][];
			/* Keep track of any colspan for the current row */
			int[] colspans = new int[columnWidths.length];
	
			builder.append(delimeterLine).append('\n');
			for (Element tableRow : tableRows) {
				// The setting is computed from the table element and the table-level value.
				boolean rowPreserveSpaces = shouldPreserve(htmlElement, recursivePreserveSpaces);
				
				List<Element> cells = tableRow.getContent(TdThFilter);
				
				int maxLineCount = 0;
				java.util.Arrays.fill(cellText, null);
				java.util.Arrays.fill(colspans, 1);
				int cellCount = cells.size();
				int columnIndex = 0;
				for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
					Element cell = cells.get(cellIndex);
					// colspan is parsed through StringHelper.parseInt with fallback 1 and kept at
					// no less than 1.
					int colspan = Math.max(1, StringHelper.parseInt(cell.getAttributeValue("colspan"), 1));
					colspans[cellIndex] = colspan;
					
					recursiveText.setLength(0);
					cellLines.clear();
					// Starting at -1 gives a span of n columns the sum of their widths plus the n
					// - 1 borders between them: spanning 23 and 23 gives -1 + 24 + 24 = 47.
					int cellWidth = -1;
					while (colspan > 0) {
						cellWidth += columnWidths[columnIndex] + 1;
						columnIndex++;
						colspan--;
					}
					// htmlToTextChild raises widths below 5 to 5.
					htmlToTextChild(cell, rowPreserveSpaces, recursiveText, cellWidth);
					
					/* Copy the text from this cell into an array */
					int oldLineindex = -1;
					int newLineIndex;
					// Splits the rendered cell at newlines; the text after the last newline is
					// always added, so a cell ending in a newline contributes one empty extra
					// line.
					while ((newLineIndex = recursiveText.indexOf("\n", oldLineindex + 1)) >= 0) {
						cellLines.add(recursiveText.subSequence(oldLineindex + 1, newLineIndex));
						oldLineindex = newLineIndex;
					}
					cellLines.add(recursiveText.subSequence(oldLineindex + 1, recursiveText.length()));
					cellText[cellIndex] = cellLines.toArray(new CharSequence[cellLines.size()]);
					maxLineCount = Math.max(maxLineCount, cellText[cellIndex].length);
				}
				
				/* TODO: Support for rowspan */
				
				/* Output the lines of this row */
				for (int lineIndex = 0; lineIndex < maxLineCount; lineIndex++) {
					// Each output line takes line lineIndex of every cell, pads it to the end of
					// the last column that cell spans, and closes it with '|'; cells with fewer
					// lines print only padding.
					builder.append('|');
					int index = 0;
					int columnEndIndex = -1;
					for (int i = 0; i < cellText.length; i++) {
						if (cellText[i] != null) {
							if (lineIndex < cellText[i].length) {
								builder.append(cellText[i][lineIndex]);
								index += cellText[i][lineIndex].length();
							}
							
							// Advancing by the cell's colspan makes the padding reach the border
							// of the last spanned column.
							columnEndIndex += colspans[i];
							// A line already at or past the column end gets no padding; index is
							// then reset to the column end so the next cell measures from the
							// right place.
							if (columnEnds[columnEndIndex] > index) {
								builder.append(emptyLine, 0, columnEnds[columnEndIndex] - index);
							}
							builder.append('|');
							index = columnEnds[columnEndIndex] + 1;
						}
					}
					builder.append('\n');
				}
				
				/* Add a new delimeter line for this row */
				builder.append(delimeterLine).append('\n');
			}
			builder.append('\n');
		}
		else if ("a".equals(tagName)) {
			// Link text comes first, then the href in parentheses unless the href is only a
			// fragment starting with '#'.
			htmlToTextChild(htmlElement, preserveSpaces, builder, lineWidth);
			
			String href = htmlElement.getAttributeValue("href");
			if (href != null && !href.startsWith("#")) {
				/* A '#' indicates an anchor, which are ignored in e-mails. */
				
				/* Start a new line if the href does not fit on the current one */
				int previousNewLine = builder.lastIndexOf("\n");
				// The left side is the room left on the current line minus one. With width 72 and
				// 60 characters already on the line it is 11, so an href of up to 9 characters
				// stays on the line as "(href)" and a longer one moves to a new line. The href
				// itself is never wrapped.
				if (lineWidth - builder.length() + previousNewLine < href.length() + 2) {
					builder.append('\n');
				}
				builder.append('(').append(href).append(')');
			}
		}
		else if ("img".equals(tagName)) {
			// A non-empty alt is written in brackets through the wrapping appendText methods; an
			// empty alt is skipped.
			String alt = htmlElement.getAttributeValue("alt");
			if (alt != null && alt.length() > 0) {
				appendText(builder, '[', lineWidth);
				appendText(builder, alt.toCharArray(), true, lineWidth);
				appendText(builder, ']', lineWidth);
			}
			
			String src = htmlElement.getAttributeValue("src");
			if (src != null) {
				/* Start a new line if the src does not fit on the current one */
				int previousNewLine = builder.lastIndexOf("\n");
				// Same fit test as for link hrefs.
				if (lineWidth - builder.length() + previousNewLine < src.length() + 2) {
					builder.append('\n');
				}
				builder.append('(').append(src).append(')');
			}
		}
		else if ("pre".equals(tagName)) {
			// Spaces are preserved for the pre subtree, though pre or its children can still
			// switch this off with xml:space="default".
			htmlToTextChild(htmlElement, true, builder, lineWidth);
		}
		else if ("object".equals(tagName) || "applet".equals(tagName) || "script".equals(tagName)) {
			/* Ignore these tags */
		}
		else {
			// Any other tag, such as span or body, adds only its children's text.
			htmlToTextChild(htmlElement, preserveSpaces, builder, lineWidth);
		}
	}
	
	/**
	 * Reads xml:space from the XML namespace: "preserve" forces true, "default" forces false, and
	 * any other value or no attribute keeps the inherited setting.
	 */
	private static boolean shouldPreserve(Element htmlElement, boolean currentPreserveSpace) {
		String xmlSpaceAttr = htmlElement.getAttributeValue("space", Namespace.XML_NAMESPACE);
		if ("preserve".equals(xmlSpaceAttr)) {
			return true;
		}
		if ("default".equals(xmlSpaceAttr)) {
			return false;
		}
		
		/* Inherit setting from current preserveSpace value */
		return currentPreserveSpace;
	}
	
	/**
	 * Inserts the indentation after every newline but not before the first character. "ab\ncd"
	 * with TWO_SPACES becomes "ab\n  cd", and a trailing newline also gets the indentation.
	 */
	private static void insertIndentation(StringBuilder output, char[] indentation) {
		int index = output.indexOf("\n") + 1;
		while (index > 0) {
			output.insert(index, indentation);
			
			// The search resumes after the inserted block so the inserted spaces are not scanned
			// again; once indexOf returns -1, index is 0 and the loop ends.
			index = output.indexOf("\n", index + indentation.length) + 1;
		}
	}
	
	/**
	 * Returns the widest row, counting each cell as its colspan plus the cells carried into that
	 * row by rowspans from earlier rows. An empty row list gives 0, which makes the table renderer
	 * write nothing further.
	 */
	private static int countColumns(List<Element> tableRows) {
		if (tableRows.isEmpty())
			return 0;
		
		int columnCount = 0;
		int rowIndex = 0;
		/* Number of cells occupying each row through a rowspan
		 * from an earlier row.
		 */
		int[] spanCounts = new int[tableRows.size()];
		for (Element tableRow : tableRows) {
			int cellsInThisRow = 0;
			
			List<Element> cells = tableRow.getContent(TdThFilter);
			for (Element cell : cells) {
				int rowspan = Math.max(1, StringHelper.parseInt(cell.getAttributeValue("rowspan"), 1));
				cellsInThisRow+= Math.max(1, StringHelper.parseInt(cell.getAttributeValue("colspan"), 1));
				
				if (rowspan > 1) {
					/* Increase span counts for the following rows */
					for (int i = Math.min(spanCounts.length - 1, rowIndex + rowspan - 1); i > rowIndex; i--) {
						spanCounts[i]++;
					}
				}
			}
			
			columnCount = Math.max(columnCount, spanCounts[rowIndex] + cellsInThisRow);
			rowIndex++;
		}
		
		return columnCount;
	}

	/**
	 * Renders an element's content: text nodes are wrapped straight into builder, and child
	 * elements go back through htmlToText with the space setting this element resolves.
	 */
	private static void htmlToTextChild(Element htmlElement, boolean preserveSpaces, StringBuilder builder, int lineWidth) {
		// Widths below 5 are raised to 5, so deep nesting or narrow columns still leave room for
		// text.
		if (lineWidth < 5) {
			lineWidth = 5;
		}
		
		/* Check the desired behaviour regarding spaces */
		boolean newPreserveSpace = shouldPreserve(htmlElement, preserveSpaces);
		
		/* Copy children to builder, honoring the preseveSpaces attribute */
		for (Content child : (List<Content>) htmlElement.getContent()) {
			if (child instanceof Text) {
				String childText;
				if (newPreserveSpace) {
					/* Spaces are preserved, but tabs are not */
					childText = ((Text) child).getText().replace("\t", "        ");
				}
				else {
					// getTextNormalize trims the text and collapses inner whitespace runs to
					// single spaces, so whitespace-only text between tags becomes empty.
					childText = ((Text) child).getTextNormalize();
				}
				
				// Empty text adds nothing, not even a wrap.
				if (childText.length() > 0) {
					appendText(builder, childText.toCharArray(), newPreserveSpace, lineWidth);
				}
			}
			else if (child instanceof Element) {
				MailingHelper.htmlToText((Element) child, newPreserveSpace, builder, lineWidth);
			}
		}
	}
	
	/**
	 * Wraps before the character when the current line already holds lineWidth characters:
	 * previousNewLine + 1 + lineWidth <= length means the line length is at least lineWidth.
	 */
	private static void appendText(StringBuilder builder, char c, int lineWidth) {
		int previousNewLine = builder.lastIndexOf("\n");
		if (previousNewLine + 1 + lineWidth <= builder.length()) {
			builder.append('\n');
		}
		builder.append(c);
	}
	
	/**
	 * Wraps cs into builder in chunks. The first chunk is limited to the room left on the current
	 * line, later chunks to lineWidth. A chunk that would cut a word is shortened to a space past
	 * the middle of the line, or else ends with a dash.
	 */
	private static void appendText(StringBuilder builder, char[] cs, boolean preserveSpaces, int lineWidth) {
		
		// lineWidth minus the length of the current line, since builder.length() -
		// lastIndexOf("\n") - 1 is that length; on the first line lastIndexOf is -1.
		int availableWidth = lineWidth - builder.length() + 1 + builder.lastIndexOf("\n");
		if (availableWidth <= 0) {
			// A full line is closed first, so the text starts on a fresh line with the whole
			// width.
			builder.append('\n');
			availableWidth = lineWidth;
		}
		
		int charsToCopy = Math.min(cs.length, availableWidth);
		int charactersAdded = 0;
		
		while (charactersAdded < cs.length) {
			boolean spacesFound = true;
			boolean appendDash = false;
			
			int endIndex = Math.min(cs.length, charactersAdded + charsToCopy);
			
			if (preserveSpaces) {
				/* If the next characters contain a newline, stop there */
				for (int i = charactersAdded; i < endIndex; i++) {
					if (cs[i] == '\n') {
						charsToCopy = (i - charactersAdded + 1);
						spacesFound = false;
						break;
					}
				}
			}
			
			// The word is cut only if the chunk stops inside the text and neither its last
			// character nor the next one is a space.
			if (spacesFound && endIndex < cs.length && cs[endIndex - 1] != ' ' && cs[endIndex] != ' ') {
				/* Look for a space after the first half of the line to split there,
				 * otherwise add a dash
				 */
				int splitIndex = charactersAdded + (lineWidth / 2);
				boolean splitOnSpace = false;
				for (int i = endIndex; i > splitIndex; i--) {
					if (cs[i] == ' ') {
						charsToCopy = i - charactersAdded;
						splitOnSpace = true;
						break;
					}
				}
				
				/* Add dash if we have not detected any spaces */
				if (!splitOnSpace) {
					appendDash = true;
					// The dash takes one of the chunk's characters so the line keeps its width.
					charsToCopy--;
				}
			}
			
			builder.append(cs, charactersAdded, charsToCopy);
			if (appendDash) {
				builder.append('-');
			}
			
			charactersAdded += charsToCopy;
			
			/* Unless the copied part ended on a newline, skip the spaces at the start of the next line */
			if (spacesFound) {
				// Spaces at the start of the next line are dropped after a wrap.
				while (charactersAdded < cs.length && cs[charactersAdded] == ' ') {
					charactersAdded++;
				}
			}
			
			if (charactersAdded < cs.length) {
				// The newline comes only after a wrap; after a preserved newline the line has
				// already been ended by the copied character.
				if (spacesFound) {
					builder.append('\n');
				}
				charsToCopy = Math.min(lineWidth, cs.length - charactersAdded);
			}
		}
	}
	
	/**
	 * Requires a mailing-template root, otherwise throws IllegalArgumentException. Each child of
	 * customStyles names a style kind; each style entry with a name becomes a Style for that
	 * kind's tag. Entries without a tag, a styles element or a name are skipped silently. An
	 * unknown kind throws only once it reaches an entry that has a name.
	 */
	public static Set<Style> loadStyles(Element rootTemplate) {
		if (!MAILING_TEMPLATE_TYPE.equals(rootTemplate.getName()))
			throw new IllegalArgumentException("rootTemplate is not a " + MAILING_TEMPLATE_TYPE);
		
		Set<Style> styles = new HashSet<Style>();
		
		Element customStyles = rootTemplate.getChild("customStyles");
		if (customStyles != null) {
			for (Element styleDefinition : (List<Element>) customStyles.getChildren()) {
				/* The tableStyle always applies to <table>, the others name their tag in a tag child */
				String tag;
				String styleDefinitionname = styleDefinition.getName();
				// tableStyle always targets table; the other kinds read their tag from a tag
				// child.
				if ("tableStyle".equals(styleDefinitionname)) {
					tag = "table";
				}
				else {
					tag = StringHelper.getStringOrNull(styleDefinition.getChildTextTrim("tag"));
				}
				if (tag == null)
					continue;
				
				Element stylesElement = styleDefinition.getChild("styles");
				if (stylesElement == null)
					continue;
				
				List<Element> styleDefs = stylesElement.getChildren("style");
				for (Element styleDef : styleDefs) {
					String styleName = StringHelper.getStringOrNull(styleDef.getChildTextTrim("name"));
					if (styleName == null)
						continue;
					
					Style style;
					if ("classStyle".equals(styleDefinitionname)) {
						style = new ClassStyle(tag, styleName);
					}
					else if ("customStyle".equals(styleDefinitionname)) {
						style = new CustomStyle(tag, styleName, styleDef);
					}
					else if ("tableStyle".equals(styleDefinitionname)) {
						style = new TableStyle(tag, styleName, styleDef);
					}
					else if ("tablecellStyle".equals(styleDefinitionname)) {
						style = new TableCellStyle(tag, styleName, styleDef);
					}
					else {
						throw new IllegalArgumentException("Illegal custom style " + styleDefinitionname);
					}
					
					// Style equality is tag plus name, so two definitions of the same name for the
					// same tag fail here even when they are of different kinds.
					if (!styles.add(style))
						throw new IllegalArgumentException("Multiple definition of style " + tag + '.' + styleName);
				}
			}
		}
		
		return styles;
	}
	
	/**
	 * Base of the template styles. Identity is the tag plus the name, which is what makes the
	 * duplicate check in loadStyles work. apply changes an element and returns the element that
	 * now holds its content; appendCSS writes a tag.name rule.
	 */
	public static abstract class Style {
		private final String tag;
		private final String name;
		
		/**
		 * Private, so only the nested classes can extend it; a null tag or name throws
		 * NullPointerException.
		 */
		private Style(String tag, String name) {
			if (tag == null)
				throw new NullPointerException("Missing tag for style");
			if (name == null)
				throw new NullPointerException("Missing name for style");
			
			this.tag = tag;
			this.name = name;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Style))
				return false;
			
			return tag.equals(((Style) obj).tag) && name.equals(((Style) obj).name);
		}
		
		@Override
		public int hashCode() {
			// Combines both parts that equals compares, keeping hashCode consistent with equals.
			return tag.hashCode() * 31 + name.hashCode();
		}
		
		public String getTag() {
			return this.tag;
		}
		
		public String getName() {
			return this.name;
		}
		
		public abstract Element apply(Element parentElement);
		
		public abstract void appendCSS(StringBuilder cssBuilder);
	}
	
	/**
	 * A style that only names a class: apply returns the element unchanged and the CSS rule is
	 * empty, for example "p.intro{}\n".
	 */
	private static class ClassStyle extends Style {
		private ClassStyle(String tag, String name) {
			super(tag, name);
		}
		
		@Override
		public Element apply(Element parentElement) {
			/* Do not apply anything to the parent element */
			return parentElement;
		}
		
		@Override
		public void appendCSS(StringBuilder cssBuilder) {
			cssBuilder.append(getTag()).append(".").append(getName()).append("{}\n");
		}
	}
	
	/**
	 * Font settings read from the size, color and face children; each is null when absent.
	 */
	private static class CustomStyle extends Style {
		private final String size;
		private final String color;
		private final String face;
		
		private CustomStyle(String tag, String name, Element styleDef) {
			super(tag, name);
			
			size = StringHelper.getStringOrNull(styleDef.getChildTextTrim("size"));
			color = StringHelper.getStringOrNull(styleDef.getChildTextTrim("color"));
			face = StringHelper.getStringOrNull(styleDef.getChildTextTrim("face"));
		}
		
		@Override
		public Element apply(Element parentElement) {
			// The element must carry the style's own tag.
			if (!parentElement.getName().equals(getTag())) {
				throw new IllegalArgumentException("This style is supposed to apply to <" + getTag() + ">, but element <" + parentElement.getName() + "> was provided");
			}
			
			// color is stored without '#', so "ff0000" becomes the attribute "#ff0000".
			Element fontElement = new Element("font");
			if (size != null) {
				fontElement.setAttribute("size", size);
			}
			if (color != null) {
				fontElement.setAttribute("color", '#' + color);
			}
			if (face != null) {
				fontElement.setAttribute("face", face);
			}
			
			/* Move the children into the font element */
			for (Iterator<Content> it = parentElement.getContent().iterator(); it.hasNext(); ) {
				Content child = it.next();
				it.remove();
				fontElement.addContent(child.detach());
			}
			
			/* Put the font element into the parent element */
			parentElement.addContent(fontElement);
			return fontElement;
		}
		
		@Override
		public void appendCSS(StringBuilder cssBuilder) {
			cssBuilder.append(getTag()).append('.').append(getName()).append(" {\n");
			if (size != null) {
				/* Convert font size to new font size css definition */
				int fontSizeOffset;
				// "+2" is an offset of 2; an unsigned size is an absolute font size where 3 is
				// normal, so "5" also becomes 2. "3" becomes 0 and writes no font-size, and "1"
				// becomes -2, which writes 12 - 4 = 8px.
				if (size.startsWith("+")) {
					fontSizeOffset = StringHelper.parseInt(size.substring(1), 0);
				}
				else {
					/* 3 is the normal font size */
					fontSizeOffset = StringHelper.parseInt(size, 0);
					if (fontSizeOffset > 0) {
						fontSizeOffset -= 3;
					}
				}
				
				/* Only use size definition if different from default */
				if (fontSizeOffset != 0) {
					/* Each size is 2px more than the previous one */
					cssBuilder.append("font-size: ").append(12 + (2 * fontSizeOffset)).append("px;\n");
				}
			}
			if (color != null) {
				cssBuilder.append("color: #").append(color).append(";\n");
			}
			if (face != null) {
				cssBuilder.append("font-family: ").append(face).append(";\n");
			}
			cssBuilder.append("}\n");
		}
	}
	
	/**
	 * Copies table layout attributes onto the table element; only values that are present are set.
	 * The CSS rule is empty.
	 */
	private static class TableStyle extends Style {
		private final String cellspacing;
		private final String cellpadding;
		private final String border;
		private final String frame;
		private final String rules;
		
		private TableStyle(String tag, String name, Element styleDef) {
			super(tag, name);
			cellspacing = StringHelper.getStringOrNull(styleDef.getChildTextTrim("cellspacing"));
			cellpadding = StringHelper.getStringOrNull(styleDef.getChildTextTrim("cellpadding"));
			// border is kept only as a positive number, written back as a plain integer string; 0
			// or a non-positive value means no border attribute.
			int borderSize = StringHelper.parseInt(styleDef.getChildTextTrim("border"), 0);
			if (borderSize > 0) {
				border = String.valueOf(borderSize);
			}
			else {
				border = null;
			}
			frame = StringHelper.getStringOrNull(styleDef.getChildTextTrim("frame"));
			rules = StringHelper.getStringOrNull(styleDef.getChildTextTrim("rules"));
		}
		
		@Override
		public Element apply(Element parentElement) {
			// Checks the literal "table"; loadStyles always creates this style with that tag.
			if (!parentElement.getName().equals("table")) {
				throw new IllegalArgumentException("TableStyle may only be applied to <table> elements");
			}
			
			if (cellspacing != null) {
				parentElement.setAttribute("cellspacing", cellspacing);
			}
			if (cellpadding != null) {
				parentElement.setAttribute("cellpadding", cellpadding);
			}
			if (border != null) {
				parentElement.setAttribute("border", border);
			}
			if (frame != null) {
				parentElement.setAttribute("frame", frame);
			}
			if (rules != null) {
				parentElement.setAttribute("rules", rules);
			}
			
			return parentElement;
		}
		
		@Override
		public void appendCSS(StringBuilder cssBuilder) {
			cssBuilder.append(getTag()).append('.').append(getName()).append("{}\n");
		}
	}
	
	/**
	 * Alignment settings for table cells; applying them sets align and valign on the cell.
	 */
	private static class TableCellStyle extends Style {
		
		private final String align;
		private final String valign;
		
		private TableCellStyle(String tag, String name, Element styleDef) {
			super(tag, name);
			// Any tag other than td or th throws here, which also aborts loadStyles.
			if (!"td".equals(tag) && !"th".equals(tag)) {
				throw new IllegalArgumentException("TableCellStyle is only applicable to td and th");
			}
			
			align = StringHelper.getStringOrNull(styleDef.getChildTextTrim("align"));
			valign = StringHelper.getStringOrNull(styleDef.getChildTextTrim("valign"));
		}
		
		@Override
		public Element apply(Element parentElement) {
			if (!parentElement.getName().equals(getTag())) {
				throw new IllegalArgumentException("This style is supposed to apply to <" + getTag() + ">, but element <" + parentElement.getName() + "> was provided");
			}
			if (align != null) {
				parentElement.setAttribute("align", align);
			}
			if (valign != null) {
				parentElement.setAttribute("valign", valign);
			}
			
			return parentElement;
		}
		
		@Override
		public void appendCSS(StringBuilder cssBuilder) {
			cssBuilder.append(getTag()).append(".").append(getName()).append("{}\n");
		}
	}
	
	/**
	 * Prevents instantiation; every member that is not a nested type is static.
	 */
	private MailingHelper() {}
}
