/*
 * Stores a dropped JPEG that is at least 169 pixels wide as several width-limited renditions
 * through params.clientMM.newFile, each tagged with a quality code. Any other file, or a JPEG that
 * cannot be read or is too narrow, goes to DefaultDropFilter's handling. dropFile picks the path
 * from the file extension, and dropJPEG does the scaling and uploads. A null return from dropJPEG
 * means the file was not handled.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;

public class ProvLuxDropFilter extends DefaultDropFilter {

    public ProvLuxDropFilter(Params params) {
        super(params);
    }

    /**
     * Quality codes passed to newFile: Q_1COLONNE tags the 560-wide rendition, Q_2COLONNE the
     * 266-wide one, Q_3COLONNE the 169-wide one and Q_THUMBNAIL the 80-wide thumbnail.
     */
    static final String Q_THUMBNAIL = "10";
    static final String Q_1COLONNE = "20";
    static final String Q_2COLONNE = "40";
    static final String Q_3COLONNE = "30";

    @Override
    public String dropFile(String nodeRef, File f) throws Exception {
        String code;
        String fileName = f.getName();
        // Text after the last dot, upper-cased, so "photo.jpeg" gives "JPEG"; a name with no dot
        // yields the whole name, since lastIndexOf returns -1.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
        if (extension.equals("JPG") || extension.equals("JPEG")) {
            code = dropJPEG(nodeRef, f);
            // A null code means dropJPEG stored nothing, so the default handling still runs.
            if (code != null) {
                return code;
            }
        }
        return super.dropFile(nodeRef, f);
    }

    private String dropJPEG(String nodeRef, File f) throws Exception {
        String codeQ20JPG = null, codeQ40JPG, codeQ30JPG, codeQ10JPG;

        //Load the file
        BufferedImage src = ImageHelper.read(f.toURI().toURL());
        if (src == null) {
            return null;
        }

        // Images narrower than 169 are declined. A width of 0 passes this test but also skips the
        // upload block below, so null is still returned.
        if (src.getWidth() > 0 && src.getWidth() < 169) {
            return null;
        }

        final boolean isColor = ImageHelper.isColorImage(src);

        if (src.getWidth() >= 169) {
            try {

                String dummyName = f.getName();

                BufferedImage scaledImage;

                //Xlarge --------------------------
                File fileToScale;
                // Each tier downscales only when the source is wider than its target and otherwise
                // uploads the original file unchanged. For example, a 400-wide image goes up as-is
                // for Q20 but is scaled to 266 for Q40 and to 169 for Q30.
                if (src.getWidth() > 560) {
                    //On ne le reduit que si + grand que 560
                    scaledImage = ImageHelper.buildScaledImage(src, 560);
                    fileToScale = ImageHelper.saveImageToTempFile(scaledImage, ".jpg");
                    // The temporary file is deleted in finally, so it is removed even when the
                    // upload throws.
                    try {
                        codeQ20JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_1COLONNE, params.login, dummyName, null, isColor);
                    } finally {
                        fileToScale.delete();
                    }
                    scaledImage.flush();
                } else {
                    codeQ20JPG = params.clientMM.newFile(f, "JPG", nodeRef, null, Q_1COLONNE, params.login, dummyName, null, isColor);
                }

                //Large --------------------------
                if (src.getWidth() > 266) {
                    scaledImage = ImageHelper.buildScaledImage(src, 266);
                    fileToScale = ImageHelper.saveImageToTempFile(scaledImage, ".jpg");
                    try {
                        codeQ40JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_2COLONNE, params.login, dummyName, null, isColor);
                    } finally {
                        fileToScale.delete();
                    }
                    scaledImage.flush();
                } else {
                    codeQ40JPG = params.clientMM.newFile(f, "JPG", nodeRef, null, Q_2COLONNE, params.login, dummyName, null, isColor);
                }

                //Middle --------------------------
                if (src.getWidth() > 169) {
                    scaledImage = ImageHelper.buildScaledImage(src, 169);
                    fileToScale = ImageHelper.saveImageToTempFile(scaledImage, ".jpg");
                    try {
                        codeQ30JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_3COLONNE, params.login, dummyName, null, isColor);
                    } finally {
                        fileToScale.delete();
                    }
                    scaledImage.flush();
                } else {
                    codeQ30JPG = params.clientMM.newFile(f, "JPG", nodeRef, null, Q_3COLONNE, params.login, dummyName, null, isColor);
                }

                //Small --------------------------
                codeQ10JPG = null;
                // The thumbnail is always scaled, because every image reaching this point is at
                // least 169 wide.
                scaledImage = ImageHelper.buildScaledImage(src, 80);
                try {
                    fileToScale = ImageHelper.saveImageToTempFile(scaledImage, ".jpg");
                } finally {
                    scaledImage.flush();
                }
                // The same thumbnail file is uploaded three times, each call passing a different
                // earlier rendition code as the eighth argument; only the last returned code is
                // kept in codeQ10JPG.
                try {
                    codeQ10JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_THUMBNAIL, params.login, dummyName, codeQ20JPG, isColor);
                    codeQ10JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_THUMBNAIL, params.login, dummyName, codeQ40JPG, isColor);
                    codeQ10JPG = params.clientMM.newFile(fileToScale, "JPG", nodeRef, null, Q_THUMBNAIL, params.login, dummyName, codeQ30JPG, isColor);
                } finally {
                    fileToScale.delete();
                }

            } finally {
                src.flush();
            }
        }

        System.gc();

        // The caller receives the code of the Q_1COLONNE upload, not the thumbnail codes.
        return codeQ20JPG;
    }
}
