package be.belvino.xml.xsl.extension;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NodeList over a fixed array of nodes, as returned by the extension functions.
 */
public final class ArrayNodeList implements NodeList {

	private final Node[] nodes;

	public ArrayNodeList(Node[] nodes) {
		this.nodes = nodes;
	}

	public int getLength() {
		return nodes.length;
	}

	/**
	 * An index outside the array gives null, as NodeList requires.
	 */
	public Node item(int index) {
		if (index < 0 || index >= nodes.length)
			return null;
		return nodes[index];
	}
}
