/*
 * Represents a workflow transition between two pseudo-states on a graph, with the actor that
 * performs it, an optional "users" XML element saying who may act, and a time limit in `when`. The
 * constructor reads these from a workflow XML element, `save` writes them back, and `copy`
 * rebuilds the arrow between already-copied endpoints. `edit` shows the modal `DialogEdit`. That
 * dialog works on a working actor, `currentA`, which follows the list selection. Only pressing OK
 * writes the name, alias, description, users, time and actor back into the enclosing arrow.
 */
package be.belvino.workflow.editor;

import static be.belvino.workflow.remote.Arrow.AUTHOR_FIRST;
import static be.belvino.workflow.remote.Arrow.AUTHOR_LAST;
import static be.belvino.workflow.remote.Arrow.AUTHOR_FREEZE;
import static be.belvino.workflow.remote.Arrow.AUTHOR_INFO;
import static be.belvino.workflow.remote.Arrow.AUTHOR_META;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.users.DialogPickMulti;
import be.belvino.util.JDomHelper;
import be.belvino.util.Log;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.RotatingSpinner;
import be.belvino.workflow.actor.Actor;
import be.belvino.workflow.actor.ActorHuman;
import be.belvino.workflow.uml.Arrow;
import be.belvino.workflow.uml.Graph;
import be.belvino.workflow.uml.Item;
import be.belvino.workflow.uml.PseudoState;
import be.belvino.workflow.uml.Start;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

public final class WorkflowArrow extends Arrow {

    /**
     * Owning graph: it supplies the parent frame, the alias lookup, the maps of computer and human
     * actor classes and the editor parameters used by the user picker.
     */
    final WorkflowGraph graph;
    private Actor actor;
    /**
     * Either a fresh element holding only an "author" attribute (and the meta settings) or the
     * result of the multi-user picker; it can be null until something sets it.
     */
    Element users;
    /**
     * Negative means no time limit, which the dialog stores as -1; otherwise it is the sum read
     * back from the chained spinners. It defaults to 0 when the XML gives no value.
     */
    int when;


    /**
     * A null workflow element builds a bare arrow with `when` 0 and no actor or users, as `copy`
     * does before filling those fields itself. A malformed "when" attribute makes `parseInt` throw
     * out of the constructor.
     */
    WorkflowArrow(String uniqueID, WorkflowGraph graph, PseudoState start, PseudoState end, String name, String meta, Element workflow) throws Exception {
        super(uniqueID, start, end, name, meta);
        this.graph = graph;
        if (workflow != null) {
            users = workflow.getChild("users");
            // Going through `setActor` rather than the field also sets the arrow colour from the
            // actor's kind.
            setActor(Actor.load(null, workflow, false));
            String v = workflow.getAttributeValue("when");
            if (v != null) {
                when = Integer.parseInt(v);
            } else {
                when = 0;
            }
        } else {
            when = 0;
        }
    }

    /**
     * Copies the arrow only when both its start and end have an entry in the copy map; otherwise
     * it returns null, so arrows hanging off uncopied states are dropped.
     */
    protected WorkflowArrow copy(Item parent, Map<PseudoState, PseudoState> copies) throws Exception {
        PseudoState start = copies.get(this.start);
        if (start == null) {
            return null;
        }
        PseudoState end = copies.get(this.end);
        if (end == null) {
            return null;
        }
        // A null unique ID and null XML are passed; `when`, the actor, the colour and the users
        // element are then copied by hand.
        WorkflowArrow arrow = new WorkflowArrow(null, graph, start, end, name, meta, null);
        arrow.when = when;
        arrow.actor = (Actor) actor.clone();
        arrow.arrowcolor = arrowcolor;
        if (users != null) {
            // A JDOM clone is a deep copy, so editing the copy's user list cannot alter the
            // original arrow.
            arrow.users = (Element) users.clone();
        }
        return arrow;
    }

    /**
     * The dialog is modal and its constructor calls `setVisible(true)`, so this call blocks until
     * the dialog is disposed and then reports whether OK was accepted.
     */
    public <A extends Arrow> boolean edit(Graph<A> g) {
        DialogEdit dialog = new DialogEdit();
        return dialog.changed;
    }

    /**
     * The users element is written only for a non-automatic actor. It is cloned first because a
     * JDOM element may have only one parent, and the live one may still belong to the element it
     * was loaded from.
     */
    protected Element save() throws Exception {
        Element workflow = super.save();
        workflow.setAttribute("when", String.valueOf(when));
        if (actor != null) {
            if (users != null && !actor.isAutomatic()) {
                workflow.addContent(JDomHelper.clean((Element) users.clone()));
            }
            actor.save(workflow);
        }
        return workflow;
    }

    Actor getActor() {
        return actor;
    }

    /**
     * Automatic actors draw in green and human ones in blue. The actor must be non-null here,
     * since its kind is read at once.
     */
    private void setActor(Actor actor) {
        this.actor = actor;
        if (this.actor.isAutomatic()) {
            arrowcolor = new Color(0, 160, 0);
        } else {
            arrowcolor = new Color(0, 0, 160);
        }
    }

    /**
     * Modal editor for the enclosing arrow. Radio buttons choose computer, human or an author
     * rule; those choices refill the action list, and the list selection drives `currentA`. OK
     * checks the input and commits it.
     */
    public class DialogEdit extends JDialog implements ActionListener, ListSelectionListener, ItemListener, MouseListener {

        /**
         * Set only by a successful OK; `WorkflowArrow.edit` reads it after the modal dialog
         * closes.
         */
        boolean changed;

        private final JButton bOk;
        private final JButton bCancel;
        private final JButton bConfig;
        private final JTextField tfName;
        private final JTextField tfAlias;
        private final JTextField tfSaveUser;
        private final JTextArea taMeta;

        private final JRadioButton rbComputer;
        private final JRadioButton rbHuman;
        /**
         * These author-rule widgets exist only when the arrow does not leave a `Start` state; for
         * start arrows they stay null, which is why later code tests them for null first.
         */
        private JRadioButton rbFirst;
        private JRadioButton rbLast;
        private JRadioButton rbAfterFreeze;
        private JRadioButton rbInternal;
        private JRadioButton rbMeta;
        private JTextField tfMeta;
        private JCheckBox cbMeta;
        private final JButton bComputer;
        private final JButton bHuman;

        private final DefaultListModel actionModel;
        private final JList actionList;

        private final JRadioButton rbNoLimit;
        private final JRadioButton rbDays;
        private final RotatingSpinner spDays;
        private final RotatingSpinner spHours;
        private final RotatingSpinner spMinutes;

        /**
         * Working actor, starting as the arrow's own actor. It follows the action-list selection
         * and becomes the arrow's actor only on OK.
         */
        private Actor currentA;


        DialogEdit() {
            super((Frame) graph.getTopLevelAncestor(), I18n.AToms.tr("Editer une transition"), true);
            currentA = actor;

            JPanel panel, subpanel, subsubpanel;
            GridBagConstraints cst;
            JComponent scroll;

            getContentPane().setLayout(new BorderLayout());

            panel = new JPanel(new TableLayout(2));
            getContentPane().add(panel, BorderLayout.NORTH);

            panel.add(new JLabel(I18n.AToms.tr("Nom :"), SwingConstants.RIGHT));
            panel.add(tfName = new JTextField(name, 32));

            panel.add(new JLabel(I18n.AToms.tr("Alias :"), SwingConstants.RIGHT));
            panel.add(tfAlias = new JTextField(getID(), 32));
            tfAlias.setToolTipText(I18n.AToms.tr("Nom unique parmi tous les objets du graphe"));

            panel.add(new JLabel(I18n.AToms.tr("Description :"), SwingConstants.RIGHT));
            panel.add(scroll = new JScrollPane(taMeta = new JTextArea(meta, 8, 32)));

            panel = new JPanel(new GridBagLayout());
            cst = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
            panel.setBorder(new TitledBorder(I18n.AToms.tr("Action")));
            getContentPane().add(panel, BorderLayout.CENTER);

            subpanel = new JPanel(new GridBagLayout());
            scroll = subpanel;
            panel.add(subpanel, cst);
            GridBagConstraints cstWho = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 3), 0, 0);
            scroll.setBorder(new TitledBorder(I18n.AToms.tr("Qui")));
            // Computer, human and all five author rules share this one group, so picking an author
            // rule deselects both the computer and the human radio, and the action list is then
            // filled from the human actor classes.
            ButtonGroup group = new ButtonGroup();

            subpanel.add(rbComputer = new JRadioButton(""), cstWho);
            group.add(rbComputer);
            cstWho.gridx++;
            subpanel.add(bComputer = new JButton(I18n.AToms.tr("Serveur"), ToolkitHelper.getIcon("images/computer.gif")), cstWho);

            cstWho.gridx++;
            subpanel.add(rbHuman = new JRadioButton(""), cstWho);
            group.add(rbHuman);
            cstWho.gridx++;
            subpanel.add(bHuman = new JButton(I18n.AToms.tr("Utilisateur"), ToolkitHelper.getIcon("images/user_magnify.gif")), cstWho);

            // Author rules make sense only after the document exists, so they are offered only
            // when the transition does not leave the start state.
            if (!(start instanceof Start)) {
                subsubpanel = new JPanel(new GridBagLayout());
                cstWho.gridx++;
                cstWho.weightx = 1;
                cstWho.fill = GridBagConstraints.HORIZONTAL;
                subpanel.add(subsubpanel, cstWho);
                subsubpanel.setBorder(new TitledBorder(I18n.AToms.tr("Auteur de la fiche")));
                GridBagConstraints cstUser = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                subsubpanel.add(rbFirst = new JRadioButton(I18n.AToms.tr("Premier")), cstUser);
                group.add(rbFirst);
                rbFirst.setToolTipText(I18n.AToms.tr("Auteur initial"));
                cstUser.gridx++;
                subsubpanel.add(rbLast = new JRadioButton(I18n.AToms.tr("Dernier")), cstUser);
                group.add(rbLast);
                rbLast.setToolTipText(I18n.AToms.tr("Dernier auteur à avoir modifié le document"));
                cstUser.gridx++;
                subsubpanel.add(rbAfterFreeze = new JRadioButton(I18n.AToms.tr("Après Gel")), cstUser);
                group.add(rbAfterFreeze);
                rbAfterFreeze.setToolTipText(I18n.AToms.tr("Premier auteur après la version gelée"));
                cstUser.gridx++;
                subsubpanel.add(rbInternal = new JRadioButton(I18n.AToms.tr("Interne")), cstUser);
                group.add(rbInternal);
                rbInternal.setToolTipText(I18n.AToms.tr("Auteur défini dans par le workflow (champ IDU)"));
                cstUser.gridx = 0;
                cstUser.gridy++;
                subsubpanel.add(rbMeta = new JRadioButton(I18n.AToms.tr("Méta :")), cstUser);
                group.add(rbMeta);
                rbMeta.setToolTipText(I18n.AToms.tr("Auteur défini dans des métas du document"));
                cstUser.gridx++;
                cstUser.gridwidth = 2;
                cstUser.weightx = 1;
                cstUser.fill = GridBagConstraints.HORIZONTAL;
                subsubpanel.add(tfMeta = new JTextField(), cstUser);
                tfMeta.setToolTipText(I18n.AToms.tr("<html>Liste, séparée par des points-virgules, de noms de métas.<br>Les valeurs des métas sont des identifiants d'utilisateurs ou de groupes, séparés par des espaces.</html>"));
                cstUser.gridx += 2;
                cstUser.gridwidth = 1;
                cstUser.weightx = 0;
                cstUser.fill = GridBagConstraints.NONE;
                subsubpanel.add(cbMeta = new JCheckBox(I18n.AToms.tr("Fiches mappées")), cstUser);
                cbMeta.setToolTipText(I18n.AToms.tr("Appliquer un modulo aux identifiant qui peuvent être ceux de fiches mappées sur des utilisateurs."));
                rbFirst.addItemListener(this);
                rbLast.addItemListener(this);
                rbAfterFreeze.addItemListener(this);
                rbInternal.addItemListener(this);
                rbMeta.addItemListener(this);
                cstUser.gridx = 0;
                cstUser.gridwidth = 1;
                cstUser.gridy++;
                subsubpanel.add(new JLabel(I18n.AToms.tr("Enregistrer IDU :")), cstUser);
                cstUser.gridx++;
                cstUser.gridwidth = 2;
                cstUser.fill = GridBagConstraints.HORIZONTAL;
                subsubpanel.add(tfSaveUser = new JTextField(), cstUser);
            } else {
                cstWho.gridx++;
                subpanel.add(new JLabel(I18n.AToms.tr("Enregistrer IDU :")), cstWho);
                cstWho.gridx++;
                cstWho.weightx = 1;
                cstWho.fill = GridBagConstraints.HORIZONTAL;
                subpanel.add(tfSaveUser = new JTextField(), cstWho);
            }
            tfSaveUser.setToolTipText(I18n.AToms.tr("<html>Nom d'une variable du workflow où sera enregistré<br>l'identifiant de l'utilisateur qui a exécuté la tâche.<br>Laisser vide pour ignorer</html>"));
            // The save-user field is prefilled only from a human actor; for any other actor it
            // starts disabled, and `itemStateChanged` later enables it whenever the computer radio
            // is not selected.
            if (actor instanceof ActorHuman) {
                String s = ((ActorHuman) actor).getSaveUser();
                if (s != null) {
                    tfSaveUser.setText(s);
                }
            } else {
                tfSaveUser.setEnabled(false);
            }
            bComputer.addActionListener(this);
            bHuman.addActionListener(this);
            rbComputer.addItemListener(this);
            rbHuman.addItemListener(this);

            actionModel = new DefaultListModel();
            cst.gridy++;
            cst.weighty = 1;
            panel.add(scroll = new JScrollPane(actionList = new JList(actionModel)), cst);
            scroll.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Quoi")), new LineBorder(Color.BLACK)));
            actionList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            actionList.addListSelectionListener(this);
            actionList.addMouseListener(this);

            cst.gridy++;
            cst.weighty = 0;
            subpanel = new JPanel(new FlowLayout());
            panel.add(subpanel, cst);
            subpanel.setBorder(new TitledBorder(I18n.AToms.tr("Quand")));
            group = new ButtonGroup();
            subpanel.add(rbNoLimit = new JRadioButton(I18n.AToms.tr("Pas de limite")));
            group.add(rbNoLimit);
            subpanel.add(new JSeparator());
            subpanel.add(rbDays = new JRadioButton(I18n.AToms.tr("Jours :")));
            group.add(rbDays);
            // Listeners are attached before the initial selection below, so selecting a radio
            // button runs `itemStateChanged` and sets the spinner state and the action list.
            rbNoLimit.addItemListener(this);
            rbDays.addItemListener(this);
            subpanel.add(spDays = new RotatingSpinner(9999, 0));
            subpanel.add(new JLabel(' ' + I18n.AToms.tr("Heures :"), SwingConstants.RIGHT));
            subpanel.add(spHours = new RotatingSpinner(23, 0));
            subpanel.add(new JLabel(' ' + I18n.AToms.trc("minutes", "Min :"), SwingConstants.RIGHT));
            subpanel.add(spMinutes = new RotatingSpinner(59, 0));
            // The days, hours and minutes spinners are chained through over/under links, and the
            // minutes spinner's sum is what OK stores in `when`.
            spDays.setUnderLink(spHours);
            spHours.setOverLink(spDays);
            spHours.setUnderLink(spMinutes);
            spMinutes.setOverLink(spHours);
            // Any negative stored value opens with no limit; 0 and above open with the spinners
            // enabled and loaded with that value.
            if (WorkflowArrow.this.when < 0) {
                rbNoLimit.setSelected(true);
            } else {
                rbDays.setSelected(true);
            }
            // With no actor or an automatic one, the computer radio is chosen. Otherwise the
            // "author" attribute picks the author rule. A missing attribute, a null users element
            // or a non-number all raise a runtime exception, which gives -1 and falls to the plain
            // human radio. Each of these selections fires `itemStateChanged`, which fills the
            // action list.
            if (actor == null || actor.isAutomatic()) {
                rbComputer.setSelected(true);
            } else {
                int author;
                try {
                    author = Integer.parseInt(users.getAttributeValue("author"));
                } catch (RuntimeException errNumber) {
                    author = -1;
                }
                switch (author) {
                    case AUTHOR_FIRST:
                        rbFirst.setSelected(true);
                        break;
                    case AUTHOR_LAST:
                        rbLast.setSelected(true);
                        break;
                    case AUTHOR_FREEZE:
                        rbAfterFreeze.setSelected(true);
                        break;
                    case AUTHOR_INFO:
                        rbInternal.setSelected(true);
                        break;
                    case AUTHOR_META:
                        rbMeta.setSelected(true);
                        tfMeta.setText(StringHelper.getStringNotNull(users.getAttributeValue("metas")));
                        cbMeta.setSelected("true".equals(users.getAttributeValue("metaMapped")));
                        break;
                    default:
                        rbHuman.setSelected(true);
                }
            }

            panel = new JPanel(new FlowLayout());
            getContentPane().add(panel, BorderLayout.SOUTH);

            panel.add(bConfig = new JButton(I18n.AToms.tr("Propriétés"), ToolkitHelper.getIcon("images/config.gif")));
            bConfig.addActionListener(this);
            panel.add(new JLabel("      "));
            panel.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
            bOk.addActionListener(this);
            panel.add(bCancel = new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
            bCancel.addActionListener(this);

            Utils.pack(this);

            setVisible(true);
        }

        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == bOk) {
                // With no actor selected (for example when no class of the chosen kind could be
                // offered) OK does nothing and the dialog stays open.
                if (currentA != null) {
                    // get user's list
                    if (rbFirst != null && rbFirst.isSelected()) {
                        // Each author rule replaces the users element with a new one holding just
                        // the rule, so any users picked earlier are dropped.
                        users = new Element("users").setAttribute("author", String.valueOf(AUTHOR_FIRST));
                    } else if (rbLast != null && rbLast.isSelected()) {
                        users = new Element("users").setAttribute("author", String.valueOf(AUTHOR_LAST));
                    } else if (rbAfterFreeze != null && rbAfterFreeze.isSelected()) {
                        users = new Element("users").setAttribute("author", String.valueOf(AUTHOR_FREEZE));
                    } else if (rbInternal != null && rbInternal.isSelected()) {
                        users = new Element("users").setAttribute("author", String.valueOf(AUTHOR_INFO));
                    } else if (rbMeta != null && rbMeta.isSelected()) {
                        // The meta rule needs at least one meta name; without one an error is
                        // shown and the dialog stays open. The users element may already have been
                        // replaced by this point, but nothing else has been committed yet.
                        String s = StringHelper.getStringOrNull(tfMeta.getText());
                        if (s == null) {
                            JOptionPane.showMessageDialog(this, I18n.AToms.tr("Nom de méta manquant"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        users = new Element("users").setAttribute("author", String.valueOf(AUTHOR_META)).setAttribute("metas", s).setAttribute("metaMapped", String.valueOf(cbMeta.isSelected()));
                    } else {
                        // With plain human or computer selected, the explicit user list is kept
                        // but any author rule on it is removed.
                        if (users != null) {
                            users.removeAttribute("author");
                        }
                        // Only a non-automatic actor with no picked users triggers the warning.
                        if (!currentA.isAutomatic() && (users == null || users.getChildren().isEmpty())) {
                            // No, Cancel or closing the prompt keeps the dialog open.
                            if (JOptionPane.showConfirmDialog(graph, I18n.AToms.tr("Aucun utilisateur défini,\nsouhaitez-vous quitter quand même ?")) != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                    }
                    // set alias
                    String alias = tfAlias.getText().trim();
                    // An empty alias falls back to the unique ID in base 36; for example, ID 1000
                    // gives "rs".
                    if (alias.length() == 0) {
                        alias = Long.toString(getUniqueID(), 36);
                        tfAlias.setText(alias);
                    }
                    String oldID = getID();
                    // Parking the ID on a placeholder keeps this arrow from matching its own
                    // current alias in `graph.find`. On a clash the old ID is restored and the
                    // dialog stays open, with the name, description, time and actor not yet
                    // committed.
                    setID("<tmp>");
                    if (graph.find(alias) == null) {
                        setID(alias);
                    } else {
                        setID(oldID);
                        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Alias déjà défini"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // set name
                    name = tfName.getText().trim();
                    // An empty name takes the actor's text. If that is empty too, the name becomes
                    // null.
                    if (name.length() == 0 && currentA != null) {
                        name = currentA.toString().trim();
                    }
                    if (name != null && name.length() <= 0) {
                        name = null;
                    }
                    // set meta
                    meta = taMeta.getText().trim();
                    if (meta.length() <= 0) {
                        meta = null;
                    }
                    // The tooltip is rebuilt from the new description, which may be null.
                    tip = StringHelper.toHtml(meta);
                    // set time
                    if (rbNoLimit.isSelected()) {
                        when = -1;
                    } else {
                        // When the spinners are in use, `when` holds their combined sum; otherwise
                        // it is -1.
                        when = spMinutes.getSum();
                    }
                    // set user
                    if (currentA instanceof ActorHuman) {
                        ((ActorHuman) currentA).setSaveUser(StringHelper.getStringOrNull(tfSaveUser.getText()));
                    }
                    // set action
                    setActor(currentA);
                    //store result
                    changed = true;
                    // Disposing ends the modal `setVisible`, so control returns to
                    // `WorkflowArrow.edit`, which returns `changed` as true.
                    dispose();
                }
            } else if (source == bCancel) {
                dispose();
            } else if (source == bComputer) {
                // The icon buttons act like their radios: they select the radio if needed and
                // refresh the action list through `itemStateChanged`.
                if (!rbComputer.isSelected()) {
                    rbComputer.setSelected(true);
                    itemStateChanged(new ItemEvent(rbComputer, 0, null, 0));
                }
            } else if (source == bHuman) {
                if (!rbHuman.isSelected()) {
                    rbHuman.setSelected(true);
                    itemStateChanged(new ItemEvent(rbHuman, 0, null, 0));
                }
                try {
                    // The human button always opens the user picker, starting from the current
                    // users element, and replaces that element with the result. Errors are
                    // reported through the editor parameters, and the old value is then left in
                    // place.
                    users = DialogPickMulti.select(graph.getTopLevelAncestor(), graph.editor.params, users);
                } catch (Exception err) {
                    graph.editor.params.showErrorMessage(this, err);
                }
            } else if (source == bConfig) {
                // Opens the selected actor's own property editor, the same as double-clicking the
                // list.
                edit();
            }
        }

        public void valueChanged(ListSelectionEvent evt) {
            // Clearing or refilling the list changes its selection, so this can set `currentA` to
            // null; after `itemStateChanged` selects an entry it holds that actor.
            currentA = (Actor) actionList.getSelectedValue();
        }

        public void itemStateChanged(ItemEvent evt) {
            Object source = evt.getSource();
            // Selecting or deselecting any actor-kind or author radio rebuilds the action list.
            // The two time radios are handled in the later branch.
            if (source instanceof JRadioButton &&
                        (source == rbComputer || source == rbHuman
                                 || source == rbFirst || source == rbLast || source == rbAfterFreeze || source == rbInternal || source == rbMeta)) {
                boolean computer = rbComputer.isSelected();
                // Clearing the model can drop the list selection and through `valueChanged` reset
                // `currentA` before the loop below looks at it.
                actionModel.clear();
                Map<?, ? extends Class> m = computer ? graph.computerActorClasses : graph.humanActorClasses;
                Iterator<? extends Class> it = m.values().iterator();
                Class c;
                Actor a;
                while (it.hasNext()) {
                    a = null;
                    c = it.next();
                    // For each actor class, the arrow's own actor is reused if it is an instance,
                    // then the working actor, and only otherwise a fresh instance is created. This
                    // keeps settings already made on an existing actor.
                    if (actor != null && c.isAssignableFrom(actor.getClass())) {
                        a = actor;
                    } else if (currentA != null && c.isAssignableFrom(currentA.getClass())) {
                        a = currentA;
                    } else {
                        try {
                            a = Actor.create(getClass().getClassLoader(), c, false);
                        } catch (Exception err) {
                            // A class that cannot be instantiated is logged and left out of the
                            // list.
                            Log.getCause(err).printStackTrace();
                        }
                    }
                    if (a == null) {
                        continue;
                    }
                    // Start arrows list only start actors and other arrows only non-start ones, so
                    // a class can be left out even when it instantiates.
                    if (start instanceof Start) {
                        if (a.isStart()) {
                            actionModel.addElement(a);
                        }
                    } else {
                        if (!a.isStart()) {
                            actionModel.addElement(a);
                        }
                    }
                }
                // Nothing to offer when the workflow has no loader of this kind.
                if (actionModel.isEmpty()) {
                    // With nothing to offer, the list stays empty and no selection is made, so OK
                    // then has no actor to commit.
                    return;
                }
                // Preference order for the selection: the only entry, else the working actor, else
                // the arrow's actor, else the first entry.
                if (actionModel.size() == 1) {
                    a = (Actor) actionModel.get(0);
                } else {
                    if (currentA != null && actionModel.contains(currentA)) {
                        a = currentA;
                    } else if (actor != null && actionModel.contains(actor)) {
                        a = actor;
                    } else {
                        a = (Actor) actionModel.get(0);
                    }
                }
                actionList.setSelectedValue(a, true); // ce qui déclenche un listSelectValue, donc currentA est systemmatiquement non null
                // A human start actor cannot have a time limit, so no limit is forced and the days
                // radio is disabled.
                if (!computer && a.isStart()) {
                    rbNoLimit.setSelected(true);
                    rbDays.setEnabled(false);
                } else {
                    rbDays.setEnabled(true);
                }
                // The meta name field and its check box are enabled only while the meta rule is
                // chosen; start arrows have neither.
                if (rbMeta != null) {
                    tfMeta.setEnabled(rbMeta.isSelected());
                    cbMeta.setEnabled(rbMeta.isSelected());
                }
                tfSaveUser.setEnabled(!computer);
            } else if (source == rbNoLimit || source == rbDays) {
                // No limit zeroes and locks the spinners. Choosing days reloads them from the
                // stored `when`, so a stored 90 shows a sum of 90 again.
                if (rbNoLimit.isSelected()) {
                    spMinutes.setSum(0);
                    spDays.setEnabled(false);
                    spHours.setEnabled(false);
                    spMinutes.setEnabled(false);
                } else {
                    spMinutes.setSum(when);
                    spDays.setEnabled(true);
                    spHours.setEnabled(true);
                    spMinutes.setEnabled(true);
                }
            }
        }

        /**
         * Failures in the actor's own editor are only printed; the dialog stays open with the
         * actor unchanged from this method's side.
         */
        private void edit() {
            if (currentA != null) {
                try {
                    currentA.edit(this, graph);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
            // Only a double-click on the action list opens the properties; single clicks just
            // change the selection.
            if (e.getClickCount() == 2) {
                if (e.getSource() == actionList) {
                    edit();
                }
            }
        }

        /**
         * The remaining `MouseListener` methods are required by the interface and have nothing to
         * do here.
         */
        public void mousePressed(MouseEvent e) {
        }


        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }
}
