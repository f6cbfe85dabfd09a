/*
 * Swing panel that edits a translation module document through a TranslateModuleConfig form filled
 * from the module's params. Loading opens the document in the form, or empties the form when there
 * is no document. Saving first checks the form, then writes it with config.save(), and hands any
 * non-null result to documentSaved. The ask and blocking flags choose which dialog the user sees
 * and what the method returns.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.modules.editor.TranslateModuleConfig;

import javax.swing.JOptionPane;

import org.jdom.Document;

class ModuleEditorPanel extends SubModuleXML.XMLEditorPanel {
    private final ModuleTranslator module;
    private final Params params;
    private final TranslateModuleConfig config;

    ModuleEditorPanel(SubModuleXML xml) throws Exception {
        // XMLEditorPanel is an inner class of SubModuleXML, so the qualified super call binds this
        // panel to the given xml instance.
        xml.super();
        module = xml.module;
        params = module.params;
        config = new TranslateModuleConfig(params);
        add(config, "Center");
    }

    @Override
    boolean loadDocument(SubModuleXML.TranslatedDocument document) {
        if (document == null) {
            config.clear();
        } else {
            try {
                // canWrite() is passed so the form knows whether the document may be edited.
                config.open(document.id, document.canWrite());
            } catch (Exception e) {
                // On failure the error is shown and false is returned, which tells the caller the
                // document was not loaded.
                params.showErrorMessage(module.main.owner, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Try to save the module document.
     *
     * @param document
     *            document to save
     * @param ask
     *            let the user choose to drop the changes or retry on failure
     * @param blocking
     *            blocking operation
     * @return <code>true</code> if the editor may go on
     * 
     */
    @Override
    boolean saveCurrent(SubModuleXML.TranslatedDocument document, boolean ask, boolean blocking) {
        // The blocking flag matters only here. Once the form is valid, the save path depends on
        // ask alone.
        if (!config.isOk()) {
            if (blocking) {
                JOptionPane.showMessageDialog(this,
                        I18n.AToms.tr("Formulaire incomplet ou incorrect, enregistrement impossible."),
                        I18n.AToms.tr("Sauver"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (ask) {
                String[] labels = new String[] { I18n.AToms.tr("Continuer l'\u00e9dition"),
                        I18n.AToms.tr("Abandonner les modifications") };
                int ret = JOptionPane.showOptionDialog(this, I18n.AToms.tr("Formulaire incomplet ou incorrect."),
                        I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, labels,
                        labels[0]);
                // Index 1 is the second label, which drops the changes. Choosing the first label
                // or closing the dialog (-1) falls through to return false.
                if (ret == 1) {
                    config.clear();
                    return true;
                }
            } else {
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Formulaire incomplet ou incorrect."),
                        I18n.AToms.tr("Sauver"), JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }

        org.jdom.Document result;

        if (ask) {
            // Repeats the save until it succeeds. Any answer except the first label, including
            // closing the dialog, returns true without saving.
            for (;;) {
                try {
                    result = config.save();
                    break;
                } catch (Exception e) {
                    String[] labels = new String[] { I18n.AToms.tr("R\u00e9essayer"), I18n.AToms.tr("Abandonner") };
                    if (JOptionPane.showOptionDialog(
                            module.main.owner,
                            I18n.AToms.tr("Erreur lors de l'enregistrement:\n{0}\n\nvoulez-vous r\u00e9essayer?",
                                    new Object[] { e.toString() }), I18n.AToms.tr("Erreur"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE, null, labels, labels[0]) != JOptionPane.OK_OPTION) {
                        return true;
                    }
                }
            }
            // The form is cleared only after a successful save in ask mode. The non-ask path keeps
            // its contents.
            config.clear();
        } else {
            try {
                result = config.save();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(module.main.owner,
                        I18n.AToms.tr("Erreur lors de l'enregistrement:\n{0}", new Object[] { e.toString() }),
                        I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // A null result skips documentSaved but still lets the editor go on.
        if (result != null) {
            documentSaved(document, result);
        }
        return true;
    }
}
