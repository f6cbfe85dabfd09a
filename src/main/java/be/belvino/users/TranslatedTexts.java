/*
 * Holds the keys of the texts shown during a password-change request, from the confirmation emails
 * to the HTML result pages. Each key is a static String annotated with a French default text, and
 * every key except the page template also has a global alias. TranslateHelper.findAliases builds
 * the static map once from this class and it is wrapped read-only. The private constructor keeps
 * the class from being instantiated.
 */
package be.belvino.users;

import be.belvino.translate.DefaultText;
import be.belvino.translate.GlobalAlias;
import be.belvino.translate.TranslateHelper;

import java.util.Collections;
import java.util.Map;

final public class TranslatedTexts {
	private TranslatedTexts() {
	}

	/**
	 * Read-only view: a put or remove through it throws UnsupportedOperationException.
	 */
	static Map<String, TranslateHelper.TextValues> translatedTexts = Collections
			.unmodifiableMap(TranslateHelper.findAliases(TranslatedTexts.class));

	@GlobalAlias("managerConfirmEmailSubject")
	@DefaultText("Changement de votre mot de passe")
	public static final String CONFIRM_EMAIL_SUBJECT = "atoms:manager:CONFIRM_EMAIL_SUBJECT";

	/**
	 * Bracketed markers such as [:FIRST_NAME], [:LAST_NAME] and [:URL] are slots left in the text
	 * for per-user values.
	 */
	@GlobalAlias("managerConfirmEmail")
	@DefaultText("Bonjour [:FIRST_NAME] [:LAST_NAME]\n\n"
			+ "Cliquez (ou recopiez) sur le lien suivant pour changer votre mot de passe\n" + "[:URL]\n\n"
			+ "Si vous n'avez pas demandé à changer de mot de passe vous pouvez ignorer ce message.")
	public static final String CONFIRM_EMAIL = "atoms:manager:CONFIRM_EMAIL";

	/**
	 * Used when an email matches several users. The part between [:MULTIPLE_START] and
	 * [:MULTIPLE_END] holds the per-user block of login, names and link.
	 */
	@GlobalAlias("managerConfirmEmailMultiple")
	@DefaultText("Bonjour\n\n" + "Plusieurs utilisateurs du site [:HOST] correspondent à votre adresse email, "
			+ "choisissez celui (ou ceux) dont vous voulez changer le mot de passe en cliquant (ou recopiant) le(s) lien(s) "
			+ "correspondant.\n" + "[:MULTIPLE_START]\n" + "* [:LOGIN] ([:FIRST_NAME] [:LAST_NAME])\n" + "[:URL]\n"
			+ "[:MULTIPLE_END]\n\n"
			+ "Si vous n'avez pas demandé à changer de mot de passe vous pouvez ignorer ce message.")
	public static final String CONFIRM_EMAIL_MULTIPLE = "atoms:manager:CONFIRM_EMAIL_MULTIPLE";

	@GlobalAlias("managerConfirmEmailSentTitle")
	@DefaultText("Email envoyé")
	public static final String CONFIRM_EMAIL_SENT_TITLE = "atoms:manager:CONFIRM_EMAIL_SENT_TITLE";

	@GlobalAlias("managerConfirmEmailSent")
	@DefaultText("<h1>Email de confirmation envoyé</h1>\n"
			+ "<p>Un email de confirmation a été envoyé, "
			+ "vous y trouverez le lien vous permettant de changer votre mot de passe.</p>")
	public static final String CONFIRM_EMAIL_SENT = "atoms:manager:CONFIRM_EMAIL_SENT";

	@GlobalAlias("managerConfirmEmailNotSentTitle")
	@DefaultText("Pas d'email envoyé")
	public static final String CONFIRM_EMAIL_NOT_SENT_TITLE = "atoms:manager:CONFIRM_EMAIL_NOT_SENT_TITLE";

	/**
	 * Asks the reader to check the login or email entered, the two fields offered by
	 * ASK_CHANGE_PASSWORD_BODY.
	 */
	@GlobalAlias("managerConfirmEmailNotSent")
	@DefaultText("<h1>Impossible d'envoyer l'email de confirmation</h1>\n"
			+ "<p>Il n'a pas été possible d'envoyer l'email de confirmation, "
			+ "vérifiez que votre login ou email est bien correct.</p>")
	public static final String CONFIRM_EMAIL_NOT_SENT = "atoms:manager:CONFIRM_EMAIL_NOT_SENT";

	@GlobalAlias("managerAskChangePasswordTitle")
	@DefaultText("Changement de mot de passe")
	public static final String ASK_CHANGE_PASSWORD_TITLE = "atoms:manager:ASK_CHANGE_PASSWORD_TITLE";

	/**
	 * Offers two separate forms posting to the same password target, one sending a login field and
	 * one an email field, so a request carries only one of the two.
	 */
	@GlobalAlias("managerAskChangePasswordBody")
	@DefaultText("<h1>Demande de changement de mot de passe</h1>\n"
			+ "<p>Entrez votre login ou votre adresse email pour recevoir un mail de confirmation de changement de mot de passe.</p>\n"
			+ "<form action=\"?T=PASSWORD\" method=\"POST\">\n"
			+ "<p><label for=\"login\">Login</label>: <input id=\"login\" type=\"text\" name=\"login\"/> "
			+ "<input type=\"submit\" value=\"Demander le changement de mot de passe\"/></p>\n" + "</form>\n"
			+ "<form action=\"?T=PASSWORD\" method=\"POST\">\n"
			+ "<p><label for=\"email\">Email</label>: <input id=\"email\" type=\"text\" name=\"email\" /> "
			+ "<input type=\"submit\" value=\"Demander le changement de mot de passe\"/></p>\n" + "</form>")
	public static final String ASK_CHANGE_PASSWORD_BODY = "atoms:manager:ASK_CHANGE_PASSWORD_BODY";

	@GlobalAlias("managerInvalidHashTitle")
	@DefaultText("Erreur de vérification")
	public static final String INVALID_HASH_TITLE = "atoms:manager:INVALID_HASH_TITLE";

	/**
	 * Its link sends the user back to the start of the request flow.
	 */
	@GlobalAlias("managerInvalidHash")
	@DefaultText("<h1>Erreur de vérification</h1>\n"
			+ "<p>La vérification a échoué, veuillez <a href=\"?T=PASSWORD\">recommencer la procédure</a>.</p>")
	public static final String INVALID_HASH = "atoms:manager:INVALID_HASH";

	@GlobalAlias("managerChangePasswordFormTitle")
	@DefaultText("Changer de mot de passe")
	public static final String CHANGE_PASSWORD_FORM_TITLE = "atoms:manager:CHANGE_PASSWORD_TITLE";

	/**
	 * Both inputs share the name password, so one submission carries the value twice. [:MESSAGE]
	 * takes a paragraph such as INVALID_PASSWORD, and [:LOGIN] sits inside the form.
	 */
	@GlobalAlias("managerChangePasswordFormBody")
	@DefaultText("<h1>Changer le mot de passe de «[:NAME]»</h1>\n" + "[:MESSAGE]\n"
			+ "<form action=\"?T=PASSWORD\" method=\"POST\">\n"
			+ "<p><label for=\"pwd1\">Nouveau mot de passe</label>: "
			+ "<input id=\"pwd1\" type=\"password\" name=\"password\"/></p>\n"
			+ "<p><label for=\"pwd2\">Confirmer le mot de passe</label>: "
			+ "<input id=\"pwd2\" type=\"password\" name=\"password\"/></p>\n" + "[:LOGIN]\n"
			+ "<p><input type=\"submit\" value=\"Changer le mot de passe\"/></p>\n" + "</form>")
	public static final String CHANGE_PASSWORD_FORM_BODY = "atoms:manager:CHANGE_PASSWORD_FORM_BODY";

	@GlobalAlias("managerInvalidPasswword")
	@DefaultText("<p class=\"error\">Mot de passe invalide</p>")
	public static final String INVALID_PASSWORD = "atoms:manager:INVALID_PASSWORD";

	@GlobalAlias("managerPasswordChangedTitle")
	@DefaultText("Mot de passe changé")
	public static final String PASSWORD_CHANGED_TITLE = "atoms:manager:PASSWORD_CHANGED_TITLE";

	@GlobalAlias("managerPasswordChanged")
	@DefaultText("<h1>Mot de passe changé</h1>\n" + "<p>Votre nouveau mot de passe a été enregistré.</p>")
	public static final String PASSWORD_CHANGED = "atoms:manager:PASSWORD_CHANGED";

	/**
	 * Has no global alias. [:0] takes the page title and [:1] the body, which fits each *_TITLE
	 * key with its body key. Its error rule colours paragraphs of class error red, as used by
	 * INVALID_PASSWORD.
	 */
	@DefaultText("<html>\n" + "<head>\n" + "<title>[:0]</title>\n"
			+ "<style type=\"text/css\">.error{color:red;}</style>\n" + "</head>\n" + "<body>\n" + "[:1]\n"
			+ "</body>\n" + "</html>")
	public static final String HTML_MESSAGE_TEMPLATE = "atoms:manager:HTML_MESSAGE_TEMPLATE";
}
