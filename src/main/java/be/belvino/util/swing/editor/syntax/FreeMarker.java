/*
 * Defines the one Config for FreeMarker templates mixed with HTML: HTML comments and tags,
 * FreeMarker comments, directives and ${} expressions, each styled by its own attribute set from
 * Config.getAttributeSet.
 */
package be.belvino.util.swing.editor.syntax;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;

public final class FreeMarker extends Config
{
	///////////////////////////////////////////////////////////////////////////
	// COLORS
	///////////////////////////////////////////////////////////////////////////
	
	private static final Color colorHtml = Color.blue;
	private static final Color colorFM = new Color(0xab4d25);
	private static final Color colorBack = new Color(0xf8f8f8);

	///////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	///////////////////////////////////////////////////////////////////////////
	
	private static final MutableAttributeSet htmlComment = Config.getAttributeSet(colorHtml, null, true, false);
	private static final MutableAttributeSet htmlTag = Config.getAttributeSet(colorHtml, null, false, true);
	
	/**
	 * FreeMarker comments are italic in colorFM; directives and expressions are bold and also get
	 * the colorBack background.
	 */
	private static final MutableAttributeSet fmComment = Config.getAttributeSet(colorFM, null, true, false);
	private static final MutableAttributeSet fmTag = Config.getAttributeSet(colorFM, colorBack, false, true);
	private static final MutableAttributeSet fmExpr = Config.getAttributeSet(new Color(0x339966), colorBack, false, true);
	
	///////////////////////////////////////////////////////////////////////////
	// CONFIG
	///////////////////////////////////////////////////////////////////////////

	private FreeMarker()
	{
		// Config sorts by start length, so "<!--" is tried before "</" and "<", and "[#--" before
		// "[/#" and "[#", keeping comments from being read as tags.
		super("Freemarker",
				new Config.Tag("<!--", "-->", htmlComment),
				new Config.Tag("</", ">", htmlTag),
				new Config.Tag("<", ">", htmlTag),
				new Config.Tag("[#--", "--]", fmComment),
				new Config.Tag("[/#", "]", fmTag),
				new Config.Tag("[#", "]", fmTag),
				new Config.Tag("${", "}", fmExpr)
		);
	}

	/**
	 * The constructor is private, so this is the only FreeMarker instance; it is what a
	 * SyntaxTextPane is given.
	 */
	public static final Config CONFIG = new FreeMarker();
}
