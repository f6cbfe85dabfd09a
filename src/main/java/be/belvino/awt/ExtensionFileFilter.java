package be.belvino.awt;

import be.belvino.util.StringHelper;

import java.io.File;
import java.util.HashSet;

import javax.swing.filechooser.FileFilter;

/**
 * This FileFilter
 * will accept only files that match its file extensions.<p>
 * Usage:
 * <pre>
 * JFileChooser fc=new JFileChooser();
 * FileFilter filter=new ExtensionFileFilter("Only text files", "txt");
 * fc.addChoosableFileFilter(filter);
 * </pre>
 * Given the above code, the filter will accept files with extension "txt".
 * Adding "jpg" also adds "jpeg".
 */

public final class ExtensionFileFilter extends FileFilter
{
// instance variables

	private String descr;
	private HashSet set;


// constructors

/**
 * Creates a FileFilter.
 *
 * @param descr The description for the filter. This description will be displayed in the JFileChooser.
 */

	public ExtensionFileFilter (String descr)
	{
		// Each added extension is appended after the colon, so the description lists the accepted
		// extensions.
		this.descr = descr+" :";

		this.set = new HashSet ();
	}

/**
 * Creates a FileFilter.
 *
 * @param descr The description for the filter. This description will be displayed in the JFileChooser.
 * @param ext The file extension this filter will accept (without the dot).
 */

	public ExtensionFileFilter (String descr, String ext)
	{
		this (descr);

		add (ext);
	}


// accessor methods

	public String getDescription ()
	{
		return StringHelper.shorter (descr, 64);
	}


// public methods

	public ExtensionFileFilter add (String ext)
	{
		// Lower-cased and trimmed because accept() compares a lower-cased suffix; a null extension
		// throws.
		ext = ext.toLowerCase ().trim ();

		// Duplicates are skipped so each extension is listed once; this also ends the jpg to jpeg
		// recursion.
		if (!set.contains (ext))
		{
			set.add (ext);

			descr += " "+ext;

			if (ext.equals ("jpg")) add ("jpeg");
		}

		return this;
	}


// FileFilter implementation code

	public boolean accept (File file)
	{
		// Directories always pass so the chooser can navigate into them.
		if (file.isDirectory ())
		{
			return true;
		}

		String name=file.getName ();
		int i=name.lastIndexOf ('.');

		// No dot, or a dot only at the start as in ".profile", means no extension.
		if (i<=0)
		{
			return false;
		}
		else
		{
			// Only the text after the last dot counts: "a.tar.gz" gives "gz".
			String ext=name.substring (i+1).toLowerCase ();

			return set.contains (ext);
		}
	}
}
