/*
 * Shows a dialog for sending a mailing newsletter to a list of recipient documents, and opens it
 * through open. Model holds the recipients; its add fetches each document's mailing metadata in
 * one batched remote call and lazily resolves the default language that filterIdds, getLangs and
 * getValueAt share. doSend compares recipient languages with the translations of the linked
 * newsletter's subject and content, asks the user how to handle incomplete languages, then returns
 * a MailingLoader. The loader sends the recipient ids in chunks and marks each recipient the
 * server reports as ignored. Two extra menu items drop recipients the linked newsletter was
 * already prepared for or sent to.
 */
package be.belvino.mailing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.newsletter.AbstractDialogNewsletter;
import be.belvino.remote.ClientProxy;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.xml.edit.module.AbstractItemXML;

import java.awt.Component;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

import org.jdom.Element;
import org.jdom.Namespace;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class DialogMailing extends AbstractDialogNewsletter {
    protected static final String COMMAND_REMOVE_PREPARED = "REMOVE_PREPARED";
    protected static final String COMMAND_REMOVE_SENT = "REMOVE_SENT";
    /**
     * Largest number of recipient ids passed to one sendMailing call; 1200 ids go out as 500, 500
     * and 200.
     */
    private static final int MAX_PREPARE = 500;
    private final ClientMailing client;
    private final JMenuItem removePrepared;
    private final JMenuItem removeSent;
    /**
     * Created once by createModel and shared by doSend, executeCommand and MailingLoader.
     */
    private Model model;

    /**
     * One recipient row; reason is empty until filterIdds or MailingLoader sets the text shown in
     * the last column.
     */
    private static class Item extends AbstractItem {
        final String name;
        final String lang;
        String reason;

        Item(Integer idd, String name, String email, String lang) {
            super(idd, email);
            this.name = name;
            this.lang = lang;
        }
    }

    private class Model extends AbstractModel<Item> {
        /**
         * Resolved on the first recipient that has no language of its own. It stays null while
         * every recipient has one, so a null lang always maps to an already resolved value.
         */
        private String defaultlang;
        private String defaultlangdisplay;

        public Model(JTable table) {
            super(table);
        }

        /**
         * Returns the ids to send: items whose language is in incompleteLangs are skipped and get a
         * reason shown in the last column. Returns null when nothing remains, the same array when
         * nothing was skipped, or a trimmed copy otherwise.
         */
        private int[] filterIdds(final Set<String> incompleteLangs) {
            final List<Item> items = getItems();
            final int[] ids = new int[items.size()];
            int i = 0;
            for (Item item : items) {
                // A recipient without a language is judged by the default language, the same
                // mapping getLangs and getValueAt use.
                if (incompleteLangs != null && incompleteLangs.contains(item.lang == null ? defaultlang : item.lang)) {
                    item.reason = I18n.AToms.tr("Ignoré") + " (" + I18n.AToms.tr("traduction incomplète") + ')';
                } else {
                    ids[i++] = item.getIdd();
                }
            }
            // Example: 5 recipients of which 2 are skipped give i = 3, so a 3-element copy is
            // returned; 0 kept gives null, which the loader treats as nothing to send.
            if (i == 0) {
                return null;
            } else if (i == ids.length) {
                return ids;
            }
            final int[] cleaned = new int[i];
            System.arraycopy(ids, 0, cleaned, 0, i);
            return cleaned;
        }

        /**
         * Gives the distinct languages of all rows, with a missing language counted as the default
         * one; doSend starts its translation check from this set.
         */
        private Set<String> getLangs() {
            final HashSet<String> langs = new HashSet<String>();
            for (Item item : getItems()) {
                if (item.lang == null) {
                    langs.add(defaultlang);
                } else {
                    langs.add(item.lang);
                }
            }
            return langs;
        }

        public int getColumnCount() {
            return 5;
        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        protected void add(final AbstractItemXML[] docs) {
            if (docs == null) return;
            try {
                params.clientXML.multipleSend(I18n.AToms.tr("Ajouter {0}/{1}", 0, docs.length), new RunnableClient() {
                    public void runClient() throws Exception {
                        final List<MethodCall> calls = new ArrayList<MethodCall>();
                        final Map<MethodCall, String> labelByCall = new HashMap<MethodCall, String>();
                        for (AbstractItemXML doc : docs) {
                            if (doc != null && doc.isDocument() && !containsIdd(doc.getIDD())) {
                                MethodCall call = new MethodCall("getDocumentMetas", doc.getIDD());
                                calls.add(call);
                                labelByCall.put(call, doc.toString());
                            }
                        }
                        MultipleSendIterator it;
                        try {
                            it = params.clientXML.multipleSend(calls);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            params.showErrorMessage(dialog, ex);
                            // If the batch cannot be started, the error is shown and no recipient
                            // is added.
                            return;
                        }
                        int i = 0;
                        while (it.hasNext()) {
                            ++i;
                            // The title counts results against docs.length, which includes skipped
                            // documents; with 230 documents it changes at 50, 100, 150 and 200.
                            if (i % 50 == 0) params.clientXML.setDialogTitle(I18n.AToms.tr("Ajouter {0}/{1}", i, docs.length));
                            final MultipleSendIterator.Result result = it.next();
                            @SuppressWarnings({"unchecked"})
                            final Map<String, String> meta = (Map<String, String>) result.getResult();
                            final String email = meta.get("MAILING_EMAIL");
                            // A recipient whose e-mail is already in the table is dropped, so each
                            // address appears at most once.
                            if (containsEmail(email)) continue;
                            String lang = meta.get("MAILING_LANGUAGE");
                            if (lang == null && defaultlang == null) {
                                try {
                                    // Fetched at most once per model; on failure or a missing meta
                                    // the default becomes "fr", and it is shown in parentheses to
                                    // mark it as inherited.
                                    defaultlang = params.clientXML.getATomsMeta("DEF_LANGUAGE");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (defaultlang == null) defaultlang = "fr";
                                defaultlangdisplay = "(" + defaultlang + ")";
                            }
                            // The idd comes from the call's own parameter, so each result stays
                            // tied to the document it was requested for.
                            Item add = new Item((Integer) result.getMethod().parameters[0], labelByCall.get(result.getMethod()), email, lang);
                            Model.this.add(add);
                        }
                    }
                });
            } catch (Exception ex) {
                // Cancelling the batch, either directly or wrapped as the cause, ends it without
                // an error message.
                if (!(ex instanceof InterruptedException) && !(ex.getCause() instanceof InterruptedException)) {
                    ex.printStackTrace();
                    params.showErrorMessage(dialog, ex);
                }
            }
        }

        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return I18n.AToms.tr("Identifiant");
                case 1:
                    return I18n.AToms.tr("Nom");
                case 2:
                    return I18n.AToms.tr("adresse e-mail");
                case 3:
                    return I18n.AToms.tr("Langue");
                case 4:
                    return "";
            }
            return null;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            final Item item = getItem(rowIndex);
            switch (columnIndex) {
                case 0:
                    return item.getIdd();
                case 1:
                    return item.name;
                case 2:
                    return item.getEmail();
                case 3:
                    // A missing language shows the default in parentheses, such as "(fr)".
                    return item.lang == null ? defaultlangdisplay : item.lang;
                case 4:
                    return item.reason;
            }
            return null;
        }
    }

    /**
     * Streams the sending in chunks: each getNextStream call sends the next slice of ids, and null
     * ends the loading. Replies are parsed by startElement.
     */
    private class MailingLoader extends XmlLoader {
        private final int iddMailing;
        private final Set<Integer> ignored;
        /**
         * Fixed when the loader is built, so rows added or removed later do not change what is
         * sent.
         */
        private final int[] allidds;
        private volatile int pos;

        private MailingLoader(final int iddMailing, final Set<String> incompleteLangs) {
            this.iddMailing = iddMailing;
            ignored = new HashSet<Integer>();
            // An empty set is turned into null so that filterIdds skips no one.
            allidds = model.filterIdds(incompleteLangs == null || incompleteLangs.isEmpty() ? null : incompleteLangs);
            pos = 0;
        }

        protected InputStream getNextStream() throws Exception {
            if (allidds == null || pos >= allidds.length) return null;
            // Example: 1200 ids with pos at 1000 give cnt = 200, and pos reaches 1200, so the next
            // call returns null.
            final int cnt = Math.min(MAX_PREPARE, allidds.length - pos);
            final int[] part = new int[cnt];
            System.arraycopy(allidds, pos, part, 0, cnt);
            pos += cnt;
            return client.sendMailing(null, iddMailing, part);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // An ignored element names a recipient by idd. An unparsable idd becomes -1 and an idd
            // not in the table is skipped. Known reason codes get translated text, any other
            // reason is shown as given, and no reason gives just the prefix. All other elements go
            // to the parent parser.
            if ("ignored".equals(localName)) {
                final int idd = StringHelper.parseInt(attributes.getValue("idd"), -1);
                if (idd > -1) {
                    final Item item = model.getItemByIdd(idd);
                    if (item != null) {
                        ignored.add(item.getIdd());
                        final String reason = attributes.getValue("reason");
                        if ("interests".equals(reason)) {
                            item.reason = I18n.AToms.tr("Ignoré") + " (" + I18n.AToms.tr("pas de centre d'intérêt en commun") + ')';
                        } else if ("no email".equals(reason)) {
                            item.reason = I18n.AToms.tr("Ignoré") + " (" + I18n.AToms.tr("pas trouvé d'email pour ce document") + ')';
                        } else if ("duplicated email".equals(reason)) {
                            item.reason = I18n.AToms.tr("Ignoré") + " (" + I18n.AToms.tr("email dupliqué") + ')';
                        } else if (reason != null) {
                            item.reason = I18n.AToms.tr("Ignoré") + " (" + reason + ')';
                        } else {
                            item.reason = I18n.AToms.tr("Ignoré");
                        }
                    }
                }
            } else super.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * Adds the two removal items, renames the first button whose command is OK to a send button,
     * and links root as the newsletter only when it is a mailing-newsletter document. Otherwise
     * the link starts empty with a default label. The dialog is made visible last, after
     * everything is set up.
     */
    private DialogMailing(Window parent, Params params, ClientMailing client, Collection<String> cats, AbstractItemXML root) throws Exception {
        super(params, parent, client.getRecipientTypes(), cats);
        this.client = client;

        final ImageIcon users = ToolkitHelper.getIcon("images/users.gif");
        final CompositeImageIcon usersremove = new CompositeImageIcon(users).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_del.gif"));
        removePrepared = new JMenuItem("\u21c8 " + I18n.AToms.tr("Déjà préparés") + " \u21c8", usersremove);
        removePrepared.setToolTipText(I18n.AToms.tr("Retirer de la liste les destinataires pour lesquels la lettre d'information a déjà été préparée."));
        removePrepared.addActionListener(this);
        removePrepared.setActionCommand(COMMAND_REMOVE_PREPARED);
        removeMenu.add(removePrepared);
        removeSent = new JMenuItem("\u21c8 " + I18n.AToms.tr("Déjà envoyés") + " \u21c8", usersremove);
        removeSent.setToolTipText(I18n.AToms.tr("Retirer de la liste les destinataires auxquels la lettre d'information a déjà été envoyée."));
        removeSent.addActionListener(this);
        removeSent.setActionCommand(COMMAND_REMOVE_SENT);
        removeMenu.add(removeSent);

        final Iterator<AbstractButton> it = getAbstractButtonIterator();
        while (it.hasNext()) {
            final AbstractButton button = it.next();
            if ("OK".equals(button.getActionCommand())) {
                button.setIcon(ToolkitHelper.getIcon("images/rich_text.gif"));
                button.setText(I18n.AToms.tr("Envoyer"));
                break;
            }
        }

        if (root != null && root.isDocument() && root.getType().equals("mailing-newsletter")) {
            link.set(params, String.valueOf(root.getIDD()), String.valueOf(root.getIDC()), root.toString(), root.getType(), "Newsletter");
        } else {
            link.set(params, null, null, null, null, I18n.AToms.tr("Lettre d'information"));
        }

        link.setMask("mailing-newsletter");

        dialog.setVisible(true);
    }

    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        // The fields are null until this constructor assigns them, so any earlier call skips the
        // menu update; removing by history needs rows and a linked newsletter.
        if (removePrepared != null && removeSent != null) {
            final boolean enable = table.getRowCount() > 0 && link.id != null;
            removePrepared.setEnabled(enable);
            removeSent.setEnabled(enable);
        }
    }

    public void executeCommand(JComponent c, String command) throws Exception {
        // Only the two removal commands are handled here; every other command goes to the parent
        // class.
        if (command != COMMAND_REMOVE_PREPARED && command != COMMAND_REMOVE_SENT) super.executeCommand(c, command);
        else {
            if (link.id == null) {
                JOptionPane.showMessageDialog(owner, I18n.AToms.tr("Vous devez sélectionner une lettre d'information pour pouvoir exclure les destinataires auxquels elle a déjà été envoyée."), I18n.AToms.tr("Lettre d'information manquante"), JOptionPane.WARNING_MESSAGE);
            } else {
                // The flag asks for recipients already sent to when true, or already prepared for
                // when false; those e-mails are then removed from the table.
                final Set<String> removeemails = client.listPreparedRecipients(Integer.parseInt(link.id), command == COMMAND_REMOVE_SENT);
                if (!removeemails.isEmpty()) model.removeEmails(removeemails);
            }
        }
    }

    /**
     * Builds the model on the first call and returns the same instance afterwards.
     */
    protected synchronized AbstractModel<? extends AbstractItem> createModel(JTable table) {
        if (model == null) model = new Model(table);
        return model;
    }

    protected String getPreviewURL() {
        return "/servlet/Mailing/html/[:IDN]";
    }

    protected boolean isPreviewAuthenticate() {
        return true;
    }

    /**
     * ordered starts with every recipient language, and checkLang moves those lacking a valid
     * subject or content into incompleteLangs. Returns null when the user declines or cancels. Yes
     * sends to everyone; No leaves out recipients of the incomplete languages.
     */
    protected XmlLoader doSend(final String idd) throws Exception {
        final int iddMailing = Integer.parseInt(idd);
        final Set<String> ordered = model.getLangs();
        Set<String> incompleteLangs = new HashSet<String>();
        // "subjet" is the element name used in the newsletter document, for both the container and
        // its translations.
        final Element document = params.clientXML.getDocument(iddMailing).getRootElement();

        checkLang(document.getChild("subjet"), "subjet", ordered, incompleteLangs);
        // The content check runs only if some language survived the subject check. Example:
        // recipients in fr, nl and en, a subject valid in fr and nl, and content valid in fr only
        // leave ordered = {fr} and incompleteLangs = {nl, en}.
        if (!ordered.isEmpty()) checkLang(document.getChild("content"), "content", ordered, incompleteLangs);

        // An empty recipient table also lands here, because ordered starts empty. Yes then sends
        // with no language filter.
        if (ordered.isEmpty()) {
            if (JOptionPane.showConfirmDialog(table, I18n.AToms.tr("Aucune des traductions du template ne sont complètes, voulez-vous malgré tout l'envoyer?"), I18n.AToms.tr("Traduction incomplète"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return null;
            incompleteLangs = null;
        } else if (!incompleteLangs.isEmpty()) {
            final int v = JOptionPane.showConfirmDialog(table, I18n.AToms.trn("Les traductions du template dans la langue {0} ne sont pas complètes, voulez-vous malgré tout l''envoyer aux destinataires utilisant ces langues?\nSi non, elle ne sera envoyées qu''aux destinataires dont la traduction est complète.", "Les traductions du template dans les langues {0} ne sont pas complètes, voulez-vous malgré tout l''envoyer aux destinataires utilisant ces langues?\nSi non, elle ne sera envoyées qu''aux destinataires dont la traduction est complète.", incompleteLangs.size(), incompleteLangs.toString()), I18n.AToms.tr("Traduction incomplète"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (v == JOptionPane.YES_OPTION) incompleteLangs = null;
            else if (v != JOptionPane.NO_OPTION) return null;
        }

        return new MailingLoader(iddMailing, incompleteLangs);
    }

    /**
     * With no element, every remaining language counts as incomplete. A translation counts when it
     * has xml:lang and its valid attribute is not "false"; any other language is moved from
     * ordered to incompleteLangs.
     */
    private void checkLang(final Element element, final String child, final Set<String> ordered, final Set<String> incompleteLangs) {
        if (element == null) {
            incompleteLangs.addAll(ordered);
            ordered.clear();
        } else {
            final Set<String> validlangs = new HashSet<String>();
            for (Object obj : element.getChildren(child)) {
                final Element e = (Element) obj;
                final String lang = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
                // A translation whose valid attribute is missing still counts as valid; only the
                // literal "false" excludes it.
                if (lang != null && !("false".equals(e.getAttributeValue("valid", ATomsNamespaceHelper.NAMESPACE)))) {
                    validlangs.add(lang);
                }
            }
            // Removing through the iterator lets ordered shrink while it is being walked.
            for (Iterator<String> i = ordered.iterator(); i.hasNext(); ) {
                final String lang = i.next();
                if (!validlangs.contains(lang)) {
                    i.remove();
                    incompleteLangs.add(lang);
                }
            }
        }
    }

    public static void open(final Component parent, final Params params, final AbstractItemXML root) throws Exception {
        // Collects, as strings, the ids of the categories whose MAILING_RECIPIENTS meta is "true",
        // keeping iteration order. With none found, no dialog is built.
        final Set<String> cats = new LinkedHashSet<String>();
        final SetInt ids = params.clientXML.findCategoriesByMeta("MAILING_RECIPIENTS", "true");
        if (ids.isEmpty()) throw new IllegalStateException("No category found with meta MAILING_RECIPIENTS");
        for (IntIterator it = ids.iterator(); it.hasNext(); ) cats.add(String.valueOf(it.next()));
        ClientMailing client = (ClientMailing) ClientProxy.getSpecializedClient(params.clientXML, ClientMailing.class);
        new DialogMailing(Utils.getFirstFrameOrDialog(parent), params, client, cats, root);
    }
}
