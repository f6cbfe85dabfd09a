/*
 * Uploads a dropped file through params.clientMM.newFile, using the configured quality for the
 * file itself and a fixed lower quality for any generated JPG thumbnail. Images get an 80-scaled
 * thumbnail uploaded with them, plus a colour flag. MP3 files instead have their embedded images
 * extracted, and each image is dropped in turn.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.io.File;
import java.io.InterruptedIOException;

import javax.swing.JOptionPane;

public class DefaultDropFilter extends DropFilter {
    private final String qNormal, qMini;

    public DefaultDropFilter(Params params) {
        super(params);
        String q;
        // If reading MM_DEFAULT_QUALITY throws, quality "20" is used instead.
        try {
            q = params.clientXML.getATomsMeta("MM_DEFAULT_QUALITY");
        } catch (Exception e) {
            e.printStackTrace();
            q = "20";
        }
        qNormal = q;
        qMini = String.valueOf(10);
    }

    public String dropFile(String folder, File source) throws Exception {
        String name = source.getName();
        // The suffix is the text after the last dot, uppercased. With no dot, lastIndexOf gives
        // -1, so the whole name becomes the suffix; for example, "README" gives "README".
        String suffix = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        File thumbnail = null;
        boolean c = true;
        try {
            if (ImageHelper.isImageFromExtension(suffix)) {    // Je dropped un image il faut générer un thumnail pour l'uploader
                thumbnail = ImageHelper.buildScaledImageFile(source, 80);
                // A null thumbnail means the image could not be scaled. OK goes on uploading the
                // original with no thumbnail and c left true. Cancel aborts with
                // InterruptedIOException.
                if (thumbnail == null) {
                    if (JOptionPane.showConfirmDialog(params.clientMM.getDialog(), I18n.AToms.tr("Image au format non supporté par atoms. Voulez-vous continuer ?"), I18n.AToms.tr("Erreur"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
                        ;
                    else throw new InterruptedIOException("Invalid image format");
                } else c = ImageHelper.isColorImage(thumbnail);
            }
            String id = null;
            String newId = params.clientMM.newFile(source, suffix, folder, id, qNormal, params.login, name, null, c);
            if (thumbnail != null) {
                // The thumbnail upload receives newId, the id returned for the original.
                params.clientMM.newFile(thumbnail, "JPG", folder, id, qMini, params.login, "thumbnail.jpg", newId, c);
            } else if (suffix.equals("MP3")) {
                File[] images = ImageHelper.extractImagesFromAudio(source).toArray(new File[0]);
                for (int i = 0; i < images.length; i++) {
                    try {
                        // Each extracted image goes through dropFile recursively, so it gets its
                        // own thumbnail. Its failure is ignored, and its temp file is deleted
                        // either way.
                        dropFile(folder, images[i]);
                    } catch (Exception ignore) {
                    } finally {
                        images[i].delete();
                    }
                }
            }
            return newId;
        } finally {
            // The temp thumbnail is removed on success and on any exception.
            if (thumbnail != null) thumbnail.delete();
        }
    }
}
