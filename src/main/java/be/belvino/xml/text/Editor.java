/*
 * A Swing editing surface for an XML-backed rich-text document. The document is a tree of blocks
 * rooted at `main`, with paragraphs made of spans and span items, and it is laid out and painted
 * on demand. The caret and selection are flat character offsets (`caretPos`, `caretMark`) into
 * that tree, and keyboard, mouse, clipboard and drag-and-drop input all turn into edits at those
 * offsets, followed by a `recalc`. The document is read and written as JDOM elements, which also
 * feed the undo history, the clipboard format and the spell-check round trip. Toolbar buttons end
 * in `button`, which regroups sibling blocks into lists, indents, outdents or heading styles.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.rtf.Parser;
import be.belvino.util.swing.AutoCompletion;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;
import be.belvino.xml.text.clipboard.XmlSelection;
import be.belvino.xml.text.form.custom.CustomItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Abstract panel that subclasses finish by supplying `getStylesCaps`. They may also override the
 * custom form-item and custom-link hooks, which by default offer nothing or reject the request.
 * The panel is its own key, mouse and mouse-motion listener. It is also the `ActionListener` for
 * `Timer` ticks, which drive caret blinking, symbol display and toolbar release.
 */
public abstract class Editor extends JPanel implements Scrollable, ActionListener, KeyListener, MouseListener, MouseMotionListener, PasteMediaHelper.PasteImage
{
	/**
	 * Spell-check suggestions keyed by the flagged word, filled by `spellcheck` and read by the
	 * dialog. A suggestion prefixed with ">" came from a `prop` carrying `delete="delete"`, and
	 * only such entries can be removed from the dictionary.
	 */
	private HashMap<String, String[]> propositions = new HashMap<String, String[]>();

	/**
	 * Milliseconds, compared against `lastVisible`. After losing focus, symbols stay shown this
	 * long. After leaving the screen, the toolbar stays registered this long.
	 */
	private static final long REMANENCE = 2000;

	private boolean editable;

	/**
	 * Offsets into `main`'s flat character range; -1 means no caret (`caretPos`) or no selection
	 * anchor (`caretMark`). A selection exists only when both are set and differ. Its range is
	 * always taken as min..max, so either end may be the larger.
	 */
	private int caretPos, caretMark;
	final Point caretPoint = new Point();
	/**
	 * Cached item under the caret. `findCaret` revalidates it, and it is set to null wherever the
	 * text around the caret is rebuilt.
	 */
	private SpanItem oldCaret;
	/**
	 * Blink phase flipped on each timer tick. The caret bar is painted only while it is true.
	 */
	private boolean toggle;

	Toolbar toolbar;
	Params	params;

	/**
	 * Root block of the document. `load` replaces it whenever parsing yields a `Simple`, so
	 * references to the old tree go stale after a load or undo.
	 */
	Simple main;
	/**
	 * True while the editor is editable and focused, or was focused within `REMANENCE`; updated
	 * only by timer ticks.
	 */
	boolean showSymbols;
	long lastVisible;
	/**
	 * Lets `paintComponent` try to attach a global toolbar on the first layout only.
	 */
	private boolean firstVisible = true;
	private JPopupMenu popup;

	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

	/**
	 * Span of an enclosing editor when this one is nested inside another document. It is used by
	 * `getTopEditor` and touched when this editor's preferred size changes.
	 */
	private Span parent;

	final UndoManager undo = new UndoManager(this);

	public static final int SCREEN_WIDTH, SCREEN_HEIGHT;
	/**
	 * Screen size read once when the class loads.
	 */
	static
	{
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		SCREEN_WIDTH = screenSize.width;
		SCREEN_HEIGHT = screenSize.height;
	}
	/**
	 * `maxLength` is a character limit that applies only when positive. `maximum` caps the height
	 * reported to a scroll pane viewport.
	 */
	protected int maxLength;
	protected int maximum = 32767;


	/**
	 * Turned off for the duration of `paste()` and restored afterwards.
	 */
	private boolean acceptUnknown = true;

	private String xmlFilter, xmlTop;
	private String catFilter, catRoot;

	/**
	 * Preferred size at construction. Its height also acts as the minimum layout height, since
	 * `recalc` and `paintComponent` never let `main.bounds.height` drop below it.
	 */
	private final Dimension defaultSize = new Dimension(320, 160);
	/**
	 * Scratch set refilled by each `recalc` with the components the block tree still embeds.
	 */
	private final Set<JComponent> components = new HashSet<JComponent>();

	private static final Map<String, String> TAGS_FULL_NAME;

	protected Editor(Toolbar toolbar)
	{
		this(toolbar, true);
	}

	/**
	 * Uses a null layout because embedded components are placed by the block tree. The document
	 * starts as a "body" `Simple` holding one empty "p" paragraph, so offset 0 always has a place.
	 * Focus traversal keys are disabled so that Tab reaches `keyPressed`, which moves between
	 * blocks.
	 */
	protected Editor(Toolbar toolbar, boolean editable)
	{
		super(null);
		lastVisible = System.currentTimeMillis();
		this.editable = editable;
		showSymbols = false;
		main = new Simple(this, (Block) null, "body");
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		setFocusTraversalKeysEnabled(false);
		setAutoscrolls(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		setPreferredSize(defaultSize);
		main.blocks.add(new Para(this, main, "p", null, ""));
		caretMark = 0;
		caretPos = 0;
		setToolbar(toolbar);
		setToolTipText("");
		setOpaque(true);

		// Enables dragging out of and dropping into the editor.
		setTransferHandler(new EditorTransferhandler());
	}

	/**
	 * Exports the current selection as an `XmlSelection`, copy only. Accepts drops of file lists,
	 * uri lists readable as a `Reader`, or images.
	 */
	private final class EditorTransferhandler extends TransferHandler
	{
		@Override
		public boolean canImport(JComponent c, DataFlavor[] p1)
		{
			// The first acceptable flavour is enough; the actual conversion is left to
			// `PasteMediaHelper`.
			for (int i = 0; i < p1.length; i++)
			{
				final DataFlavor df = p1[i];

				if (df.isFlavorJavaFileListType())
					return true;

				if (df.getMimeType().startsWith("text/uri-list") && df.isRepresentationClassReader())
					return true;

				if (Image.class.isAssignableFrom(df.getRepresentationClass()))
					return true;
			}

			return false;
		}

		@Override
		protected Transferable createTransferable(JComponent c)
		{
			return getXmlSelection();
		}

		@Override
		public int getSourceActions(JComponent c)
		{
			return COPY;
		}

		/**
		 * Read-only editors refuse. Otherwise the drop goes to PasteMediaHelper and is reported as
		 * imported unless it throws; exceptions are printed.
		 */
		@Override
		public boolean importData(JComponent c, Transferable t)
		{
			if (!isEditable())
				return false;

			try
			{
				// The helper does all its work in its constructor, and the editor is passed as the
				// `PasteImage` callback that receives the result.
				new PasteMediaHelper(params, c, t, false, Editor.this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}

			return true;
		}
	}

	public int getPreferredHeight()
	{
		return defaultSize.height;
	}

	public int getMaximumHeight()
	{
		return maximum;
	}

	/**
	 * Changes the layout floor used by `recalc` and `paintComponent` as well as the value
	 * `getPreferredHeight` returns.
	 */
	public void setPreferredHeight(int h)
	{
		defaultSize.height = h;
	}

	public void setMaximumHeight(int h)
	{
		this.maximum = h;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	/**
	 * Total number of caret positions in the document, the quantity compared with `maxLength`.
	 */
	public int getLength()
	{
		return main.extent;
	}

	public void setMaxLength(int l)
	{
		this.maxLength = l;
	}

	/**
	 * Collects into a fresh list sized for 32 items. Pass `false` to also get items that are not
	 * visible.
	 */
	java.util.List<Form.Item> findFormItems(boolean visible)
	{
		final ArrayList<Form.Item> aACCU = new ArrayList<Form.Item>(32);
		findFormItems(aACCU, visible);
		return aACCU;
	}

	public void findFormItems(java.util.List<Form.Item> aACCU, boolean visible_only)
	{
		main.findFormItems(aACCU, visible_only);
	}

	void setParent(Span parent)
	{
		this.parent = parent;
	}

	Span getSpan()
	{
		return parent;
	}

	public void setParent(Form.Item p)
	{
		setParent(p.span);
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	public Params getParams()
	{
		return params;
	}

	public abstract int getStylesCaps();

	/**
	 * Default hooks for custom form items and links: no extra types, nothing recognised, and
	 * creation or value lookup rejected with `IllegalArgumentException`.
	 */
	protected String[] getCustomFormItems()
	{
		return new String[0];
	}

	protected CustomItem createCustomFormItem(Form form, String customtype) throws IllegalArgumentException
	{
		throw new IllegalArgumentException("Cannot create custom item of type " + customtype);
	}

	protected boolean isCustomFormElement(Element e)
	{
		return false;
	}

	protected CustomItem loadCustomFormItem(Form form, Element e)
	{
		return null;
	}

	protected JComponent[] getCustomLinks()
	{
		return new JComponent[0];
	}

	protected boolean loadCustomLink(JComponent component, String value)
	{
		return false;
	}

	protected String getCustomLinkValue(JComponent component)
	{
		throw new IllegalArgumentException("Unsupported custom link component " + component);
	}

	protected boolean setCustomLinkValue(Element e, String v)
	{
		return false;
	}

	@Override
	public void setToolTipText(String s)
	{
		if (s == null)
			s = "";
		super.setToolTipText(s);
	}

	/**
	 * Uses the toolbar's default stylesheet when one is set, else the shared default.
	 */
	protected CSS getCSS()
	{
		if (toolbar != null && toolbar.defaultcss != null)
			return toolbar.defaultcss;

		return CSS.DEFAULT;
	}

	/**
	 * The first non-null `Params` is kept, and a different instance later throws, so an editor and
	 * its toolbar always share one `Params`. Passing null is ignored.
	 */
	public void setParams(Params params)
	{
		if (params == null)
			return;

		if (this.params == null)
			this.params = params;
		else if (this.params != params)
			throw new IllegalArgumentException("editor and toolbar must share params");
	}

	/**
	 * Unregisters from the previous toolbar and registers with the new one, using the current
	 * `editable` flag. Because the new toolbar's `params` pass through `setParams`, a toolbar with
	 * different params throws after `this.toolbar` has already changed. The context popup is built
	 * once, with the toolbar current at that moment as the listener of every item.
	 */
	public void setToolbar(Toolbar toolbar)
	{
		if (this.toolbar == toolbar)
			return;

		if (this.toolbar != null)
			this.toolbar.register(this, false);

		this.toolbar = toolbar;

		if (toolbar != null)
		{
			setParams(toolbar.params);

			// Resetting the timestamp keeps the next timer tick from releasing the toolbar
			// straight away.
			lastVisible = System.currentTimeMillis();
			toolbar.register(this, editable);

			if (popup == null)
			{
				popup = new JPopupMenu();

				JMenuItem m;

				popup.add(m = new JMenuItem(I18n.AToms.tr("Copier"), ToolkitHelper.getIcon("images/16x16/page_copy.png")));
				m.setName("clipboard");
				m.setActionCommand("copy");
				m.addActionListener(toolbar);
				m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));

				popup.add(m = new JMenuItem(I18n.AToms.tr("Couper"), ToolkitHelper.getIcon("images/16x16/cut.png")));
				m.setName("clipboard");
				m.setActionCommand("cut");
				m.addActionListener(toolbar);
				m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

				popup.add(m = new JMenuItem(I18n.AToms.tr("Coller"), ToolkitHelper.getIcon("images/16x16/page_paste.png")));
				m.setName("clipboard");
				m.setActionCommand("paste");
				m.addActionListener(toolbar);
				m.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));

				popup.add(m = new JMenuItem("<html><b>" + StringHelper.capitalize(I18n.AToms.tr("gras")) + "</b></html>", ToolkitHelper.getIcon("images/16x16/text_bold.png")));
				m.setName("style");
				m.setActionCommand("bold");
				m.addActionListener(toolbar);

				popup.add(m = new JMenuItem("<html><i>" + StringHelper.capitalize(I18n.AToms.tr("italique")) + "</i></html>", ToolkitHelper.getIcon("images/16x16/text_italic.png")));
				m.setName("style");
				m.setActionCommand("italic");
				m.addActionListener(toolbar);

				popup.add(m = new JMenuItem(StringHelper.capitalize(I18n.AToms.tr("Lien")), ToolkitHelper.getIcon("images/16x16/link.png")));
				m.setName("style");
				m.setActionCommand("link");
				m.addActionListener(toolbar);

				Utils.setFont(popup, AbstractModule.MINI_FONT);
			}
		}
	}

	/**
	 * Clears the selection anchor and the symbol display, then re-registers with the toolbar so it
	 * learns the new mode.
	 */
	public void setEditable(boolean value)
	{
		if (editable == value)
			return;
		editable = value;
		showSymbols = false;
		if (toolbar != null)
			toolbar.register(this, editable);
		caretMark = -1;
		repaint();
	}

	/**
	 * A missing toolbar or `params` makes the editor behave as read-only even when `editable` is
	 * true, for keys, mouse and paste.
	 */
	public boolean isEditable()
	{
		return editable && params != null && toolbar != null;
	}

	/**
	 * Lays `main` out at its current width. If a positive `maxLength` is exceeded, it repeatedly
	 * deletes everything from `maxLength` to the end, beeping each time, until the length fits or
	 * `delete` reports no change. For example, with `maxLength` 100 and length 104, it deletes
	 * 100..104, beeps and lays out again. Afterwards, child components the tree no longer reports
	 * are removed.
	 */
	public void recalc(boolean repaint)
	{
		undo.touch();

		main.calc(0, 0, main.bounds.width, 0);

		if (getMaxLength() > 0)
			while (getLength() > getMaxLength() && main.delete(getMaxLength(), getLength()))
			{
				overflow();
				main.calc(0, 0, main.bounds.width, 0);
			}

		main.bounds.height = Math.max(defaultSize.height, main.bounds.height);

		if (repaint)
			repaint();

		// When the tree embeds nothing, every child component goes. Otherwise children are walked
		// backwards so that removals don't shift the indices still to visit.
		components.clear();
		main.findComponents(components);
		if (components.isEmpty())
			removeAll();
		else
			for (int i = getComponentCount() - 1; i >= 0; i--)
			{
				final Component c = getComponent(i);
				if (!components.contains(c))
					remove(c);
			}
	}

	/**
	 * Places a bare caret with no selection and forces a full layout and repaint.
	 */
	void moveTo(int pos)
	{
		caretPos = pos;
		caretMark = -1;
		oldCaret = null;
		recalc(true);
	}

	/**
	 * Lays out first so that `b.start` and `b.extent` are current, then selects the whole block.
	 * For example, a block starting at 10 with extent 5 selects 10..14. A block no longer inside
	 * `main` leaves the caret as it was.
	 */
	void moveTo(Block b)
	{
		recalc(true);
		if (main.isParentOf(b))
		{
			caretMark = b.start;
			caretPos = caretMark + b.extent - 1;
		}
	}

	/**
	 * Clamps both ends into 0..extent-1, so `select(0, Integer.MAX_VALUE)` selects the whole
	 * document.
	 */
	void select(int mark, int pos)
	{
		if (mark < 0)
			mark = 0;
		else if (mark >= main.extent)
			mark = main.extent - 1;
		if (pos < 0)
			pos = 0;
		else if (pos >= main.extent)
			pos = main.extent - 1;
		caretPos = pos;
		caretMark = mark;
		repaint();
	}

	/**
	 * Returns null without a non-empty selection. `findCaret` runs first because it resets both
	 * offsets to -1 when the caret position no longer maps to an item.
	 */
	TextInfo getTextInfo()
	{
		if (findCaret() == null || caretPos == -1 || caretMark == -1 || caretMark == caretPos)
			return null;

		final int startPos = Math.min(caretMark, caretPos);
		final int endPos = Math.max(caretMark, caretPos);
		final TextInfo result = new TextInfo();
		main.getInfo(result, startPos, endPos);
		return result;
	}

	void changeStyle(int op, String style, String tag, String link, String alt)
	{
		if (findCaret() == null || caretPos == -1 || caretMark == -1 || caretMark == caretPos)
			return;

		final int startPos = Math.min(caretMark, caretPos);
		final int endPos = Math.max(caretMark, caretPos);
		main.changeStyle(op, startPos, endPos, style, tag, link, alt);
		recalc(true);
	}

	/**
	 * Describes the blocks the caret or selection touches. A previous result is returned unchanged
	 * when it reports no change, the selection still spans exactly its ancestor (as
	 * `moveTo(Block)` leaves it), and that ancestor is still in the document.
	 */
	BlockInfo getBlockInfo(BlockInfo previous)
	{
		if (findCaret() == null || caretPos == -1)
			return null;

		if (caretMark != -1 && previous != null)
			if (!previous.isChanged())
				if (caretMark == previous.ancestor.start && caretPos == previous.ancestor.start + previous.ancestor.extent - 1)
					if (main.isParentOf(previous.ancestor))
						return previous;

		// A one-character selection holding a picture describes that picture on its own.
		if (caretPos == caretMark + 1)
		{
			final Picture pict = main.findPictureAt(caretMark);
			if (pict != null)
				return new BlockInfo(pict, pict, pict.para);
		}

		final SpanItem spanitemStart = main.find(caretPos);
		if (spanitemStart == null || spanitemStart.span == null || spanitemStart.span.para == null)
			return null;

		final SpanItem spanitemEnd;
		if (caretMark == -1 || caretPos == caretMark)
			spanitemEnd = spanitemStart;
		else
			spanitemEnd = main.find(caretMark);
		if (spanitemEnd == null || spanitemEnd.span == null || spanitemEnd.span.para == null)
			return null;

		// Returns null if the two paragraphs share no common ancestor.
		Block ancestor = Block.commonAncestorOf(spanitemStart.span.para, spanitemEnd.span.para);
		if (ancestor == null)
			return null;

		// A selection that still matches the previous ancestor's full range keeps that wider
		// ancestor, which stops the result shrinking to an inner block on each call.
		if (caretMark != -1 && previous != null)
			if (caretMark == previous.ancestor.start && caretPos == previous.ancestor.start + previous.ancestor.extent - 1)
				if (previous.ancestor.isParentOf(ancestor))
					ancestor = previous.ancestor;

		return new BlockInfo(spanitemStart.span, spanitemEnd.span, ancestor);
	}


	@Override
	public void update(Graphics g)
	{
		// Clears the whole area with the background before painting.
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		paint(g);
	}

	/**
	 * Lays out again when the tree is dirty or the panel's width or preferred height no longer
	 * matches the layout. If the new size differs by more than 4 px in either direction, it
	 * publishes the new preferred size, revalidates every Swing ancestor, repaints the outermost
	 * one and returns without painting. The actual paint comes from that repaint. Width changes of
	 * 4 px or less are kept at the old width, so 320x160 becoming 322x400 is published as 320x400.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		final Dimension sizeBefore = getPreferredSize();
		final boolean dirty = main.dirty;

		if (dirty || main.bounds.width != getWidth() || main.bounds.height != sizeBefore.height)
		{
			// On the first layout, an editable editor that has params but no toolbar asks for the
			// window's shared toolbar. A failure there is only printed.
			if (firstVisible)
			{
				firstVisible = false;
				if (editable && params != null && toolbar == null)
				{
					final Window frame = Utils.getFirstFrameOrDialog(this);
					if (frame != null)
						try
						{
							setToolbar(Toolbar.getGlobal(frame, params));
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
				}
			}

			// Tells the undo history the document changed before layout clears the dirty state.
			if (dirty)
				undo.touch();

			main.calc(0, 0, getWidth(), 0);
			main.bounds.height = Math.max(defaultSize.height, main.bounds.height);
			final Dimension sizeAfter = new Dimension(main.bounds.width, main.bounds.height);

			if (Math.abs(sizeBefore.height - sizeAfter.height) > 4 || Math.abs(sizeBefore.width - sizeAfter.width) > 4)
			{
				if (Math.abs(sizeBefore.width - sizeAfter.width) <= 4)
					sizeAfter.width = sizeBefore.width;

				setPreferredSize(sizeAfter);
				if (getWidth() != sizeAfter.width)
					setSize(sizeAfter);
				Component c = this;
				for (Component c2 = this; c2 != null; c2 = c2.getParent())
					if (c2 instanceof JComponent)
					{
						((JComponent) c2).revalidate();
						c = c2;
					}
				c.repaint();
				if (parent != null)
					parent.touch();
				// Inside a tab pane, a tab pane shorter than the new height is resized to that
				// height, but no taller than the preferred height.
				if (getParent() instanceof JViewport && getParent().getParent() instanceof JScrollPane && getParent().getParent().getParent() instanceof JTabbedPane)
				{
					final JTabbedPane tab = (JTabbedPane) getParent().getParent().getParent();
					if (sizeAfter.height > tab.getHeight())
						tab.setSize(tab.getWidth(), Math.min(getPreferredHeight(), sizeAfter.height));
				}
				return;
			}
			else if (isEditable())
				repaintCaret(true);
		}

		final int anchorStart;
		final int anchorEnd;

		// Range passed to painting as the highlighted selection. Both ends are 0 when there is no
		// caret or the editor is read-only, and both equal the caret when there is no anchor.
		if (caretPos < 0 || !isEditable())
			anchorStart = anchorEnd = 0;
		else if (caretMark >= 0)
		{
			anchorStart = Math.min(caretPos, caretMark);
			anchorEnd = Math.max(caretPos, caretMark);
		}
		else
			anchorStart = anchorEnd = caretPos;

		// Embedded form components follow their paragraph's origin on every paint.
		for (Form.Item i : findFormItems(false))
			i.moveItem(i.span.para.bounds.x, i.span.para.bounds.y);

		final Rectangle clip = g.getClipBounds();

		// Nothing to paint when the clip misses the document.
		if (!main.bounds.intersects(clip))
			return;

		final Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Params.antialias);
		main.paint(g2, clip, anchorStart, anchorEnd);

		// The caret is a 2 px black bar from the span's ascent above the baseline to its descent
		// below, drawn only in the visible blink phase while focused.
		if (toggle && isEditable() && caretPos != -1 && isFocusOwner())
		{
			final SpanItem item = findCaret();
			if (item != null)
			{
				item.getCoord(caretPoint, caretPos);
				g.setColor(Color.BLACK);

				final int h1 = item.span.getAscent(), h2 = item.span.getDescent();
				g.fillRect(caretPoint.x - 1, caretPoint.y - h1, 2, h1 + h2);
			}
		}

		// `dirty` was captured before layout, so listeners hear about each change once, after the
		// paint that shows it. Each listener's exception is printed so that the rest still run.
		if (dirty && !listeners.isEmpty())
			for (ChangeListener l : listeners)
				try
				{
					l.stateChanged(new ChangeEvent(this));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	/**
	 * Tracking the viewport width makes text wrap to the visible width, while height is left to
	 * grow and scroll.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	/**
	 * Same as the preferred size but no taller than `maximum`, so a long document scrolls inside a
	 * bounded viewport.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		final Dimension size = getPreferredSize();
		if (size.height > maximum)
			size.height = maximum;
		return size;
	}

	public int getScrollableBlockIncrement(Rectangle visibledRect, int orientation, int direction)
	{
		switch (orientation)
		{
			case SwingConstants.VERTICAL:
				return visibledRect.height;
			case SwingConstants.HORIZONTAL:
				return visibledRect.width;
			default:
				throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	/**
	 * Fixed 48 px per vertical step; horizontally a tenth of the visible width.
	 */
	public int getScrollableUnitIncrement(Rectangle visibledRect, int orientation, int direction)
	{
		switch (orientation)
		{
			case SwingConstants.VERTICAL:
				return 48;
			case SwingConstants.HORIZONTAL:
				return visibledRect.width / 10;
			default:
				throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}

	/**
	 * Reuses the cached item only when it still covers `caretPos`, is still listed in its
	 * paragraph, and that paragraph is still inside `main`; otherwise it looks the item up again.
	 * When no item is found, both offsets become -1. Callers depend on this side effect and check
	 * `caretPos` afterwards.
	 */
	private SpanItem findCaret()
	{
		if (caretPos == -1)
			oldCaret = null;
		else
		{
			if (oldCaret != null)
			{
				if (!oldCaret.contains(caretPos))
					oldCaret = null;
				else if (oldCaret.span != null && oldCaret.span.para != null && oldCaret.span.para.items.contains(oldCaret))
				{
					if (!main.isParentOf(oldCaret.span.para))
						oldCaret = null;
				}
				else
					oldCaret = null;
			}
			if (oldCaret == null)
				oldCaret = main.find(caretPos);
		}
		if (oldCaret == null)
		{
			caretMark = -1;
			caretPos = -1;
		}
		return oldCaret;
	}

	/**
	 * Returns a zero-width rectangle at the caret, as tall as the item's ascent plus descent, or
	 * null when there is no caret. With `scroll`, the rectangle is scrolled into view (unless it
	 * lies within 8 px of the top) and the whole panel repaints. Otherwise only a strip 2 px wider
	 * than the caret repaints.
	 */
	Rectangle repaintCaret(boolean scroll)
	{
		Rectangle clip = null;
		final SpanItem item = findCaret();
		if (caretPos != -1 && item != null)
		{
			item.getCoord(caretPoint, caretPos);
			clip = new Rectangle(caretPoint.x, caretPoint.y - item.metrics.ascent, 0, item.metrics.ascent + item.metrics.descent);
			if (scroll)
			{
				if (clip.y > 8)
					Utils.scrollRectToVisible(this, clip);
				repaint(100);
			}
			else
				repaint(100, clip.x - 1, clip.y, clip.width + 2, clip.height);
		}

		return clip;
	}

	boolean isOnScreen()
	{
		final Window window = Utils.getFirstWindow(this);
		return window != null && window.isShowing();
	}

	/**
	 * Timer tick. Once the window is hidden for longer than `REMANENCE`, the editor leaves its
	 * toolbar, which makes it read-only until a toolbar is set again. While shown, it records an
	 * undo point, repaints pending changes, updates `showSymbols` and flips the blink phase.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() instanceof Timer)
			if (!isOnScreen())
			{
				if (toolbar != null && System.currentTimeMillis() - lastVisible > REMANENCE)
				{
					toolbar.register(this, false);
					toolbar = null;
				}
			}
			else
			{
				undo.register(caretPos, caretMark, false);

				if (main.dirty)
					repaint(100);
				boolean style = false;
				if (isEditable())
				{
					if (isFocusOwner())
					{
						style = true;
						lastVisible = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - lastVisible < REMANENCE)
						style = true;
				}
				if (style != showSymbols)
				{
					showSymbols = style;
					repaint(50);
				}
				// Blinking continues one extra tick after focus loss when the bar is showing, so
				// it ends hidden; read-only editors force it hidden.
				if (isFocusOwner() || toggle)
				{
					if (isEditable())
						toggle = !toggle;
					else
						toggle = false;
					repaintCaret(false);
				}
			}
	}

	void insertImage()
	{
		// An empty picture is inserted first; its editor opens only if the insertion succeeded.
		final Picture picture = new Picture(null, null, null, null, null, null, null, null, null);
		if (insert(picture))
		{
			picture.edit();
			requestFocusInWindow();
		}
	}

	void insertCode()
	{
		final EmbedCode code = new EmbedCode(this);
		if (insert(code))
		{
			code.edit();
			requestFocusInWindow();
		}
	}

	void insertSpecial(Element e)
	{
		final SpecialSpan special = new SpecialSpan(null, null, null, null, null, null, e);
		if (insert(special))
		{
			special.edit();
			requestFocusInWindow();
		}
	}

	boolean isParentOf(Block b)
	{
		return main.isParentOf(b);
	}

	/**
	 * Handles editing keys in this order: shortcuts, typing over a selection, Shift anchoring, Alt
	 * characters, then navigation and editing keys. Meta combinations return early and are left to
	 * `keyTyped`. Most handled keys are consumed, and consumption is what triggers the final caret
	 * scroll.
	 */
	public void keyPressed(KeyEvent e)
	{
		if (!isEditable())
			return;

		if (!requestFocusInWindow())
			requestFocus();

		final int code = e.getKeyCode();

		if (code == KeyEvent.VK_SHIFT)
			return;
		if (code == KeyEvent.VK_CONTROL)
			return;

		if (e.isMetaDown())
			return;

		SpanItem item = findCaret();
		if (item == null || caretPos == -1)
			return;

		final boolean command = e.isControlDown() || e.isMetaDown();

		if (command)
			if (code == KeyEvent.VK_T)
			{
				if (toolbar != null)
					toolbar.showTablePopup();
				e.consume();
				return;
			}
			else if (code == KeyEvent.VK_I)
			{
				insertImage();
				e.consume();
				return;
			}

		// Ctrl+C/Ctrl+Insert copy, Ctrl+V/Shift+Insert paste, Ctrl+X/Shift+Delete cut, Ctrl+Z
		// undo, Ctrl+Y redo, Ctrl+A select all.
		if (command && code == KeyEvent.VK_C || e.isControlDown() && code == KeyEvent.VK_INSERT)
		{
			copy();
			e.consume();
			return;
		}
		else if (command && code == KeyEvent.VK_V || e.isShiftDown() && code == KeyEvent.VK_INSERT)
		{
			paste();
			e.consume();
			return;
		}
		else if (command && code == KeyEvent.VK_X || e.isShiftDown() && code == KeyEvent.VK_DELETE)
		{
			cut();
			e.consume();
			return;
		}
		else if (command && code == KeyEvent.VK_Z)
		{
			undo();
			e.consume();
			return;
		}
		else if (command && code == KeyEvent.VK_Y)
		{
			redo();
			e.consume();
			return;
		}
		else if (command && code == KeyEvent.VK_A)
		{
			select(0, Integer.MAX_VALUE);
			e.consume();
			return;
		}

		// Any key that is not Ctrl-held, navigation or F1–F12 replaces the selection: the text is
		// deleted and the caret moves to the start. The key itself is then processed, so a typed
		// letter lands where the selection began. Backspace and Delete are consumed so they don't
		// remove a further character.
		if (caretMark != -1 && caretMark != caretPos)
		{
			if (!command && code != KeyEvent.CHAR_UNDEFINED && code != KeyEvent.VK_RIGHT && code != KeyEvent.VK_LEFT && code != KeyEvent.VK_DOWN && code != KeyEvent.VK_UP
					&& code != KeyEvent.VK_PAGE_DOWN && code != KeyEvent.VK_PAGE_UP && code != KeyEvent.VK_HOME && code != KeyEvent.VK_END && code != KeyEvent.VK_TAB
					&& code != KeyEvent.VK_F1 && code != KeyEvent.VK_F2 && code != KeyEvent.VK_F3 && code != KeyEvent.VK_F4 && code != KeyEvent.VK_F5 && code != KeyEvent.VK_F6
					&& code != KeyEvent.VK_F7 && code != KeyEvent.VK_F8 && code != KeyEvent.VK_F9 && code != KeyEvent.VK_F10 && code != KeyEvent.VK_F11 && code != KeyEvent.VK_F12)
			{
				final int startPos = Math.min(caretMark, caretPos);
				final int endPos = Math.max(caretMark, caretPos);

				main.delete(startPos, endPos);
				recalc(true);
				caretPos = startPos;
				caretMark = -1;
				oldCaret = null;
				if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE)
					e.consume();
			}
		}

		// Shift anchors a new selection at the current caret before navigation moves it.
		if (e.isShiftDown() && caretMark == -1)
			caretMark = caretPos;

		// Alt with S, Enter, C, T or R inserts a fixed character for that key. Alt+A inserts an
		// empty named anchor and opens its editor.
		if (e.isAltDown())
		{
			boolean alt = false;
			if (code == KeyEvent.VK_S)
			{
				alt = insert('\u00a6');
			}
			else if (code == KeyEvent.VK_ENTER)
				alt = insert('\u00fe');
			else if (code == KeyEvent.VK_C)
				alt = insert('\u00a9');
			else if (code == KeyEvent.VK_T)
				alt = insert('\u2122');
			else if (code == KeyEvent.VK_R)
				alt = insert('\u00ae');
			else if (code == KeyEvent.VK_A)
			{

				insertSpecial(new Element("a").setAttribute("type", "NAME").setAttribute("name", "").setAttribute("id", ""));
				alt = true;
			}

			if (alt)
				e.consume();

			if (e.isConsumed())
				return;
		}

		final int oldCaretPos = caretPos;
		if (!e.isConsumed())
			switch (code)
			{
				// Walks up from the caret's paragraph to the first block with a following sibling,
				// or a preceding one with Shift or Ctrl, and jumps to its start. With none at any
				// level, focus leaves the editor; there only Shift picks the direction.
				case KeyEvent.VK_TAB:
				{
					e.consume();
					Block b, next = null;
					for (b = item.span.para; b != null; b = b.parent)
					{
						if (!e.isShiftDown() && !e.isControlDown())
							next = b.next();
						else
							next = b.previous();
						if (next != null)
							break;
					}
					if (next != null)
						caretPos = next.start;
					else
					{
						final KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
						if (e.isShiftDown())
							focus.focusPreviousComponent();
						else
							focus.focusNextComponent();
					}
				}
				break;
				// Splits the paragraph at the caret and steps past the break. Ctrl+Enter is not
				// handled here; `keyTyped` maps it to a character.
				case KeyEvent.VK_ENTER:
					if (!e.isControlDown())
					{
						caretMark = -1;
						e.consume();
						if (item.span.para.split(caretPos) != null)
						{
							caretPos++;
							recalc(false);
						}
					}
					break;
				// Deletes the character after the caret. The last position, extent-1, is never
				// deleted.
				case KeyEvent.VK_DELETE:
					if (!e.isShiftDown() && caretPos < main.extent - 1)
					{
						caretMark = -1;
						e.consume();
						main.delete(caretPos, caretPos + 1);
						recalc(false);
						oldCaret = null;
					}
					break;
				case KeyEvent.VK_BACK_SPACE:
					if (!e.isShiftDown() && caretPos > 0)
					{
						caretMark = -1;
						e.consume();
						main.delete(caretPos - 1, caretPos);
						recalc(false);
						caretPos--;
						oldCaret = null;
					}
					break;
				// Moves back through the paragraph's items while they share the caret item's
				// metrics object. The caret lands at that item's absolute offset, its item start
				// plus span start plus paragraph start.
				case KeyEvent.VK_HOME:
					e.consume();
					SpanItem start = item;
					while (true)
					{
						final int p = start.span.para.items.indexOf(start);
						if (p <= 0)
							break;

						final SpanItem prev = start.span.para.items.get(p - 1);
						if (prev.metrics != start.metrics)
							break;

						start = prev;
					}
					oldCaret = start;
					caretPos = start.start + start.span.start + start.span.para.start;
					break;
				// Mirror of Home: it stops at the last adjacent item sharing the metrics object
				// and lands after it, adding its extent.
				case KeyEvent.VK_END:
					e.consume();
					SpanItem end = item;
					while (true)
					{
						final int p = end.span.para.items.indexOf(end);
						if (p < 0)
							break;
						if (p + 1 >= end.span.para.items.size())
							break;

						final SpanItem next = end.span.para.items.get(p + 1);
						if (next.metrics != end.metrics)
							break;

						end = next;
					}
					oldCaret = end;
					caretPos = end.start + end.span.start + end.span.para.start + end.extent;
					break;
				// Looks for a position one visible height above the caret at the same x, clamped
				// to y 0. If nothing is found there, the caret stays put.
				case KeyEvent.VK_PAGE_UP:
				{
					e.consume();
					final Rectangle clip = repaintCaret(false);
					final int x = clip.x;
					final int y = Math.max(0, clip.y - getVisibleRect().height);
					final int newposition = main.find(x, y, caretPoint);
					caretPos = newposition == -1 ? oldCaretPos : newposition;
				}
				break;
				case KeyEvent.VK_PAGE_DOWN:
				{
					e.consume();
					final Rectangle clip = repaintCaret(false);
					final int x = clip.x;
					final int y = Math.min(main.bounds.height - 1, clip.y + getVisibleRect().height);
					final int newposition = main.find(x, y, caretPoint);
					caretPos = newposition == -1 ? oldCaretPos : newposition;
				}
				break;
				case KeyEvent.VK_LEFT:
					e.consume();
					caretPos = Math.max(0, caretPos - 1);
					break;
				case KeyEvent.VK_RIGHT:
					e.consume();
					caretPos = Math.min(main.extent - 1, caretPos + 1);
					break;
				// Scans pixel rows upward from just above the caret at the same x. The first
				// position different from the starting one wins; leaving the document bounds
				// without a hit leaves the caret unchanged.
				case KeyEvent.VK_UP:
				{
					e.consume();
					final Rectangle clip = repaintCaret(false);
					final int x = clip.x;
					int y, p = -1;
					for (y = clip.y - 1; main.bounds.contains(x, y); y--)
						if ((p = main.find(x, y, caretPoint)) != -1 && p != oldCaretPos)
						{
							caretPos = p;
							break;
						}
				}
				break;
				case KeyEvent.VK_DOWN:
				{
					e.consume();
					final Rectangle clip = repaintCaret(false);
					final int x = clip.x;
					int y, p = -1;
					for (y = clip.y + clip.height; main.bounds.contains(x, y); y++)
						if ((p = main.find(x, y, caretPoint)) != -1 && p != oldCaretPos)
						{
							caretPos = p;
							break;
						}
				}
				break;
				// F1 shows the saved document and F2 the clipboard's XML.
				case KeyEvent.VK_F1:
					e.consume();
					show(save(), "Document");
					break;
				case KeyEvent.VK_F2:
					e.consume();

					try
					{
						show(getClipboardContent(), "Clipboard");
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				// F12 checks a save–load–save round trip and shows both serialisations side by
				// side if they differ. The reload replaces the document and moves the caret to 0.
				case KeyEvent.VK_F12:
				{
					e.consume();
					try
					{
						final Element e1 = save();
						load(e1);
						final Element e2 = save();
						if (!JDomHelper.equals(e1, e2))
						{
							final JTextArea f = new JTextArea(output(e1), 20, 60);
							f.setLineWrap(true);
							f.setWrapStyleWord(true);
							final JTextArea s = new JTextArea(output(e2), 20, 60);
							s.setLineWrap(true);
							s.setWrapStyleWord(true);
							JOptionPane.showMessageDialog(this, new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(f), new JScrollPane(s)), "Diagnostic", JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						params.showErrorMessage(this, ex);
					}
				}
			}

		// A collapsed selection is dropped. After a handled key, the anchor survives only with
		// Shift, and the caret is scrolled into view.
		if (caretMark == caretPos)
			caretMark = -1;
		if (e.isConsumed())
		{
			if (!e.isShiftDown())
				caretMark = -1;

			repaintCaret(true);
		}
	}

	/**
	 * Serialises only the children of the saved root, without the root element itself. On an I/O
	 * error the trace is printed and whatever was written is returned.
	 */
	public String getText()
	{
		final StringWriter result = new StringWriter();
		final XMLOutputter serializer = new XMLOutputter();
		try
		{
			serializer.output(save().getChildren(), result);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result.toString();
	}

	public void setText(String content)
	{
		// Parsing wraps the string in an "html" element, so fragments with several top-level
		// elements are accepted.
		load(content);
	}

	/**
	 * Pretty-printed, with every character above 127 written as a decimal reference, e.g. 'é'
	 * (233) as "&#233;". A null element gives an empty string.
	 */
	String output(Element e) throws IOException
	{
		final StringWriter result = new StringWriter();
		final XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());
		if (e != null)
			serializer.output(e, result);
		final String s = result.toString();
		final int l = s.length();
		final StringBuffer xml = new StringBuffer(l + 64);
		for (int i = 0; i < l; i++)
		{
			final char c = s.charAt(i);
			if (c > 127)
				xml.append("&#").append((int) c).append(';');
			else
				xml.append(c);
		}
		return xml.toString();
	}

	void show(Element e, String name)
	{
		try
		{
			final JEditTextArea viewer = new JEditTextArea();
			viewer.setTokenMarker(new XMLTokenMarker());
			viewer.setText(output(e));
			viewer.setEditable(false);
			viewer.setFirstLine(0);
			JOptionPane.showMessageDialog(this, viewer, name, JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * Inserts the typed character; Alt combinations were already handled in `keyPressed`. With
	 * Ctrl, Enter, space, hyphen and one further character are replaced by fixed characters, and
	 * other Ctrl characters go on to `insert`, which drops control codes. On macOS Meta keys are
	 * swallowed. Elsewhere, Meta with C/X/V/Z/Y gives clipboard and undo actions.
	 */
	public void keyTyped(KeyEvent e)
	{
		if (!isEditable())
			return;
		if (e.isAltDown())
			return;

		char c = e.getKeyChar();
		if (e.isControlDown())
			if (c == '\n')
				c = '¤';
			else if (c == ' ')
				c = '¯';
			else if (c == '-')
				c = '\u2013';
			else if (c == '\u0209')
				c = '—';
			else
				;
		else if (e.isMetaDown())
			if (Params.isOnMacOSX)
			{
				e.consume();
				return;
			}
			else if (c == 'c' || c == 'C')
			{
				copy();
				e.consume();
				return;
			}
			else if (c == 'x' || c == 'X')
			{
				cut();
				e.consume();
				return;
			}
			else if (c == 'v' || c == 'V')
			{
				paste();
				e.consume();
				return;
			}
			else if (c == 'z' || c == 'Z')
			{
				undo();
				e.consume();
				return;
			}
			else if (c == 'y' || c == 'Y')
			{
				redo();
				e.consume();
				return;
			}
		if (insert(c))
			e.consume();
	}

	/**
	 * Saves the whole document under a new "html" root, with a large end offset meaning
	 * everything. While the root holds no non-blank text and its only child is "body", that body's
	 * content is lifted into the root, so `<html><body><p>x</p></body></html>` becomes
	 * `<html><p>x</p></html>`. The type attribute is then set in the ATOMS namespace.
	 */
	public Element save()
	{
		final Element result = new Element("html");
		main.save(result, 0, 268435456);
		while (result.getTextTrim().length() == 0)
		{
			final java.util.List children = result.getChildren();
			if (children.size() == 1)
			{
				final Element body = (Element) children.get(0);
				if (body.getName().equals("body"))
				{
					JDomHelper.moveContent(body, result);
					body.detach();
					continue;
				}
			}
			break;
		}
		result.setAttribute("type", "html", ATomsNamespaceHelper.NAMESPACE);
		return result;
	}

	/**
	 * Parse errors are printed and the current document is kept.
	 */
	public void load(String s)
	{
		final SAXBuilder sxb = new SAXBuilder();
		try
		{
			final Document root = sxb.build(new StringReader("<html>" + s + "</html>"));
			load(root);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void load(Document content)
	{
		load(content.getRootElement());
	}

	/**
	 * Only a `Simple` result replaces the document. A load failure or other block type keeps the
	 * old one. `moveTo(0)` then resets the caret and lays out.
	 */
	public void load(Element content)
	{
		Block next = null;
		try
		{
			next = Block.load(this, content, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (next instanceof Simple)
		{
			main = (Simple) next;
			moveTo(0);
		}
	}

	void cut()
	{
		copy();
		delete();
	}

	/**
	 * Removes the selected range and leaves a bare caret at its start; without a selection nothing
	 * happens.
	 */
	private void delete()
	{
		if (caretMark != -1 && caretMark != caretPos)
		{
			final int startPos = Math.min(caretMark, caretPos);
			final int endPos = Math.max(caretMark, caretPos);
			main.delete(startPos, endPos);

			recalc(true);

			caretPos = startPos;
			caretMark = -1;
			oldCaret = null;
		}
	}

	boolean selection()
	{
		return caretMark != -1 && caretMark != caretPos;
	}

	/**
	 * Returns null when nothing is selected (a missing caret item also clears the offsets, so
	 * `getBlockInfo` yields null). Otherwise it saves the selected range of the common ancestor
	 * block into a new "html" element and flattens its top level with `cleanSelection`.
	 */
	private XmlSelection getXmlSelection()
	{
		final SpanItem span = findCaret();
		if (span == null || caretMark != -1 && caretMark != caretPos)
		{
			final BlockInfo blockinfo = getBlockInfo(null);
			if (blockinfo != null)
			{
				final int startPos = Math.min(caretMark, caretPos);
				final int endPos = Math.max(caretMark, caretPos);
				final Element e = new Element("html");
				blockinfo.ancestor.save(e, startPos, endPos);
				Editor.cleanSelection(e);
				return new XmlSelection(e);
			}
		}

		return null;
	}

	void copy()
	{
		final XmlSelection xml = getXmlSelection();

		// The selection serves as both clipboard content and clipboard owner.
		if (xml != null)
			getToolkit().getSystemClipboard().setContents(xml, xml);
	}

	/**
	 * Flattens the top level only. "dt" is renamed "p", and each "td", "li" or "dd" is replaced in
	 * place by its child elements. For example, `[li(p1,p2), p3]` becomes `[p1, p2, p3]`. `i`
	 * advances past inserted children, so they are not examined again, and `num` tracks the live
	 * list's size.
	 */
	private static void cleanSelection(Element e)
	{
		final java.util.List children = e.getChildren();
		int num = children.size();
		for (int i = 0; i < num; )
		{
			final Element child = (Element) children.get(i);

			final String name = child.getName();
			if (name.equals("dt"))
			{
				child.setName("p");
				i++;
				continue;
			}

			if (name.equals("td") || name.equals("li") || name.equals("dd"))
			{
				child.detach();
				num--;
				Iterator grandchildren = child.getChildren().iterator();
				while (grandchildren.hasNext())
				{
					final Element grandchild = (Element) grandchildren.next();
					grandchildren.remove();
					grandchild.detach();
					children.add(i, grandchild);
					num++;
					i++;
				}
			}
			else
				i++;
		}
	}

	/**
	 * Pastes only when the caret sits in a `Text` span. One child with the same tag as the caret's
	 * paragraph is merged inline. Anything else becomes separate blocks after a paragraph split.
	 */
	private void paste(Element content)
	{
		if (!isEditable())
			return;
		caretMark = -1;
		SpanItem item = findCaret();
		if (item == null || caretPos == -1)
			return;

		Span span = item.span;
		if (!(span instanceof Text))
			return;

		java.util.List children = content.getChildren();
		if (children.isEmpty())
			return;

		final Element child = (Element) children.get(0);
		// Inline merge: the caret's `Text` is cut into two `Text` spans with the same style, link,
		// alt, target and meta, and the loaded paragraph's spans go between them. `breakPos` is
		// relative to the span; a paragraph at 20, span at 5 and caret at 28 give 3. The caret
		// advances by the pasted extent. `paste()` lays out afterwards.
		if (children.size() == 1 && child.getName().equals(span.para.tag))
		{
			final Para newpara = (Para) Block.load(this, child, false);
			final Para para = span.para;
			final Text oldspan = (Text) span;
			int p = para.spans.indexOf(oldspan);
			para.spans.remove(p);
			final String s = oldspan.toString();
			final int breakPos = caretPos - para.start - oldspan.start;
			final Text span1 = new Text(para, s.substring(0, breakPos), oldspan.style, oldspan.link, oldspan.alt, oldspan.target, oldspan.meta);
			final Text span2 = new Text(para, s.substring(breakPos), oldspan.style, oldspan.link, oldspan.alt, oldspan.target, oldspan.meta);
			para.spans.add(p++, span1);
			for (int i = 0; i < newpara.spans.size(); i++)
			{
				final Span s3 = newpara.spans.get(i);
				s3.para = para;
				para.spans.add(p++, s3);
			}
			para.spans.add(p++, span2);
			caretMark = -1;
			caretPos += newpara.extent;
			repaint();
		}
		else
		{
			// Block paste: the paragraph is split at the caret, and each loaded block is inserted
			// before the later half. Iterating backwards keeps document order. A single "body"
			// child is unwrapped first, and children that load as null are skipped.
			final Para later = span.para.split(caretPos);
			if (later == null)
				return;

			final int p = later.parent.blocks.indexOf(later);
			if (child.getName().equals("body"))
				children = child.getChildren();

			Block last = later;
			try
			{
				for (int i = children.size() - 1; i >= 0; i--)
				{
					final Element javaChild = (Element) children.get(i);
					final Block b = Block.load(this, javaChild, false);
					if (b != null)
					{
						later.parent.blocks.add(p, b);
						b.parent = later.parent;
						b.touch();
						if (last == later)
							last = b;
					}
				}
			}
			finally
			{
				// Runs even on failure and selects the last pasted block, or the later half if
				// none loaded.
				moveTo(last);
			}
		}
	}

	/**
	 * Chooses a flavour in priority order: the XML flavour (matched by identity), then text/plain,
	 * then a serialised `String`, then the best text flavour. Only the XML flavour yields an
	 * element; every other choice returns null.
	 */
	private Element getClipboardContent() throws UnsupportedFlavorException, IOException
	{
		final Transferable content = getToolkit().getSystemClipboard().getContents(this);
		DataFlavor flavor = null;
		final DataFlavor[] flavors = content.getTransferDataFlavors();

		final int l = flavors.length;
		for (int i = 0; i < l && flavor == null; i++)
			if (flavors[i] == XmlSelection.XML_FLAVOR)
				flavor = flavors[i];

		for (int i = 0; i < l && flavor == null; i++)
			if (flavors[i].getMimeType().startsWith("text/plain"))
				flavor = flavors[i];

		for (int i = 0; i < l && flavor == null; i++)
			if (flavors[i].getMimeType().equals("application/x-java-serialized-object; class=java.lang.String"))
				flavor = flavors[i];

		if (flavor == null)
			flavor = DataFlavor.selectBestTextFlavor(flavors);

		if (flavor == XmlSelection.XML_FLAVOR)
			return (Element) content.getTransferData(flavor);

		return null;
	}

	/**
	 * Follows enclosing spans outward and keeps the outermost editor of the same class. Editors of
	 * other classes along the way are passed through but never returned.
	 */
	public Editor getTopEditor()
	{
		Editor top = this;
		Span parent = this.parent;
		while (parent != null)
		{
			final Editor otherTop = parent.para.editor;
			if (otherTop.getClass() == top.getClass())
				top = otherTop;
			parent = otherTop.parent;
		}
		return top;
	}

	/**
	 * `load` resets the caret to 0, so the saved caret is applied after loading. A null state
	 * means nothing to undo.
	 */
	private void undo_()
	{
		final UndoState state = undo.undo(caretPos, caretMark);
		if (state == null)
			return;

		load(state.element);
		caretPos = state.caretPos;
		caretMark = state.caretMark;
	}

	private void redo_()
	{
		final UndoState state = undo.redo();
		if (state == null)
			return;

		load(state.element);
		caretPos = state.caretPos;
		caretMark = state.caretMark;
	}

	/**
	 * Undo and redo act on the outermost same-class editor, so nested editors share its history.
	 */
	void undo()
	{
		getTopEditor().undo_();
	}

	void redo()
	{
		getTopEditor().redo_();
	}

	/**
	 * Pastes with unknown elements refused, restoring the previous setting afterwards. The
	 * selection is deleted first. Then, in order, it tries HTML (except on Linux), the editor's
	 * XML, RTF, plain text character by character, and finally media. Errors are shown to the
	 * user, and the document is always laid out again.
	 */
	void paste()
	{
		final boolean oldAcceptUnknown = getAcceptUnknown();
		setAcceptUnknown(false);
		try
		{
			delete();
			final SpanItem span = findCaret();
			if (span == null || caretPos == -1)
				return;
			try
			{
				Transferable t = getToolkit().getSystemClipboard().getContents(this);

				final DataFlavor flavors[] = t.getTransferDataFlavors();
				final int l = flavors.length;

				// HTML is tried only when it is listed before the editor's own XML flavour, and
				// only the first HTML flavour found. If it fails, the trace is printed and the
				// remaining formats are tried.
				if (!System.getProperty("os.name").startsWith("Linux"))
					for (int i = 0; i < l; i++)
						if (flavors[i].equals(XmlSelection.XML_FLAVOR))
							break;
						else if (flavors[i].getMimeType().startsWith("text/html"))
						{
							try
							{
								final DataFlavor f = DataFlavor.selectBestTextFlavor(flavors);
								final Reader reader = f.getReaderForText(t);
								final StringWriter sw = new StringWriter();
								try
								{
								for (int j = 0; ; j++)
								{
									int c = reader.read();
									if (c == -1)
										break;
									// byte order marks at the start of the stream are dropped
									if (j < 2 && ((c & 0xFF) == 255 || (c & 0xFF) == 254))
										continue;
									// NUL characters are dropped. The acute accent, the right
									// single quote and code 146 become an ASCII apostrophe, one
									// private character becomes a hyphen, and an ellipsis becomes
									// three dots.
									if (c == 0)
										continue;
									if (c == '´' || c == 146 || c == '’')
										c = '\'';
									else if (c == '\uFDD3')
										c = '-';
									else if (c == '…')
									{
										sw.write('.');
										sw.write('.');
										c = '.';
									}
									sw.write((char) c);
								}
								}
								finally
								{
									reader.close();
								}
								final String html = sw.toString();
								// Keeps only the part between the fragment markers when both are
								// present; otherwise the whole HTML is used.
								final int begin = html.indexOf("<!--StartFragment-->");
								final int end;

								final String rtf;
								if (begin >= 0)
								{
									end = html.indexOf("<!--EndFragment-->", begin);
									if (end >= 0)
										rtf = html.substring(begin + "<!--StartFragment-->".length(), end);
									else
										rtf = html;
								}
								else
									rtf = html;

								// The server-side sanitiser turns the markup into a document. Its
								// "body" is pasted when the root is "html", otherwise the root
								// itself.
								final Document xhtml = params.clientXML.sanitize(rtf);
								{
									final Element html1 = xhtml.getRootElement();
									if (html1.getName().equals("html") && html1.getChild("body") != null)
										paste(html1.getChild("body"));
									else
										paste(html1);
								}
								return;
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							break;
						}

				// Records the first RTF flavour readable as a stream, the first text/plain and the
				// first serialised `String`. An XML flavour met during the scan is pasted
				// immediately.
				int rtfIndex = -1;
				int plainIndex = -1;
				int stringIndex = -1;
				for (int i = 0; i < l; i++)
				{
					if (flavors[i].equals(XmlSelection.XML_FLAVOR))
					{
						paste((Element) t.getTransferData(flavors[i]));
						return;
					}
					if ("text".equals(flavors[i].getPrimaryType()))
					{
						if (rtfIndex == -1 && "rtf".equals(flavors[i].getSubType()))
						{
							if (InputStream.class.isAssignableFrom(flavors[i].getRepresentationClass()))
								rtfIndex = i;
						}
						else if (plainIndex == -1 && "plain".equals(flavors[i].getSubType()))
							plainIndex = i;
					}
					else if ("application".equals(flavors[i].getPrimaryType()))
					{
						if (rtfIndex == -1 && "rtf".equals(flavors[i].getSubType()))
						{
							if (InputStream.class.isAssignableFrom(flavors[i].getRepresentationClass()))
								rtfIndex = i;
						}
						else if (stringIndex == -1 && "x-java-serialized-object".equals(flavors[i].getSubType()) && String.class.equals(flavors[i].getRepresentationClass()))
							stringIndex = i;
					}
				}
				if (rtfIndex > -1)
				{
					// RTF is converted to XHTML and pasted. If pasting fails, the trace is printed
					// and plain text is tried next.
					final InputStream rtf = new BufferedInputStream((InputStream) t.getTransferData(flavors[rtfIndex]));
					final Document doc;
					try
					{
						doc = Parser.parseToXHTML(rtf);
					}
					finally
					{
						rtf.close();
					}
					try
					{
						paste(doc.getRootElement());
						return;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				final DataFlavor f;
				if (plainIndex > -1)
					f = flavors[plainIndex];
				else if (stringIndex > -1)
					f = flavors[stringIndex];
				else
				{
					f = DataFlavor.selectBestTextFlavor(flavors);
					if (f == null)
					{
						new PasteMediaHelper(params, this, t, false, this);
						return;
					}
				}
				final Reader r = f.getReaderForText(t);
				try
				{
					// Inserts the text a character at a time. Each CR or lone LF splits the
					// paragraph at the caret, and an LF right after a CR adds nothing, so "a\r\nb"
					// gives two paragraphs. A tab becomes four copies of one fixed character.
					for (int k = -1; ; )
					{
						int l1 = r.read();
						if (l1 < 0)
							break;
						if (l1 != '\r' && (l1 != '\n' || k == '\r'))
							if (l1 == '\t')
							{
								insert('¯');
								insert('¯');
								insert('¯');
								insert('¯');
							}
							else
								insert((char) l1);
						else
						{
							final SpanItem item2 = findCaret();
							if (item2 != null && caretPos != -1)
								if (item2.span.para.split(caretPos) != null)
								{
									caretPos++;
									recalc(false);
								}
						}
						k = l1;
					}
				}
				finally
				{
					r.close();
				}
			}
			catch (Exception ex)
			{
				params.showErrorMessage(this, ex);
			}
			finally
			{
				recalc(true);
			}
		}
		finally
		{
			setAcceptUnknown(oldAcceptUnknown);
		}
	}

	/**
	 * Builds an image element pointing at the repository servlet and wraps it as `html > p`. When
	 * the caret's paragraph is a "p" it merges inline; otherwise it lands as a new paragraph.
	 */
	public void paste(String idRepository, String idFile, String logicName) throws Exception
	{
		if (!isEditable())
			return;
		final Element e = new Element("img").setAttribute("type", "MM").setAttribute("src", "/servlet/Repository?IDR=" + idRepository + "&ID=" + idFile).setAttribute("alt", logicName).setAttribute("id", idRepository)
						.setAttribute("idf", idFile);
		paste(new Element("html").addContent(new Element("p").addContent(e)));
	}

	/**
	 * Inserts a span at the caret. When the caret is on an atomic span, it walks back to the
	 * nearest preceding `Text`. Inside a `Text`, that span is split at the caret. For example,
	 * "hello" with the caret after "he" becomes "he", the new span, "llo". The new span takes the
	 * `Text`'s paragraph and meta, and the caret moves past it.
	 */
	boolean insert(Span newspan)
	{
		if (!isEditable())
			return false;
		caretMark = -1;
		final SpanItem item = findCaret();
		if (caretPos == -1)
			return false;
		Span span = item.span;
		Text first = null;
		if (span instanceof Text)
			first = (Text) span;
		else if (span.isAtomic())
			do
			{
				span = span.previous();
				if (span == null)
					break;
				if (span instanceof Text)
					first = (Text) span;
			}
			while (first == null);

		if (first == null)
			return false;

		int p;
		final int breakPos = caretPos - (first.start + first.para.start);
		int p2 = first.para.spans.indexOf(first);
		if (breakPos == 0)
			p = first.para.spans.indexOf(first);
		else if (breakPos == first.extent)
			p = first.para.spans.indexOf(first) + 1;
		else
		{
			final String s = first.toString();
			first.touch();
			p = first.para.spans.indexOf(first);
			first.para.spans.remove(p);
			final Text first2 = new Text(first.para, s.substring(0, breakPos), first.style, first.link, first.alt, first.target, first.meta);
			final Text second = new Text(first.para, s.substring(breakPos), first.style, first.link, first.alt, first.target, first.meta);
			first.para.spans.add(p++, first2);
			first.para.spans.add(p, second);
		}

		newspan.para = first.para;
		newspan.meta = first.meta;
		first.para.spans.add(p, newspan);
		first.touch();
		newspan.touch();

		caretPos += newspan.extent;
		recalc(true);
		return true;
	}

	/**
	 * Refused in "dt" paragraphs. Otherwise the paragraph is split at the caret, the block goes
	 * just before the later half, and the block ends up selected.
	 */
	boolean insert(Block b)
	{
		if (!isEditable())
			return false;

		caretMark = -1;

		final SpanItem item = findCaret();
		if (caretPos == -1)
			return false;

		final Span span = item.span;
		if (span.para.tag.equals("dt"))
			return false;

		final Para para = span.para.split(caretPos);
		if (para == null)
			return false;

		final int p = para.parent.blocks.indexOf(para);
		para.parent.blocks.add(p, b);
		b.parent = para.parent;
		b.touch();

		caretPos++;
		moveTo(b);
		return true;
	}

	private void overflow()
	{
		getToolkit().beep();
	}

	/**
	 * Rejects input at `maxLength` with a beep. Apostrophe variants become ASCII. An ellipsis
	 * becomes three insertions; the non-short-circuit `|` runs all three. `CHAR_UNDEFINED` and
	 * control characters are refused. On a one-character atomic span, the character goes into the
	 * preceding `Text` if the caret is at the span's start, else the following one.
	 */
	boolean insert(char c)
	{
		if (!isEditable())
			return false;
		if (maxLength > 0 && main.extent >= maxLength)
		{
			overflow();
			return false;
		}
		else if (c == '´' || c == '’' || c == 146)
			c = '\'';
		else if (c == '…')
			return insert('.') | insert('.') | insert('.');
		else if (c == '\uFFFF' || Character.isISOControl(c))
			return false;

		caretMark = -1;
		SpanItem item = findCaret();
		if (caretPos == -1)
			return false;
		Span span = item.span;

		Text first = null;
		if (span instanceof Text)
			first = (Text) span;
		else if (span.extent == 1 && span.isAtomic())
		{
			final boolean firstpart = caretPos == span.start;
			do
			{
				if (span == null)
					return false;

				if (firstpart)
					span = span.previous();
				else
					span = span.next();
			}
			while (!(span instanceof Text));

			first = (Text) span;
		}

		if (first != null)
			if (first.insert(caretPos - (first.start + first.para.start), c))
			{
				caretPos++;
				recalc(false);
				repaintCaret(true);
				return true;
			}

		return false;
	}

	private boolean isRightClick(MouseEvent e)
	{
		// Meta-clicks and any button other than the first count as right clicks.
		return e.isMetaDown() || e.getButton() != MouseEvent.BUTTON1;
	}

	/**
	 * Places the caret at the clicked position. Shift-click extends from the existing caret, and a
	 * click back on the anchor clears the selection.
	 */
	public void mousePressed(MouseEvent event)
	{
		if (!isEditable())
			return;
		if (isRightClick(event))
			return;

		final int pos = main.find(event.getX(), event.getY(), caretPoint);
		if (pos != -1)
		{
			if (event.isShiftDown() && caretMark == -1)
				caretMark = caretPos;
			caretPos = pos;
			if (!event.isShiftDown())
				caretMark = -1;
			else if (caretPos == caretMark)
				caretMark = -1;
			repaintCaret(true);
		}

		if (!requestFocusInWindow())
			requestFocus();
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * A read-only editor only follows links of the form "URL:..." with the prefix stripped. A
	 * right click shows the popup. A double click on a span, with a toolbar present, opens that
	 * span's editor, and on an embed block opens the embed's editor. Otherwise a double click
	 * selects the clicked item and three or more clicks select its whole paragraph, both clamped
	 * to extent-1.
	 */
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			final Point p = e.getPoint();
			if (!isEditable())
			{
				final Span link = main.findSpan(p, false);
				if (link != null && link.link != null && link.link.startsWith("URL:"))
					ToolkitHelper.showDocument(new URL(link.link.substring(4)));
				return;
			}

			if (isRightClick(e))
			{
				if (popup != null)
					popup.show(this, e.getX(), e.getY());
				return;
			}

			if (e.getClickCount() >= 1)
			{
				Span span = main.findSpan(p, true);
				if (span != null && e.getClickCount() >= 2 && toolbar != null)
				{
					caretMark = -1;
					repaintCaret(true);
					span.edit();
					return;
				}
			}


			if (e.getClickCount() < 2)
				return;

			final Block b = main.findBlock(p);
			if (b instanceof AbstractEmbed)
			{
				caretMark = -1;
				repaintCaret(true);

				((AbstractEmbed) b).edit();
				return;
			}

			final int pos = main.find(e.getX(), e.getY(), caretPoint);
			if (pos != -1)
			{
				caretPos = pos;

				final SpanItem item = findCaret();
				if (item != null)
				{
					if (e.getClickCount() == 2)
					{
						caretMark = item.start + item.span.start + item.span.para.start;
						caretPos = Math.min(main.extent - 1, caretMark + item.extent);
					}
					else
					{
						caretMark = item.span.para.start;
						caretPos = Math.min(main.extent - 1, caretMark + item.span.para.extent);
					}
					repaintCaret(true);

					// A double click on a word marked "orthographe" opens the spell-check dialog
					// and replaces the word with the choice; cancelling leaves it alone.
					if (e.getClickCount() == 2 && toolbar.SPELL_CHECK_ENABLED)
						if (item instanceof Word && "orthographe".equals(item.span.meta))
						{
							if (Toolbar.currentLanguageForSpellCheck != null)
							{
								final Text span = (Text) item.span;
								final String replacement = getSpellCheck(item.toString());
								if (replacement != null)
								{
									caretPos = item.start + span.start + span.para.start;
									caretMark = -1;
									span.set(replacement);
									repaint();
								}
							}
						}
					return;
				}
			}
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * Dragging anchors the selection at the caret where the drag began and moves only the caret
	 * end.
	 */
	public void mouseDragged(MouseEvent e)
	{
		if (!isEditable())
			return;
		if (caretPos == -1)
			return;
		if (caretMark == -1)
			caretMark = caretPos;
		final int pos = main.find(e.getX(), e.getY(), caretPoint);
		if (pos != -1)
		{
			caretPos = pos;
			repaintCaret(true);
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * In read-only mode, the cursor becomes a hand over spans with a link. Over blank areas the
	 * cursor is left as it was.
	 */
	public void mouseMoved(MouseEvent e)
	{
		if (!isEditable())
		{
			final Point p = e.getPoint();
			final Span link = main.findSpan(p, false);
			if (link != null)
			{
				if (link.link != null)
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				else
					setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		}

	}

	/**
	 * Labels are stored untranslated and translated on each lookup in `getFullName`.
	 */
	static
	{
		final Map<String, String> map = new HashMap<String, String>();
		map.put("p", I18n.AToms.marktr("Texte normal"));
		map.put("body", I18n.AToms.marktr("Document"));
		map.put("blockquote", I18n.AToms.marktr("Indentation"));
		map.put("div", I18n.AToms.marktr("Division"));
		map.put("ol", I18n.AToms.marktr("Liste numérotée"));
		map.put("ul", I18n.AToms.marktr("Liste à\u00A0puces"));
		map.put("li", I18n.AToms.marktr("Élément de liste"));
		map.put("dl", I18n.AToms.marktr("Liste de définitions"));
		map.put("dt", I18n.AToms.marktr("Terme défini"));
		map.put("dd", I18n.AToms.marktr("Définition"));
		map.put("table", I18n.AToms.marktr("Tableau"));
		map.put("th", I18n.AToms.marktr("En-tête de tableau"));
		map.put("td", I18n.AToms.marktr("Cellule de tableau"));
		map.put("h1", I18n.AToms.marktr("Titre"));
		map.put("h2", I18n.AToms.marktr("Sous-titre 1"));
		map.put("h3", I18n.AToms.marktr("Sous-titre 2"));
		map.put("h4", I18n.AToms.marktr("Sous-titre 3"));
		map.put("h5", I18n.AToms.marktr("Sous-titre 4"));
		map.put("h6", I18n.AToms.marktr("Sous-titre 5"));
		TAGS_FULL_NAME = Collections.unmodifiableMap(map);
	}

	/**
	 * Tags without a label are returned unchanged.
	 */
	String getFullName(String tag)
	{
		final String name = TAGS_FULL_NAME.get(tag);
		if (name == null)
			return tag;

		return I18n.AToms.tr(name);
	}


	/**
	 * Sends the saved document with the current spell-check language. A null reply means nothing
	 * was flagged. Otherwise the "words" list is detached into `propositions` and the rest of the
	 * reply is loaded as the new document. Suggestions are cleared even when the editor is
	 * read-only.
	 */
	void spellcheck()
	{
		propositions.clear();
		if (!isEditable())
			return;
		try
		{

			Document result = params.clientXML.spellCheck(Toolbar.currentLanguageForSpellCheck, new Document(save()));
			if (result == null)
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Vérification terminée"));
			else
			{
				Element root = result.getRootElement();

				Element words = root.getChild("words");
				if (words != null)
				{
					words.detach();
					for (Element word : (java.util.List<Element>) words.getChildren("word"))
					{
						ArrayList<String> accu = new ArrayList<String>();
						for (Element prop : (java.util.List<Element>) word.getChildren("prop"))
						{
							String replacement = prop.getAttributeValue("out");
							if ("delete".equals(prop.getAttributeValue("delete")))
								replacement = ">" + replacement;
							accu.add(replacement);
						}
						propositions.put(word.getAttributeValue("in"), accu.toArray(new String[accu.size()]));
					}
					load(root);

				}
			}
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);
		}

	}

	/**
	 * Opens the modal dialog on the nearest frame or dialog and returns its choice, or null when
	 * there is no such window, it was cancelled, or an error was shown.
	 */
	private String getSpellCheck(String key)
	{
		if (!isEditable())
			return null;
		try
		{
			final DialogSpellCheck dialog;
			final Window frame = Utils.getFirstFrameOrDialog(this);
			if (frame instanceof JFrame)
				dialog = new DialogSpellCheck((JFrame) frame, key);
			else
				dialog = frame instanceof JDialog ? new DialogSpellCheck((JDialog) frame, key) : null;
			return dialog == null ? null : dialog.selected;
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);

		}
		return null;
	}

	/**
	 * Shows picture titles, alt text or "URL:" link targets in read-only mode. In edit mode it
	 * shows the span's own tip, its style and the enclosing tag path, then the document length,
	 * for example "<body><p>… : 42 c". Embedded code blocks supply their own tip when no span is
	 * hit.
	 */
	public String getToolTipText(MouseEvent event)
	{
		final Point pos = event.getPoint();
		final Span span = main.findSpan(pos, false);
		if (span == null)
		{
			final Block block = main.findBlock(pos);
			if (block instanceof EmbedCode)
			{
				final String tip = ((EmbedCode) block).getToolTipText();
				if (tip != null)
					return tip;
			}
			return super.getToolTipText(event);
		}

		if (!editable)
		{
			if (span instanceof Picture)
			{
				final Picture picture = (Picture) span;
				final String title = picture.title;
				if (title != null && title.length() > 0)
					return title;
			}
			if (span.alt != null)
				return span.alt;
			if (span.link != null && span.link.startsWith("URL:"))
				return span.link.substring(4);

			return super.getToolTipText(event);
		}

		final StringBuffer info = new StringBuffer(80);

		final String userTip = span.getToolTipText();
		if (userTip != null && userTip.length() > 0)
			info.insert(0, userTip);

		span.getStyle(info);

		// Prepends each ancestor's tag, innermost first, so the path reads outermost to innermost.
		// A cell also gets "<tr>" in front of its own tag.
		for (Block b = span.para; b != null; b = b.parent)
		{
			info.insert(0, '>').insert(0, b.tag).insert(0, '<');
			if (b instanceof Cell)
				info.insert(0, "<tr>");
		}

		info.append(" : ").append(getLength()).append(" c");
		return info.toString();
	}


	/**
	 * Modal dialog. `init` shows it, so construction returns only after it is disposed; `selected`
	 * then holds the replacement, or null.
	 */
	private final class DialogSpellCheck extends JDialog implements ActionListener, ItemListener
	{
		private String word;
		private int style;
		private JComboBox cb;
		private JButton bOk, bAdd, bRemove, bCancel;
		private String selected;

		DialogSpellCheck(Frame frame, String title)
		{
			super(frame, I18n.AToms.tr("Orthographe"), true);
			init(title);
		}

		DialogSpellCheck(Dialog frame, String title)
		{
			super(frame, I18n.AToms.tr("Orthographe"), true);
			init(title);
		}

		/**
		 * Re-cases a suggestion to match the flagged word: 1 lower, 2 upper, 3 capitalised
		 * (keeping a leading ">"), 0 unchanged. With style 3, "maisons" becomes "Maisons"; strings
		 * shorter than two characters are returned as they are.
		 */
		private String convert(String s)
		{
			switch (style)
			{
				case 1:
					return s.toLowerCase(Locale.FRENCH);
				case 2:
					return s.toUpperCase(Locale.FRENCH);
				case 3:
					if (s.startsWith(">"))
						return ">" + convert(s.substring(1));
					if (s.length() >= 2)
						return s.substring(0, 1).toUpperCase(Locale.FRENCH) + s.substring(1).toLowerCase(Locale.FRENCH);
					else
						break;
				case 0:
				default:
					return s;
			}
			return s;
		}

		private void init(String title)
		{
			// The lowercase test comes first, so a word without letters such as "123" counts as
			// style 1.
			if (title.toLowerCase(Locale.FRENCH).equals(title))
				style = 1;
			else if (title.toUpperCase(Locale.FRENCH).equals(title))
				style = 2;
			else if (title.length() >= 2 && Character.isUpperCase(title.charAt(0)) && title.substring(1).toLowerCase(Locale.FRENCH).equals(title.substring(1)))
				style = 3;
			else
				style = 0;

			word = title;

			getContentPane().setLayout(new BorderLayout());

			JPanel p;
			getContentPane().add(p = new JPanel(new java.awt.GridLayout(2, 1)), java.awt.BorderLayout.WEST);
			p.add(new javax.swing.JLabel(I18n.AToms.tr("Mot") + " : ", javax.swing.JLabel.RIGHT));
			p.add(new javax.swing.JLabel(I18n.AToms.tr("Suggestions") + " : ", javax.swing.JLabel.RIGHT));

			getContentPane().add(p = new JPanel(new java.awt.GridLayout(2, 1)), BorderLayout.CENTER);
			JTextField field = new javax.swing.JTextField(title);
			p.add(field);
			field.setEditable(false);

			// Converts the stored array in place, so the entries in `propositions` are re-cased as
			// well. A word without suggestions offers only itself.
			String[] suggestions = propositions.get(title);
			if (suggestions == null)
			{
				suggestions = new String[1];
				suggestions[0] = title;
			}
			else
				for (int i = 0; i < suggestions.length; i++)
					suggestions[i] = convert(suggestions[i]);
			p.add(cb = new JComboBox(suggestions));
			cb.setEditable(true);
			AutoCompletion.enable(cb);

			getContentPane().add(p = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
			p.add(bOk = ToolkitHelper.createButton("OK"));
			bOk.addActionListener(this);

			// The add and remove buttons appear only when the toolbar allows them. The item
			// listener that enables removal is attached only with the remove button.
			if (toolbar.MAY_ADD_WORD)
			{
				p.add(bAdd = new JButton(I18n.AToms.tr("Ajouter") + " " + title, ToolkitHelper.getIcon("images/save24.gif")));
				bAdd.addActionListener(this);
			}

			if (toolbar.MAY_REMOVE_WORD)
			{
				p.add(bRemove = new JButton(I18n.AToms.tr("Retirer"), ToolkitHelper.getIcon("images/open24.gif")));
				bRemove.addActionListener(this);
			}

			p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
			bCancel.addActionListener(this);

			Utils.pack(this);

			getRootPane().setDefaultButton(bOk);


			if (toolbar.MAY_REMOVE_WORD)
				cb.addItemListener(this);

			if (suggestions.length > 0)
				cb.setSelectedIndex(0);
			setVisible(true);
		}

		/**
		 * OK keeps the trimmed text only if it is non-empty and differs from the word, stripping a
		 * leading ">". Add asks for confirmation and, if the server accepts it, returns the word
		 * itself. Remove applies only to ">" entries and drops the entry from the list once the
		 * server accepts.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				final Object source = e.getSource();
				if (!(source instanceof JButton))
					return;

				String s = (String) cb.getSelectedItem();
				if (s != null)
					s = s.trim();

				if (source == bCancel)
					dispose();
				else if (source == bAdd)
				{
					if (!toolbar.MAY_ADD_WORD)
						return;
					if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Etes-vous sûr de vouloir ajouter \"{0}\" au dictionnaire ?", new Object[]{word}), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						return;

					if (params.clientXML.addWordToSpellCheck(Toolbar.currentLanguageForSpellCheck, word))
					{
						selected = word;
						dispose();
					}
				}
				else if (source == bRemove)
				{
					if (!toolbar.MAY_REMOVE_WORD)
						return;
					// Only entries starting with ">" (words users added) are removed, and the
					// prefix is stripped before the request.
					if (s == null || s.length() == 0 || !s.startsWith(">"))
						return;
					if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Etes-vous sûr de vouloir rayer \"{0}\" du dictionnaire ?", new Object[]{word}), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						return;

					if (params.clientXML.removeWordToSpellCheck(Toolbar.currentLanguageForSpellCheck, s.substring(1)))
					{
						DefaultComboBoxModel model = (DefaultComboBoxModel) cb.getModel();
						model.removeElement(s);
					}
				}
				else if (source == bOk)
				{
					if (s != null && s.length() > 0 && !s.equals(word))
					{
						if (s.startsWith(">"))
							s = s.substring(1);
						selected = s;
					}
					dispose();
				}
			}
			catch (Exception ex)
			{
				params.showErrorMessage(this, ex);
			}
		}

		public void itemStateChanged(java.awt.event.ItemEvent e)
		{
			// Removal is enabled only while a ">" entry is selected.
			if (e.getSource() == cb && toolbar.MAY_REMOVE_WORD)
			{
				final Object s = cb.getSelectedItem();
				bRemove.setEnabled(s != null && s.toString().startsWith(">"));
			}
		}
	}

	public String getXmlFilter()
	{
		return xmlFilter;
	}

	public void setXmlFilter(String filter)
	{
		this.xmlFilter = filter;
	}

	public String getXmlTop()
	{
		return xmlTop;
	}

	public void setXmlTop(String filter)
	{
		this.xmlTop = filter;
	}

	public String getCatFilter()
	{
		return catFilter;
	}

	public void setCatFilter(String attributeValue)
	{
		this.catFilter = attributeValue;
	}

	public String getCatRoot()
	{
		return catRoot;
	}

	public void setCatRoot(String attributeValue)
	{
		this.catRoot = attributeValue;
	}

	public boolean getAcceptUnknown()
	{
		return acceptUnknown;
	}

	public void setAcceptUnknown(boolean attributeValue)
	{
		this.acceptUnknown = attributeValue;
	}

	/**
	 * Works out which sibling blocks the selection covers. It takes the common ancestor of the
	 * parents of the two end paragraphs, stepping from "li" up to its list. Tables, rows and
	 * definition lists are refused. The covered children are selected, and candidate changes are
	 * built from the button's command: one runs at once, several appear as a popup menu under the
	 * button.
	 */
	void button(JButton button)
	{
		final String action = button.getActionCommand();

		final SpanItem spanItemStart = main.find(caretPos);
		if (spanItemStart == null || spanItemStart.span == null || spanItemStart.span.para == null)
			return;

		SpanItem spanItemEnd;
		if (caretMark == -1 || caretPos == caretMark)
			spanItemEnd = spanItemStart;
		else
			spanItemEnd = main.find(caretMark);
		if (spanItemEnd == null || spanItemEnd.span == null || spanItemEnd.span.para == null)
			return;

		Block ancestor = Block.commonAncestorOf(spanItemStart.span.para.parent, spanItemEnd.span.para.parent);
		if (ancestor == null)
			return;

		if (ancestor.tag.equals("li"))
			ancestor = ancestor.parent;

		final Block parent = ancestor;

		if (parent.tag.equals("table") || parent.tag.equals("tr") || parent.tag.equals("dl"))
			return;

		int spanIndex1 = -1, spanIndex2 = -1;
		for (int i = 0; i < parent.blocks.size(); i++)
		{
			final Block child = parent.blocks.get(i);

			if (spanIndex1 < 0 && child.isParentOf(spanItemStart.span.para))
				spanIndex1 = i;

			if (spanIndex2 < 0 && child.isParentOf(spanItemEnd.span.para))
				spanIndex2 = i;
		}

		final int index1 = Math.min(spanIndex1, spanIndex2);
		final int index2 = Math.max(spanIndex1, spanIndex2);

		if (index1 < 0 || index2 < 0)
			return;

		// Selects from the first covered block's start to the last one's end; blocks at 0..9 and
		// 20..29 give 0..29.
		moveTo(parent.blocks.get(index1));
		final int aAnchor = caretMark;
		moveTo(parent.blocks.get(index2));
		select(aAnchor, caretPos);

		final ArrayList<Update> updates = new ArrayList<Update>();

		if (action.equals("ul") || action.equals("ol"))
			commandList(updates, action, parent, index1, index2);
		else if (action.equals("indent"))
			commandIndent(updates, parent, index1, index2);
		else if (action.equals("outdent"))
			commandOutdent(updates, parent, index1, index2);
		else if (action.equals("style"))
			commandStyle(updates, parent, index1, index2);
		else
			;

		if (updates.isEmpty())
			return;

		if (updates.size() == 1)
		{
			try
			{
				updates.get(0).execute();
			}
			catch (Exception ex)
			{
				params.showErrorMessage(this, ex);
			}
		}
		else
		{
			final JPopupMenu menu = new JPopupMenu();
			for (final Update u : updates)
			{
				final JMenuItem menuItem = new JMenuItem(u.toString());
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							u.execute();
						}
						catch (Exception ex)
						{
							params.showErrorMessage(Editor.this, ex);
						}
					}
				});
				menu.add(menuItem);
			}
			Utils.setFont(menu, AbstractModule.MICRO_FONT);
			menu.show(button, 0, button.getHeight());
		}
	}

	/**
	 * Blockquote outdent: blocks after the selection move into a new blockquote placed after the
	 * parent. The selected blocks go between the two, and inserting them in reverse at one index
	 * keeps their order, so `bq[A,B,C,D]` with B..C selected becomes `bq[A], B, C, bq[D]`. An
	 * emptied parent is removed and adjacent blockquotes are merged.
	 */
	private void commandOutdent(ArrayList<Update> updates, final Block parent, final int index1, final int index2)
	{
		if (parent.tag.equals("blockquote"))
		{
			updates.add(new Update(I18n.AToms.tr("Retirer :") + ' ' + getFullName("blockquote"))
			{
				void execute() throws Exception
				{
					final Block superParent = parent.parent;
					int paraIndex = superParent.blocks.indexOf(parent) + 1;

					if (index2 + 1 < parent.blocks.size())
					{
						final Block newParent = new Simple(Editor.this, superParent, "blockquote");
						superParent.blocks.add(paraIndex, newParent);
						for (int i = index2 + 1, num = parent.blocks.size(); i < num; i++)
						{
							final Block moved = parent.blocks.remove(index2 + 1);
							newParent.blocks.add(moved);
							moved.parent = newParent;
						}
					}

					for (int i = index2; i >= index1; i--)
					{
						final Block moved = parent.blocks.remove(i);
						superParent.blocks.add(paraIndex, moved);
						moved.parent = superParent;
					}

					if (parent.blocks.isEmpty())
						superParent.blocks.remove(parent);

					superParent.touchAll();

					mergeBlock(main, "blockquote", false);
					recalc(true);
				}
			});
		}
		else if (parent.tag.equals("ul") || parent.tag.equals("ol"))
		{
			updates.add(new Update(I18n.AToms.tr("Retirer de la liste, changer en {0}", new Object[]{getFullName("p")}))
			{
				void execute() throws Exception
				{
					final Block superParent = parent.parent;
					int paraIndex = superParent.blocks.indexOf(parent) + 1;

					if (index2 + 1 < parent.blocks.size())
					{
						final Block newParent = new List(Editor.this, superParent, parent.tag);
						superParent.blocks.add(paraIndex, newParent);
						for (int i = index2 + 1, num = parent.blocks.size(); i < num; i++)
						{
							final Block moved = parent.blocks.remove(index2 + 1);
							newParent.blocks.add(moved);
							moved.parent = newParent;
						}
					}

					for (int i = index2; i >= index1; i--)
					{
						final Block item = parent.blocks.remove(i);
						for (int j = item.blocks.size() - 1; j >= 0; j--)
						{
							final Block moved = item.blocks.remove(j);
							superParent.blocks.add(paraIndex, moved);
							moved.parent = superParent;
						}
					}

					if (parent.blocks.isEmpty())
						superParent.blocks.remove(parent);

					superParent.touchAll();

					recalc(true);
				}
			});
		}
	}

	/**
	 * Inside a list, the selected items move into a new nested list of the same tag, held by a new
	 * "li" at the selection's place. Elsewhere, they are wrapped in a new blockquote and adjacent
	 * blockquotes are merged throughout the document.
	 */
	private void commandIndent(ArrayList<Update> updates, final Block parent, final int index1, final int index2)
	{
		if (parent.tag.equals("ol") || parent.tag.equals("ul"))
		{
			updates.add(new Update(I18n.AToms.tr("Créer une liste dans la liste :") + ' ' + getFullName(parent.tag))
			{
				void execute() throws Exception
				{
					final Block newParent = new List(Editor.this, null, parent.tag);

					for (int i = index1; i <= index2; i++)
					{
						final Block moved = parent.blocks.remove(index1);
						newParent.blocks.add(moved);
						moved.parent = newParent;
					}

					final Block item = new Simple(Editor.this, parent, "li");
					parent.blocks.add(index1, item);
					item.parent = parent;

					item.blocks.add(newParent);
					newParent.parent = item;

					parent.touchAll();

					recalc(true);
				}
			});
		}
		else
		{
			updates.add(new Update(I18n.AToms.tr("Ajouter") + " : " + getFullName("blockquote"))
			{
				void execute() throws Exception
				{
					final Block newParent = new Simple(Editor.this, parent, "blockquote");

					for (int i = index1; i <= index2; i++)
					{
						final Block moved = parent.blocks.remove(index1);
						newParent.blocks.add(moved);
						moved.parent = newParent;
					}

					parent.blocks.add(index1, newParent);
					newParent.parent = parent;
					parent.touchAll();

					mergeBlock(main, "blockquote", false);
					recalc(true);
				}
			});
		}
	}

	/**
	 * A single selected "li" or "blockquote" with children applies the change to its children
	 * instead. A change is offered only if every target is a `Para` tagged h2–h6 or p. One entry
	 * per tag is offered in that order, with the current tag in bold when one block is targeted.
	 * Running an entry only rewrites the tags.
	 */
	private void commandStyle(final ArrayList<Update> updates,
	                          final Block parent, final int index1, final int index2)
	{

		Block sourceParent = parent;
		int sourceIndex1 = index1, sourceIndex2 = index2;

		if (index2 == index1)
		{
			final Block item = parent.blocks.get(index1);
			if (item.blocks.size() > 0 && (item.tag.equals("li") || item.tag.equals("blockquote")))
			{
				sourceParent = item;
				sourceIndex1 = 0;
				sourceIndex2 = item.blocks.size() - 1;
			}
		}


		final LinkedHashSet<String> converted = new LinkedHashSet<String>(Arrays.asList(new String[]{"h2", "h3", "h4", "h5", "h6", "p"}));

		boolean compatible = true;

		for (int i = sourceIndex1; i <= sourceIndex2 && compatible; i++)
		{
			final Block child = sourceParent.blocks.get(i);
			if (!(child instanceof Para) || !converted.contains(child.tag))
				compatible = false;
		}

		if (!compatible)
			return;

		final Block sourceNewParent = sourceParent;
		final int sourceNewIndex1 = sourceIndex1;
		final int sourceNewIndex2 = sourceIndex2;

		for (final String tag : converted)
		{
			String name = "<html>";
			String tip = "</html>";

			if (sourceNewIndex1 == sourceNewIndex2 && tag.equals(sourceNewParent.blocks.get(sourceNewIndex1).tag))
			{
				name += "<b>";
				tip = "</b>" + tip;
			}

			updates.add(new Update(name + getFullName(tag) + tip)
			{
				void execute() throws Exception
				{
					for (int i = sourceNewIndex1; i <= sourceNewIndex2; i++)
					{
						final Block item = sourceNewParent.blocks.get(i);
						item.tag = tag;
					}

					sourceNewParent.touchAll();

					recalc(true);
				}
			});
		}
	}

	/**
	 * Inside a list of the other type, the whole list is retagged when every item is selected;
	 * otherwise the selection moves into a nested list of the new type. Inside a list of the same
	 * type, a partial selection is nested and a full selection offers nothing. Outside lists, two
	 * or more selected blocks that are all lists of this tag are merged into the first; otherwise
	 * each block is wrapped in an "li" of a new list.
	 */
	private void commandList(ArrayList<Update> updates, final String action,
	                         final Block parent, final int index1, final int index2)
	{
		if (parent.tag.equals("ul") || parent.tag.equals("ol"))
		{
			if (!parent.tag.equals(action))
			{
				updates.add(new Update(I18n.AToms.tr("Changer {0} en {1}", new Object[]{getFullName(parent.tag), getFullName(action)}))
				{
					void execute() throws Exception
					{
						if (index1 != 0 || index2 != parent.blocks.size() - 1)
						{
							final Block newList = new List(Editor.this, null, action);

							for (int i = index1; i <= index2; i++)
							{
								final Block moved = parent.blocks.remove(index1);
								newList.blocks.add(moved);
								moved.parent = newList;
							}

							final Block newItem = new Simple(Editor.this, parent, "li");
							parent.blocks.add(index1, newItem);
							newItem.parent = parent;

							newItem.blocks.add(newList);
							newList.parent = newItem;

							parent.touchAll();
							recalc(true);
						}
						else
						{
							parent.tag = action;
							parent.touchAll();

							recalc(true);
						}
					}
				});
			}
			else if (index1 != 0 || index2 != parent.blocks.size() - 1)
			{
				updates.add(new Update(I18n.AToms.tr("Créer une liste dans la liste :") + ' ' + getFullName(action))
				{
					void execute() throws Exception
					{
						final Block newList = new List(Editor.this, null, action);

						for (int i = index1; i <= index2; i++)
						{
							final Block moved = parent.blocks.remove(index1);
							newList.blocks.add(moved);
							moved.parent = newList;
						}

						final Block newItem = new Simple(Editor.this, parent, "li");
						parent.blocks.add(index1, newItem);
						newItem.parent = parent;

						newItem.blocks.add(newList);
						newList.parent = newItem;

						parent.touchAll();
						recalc(true);
					}
				});
			}
		}
		else
		{
			int listCount = 0;
			for (int i = index1; i <= index2; i++)
			{
				if (parent.blocks.get(i).tag.equals(action))
					listCount++;
			}

			if (listCount >= 2 && listCount == index2 - index1 + 1)
			{
				updates.add(new Update(I18n.AToms.tr("Fusionner les listes :") + ' ' + getFullName(action))
				{
					void execute() throws Exception
					{
						final Block baseList = parent.blocks.get(index1);

						for (int j = index1 + 1; j <= index2; j++)
						{
							final Block list = parent.blocks.remove(index1 + 1);
							for (final Block item : list.blocks)
							{
								baseList.blocks.add(item);
								item.parent = baseList;
							}
						}

						parent.touchAll();
						recalc(true);
					}
				});
			}
			else
			{
				updates.add(new Update(I18n.AToms.tr("Créer une liste :") + ' ' + getFullName(action))
				{
					void execute() throws Exception
					{
						final Block newList = new List(Editor.this, parent, action);

						for (int i = index1; i <= index2; i++)
						{
							final Block item = parent.blocks.remove(index1);
							final Block newListItem = new Simple(Editor.this, newList, "li");
							newListItem.blocks.add(item);
							item.parent = newListItem;
							newList.blocks.add(newListItem);
							newListItem.parent = newList;
						}

						parent.blocks.add(index1, newList);
						newList.parent = parent;

						parent.touchAll();
						recalc(true);
					}
				});
			}
		}
	}

	/**
	 * Joins adjacent children of `root` that both carry `type`, moving the second's children into
	 * the first. `i--` re-checks the same position, so `[bq(A), bq(B), bq(C)]` becomes
	 * `[bq(A,B,C)]`. Once a level changes, `isChanged` is passed down, so every block beneath it
	 * is touched too.
	 */
	private void mergeBlock(Block root, String type, boolean isChanged)
	{
		for (int i = 0; i < root.blocks.size() - 1; i++)
		{
			final Block block1 = root.blocks.get(i);
			final Block block2 = root.blocks.get(i + 1);
			if (type.equals(block1.tag) && type.equals(block2.tag))
			{
				root.blocks.remove(i + 1);
				for (Block block3 : block2.blocks)
				{
					block1.blocks.add(block3);
					block3.parent = block1;
				}
				isChanged = true;
				i--;
			}
		}

		if (isChanged)
			root.touch();
		for (Block block : root.blocks)
			mergeBlock(block, type, isChanged);
	}

	/**
	 * A labelled restructuring action. The label becomes the popup menu text through `toString`,
	 * and `execute` performs the change and lays out again.
	 */
	private abstract class Update
	{
		final String name;

		Update(String name)
		{
			this.name = name;
		}

		public final String toString()
		{
			return name;
		}

		abstract void execute() throws Exception;
	}
}
