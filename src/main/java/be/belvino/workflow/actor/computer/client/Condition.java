/*
 * Edits a workflow condition through a modal Swing form with a condition expression, a meta
 * condition, an XPath with a positive or negative test, and a last-version flag. edit builds
 * DialogEdit, whose constructor fills the fields from the enclosing Condition's current values and
 * then blocks in setVisible until the dialog is disposed. On OK, actionPerformed runs a chain of
 * checks and writes the trimmed values back into the enclosing object's fields only when every
 * check passes. Cancel disposes without touching them.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.ParserInputVerifier;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.workflow.actor.computer.MetaConditionHelper;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class Condition extends be.belvino.workflow.actor.computer.Condition {
    public void edit(Object context, Object wg) throws Exception {
        new DialogEdit((WorkflowGraph)wg, (JDialog)context);
    }

    private final class DialogEdit extends JDialog implements ActionListener {
        private JTextField tfXPath;
        private JTextField tfCondition;
        private JTextArea taMetas;
        private JRadioButton rbPos;
        private JRadioButton rbNeg;
        private JCheckBox cbLast;
        private JButton bOk;
        private JButton bCancel;

        DialogEdit(WorkflowGraph wg, JDialog parent) throws Exception {
            super(parent, "Condition", true);
            getContentPane().setLayout(new BorderLayout());
            JPanel panNorth;
            getContentPane().add(panNorth = new JPanel(new BorderLayout()), BorderLayout.NORTH);
            JPanel panWest, panCenter;
            panNorth.add(panWest = new JPanel(new GridLayout(0, 1)), BorderLayout.WEST);
            panNorth.add(panCenter = new JPanel(new GridLayout(0, 1)), BorderLayout.CENTER);
            panWest.add(
                new JLabel(I18n.AToms.tr("Condition :")));
            panCenter.add(tfCondition = new JTextField(Condition.this.condition, 40));
            // The verifier object is not kept; actionPerformed reaches it again through
            // tfCondition.getInputVerifier(), as it does for the other two verifiers.
            new ParserInputVerifier(tfCondition, true, false);
            panWest.add(
                new JLabel(I18n.AToms.tr("Condition Métas :")));
            panCenter.add(new JScrollPane(taMetas = new JTextArea(Condition.this.metas, 6, 48)));
            taMetas.setLineWrap(true);
            taMetas.setWrapStyleWord(true);
            // Meta conditions are checked against MetaConditionHelper's variable set, and the
            // tooltip shows its help text.
            new ParserInputVerifier(taMetas, true, false, MetaConditionHelper.getVariableSet());
            taMetas.setToolTipText(MetaConditionHelper.HELP_MESSAGE);
            panWest.add(
                new JLabel(I18n.AToms.tr("et XPath :")));
            panCenter.add(tfXPath = new JTextField(Condition.this.xpath, 40));
            new XPathInputVerifier(tfXPath, false);
            ButtonGroup bg = new ButtonGroup();
            panWest.add(
                new JLabel(I18n.AToms.tr("type d'XPath :")));
            JPanel p;
            panCenter.add(p = new JPanel(new GridLayout(1, 2)));
            // Exactly one radio button starts selected: rbPos when neg is false, rbNeg when it is
            // true. The ButtonGroup keeps them exclusive.
            p.add(rbPos = new JRadioButton(I18n.AToms.tr("si résultat existe"), !Condition.this.neg));
            p.add(rbNeg = new JRadioButton(I18n.AToms.tr("si aucun résultat"), Condition.this.neg));
            bg.add(rbPos);
            bg.add(rbNeg);
            // An empty label fills the left column, so the checkbox stays on its own row beside
            // the right column.
            panWest.add(new JLabel());
            panCenter.add(cbLast = new JCheckBox(I18n.AToms.tr("dernière version"), Condition.this.lastVersion));
            JPanel panSouth;
            getContentPane().add(panSouth = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
            panSouth.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
            bOk.addActionListener(this);
            panSouth.add(bCancel = new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
            bCancel.addActionListener(this);
            Utils.pack(this);
            // The dialog is modal, so this call returns only after dispose. The constructor, and
            // so edit, does not return until the user has closed the form.
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                Object source = e.getSource();
                if (source == bCancel) {
                    // Cancel closes without writing anything back.
                    dispose();
                } else if (source == bOk) {
                    // At least one of XPath, meta condition or condition is required. This test
                    // trims, so text of spaces only does not count.
                    if (tfXPath.getText().toString().trim().length() == 0 &&
                        tfCondition.getText().toString().trim().length() == 0 &&
                        taMetas.getText().toString().trim().length() == 0) {
                        // The checks form an else-if chain. The first failing check shows its
                        // message, nothing is saved, and the dialog stays open for correction.
                        JOptionPane.showMessageDialog(this,
                                                      I18n.AToms.tr("XPath ou meta ou condition requise"),
                                                      I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    } else if (!tfXPath.getInputVerifier().verify(tfXPath)) {
                        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Expression XPath non valide"),
                                                      I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    } else if (!tfCondition.getInputVerifier().verify(tfCondition)) {
                        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Condition non valide"),
                                                      I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    } else if (!taMetas.getInputVerifier().verify(taMetas)) {
                        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Condition Métas non valide"),
                                                      I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    } else if (cbLast.isSelected() && tfXPath.getText().trim().length() == 0) {
                        // Last version needs an XPath. For example, a blank XPath with the box
                        // checked is rejected here even when a condition is set.
                        JOptionPane.showMessageDialog(this,
                                                      I18n.AToms.tr("Condition non valide, pas d'XPath et 'dernière version' cochée"),
                                                      I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        // Fields are assigned only after all checks pass, so a rejected OK leaves
                        // the Condition unchanged.
                        xpath = tfXPath.getText().trim();
                        if (xpath.length() > 0) {
                            lastVersion = cbLast.isSelected();
                        } else {
                            // The check above rejects a checked box with a blank XPath, so this
                            // branch only sees an unchecked box and lastVersion ends false either
                            // way.
                            lastVersion = false;
                        }
                        condition = tfCondition.getText().trim();
                        neg = rbNeg.isSelected();
                        metas = taMetas.getText().trim();
                        dispose();
                    }
                }
            } catch (Exception ex) {
                // Any exception is only printed to standard error, and the dialog stays open.
                ex.printStackTrace();
            }
        }
    }
}
