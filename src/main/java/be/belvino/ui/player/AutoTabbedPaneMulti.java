/*
 * Keeps several models, each keyed by a tag, and a display name per model. In editable mode the
 * pane shows one tab for each model, in the same order as the types array, so saveEditor and the
 * Tag and Name buttons find a tab's model by its index; new tabs create new models and deleting a
 * tab removes its model. In content mode loadTab picks the model whose tag equals the element
 * name, and newTab asks the user which type to add when there are several. An XPath function named
 * type-name, returned by getFunctionContext, maps a tag to its display name.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.xml.text.form.swing.AbstractAutoTabbedPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.XPathFunctionContext;
import org.jdom.Element;
import org.jdom.Verifier;

/**
 * A special internal tabbed pane with support for automatic tabs completion.
 *
 */
public class AutoTabbedPaneMulti extends AbstractAutoTabbedPane {

    /**
     * Index i matches tab i while editable; addModel grows the array by one and deleteTab shrinks
     * it.
     */
    private TabType [] types;

    /** Minimum acceptable tabs */
    private int mintabs;

    /** Maximum acceptable tabs */
    private int maxtabs = 0;
    private final JButton bTag;
    private final JButton bName;
    private XPathFunctionContext fc;

    /** Create a new empty AutoTabbedPane. */
    public AutoTabbedPaneMulti() {
        super();
        mintabs = 0;
        types = new TabType[0];
        final ButtonListener li = new ButtonListener();
        bTag = new JButton("Tag");
        bTag.addActionListener(li);
        addButton(bTag);
        bName = new JButton("Name");
        bName.addActionListener(li);
        addButton(bName);

        // Initial visibility only; editableStateChanged updates it afterwards.
        bTag.setVisible(isEditable());
        bName.setVisible(isEditable());

        fc = new XPathFunctionContext();
        // Makes type-name available to XPath evaluated with this context.
        fc.registerFunction("", "type-name", new TypeName());
    }

    /** Get minimum tabs to display */
    public int getMinTabs() {
        return mintabs;
    }

    /** Set minimum tabs to display */
    public void setMinTabs(int mintabs) {
        this.mintabs = mintabs;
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
        if (maxtabs != 0 && maxtabs < mintabs) {
            throw new IllegalArgumentException(
                    "MaxTabs may not be smaller than MinTabs");
        }
        this.maxtabs = maxtabs;
        bLeft.setVisible(this.maxtabs != 1);
        bRight.setVisible(this.maxtabs != 1);
    }

    /**
     * Appends a type whose name defaults to the tag and is replaced by the model's name attribute
     * when present; while editable it also adds a tab titled "tag: name", e.g. tag item without a
     * name gives "item: item".
     */
    private void addModel(String tag, Element model) {
        TabType[] old = types;
        types = new TabType[old.length + 1];
        System.arraycopy(old, 0, types, 0, old.length);
        types[old.length] = new TabType(tag, model);

        String name = model.getAttributeValue("name");
        if (name != null) {
            types[old.length].name = name;
        }
        if (isEditable()) {
            addTab((Element) types[old.length].model.clone(), null,
                    tag + ": " + (name == null ? tag : name));
        }
    }

    protected void addModel(Element model) {
        // The tag attribute is required, because loadTab and saveEditor depend on it.
        String tag = model.getAttributeValue("tag");
        if (tag == null) {
            throw new IllegalArgumentException("Missing tag on model");
        }
        addModel(tag, model);
    }

    @Override
    protected Element saveEditor(int tab) {
        // Writes tag and name back onto the saved model so addModel can read them again on the
        // next load.
        Element elem = super.saveEditor(tab);
        elem.setAttribute("tag", types[tab].tag);
        elem.setAttribute("name", types[tab].name);
        return elem;
    }

    public void editableStateChanged() {
        if (isEditable()) {
            clearTabs();
            // Rebuilds one tab per type in array order, restoring the index match between tabs and
            // types.
            for (int t = 0; t < types.length; t++) {
                addTab((Element) types[t].model.clone(), null,
                        types[t].tag + ": " + types[t].name);
            }
            bTag.setVisible(true);
            bName.setVisible(true);
        } else {
            // Leaving edit mode drops all model tabs; content is loaded again separately.
            clearTabs();
            bTag.setVisible(false);
            bName.setVisible(false);
        }
    }

    protected boolean loadTab(Element elem) {
        if (maxtabs != 0 && getTabCount() >= maxtabs) {
            return false;
        }

        // When a title XPath is set no title is passed; otherwise the type's display name is the
        // title.
        boolean nontitle = getTitleXPath() != null;
        String tag = elem.getName();
        // The first type whose tag equals the element name is used; an element with no matching
        // type is not loaded.
        for (int t = 0; t < types.length; t++) {
            if (types[t].tag.equals(tag)) {
                addTab((Element) types[t].model.clone(), elem, nontitle ? null : types[t].name).setContent(elem, null);
                return true;
            }
        }
        return false;
    }

    protected void contentLoaded() {
        // Stops as soon as newTab adds nothing (maximum reached, dialog cancelled or no types), so
        // the loop cannot spin forever.
        while (getTabCount() < mintabs) {
            int before = getTabCount();
            newTab();
            if (getTabCount() == before) {
                break;
            }
        }
        enableButtons();
    }

    protected void newTab() {
        // In edit mode a new tab means a new model with default html and p content under a tag the
        // user enters.
        if (isEditable()) {
            String tag = askForTag(null);
            if (tag != null) {
                addModel(tag, new Element("html").addContent(new Element("p")));
            }
        } else if (maxtabs != 0 && getTabCount() >= maxtabs) {
            return;
        } else {
            TabType type = null;
            if (types.length > 1) {
                // Choices are TabType objects shown through toString, so the list displays display
                // names; cancelling returns null and adds nothing.
                type = (TabType) JOptionPane.showInputDialog(this,
                        I18n.AToms.tr("Nom de l'élément"),
                        "Tag",
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        types,
                        null);
                if (type == null) {
                    return;
                }
            } else if (types.length == 1) {
                // A single type is used without asking; with no types nothing is added.
                type = types[0];
            } else {
                return;
            }
            boolean nontitle = getTitleXPath() != null;
            final Element elem = new Element(type.tag);
            addTab((Element) type.model.clone(), elem, nontitle ? null : type.name).setContent(elem, null);
        }
    }

    private String askForTag(String old) {
        // Returns null when the dialog is cancelled.
        final String input = JOptionPane.showInputDialog(this, I18n.AToms.tr("Tag associé au nouvel onglet :"), old);

        if (input == null) {
            return null;
        }
        // A tag that an existing type already uses is rejected with an error message.
        for (int t = 0; t < types.length; t++) {
            if (types[t].tag.equals(input)) {
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Le tag {0} est déjà défini", new Object[]{input}), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        // Verifier returns null for a legal XML element name and an explanatory message otherwise.
        String error = Verifier.checkElementName(input);
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, I18n.AToms.tr("Tag invalide"), JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return input;

    }

    protected void deleteTab(int currTab) {
        // While editable, the type at currTab is removed before its tab to keep indexes aligned,
        // e.g. [a,b,c] with currTab 1 becomes [a,c].
        if (isEditable()) {
            // shift types
            TabType[] old = types;
            types = new TabType[old.length - 1];
            if (currTab > 0) {
                System.arraycopy(old, 0, types, 0, currTab);
            }
            if (currTab < types.length) {
                System.arraycopy(old, currTab + 1, types, currTab, types.length - currTab);
            }
            removeTab(currTab);
        } else if (getTabCount() > mintabs) {
            removeTab(currTab);
        }
    }

    protected void enableButtons() {
        super.enableButtons();
        // While editing models there is no count limit, so both buttons stay enabled.
        if (isEditable()) {
            bNew.setEnabled(true);
            bDel.setEnabled(true);
        } else if (isEnabled()) {
            if ((maxtabs > 0)
                    && (getTabCount() >= maxtabs)) {
                bNew.setEnabled(false);
            }

            if ((mintabs > 0)
                    && (getTabCount() <= mintabs)) {
                bDel.setEnabled(false);
            }
        }
    }

    @Override
    protected FunctionContext getFunctionContext() {
        return fc;
    }

    /**
     * Tag, display name and model of one kind of tab; the tag and name can be changed through the
     * Tag and Name buttons.
     */
    private class TabType {

        String tag;
        String name;
        Element model;

        TabType(String tag, Element model) {
            this.tag = tag;
            this.name = tag;
            this.model = model;
        }

        /**
         * Used as the label in the type-selection dialog of newTab.
         */
        public String toString() {
            return name;
        }
    }

    private class ButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            int t = getSelectedTab();
            // No tab is selected.
            if (t < 0) {
                return;
            }

            // Relies on tab index equalling types index, which holds in edit mode where these
            // buttons are visible.
            TabType tt = types[t];

            if (e.getSource() == bTag) {
                final String input = askForTag(tt.tag);
                if (input != null) {
                    tt.tag = input;
                    setTabTitle(t, tt.tag + ": " + tt.name);
                }
            } else if (e.getSource() == bName) {
                final String input = JOptionPane.showInputDialog(
                        AutoTabbedPaneMulti.this,
                        I18n.AToms.tr("Tag associé au nouvel onglet :"),
                        tt.name);
                if (input != null) {
                    tt.name = input;
                    setTabTitle(t, tt.tag + ": " + tt.name);
                }
            }
        }
    }

    private class TypeName implements Function {

        /**
         * Takes one argument and returns the display name of the first type whose tag equals its
         * string form, else null; e.g. a type with tag item and name Article gives
         * type-name('item') = Article.
         */
        public Object call(Context context, List args) throws FunctionCallException {
            if (args.size() != 1) {
                throw new FunctionCallException("type-name take exactly one argument");
            }
            if (args.get(0) == null) {
                return null;
            }
            String tag = args.get(0).toString();
            for (int t = 0; t < types.length; t++) {
                if (tag.equals(types[t].tag)) {
                    return types[t].name;
                }
            }
            return null;
        }
    }
}
