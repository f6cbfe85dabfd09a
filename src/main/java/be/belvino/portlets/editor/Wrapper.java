package be.belvino.portlets.editor;

import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 *
 * An editor component's rectangular area.
 *
 * It is first a <code>JPanel</code> using a <code>BorderLayout</code>.
 * It supports a <code>WrapperBorder</code> which draws a frame as well as a zone name.
 * Then, it can contain either no content (one button to its north is necessary in that case).
 * Or a single child (possibly through a button to its north) which can be either a layout or a component.
 *
 *
 */
final class Wrapper extends JPanel implements MouseListener, MouseMotionListener, ActionListener {

	/** 
	 * The font to use.
	 */
	static final Font FONT=new Font("Verdana",Font.PLAIN,9);
	
	/**
	 * The corresponding border.
	 */
	private final WrapperBorder border;
	
	/**
	 * The zone name.
	 */
	String zone;

	/**
	 * The optional caching characteristics.
	 */
	private String cache;

	/**
	 * The transfer handler to use for drag and drop.
	 */
	private static final WrapperTransferHandler transferHandler;
	
	static {
		// One handler instance serves every wrapper, so its source, destination and highlight
		// fields describe the single drag in progress across all wrappers.
		transferHandler=new WrapperTransferHandler();
	}

	/**
	 * The optional property map.
	 */
	private HashMap<String, String> properties;

	/**
	 * The current child. Null if no content is present.
	 */
	private AbstractPortletComponent content;

	/**
	 * The main button to use, that may not exist, when a content is present, but can only in this case.
	 */
	private JButton bConfig;
	
	/**
	 * The editor.
	 */
	final PortletEditorComponent editor;
	
	/**
	 * Constructor with no content. Uses default parameters.
	 * @param editor The editor.
	 */
	Wrapper(final PortletEditorComponent editor) throws Exception {
		this(editor,new Element("container"));
	}
	
	/**
	 * Constructor with content. Uses default parameters.
	 * @param editor The editor.
	 * @param context The context document. It must be a container.
	 */
	Wrapper(final PortletEditorComponent editor,final Document context) throws Exception {
		// This must come first: the element constructor assigns editor and border, which
		// loadContent needs.
		this(editor);
		
		final AbstractPortletComponent component=
			AbstractPortletLayout.loadContainer(editor,context.getRootElement(),null);

		loadContent(component);
	}

	/**
	 * Constructor with content. Uses default parameters.
	 * @param editor The editor.
	 * @param xml The initial content.
	 */
	Wrapper(final PortletEditorComponent editor,final Element xml) throws Exception {
		super(new BorderLayout());
		
		this.editor=editor;

		this.border=new WrapperBorder(Color.lightGray);

		// The move cursor marks the whole panel as a drag handle. mouseMoved switches to a hand
		// only over the top-right corner of a layout.
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

		// mousePressed starts drags through getTransferHandler(), so without this line no drag can
		// begin.
		setTransferHandler(transferHandler);

		addMouseListener(this);
		addMouseMotionListener(this);
		// This runs last because loadContent reads editor.isEditable() and reconfigures border,
		// both assigned above.
		load(xml);
	}
	
	/**
	 * Sets or removes the value of the given property.
	 * @param name The property name. Not null.
	 * @param value The value. Null to remove the property.
	 */
	void setProperty(final String name,final String value) {
		// The map is created on first use; getProperty treats a missing map as having no
		// properties.
		if (properties==null) properties=new HashMap<String, String>();
		if (value!=null) properties.put(name,value);
		else properties.remove(name);
	}

	/**
	 * Returns the value of the given property.
	 * @param name The property name. Not null.
	 * @return The value.
	 */
	String getProperty(final String name) {
		if (properties==null) return null;
		return properties.get(name);
	}
	
	/**
	 * Returns the content.
	 * @return The content, if any.
	 */
	AbstractPortletComponent getContent() {
		return content;
	}
	
	/**
	 * Tells whether this wrapper is empty or not.
	 * @return True if that component is currently empty.
	 */
	boolean isEmpty() {
		return content==null;
	}
	
	/**
	 * Sets the border color to use.
	 * @param color The color.
	 */
	void setBorder(final Color color) {
		border.setColor(color);
		repaint();
	}
	
	/**
	 * Lays out itself and all possible children using the proposed total container width.
	 * Note that this method does not compute its own parents, so the proposed width is likely to be wrong.
	 * It is better to use constant positions.
	 * @param width The proposed total container width.
	 * @return Its expected size.
	 */
	Dimension layout(final int width) {
		// The zone text is set before any insets are read, because text adds 2 pixels to the top
		// inset.
		border.setText(zone);
		if (content instanceof AbstractPortletLayout) {
			final Dimension size=((AbstractPortletLayout)content).layout(width);
			// For layouts getBorder() is the bevel-plus-wrapper compound, so both borders' insets
			// are added. Without zone text the wrapper part alone adds 11 per side (THICKNESS).
			final Insets insets=getBorder().getBorderInsets(this);
			size.width+=insets.left + insets.right;
			size.height+=insets.top + insets.bottom;
			setPreferredSize(size);
			return size;
		}
		
		// Content that is neither a layout nor an include keeps its current preferred size, and
		// the width is ignored.
		if (!(content instanceof Include)) return getPreferredSize();

		final JScrollPane pane=(JScrollPane)content.getComponent();
		if (pane==null) return getPreferredSize();

		final Include include=(Include)content;
		final Insets insets=getBorder().getBorderInsets(this);

		Dimension size;
		// The include's width follows the proposed width, minus insets, minus 60; its height is
		// fixed at 240. For example, width 500 with 11-pixel side insets gives 418x240.
		size=new Dimension(width - insets.left - insets.right - 60, 240);
		include.component.setPreferredSize(size);
		include.component.setSize(size);
		include.component.touch(false);

		return getPreferredSize();
	}
	
	/**
	 * Clicking on a layout edits it.
	 */
	public void mouseClicked(final MouseEvent event) {
		if (!editor.isEditable()) return;

		// Clicking edits layouts only, and only while the editor is editable.
		if (!(content instanceof AbstractPortletLayout)) return; // do it only for layouts
	
		try {
			final AbstractPortletLayout layout=AbstractPortletLayout.findLayoutAround(this);
			if (content!=null) edit(layout);
			else {
				Wrapper component=Wrapper.create(editor,layout,bConfig);
				if (component!=null) load(component.save());
			}
		}
		catch(final Exception e) {
			editor.params.showErrorMessage(this,e);
		}
	}

	/**
	 * Entering darkens the border.
	 */
	public void mouseEntered(final MouseEvent event) {
		setBorder(Color.gray);
	}
	
	/**
	 * Exiting restores the border.
	 */
	public void mouseExited(final MouseEvent event) {
		setBorder(Color.lightGray);
	}
	
	/**
	 * Edits the content. The parent layout must be passed.
	 * @param layout The parent.
	 * @throws Exception If the edition fails.
	 */
	void edit(final AbstractPortletLayout layout) throws Exception {
		if (!editor.isEditable()) return;

		// Snapshot before editing. An unchanged result skips load, which would rebuild every child
		// and touch the editor.
		final Element previous=save();
		final Element e=content.edit(layout,this);
		if (!JDomHelper.equals(previous,e)) load(e);
	}
	
	/**
	 * Paints the wrapper. Overridden to paint internal data when content is a layout.
	 */
	protected void paintChildren(final Graphics g) {

		// Children are painted first so the layout's own drawing and its icon land on top of them.
		super.paintChildren(g);
		
		if (content instanceof AbstractPortletLayout) {
			// Drawing starts one pixel inside the insets of the wrapper border.
			final Insets insets=border.getBorderInsets(this);
			((AbstractPortletLayout)content).paint((Graphics2D)g,insets.left + 1, insets.top + 1);
			final Icon icon=content.getIcon();
			// The icon sits in the top-right corner, the same 20x20 area that mousePressed and
			// mouseMoved treat specially.
			if (icon!=null) icon.paintIcon(this,g,getWidth()-icon.getIconWidth(),0);
		}
	}
	
	/**
	 * Pressing the button edits the content, or creates one if none is present.
	 */
	public void actionPerformed(final ActionEvent event) {
		try {
			// Only the config button is handled; loadContent registers this listener on nothing
			// else.
			if (event.getSource()!=bConfig) return;
		
			if (editor.isEditable()) {
				final AbstractPortletLayout layout=AbstractPortletLayout.findLayoutAround(this);
				if (content!=null) edit(layout);
				else {
					Wrapper component=Wrapper.create(editor,layout,bConfig);
					// create returns a separate wrapper. Its saved XML is loaded here so this
					// wrapper keeps its place in the parent layout.
					if (component!=null) load(component.save());
				}
			}
		}
		catch(final Exception x) {
			editor.params.showErrorMessage(this,x);
		}
	}
	
	/**
	 * Pressing the button does something: it starts the drag if applicable.
	 */
	public void mousePressed(final MouseEvent event) {
		if (!editor.isEditable()) return;

		// A press in the top-right 20x20 corner of a layout does not start a drag, leaving it to
		// mouseClicked.
		if ( (content instanceof AbstractPortletLayout) &&
			(event.getX() > getWidth() - 20) && (event.getY() < 20) ) return;

		getTransferHandler().exportAsDrag(this,event,TransferHandler.MOVE);
	}
	
	/**
	 * Releasing the button does nothing.
	 */
	public void mouseReleased(final MouseEvent event) {
	}
	
	/**
	 * Dragging does nothing.
	 */
	public void mouseDragged(final MouseEvent event) {
	}

	/**
	 * Moving changes the cursor.
	 */
	public void mouseMoved(final MouseEvent event) {
		if (!editor.isEditable()) return;

		if (!(content instanceof AbstractPortletLayout)) return; // do it only for layouts
	
		// This uses the same 20-pixel corner test as mousePressed; keep the two in step.
		if ((event.getX() > getWidth() - 20) && (event.getY() < 20))
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}
	
	/**
	 * Tells whether a child layout contains the given component (or is equal to it).
	 * @param component The component.
	 * @return True if already contained.
	 */
	boolean contains(final Wrapper component) {
		if (component==null) return false;
		// A wrapper contains itself. importData relies on this to refuse a drop that would put a
		// wrapper inside itself or its own descendants.
		if (component==this) return true;
		if (content==null) return false;
		return content.contains(component);
	}
	
	/**
	 * Loads itself using the given content.
	 * @param content The content.
	 * @see #save()
	 */
	void loadContent(final AbstractPortletComponent content) throws Exception {
		// The old button is discarded by removeAll below, so it stops notifying this wrapper
		// first.
		if (bConfig!=null) bConfig.removeActionListener(this);
		
		removeAll();
		// Rule: bConfig exists only when there is no content (plus button) or the content is a
		// PortletInPage (named button).
		bConfig=null;
		this.content=content;
		setToolTipText(null);
		if (content==null) {
			final Icon icon=ToolkitHelper.getIcon("images/micro_plus.gif");
			bConfig=new JButton(icon);
			bConfig.setPreferredSize(new Dimension(icon.getIconWidth() + 3, icon.getIconHeight() + 3));
			bConfig.setToolTipText("Ajouter");
		}
		else if (content instanceof PortletInPage) {
			bConfig=new JButton(content.getComponentName(),content.getIcon());
			bConfig.setHorizontalTextPosition(SwingConstants.CENTER);
			bConfig.setVerticalTextPosition(SwingConstants.TOP);
		}
		else setToolTipText(content.getComponentName());

		if (bConfig!=null) {
			bConfig.addActionListener(this);
			bConfig.setEnabled(editor.isEditable());
			bConfig.setCursor(Cursor.getDefaultCursor());
			add(bConfig,BorderLayout.NORTH);
		}

		setBorder(border); // since everything has changed, this is the only way to make the border change
		
		if (content!=null) {
			// The component stroke is the default. Layouts, shared portlets and includes override
			// it, while an unshared PortletInPage keeps it.
			border.setLayout(WrapperBorder.TYPE_COMPONENT);
			if (content.getComponent()!=null) add(content.getComponent(),BorderLayout.CENTER);
			if (content instanceof AbstractPortletLayout) {
				border.setLayout(WrapperBorder.TYPE_LAYOUT);
				// Layouts get a lowered bevel outside the wrapper border, replacing the plain
				// border set above.
				setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED),border));
			}
			else if (content instanceof PortletInPage) {
				if (((PortletInPage)content).isShared()) border.setLayout(WrapperBorder.TYPE_SHARED);
			}
			else if (content instanceof Include) {
				border.setLayout(WrapperBorder.TYPE_SHARED);
			}
		}
		else {
			border.setLayout(WrapperBorder.TYPE_NONE);
		}

		Utils.setFont(this,FONT); // this can be done only once some changes have been done

		// The parent layout is notified and the editor touched on every load, even when the
		// content did not change.
		AbstractPortletLayout.notifyWrapperChanged(this);

		editor.touch(false);
	}
	
	/**
	 * Loads itself using the given context.
	 * @param xml The context. May be null.
	 * @see #save()
	 */
	void load(final Element xml) throws Exception {
		loadContent(AbstractPortletComponent.loadComponent(editor,xml));
		
		// zone and cache come from attributes of the same element; a null element clears both.
		if (xml!=null) {
			zone=xml.getAttributeValue("zone");
			cache=xml.getAttributeValue("cache");
		}
		else zone=cache=null;
	}
	
	/**
	 * Saves itself.
	 * @return Null if no content is present.
	 * @see #load(Element)
	 */
	Element save() throws Exception {
		// An empty wrapper saves as null. createTransferable refuses empty sources, so a drag
		// never serializes a null root.
		if (content==null) return null;
		
		final Element e=content.save();
		if (e!=null) {
			// zone and cache are written onto the content's element, where load reads them back.
			if (zone!=null) e.setAttribute("zone",zone);
			if (cache!=null) e.setAttribute("cache",cache);
		}
		return e;
	}
	
	/**
	 * When the editor changes state, we enable or disable the component.
	 */
	void changeState() {
		if (bConfig!=null) bConfig.setEnabled(editor.isEditable());
		if (content!=null) content.changeState();
	}

	/**
	 * Defines a wrapper to use as a transferable. The job is quite simple:
	 * it uses an XML string as a gianourmous transferable.
	 */
	final class WrapperTransferable implements Transferable {
		private final String xml;
		
		/**
		 * Constructor with a wrapper. We convert it first to an XML.
		 */
		WrapperTransferable() throws Exception {
			// The XML is captured when the drag starts; later edits to the source do not change
			// the dragged data.
			xml=new XMLOutputter().outputString(new Document(save()));
		}
		
		/**
		 * Picks the only supported data flavor, i.e. the string flavor.
		 * @return The <code>DataFlavor</code> array.
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {DataFlavor.stringFlavor};
		}
		
		/**
		 * Tells if the flavor is supported, i.e. if it is the string flavor.
		 * @param flavor The requested flavor.
		 * @return True if supported. False otherwise.
		 */
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return DataFlavor.stringFlavor.equals(flavor);
		}
		
		/**
		 * Picks the transfer data. We return the only supported format, i.e.
		 * the XML string.
		 * @param flavor The requested flavor. Must be a string.
		 * @return The data.
		 * @throws UnsupportedFlavorException Someone didn't do his job.
		 */
		public Object getTransferData(final DataFlavor flavor)
			throws UnsupportedFlavorException {
			
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return xml;
		}
	}

	/**
	 * Defines a class which performs drag and drop.
	 */
	final static class WrapperTransferHandler extends TransferHandler {
		
		/**
		 * The source component. Null if no drag occured, or the drag was terminated.
		 */
		private Wrapper source;

		/**
		 * The previous destination. Null if no drag occured, or the drag was terminated.
		 */
		private Wrapper destination;

		/**
		 * The element to reload.
		 */
		private Element previousContent;
		
		/**
		 * A highlighted component. Null if nothing has been highlighted yet or if there was a cleanup after the drag ended.
		 */
		private Wrapper highlight;

		/**
		 * Registers actions. We support moves and copies.
		 */
		public int getSourceActions(final JComponent target) {
			return MOVE|COPY;
		}
		
		/**
		 * Imports the transferred data in the underlying component.
		 * @param target The wrapper to bind the data to.
		 * @param transferable The transferable containing the XML string to be loaded.
		 * @return True if the transfer was successful, false otherwise.
		 */
		public boolean importData(final JComponent target,final Transferable transferable) {
			if (!(target instanceof Wrapper)) return false;
			
			destination=(Wrapper)target;
			if (destination==source) return false;
			if (!destination.editor.isEditable()) return false;
			// source is set only for drags started by this handler, so text dropped from elsewhere
			// skips the containment test.
			if ( (source!=null) && (destination.contains(source) || source.contains(destination)) ) return false;

			try {
				// The destination keeps its own zone; any zone attribute in the dropped XML is
				// overwritten after load.
				final String zone=destination.zone;
				// This is kept so that, on a MOVE, exportDone loads it into the source, swapping
				// the two contents. A null value means the destination was empty.
				previousContent=destination.save();
				
				// dropped text may come from anywhere: no external entities
				final SAXBuilder builder=new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				destination.load(builder.build(DataFlavor.stringFlavor.
					getReaderForText(transferable)).getRootElement());
				destination.zone=zone;
			}
			catch(final Exception x) {
				x.printStackTrace();
				return false;
			}

			return true;
		}
		
		/**
		 * Rebuilds a wrapper into an XML string ready to export.
		 * @param component The wrapper which is carried out in the drag.
		 * @return The wrapper as a good XML string, ready to export.
		 */
		protected Transferable createTransferable(final JComponent component) {
			try {
				if (!(component instanceof Wrapper)) return null;

				source=(Wrapper)component;
				destination=null;
				previousContent=null;
				// Empty wrappers cannot be dragged.
				if (source.content==null) return null;
				
				// The source is darkened during the drag; exportDone restores light gray.
				source.setBorder(Color.gray);
				return source.new WrapperTransferable();
			}
			catch(final Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Tells if the component can import what we are about to transfer. We only
		 * check the underlying component.
		 * @param component The target component.
		 * @param flavors The list of flavors we can transfer.
		 * @return Always true provided that the sought component is a wrapper.
		 */
		public boolean canImport(final JComponent component,final DataFlavor[] flavors) {
			if (!(component instanceof Wrapper)) return false;
			
			// This is called repeatedly during a drag and moves the black highlight to the wrapper
			// under the pointer. It accepts every wrapper and leaves rejection to importData.
			setHighlight((Wrapper)component);
			return true;
		}
		
		/**
		 * Sets a highlight to the underlying component. Clearing may occur is needed.
		 * @param component The new component.
		 */
		void setHighlight(final Wrapper component) {
			if (highlight==component) return;
			// The source is never highlighted, so its gray drag border stays visible.
			if (component==source) return;
			if (highlight!=null) highlight.setBorder(Color.lightGray);
			highlight=component;
			if (highlight!=null) highlight.setBorder(Color.black);
		}

		/**
		 * Cleans up after the move.
		 */
		protected void exportDone(final JComponent target,final Transferable transferable,final int action) {
			try {
				setHighlight(null);
				source.setBorder(Color.lightGray);
				source=null;
				
				if (!(target instanceof Wrapper)) return;
				// The source takes the destination's previous content while keeping its own zone.
				if ( (action==MOVE) && (destination!=null) ) {
					final Wrapper wrapper=(Wrapper)target;
					if (wrapper.editor.isEditable()) {
						final String zone=wrapper.zone;
						wrapper.load(previousContent);
						wrapper.zone=zone;
					}
				}
			}
			catch(final Exception x) {
				x.printStackTrace();
			}
			finally {
				// Drag state is reset even after an exception, so the shared handler starts clean
				// for the next drag.
				highlight=null;
				destination=null;
				previousContent=null;
			}
		}
	}

	/**
	 * Picks a layout or a component. The parent layout must be passed.
	 * @param editor The editor.
	 * @param target The target.
	 * @param alternateParent The alternate parent, if any.
	 */
	static Wrapper create(final PortletEditorComponent editor,final AbstractPortletLayout target,final Component alternateParent) {
		try {
			final Element context=DialogNewPortletComponent.pick(alternateParent,editor);
			// A null pick produces no wrapper.
			if (context==null) return null;

			final Wrapper component=new Wrapper(editor,context);
			// The new content is edited at once against the target layout. An empty result returns
			// null, so callers load nothing.
			component.edit(target);
			if (component.isEmpty()) return null;
			
			return component;
		}
		catch(final Exception x) {
			// Errors are reported here; callers only see null.
			editor.params.showErrorMessage(alternateParent,x);
			return null;
		}
	}
}
