/*
 * Builds a read-only tree of codes from an XML document for Swing tree views. Each element becomes
 * a node whose Code takes its id from the "code" attribute and its name from the element text, and
 * its "item" children become child nodes, recursively. The TreeNode methods expose this structure,
 * while fulltext and find walk it depth-first, parent before children.
 */
package be.belvino.ui.player;

import be.belvino.util.Code;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

/** An <code>TreeNode</code> implementation for a tree of codes. */
public final class CodeTreeNode implements TreeNode {

    /** EMPTY vector of children */
    private static final Vector<CodeTreeNode> EMPTY = new Vector<CodeTreeNode>(0);
    /** Parent node */
    private final CodeTreeNode parent;
    /** Children */
    private Vector<CodeTreeNode> children;
    /** My code */
    public final Code code;

    /** Create a root node from a JDOM <code>Document</code>. */
    public CodeTreeNode(Document root) {
        this(null, root.getRootElement());
    }

    /** Create a node from a JDOM <code>Element</code> and parent node. */
    private CodeTreeNode(CodeTreeNode parent, Element elem) {
        this.parent = parent;
        // The id may be null when the attribute is missing; such nodes never match fulltext.
        code = new Code(elem.getAttributeValue("code"), elem.getText());

        children = new Vector<CodeTreeNode>(8);
        List<Element> childsElems = elem.getChildren("item");
        for (Element childsElem : childsElems) {
            children.add(new CodeTreeNode(this, childsElem));
        }
        // Childless nodes share EMPTY; others are trimmed to their exact size.
        if (children.isEmpty()) {
            children = EMPTY;
        } else {
            children.trimToSize();
        }
    }

    /** Get my id. */
    public String getID() {
        return code.id;
    }

    /** Get my label. */
    public String toString() {
        return code.name;
    }

    /** TreeNode */
    public TreeNode getChildAt(int i) {
        return (TreeNode) children.get(i);
    }

    /** TreeNode */
    public int getChildCount() {
        return children.size();
    }

    /** TreeNode */
    public TreeNode getParent() {
        return parent;
    }

    /** TreeNode */
    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    /** TreeNode */
    public boolean getAllowsChildren() {
        // A node only allows children when it has some, so leaves cannot receive children.
        return getChildCount() > 0;
    }

    /** TreeNode */
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    /** TreeNode */
    public Enumeration<CodeTreeNode> children() {
        return children.elements();
    }

    /** Methode de recherche fulltext sur les codes. */
    public void fulltext(String label, ArrayList<? super Code> results, boolean left) {
        // A node qualifies only with an id and if it is a leaf or its id has at least 5
        // characters, e.g. a parent "12" is skipped but a parent "12345" is kept. With left, the
        // id must start with label; otherwise label must occur in the lowercased name, so
        // uppercase letters in label never match.
        if (code.id != null && (isLeaf() || code.id.length() >= 5)) {
            if (left) {
                if (code.id.startsWith(label)) {
                    results.add(code);
                }
            } else {
                if (code.name.toLowerCase().indexOf(label) >= 0) {
                    results.add(code);
                }
            }
        }

        int k = getChildCount();
        for (int i = 0; i < k; i++) {
            ((CodeTreeNode) getChildAt(i)).fulltext(label, results, left);
        }
    }

    /** Find id. */
    public TreePath find(TreePath path, String id) {
        // Extends the path from the root so a match returns the full path to it.
        if (path == null) {
            path = new TreePath(this);
        } else {
            path = path.pathByAddingChild(this);
        }

        // id must not be null; the first match in depth-first order is returned, or null when none
        // exists.
        if (id.equals(code.id)) {
            return path;
        } else {
            int k = getChildCount();
            for (int i = 0; i < k; i++) {
                TreePath candidate = ((CodeTreeNode) getChildAt(i)).find(path, id);
                if (candidate != null) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
