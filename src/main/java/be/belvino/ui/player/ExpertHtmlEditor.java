/*
 * Wraps one content element in a panel that switches between a visual HtmlEditor and an XML source
 * pane (a HighlightTextPane driven by an XmlHighlighter), both shown in the same scroll pane. Only
 * one editor is live at a time; the other reference is null. changeEditor swaps them by saving the
 * active editor into a fresh "html" element and loading that element into the new one. loadXML
 * feeds a renamed copy of the caller's element to whichever editor is active, and saveXML writes
 * the active editor's content back into a target element. The radio buttons drive the switch
 * through actionPerformed.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A dual editor for both the HTML representation of the content, and its
 * XML source.
 * 
 */
public class ExpertHtmlEditor extends JPanel implements XMLContent,ActionListener,SwingItem.LargeText {
	/**
	 * Selects the visual editor; it shares a ButtonGroup with rSource, so exactly one of the two
	 * is selected.
	 */
	private final JRadioButton rHtml;

	private final JRadioButton rSource;

	/**
	 * Kept here so it can be applied to an HtmlEditor that changeEditor creates later, when
	 * switching back from source mode.
	 */
	private boolean htmlForms;

	/**
	 * Kept so it can be applied to whichever editor changeEditor creates later; it also enables or
	 * disables the mode buttons.
	 */
	private boolean editable;

	/**
	 * Should contain <tt>htmlEditor</tt> or <tt>sourceEditor</tt> if
	 * relevant.
	 */
	private JScrollPane mainScroll;

	/**
	 * Should be set if <tt>rHtml.isSelected()</tt>.
	 */
	private HtmlEditor htmlEditor;

	/**
	 * Handed to the HTML editor; its parameters are also used to report
	 * errors.
	 */
	private Toolbar toolbar;

	/**
	 * Should be set if <tt>rSource.isSelected()</tt>.
	 */
	private HighlightTextPane sourceEditor;

	/**
	 * Should be set if <tt>rSource.isSelected()</tt>.
	 */
	private XmlHighlighter highlighter;

	/**
	 * As a reference for the layouter, we define a size that can be used consistently.
	 */
	private final Dimension defaultSize = new Dimension(320,160);

	/** Creates a new instance of ExpertHtmlEditor */
	public ExpertHtmlEditor() {
		super(new GridBagLayout());

		final ButtonGroup g = new ButtonGroup();
		// The buttons sit in row 1, columns 1 and 2; the scroll pane below spans both columns in
		// row 2, with fill BOTH and weight 1 so it takes all spare space.
		add(rHtml = new JRadioButton("Editeur"), new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.EAST,0,new Insets(0,0,0,0),0,0));
		add(rSource = new JRadioButton("Source"), new GridBagConstraints(2,1,1,1,1,0,GridBagConstraints.WEST,0,new Insets(0,0,0,0),0,0));
		g.add(rHtml);g.add(rSource);
		// Starts in HTML mode to match the HtmlEditor created next; sourceEditor and highlighter
		// stay null until the user switches.
		rHtml.setSelected(true);
		
		// Created without a toolbar; set(Toolbar) hands one over later.
		htmlEditor = new HtmlEditor();
		mainScroll = new JScrollPane(htmlEditor,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainScroll.addMouseWheelListener(TransferScrollEvent.get());
		add(mainScroll, new GridBagConstraints(1,2,2,1,1,1,GridBagConstraints.CENTER,1,new Insets(0,0,0,0),0,0));
		
		rHtml.addActionListener(this);
		rSource.addActionListener(this);
		
		setPreferredSize(defaultSize);
	}

	public boolean isHtmlForms() {
		return htmlForms;
	}

	public void setHtmlForms(final boolean htmlForms) {
		this.htmlForms = htmlForms;
		// In source mode htmlEditor is null, so the flag is only stored here and applied when
		// changeEditor rebuilds the HTML editor.
		if (htmlEditor!=null) htmlEditor.setHtmlForms(this.htmlForms);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(final boolean editable) {
		this.editable = editable;
		// When not editable the mode cannot be switched, because both buttons are disabled.
		rHtml.setEnabled(this.editable);
		rSource.setEnabled(this.editable);
		if (htmlEditor!=null) htmlEditor.setEditable(this.editable);
		if (sourceEditor!=null) sourceEditor.setEditable(this.editable);
	}

	public int getPreferredHeight() {
		return defaultSize.height;
	}

	public void setPreferredHeight(final int h) {
		// This changes only the stored Dimension; no layout is triggered here.
		defaultSize.height = h;
	}
	
	/**
	 * Sets the toolbar used by the HTML editor.
	 */
	public void set(Toolbar toolbar) {
		this.toolbar = toolbar;
		// The toolbar is also passed to HTML editors that changeEditor creates later, and its
		// params are used to report errors in source mode.
		if (htmlEditor!=null) htmlEditor.setToolbar(toolbar);
	}

	/**
	 * Copies the top-most element to a new element,
	 * changes the name to <tt>html</tt>,
	 * removes <tt>xml:lang</tt>,
	 * removes <tt>a:valid</tt>,
	 * loads the contents in the editor (depending on what is active),
	 * checks whether the contents was altered in respect to the new element,
	 * if so, the "Source" mode is forced.
	 */
	public void loadXML(final Element source) {
		// The work is done on a clone, so the caller's element keeps its name and its xml:lang and
		// a:valid attributes.
		final Element e = (Element) source.clone();
		e.setName("html");e.removeAttribute("lang",Namespace.XML_NAMESPACE);e.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
		if (htmlEditor!=null) {
			loadXML(htmlEditor,e);
			// An element with no content cannot lose anything in the HTML editor, so the
			// round-trip check is skipped.
			if (!e.getContent().isEmpty()) {
				final Element html = new Element("html");
				// The editor's view of the content is saved back into a new element. If
				// JDomHelper.hasMore reports that the loaded copy holds more, the panel switches
				// to source mode so the extra markup is not silently dropped.
				saveXML(htmlEditor,html);
				if (JDomHelper.hasMore(e,html)) changeEditor(false);
			}
		}
		// After a forced switch sourceEditor is set. The full copy is then loaded into the
		// highlighter, replacing the round-tripped content that changeEditor(false) put there.
		if (sourceEditor!=null) loadXML(highlighter,e);
	}

	private void loadXML(final HtmlEditor editor, final Element e) {
		editor.load(e);
	}

	private void loadXML(final XmlHighlighter editor, final Element e) {
		try {
			// The element is wrapped in a new Document. Any failure is shown through
			// toolbar.params, so a toolbar must have been set first.
			editor.setDocument(new Document(e));
		} catch (Exception ex) {
			toolbar.params.showErrorMessage(this, ex);
		}
	}

	public void saveXML(final Element target) {
		saveXML(target,true);
	}

	/**
	 * In pedantic mode an error from the source pane is shown in a dialog and an HTML-editor error
	 * propagates. Otherwise every exception is only printed to stderr.
	 */
	public void saveXML(final Element target, final boolean pedantic) {
		if (pedantic) {
			if (htmlEditor!=null) saveXML(htmlEditor,target);
			else if (sourceEditor!=null) saveXML(highlighter,target,true);
		} else try {
			if (htmlEditor!=null) saveXML(htmlEditor,target);
			else if (sourceEditor!=null) saveXML(highlighter,target,false);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	private void saveXML(final HtmlEditor editor, final Element target) {
		final Element e = editor.save();
		// Only the content is replaced; the target's own attributes stay as they are.
		target.getContent().clear();
		JDomHelper.moveContent(e,target,true);
	}

	private void saveXML(final XmlHighlighter editor, final Element target, final boolean pedantic) {
		// The target's xml:space is removed and a:type="html" is set only on the source path; an
		// error after this point leaves the attribute removed.
		target.removeAttribute("space", Namespace.XML_NAMESPACE);
		try {
			// The root is cloned so that moving its content into the target leaves the
			// highlighter's document intact.
			final Element e = (Element) editor.getDocument().getRootElement().clone();
			JDomHelper.clean(e);
			target.getContent().clear();
			JDomHelper.moveContent(e,target,true);
			target.setAttribute("type", "html", ATomsNamespaceHelper.NAMESPACE);
		} catch (Exception ex) {
			if (pedantic) toolbar.params.showErrorMessage(this, ex);
			else System.err.println(ex);
		}
	}

	private void changeEditor(final boolean html) {
		if (html) {
			if (htmlEditor==null) {
				// The old source pane is held so it can be restored if the user cancels.
				final HighlightTextPane t = sourceEditor;
				sourceEditor = null;
				htmlEditor = new HtmlEditor(toolbar);
				htmlEditor.setHtmlForms(htmlForms);
				htmlEditor.setEditable(editable);

				final Element source = new Element("html");
				// This is a pedantic save, so a source that does not parse is reported in a
				// dialog.
				saveXML(highlighter,source,true);
				loadXML(htmlEditor,source);

				// Check for loss of contents
				final Element check = new Element("html");
				saveXML(htmlEditor,check);
				// If the HTML editor would drop content, the user is asked to confirm. On cancel
				// the source pane comes back, and highlighter is still valid because it has not
				// been cleared yet.
				if (JDomHelper.hasMore(source,check)) {
					if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Attention, le chargement dans l'éditeur HTML aura pour conséquence de perdre du contenu édité en mode expert, voulez-vous continuer?"), I18n.AToms.tr("Perte de contenu possible"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.OK_OPTION) {
						// Continue
					} else {
						sourceEditor = t;
						htmlEditor = null;
						rSource.setSelected(true);
					}
				}
				// Show to have an idea
				if (htmlEditor!=null) {
					// The highlighter is dropped only once the HTML editor is kept.
					highlighter = null;
					mainScroll.setViewportView(htmlEditor);
					rHtml.setSelected(true);
				} else rSource.setSelected(true);
				revalidate();
			}
		} else {
			if (sourceEditor==null) {
				highlighter = new XmlHighlighter();
				sourceEditor = new HighlightTextPane(highlighter);
				sourceEditor.setEditable(editable);
				final Element source = new Element("html");
				// Content moves from the visual editor into the new source pane through a
				// temporary "html" element.
				saveXML(htmlEditor, source);
				loadXML(highlighter, source);
				htmlEditor = null;
				mainScroll.setViewportView(sourceEditor);
				rSource.setSelected(true);
				revalidate();
			}
		}
	}

	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() instanceof JRadioButton) {
			// Both buttons call changeEditor with the current selection; changeEditor does nothing
			// when the requested editor is already active.
			changeEditor(rHtml.isSelected());
		}
	}

}
