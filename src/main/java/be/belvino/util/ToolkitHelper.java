package be.belvino.util;

import be.belvino.atoms.I18n;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.data.Memory;
import be.belvino.util.data.StringPair;
import be.belvino.util.io.TempFile;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.WindowClosingListener;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileSystemView;

/**
 * Static methods to do things with Swing Toolkit.
 * <p>
 * ToolkitHelper caches icons so that big images are only loaded once.
 * 
 */
public final class ToolkitHelper
{
	/** List of browsers for the Unix and Linux platforms */
	private static final String[] BROWSERS = { "firefox", "opera", "konqueror", "mozilla", "netscape" };
	/** A cache of icons. */
	private static final Memory<Object, Icon> ICONS = new Memory<Object, Icon>();
	/** Default icon signalling a loading error */
	public static final ImageIcon ERROR = ToolkitHelper.getIcon("images/bug.gif");
	/** Images can be tracked so that they can be loaded. */
	private static int trackerId = 0;
	/** Images can be tracked so that they can be loaded synchronously. */
	private static final MediaTracker TRACKER = new MediaTracker(new Component()
	{
	});
	/** A cache of icons for filename extensions. */
	private static final CacheObjectObject<String, Icon> iconCache = new CacheObjectObject<String, Icon>(32);

	/**
	 * Return an image from the given location.
	 */
	public static Image getImage(URL url)
	{
		// Toolkit.getImage returns at once and loads later, so a bad image is not caught here.
		// Only a null URL or an exception falls back to ERROR's image.
		if( url != null )
			try
			{
				return Toolkit.getDefaultToolkit().getImage(url);
			}
			catch( Exception ex )
			{
			}

		return ERROR.getImage();
	}

	/**
	 * Return an image from the given relative path.
	 */
	public static Image getImage(String path)
	{
		if( path == null )
			return ERROR.getImage();
		// Resolved through the class loader, so path is relative to the classpath root and takes
		// no leading '/'.
		return getImage(ToolkitHelper.class.getClassLoader().getResource(path));
	}

	/**
	 * Return an icon from the given relative path.
	 */
	public static synchronized ImageIcon getIcon(String path)
	{
		if( path == null )
			return null;

		// This also runs while ERROR is being initialized, so ICONS must be declared above ERROR.
		// At that point ERROR itself is still null.
		ImageIcon result = (ImageIcon) ICONS.get(path);
		if( result == null )
		{
			result = ERROR;
			try
			{
				URL url = ToolkitHelper.class.getClassLoader().getResource(path);
				if( url != null )
				{
					result = new ImageIcon(url, path);
					// The ImageIcon constructor waits for loading, so the status is final by this
					// check.
					if( result.getImageLoadStatus() == java.awt.MediaTracker.ERRORED )
						result = ERROR;
				}
			}
			catch( Exception ex )
			{
				result = ERROR;
				ex.printStackTrace();
			}

			// Failures are cached as ERROR too, so a missing path is not looked up again.
			ICONS.put(path, result);
		}

		return result;
	}

	/**
	 * Return an icon from the given URL and relative path.
	 */
	public static synchronized ImageIcon getIcon(URL base, String path)
	{
		StringBuffer sb = new StringBuffer(80);
		sb.append(base.toString());
		if( sb.charAt(sb.length() - 1) != '/' && path.charAt(0) != '/' )
			sb.append('/');
		sb.append(path);

		String key = sb.toString();
		ImageIcon result = (ImageIcon) ICONS.get(key);
		if( result == null )
		{
			try
			{
				URL url = new URL(key);
				result = new ImageIcon(url);
				// Stricter than getIcon(String): any status but COMPLETE, including ABORTED,
				// becomes ERROR.
				if( result.getImageLoadStatus() != java.awt.MediaTracker.COMPLETE )
					result = ERROR;
			}
			catch( Exception ex )
			{
				result = ERROR;
				ex.printStackTrace();
			}

			ICONS.put(key, result);
		}

		return result;
	}

	/**
	 * Create a button with an icon and a configured text.
	 */
	public static JButton createButton(String type)
	{
		JButton button;
		// type is a key, not a label; labels go through I18n. A null type throws
		// NullPointerException and an unknown one throws IllegalArgumentException.
		if( type.equals("OK") )
		{
			button = new JButton(I18n.AToms.tr("OK"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/tick.png"));
		}
		else if( type.equals("CANCEL") )
		{
			button = new JButton(I18n.AToms.tr("Annuler"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/cancel.png"));
		}
		else if( type.equals("CLOSE") )
		{
			button = new JButton(I18n.AToms.tr("Fermer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/cross.png"));
		}
		else if( type.equals("SAVE") )
		{
			button = new JButton(I18n.AToms.tr("Enregistrer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/disk.png"));
		}
		else if( type.equals("NEW") )
		{
			button = new JButton(I18n.AToms.tr("Nouveau"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/add.png"));
		}
		else if( type.equals("DELETE") )
		{
			button = new JButton(I18n.AToms.tr("Supprimer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/bin.png"));
		}
		else if( type.equals("PREVIEW") )
		{
			button = new JButton(I18n.AToms.tr("Prévisualisation"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/magnifier.png"));
		}
		else if( type.equals("PRINT") )
		{
			button = new JButton(I18n.AToms.tr("Imprimer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/printer.png"));
		}
		else if( type.equals("EDIT") )
		{
			button = new JButton(I18n.AToms.tr("Éditer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/pencil.png"));
		}
		else if( type.equals("IMPORT") )
		{
			button = new JButton(I18n.AToms.tr("Importer"));
			button.setIcon(ToolkitHelper.getIcon("images/32x32/database_go.png"));
		}
		else
		{
			throw new IllegalArgumentException("unknown type " + type);
		}

		return button;
	}

	/**
	 * Try to show a document in a web browser.
	 */
	public static void showDocument(URL url)
	{
		System.out.println("showDocument " + url);
		// The fallbacks run in order: the JNLP service, then DesktopHelper, then a per-OS command.
		// Each stage returns on success.
		try
		{
			// Throwable rather than Exception: outside Java Web Start the lookup fails, and the
			// javax.jnlp classes may be missing entirely.
			BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
			if( !bs.isOffline() )
				if( bs.isWebBrowserSupported() )
					if( bs.showDocument(url) )
						return;
		}
		catch( Throwable t )
		{
		}

		try
		{
			if( DesktopHelper.isBrowseSupported() )
				if( DesktopHelper.browse(url.toURI()) )
					return;
		}
		catch( Throwable t )
		{
		}
		try
		{
			String sos = System.getProperty("os.name");
			if( sos.startsWith("Windows") )
			{
				// open through a temporary internet shortcut file
				File f = TempFile.createTempFile("OpenInBrowser", ".url").getCanonicalFile();
				// Deleted only at JVM exit. exec does not wait, so rundll32 must still find the
				// file after this method returns.
				f.deleteOnExit();
				PrintWriter pw = new PrintWriter(new FileWriter(f));
				try
				{
					pw.println("[InternetShortcut]");
					pw.println("URL=" + url.toExternalForm());
				}
				finally
				{
					pw.close();
				}
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + f.getCanonicalPath());
				return;
			}
			else if( sos.startsWith("Mac OS") )
			{
				// Loaded by reflection so this class still links on platforms without the Apple
				// classes.
				Class<?> mrj = Class.forName("com.apple.mrj.MRJFileUtils");
				Method m = mrj.getDeclaredMethod("openURL", new Class[] { String.class });
				m.invoke(null, new Object[] { url.toExternalForm() });
				return;
			}
			else
			{ // assume Unix or Linux
				// The first BROWSERS entry that "which" finds wins, and each check blocks until
				// which exits.
				boolean found = false;
				int i = 0;
				String browser = null;
				// try each known browser to see if installed
				for( ; i < BROWSERS.length && !found; i++ )
					if( Runtime.getRuntime().exec(new String[] { "which", BROWSERS[i] }).waitFor() == 0 )
					{
						// found
						found = true;
						browser = BROWSERS[i];
					}

				if( !found )
					throw new Exception("Could not find web browser.");
				else
					Runtime.getRuntime().exec(new String[] { browser, url.toExternalForm() });
			}
		}
		catch( Exception e )
		{
			// Every failure is printed and none reaches the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Utility method creating an icon.
	 * 
	 * @param path1 the main icon path.
	 * @param path2 the secondary icon that is overlayed on the main icon.
	 */
	public static synchronized CompositeImageIcon getCompositeIcon(String path1, String path2)
	{
		// The key holds path2 first; any other lookup of these entries must build the pair in the
		// same order.
		StringPair key = new StringPair(path2, path1);

		CompositeImageIcon result = (CompositeImageIcon) ICONS.get(key);
		if( result == null )
		{
			result = new CompositeImageIcon(ToolkitHelper.getIcon(path1)).add(CompositeIcon.TOP_LEFT,
					ToolkitHelper.getIcon(path2));
			ICONS.put(key, result);
		}
		return result;
	}

	/**
	 * Utility method creating a disabled icon.
	 * 
	 * @param icon1 the icon to gray out.
	 */
	public static synchronized ImageIcon getDisabledIcon(ImageIcon icon1)
	{
		// Keyed by the icon instance, so each source icon is grayed once and the result is reused.
		ImageIcon result = (ImageIcon) ICONS.get(icon1);
		if( result == null )
		{
			result = new ImageIcon(GrayFilter.createDisabledImage(icon1.getImage()));
			ICONS.put(icon1, result);
		}
		return result;
	}

	/**
	 * Utility method creating a button with a composite icon.
	 */
	public static synchronized JButton getCompositeButton(String txt, String path1, String path2)
	{
		// Calls the synchronized helpers while already holding the class lock, which is reentrant.
		JButton result = new JButton(txt);
		CompositeImageIcon icon = getCompositeIcon(path1, path2);
		result.setIcon(icon);
		result.setDisabledIcon(getDisabledIcon(icon));
		return result;
	}

	/**
	 * Return the mini overlay path for icons narrower than 32 pixels, the large one otherwise.
	 */
	private static String getMiniIcon(String path, String mini, String larg)
	{
		ImageIcon icon1 = getIcon(path);
		if( icon1 == null )
			return null;

		String dec = null;
		// Example: a 16-pixel-wide icon gets mini and a 32-pixel one gets larg. If path fails to
		// load, ERROR's width decides.
		if( icon1.getIconWidth() < 32 )
			dec = mini;
		else
			dec = larg;

		return dec;
	}

	/**
	 * Utility method creating an icon overlayed with a green plus.
	 */
	public static CompositeImageIcon getNewIcon(String txt)
	{
		return getCompositeIcon(txt, getMiniIcon(txt, "images/mini/bullet_add.png", "images/16x16/add.png"));
	}

	/**
	 * Utility method creating an icon overlayed with a red minus.
	 */
	public static CompositeImageIcon getDeleteIcon(String txt)
	{
		return getCompositeIcon(txt, getMiniIcon(txt, "images/mini/bullet_delete.png", "images/16x16/delete.png"));
	}

	/**
	 * Utility method creating an icon overlayed with a pencil.
	 */
	public static CompositeImageIcon getEditIcon(String txt)
	{
		return getCompositeIcon(txt, getMiniIcon(txt, "images/mini/pencil.png", "images/16x16/pencil.png"));
	}

	/**
	 * Utility method creating an icon overlayed with a magnify glass.
	 */
	public static CompositeImageIcon getFindIcon(String txt)
	{
		return getCompositeIcon(txt, getMiniIcon(txt, "images/mini/magnify.png", "images/16x16/magnify.png"));
	}

	/**
	 * Utility method creating an icon overlayed with a scale indicator.
	 */
	public static CompositeImageIcon getScaleIcon(String txt)
	{
		return getCompositeIcon(txt, getMiniIcon(txt, "images/mini/transform_move.png", "images/16x16/transform_move.png"));
	}

	/**
	 * Utility method creating a button with an icon overlayed with a green plus.
	 */
	public static JButton getNewButton(String txt)
	{
		// The single argument is used as the icon path, and the button gets no text; the same
		// holds for the three overloads below.
		return getNewButton(null, txt);
	}

	/**
	 * Utility method creating a button with an icon overlayed with a red minus.
	 */
	public static JButton getDeleteButton(String txt)
	{
		return getDeleteButton(null, txt);
	}

	/**
	 * Utility method creating a button with an icon overlayed with a pencil.
	 */
	public static JButton getEditButton(String txt)
	{
		return getEditButton(null, txt);
	}

	/**
	 * Utility method creating a button with an icon overlayed with a magnify glass.
	 */
	public static JButton getFindButton(String txt)
	{
		return getFindButton(null, txt);
	}

	/**
	 * Utility method creating a button with an icon overlayed with a green plus.
	 */
	public static JButton getNewButton(String txt, String path)
	{
		return getCompositeButton(txt, path, getMiniIcon(path, "images/mini/bullet_add.png", "images/16x16/add.png"));
	}

	/**
	 * Utility method creating a button with an icon overlayed with a red minus.
	 */
	public static JButton getDeleteButton(String txt, String path)
	{
		return getCompositeButton(txt, path, getMiniIcon(path, "images/mini/bullet_delete.png", "images/16x16/delete.png"));
	}

	/**
	 * Utility method creating a button with an icon overlayed with a pencil.
	 */
	public static JButton getEditButton(String txt, String path)
	{
		return getCompositeButton(txt, path, getMiniIcon(path, "images/mini/pencil.png", "images/16x16/pencil.png"));
	}

	/**
	 * Utility method creating a button with an icon overlayed with a magnify glass.
	 */
	public static JButton getFindButton(String txt, String path)
	{
		return getCompositeButton(txt, path, getMiniIcon(path, "images/mini/magnify.png", "images/16x16/magnify.png"));
	}

	/**
	 * Utility method adding a listener to a window.
	 */
	public static void addWindowClosingListener(Window frame, final WindowClosingListener listener, int defaultCloseOperation)
	{
		// Other Window types have no default close operation and keep their own behaviour.
		if( frame instanceof JDialog )
			((JDialog) frame).setDefaultCloseOperation(defaultCloseOperation);
		else if( frame instanceof JFrame )
			((JFrame) frame).setDefaultCloseOperation(defaultCloseOperation);

		// Listeners run before the default close operation is applied, so with DO_NOTHING_ON_CLOSE
		// the listener decides whether the window closes.
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				listener.windowClosing(event);
			}
		});
	}

	/**
	 * Utility method adding a listener to an internal frame.
	 */
	public static void addWindowClosingListener(JInternalFrame frame, final WindowClosingListener listener, int defaultCloseOperation)
	{
		frame.setDefaultCloseOperation(defaultCloseOperation);
		frame.addInternalFrameListener(new InternalFrameAdapter()
		{
			@Override
			public void internalFrameClosing(InternalFrameEvent event)
			{
				listener.windowClosing(event);
			}
		});
	}

	/**
	 * Ensure image is loaded before returning from a method.
	 * 
	 * @param image the image to load.
	 */
	public static synchronized Image loadImage(Image image)
	{
		// Each call gets a fresh id, and the method lock keeps trackerId and the shared tracker
		// consistent.
		final int id = trackerId++;
		TRACKER.addImage(image, id);

		try
		{
			// 0 means wait with no timeout. An interrupt ends the wait early, and the image may be
			// returned before it has loaded.
			TRACKER.waitForID(id, 0);
		}
		catch( InterruptedException e )
		{
		}

		// Removing the image keeps the shared tracker from holding every image ever loaded.
		TRACKER.removeImage(image, id);

		return image;
	}

	/**
	 * Generate a scaled icon.
	 */
	public static ImageIcon getScaledIcon(final ImageIcon icon, final int width, final int height)
	{
		final int srcWidth = icon.getIconWidth();
		final int srcHeight = icon.getIconHeight();
		// A matching size returns the same instance, not a copy.
		if( width == srcWidth && height == srcHeight )
			return icon;

		// width and height must be positive, or BufferedImage throws IllegalArgumentException.
		BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = dest.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// With a null observer, an image that is still loading is drawn only as far as it has
		// loaded.
		g2.drawImage(icon.getImage(), 0, 0, width, height, null);
		g2.dispose();

		return new ImageIcon(dest);
	}

	/**
	 * Return the file icon for the given filename.
	 */
	public static Icon getFileSystemIcon(final String filename)
	{
		// "Report.PDF" gives ".pdf", "readme" gives ".readme", and ".bashrc" (dot at 0) stays
		// ".bashrc".
		String ext = filename.toLowerCase();
		int pos = ext.lastIndexOf('.');
		if( pos < 0 )
			ext = "." + ext;
		else if( pos > 0 )
			ext = ext.substring(pos);

		// Lock order is iconCache first, then the class lock that getIcon takes in the fallback.
		synchronized( iconCache )
		{
			Icon icon = iconCache.get(ext);
			if( icon == null )
			{
				try
				{
					// The temp file gives getSystemIcon an existing file with the wanted
					// extension, and it is deleted straight after.
					File file = File.createTempFile("icon", ext);
					try
					{
						icon = FileSystemView.getFileSystemView().getSystemIcon(file);
					}
					finally
					{
						file.delete();
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
					icon = ToolkitHelper.getIcon("images/16x16/bug.png");
				}

				// The fallback icon is cached too, so a failing extension is not retried.
				iconCache.put(ext, icon);
			}

			return icon;
		}
	}

}
