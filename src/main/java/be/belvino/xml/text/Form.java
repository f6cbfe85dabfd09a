/*
 * Wraps one embedded Swing form control as an atomic span of extent 1 inside a paragraph, so the
 * editor can lay it out, save it and delete it like a single character. Each constructor picks an
 * inner Item in one of three ways: from a JDOM element by tag name and attributes, around an
 * existing component, or through the editor from a class name. The Item owns the container
 * (possibly a scroll pane) and the component inside it. It sizes the container from its preferred
 * size, positions it during layout, and passes mouse clicks, presses and releases on the inner
 * component on to the editor. Form.calc refreshes the style graphics before Item.calc applies
 * their font, so the font is set before the container is first added to the editor.
 */
package be.belvino.xml.text;

import be.belvino.awt.Utils;
import be.belvino.xml.text.form.html.CheckBox;
import be.belvino.xml.text.form.html.Hidden;
import be.belvino.xml.text.form.html.Password;
import be.belvino.xml.text.form.html.Radio;
import be.belvino.xml.text.form.html.Reset;
import be.belvino.xml.text.form.html.SelectCombo;
import be.belvino.xml.text.form.html.SelectList;
import be.belvino.xml.text.form.html.Submit;
import be.belvino.xml.text.form.html.TextArea;
import be.belvino.xml.text.form.swing.DialogConfig;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.jdom.Element;

public final class Form extends Span implements StyleConstants {
	
	/**
	 * Assigned exactly once by each constructor and immediately touched with true, so the
	 * container and span have a size before the first layout.
	 */
	final Item item;
	
	Form(Para para, JComponent container) {
		// The extent of 1 makes the control occupy a single offset in the paragraph's text.
		super(para, 1, null, null, null, null, null);
		item = new SwingItem(this, null, container);
		item.touch(true);
    }
	
    Form(Para para, Element elem) throws Exception {
		this(para, elem, null, null, null, null, null);
    }
    
    Form(Para para, Element elem, StyleDefinition styleDef, String id,
    			String cssClass, String title, String lang) throws Exception {
		super(para, 1, styleDef, id, cssClass, title, lang);
		
		String name = elem.getName();
		
		Item x = null;
		
		if (name.equals("input")) {
			// A missing type attribute counts as a text field. Any input type not listed leaves x
			// null and reaches the exception below.
			String type = elem.getAttributeValue("type");
			if (type == null || type.equals("text"))
				x = new be.belvino.xml.text.form.html.Text(this, elem);
			else if (type.equals("password"))
				x = new Password(this, elem);
			else if (type.equals("submit"))
				x = new Submit(this, elem);
			else if (type.equals("reset"))
				x = new Reset(this, elem);
			else if (type.equals("checkbox"))
				x = new CheckBox(this, elem);
			else if (type.equals("radio"))
				x = new Radio(this, elem);
			else if (type.equals("hidden"))
				x = new Hidden(this, elem);
		} else if (name.equals("textarea")) {
			x = new TextArea(this, elem);
		} else if (name.equals("select")) {
			// A select with neither a multiple nor a size attribute becomes a combo box; either
			// attribute alone is enough to choose a list.
			if (elem.getAttributeValue("multiple") == null &&
			    elem.getAttributeValue("size") == null)
				x = new SelectCombo(this, elem);
			else
				x = new SelectList(this, elem);
		} else if (name.equals("component")) {
			// The element describes a dialog component that is built, prepared for the editor and
			// sized before integrate is called, so integrate sees the touched size.
			JComponent c = DialogConfig.load(para.editor, elem);
			c = SwingItem.prepareNew(para.editor, c);
			x = new SwingItem(this, elem, c);
			x.touch(true);
			((SwingItem) x).integrate();
		} else
			// load additional elements from another class
			// we only use Elements parsed with JDOM
			x = para.editor.loadCustomFormItem(this, elem);
		
		// Reached for input elements with an unknown type, or when the editor's custom loader
		// returns null.
		if (x == null)
			throw new IllegalArgumentException("invalid form: " + elem);
	
		item = x;
		item.touch(true);
    }
    
    Form(Para para, Editor editor, String className) {
		// We pass 'null' as parameter so you can create
		// an object by another way than from specified elements
		// Use this constructor for custom 'Form' objects
		super(para, 1, null, null, null, null, null);
		// The editor must return an item, because touch is called on it right away.
		item = editor.createCustomFormItem(this, className);
		item.touch(true);
	}

    public abstract class Item extends SpanItem
    implements MouseListener {

    	/** 
    	 * we are operating on the container, but hitting the "component" in it.
    	 * a scrollpane can be the container for a textarea.
    	 */
    	protected final JComponent container;
    	protected final JComponent component;
    	
    	/** right bound for preferred width calculation */
    	protected int maxWidth;
    	
    	protected Item(Form form, JComponent container) {
			// The starting size is the container's current size; the touch calls made by Form
			// replace it with the preferred size.
			super(form, 0, 1, container.getWidth(), container.getHeight(),
					0);
			this.container = container;
			// For a scroll pane, the listener goes on the viewport's view so that clicks on, for
			// example, a text area reach the editor. An empty viewport falls back to the scroll
			// pane itself.
			if (container instanceof JScrollPane) {
				JComponent c = (JComponent) ((JScrollPane) container).getViewport().getView();
				component = c == null ? container : c;
			} else
				component = container;
			component.addMouseListener(this);
    	}
    	
    	protected boolean isAloneInPara() {
    		return false;
    	}
    	
    	/** component we listen to for mouse operations */
    	public JComponent getComponent() {
    		return component;
    	}
    	
    	/** container (eg scroll pane) that contains component (eg text area) */
    	public JComponent getContainer() {
    		return container;
    	}
    	
    	protected void findComponents(Set<JComponent> components) {
    		components.add(container);
    	}
    	
    	protected void findFormItems(java.util.List<Item> list, boolean formsOnly) {
    		list.add(this);
    	}

    	/**
    	 * Calculates width.
    	 */
    	void calc(int max) {
    		// The span's font is reapplied on every pass, but the size is only recomputed when the
    		// available width changes. For example, two passes at 400 adjust only once.
    		Utils.setFont(container, Form.this.graphic.font);
    		if (maxWidth != max) {
	    		maxWidth = max;
	    		if (adjustSize())
	    			touch(false);
    		}
    		
    		// The container is added to the editor lazily on the first layout pass, then touched
    		// so the span is invalidated with its real size.
    		if (container.getParent() == null) {
    			getEditor().add(container);
       			touch(true);
    		}
    	}
    	
    	protected void delete() {
    		getEditor().remove(container);
    	}
    	
        public String toString() {
        	return "form " + container.getClass().getName();
        }
        
        protected abstract Element save();

    	protected int getAscent() {
    		return height;
    	}
    	
    	protected final Editor getEditor() {
    		return Form.this.para == null ? null : Form.this.para.editor;
    	}
    	
    	public abstract void edit() throws Exception;
        
        /** 
         * Adjust component size, eg sets equal to maxWidth.
         */
        protected void adjust(Dimension d) {
        	// With full width, a preferred 120x20 and a maxWidth of 500 become 500x20; otherwise
        	// the preferred size is kept.
        	if (useFullWidth())
        		d.width = maxWidth;
       	}
        
        public void touch(boolean adjust) {
        	// The same Dimension sizes both the Swing container and this item, so layout and
        	// painting use one size. Passing true also invalidates the enclosing span.
        	Dimension d = container.getPreferredSize();
        	adjust(d);
       		container.setSize(d);
        	setSize(d);
	    	if (adjust)
	    		span.touch();
       		component.revalidate();
        }
        
        protected void propagateTouch() {
        	span.touch();
        }

    	// -------------------- layout --------------------
    	
    	protected void moveItem(int x, int y) {
    		// The item's y is its baseline and its ascent is its full height, so the top is y
    		// minus height. For example, a baseline of 40 with height 20 places the container at
    		// 20. setLocation is skipped when the position is unchanged.
    		x += this.x;
    		y += this.y - getAscent();
    		if (x != container.getX() || y != container.getY())
    			container.setLocation(x, y);
    	}

    	protected void paint(Graphics2D g2, int x, int y, Rectangle clip,
    						 int vsx, int vsy) {
			x += this.x;
            y += this.y - getAscent();
    		// The clip is shifted into the container's own coordinates and repainted within 1000
    		// ms, only when it overlaps the item.
    		if (Block.intersects(clip, x, y, width, height))
    			container.repaint(1000L, clip.x - x, clip.y - y, clip.width, clip.height);
    	}

        int horizontalPosition() {
        	return 3;
        }

        void getCoord(Point p, int offset) {
			p.setLocation(span.para.bounds.x + x + 1, span.para.bounds.y + y);
        }

        /**
         * On a hit, returns the item's absolute document offset. Vertically the hit area runs from
         * height above the baseline up to, but not including, the baseline.
         */
        int find(int ax, int ay, int x, int y, boolean checkX, boolean checkY) {
        	ax += this.x;
        	if (checkX && (x < ax || x >= ax + width))
        		return -1;
        	ay += this.y;
      		if (checkY && (y < ay - height || y >= ay))
       			return -1;

        	return start + span.start + span.para.start;
        }
        
        boolean contains(int offset) {
        	// Only the single offset occupied by the control matches.
        	return span != null && span.para != null &&
        		offset - (start + span.start + span.para.start) == 0;
        }

        // -------------------- events --------------------
        
        protected boolean breakBefore() {
        	return false;
        }

        protected boolean breakAfter() {
        	return false;
        }

        public void mouseClicked(MouseEvent e) {
        	// The point is offset by the container's position before the editor handles the event.
        	e.translatePoint(container.getX(), container.getY());
        	Form.this.para.editor.mouseClicked(e);
        }

        public void mousePressed(MouseEvent e) {
        	e.translatePoint(container.getX(), container.getY());
        	Form.this.para.editor.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {
        	e.translatePoint(container.getX(), container.getY());
        	Form.this.para.editor.mouseReleased(e);
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }
    
    protected void edit() throws Exception {
        item.edit();
    }
    
    void save(Element parent, int start, int end) {
    	// The form is saved only if its offset p = this.start + para.start lies in the range. With
    	// p = 10 and extent 1, any start up to 10 and any end from 11 onward includes it.
    	if (start >= this.start + para.start + extent ||
    			end <= this.start + para.start)
    		return;
   		// The item writes its own element; setStyle then adds this span's style attributes to it.
   		parent.addContent((Element) setStyle(item.save()));
    }

    boolean isAloneInPara() {
    	return item.isAloneInPara();
    }
    
    boolean merge(Span elem) {
    	return false;
    }
    
    // -------------------- deletion --------------------
    
    boolean isAtomic() {
    	return true;
    }
	
    /** Deletes interval <code>start</code> - <code>end</code>. */
    boolean delete(int start, int end) {
		// The interval must cover this.start. With start 5, a range 3 to 6 deletes the control and
		// removes its container, while 6 to 8 does not.
		if (start <= this.start && end > this.start) {
			item.delete();
			return true;
    	}
    	return false;
    }

	// -------------------- metrics --------------------
    
    int calc(CSS css, int indent, int w) {
    	start = indent;
    	// A hidden container takes no space but is still added to the paragraph's items, and calc
    	// returns 1 because the offset is consumed either way.
    	if (!item.container.isVisible()) {
    		item.width = item.height = 0;
    	} else {
			graphic = style.mergeWithParent(para.mergedStyle).
							getStyleGraphics();
			item.calc(w);
    	}
		para.items.add(item);
		return 1;
    }
    
    int getAscent() {
    	return item.getAscent();
    }
        
    int getDescent() {
    	// Ascent equals height, so this is 0: the control sits entirely above the baseline.
    	return item.height - getAscent();
    }
    
    int getLeading() {
    	return 0;
    }
    
    void touch() {
        // The guard covers any call made before item is assigned in the constructor.
        if (item != null)
        	item.touch(false);
    	super.touch();
    }

}
