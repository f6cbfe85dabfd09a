/*
 * Builds a settings dialog for a confirmation step: a box to turn confirmation on or off, a box to
 * show the document first, and a message area paired with a locale chooser from a shared group.
 * The two boxes and the translated wrapper are package-visible so the caller can preset and read
 * them. The dialog itself only records, through close, whether it ended with OK, and isOK reports
 * that afterwards. Toggling the confirmation box enables or disables the message area.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.translate.LocaleChooser;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.util.swing.translate.TranslatedTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialogue de configuration du message de confirmation.<br>
 */
final class NullInterface extends SimpleDialog {
    //------------------------------
    // CHAMPS
    //------------------------------

    //-------------------
    // composants
    //-------------------
    /**
     * pour afficher ou non un message de confirmation
     */
    final JCheckBox cbConfirm;
    /**
     * pour afficher ou non le doc avant
     */
    final JCheckBox cbShowDoc;
    /**
     * message de confirmation
     */
    final TranslatedTextArea confirmMessage;
    /**
     * zone de saisie du message personnalisé
     */
    private final JTextArea tfMessage;

    /**
     * OK ou non.
     */
    private boolean ok;

    //------------------------------
    // CONSTRUCTEURS
    //------------------------------

    NullInterface(final JDialog parent, final LocaleChooserGroup lcg) {

        super(parent, null, true);

        // Rows 0 to 2 hold the two boxes and the label across both columns; row 3 puts the message
        // area in column 0 and the chooser in column 1.
        final GridBagLayout gbl = new GridBagLayout();
        panelMain.setLayout(gbl);


        //  configurer confirmation
        cbConfirm = new JCheckBox(I18n.AToms.tr("Message de confirmation"));
        panelMain.add(cbConfirm,
                new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(1, 1, 4, 1), 0, 0));
        cbShowDoc = new JCheckBox(I18n.AToms.tr("Afficher le document avant"));
        panelMain.add(cbShowDoc,
                new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(1, 1, 4, 1), 0, 0));
        panelMain.add(new JLabel(I18n.AToms.tr("Message personnalisé")),
                new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(1, 1, 4, 1), 0, 0));

        //     tfMessage
        tfMessage = new JTextArea();
        confirmMessage = new TranslatedTextArea(tfMessage);
        // Weights of 1.0 in both directions give the scrolled message area all extra space when
        // the dialog grows.
        panelMain.add(new JScrollPane(tfMessage),
                new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(1, 1, 1, 1), 0, 0));

        final LocaleChooser lc = new LocaleChooser(lcg);
        // The chooser is bound to confirmMessage, the wrapper around tfMessage, not to the raw
        // text area.
        lc.setTranslatedComponent(confirmMessage);
        panelMain.add(lc,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(1, 1, 1, 1), 0, 0));


        // ce qui est grisée selon cbConfirm.isSelected
        cbConfirm.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only the enabled state of the message area follows the box; the text itself is
                // kept.
                tfMessage.setEnabled(cbConfirm.isSelected());
            }
        });
    }

    //------------------------------
    // METHODES
    //------------------------------

    /**
     * OK ou non.
     */
    boolean isOK() {
        return ok;
    }

    /**
     * ferme le dialogue.
     */
    @Override
    protected String close(final boolean ok) {
        // Stores the OK flag for isOK to return once the dialog has been closed.
        this.ok = ok;

        return null;
    }
}
