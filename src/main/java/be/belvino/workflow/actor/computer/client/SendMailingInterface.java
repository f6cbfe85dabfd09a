/*
 * Builds a modal dialog that collects a mailing send: a linked mailing-newsletter record plus
 * recipients from three sources. Those sources are a hand-edited table of email rows, a sorted
 * list of users or groups sharing one locale, and XPath expressions read from the current
 * document. The table and list are backed by inner models that lock on themselves while changing
 * their lists and fire Swing events only after releasing the lock. Listener classes connect the
 * add and remove buttons and selection changes to those models. close(ok) validates a confirm and
 * stores the outcome that isOK() later reports; most widgets are package-private fields, so code
 * in the same package can fill and read them.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.ui.player.Link;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.Pair;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.workflow.actor.computer.SendMailing;
import be.belvino.workflow.actor.computer.SendMailing.Recipient;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jaxen.JaxenException;

class SendMailingInterface extends SimpleDialog {
    /**
     * Record picker whose chosen id and type are checked in close(); the mask uses the same type
     * string that close() requires.
     */
    final Link mailing;
    private final JTable recipients;
    final RecipientsModel recipientsModel;
    private final JButton addRecipient;
    private final JButton removeRecipient;
    /**
     * Holds the Locale objects passed to the constructor themselves, not their string forms.
     */
    final JComboBox usersLocale;
    private final JList users;
    final UsersModel usersModel;
    /**
     * Package-private; the constructor attaches no listener to this button, unlike removeUser.
     */
    final JButton addUser;
    private final JButton removeUser;
    final JTextField recipientsXpath;
    final JTextField emailXpath;
    final JTextField firstNameXpath;
    final JTextField lastNameXpath;
    final JTextField langXpath;
    final JLabel labelXpaths;
    /**
     * Written only by close(), both on cancel and on a confirm that passes every check; read
     * through isOK().
     */
    private boolean ok;

    /**
     * The locales array feeds two widgets: as strings for the language cell editor of the
     * recipients table, and as Locale objects for the users locale combo box.
     */
    SendMailingInterface(Dialog owner, Locale[] locales) {
        super(owner, null, true);
        GridBagLayout layout = new GridBagLayout();
        panelMain.setLayout(layout);
        panelMain.add(new JLabel(I18n.AToms.tr("Mailing :")), new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        mailing = new Link();
        mailing.setMask("mailing-newsletter");
        panelMain.add(mailing, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        mailing.setColumns(10);
        JTabbedPane tabs = new JTabbedPane(SwingConstants.TOP);
        panelMain.add(tabs, new GridBagConstraints(0, 1, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
        JPanel recipientsPanel = new JPanel();
        tabs.addTab(I18n.AToms.tr("Destinataires"), recipientsPanel);
        recipientsPanel.setLayout(new GridBagLayout());
        recipients = new JTable(recipientsModel = new RecipientsModel());
        recipientsPanel.add(new JScrollPane(recipients), new GridBagConstraints(0, 0, 1, 2, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 4), 0, 0));
        // A null locale becomes an empty string so the editor can still offer it; when stored,
        // setValueAt passes the chosen text through StringHelper.getStringOrNull.
        String[] langues = new String[locales.length];
        for (int i = 0; i < langues.length; i++) {
            langues[i] = locales[i] == null ? "" : StringHelper.localeToString(locales[i]);
        }
        JComboBox localeEditor = new JComboBox<>(langues);
        // Editable so a language not in the list can be typed into the cell.
        localeEditor.setEditable(true);
        // Column 3 is the "Langue" column in RecipientsModel.getColumnName.
        recipients.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(localeEditor));
        addRecipient = new JButton(ToolkitHelper.getIcon("images/new24.gif"));
        recipientsPanel.add(addRecipient, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
        removeRecipient = new JButton(ToolkitHelper.getIcon("images/delete.gif"));
        // The vertical weight of 1 on the lower button takes the spare height, which keeps both
        // buttons at the top beside the table.
        recipientsPanel.add(removeRecipient, new GridBagConstraints(1, 1, 1, 1, 0d, 1d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        JPanel usersPanel = new JPanel();
        tabs.addTab(I18n.AToms.tr("Utilisateurs / Groupes"), null, usersPanel, null);
        usersPanel.setLayout(new GridBagLayout());
        usersPanel.add(new JLabel("Locale :"), new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        usersLocale = new JComboBox<>(locales);
        usersLocale.setToolTipText(I18n.AToms.tr("La locale à utiliser pour tous les utilisateurs"));
        usersPanel.add(usersLocale, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        users = new JList<>(usersModel = new UsersModel());
        users.setCellRenderer(new UsersCellRenderer());
        // Spans two rows so the list sits beside both the add and remove buttons in column 2.
        usersPanel.add(new JScrollPane(users), new GridBagConstraints(0, 1, 2, 2, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 4), 0, 0));
        addUser = new JButton(ToolkitHelper.getIcon("images/new24.gif"));
        usersPanel.add(addUser, new GridBagConstraints(2, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
        addUser.setToolTipText(I18n.AToms.tr("Ajouter un utilisateur/groupe"));
        removeUser = new JButton(ToolkitHelper.getIcon("images/delete.gif"));
        usersPanel.add(removeUser, new GridBagConstraints(2, 2, 1, 1, 0d, 1d, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        removeUser.setToolTipText(I18n.AToms.tr("Retirer l'utilisateur/groupe"));
        JPanel panelXpath = new JPanel();
        tabs.addTab(I18n.AToms.tr("À partir du document"), null, panelXpath, null);
        GridBagLayout xpathLayout = new GridBagLayout();
        // Only the last row (index 5, the language field) has weight, so spare height falls below
        // it and the NORTH anchors there keep all fields packed at the top.
        xpathLayout.rowWeights = new double[]{0d, 0d, 0d, 0d, 0d, 1d};
        panelXpath.setLayout(xpathLayout);
        labelXpaths = new JLabel("XPaths");
        panelXpath.add(labelXpaths, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
        panelXpath.add(new JLabel(I18n.AToms.tr("Destinataires")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        recipientsXpath = new JTextField();
        recipientsXpath.setToolTipText(I18n.AToms.tr("<html>XPath absolu sur le document localisant les destinaires.<br>Peut fournir plusieurs résultats qui seront utilisés comme contexte pour les autres XPath.</html>"));
        panelXpath.add(recipientsXpath, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        panelXpath.add(new JLabel(I18n.AToms.tr("Email")), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        emailXpath = new JTextField();
        emailXpath.setToolTipText(I18n.AToms.tr("<html>XPath relatif aux noeud retournés pour les destinataires et fournissant l'email correspondant.<br>Si cet xpath n'est pas fourni, la valeur textuelle des éléments renvoyés est utilisée comme adresse email.</html>"));
        panelXpath.add(emailXpath, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        panelXpath.add(new JLabel(I18n.AToms.tr("Prénom")), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        firstNameXpath = new JTextField();
        firstNameXpath.setToolTipText(I18n.AToms.tr("XPath optionnel relatif aux noeud retournés pour les destinataires et fournissant le prénom correspondant."));
        panelXpath.add(firstNameXpath, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        panelXpath.add(new JLabel(I18n.AToms.trc("nom de famille", "Nom")), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        lastNameXpath = new JTextField();
        lastNameXpath.setToolTipText(I18n.AToms.tr("XPath optionnel relatif aux noeud retournés pour les destinataires et fournissant le nom correspondant;"));
        panelXpath.add(lastNameXpath, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        panelXpath.add(new JLabel(I18n.AToms.tr("Langue")), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
        langXpath = new JTextField();
        langXpath.setToolTipText(I18n.AToms.tr("XPath optionnel relatif aux noeud retournés pour les destinataires et fournissant la langue correspondante."));
        panelXpath.add(langXpath, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        JPanel panelHelp = new JPanel();
        tabs.addTab(I18n.AToms.tr("Aide"), null, panelHelp, null);
        panelHelp.setLayout(new GridBagLayout());
        JLabel aide = new JLabel("<html>\nDans les destinataires, sélectionner l'option \"Variables\" signifie que dans les différentes valeur de la même ligne, <b>[:<i>var</i>]</b> sera remplacé par la variable <i>var</i> du contexte.\n<br><br>Variables utilisateur spéciales:\n<br>Si les variables utilisateur suivantes sont référencées dans le contenu HTML du mailing, alors elles seront ajoutées aux destinataires.<dl><dt>IDD</dt><dd>L'identifiant du document courant.</dd>\n<dl><dt>NAME</dt><dd>Le nom du document courant, éventuellement traduit dans la langue du destinataire.</dd>\n<dl><dt>CURRENT_MODIFIED</dt><dt>LAST_MODIFIED</dt><dd>La date et heure de la version courante/dernière version du document, mis en forme suivant la langue du destinataire.</dd>\n<dt>xpath:<i>expression</i></dt><dd><i>expression</i> sera évaluée sur le document courant et le résultat converti en valeur textuelle.\n<br>Si le résultat contient des éléments traduits (@atoms:translate=\"true\") la valeur dans la locale du destinataire sera utilisée.</dd>\n<dt>context:<i>name</i></dt><dt>context.<i>name</i></dt><dd>La variable <i>name</i> est récupérée dans le contexte du workflow.</dd>\n</dl></html>");
        aide.setVerticalAlignment(SwingConstants.TOP);
        // A fixed preferred width gives the HTML label a width to wrap its text within.
        aide.setPreferredSize(new Dimension(500, 100));
        panelHelp.add(aide, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // One listener serves both selection changes and button clicks; buttons start enabled, so
        // before any selection event removeRecipient stays clickable but does nothing when no row
        // is selected.
        RecipientsListener recipientsListener = new RecipientsListener();
        recipients.getSelectionModel().addListSelectionListener(recipientsListener);
        addRecipient.addActionListener(recipientsListener);
        removeRecipient.addActionListener(recipientsListener);
        // Bound only to removeUser and the list selection.
        UsersListener usersListener = new UsersListener();
        removeUser.addActionListener(usersListener);
        users.addListSelectionListener(usersListener);

        // The verifier instances are not kept; close() checks each expression again through
        // checkXPath.
        new XPathInputVerifier(recipientsXpath, false);
        new XPathInputVerifier(emailXpath, false);
        new XPathInputVerifier(firstNameXpath, false);
        new XPathInputVerifier(lastNameXpath, false);
        new XPathInputVerifier(langXpath, false);

        Utils.pack(this);
    }

    /**
     * Returns a message naming the first rule broken, or null to accept; on cancel (ok false) no
     * check runs. Checks run in order: mailing record, at least one recipient source, then each
     * XPath. Example: with no rows, no users and a blank recipients XPath, the second message is
     * returned even if the email XPath is invalid.
     */
    @Override
    protected String close(boolean ok) throws Exception {
        if (ok) {
            if (mailing.id == null || !"mailing-newsletter".equals(mailing.type))
                return I18n.AToms.tr("Vous devez sélectionner une fiche de type mailing-newsletter");
            // Email, first-name, last-name and language XPaths do not count as a source; only the
            // recipients XPath does.
            if (recipientsModel.getRowCount() == 0 && usersModel.getSize() == 0 && StringHelper.getStringOrNull(recipientsXpath.getText()) == null)
                return I18n.AToms.tr("Vous devez fournir au minimum un destinataire ou un utilisateur/groupe ou une expression XPath pour récupérer depuis le document courant");
            String err = checkXPath(recipientsXpath);
            if (err != null)
                return I18n.AToms.tr("XPath \"{0}\" invalide: {1}", I18n.AToms.tr("Destinataire"), err);
            err = checkXPath(emailXpath);
            if (err != null)
                return I18n.AToms.tr("XPath \"{0}\" invalide: {1}", I18n.AToms.tr("Email"), err);
            err = checkXPath(firstNameXpath);
            if (err != null)
                return I18n.AToms.tr("XPath \"{0}\" invalide: {1}", I18n.AToms.tr("Prénom"), err);
            err = checkXPath(lastNameXpath);
            if (err != null)
                return I18n.AToms.tr("XPath \"{0}\" invalide: {1}", I18n.AToms.trc("nom de famille", "Nom"), err);
            err = checkXPath(langXpath);
            if (err != null)
                return I18n.AToms.tr("XPath \"{0}\" invalide: {1}", I18n.AToms.tr("Langue"), err);
        }
        // Reached only when every check passed or the dialog was cancelled.
        this.ok = ok;
        return null;
    }

    /**
     * Returns null for blank text, since all these XPaths are optional here, or when the
     * expression compiles; returns the JaxenException text when it does not. Other exception types
     * are not caught.
     */
    private String checkXPath(JTextField xpath) {
        String t = StringHelper.getStringOrNull(xpath.getText());
        if (t != null)
            try {
                JDomHelper.getXPath(t);
            } catch (JaxenException e) {
                return e.toString();
            }
        return null;
    }

    boolean isOK() {
        return ok;
    }

    /**
     * Five-column model over a list of Recipient objects; reads and list changes lock on the
     * model, while table events are fired after the lock is released.
     */
    class RecipientsModel extends AbstractTableModel {
        private final List<Recipient> recipients = new ArrayList<>();

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return String.class;
                case 4:
                    return Boolean.class;
            }
            return null;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return I18n.AToms.tr("Email");
                case 1:
                    return I18n.AToms.tr("Prénom");
                case 2:
                    return I18n.AToms.trc("nom de famille", "Nom");
                case 3:
                    return I18n.AToms.tr("Langue");
                case 4:
                    return I18n.AToms.tr("Variables");
            }
            return null;
        }

        @Override
        public synchronized int getRowCount() {
            return recipients.size();
        }

        @Override
        public synchronized Object getValueAt(int rowIndex, int columnIndex) {
            Recipient r = recipients.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return r.getEmail();
                case 1:
                    return r.getFirstName();
                case 2:
                    return r.getLastName();
                case 3:
                    return r.getLang();
                case 4:
                    return r.isTranslate();
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Recipient r = recipients.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    r.setEmail((String) value);
                    break;
                case 1:
                    r.setFirstName(StringHelper.getStringOrNull((String) value));
                    break;
                case 2:
                    r.setLastName(StringHelper.getStringOrNull((String) value));
                    break;
                case 3:
                    r.setLang(StringHelper.getStringOrNull((String) value));
                    break;
                case 4:
                    r.setTranslate((Boolean) value);
                    break;
            }
        }

        /**
         * Replaces the whole content with the given array, which must not be null because
         * Collections.addAll reads its elements.
         */
        void setRecipients(Recipient[] rs) {
            synchronized (this) {
                recipients.clear();
                Collections.addAll(recipients, rs);
            }
            fireTableDataChanged();
        }

        /**
         * Returns the live list rather than a copy, so changes made through it skip both the lock
         * and table events.
         */
        List<Recipient> getRecipients() {
            return recipients;
        }

        /**
         * The index is captured under the lock before the add, so it equals the new last row
         * passed to fireTableRowsInserted.
         */
        private void addRecipient(Recipient r) {
            int idx;
            synchronized (this) {
                idx = recipients.size();
                recipients.add(r);
            }
            fireTableRowsInserted(idx, idx);
        }

        /**
         * idx must be a current row index; an invalid one throws from List.remove before any event
         * is fired.
         */
        private void removeRecipient(int idx) {
            synchronized (this) {
                recipients.remove(idx);
            }
            fireTableRowsDeleted(idx, idx);
        }
    }

    private class RecipientsListener implements ListSelectionListener, ActionListener {
        RecipientsListener() {
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            removeRecipient.setEnabled(recipients.getSelectedRowCount() > 0);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == addRecipient) {
                String r = JOptionPane.showInputDialog(SendMailingInterface.this, I18n.AToms.tr("Entrez l'adresse email du nouveau destinataire"), I18n.AToms.tr("Nouveau destinataire"), JOptionPane.PLAIN_MESSAGE);
                // A cancelled prompt returns null and adds nothing; an empty confirmed entry is
                // still added as a recipient with an empty email.
                if (r != null)
                    recipientsModel.addRecipient(new Recipient(r));
            } else if (e.getSource() == removeRecipient) {
                int[] rows = recipients.getSelectedRows();
                if (rows.length == 0)
                    return;
                // Rows are removed from highest to lowest so each removal leaves the remaining
                // indices valid. Example: for selected rows {1, 3}, removing 1 first would shift
                // the old row 3 to index 2, so 3 is removed first.
                Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--)
                    recipientsModel.removeRecipient(rows[i]);
            }
        }
    }

    /**
     * List model that also serves as its own comparator, ordering entries by the Pair string and
     * then by user id; addUser relies on this order for its binary search.
     */
    class UsersModel extends AbstractListModel implements Comparator<Pair<SendMailing.User>> {
        private final List<Pair<SendMailing.User>> users = new ArrayList<>();

        @Override
        public int compare(Pair<SendMailing.User> o1, Pair<SendMailing.User> o2) {
            int c = StringHelper.compare(o1.string, o2.string);
            if (c != 0)
                return c;
            // Ties on the string fall back to the user id, so two entries count as the same only
            // when both match.
            return StringHelper.compare(o1.object.getId(), o2.object.getId());
        }

        @Override
        public synchronized int getSize() {
            return users.size();
        }

        @Override
        public synchronized Object getElementAt(int index) {
            return users.get(index);
        }

        /**
         * Replaces the list and sorts it. The changed range runs to the larger of the old and new
         * sizes so that rows which disappeared are repainted too. Example: going from 3 to 5
         * entries fires a change over 0..5.
         */
        void setUsers(List<Pair<SendMailing.User>> users) {
            int max;
            synchronized (this) {
                max = Math.max(this.users.size(), users.size());
                this.users.clear();
                this.users.addAll(users);
                Collections.sort(this.users, this);
            }
            fireContentsChanged(this, 0, max);
        }

        /**
         * Returns the live list rather than a copy; changing it directly breaks the sort order
         * that addUser depends on.
         */
        List<Pair<SendMailing.User>> getUsers() {
            return users;
        }

        /**
         * Inserts at the sorted position. An entry equal by compare() is ignored and fires no
         * event. Example: binarySearch returning -3 means insertion point 2, so the user goes to
         * index 2, and that row is then selected in the list.
         */
        void addUser(Pair<SendMailing.User> user) {
            int idx;
            synchronized (this) {
                idx = Collections.binarySearch(users, user, this);
                if (idx >= 0)
                    return;   //déjà ajouté
                // Converts binarySearch's negative result into the insertion point.
                idx = -idx - 1;
                users.add(idx, user);
            }
            fireIntervalAdded(this, idx, idx);
            SendMailingInterface.this.users.setSelectedIndex(idx);
        }

        /**
         * Removing keeps the remaining entries in sorted order, so no re-sort is needed.
         */
        private void removeUser(int idx) {
            synchronized (this) {
                users.remove(idx);
            }
            fireIntervalRemoved(this, idx, idx);
        }
    }

    /**
     * Shows a group icon or a single-user icon beside each entry; the text comes from the default
     * renderer.
     */
    private static class UsersCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets the text and selection colours on this same reused label.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Pair && ((Pair) value).object instanceof SendMailing.User)
                if (((SendMailing.User) ((Pair) value).object).isGroup())
                    setIcon(ToolkitHelper.getIcon("images/users.gif"));
                else
                    setIcon(ToolkitHelper.getIcon("images/user.gif"));
            else
                setIcon(null);
            return this;
        }
    }

    private class UsersListener implements ListSelectionListener, ActionListener {
        UsersListener() {
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Enabled whenever at least one user or group is selected.
            removeUser.setEnabled(users.getSelectedIndex() > -1);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removes every selected entry, working from the highest index down as with
            // recipients, so earlier removals do not shift the later indices.
            int[] idx = users.getSelectedIndices();
            if (idx.length == 0)
                return;
            Arrays.sort(idx);
            for (int i = idx.length - 1; i >= 0; i--)
                usersModel.removeUser(idx[i]);
        }
    }
}
