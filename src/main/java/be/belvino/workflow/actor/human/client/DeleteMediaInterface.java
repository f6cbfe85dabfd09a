/*
 * Builds the settings form for the media-deletion step: a text field for the XPath and two
 * checkboxes. DeleteMedia.edit fills them before showing the dialog and reads them afterwards.
 * close checks the XPath when OK is pressed, and isOK reports how the dialog was closed.
 */
package be.belvino.workflow.actor.human.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

class DeleteMediaInterface extends be.belvino.util.swing.SimpleDialog
{
    /**
     * The fields are package-private so DeleteMedia can set and read them directly.
     */
    final JTextField mediaXPath;	// ExtendedJDOMXPath
    final JCheckBox validNoFile;
    final JCheckBox deleteMulti;
    private boolean ok;

    DeleteMediaInterface(final JDialog parent)
    {
        super(parent,null,true);
        this.setTitle(be.belvino.atoms.I18n.AToms.tr("Supprimer un fichier d'un média"));
        final GridBagLayout layout=new GridBagLayout();
        this.panelMain.setLayout(layout);

        GridBagConstraints c;
        // mediaXPath
        JLabel label;
        label=new JLabel(be.belvino.atoms.I18n.AToms.tr("Média depuis le document"));
        // Row 0 has the label in column 0 and the text field in column 1, with weightx 1 so the
        // field takes the extra width.
        c=new GridBagConstraints(0,0,1,1,0.0,0.0,
            GridBagConstraints.WEST,GridBagConstraints.NONE,
            new java.awt.Insets(0,0,4,4),0,0);
        this.panelMain.add(label,c);
        mediaXPath=new JTextField();
        mediaXPath.setToolTipText(be.belvino.atoms.I18n.AToms.tr("XPath (ExtendedJDOMXPath) permettant de récupérer l'identifiant de la ressource"));
        c=new GridBagConstraints(1,0,1,1,1,0,
           GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0,0,4,0),0,0);
        this.panelMain.add(mediaXPath,c);

        validNoFile=new JCheckBox(be.belvino.atoms.I18n.AToms.tr("Autoriser à continuer sans supprimer de fichier"));
        // Rows 1 and 2 hold the checkboxes, each spanning both columns.
        c=new GridBagConstraints(0,1,2,1,0,0,
            GridBagConstraints.WEST,GridBagConstraints.NONE,
            new java.awt.Insets(0,0,4,0),0,0);
        this.panelMain.add(validNoFile,c);

        deleteMulti=new JCheckBox(be.belvino.atoms.I18n.AToms.tr("Autoriser à supprimer plusieurs fichiers"));
        c=new GridBagConstraints(0,2,2,1,0,0,
            GridBagConstraints.WEST,GridBagConstraints.NONE,
            new java.awt.Insets(0,0,0,4),0,0);
        this.panelMain.add(deleteMulti,c);
        be.belvino.awt.Utils.pack(this);
    }

    boolean isOK()
    {
        return this.ok;
    }

    protected String close(boolean OK) throws Exception
    {
        // ok is stored before the check, so it reflects the button pressed even when a message is
        // returned.
        this.ok=OK;
        if(OK)
        {
            String s=this.mediaXPath.getText().trim();
            // A non-null return is the text of the problem found; null means there is nothing to
            // report.
            if("".equals(s)) return be.belvino.atoms.I18n.AToms.tr("Vous devez fournir un XPath pour trouver la ressource où supprimer un fichier");
            try
            {
                // Building the expression only checks that it parses, and the object is then
                // discarded. Any exception's message is inserted at {0} in the returned text.
                new be.belvino.xpath.ExtendedJDOMXPath(s);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return be.belvino.atoms.I18n.AToms.tr("Expression xpath invalide ({0})",new Object[]{ex.getMessage()});
            }
        }
        return null;
    }
}
