/*
 * A block that holds a raw XML div of embed type as one opaque position in the text. Layout gives
 * it extent 1 and the height of an icon; painting draws the icon and, when present, the title on a
 * grey label. Saving writes a copy of the element. edit opens a dialog where the XML source can be
 * edited with highlighting and the title changed; accepting it checks the root and replaces the
 * element. The dialog's Delete button removes the block from the editor's main content.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

final class EmbedCode extends AbstractEmbed {

	/**
	 * Template used by the editor-only constructor: a div typed embed in the ATOMS namespace, with
	 * xml:space set to preserve.
	 */
	private final static Element EMPTY = new Element("div").
			setAttribute("type", "embed", ATomsNamespaceHelper.NAMESPACE).
			setAttribute("space", "preserve", Namespace.XML_NAMESPACE);

	private final static Icon icon = ToolkitHelper.getIcon("images/16x16/box_closed.png");

	EmbedCode(Editor editor, Element element) {
		super(editor, element);
	}
	
	EmbedCode(Editor editor) {
		this(editor, EMPTY);
	}
	
	@Override
	boolean delete(int pos1, int pos2) {
		// Reports true only when the deleted range covers the block's single position, that is
		// pos1 <= start < pos2.
		return pos1 <= start && pos2 > start;
	}

	@Override
	Element save(Element parent, int pos1, int pos2) {
		// Overlap test; for example with start 10 and extent 1, any range where pos1 < 11 and pos2
		// > 10 saves the element.
		if (pos1 < start+extent && pos2 > start) {
			// A clone is appended, so the saved tree does not share the node held by this block.
			Element node = (Element) element.clone();
			parent.addContent(node);
			return node;
		}
		return null;
	}

	@Override
	boolean calc(int x, int y, int w, int pos) {
		super.calc(x, y, w, pos);
		// Takes the full width but only the icon's height, whatever the element contains.
		bounds.setBounds(x, y, w, icon.getIconHeight());
		start = pos;
		extent = 1;
		return true;
	}

	@Override
	boolean paint(Graphics2D g, Rectangle rect, int pos1, int pos2) {
		// The flag is true when the painted range covers the whole block; a null result means
		// there is nothing to paint.
		rect = super.paintBorder(g, rect, pos1 <= start && pos2 >= start+extent);
		if (rect == null) return false;
		g.setClip(rect);
		icon.paintIcon(editor, g, bounds.x, bounds.y);
		String s = element.getAttributeValue("title");
		if (s != null) {
			g.setFont(Params.FONT_MINI);
			FontMetrics metrics = g.getFontMetrics();
			// The label box is 8 wider than the text; drawn at +12 against the box at +8, the text
			// gets 4 of padding on each side.
			int w = metrics.stringWidth(s)+8;
			g.setColor(Color.gray);
			g.fillRect(bounds.x + icon.getIconWidth()+8, bounds.y, w, bounds.height);
			g.setColor(Color.white);
			g.drawString(s, bounds.x + icon.getIconWidth()+12, bounds.y + metrics.getHeight());
			// Restores the block's own colour and font for the painting that follows.
			g.setColor(graphic.foreground);
			g.setFont(graphic.font);
		}
		return true;
	}

	@Override
	void edit() {
		// If the first enclosing window is neither a Frame nor a Dialog, no editor opens.
		Window window = Utils.getFirstFrameOrDialog(editor);
		if (window instanceof Frame) {
			new Config((Frame) window, editor.params);
		} else if (window instanceof Dialog) {
			new Config((Dialog) window, editor.params);
		}
	}

	private final class Config extends SimpleDialog {

		private HighlightTextPane textpane;

		private XmlHighlighter highlighter; 

		private JTextField tfTitle;

		private JButton bDelete;

		protected Config(Frame owner, Params params) {
			super(owner, params, true);
			init();
		}

		protected Config(Dialog owner, Params params) {
			super(owner, params, true);
			init();
		}

		private void init() {

			setTitle(I18n.AToms.tr("Code HTML"));

			highlighter = new XmlHighlighter(true);
			highlighter.setTagToLowerCase();
			textpane = new HighlightTextPane(highlighter);
			textpane.setEditable(true);
			try {
				// The pane edits a copy, so element changes only when close accepts the result.
				highlighter.setDocument(new Document((Element)element.clone()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			JPanel p = new JPanel(new BorderLayout());
			p.add(new JLabel(I18n.AToms.tr("Titre") + ": "), BorderLayout.WEST);
			p.add(tfTitle = new JTextField(element.getAttributeValue("title")), BorderLayout.CENTER);
			
			panelMain.add(p, BorderLayout.NORTH);
			panelMain.add(new JScrollPane(textpane), BorderLayout.CENTER);
			panelButtons.add(bDelete = ToolkitHelper.createButton("DELETE"));
			bDelete.addActionListener(this);
			Utils.setFont(panelButtons, AbstractModule.MICRO_FONT);

			open();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == bDelete) {
				// Removes the block's range from the main content, moves the caret to where it
				// stood, and closes the dialog.
				editor.main.delete(start, start+extent);
				editor.moveTo(start);
				dispose();
			} else {
				super.actionPerformed(e);
			}
		}

		@Override
		protected String close(boolean ok) throws Exception {
			// Returns null when cancelled or accepted, the validation message for a wrong root,
			// and an empty string after a parse error.
			if (!ok) return null;
			Document doc = null;
			try {
				doc = highlighter.getDocument(false);
			} catch (Exception e) {
				String str = highlighter.getErrors();
				if (str == null) str = I18n.AToms.tr("document non valide");
				if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Il y a des erreurs de format XML dans le document.\n\n{0}\n\nVoulez-vous essayer de les corriger ?", new Object[] { str }), I18n.AToms.tr("XML non valide"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// If the user agrees, the pane is reloaded from getDocument(true).
					highlighter.setDocument(highlighter.getDocument(true));
				}
				return "";
			}
			Element root = (Element) doc.getRootElement().clone();
			// The root must be a div whose type, in the ATOMS namespace, is embed.
			if (!root.getName().equals("div") || !"embed".equals(root.getAttributeValue("type", ATomsNamespaceHelper.NAMESPACE))) return I18n.AToms.tr("document non valide");
			// A blank title removes the attribute rather than storing an empty one.
			String title = StringHelper.getStringTrimOrNull(tfTitle.getText());
			if (title != null) {
				root.setAttribute("title", title);
			} else {
				root.removeAttribute("title");
			}
			element = root;
			return null;
		}
	}

	/**
	 * The tooltip is the title, or null when there is none.
	 */
	public String getToolTipText() {
		return element.getAttributeValue("title");
	}
}
