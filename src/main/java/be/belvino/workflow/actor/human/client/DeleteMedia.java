/*
 * Runs the media-deletion step on the client. executeOnClient loads the current document and
 * evaluates mediaXPath to find a resource. It then lists that resource's files through clientMM
 * and lets the user delete one file, or several when deleteMulti is set. validNoFile adds a choice
 * that returns true without deleting anything. edit exposes the three settings through
 * DeleteMediaInterface.
 */
package be.belvino.workflow.actor.human.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class DeleteMedia extends be.belvino.workflow.actor.human.DeleteMedia
    implements be.belvino.workflow.player.ClientActor
{
    public void edit(final Object dialog, final Object graph) throws Exception
    {
        // Fields are written back only when the dialog was closed with OK, so cancelling leaves
        // the actor unchanged. The XPath is stored trimmed.
        DeleteMediaInterface dmi=new DeleteMediaInterface((JDialog)dialog);
        dmi.mediaXPath.setText(this.mediaXPath);
        dmi.validNoFile.setSelected(this.validNoFile);
        dmi.deleteMulti.setSelected(this.deleteMulti);
        dmi.setVisible(true);
        if(dmi.isOK())
        {
            this.mediaXPath=dmi.mediaXPath.getText().trim();
            this.validNoFile=dmi.validNoFile.isSelected();
            this.deleteMulti=dmi.deleteMulti.isSelected();
        }
    }

    public boolean executeOnClient(final be.belvino.workflow.player.Context ctx) throws Exception
    {
        final org.jdom.Document xml=ctx.params.clientXML.getDocument(ctx.idd,false);
        final Object resource=
                new be.belvino.xpath.ExtendedJDOMXPath(this.mediaXPath).selectSingleNode(xml);

        // A null result means the XPath matched nothing in the document.
        if(resource==null)
        {
            // With validNoFile, the first button returns true, since YES_OPTION is 0. The second
            // button, or closing the dialog (which gives -1), returns false.
            if(this.validNoFile)
            {
                final String[] buttons={be.belvino.atoms.I18n.AToms.tr("Continuer sans supprimer de fichier"),
                        be.belvino.atoms.I18n.AToms.tr("Choisir un fichier à supprimer plus tard")};
                return JOptionPane.showOptionDialog(ctx.owner,
                    be.belvino.atoms.I18n.AToms.tr("Impossible de récupérer la ressource dont on veut supprimer des fichiers depuis le document."),
                    be.belvino.atoms.I18n.AToms.tr("Erreur"),-1,JOptionPane.ERROR_MESSAGE,
                    null,buttons,buttons[0])==JOptionPane.YES_OPTION;
            }
            JOptionPane.showMessageDialog(ctx.owner,
                be.belvino.atoms.I18n.AToms.tr("Impossible de récupérer la ressource dont on veut supprimer des fichiers depuis le document."),
                be.belvino.atoms.I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The matched node's text is used as the resource id. In each returned String[] entry,
        // index 0 is passed to deleteFile, index 11 is shown as the label, index 3 goes into the
        // icon path and index 9 is parsed as a date.
        final List files=ctx.params.clientMM.loadFiles(
                be.belvino.util.JDomHelper.toString(resource),false);

        // A resource with no files counts as done: the user is told and true is returned.
        if(files.isEmpty())
        {
            JOptionPane.showMessageDialog(ctx.owner,
                be.belvino.atoms.I18n.AToms.tr("La ressource ne contient aucun fichier, rien à supprimer."),
                be.belvino.atoms.I18n.AToms.tr("Pas de fichier à supprimer"),JOptionPane.INFORMATION_MESSAGE);
            return true;
        } else if(files.size()==1)
        {
            final String[] file=(String[])files.get(0);
            // The third button exists only with validNoFile, so option 2 can only come from it.
            // Cancel (1) or closing the dialog (-1) returns false.
            final String[] buttons=new String[this.validNoFile?3:2];
            buttons[0]=be.belvino.atoms.I18n.AToms.tr("Supprimer le fichier");
            buttons[1]=be.belvino.atoms.I18n.AToms.tr("Annuler");
            if(this.validNoFile) buttons[2]=be.belvino.atoms.I18n.AToms.tr("Continuer sans supprimer de fichier");
            final int option=JOptionPane.showOptionDialog(ctx.owner,
                be.belvino.atoms.I18n.AToms.tr("Voulez-vous supprimer l''unique fichier ({0}) de la ressource?",new Object[]{file[11]}),
                be.belvino.atoms.I18n.AToms.tr("Supprimer le fichier"),-1,JOptionPane.QUESTION_MESSAGE,
                null,buttons,buttons[0]);
            if(option==0)
            {
                ctx.params.clientMM.deleteFile(file[0]);
                return true;
            } else if(this.validNoFile && option==2) return true;
            return false;
        } else
        {
            final javax.swing.JToggleButton[] choix=new JToggleButton[files.size()];

            final JPanel selectPane=new JPanel(new GridBagLayout());

            // Row 0 holds the prompt across all three columns. gridwidth is then reset to 1, and
            // gridy is incremented before each file, so file i sits on row i+1.
            GridBagConstraints c=new GridBagConstraints(0,0,3,1,0.0,0.0,
                GridBagConstraints.WEST,GridBagConstraints.NONE,
                new java.awt.Insets(0,0,0,0),2,0);
            if(this.deleteMulti) selectPane.add(new JLabel(be.belvino.atoms.I18n.AToms.tr("Choisissez les fichiers à supprimer :")),c);
            else selectPane.add(new JLabel(be.belvino.atoms.I18n.AToms.tr("Choisissez le fichier à supprimer :")),c);
            c.gridwidth=1;

            javax.swing.ButtonGroup group=null;
            // Without deleteMulti, the radio buttons share a ButtonGroup so at most one can be
            // selected. A null group makes the loop create checkboxes instead.
            if(this.deleteMulti==false) group=new javax.swing.ButtonGroup();
            String[] file;

            final DateFormat date=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.MEDIUM,be.belvino.atoms.I18n.AToms.getLocale());

            for(int i=0;i<choix.length;i++)
            {
                file=(String[])files.get(i);
                c.gridx=0;
                c.gridy++;
                if(group==null)
                {
                    choix[i]=new JCheckBox(file[11]);
                } else
                {
                    choix[i]=new JRadioButton(file[11]);
                    group.add(choix[i]);
                }
                selectPane.add(choix[i],c);
                c.gridx=1;
                selectPane.add(new JLabel(be.belvino.util.ToolkitHelper.getIcon("images/f_"+file[3]+".gif")),c);
                c.gridx=2;
                // An unparsable value gives 0, and any value not above 0 leaves the date cell of
                // that row empty.
                long dateNum=be.belvino.util.StringHelper.parseLong(file[9],0L);
                if(dateNum>0) selectPane.add(new JLabel(date.format(new java.util.Date(dateNum))),c);
            }

            // buttons
            final String[] buttons=new String[this.validNoFile?3:2];
            buttons[0]=be.belvino.atoms.I18n.AToms.tr("Supprimer");
            buttons[1]=be.belvino.atoms.I18n.AToms.tr("Annuler");
            if(this.validNoFile) buttons[2]=be.belvino.atoms.I18n.AToms.tr("Continuer sans supprimer de fichier");

            // dialog

            final int option=JOptionPane.showOptionDialog(ctx.owner,selectPane,
                    be.belvino.atoms.I18n.AToms.tr("Fichiers à supprimer"),-1,
            		JOptionPane.QUESTION_MESSAGE,null,buttons,buttons[1]);

            // YES_OPTION is 0, which is the Delete button.
            if(option==JOptionPane.YES_OPTION)
            {
                boolean selected=false;
                for(int i=0;i<choix.length;i++)
                    if(choix[i].isSelected())
                    {
                        selected=true;
                        file=(String[])files.get(i);
                        ctx.params.clientMM.deleteFile(file[0]);
                        // In single mode the loop stops after the first selected file, and with
                        // radio buttons only one can be selected anyway.
                        if(this.deleteMulti==false) break;
                    }
                // Pressing Delete with nothing selected returns false; the error message is shown
                // only when validNoFile is off.
                if(selected==false)
                {
                    if(!this.validNoFile) JOptionPane.showMessageDialog(ctx.owner,
                        be.belvino.atoms.I18n.AToms.tr("Aucun fichier sélectionné"),
                        be.belvino.atoms.I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
                    return false;
                } else return true;
            } else if(this.validNoFile && option==2) return true;
            else return false;
        }

    }

}
