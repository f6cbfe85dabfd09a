/*
 * Modal dialog that sets how an uploaded file is stored among media: as a new resource in a chosen
 * category, as a new file in a chosen resource, or as a new file in a resource found by an XPath
 * on the document. The three radio buttons share one group and one listener, which enables only
 * the inputs of the selected mode. The caller shows the dialog, then reads isOK() and the
 * package-visible fields. close() checks the selected mode and returns an error message, or null
 * when the choice is acceptable.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.ui.player.MM;
import be.belvino.ui.player.MediaCategoryLink;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xpath.ExtendedJDOMXPath;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@SuppressWarnings("serial")
class UploadMediaInterface extends SimpleDialog
    {
    /**
     * Mode selectors that all sit in one ButtonGroup, so at most one is selected; typeCat starts
     * selected, so one mode is active from the start.
     */
    final JRadioButton typeCat;
    final JRadioButton typeMedia;
    /**
     * Category picker for the category mode; close() treats a null id as no category chosen.
     */
    final MediaCategoryLink mediaCat;
    /**
     * Resource picker for the resource mode; it starts disabled because the category mode is the
     * first selection, and a null id fails the check in close().
     */
    final MM           media;
    /**
     * Free-text targets that are taken as typed; close() does not check them.
     */
    final JTextField   resourceId;
    final JTextField   fileId;
    final JTextField   message;
    final JCheckBox    validNoFile;
    final JTextField   resourceName;
    final JRadioButton typeMediaFromDoc;
    final JTextField   mediaXPath;

    /**
     * Last value passed to close(), returned by isOK(); it is set before the checks, so it is true
     * even when close() returns an error message.
     */
    private boolean ok;

    UploadMediaInterface(JDialog parent)
        {
        super(parent, null, true);
        setTitle(I18n.AToms.tr("Ajouter un fichier dans les m\u00e9dias"));

        // Two-column grid where column 0 holds labels and radio buttons and column 1 holds the
        // matching input, most with weightx 1 so they take the extra width; rows run from 0 to 7,
        // and the checkbox spans both columns.
        GridBagLayout layout = new GridBagLayout();
        panelMain.setLayout(layout);
        ButtonGroup group = new ButtonGroup();
        // One listener instance serves all three radio buttons, because it recomputes every
        // enabled state from the group rather than from the event source.
        TypeListener listener = new TypeListener();

        JLabel l = new JLabel(I18n.AToms.tr("Message"));
        panelMain.add(l, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        message = new JTextField();
        panelMain.add(message, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
        message.setColumns(10);

        typeCat = new JRadioButton(I18n.AToms.tr("Nouveau m\u00e9dia dans la cat\u00e9gorie"));
        typeCat.setSelected(true);
        panelMain.add(typeCat, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 4, 4), 0, 0));
        typeCat.addActionListener(listener);
        group.add(typeCat);
        mediaCat = new MediaCategoryLink();
        panelMain.add(mediaCat, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        panelMain.add(new JLabel(I18n.AToms.tr("Nom de la ressource")), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        resourceName = new JTextField();
        resourceName.setToolTipText(I18n.AToms.tr("Utilise le nom du fichier par d\u00e9faut, les [:var] sont remplac\u00e9s par la valeur de var dans le contexte du workflow."));
        panelMain.add(resourceName, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        typeMedia = new JRadioButton(I18n.AToms.tr("Nouveau fichier dans la ressource"));
        panelMain.add(typeMedia, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        typeMedia.addActionListener(listener);
        group.add(typeMedia);
        media = new MM();
        media.setEnabled(false);
        panelMain.add(media, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        typeMediaFromDoc = new JRadioButton(I18n.AToms.tr("Nouveau fichier depuis le document"));
        panelMain.add(typeMediaFromDoc, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        typeMediaFromDoc.addActionListener(listener);
        group.add(typeMediaFromDoc);
        mediaXPath = new JTextField();
        mediaXPath.setEnabled(false);
        mediaXPath.setToolTipText(I18n.AToms.tr("XPath (ExtendedJDOMXPath) permettant de r\u00e9cup\u00e9rer l'identifiant de la ressource"));
        panelMain.add(mediaXPath, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        panelMain.add(new JLabel(I18n.AToms.tr("Enregistrer l'identifiant de ressource dans")), new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        resourceId = new JTextField();
        panelMain.add(resourceId, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        panelMain.add(new JLabel(I18n.AToms.tr("Enregistrer l'identifiant de fichier dans")), new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 4), 0, 0));
        fileId = new JTextField();
        panelMain.add(fileId, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));

        validNoFile = new JCheckBox(I18n.AToms.tr("Autoriser \u00e0 continuer sans fournir de fichier"));
        panelMain.add(validNoFile, new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        Utils.pack(this);
        }

    @Override
    protected String close(boolean ok) throws Exception
        {
        this.ok = ok;
        // Cancelling skips every check and returns null.
        if (ok)
            {
            // Only the selected mode is checked, so leftover values in disabled inputs do not
            // block confirmation.
            if (typeCat.isSelected())
                {
                if (mediaCat.id == null)
                    return I18n.AToms.tr("Vous devez choisir une cat\u00e9gorie o\u00f9 la ressource sera cr\u00e9\u00e9e");
                }
            else if (typeMedia.isSelected())
                {
                if (media.id == null)
                    return I18n.AToms.tr("Vous devez choisir une ressource o\u00f9 le fichier sera ajout\u00e9");
                }
            else if (typeMediaFromDoc.isSelected())
                {
                // Surrounding blanks are trimmed, so an input of only spaces counts as empty.
                String xpath = mediaXPath.getText().trim();
                if ("".equals(xpath))
                    return I18n.AToms.tr("Vous devez fournir un XPath pour trouver la ressource o\u00f9 ajouter le fichier");

                try
                    {
                    // The expression is compiled only to reject bad syntax; the compiled object is
                    // dropped, and the raw text stays in mediaXPath for the caller.
                    new ExtendedJDOMXPath(xpath);
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    // The parser message fills {0}, so the user sees why the expression was
                    // rejected.
                    return I18n.AToms.tr("Expression xpath invalide ({0})", e.getMessage());
                    }
                }
            }
        return null;
        }


    /**
     * Reports whether the dialog was last closed with confirmation; false before any close.
     */
    boolean isOK()
        {
        return ok;
        }

    private class TypeListener implements ActionListener
        {

        @Override
        public void actionPerformed(ActionEvent e)
            {
            // Each input follows its own radio button. The resource name follows the
            // category mode, and the resource id target follows the category mode.
            mediaCat.setEnabled(typeCat.isSelected());
            media.setEnabled(typeMedia.isSelected());
            resourceName.setEnabled(typeCat.isSelected());
            resourceId.setEnabled(typeCat.isSelected());
            mediaXPath.setEnabled(typeMediaFromDoc.isSelected());
            }

        }

    }
