/*
 * Groups fixed alias strings into two nested holders, doc and cat, which callers read as
 * AliasesHelper.doc.X or AliasesHelper.cat.X. Every constructor is private, so neither holder nor
 * the outer class can be instantiated from outside.
 */
package be.belvino.util;

public class AliasesHelper
{
	public static class doc
	{
		public final static String SERVER_PROPERTIES					= "atoms-server-properties";
		public final static String NEWSLETTER_CONFIG					= "atoms-newsletter";
		/**
		 * Ends with a hyphen, unlike the other doc values, which are complete names.
		 */
		public final static String PREVIEW_PREFIX					= "atoms-preview-";
		public final static String MAILING_FORM_RECIPIENT				= "atoms-mailing-form-recipient";
		public final static String MAILING_FORM_RECIPIENT_REGISTER	= "atoms-mailing-form-recipient-register";
		public final static String MAILING_FORM_INTEREST				= "atoms-mailing-form-interest";
		public final static String MAILING_FORM_NEWSLETTER			= "atoms-mailing-form-newsletter";
		public final static String MAILING_FORM_TEMPLATE				= "atoms-mailing-form-template";
		public final static String MAILING_REPORTING					= "atoms-mailing-reporting";
		
		private doc() {}
	}
	
	public static class cat
	{
		/**
		 * The only value in either holder that is in capitals and lacks the "atoms-" prefix.
		 */
		public final static String PORTLETS						= "PORTLETS";
		public final static String MAIN_CONFIG						= "atoms-config";
		public final static String REPORTING						= "atoms-reporting";
		public final static String ORPHAN_DOCUMENTS				= "atoms-orphan-documents";
		public final static String MAILING_RECIPIENTS				= "atoms-mailing-recipients";
		public final static String MAILING_RECIPIENTS_VALIDATING	= "atoms-mailing-recipients-validating";
		public final static String MAILING_INTERESTS				= "atoms-mailing-interests";
		public final static String MAILING_TEMPLATES				= "atoms-mailing-templates";
		
		private cat() {}
	}
	
	private AliasesHelper() {}
}
