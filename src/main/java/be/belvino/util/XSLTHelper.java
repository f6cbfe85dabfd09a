package be.belvino.util;

import be.belvino.util.data.Pool;
import be.belvino.xml.xsl.AtomsURIResolver;
import be.belvino.xml.xsl.DocumentProvider;

import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.transform.JDOMSource;

/**
 * Convenience methods for XSL transformations.
 * 
 */
public class XSLTHelper
{
	/** Shared factory. */
	public static final SAXTransformerFactory FACTORY = (SAXTransformerFactory) TransformerFactory.newInstance();
	/** Cache for transformer factories */
	private final static Pool<TransformerFactory> POOL = new Pool<TransformerFactory>(4);

	/**
	 * Utility private class to collect warnings and error messages that are sent to stdout by the xml parser,
	 * but should be propagated as exceptions.
	 */
	private static class ErrorPrinter implements ErrorListener
	{
		/**
		 * The sets drop repeated messages and keep them in first-seen order.
		 */
		final LinkedHashSet<String> warnings = new LinkedHashSet<String>();
		final LinkedHashSet<String> fatals = new LinkedHashSet<String>();

		public void warning(TransformerException te) throws TransformerException
		{
			warnings.add(te.toString());
		}

		public void error(TransformerException te) throws TransformerException
		{
			// Recoverable errors count as warnings, so they never make check() throw.
			warnings.add(te.toString());
		}

		public void fatalError(TransformerException te) throws TransformerException
		{
			fatals.add(te.toString());
		}

		String getWarnings()
		{
			return getMessages(warnings);
		}

		String getFatals()
		{
			return getMessages(fatals);
		}

		private String getMessages(LinkedHashSet<String> messages)
		{
			// Null rather than an empty string signals no messages, and check() relies on this.
			if( messages.isEmpty() )
				return null;

			@SuppressWarnings("hiding")
			StringBuilder warnings = new StringBuilder(512);
			for( Iterator<String> i = messages.iterator(); i.hasNext(); )
			{
				if( warnings.length() > 0 )
					warnings.append(StringHelper.CRLF);
				warnings.append(i.next());
			}
			return warnings.toString();
		}
	}

	/**
	 * Check whether a Document XSL is valid, and return warnings found.
	 * 
	 * Will return null if there are no warnings. Will throw an exception when there are fatal errors.
	 * <P>
	 * NOTE: This method is expensive!
	 */
	public static String check(Document xsl, DocumentProvider dp) throws JDOMException
	{
		// Factory used to check.
		String result = null;
		TransformerFactory factory = POOL.get();
		// An empty pool yields null; the new factory is then released into the pool afterwards.
		if( factory == null )
		{
			factory = TransformerFactory.newInstance();
		}
		try
		{
			ErrorListener old = factory.getErrorListener();
			try
			{
				// Collect errors so that fatal ones can be thrown as an exception.
				ErrorPrinter error = new ErrorPrinter();
				factory.setErrorListener(error);

				// Library of files that are included.
				if( dp != null )
					factory.setURIResolver(new AtomsURIResolver(dp));
				try
				{
					try
					{
						// Only compilation is checked and the Templates is discarded. An exception
						// here joins the listener's fatal messages, so all of them are thrown as
						// one JDOMException.
						factory.newTemplates(new JDOMSource(xsl));
					}
					catch( Exception e )
					{
						error.fatals.add(e.toString());
					}

					String s = error.getFatals();
					if( s != null )
						throw new JDOMException(s);
					else
						result = error.getWarnings();
				}
				finally
				{
					// The resolver is cleared and the old listener restored before release, so the
					// next borrower of this pooled factory inherits neither.
					factory.setURIResolver(null);
				}
			}
			finally
			{
				factory.setErrorListener(old);
			}
		}
		finally
		{
			POOL.release(factory);
		}

		return result;
	}

	/**
	 * Execute a transformation with shared factory.
	 */
	public static void transform(Source xml, Result xht) throws TransformerConfigurationException, TransformerException
	{
		// FACTORY's cast requires the default TransformerFactory to be a SAXTransformerFactory.
		// Each call builds its own Transformer, since a Transformer must not be shared across
		// threads.
		FACTORY.newTransformer().transform(xml, xht);
	}
}
