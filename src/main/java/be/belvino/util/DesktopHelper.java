/*
 * Calls java.awt.Desktop actions through reflection, so the class has no compile-time link to
 * Desktop. The static block looks up the desktop instance and, for each supported action among
 * OPEN, EDIT, PRINT, MAIL and BROWSE, stores the matching method in commands. Every later call
 * reads only that map and the desktop object. Each action method returns true once the call is
 * made and false when the action is unavailable or the call throws, printing the exception instead
 * of propagating it.
 */
package be.belvino.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;

public final class DesktopHelper
{
	private DesktopHelper() {}
	
	/**
	 * Stays null when Desktop can't be loaded or isn't supported, and commands then stays empty.
	 */
	private static Object desktop;
	private static final HashMap<String, Method> commands = new HashMap<String, Method>();
	
	static
	{
		try
		{
			Class classDesktop = Class.forName("java.awt.Desktop");
			Method mSupported = classDesktop.getMethod("isDesktopSupported", (Class[])null);
			if ((Boolean)mSupported.invoke(null, (Object[])null))
			{
				desktop = classDesktop.getMethod("getDesktop", (Class[])null).invoke(null, (Object[])null);
				Class classActions = Class.forName("java.awt.Desktop$Action");
				mSupported = classDesktop.getMethod("isSupported", classActions);
				for (Object action:classActions.getEnumConstants())
				{
					String key = action.toString();
					if ((Boolean)mSupported.invoke(desktop, action))
					{
						// Action names map to lowercase method names, e.g. OPEN to open(File) and
						// BROWSE to browse(URI); any other action is left out.
						if (key.equals("OPEN") || key.equals("EDIT") || key.equals("PRINT"))
							commands.put(key, classDesktop.getMethod(key.toLowerCase(), File.class));
						else if (key.equals("MAIL") || key.equals("BROWSE"))
							commands.put(key, classDesktop.getMethod(key.toLowerCase(), URI.class));
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static boolean isDesktopSupported(){ return (desktop != null); }
	public static boolean isOpenSupported(){ return commands.containsKey("OPEN"); }
	public static boolean isEditSupported(){ return commands.containsKey("EDIT"); }
	public static boolean isPrintSupported(){ return commands.containsKey("PRINT"); }
	public static boolean isMailSupported(){ return commands.containsKey("MAIL"); }
	public static boolean isBrowseSupported(){ return commands.containsKey("BROWSE"); }
	
	public static boolean open(java.io.File file)
	{
		try
		{
			Method method = commands.get("OPEN");
			if (method != null)
			{
				// Canonical paths are passed, so relative files are resolved against the current
				// directory before the system handler sees them.
				method.invoke(desktop, file.getCanonicalFile());
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean edit(java.io.File file)
	{
		try
		{
			// On Windows the file is handed to the shell through rundll32, and true is returned as
			// soon as the process starts. On other systems, or if launching fails, the Desktop
			// EDIT action is tried.
			if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
			{
				Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \""+file.getCanonicalPath()+"\"");
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			Method method = commands.get("EDIT");
			if (method != null)
			{
				method.invoke(desktop, file.getCanonicalFile());
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean print(java.io.File file)
	{
		try
		{
			Method method = commands.get("PRINT");
			if (method != null)
			{
				method.invoke(desktop, file.getCanonicalFile());
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean mail(java.net.URI uri)
	{
		try
		{
			Method method = commands.get("MAIL");
			if (method != null)
			{
				method.invoke(desktop, uri);
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static boolean browse(java.net.URI uri)
	{
		try
		{
			Method method = commands.get("BROWSE");
			if (method != null)
			{
				method.invoke(desktop, uri);
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
