/*
 * Shows a modal dialog with one text field for a comma-separated tag list and returns the edited
 * list. get() finds the owning frame or dialog, builds the dialog, packs it and blocks on
 * setVisible. init() lays out the field and attaches a TagListInputVerifier. On OK, close()
 * validates the field and stores its trimmed text in tags, which get() returns.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.TagListInputVerifier;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JTextField;

final class DialogSelectTags extends SimpleDialog {
    //attributes
    protected JTextField tfTags;
    /**
     * get() reads this as its result. init sets it to the trimmed starting text, so a cancelled
     * dialog returns that text. For example, null input gives an empty string, not null.
     */
    protected String tags;

    //methods
    /** @param owner composant dont on cherche la frame ou dialog racine.
     *  @param field le libellé du champ.
     *  @param tags la liste des tags ou null. */
    static String get(Component owner, Params params, String field, String tags, boolean mandatory) {
        DialogSelectTags dst;
        owner = Utils.getFirstFrameOrDialog(owner);
        if (owner instanceof Dialog) {
            dst = new DialogSelectTags((Dialog)owner, params, field, tags, mandatory);
        } else if (owner instanceof Frame) {
            dst = new DialogSelectTags((Frame)owner, params, field, tags, mandatory);
        } else {
            // With no frame or dialog ancestor, no dialog is shown and the input tags come back
            // unchanged, null included.
            return tags;
        }
        Utils.pack(dst);
        dst.setVisible(true);//bloque jusqu'à dispose.
        return dst.tags;
    }

    protected DialogSelectTags(Dialog owner, Params p, String field, String tags, boolean mandatory) {
        super(owner, p, true);
        init(field, tags, mandatory);
    }

    protected DialogSelectTags(Frame owner, Params p, String field, String tags, boolean mandatory) {
        super(owner, p, true);
        init(field, tags, mandatory);
    }

    protected void init(String field, String tags, boolean mandatory) {
        panelMain.setLayout(new TableLayout(2));
        panelMain.add(new JLabel(field));
        tfTags = new JTextField(tags, 48);
        this.tags = tfTags.getText().trim();
        panelMain.add(tfTags);
        tfTags.setToolTipText(I18n.AToms.tr("Liste de tags séparés par des virgules"));
        new TagListInputVerifier(tfTags, ',', mandatory);
        setResizable(false);
    }

    protected String close(boolean ok) {
        if (!ok) return null;
        // On failure tags keeps its previous value, and the message is returned instead of null.
        if (tfTags.getInputVerifier().verify(tfTags)) {
          tags = tfTags.getText().trim();
        } else {
          return I18n.AToms.tr("La liste des tags n'est pas valide");
        }
        return null;
    }
}
