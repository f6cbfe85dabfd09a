/*
 * Editor-side border layout that spreads its child components over five fixed Wrapper slots (head,
 * left, center, right, foot) and sizes and places them itself. The constructor reads "component"
 * elements from the iterator and routes each one to a slot by its zone attribute. When a slot is
 * already taken, the old and new content are merged into a flow layout. save() writes the layout
 * class and then each non-empty slot, in the order head, left, center, right, foot. layout()
 * computes every slot's bounds by hand and returns the panel's total size.
 */
package be.belvino.portlets.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Ce layout sépare en 5 zones : nord(head) sud(foot) ouest(left) est(right) et centre(center).
 */
final class PortletBorderLayout extends AbstractPortletLayout {

	/**Le nom du layout*/
	public static final String NAME = "Bordure";
	/**La classe du layout*/
	public static final String CLASS = "be.belvino.portlets.layout.BorderLayout";
	/**La déclaration de par défaut du layout*/
	public static final String DEF = "<component><container><layout class=\"be.belvino.portlets.layout.BorderLayout\"/></container></component>";

	/**
	 * Icon resource path passed to ToolkitHelper.getIcon by getIcon().
	 */
	public static final String ICON = "images/scale.gif";

	/**
	 * Zone names are matched case-insensitively when loading, and these exact values are put back
	 * on the wrappers before saving.
	 */
	static final String ZONE_FOOT = "foot";
	static final String ZONE_RIGHT = "right";
	static final String ZONE_LEFT = "left";
	static final String ZONE_HEAD = "head";
	static final String ZONE_CENTER = "center";

	/**
	 * The same object as the container field that the superclass receives, cast back to JPanel.
	 */
	private final JPanel panelContent;
	private final Wrapper wrapperH;
	private final Wrapper wrapperR;
	private final Wrapper wrapperC;
	private final Wrapper wrapperL;
	private final Wrapper wrapperF;

	PortletBorderLayout(PortletEditorComponent editor, Element layout,
		Iterator<Element> iter, Element parent, String arg)
		throws Exception {
		// The panel has no layout manager, so the "North"/"East"... constraints below are ignored
		// and positions come only from setBounds in layout().
		super(editor, new JPanel(null), parent, arg);
		panelContent = (JPanel)container;
		panelContent.add(wrapperH = new Wrapper(editor), "North");
		panelContent.add(wrapperR = new Wrapper(editor), "East");
		panelContent.add(wrapperC = new Wrapper(editor), "Center");
		panelContent.add(wrapperL = new Wrapper(editor), "West");
		panelContent.add(wrapperF = new Wrapper(editor), "South");

		while (iter.hasNext()) {
			Element content = iter.next();
			if (!content.getName().equals("component")){
				throw new IOException("invalid content "+content);
			}
			Wrapper wrap;
			String zone = content.getAttributeValue("zone");
			if (zone==null) {
				zone = ZONE_CENTER;
			}
			if (zone.equalsIgnoreCase(ZONE_HEAD)){
				wrap = wrapperH;
			} else if (zone.equalsIgnoreCase(ZONE_LEFT)){
				wrap = wrapperL;
			} else if (zone.equalsIgnoreCase(ZONE_CENTER)){
				wrap = wrapperC;
			} else if (zone.equalsIgnoreCase(ZONE_RIGHT)){
				wrap = wrapperR;
			} else if (zone.equalsIgnoreCase(ZONE_FOOT)){
				wrap = wrapperF;
			} else {
				throw new IOException("invalid content "+zone);
			}
			// A slot that already holds a flow layout just gets the new component appended to it.
			if (wrap.getContent() instanceof PortletFlowLayout) {
				((PortletFlowLayout)wrap.getContent()).add(content);
			} else {
				if (wrap.getContent()!=null) {
					// Zone déjà occupée : regrouper l'ancien et le nouveau contenu dans un flow layout
					Wrapper tmp = new Wrapper(editor);
					// The casts rely on a bare container element loading as a PortletFlowLayout.
					// With three "left" components, the first is loaded directly, the second
					// triggers this merge, and the third falls into the branch above.
					tmp.load(new SAXBuilder().build(new StringReader("<component><container/></component>")).getRootElement());
					((PortletFlowLayout)tmp.getContent()).add(wrap.save());
					((PortletFlowLayout)tmp.getContent()).add(content);
					wrap.load(tmp.save());
				} else {
					wrap.load(content);
				}
			}
		}
		// Assigned after the loop, so each wrapper ends up with the zone of its own slot whatever
		// loading left in the field.
		wrapperH.zone = ZONE_HEAD;
		wrapperL.zone = ZONE_LEFT;
		wrapperC.zone = ZONE_CENTER;
		wrapperR.zone = ZONE_RIGHT;
		wrapperF.zone = ZONE_FOOT;
	}

	String getComponentName() {
		return NAME;
	}

	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	boolean shouldEncapsulatePortlets(){
		return true;
	}

	String [] getZones() {
		return null;
	}

	JComponent getComponent() {
		return panelContent;
	}

	/**
	 * True as soon as any of the five slots reports the wrapper, checked head, left, center,
	 * right, foot.
	 */
	boolean contains(Wrapper wrap) {
		if (wrapperH.contains(wrap)) return true;
		if (wrapperL.contains(wrap)) return true;
		if (wrapperC.contains(wrap)) return true;
		if (wrapperR.contains(wrap)) return true;
		if (wrapperF.contains(wrap)) return true;
		return false;
	}

	/**
	 * Restores the fixed zone of a changed slot wrapper; a wrapper that is not one of the five is
	 * left as is.
	 */
	protected void changed(Wrapper wrap) {
		if (wrap==wrapperH) {
			wrap.zone = ZONE_HEAD;
		} else if (wrap==wrapperL) {
			wrap.zone = ZONE_LEFT;
		} else if (wrap==wrapperC) {
			wrap.zone = ZONE_CENTER;
		} else if (wrap==wrapperR) {
			wrap.zone = ZONE_RIGHT;
		} else if (wrap==wrapperF) {
			wrap.zone = ZONE_FOOT;
		}
	}

	void changeState() {
		wrapperH.changeState();
		wrapperL.changeState();
		wrapperC.changeState();
		wrapperR.changeState();
		wrapperF.changeState();
	}

	Element save()
		throws Exception {
		Element content = super.save();
		content.addContent(new Element("layout").setAttribute("class",CLASS));
		// Zones are reapplied before each wrapper is saved so the saved children follow their
		// slot. A slot whose save() returns null is skipped.
		wrapperH.zone = ZONE_HEAD;
		wrapperL.zone = ZONE_LEFT;
		wrapperC.zone = ZONE_CENTER;
		wrapperR.zone = ZONE_RIGHT;
		wrapperF.zone = ZONE_FOOT;
		Element tmp = wrapperH.save();
		if (tmp!=null) content.addContent(tmp);
		tmp = wrapperL.save();
		if (tmp!=null) content.addContent(tmp);
		tmp = wrapperC.save();
		if (tmp!=null) content.addContent(tmp);
		tmp = wrapperR.save();
		if (tmp!=null) content.addContent(tmp);
		tmp = wrapperF.save();
		if (tmp!=null) content.addContent(tmp);
		return addTransform(new Element("component").addContent(content));
	}

	/**
	 * Place les zones et renvoie la taille totale du panneau
	 */
	Dimension layout(int suggestedWidth) {
		// Head and foot rows are offered the full width; the three middle columns start with a
		// third each.
		Dimension dHead = wrapperH.layout(suggestedWidth);
		Dimension dFoot = wrapperF.layout(suggestedWidth);
		int width = suggestedWidth / 3;
		Dimension dLeft = wrapperL.layout(width);
		Dimension dCenter = wrapperC.layout(width);
		Dimension dRight = wrapperR.layout(width);
		// Redistribuer la largeur restante aux colonnes qui utilisent toute leur part
		while (true) {
			// Worked example: width 300 gives a share of 100. If left takes 60 and center and
			// right take 100, then mod=40 and nb=2, so center and right are redone at 120. Next
			// pass mod=0 and the loop stops. It also stops when no column, or all three, fill
			// their share.
			int mod = suggestedWidth - (dLeft.width+dCenter.width+dRight.width);
			if (mod<3) break;
			int nb = 0;
			if (dLeft.width>=width) nb++;
			if (dCenter.width>=width) nb++;
			if (dRight.width>=width) nb++;
			if (nb<=0 || nb>=3) break;
			int w = width + mod / nb;
			if (dLeft.width>=width) {
				dLeft = wrapperL.layout(w);
			}
			if (dCenter.width>=width) {
				dCenter = wrapperC.layout(w);
			}
			if (dRight.width>=width) {
				dRight = wrapperR.layout(w);
			}
			width = w;
		}
		// Overall width is the widest of the head, the foot and the sum of the three columns.
		int globalWidth = Math.max(Math.max(dHead.width, dFoot.width), dLeft.width+dCenter.width+dRight.width);
		Insets insets = panelContent.getInsets();
		int offsetY = insets.top;
		wrapperH.setBounds(insets.left, offsetY, dHead.width, dHead.height);
		offsetY += dHead.height;
		// The middle row is as tall as its tallest column, but each column keeps its own height;
		// the foot starts below that row.
		int globalHeight = Math.max(Math.max(dLeft.height,dRight.height),dCenter.height); 
		int offsetX = insets.left;
		wrapperL.setBounds(offsetX, offsetY, dLeft.width, dLeft.height);
		offsetX += dLeft.width;
		wrapperC.setBounds(offsetX, offsetY, dCenter.width, dCenter.height);
		offsetX += dCenter.width;
		wrapperR.setBounds(offsetX, offsetY, dRight.width, dRight.height);
		offsetY += globalHeight;
		wrapperF.setBounds(insets.left, offsetY, dFoot.width, dFoot.height);
		offsetY+= dFoot.height;
		// Insets are added to the content size, and the panel is resized to match before the size
		// is returned.
		Dimension d=new Dimension(globalWidth, offsetY);
		d.width+=insets.left + insets.right;
		d.height+= insets.bottom + insets.top;
		panelContent.setSize(d);
		return d;
	}
}
