package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.jdom.Element;

/**
 * Composant "lien spécial" permettant de relier un document à quelques autres
 * suivant la logique implémentée.
 */
public final class SpecialLink extends JButton {
    private AutoTable table;
    private Params params;
    private Element content;

    private String className;
    private Instance instance;
    private Link current;

    /**
     * Constructeur par défaut.
     */
    public SpecialLink() throws Exception {
        super("?");
        setHorizontalAlignment(LEFT);
        // Stays disabled until both an Instance and the params/table are present. setClassName and
        // prepare each enable the button when the other's part is already there, so either call
        // order works.
        setEnabled(false);

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (instance == null)
                    return;
                if (params == null)
                    return;
                if (table == null)
                    return;
                SwingEditor sw = Utils.getLastOfClass(table, SwingEditor.class);
                sw.getDocument(false);

                XmlEditor xe = Utils.getFirstOfClass(table, XmlEditor.class);
                new Dialog(xe, params);
            }
        });
    }

    public void setElement(Element content) {
        this.content = content;
    }

    /**
     * Retourne le lien actuellement associé à ce composant, ou <code>null</code>
     * si aucune association n'a encore eu lieu.
     *
     * @return Une instance de la classe {@link Link}, ou <code>null</code> si aucun
     * lien n'est actuellement défini.
     */
    public Link getLink() {
        return current;
    }

    /**
     * An empty link is stored as null, so getLink never returns an empty link.
     */
    void setLink(Link link) {
        if (link != null) {
            if (link.isEmpty()) {
                link = null;
            }
        }
        this.current = link;

        if (link == null) {
            setText("?");
        } else {
            setText(link.name);
        }
    }

    /**
     * Initialise ce composant.
     *
     * @param table  La table contenant ce composant.
     * @param params Le {@link Params} utilisé pour lancer l'application.
     */
    public void prepare(AutoTable table, Params params) {
        this.table = table;
        this.params = params;

        if ((params == null) || (table == null))
            return;

        if (this.instance != null) {
            setEnabled(true);
        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        // Once an Instance exists, the class name is fixed. After a failed load, instance stays
        // null, so a later call can retry.
        if (instance != null)
            return;
        this.className = className;

        try {
            // The class must extend Instance and have a public no-argument constructor. Any
            // failure is caught below and leaves the button disabled, showing the error label.
            Class<? extends Instance> cls = Class.forName(className).asSubclass(Instance.class);
            this.instance = cls.getConstructor().newInstance();
            if (params != null) {
                setEnabled(true);
            }
        } catch (Exception ex) {
            setText(I18n.AToms.tr("Erreur"));
            setIcon(ToolkitHelper.getIcon("images/16x16/bug_error.png"));
            ex.printStackTrace();
        }
    }

    private final class Dialog extends SimpleDialog {

        final JSuggestedComboBox cb;
        final SuggestedComboBoxModel model;
        final int idd;
        final JButton bEdit;

        Dialog(final XmlEditor editor, final Params params) {
            super(editor, params, true);

            this.idd = editor.getID();
            this.model = new SuggestedComboBoxModel(idd, content);
            this.cb = new JSuggestedComboBox(model);

            // current may be null, which leaves nothing selected.
            cb.setSelectedItem(current);

            panelMain.add(cb);
            final JButton bNew = ToolkitHelper.createButton("NEW");
            panelButtons.add(bNew);

            bNew.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The typed text is passed trimmed and never null.
                    Link r = instance.create(SpecialLink.this, params, idd, content, current, StringHelper.getStringTrimOrEmpty(cb.editor.getText()));

                    // Only a non-empty link is kept. Otherwise the dialog stays open.
                    if ((r != null) && !r.isEmpty()) {
                        setLink(r);
                        dispose();
                    }
                }
            });

            bEdit = ToolkitHelper.createButton("EDIT");
            panelButtons.add(bEdit);
            bEdit.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    Object o = cb.getSelectedItem();

                    if (!(o instanceof Link)) {
                        bEdit.setEnabled(false);
                        return;
                    }
                    Link link = (Link) o;
                    if (link.isEmpty()) {
                        bEdit.setEnabled(false);
                        return;
                    }

                    try {
                        // When the edit reports a change, the name is reloaded from the server so
                        // the combo shows it.
                        boolean update = Editor.edit(editor, params, link.type, link.idd, -1);
                        if (update) {
                            link.name = params.clientXML.getDocumentName(link.idd);
                            cb.repaint();
                        }
                    } catch (final Exception x) {
                        x.printStackTrace();
                    }
                }
            });

            // Edit is enabled only for a non-empty selected link, and the item listener below
            // keeps this rule.
            bEdit.setEnabled((current != null) && !current.isEmpty());
            cb.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    Object o = cb.getSelectedItem();
                    bEdit.setEnabled((o instanceof Link) && !((Link) o).isEmpty());
                }
            });

            open(table);
        }

        @Override
        protected String close(boolean ok) throws Exception {
            // Cancel returns null without touching the link. Null is returned on confirm only once
            // a non-empty link has been stored.
            if (!ok)
                return null;
            Object o = cb.getSelectedItem();
            if (!(o instanceof Link))
                return "";
            if (((Link) o).isEmpty())
                return "";

            setLink((Link) o);
            return null;
        }

    }

    final class JSuggestedComboBox extends JComboBox {
        /**
         * Exposed so the dialog can read the typed text and place the caret.
         */
        JTextComponent editor;
        private AutoDocumentListener adl;
        private final SuggestedComboBoxModel model;

        JSuggestedComboBox(SuggestedComboBoxModel model) {
            super(model);
            this.model = model;
            this.setEditable(true);
        }

        /**
         * Carries the typed text over to the new editor component. The text is restored only after
         * the listener is attached, so restoring it goes through changed().
         */
        @Override
        public final void setEditor(final ComboBoxEditor anEditor) {
            final String text;

            if (this.editor == null) {
                // On the first call there is no previous editor, so the text starts empty.
                text = "";
            } else {
                text = this.editor.getText();
            }
            super.setEditor(anEditor);
            this.editor = (JTextComponent) anEditor.getEditorComponent();
            PreparedDocument pd = new PreparedDocument();
            this.editor.setDocument(pd);
            this.adl = new AutoDocumentListener();
            pd.addDocumentListener(this.adl);
            this.editor.setText(text);
        }

        private final class PreparedDocument extends PlainDocument {
            @Override
            public void insertString(final int offset, final String str,
                                     final AttributeSet a) throws BadLocationException {
                super.insertString(offset, str, a);
            }
        }

        private final class AutoDocumentListener implements DocumentListener,
                ActionListener {
            private Worker worker;
            private Timer timer;
            private long time;
            private String last;

            @Override
            public void insertUpdate(final DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                changed();
            }

            /**
             * Interrupts the running worker only when it searches a different text. Returns true
             * when no worker is left, so a worker still busy with the same text blocks a duplicate
             * search.
             */
            private boolean stop(String text) {
                if ((this.worker != null)) {
                    if (!this.worker.text.equals(text)) {
                        this.worker.interrupt();
                        this.worker = null;
                    }
                }

                return (this.worker == null);
            }

            private void changed() {
                final String t = JSuggestedComboBox.this.editor.getText();


                Object o = JSuggestedComboBox.this.getSelectedItem();
                String t2 = null;

                if (o instanceof Link) {
                    Link link = (Link) o;
                    if (!link.isEmpty()) {
                        t2 = link.name;
                    }
                }

                // Text equal to the last searched string, or to the selected link's name, starts
                // no search. This keeps the text written back by calculate from triggering another
                // search.
                if (!t.equals(this.last) && !t.equals(t2)) {
                    if (stop(t)) {
                        this.time = System.currentTimeMillis();

                        // A running timer is reused, so repeated edits only move the timestamp
                        // forward.
                        if ((this.timer == null) || !this.timer.isRunning()) {
                            // 1000 / 6 is 166 ms in integer arithmetic. The timer only polls; the
                            // 500 ms quiet period is checked in actionPerformed.
                            this.timer = new Timer(1000 / 6, this);
                            this.timer.start();
                        }
                    }
                }
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (e.getSource() == this.timer) {
                    // While the combo is hidden, the timer is dropped and any worker is
                    // interrupted. stop(null) never matches a worker's text, so it always
                    // interrupts one.
                    if (!JSuggestedComboBox.this.isShowing()) {
                        stop(null);

                        this.timer.stop();
                        this.timer = null;
                        return;
                    }

                    // Zero means no edit is pending since the last search started.
                    if (this.time == 0L) {
                        return;
                    }
                    // Debounce: a search starts only on the first tick at least 500 ms after the
                    // last edit. With ticks every 166 ms, typing that stops at 0 ms starts its
                    // search on the tick near 500–666 ms.
                    if ((System.currentTimeMillis() - this.time) < 500L) {
                        return;
                    }
                    this.time = 0L;

                    final String t = JSuggestedComboBox.this.editor.getText();
                    Object o = JSuggestedComboBox.this.getSelectedItem();

                    String t2 = null;
                    if (o instanceof Link) {
                        Link link = (Link) o;
                        if (!link.isEmpty()) {
                            t2 = o.toString();
                        }
                    }

                    if (!t.equals(this.last) && !t.equals(t2)) {
                        if (stop(t)) {
                            this.last = t;
                            this.worker = new Worker(t);
                        }
                    }
                }
            }

            private final class Worker extends Thread {
                final String text;

                Worker(final String text) {
                    super();
                    this.text = text;
                    // Daemon thread, so a pending search never keeps the JVM alive.
                    setPriority(Thread.NORM_PRIORITY - 1);
                    setDaemon(true);
                    start();
                }

                @Override
                public void run() {
                    try {
                        model.calculate(JSuggestedComboBox.this, this.text);
                    } catch (final InterruptedException x) {
                    } catch (final Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        }
    }

    private final class SuggestedComboBoxModel extends AbstractListModel
            implements ComboBoxModel {
        private final ArrayList<Link> list = new ArrayList<Link>();
        private Link selectedObject;
        private final int idd;
        private final Element content;

        SuggestedComboBoxModel(int idd, Element content) {
            this.idd = idd;
            this.content = content;
        }

        @Override
        public void setSelectedItem(final Object anItem) {
            final Link link;

            // Null or a Link is taken as is. Anything else, such as editor text, is matched by
            // exact name against the current suggestions, giving null when nothing matches.
            if ((anItem == null) || (anItem instanceof Link)) {
                link = (Link) anItem;
            } else {
                final String s = anItem.toString();
                Link i = null;

                for (final Link elem : this.list) {

                    if (s.equals(elem.name)) {
                        i = elem;
                        break;
                    }
                }

                link = i;
            }
            // Links compare by idd only, so switching between two links with the same idd fires no
            // change.
            if (!Helper.equals(this.selectedObject, link)) {
                this.selectedObject = link;
                // -1, -1 is the list-model convention for a selection-only change.
                this.fireContentsChanged(this, -1, -1);
            }
        }

        @Override
        public Object getSelectedItem() {
            return this.selectedObject;
        }

        @Override
        public final int getSize() {
            return this.list.size();
        }

        @Override
        public final Object getElementAt(final int n) {
            return this.list.get(n);
        }

        /**
         * @param cb        La combo box à mettre à jour
         * @param aFastText Le texte à rechercher
         * @throws Exception Si le chargement des suggestions a échoué
         */
        final void calculate(
                final JSuggestedComboBox cb,
                final String aFastText
        ) throws Exception {
            final List<Link> suggestions;
            // selectedObject is read here from the worker thread. The returned list is iterated
            // later on the event thread, where null entries are skipped.
            suggestions = instance.loadSuggestions(params, idd, content, selectedObject, aFastText);

            // The list and selection are changed only on the event thread. loadSuggestions runs on
            // the worker thread before this point.
            final Thread caller = Thread.currentThread();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Results from a worker that is no longer the current one are dropped.
                    if ((cb.adl == null) || (cb.adl.worker != caller)) {
                        return;
                    }
                    final int s1 = SuggestedComboBoxModel.this.list.size();
                    SuggestedComboBoxModel.this.list.clear();
                    // Skipped when the list was empty, because the interval 0..-1 would be
                    // invalid.
                    if (s1 > 0) {
                        SuggestedComboBoxModel.this.fireIntervalRemoved(this, 0, s1 - 1);
                    }

                    Link found = null;

                    for (Link e : suggestions) {
                        if (e == null)
                            continue;

                        // Case-insensitive match on the typed text; if several match, the last one
                        // wins.
                        if (StringHelper.equalsIgnoreCase(aFastText, e.name)) {
                            found = e;
                        }

                        SuggestedComboBoxModel.this.list.add(e);
                    }

                    Collections.sort(list);

                    // With no exact match, a placeholder holding the typed text goes first. Its
                    // idd is 0, so isEmpty() is true: Edit stays disabled and close() refuses it.
                    if (found == null) {
                        list.add(0, new Link(0, 0, aFastText, null));
                    }

                    final int s2 = SuggestedComboBoxModel.this.list.size();

                    if (s2 > 0) {
                        // The exact match, or else the first row, becomes the selection and the
                        // text shown in the editor.
                        selectedObject = (found != null) ? found : list.get(0);
                        SuggestedComboBoxModel.this.fireIntervalAdded(this, 0, s2 - 1);
                    } else {
                        selectedObject = null;
                    }

                    // Popup height is clamped to 1..15 rows: 0 suggestions give 1 row, 40 give 15.
                    cb.setMaximumRowCount(Math.min(15, Math.max(1, s2)));
                    if (cb.isShowing()) {
                        cb.setPopupVisible(true);
                    }
                    cb.getEditor().setItem(selectedObject);

                    if (selectedObject != null) {
                        int len = selectedObject.toString().length();
                        // Collapses the selection to the end of the text so further typing appends
                        // to it.
                        cb.editor.select(len, len);
                    }
                }
            });

        }
    }

    /**
     * Une classe contenant les données d'un lien.
     */
    public static final class Link implements Comparable<Link> {
        /**
         * La compagnie à laquelle le lien appartient, ou <code>-1</code> si
         * l'information n'est pas connue ou définie.
         */
        public int idc = -1;

        /**
         * L'id du document.
         */
        public int idd = -1;

        /**
         * Le nom du document.
         */
        public String name;

        /**
         * Le type du document (<i>facultatif</i>).
         */
        public String type;

        /**
         * Constructeur par défaut.
         *
         * @param idc  L'identifiant de la compagnie concernée (ou <code>0</code>
         *             si indéfini).
         * @param name Le nom affiché du document vers lequel ce lien doit pointer.
         * @param type Le type du document vers lequel ce lien doit pointer
         *             (<i>facultatif</i>).
         */
        public Link(final int idc, final int idd, String name, final String type) {
            super();
            this.idc = idc;
            this.idd = idd;
            this.name = StringHelper.getStringOrNull(name);
            this.type = StringHelper.getStringOrNull(type);
        }

        /**
         * Retourne le nom du document réprésenté par ce lien.
         *
         * @return Une chaîne, jamais <code>null</code>.
         */
        @Override
        public String toString() {
            String s = StringHelper.getStringNotNull(this.name);
            return s == null ? "?" : s;
        }

        /**
         * Hash and equality use idd only; name and type are ignored. All placeholders with idd 0
         * are equal.
         */
        @Override
        public int hashCode() {
            return idd;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof Link)) {
                return false;
            }
            return ((Link) obj).idd == this.idd;
        }

        /**
         * Charge un ATomsLink depuis l'élément passé en paramètre.
         *
         * @param element L'élément décrivant le ATomsLink.
         * @return Le ATomsLink chargé, ou <code>null</code> si l'élément ne
         * contient pas suffisamment de données pour charger un ATomsLink.
         */
        public static Link load(final Element element) {
            if (element == null) {
                return null;
            }

            // idd is looked up as the namespaced "idd", then "id", then "atoms_idd". Missing,
            // unparsable (-1) or non-positive values fall through to the next attribute.
            int idd = StringHelper.parseInt(element.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE), -1);

            if (idd <= 0) {
                idd = StringHelper.parseInt(element.getAttributeValue("id"), -1);
            }
            if (idd <= 0) {
                idd = StringHelper.parseInt(element.getAttributeValue("atoms_idd"), -1);
            }

            if (idd <= 0) {
                return null;
            }
            final String name = StringHelper.getStringTrimOrNull(element.getAttributeValue("name"));
            final int idc2;
            final String type;

            // A link needs a non-blank name; otherwise nothing is loaded.
            if (name == null) {
                return null;
            }

            idc2 = StringHelper.parseInt(element.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE), -1);

            // The namespaced idc wins when positive; otherwise the plain attribute is used, which
            // may be -1 or non-positive.
            final int idc = idc2 > 0 ? idc2 : StringHelper.parseInt(element.getAttributeValue("idc"), -1);

            type = StringHelper.getStringTrimOrNull(element.getAttributeValue("type"));

            return new Link(idc, idd, name, type);
        }

        /**
         * Empty means no positive idd or a blank name. Empty links are never saved or accepted
         * from the dialog.
         */
        public boolean isEmpty() {
            return (idd <= 0) || (StringHelper.getStringTrimOrNull(name) == null);
        }

        /**
         * Enlève toutes les informations de lien d'un élément donné.
         * Cette fonction est utilisée avant la réelle sauvegarde du lien pour assurer
         * qu'aucun doublon ne soit créé
         *
         * @param e L'élément à modifier.
         */
        public static void clear(final Element e) {
            e.removeAttribute("id");
            e.removeAttribute("atoms_idd");
            e.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
            e.removeAttribute("idc");
            e.removeAttribute("name");
            e.removeAttribute("type");
        }

        /**
         * Sauvegarde le lien dans l'élément fourni.
         *
         * @param e L'élément déstiné à contenir les informations du lien ATOMS.
         */
        public void save(final Element e) {
            // Clearing first keeps stale attributes from surviving. An empty link leaves the
            // element stripped.
            clear(e);

            if (isEmpty()) {
                // Pas besoin de sauvegarder ;
                // l'élément est vidé
                return;
            }

            if (this.idd > 0) {
                final String i = String.valueOf(this.idd);

                // The idd is written under all three names that load() reads.
                e.setAttribute("id", i);
                e.setAttribute("atoms_idd", i);
                e.setAttribute("idd", i, ATomsNamespaceHelper.NAMESPACE);
            }
            // idc is written only when positive, so load() reads it back as -1.
            if (this.idc > 0) {
                e.setAttribute("idc", String.valueOf(this.idc));
            }

            final String name = StringHelper.getStringTrimOrNull(this.name);

            if (name != null) {
                e.setAttribute("name", name);
            }

            final String type = StringHelper.getStringTrimOrNull(this.type);

            if (type != null) {
                e.setAttribute("type", type);
            }
        }

        /**
         * Effectue la comparaison entre deux instances de {@link Link}.
         * Cette comparaison utilise la méthode
         * {@link StringHelper#compareIgnoreAll(String, String)} avec les noms
         * des documents.
         *
         * @param link Le deuxième {@link Link} à comparer.
         * @return Un entier selon la méthode de comptage.
         */
        @Override
        public int compareTo(final Link link) {
            // Ordering looks only at names, while equality looks only at idd. A non-null link
            // sorts before null.
            if (link == null) {
                return -1;
            }
            return StringHelper.compareIgnoreAll(this.name, link.name);
        }

    }

    /**
     * Une interface pour créer et lister les Link existant selon une logique donné.
     */
    public abstract static class Instance {

        public abstract Link create(
                final JComponent parent, final Params params, final int idd,
                final Element content, final Link currentLink,
                final String defaultName);

        /**
         * Retourne des suggestions de {@link Link} se rapprochant
         * de {@code aFastText} (la liste est triée par l'appelant).
         *
         * @param params    Les {@link Params} de l'application
         * @param idd       L'{@code idd} du document dont on cherche les suggestions
         * @param content   Le {@link Element} en cours d'édition
         * @param whereCase Le {@link Link} actuellement sélectionné
         *                  (<i>peut être nul</i>)
         * @param aFastText Le texte que l'utilisateur vient de saisir, et pour
         *                  lequel on désire se rapprocher
         * @return Une liste de {@link Link}.
         * @throws Exception Si une erreur critique est survenue et que la recherche
         *                   n'a pas pu être finie correctement.
         */
        public abstract List<Link> loadSuggestions(
                final Params params, final int idd, final Element content,
                final Link whereCase, final String aFastText) throws Exception;

    }

}
