/*
 * Runs a RunnableClient on its own thread alongside a transfer dialog, and decodes the server
 * response for each request issued from that thread. create builds the context and its dialog on
 * the Swing event thread, and run stores any Exception from the work in exception instead of
 * letting it escape. execute sends a request directly through execute_ when the caller is already
 * a WorkContext for the same client. Otherwise it wraps the call in a RunnableClient for
 * client.multipleSend. execute_ sends the request, then reads a class-name header followed by a
 * payload encoded for that type.
 */
package be.belvino.remote;

import be.belvino.util.StringHelper;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.NoCloseInputStream;
import be.belvino.util.io.TempFile;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

final class WorkContext extends Thread
{
	final Client client;
	final RunnableClient work;
	/**
	 * Starts true and is cleared only after request.send() returns in execute_; volatile so that
	 * other threads polling it see each change.
	 */
	volatile boolean sending = true;
	private final DialogTransfert dialog;
	final boolean hide;
	/**
	 * Set by run when work.runClient throws an Exception and left null on success, so whoever
	 * waits on this thread has to check it afterwards.
	 */
	Exception exception;
	
	private WorkContext(Client client, String title, RunnableClient work, boolean hide)
	{
		super();
		this.client = client;
		this.work = work;
		dialog = new DialogTransfert(this);
		this.hide = hide;
		// The title is applied only to a visible dialog; a null title keeps the dialog's default.
		if (title != null && !hide)
			dialog.setTitle(title);
	}

	public final DialogTransfert getDialog(boolean show)
	{
		// With show true, open() runs on the event thread and this call blocks until it returns; a
		// failure is only printed and the dialog is still returned.
		if (show)
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						dialog.open();
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return dialog;
	}

	public void run()
	{
		try
		{
			work.runClient();
		} catch (Exception e)
		{
			exception = e;
		}
	}

	static WorkContext create(final Client client, final RunnableClient r, final String title, final boolean hide) throws InterruptedException, InvocationTargetException
	{
		// A one-element array lets the anonymous Runnable hand back the new context, since
		// captured locals must be final.
		final WorkContext[] context = new WorkContext[1];
		// Built directly when already on the event thread, because invokeAndWait cannot be called
		// from that thread.
		if (SwingUtilities.isEventDispatchThread()) context[0] = new WorkContext(client, title, r, hide);
		else SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				context[0] = new WorkContext(client, title, r, hide);
			}
		});
		return context[0];
	}

	void end()
	{
		dialog.dispose();
	}

	/**
	 * Does nothing unless the caller is a WorkContext thread, so ordinary threads can call it
	 * freely.
	 */
	static void setTitle(String title) throws InterruptedException
	{
		if (title == null)
			return;
		Thread thread = Thread.currentThread();
		if (thread instanceof WorkContext)
		{
			final WorkContext wc = (WorkContext)thread;
			// A pending interrupt turns a title update into a cancellation point; isInterrupted
			// leaves the flag set.
			if (wc.isInterrupted())
				throw new java.lang.InterruptedException();
			// invokeLater does not wait, so the title may change after this method returns.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					wc.dialog.setTitle(title);
				}
			});
		}
	}
	
	static Object execute(final Client client, final AbstractRequest req, final String title, final boolean hide) throws Exception
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof WorkContext)
		{
			WorkContext context = (WorkContext)thread;
			// A WorkContext belonging to another client falls through and starts a separate
			// multipleSend.
			if (context.client == client)
			{
				if (title != null)
					System.out.println(client.login + " : " + title);
				return context.execute_(req);
			}
		}
		// Holder filled by the nested execute call; stays null if nothing was stored.
		final Object response[] = new Object[1];
		client.multipleSend(title, new RunnableClient()
		{
			public void runClient() throws Exception
			{
				response[0] = execute(client, req, title, hide);
			}
		}, hide);
		return response[0];
	}

	private Object execute_(AbstractRequest request) throws Exception
	{
		sending = true;
		DataInputStream stream = request.send();
		sending = false;
		
		// GET responses are copied whole into a temp file, which the caller receives; the file is
		// deleted only if the copy fails.
		if (request.isGet()) // GET ?
		{
			File file = TempFile.createTempFile("simple", ".tmp");
			try
			{
				FileHelper.copy(stream,file);
				return file;
			}
			catch (Exception e)
			{
				file.delete();
				throw e;
			}
		}
		else
		{
			// A missing or non-numeric "n" gives -1 and skips the streaming check; the check
			// applies only when the first argument class is recorded as "null".
			int n = StringHelper.parseInt(request.get("n"), -1); // regarde si un InputStream est attendu
			if (n > 0 && request.get("c1").equals("null")) // si oui
			{
				String method = request.get("method");
				for (Method m : client.streamingMethods)
				{
					if (m.getName().equals(method))
					{
						Class paramTypes[] = m.getParameterTypes();
						if (paramTypes.length == n)
						{
							int i;
							// The loop breaks at the first argument whose recorded class does not
							// fit the parameter, so i reaches n only when every argument matched.
							for (i = 0;i < n;i++)
							{
								String arg = request.get("c" + (i+1));
								if (!arg.equals("null") && !client.isAssignableFrom(paramTypes[i],Class.forName(arg)))
									break;
							}
							if (i >= n && m.getReturnType() == InputStream.class)
							{
								// Matched a streaming method returning InputStream, so the body is
								// handed back unread, wrapped in FilterErrorStream, after
								// setKeepInput.
								request.setKeepInput();
								return new FilterErrorStream(stream); // InputStream filtré
							}
						}
					}
				}
			}
			
			// Header rules: "null" yields null, an empty name is an error, and "<error>" is
			// followed by the message. Names over 256 characters are rejected, showing only their
			// first 32.
			String className = stream.readUTF();
			if (className.equals("null"))
				return null;
			if (className.length() == 0)
				throw new Exception("no class");
			if (className.equals("<error>"))
				throw new Exception(stream.readUTF());
			if (className.length() > 256)
				throw new ClassNotFoundException(className.substring(0,32) + "...");
			Class clazz = Class.forName(className);
			if (clazz == String.class)
			{
				// Strings come as an int length followed by that many two-byte chars, which avoids
				// the 65535-byte limit of readUTF.
				int len = stream.readInt();
				char buffer[] = new char[len];
				for (int i = 0;i < len;i++)
				{
					buffer[i] = stream.readChar();
				}
				return new String(buffer);
			}
			else if (clazz == Integer.class)
			{
				return new Integer(stream.readInt());
			}
			else if (clazz == Boolean.class)
			{
				return new Boolean(stream.readBoolean());
			}
			else if (clazz == Long.class)
			{
				return new Long(stream.readLong());
			}
			else if (clazz == Short.class)
			{
				return new Short(stream.readShort());
			}
			else if (clazz == Character.class)
			{
				return new Character(stream.readChar());
			}
			else if (clazz == Byte.class)
			{
				return new Byte(stream.readByte());
			}
			else if (clazz == Double.class)
			{
				return new Double(stream.readDouble());
			}
			else if (clazz == Float.class)
			{
				return new Float(stream.readFloat());
			}
			else if (clazz == Document.class)
			{
				// XML documents arrive gzip-compressed and are parsed straight from the stream.
				return new SAXBuilder().build(new NoCloseInputStream(new GZIPInputStream(stream)));
			}
			else if (clazz == Properties.class)
			{
				Properties ret = new Properties();
				try
				{
					ret.load(new GZIPInputStream(stream));
				} catch (Exception e)
				{
					throw e;
				}
				return ret;
			}
			else if (clazz == File.class)
			{
				// The int length is checked against the decompressed size. For example, 1000
				// expected and 990 written throws "1000 bytes expected, got 990", and ok stays
				// false so the temp file is deleted.
				int length = stream.readInt();
				File file = TempFile.createTempFile("download", ".tmp");
				boolean ok = false;
				try
				{
					FileHelper.copy(new GZIPInputStream(stream),file);
					if (file.length() != length)
						throw new java.io.EOFException(length + " bytes expected, got " + file.length());
					ok = true;
				} finally
				{
					if (!ok)
						file.delete();
				}
				return file;
			}
			else if (clazz == BufferedImage.class)
			{
				// Images are read without gzip; ImageIO.read returns null when no reader
				// recognises the data.
				return ImageIO.read(stream);
			}
			else
			{
				try
				{
					// Any other loaded class is treated as a gzip-compressed Java-serialized
					// object.
					return new ObjectInputStream(new GZIPInputStream(stream)).readObject();
				} catch (Exception e)
				{
					throw e;
				}
			}
		}
	}
}
// WorkContext
