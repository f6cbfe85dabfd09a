/*
 * Holds a single model element and builds tabs from content elements whose name equals tabsname,
 * giving each tab its own clone of the model. In editable mode the pane shows one tab holding the
 * model itself. Otherwise loadTab adds a tab for each matching element up to maxtabs, then
 * contentLoaded pads to mintabs and refreshes the buttons. A maxtabs of 0 means no upper bound,
 * and newTab throws until addModel has supplied a model.
 */
package be.belvino.ui.player;

import be.belvino.xml.text.form.swing.AbstractAutoTabbedPane;

import org.jdom.Element;

/**
 * A special internal tabbed pane with support for automatic tabs completion.
 *
 */
public class AutoTabbedPane extends AbstractAutoTabbedPane {

    /**
     * Element name that loadTab accepts and that newTab gives to fresh content elements; the
     * setter rejects null.
     */
    private String tabsname = "tab";
    /**
     * The only model; it is cloned for every tab so each tab works on its own copy.
     */
    private Element paneElement;

    /** Minimum acceptable tabs */
    private int mintabs;

    /** Maximum acceptable tabs */
    private int maxtabs = 0;

    /** Create a new empty AutoTabbedPane. */
    public AutoTabbedPane() {
        super();
        mintabs = 0;
    }

    /** Get current tabs name */
    public String getTabsName() {
        return tabsname;
    }

    /** Set current tabs name */
    public void setTabsName(String tabsname) {
        if (tabsname == null) {
            throw new NullPointerException("TabsName may not be null");
        }

        this.tabsname = tabsname;
    }

    /** Get minimum tabs to display */
    public int getMinTabs() {
        return mintabs;
    }

    /** Set minimum tabs to display */
    public void setMinTabs(int mintabs) {
        this.mintabs = mintabs;
        // An unbounded maxtabs (0) stays 0; otherwise it is raised to at least the new minimum,
        // e.g. min 5 with max 3 makes max 5.
        if (maxtabs != 0) {
            maxtabs = Math.max(this.mintabs, maxtabs);
        }
    }

    /** Get maximum tabs to display */
    public int getMaxTabs() {
        return maxtabs;
    }

    /** Set maximum tabs to display */
    public void setMaxTabs(int maxtabs) {
        // 0 is accepted whatever mintabs is, because it means no upper bound.
        if (maxtabs != 0 && maxtabs < mintabs) {
            throw new IllegalArgumentException(
                    "MaxTabs may not be smaller than MinTabs");
        }
        this.maxtabs = maxtabs;
        // The inherited bLeft and bRight buttons are hidden when at most one tab can exist.
        bLeft.setVisible(this.maxtabs != 1);
        bRight.setVisible(this.maxtabs != 1);
    }

    @Override
    protected void addModel(Element elem) {
        // A later call replaces the earlier model and only prints a warning.
        if (paneElement != null) {
            System.err.println("Warning: AutoTabbedPane only allow one model");
        }

        paneElement = elem;
        if (isEditable()) {
            clearTabs();
            addTab((Element) paneElement.clone(), null);
        }
    }

    public void editableStateChanged() {
        if (isEditable()) {
            clearTabs();
            if (paneElement == null) {
                // Without a model, editing starts from an html element containing one empty p.
                paneElement = new Element("html").addContent(new Element("p"));
            }
            addTab((Element) paneElement.clone(), null);
        }
    }

    protected boolean loadTab(Element elem) {
        // Returning false leaves the element unloaded once the maximum is reached.
        if (maxtabs != 0 && getTabCount() >= maxtabs) {
            return false;
        }
        if (tabsname.equals(elem.getName())) {
            addTab((Element) paneElement.clone(), elem).setContent(elem, null);
            return true;
        }
        return false;
    }

    protected void contentLoaded() {
        // Pads up to mintabs; the setters keep maxtabs at 0 or at least mintabs, so newTab always
        // adds a tab here unless no model is set, which throws.
        while (getTabCount() < mintabs) {
            newTab();
        }

        enableButtons();
    }

    protected void newTab() {
        if (maxtabs != 0 && getTabCount() >= maxtabs) {
            return;
        }
        if (paneElement == null) {
            throw new IllegalStateException("Missing model");
        }
        final Element elem = new Element(tabsname);
        addTab((Element) paneElement.clone(), elem).setContent(elem, null);
    }

    protected void deleteTab(int currTab) {
        // Deletion is refused at or below the minimum.
        if (getTabCount() > mintabs) {
            removeTab(currTab);
        }
    }

    protected void enableButtons() {
        super.enableButtons();
        // Limits only apply when showing content, not while editing the model.
        if (!isEditable() && isEnabled()) {
            if ((maxtabs > 0) && (getTabCount() >= maxtabs)) {
                bNew.setEnabled(false);
            }

            if ((mintabs > 0) && (getTabCount() <= mintabs)) {
                bDel.setEnabled(false);
            }
        }
    }
}
