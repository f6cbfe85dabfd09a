/*
 * Lets a workflow ask the user an open question and keep the answer in a variable. In the editor,
 * edit opens DialogEdit, where the question is written as HTML and the target variable is picked
 * from the graph's variables or typed; on OK both go into the inherited message and variable
 * fields. At run time, executeOnClient reads those same fields, shows the question above an answer
 * area and writes the trimmed answer into the context. The preview button runs the run-time dialog
 * with a null context, so nothing is stored, and then puts the previous fields back.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.parser.Expression;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

/**
 * pour faire une question à l'utilisateur et l'enregistrer dans une variable.<br>
 */
@SuppressWarnings("serial")
public final class OpenQuestion extends be.belvino.workflow.actor.human.OpenQuestion implements ClientActor {
    //------------------------------
    // METHODES
    //------------------------------

    //-------------------
    // interface ClientActor
    //-------------------

    //----------------
    // editMode
    //----------------

    /**
     * ouvre le dialogue d'édition de la question.
     */
    @Override
    public void edit(final Object parent, Object readOnly) throws Exception {


        // The dialog is modal and made visible in its constructor, so this call returns only after
        // it is disposed; parent must be a JDialog and readOnly a WorkflowGraph or the casts fail.
        new DialogEdit((WorkflowGraph) readOnly, (JDialog) parent);
    }

    //----------------
    // classe interne pour l'édition
    //----------------

    private final class DialogEdit extends JDialog implements ActionListener {
        //-------------------
        // champs
        //-------------------
        private JComboBox cbVariable;
        private HtmlEditor editor;
        /**
         * The buttons are matched by identity in actionPerformed, which this dialog handles for
         * all three.
         */
        private JButton bOk, bCancel, bTest;

        //-------------------
        // constructeur
        //-------------------
        DialogEdit(final WorkflowGraph graph, final JDialog parent) throws Exception {
            super(parent, I18n.AToms.tr("Question ouverte"), true);
            getContentPane().setLayout(new BorderLayout());

            // cible
            final JPanel panelNorth;
            getContentPane().add(panelNorth = new JPanel(new BorderLayout()), BorderLayout.NORTH);
            panelNorth.add(new JLabel(I18n.AToms.tr("Résultat dans :")), BorderLayout.WEST);
            // Copied into a Vector because that is what this JComboBox constructor takes; with a
            // non-empty list the first variable starts selected.
            final Vector vars = new Vector(graph.collectVariables());

            panelNorth.add(cbVariable = new JComboBox(vars), BorderLayout.CENTER);

            // le nom de la variable qui prend la réponse est éditable
            // et doit être un nom valide
            cbVariable.setEditable(true);
            // Typed names are checked by the verifier on the combo's text editor; the cast relies
            // on that editor being a text component.
            new XmlTagInputVerifier((JTextComponent) cbVariable.getEditor().getEditorComponent(), true);
            if (variable != null) {
                cbVariable.setSelectedItem(variable);
            }
            cbVariable.setToolTipText(I18n.AToms.tr("Nom de la variable qui recevra le code du résultat"));

            // l'éditeur
            final JPanel panelCenter;
            getContentPane().add(panelCenter = new JPanel(new BorderLayout()), BorderLayout.CENTER);
            // la toolbar 
            final Toolbar toolbar = new Toolbar(graph.editor.params);
            panelCenter.add(toolbar, BorderLayout.NORTH);
            panelCenter.setBorder(new TitledBorder(I18n.AToms.tr("Question")));

            panelCenter.add(new JScrollPane(editor = new HtmlEditor(toolbar)), BorderLayout.CENTER);
            // A new question starts as an empty html element so the editor always has something to
            // load; it is set on the field at once, so it stays even if the dialog is cancelled.
            if (message == null) {
                OpenQuestion.this.message = new Element("html");
            }
            editor.load(OpenQuestion.this.message);

            final JPanel panelSouth;
            getContentPane().add(panelSouth = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
            panelSouth.add(bOk = ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            panelSouth.add(bTest = ToolkitHelper.createButton("PREVIEW"));
            bTest.addActionListener(this);
            panelSouth.add(bCancel = ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);

            Utils.pack(this);
            // Blocks here until a button disposes the dialog.
            setVisible(true);
        }

        //-------------------
        // méthodes
        //-------------------

        /**
         * enregistre la question et le nom de la variable.
         */
        boolean save() {
            // Overwrites both inherited fields from the current editor content and combo text.
            message = editor.save();
            variable = (String) cbVariable.getSelectedItem();
            return true;
        }

        //-------------------
        // interface ActionListener
        //-------------------
        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                Object src = e.getSource();

                // Cancel closes without saving, leaving message and variable as they were.
                if (src == bCancel) {
                    dispose();
                    return;
                }

                // pour tester la question
                if (src == bTest) {
                    // on utilisera un context vide
                    Element oldMesage = message;
                    // The preview needs the unsaved edits in the fields, so the old values are
                    // kept first and restored in the finally block even if the preview throws.
                    String oldVar = variable;
                    if (!save()) {
                        return;
                    }

                    try {
                        // A null context makes the run-time dialog start with an empty answer and
                        // store nothing.
                        executeOnClient(null, Utils.getFirstFrame(this));
                    }
                    finally {
                        message = oldMesage;
                        variable = oldVar;
                    }
                    return;
                }

                if (src != bOk) {
                    return;
                }

                // contrôle du nom de la variable
                if (!JDomHelper.isValidIdentifier((String) cbVariable.getSelectedItem())) {
                    // An invalid name shows an error and keeps the dialog open with nothing saved.
                    JOptionPane.showMessageDialog(this, I18n.AToms.tr("Nom de variable incorrect"),
                            I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (!save()) {
                    return;
                }

                dispose();

            }
            catch (Exception ex) {
                // Any failure is only printed; the dialog stays open.
                ex.printStackTrace();
            }
        }
    }

    //-------------------
    //editAuto
    //-------------------

    /**
     * pour exécution coté client.<br>
     */
    @Override
    public boolean executeOnClient(Context context) throws Exception {
        // context must not be null here, since its owner gives the parent frame.
        return executeOnClient(context, Utils.getFirstFrame(context.owner));
    }

    /**
     * pour exécution coté client.<br>
     */
    private boolean executeOnClient(Context context, Frame parent) {
        // la fenêtre est modale
        final JDialog dialog = new JDialog(parent, I18n.AToms.tr("Question ouverte"), true);

        dialog.getContentPane().setLayout(new BorderLayout());

        final JPanel panelCenter;
        dialog.getContentPane().add(panelCenter = new JPanel(new BorderLayout()), BorderLayout.CENTER);

        HtmlEditor editor;
        // Without a question only the answer area is shown.
        if (message != null) {
            panelCenter.add(new JScrollPane(editor = new HtmlEditor()), BorderLayout.CENTER);
            editor.load(message);
        }

        // la réponse à taper par l'utilisateur
        JPanel p = null;
        panelCenter.add(p = new JPanel(new BorderLayout()), BorderLayout.SOUTH);
        p.setBorder(new TitledBorder(I18n.AToms.tr("Réponse")));

        JTextArea ta;
        p.add(new JScrollPane(ta = new JTextArea(8, 40)), BorderLayout.CENTER);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true); // il faut faire WrapStyleWord en plus pour que les lignes soient coupées à des séparateurs de mots

        if (context == null) {
            ta.setText("");
        }
        else {
            // With a context, the area starts with the variable's current value turned to text, so
            // a repeated step shows the earlier answer.
            ta.setText(Expression.toString(context.info.get(variable)));
        }

        // bouton OK
        final JPanel panel2;
        dialog.getContentPane().add(panel2 = new JPanel(new FlowLayout()), BorderLayout.SOUTH);

        JButton button;
        panel2.add(button = new JButton("Ok"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // OK only closes the dialog; closing the window any other way also ends the wait,
                // and the text is still stored.
                dialog.dispose();
            }
        });

        Utils.pack(dialog);
        dialog.setVisible(true);

        // Trimmed before storing, so "  yes \n" is kept as "yes"; a cleared area stores an empty
        // string.
        if (context != null) {
            // la réponse est enregistrée sans les espaces de début et de fin
            context.info.set(variable, ta.getText().trim());
        }

        return true;
    }
}
