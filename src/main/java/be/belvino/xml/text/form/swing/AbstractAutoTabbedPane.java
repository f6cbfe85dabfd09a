/*
 * A Swing panel that shows one SwingEditor per tab for the child elements of a JDOM content
 * element, with New, Left, Right and Delete buttons under the tabs. setContent clears the tabs,
 * hands each child to the subclass's loadTab, drops children it rejects, then calls contentLoaded.
 * addTab builds an editor, wraps it, appends and selects the tab, and links the editor to its
 * model element, moving that element under the content element. The toolbar, rights, enabled and
 * editable state are kept on the panel and pushed to the tab editors, and the parent SwingItem is
 * touched after changes. Tab titles come from an optional XPath given a $position variable, or
 * else the 1-based tab position.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Element;

public abstract class AbstractAutoTabbedPane extends JPanel implements SwingItem.LargeText {

    protected Toolbar toolbar;

    /**
     * Each tab component is either the SwingEditor itself or a JScrollPane around it;
     * getEditorForTab accepts only these two shapes.
     */
    private final JTabbedPane tabbedpane = new JTabbedPane();
    /**
     * Captured at construction so that setExternalColor(null) can put back the look-and-feel UI
     * after an ExternalColorUI was installed.
     */
    private final TabbedPaneUI originalUI;

    private JPanel buttonspanel;
    protected final JButton bNew;
    protected final JButton bLeft;
    protected final JButton bRight;
    protected final JButton bDel;

    private Element content;
    private boolean editable;
    private boolean enabled;
    private boolean withScroll;
    private boolean disableButtons;

    /**
     * right and idd are applied to each new tab in addTab and to every existing tab in setRights.
     */
    private int right;
    protected int idd;
    /**
     * Only tabs added with a non-null model get an entry, so getElementForTab returns null for the
     * others.
     */
    private HashMap<SwingEditor, Element> editorToElement;

    /**
     * Null until integrate or setContent supplies one; every use checks for null first.
     */
    private SwingItem si;

    private String tabTitle;
    /**
     * Compiled once in setTitleXPath and reused; its variable and function contexts are reset
     * before each evaluation in getTabTitle.
     */
    private JDOMXPath tabTitleXPath;

    public AbstractAutoTabbedPane() {
        super(new java.awt.BorderLayout());

        // The listener is built while the pane has no tabs, so its remembered selection starts at
        // -1.
        tabbedpane.addMouseListener(new TabChangeListener());
        // The pane is focusable only while it has tabs: addTab turns focus on, removeTab turns it
        // off when the last tab goes.
        tabbedpane.setFocusable(false);
        originalUI = tabbedpane.getUI();

        editorToElement = new HashMap<SwingEditor, Element>();

        editable = false;
        enabled = true;
        add(tabbedpane, BorderLayout.CENTER);
        buttonspanel = new JPanel(new FlowLayout());
        buttonspanel.setOpaque(false);
        add(buttonspanel, BorderLayout.SOUTH);

        // Construire les boutons
        bNew = new JButton(ToolkitHelper.getIcon("images/new24.gif"));
        // Tooltip getters are overridable and called from this constructor, so overrides run
        // before any subclass fields are initialised.
        bNew.setToolTipText(getNewTooltip());
        bLeft = new JButton(ToolkitHelper.getIcon("images/left.gif"));
        bRight = new JButton(ToolkitHelper.getIcon("images/right.gif"));
        bDel = new JButton(ToolkitHelper.getIcon("images/delete.gif"));
        bDel.setToolTipText(getDelTooltip());

        ButtonsListener lBoutons = new ButtonsListener();
        bNew.addActionListener(lBoutons);
        addButton(bNew);
        bLeft.addActionListener(lBoutons);
        addButton(bLeft);
        bRight.addActionListener(lBoutons);
        addButton(bRight);
        bDel.addActionListener(lBoutons);
        addButton(bDel);

        tabbedpane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Every selection change recomputes which buttons are usable.
                enableButtons();
            }
        });
        tabbedpane.addComponentListener(new ComponentListener() {

            public void componentHidden(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentResized(ComponentEvent e) {

                // A resize or show of the tabs touches the parent so it can refresh.
                if (si != null) {
                    si.touch(true);
                }
            }

            public void componentShown(ComponentEvent e) {

                if (si != null) {
                    si.touch(true);
                }
            }

        });

        // Read by encapsulateEditor only when a tab is created, so changing it later affects new
        // tabs only.
        withScroll = true;
    }

    protected String getNewTooltip() {
        return I18n.AToms.tr("Nouvel onglet");
    }

    protected String getDelTooltip() {
        return I18n.AToms.tr("Supprimer l'onglet");
    }

    protected void addButton(final AbstractButton button) {
        buttonspanel.add(button);
    }

    /**
     * Set the toolbar du bidule
     */
    public void set(Toolbar toolbar) {

        // Only a different toolbar instance is stored and pushed to the editors.
        if (this.toolbar != toolbar) {

            this.toolbar = toolbar;

            for (int i = tabbedpane.getTabCount() - 1; i >= 0; i--) {
                getEditorForTab(i).setToolbar(toolbar);
            }
        }
    }

    public int getTabPlacement() {
        return tabbedpane.getTabPlacement();
    }

    public void setTabPlacement(int tabPlacement) {

        tabbedpane.setTabPlacement(tabPlacement);
        // Vertical tab placements swap the move buttons to up and down arrows; any other value
        // leaves the icons as they are.
        switch (tabPlacement) {
        case JTabbedPane.TOP:
        case JTabbedPane.BOTTOM:
            bLeft.setIcon(ToolkitHelper.getIcon("images/left.gif"));
            bRight.setIcon(ToolkitHelper.getIcon("images/right.gif"));
            break;
        case JTabbedPane.LEFT:
        case JTabbedPane.RIGHT:
            bLeft.setIcon(ToolkitHelper.getIcon("images/up16.gif"));
            bRight.setIcon(ToolkitHelper.getIcon("images/down16.gif"));
            break;
        }
    }

    public int getTabLayoutPolicy() {
        return tabbedpane.getTabLayoutPolicy();
    }

    public void setTabLayoutPolicy(int tabLayoutPolicy) {
        tabbedpane.setTabLayoutPolicy(tabLayoutPolicy);
    }

    protected int getSelectedTab() {
        return tabbedpane.getSelectedIndex();
    }

    protected int getTabCount() {
        return tabbedpane.getTabCount();
    }

    public Color getExternalColor() {
        final TabbedPaneUI ui = tabbedpane.getUI();
        // Returns null while the original UI, or any UI other than ExternalColorUI, is installed.
        return ui instanceof ExternalColorUI ? ((ExternalColorUI) ui).externalColor : null;
    }

    public void setExternalColor(Color color) {

        // Each non-null color installs a new ExternalColorUI instance.
        if (color == null) {
            tabbedpane.setUI(originalUI);
        } else {
            tabbedpane.setUI(new ExternalColorUI(color));
        }
    }

    public String getTitleXPath() {
        return tabTitle;
    }

    public void setTitleXPath(String xpath) throws JaxenException {

        // Null or empty clears the title expression; a bad expression makes the JDOMXPath
        // constructor throw before either field is assigned, so the previous values remain.
        if (xpath == null || xpath.length() == 0) {
            tabTitleXPath = null;
            tabTitle = null;
        } else {
            tabTitleXPath = new JDOMXPath(xpath);
            tabTitle = xpath;
        }
    }

    public boolean isWithScrollPane() {
        return withScroll;
    }

    public void setWithScrollPane(boolean scroll) {
        withScroll = scroll;
    }

    /**
     * Liaison avec l'englobant
     */
    void integrate(final SwingItem si) {

        this.si = si;

        for (int i = tabbedpane.getTabCount() - 1; i >= 0; i--) {
            getEditorForTab(i).setParent(si);
        }
    }

    /**
     * Valider les données du bidule
     */
    boolean getContent(final boolean load) {

        boolean ok = true;
        // &= does not short-circuit, so every editor runs getContent; with results true, false,
        // true the answer is false but all three editors were called.
        for (int i = 0; i < tabbedpane.getTabCount(); i++) {
            ok &= getEditorForTab(i).getContent(load);
        }
        return ok;
    }

    /**
     * Positionner les données du bidule
     */
    void setContent(Element tparent, SwingItem si) {

        content = tparent;
        if (si != null) {
            this.si = si;
        }

        // In editable mode the element is only stored; the tabs are rebuilt when editable mode is
        // left.
        if (!editable) {

            clearTabs();

            if (content != null) {

                for (Iterator i = content.getChildren().iterator(); i.hasNext();) {

                    if (!loadTab((Element) i.next())) {
                        // A child that loadTab rejects is removed from the content element itself
                        // through the iterator, not just skipped.
                        i.remove();
                    }
                }
            }
            contentLoaded();

            if (tabbedpane.getTabCount() > 0) {
                // addTab selects each tab as it is added, so the first tab is selected again after
                // loading.
                tabbedpane.setSelectedIndex(0);
            }
        }

        if (si != null) {
            si.touch(true);
        }
    }

    /**
     * Remplissage d'un nouvel onglet au chargement
     */
    protected abstract boolean loadTab(Element model);

    /**
     * Terminons le chargement
     */
    protected abstract void contentLoaded();

    /**
     * Affecter les droits des plaques
     */
    public void setRights(final int right, final int idd) {

        this.right = right;
        this.idd = idd;

        final int tabcount = tabbedpane.getTabCount();
        for (int i = 0; i < tabcount; i++) {
            getEditorForTab(i).setRights(right, idd);
        }
    }

    /**
     * Accès direct au tabbed pane
     */
    public JTabbedPane getTabbedPane() {
        return tabbedpane;
    }

    /**
     * La tabbed pane est inter-active
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean state) {

        enabled = state;

        for (int i = tabbedpane.getTabCount() - 1; i >= 0; i--) {
            getEditorForTab(i).setEnabled(state);
        }

        enableButtons();
    }

    /**
     * Mettre à jour l'état des boutons
     */
    protected void enableButtons() {

        // Any one of editable mode, disabled panel or disableButtons turns all four buttons off.
        if (isEditable() || !isEnabled() || isDisableButtons()) {
            bNew.setEnabled(false);
            bDel.setEnabled(false);
            bLeft.setEnabled(false);
            bRight.setEnabled(false);
        } else {

            final int tabcount = tabbedpane.getTabCount();
            final int tabindex = tabbedpane.getSelectedIndex();

            bNew.setEnabled(true);
            // With 3 tabs and tab 0 selected: Delete on, Left off, Right on (0 < 2); with tab 2:
            // Left on, Right off; with no selection (-1) only New is on.
            bDel.setEnabled(tabindex > -1 && tabcount > 0);
            bLeft.setEnabled(tabindex > 0 && tabcount > 1);
            bRight.setEnabled(tabindex > -1 && tabindex < tabcount - 1);
        }
    }

    /**
     * La tabbed pane est en mode «lecture du content» ou «lecture du model»
     */
    public boolean isEditable() {
        return editable;
    }

    public final void setEditable(boolean state) {

        final boolean previous_state = editable;
        editable = state;
        if (previous_state != state) {
            // The subclass hook runs only on a real change of state.
            editableStateChanged();
        }

        // editable is already false here, so setContent takes its rebuild branch and reloads the
        // tabs from the stored content when editable mode is left.
        if (previous_state && !state && content != null) {
            setContent(content, si);
        }

        enableButtons();
    }

    public boolean isDisableButtons() {
        return disableButtons;
    }

    public void setDisableButtons(boolean disableButtons) {
        this.disableButtons = disableButtons;
        enableButtons();
    }

    protected abstract void editableStateChanged();

    /**
     * Ajouter (puis sélectionner) un onglet
     */
    protected final SwingEditor addTab(Element content, final Element model) {
        return addTab(content, model, null);
    }

    protected final SwingEditor addTab(Element content, final Element model, String tabTitle) {

        // Se constituer le sub-disposeur
        final SwingEditor tsub = new SwingEditor(toolbar, editable);
        tsub.setPreferredHeight(30);
        if (si != null) {
            tsub.setParent(si);
        }
        if (content != null) {
            if (!editable) {
                // Includes are resolved only outside editable mode and before load; this reads
                // toolbar.params, so a toolbar must be set whenever content is given.
                FormPlayer.resolveIncludes(toolbar.params, content);
            }
            tsub.load(content);
        }

        final JComponent jc = encapsulateEditor(tsub);
        if (tabTitle != null) {
            // The client property "title" marks a fixed title; the move and click handlers keep it
            // and recompute only titles without it.
            jc.putClientProperty("title", tabTitle);
        }

        // L'ajouter à la collection d'onglets
        tabbedpane.addTab(tabTitle == null ? getTabTitle(tabbedpane.getTabCount() + 1, model) : tabTitle, jc);
        tabbedpane.setSelectedIndex(tabbedpane.getTabCount() - 1);
        tabbedpane.setFocusable(true);

        // Positionner son mode «editable» et ses droits
        tsub.setEditable(editable);
        tsub.setEnabled(enabled);
        tsub.setRights(right, idd);

        // Répertorier les models
        if (model != null) {

            editorToElement.put(tsub, model);

            // A model that is not yet a child of this.content is moved there and appended at the
            // end, which matches a tab appended last; this.content must then be non-null.
            if (model.getParent() != this.content) {
                model.detach();
                this.content.addContent(model);
            }
        }

        // Touchons notre parent «Swing»
        if (si != null) {
            si.touch(true);
        }

        return tsub;
    }

    protected final void setTabTitle(int index, String title) {
        // A null title falls back to the 1-based index, so index 0 shows "1".
        tabbedpane.setTitleAt(index, title == null ? String.valueOf(index + 1) : title);
    }

    protected JComponent encapsulateEditor(final SwingEditor editor) {

        if (!withScroll) {
            // The bare editor is used as the tab component, which getEditorForTab also accepts.
            return editor;
        }

        final JScrollPane sp = new JScrollPane(editor);
        sp.addMouseWheelListener(TransferScrollEvent.get());
        return sp;
    }

    /**
     * Enlever l'onglet à l'indice voulu
     */
    protected final void removeTab(final int tabnum) {

        // The editor is fetched before removal because tabnum refers to the tab's position before
        // it is removed.
        final SwingEditor editor = getEditorForTab(tabnum);

        // Retirer l'onglet
        tabbedpane.remove(tabnum);
        Element modele = editorToElement.remove(editor);
        if (modele != null) {
            // Detaching drops the model from the content element, so the document no longer holds
            // the removed tab's data.
            modele.detach();
        }
        editor.unload();
        if (tabbedpane.getTabCount() == 0) {
            tabbedpane.setFocusable(false);
        }

        // Touchons notre parent «Swing»
        if (si != null) {
            si.touch(true);
        }
    }

    /**
     * Remettre la tabbedpane dans son état primordial
     */
    protected void clearTabs() {

        // Only editors that have a model entry are unloaded here, since the loop walks
        // editorToElement's keys.
        tabbedpane.removeAll();

        if (!editorToElement.isEmpty()) {

            for (final SwingEditor editor : editorToElement.keySet()) {
                editor.unload();
            }

            editorToElement.clear();
        }
    }

    /**
     * Trouver tous les items d'un form qui sont contenus dans la tabbed pane
     */
    protected void findFormItems(final List<Form.Item> items, boolean find_all) {

        for (int i = tabbedpane.getTabCount() - 1; i >= 0; i--) {
            getEditorForTab(i).findFormItems(items, find_all);
        }
    }

    /**
     * L'editeur en bonne place dans un onglet
     */
    protected SwingEditor getEditorForTab(int tabindex) {

        // Extraire l'editor
        final JComponent jc = (JComponent) tabbedpane.getComponentAt(tabindex);

        if (jc instanceof JScrollPane) {
            return (SwingEditor) ((JScrollPane) jc).getViewport().getView();
        }

        if (jc instanceof SwingEditor) {
            return (SwingEditor) jc;
        }

        throw new IllegalStateException("Illegal component in tab: " + jc);
    }

    /**
     * Trouver le «model» correspondant à un onglet
     */
    protected Element getElementForTab(int tabindex) {
        // Null for a tab that was added without a model.
        return editorToElement.get(getEditorForTab(tabindex));
    }

    /**
     * Les listeners
     */
    private class ButtonsListener implements ActionListener {

        public void actionPerformed(final ActionEvent e) {

            // Extraire la source
            final Object source = e.getSource();

            final int position;
            if (source == bNew) {

                // Nouvel onglet
                newTab();
                enableButtons();
            } else if (source == bDel) {

                // Détruire un onglet
                position = tabbedpane.getSelectedIndex();
                if (position > -1) {
                    deleteTab(position);
                    enableButtons();
                }
            } else if (source == bLeft) {

                // Déplacer à gauche
                position = tabbedpane.getSelectedIndex();
                if (position > 0) {
                    moveLeftTab(position);
                    enableButtons();
                }
            } else if (source == bRight) {

                // Déplacer à droite
                position = tabbedpane.getSelectedIndex();
                if (position < tabbedpane.getTabCount() - 1) {
                    moveRightTab(position);
                    enableButtons();
                }
            }
        }
    }

    // ////
    // //// Gestion des modifications d'onglets
    // ////
    void addModel(Toolbar toolbar, final Element model) {

        set(toolbar);
        // The toolbar is set first so the subclass's addModel sees it, and the existing editors
        // receive it.
        addModel(model);
    }

    protected abstract void addModel(final Element model);

    /**
     * Valider, séquentialiser et sauver
     */
    final void saveModel(final Element parent) {

        // Tabs are saved in tab order, each editor's saved element appended after parent's
        // existing children.
        for (int i = 0; i < tabbedpane.getTabCount(); i++) {
            parent.addContent(saveEditor(i));
        }
    }

    protected Element saveEditor(int tabnum) {
        return getEditorForTab(tabnum).save();
    }

    // ////
    // //// Gestion des onglets
    // ////
    protected abstract void newTab();

    protected void deleteTab(int tabnum) {
        removeTab(tabnum);
    }

    protected void moveLeftTab(int tabnum) {

        // Both tabs taking part in the swap run getContent(false) before anything moves, as
        // mouseClicked does before it recomputes a title.
        getEditorForTab(tabnum).getContent(false);
        getEditorForTab(tabnum - 1).getContent(false);

        // Casser les soudures
        final Element element = getElementForTab(tabnum);
        final JComponent component = (JComponent) tabbedpane.getComponentAt(tabnum);
        final String clientTitle = (String) component.getClientProperty("title");

        // Deplacer
        tabbedpane.remove(tabnum);
        if (element != null) {
            element.detach();
            // The model element is moved back by one place in the content element so its order
            // follows the tab order.
            content.addContent(tabnum - 1, element);
        }
        // soder
        String title = clientTitle;
        if (title == null) {
            // The moved tab lands at index tabnum-1, which is 1-based position tabnum: moving tab
            // 2 puts it at index 1 with position 2.
            title = getTabTitle(tabnum, element);
        }
        tabbedpane.insertTab(title, null, component, null, tabnum - 1);
        // The former left neighbour now sits at tabnum and, unless its title is fixed, is retitled
        // as position tabnum+1.
        String t = (String) ((JComponent) tabbedpane.getComponentAt(tabnum)).getClientProperty("title");
        if (t == null) {
            tabbedpane.setTitleAt(tabnum, getTabTitle(tabnum + 1, getElementForTab(tabnum)));
        }
        tabbedpane.setSelectedIndex(tabnum - 1);
    }

    protected void moveRightTab(int tabnum) {

        getEditorForTab(tabnum).getContent(false);
        getEditorForTab(tabnum + 1).getContent(false);

        // Casser les soudures
        final Element element = getElementForTab(tabnum);
        final JComponent component = (JComponent) tabbedpane.getComponentAt(tabnum);
        final String clientTitle = (String) component.getClientProperty("title");

        // Deplacer
        tabbedpane.remove(tabnum);
        if (element != null) {
            element.detach();
            // The model element moves forward by one place so the content order follows the tab
            // order.
            content.addContent(tabnum + 1, element);
        }

        // soder
        String title = clientTitle;
        if (title == null) {
            // The moved tab lands at index tabnum+1, 1-based position tabnum+2: moving tab 0 puts
            // it at index 1 with position 2.
            title = getTabTitle(tabnum + 2, element);
        }
        tabbedpane.insertTab(title, null, component, null, tabnum + 1);
        // After removal the former right neighbour shifted down to tabnum; unless its title is
        // fixed it is retitled as position tabnum+1.
        String t = (String) ((JComponent) tabbedpane.getComponentAt(tabnum)).getClientProperty("title");
        if (t == null) {
            tabbedpane.setTitleAt(tabnum, getTabTitle(tabnum + 1, getElementForTab(tabnum)));
        }
        tabbedpane.setSelectedIndex(tabnum + 1);
    }

    /**
     * CustomUI
     */
    private static class ExternalColorUI extends BasicTabbedPaneUI {

        private final Color externalColor;

        ExternalColorUI(Color externalColor) {
            this.externalColor = externalColor;
        }

        public void installUI(JComponent component) {

            super.installUI(component);

            // The colors are set after super.installUI so they replace the defaults installed
            // there.
            highlight = externalColor;
            lightHighlight = externalColor.brighter();
            shadow = externalColor;
            darkShadow = externalColor.darker();
        }

    }

    /**
     * Gestion du changement d'onglet via la souris
     */
    private class TabChangeListener implements MouseListener {

        private int selectedtab;

        public TabChangeListener() {
            // Remembers the selection so a click can tell whether the tab changed.
            selectedtab = tabbedpane.getSelectedIndex();
        }

        public void mouseClicked(MouseEvent e) {

            final int newtab = tabbedpane.getSelectedIndex();
            if (newtab != this.selectedtab) {

                // Déclencher le content du title de l'onglet actif
                if (this.selectedtab > -1 && this.selectedtab < tabbedpane.getTabCount()) {
                    JComponent jc = (JComponent) tabbedpane.getComponentAt(selectedtab);
                    Object title = jc.getClientProperty("title");

                    if (title == null) {
                        getEditorForTab(selectedtab).getContent(false);

                        title = getTabTitle(selectedtab + 1, getElementForTab(selectedtab));
                        tabbedpane.setTitleAt(selectedtab, (String) title);
                    }
                }

                // Updated only when a click changed the selection.
                this.selectedtab = newtab;
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }

    private String getTabTitle(int pos, Element model) {

        if (tabTitleXPath != null) {

            // A new variable context per call binds $position, and the expression is evaluated
            // against the tab's model element.
            final SimpleVariableContext variables = new SimpleVariableContext();
            variables.setVariableValue("position", pos);

            tabTitleXPath.setVariableContext(variables);
            tabTitleXPath.setFunctionContext(getFunctionContext());

            try {
                return JDomHelper.evaluate(tabTitleXPath, model);
            } catch (JaxenException e) {
                // On an evaluation error the trace is printed and the plain position is returned,
                // e.g. "3".
                e.printStackTrace();
            }
        }
        return String.valueOf(pos);
    }

    /**
     * Subclasses can override this to give title expressions extra XPath functions; by default the
     * standard function set is used.
     */
    protected FunctionContext getFunctionContext() {
        return XPathFunctionContext.getInstance();
    }

}
