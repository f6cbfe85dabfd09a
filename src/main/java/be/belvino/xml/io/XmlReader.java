/*
 * Streams the text of a JDOM Document, Element or Text as characters. It walks the tree
 * depth-first with an explicit stack and gives each Text node's string to BlockReader as one
 * block. Any other content type is popped and skipped.
 */
package be.belvino.xml.io;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

public final class XmlReader extends BlockReader
{
	private Stack<Object> stack;
	private volatile boolean closed;

	/**
	 * A null node throws IllegalArgumentException, so the stack always starts with one node.
	 */
	public XmlReader(Object node)
	{
		stack = new Stack<Object>();
		if (node == null)
		{
			throw new IllegalArgumentException("null node");
		}
		stack.push(node);
	}

	public void close()
	{
		closed = true;
	}

	protected String next() throws IOException
	{
		while (true)
		{
			// closed is volatile, so close() called from another thread takes effect at the next
			// block fetch and makes it throw IOException.
			if (closed)
			{
				throw new IOException("reader closed");
			}
			if (stack.isEmpty())
			{
				return null;
			}
			Object node = stack.pop();
			if (node != null)
			{
				if (node instanceof Element)
				{
					// push children in reverse so they are popped in document order
					List list = ((Element) node).getContent();
					for (int i = list.size() - 1; i >= 0; i--)
					{
						stack.push(list.get(i));
					}
				}
				else if (node instanceof Text)
				{
					return ((Text) node).getText();
				}
				else if (node instanceof Document)
				{
					// A Document is replaced by its root element, so only element content is
					// walked.
					stack.push(((Document) node).getRootElement());
				}
			}
		}
	}
}
