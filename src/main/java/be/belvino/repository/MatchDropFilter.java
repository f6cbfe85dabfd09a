/*
 * Handles dropped JPEG files by uploading the original and several scaled copies through
 * params.clientMM.newFile, returning the original's upload result. dropFile picks the path by
 * extension, and dropJPEG returns null to hand a file back to DefaultDropFilter, which also
 * receives every non-JPEG file. Each scaled copy is written to a temporary file that is deleted
 * right after its upload.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class MatchDropFilter extends DefaultDropFilter
{
    /**
     * Codes sent as newFile's quality argument: Q_POPUP with the original, Q_FICHE, Q_PREVIEW and
     * Q_THUMBNAIL with the scaled copies.
     */
    static final String Q_POPUP = "30";
    static final String Q_FICHE = "20";
    static final String Q_THUMBNAILSMALL = "40";
    static final String Q_PREVIEW = "15";
    static final String Q_THUMBNAIL = "10";

    public MatchDropFilter(final Params params) { super(params); }

    public String dropFile(final String idc, final File file) throws Exception
    {
        final String path = file.getName();
        // The extension is the text after the last dot, upper-cased, e.g. "photo.jpeg" gives
        // "JPEG"; with no dot the whole name is compared.
        final String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
        if ( extension.equals("JPG") || extension.equals("JPEG") )
        {
            final String result = dropJPEG(idc, file);
            // A null result means dropJPEG declined the file, so it falls through to the
            // superclass.
            if ( result != null )
                return result;
        }

        return super.dropFile(idc, file);
    }

    private String dropJPEG(final String idc, final File file) throws Exception
    {
        final Map info = ImageHelper.getMeta(file, "JPG", false, true);

        final Integer _width = (Integer) info.get("WIDTH");
        final Integer _height = (Integer) info.get("HEIGHT");
        if ( _width != null && _height != null )
        {
            // Small images go to the superclass: e.g. 200x150 gives 200, within 1 to 240, and
            // returns null; missing or zero sizes skip this check and the file is read.
            final int size = Math.max(_width.intValue(), _height.intValue());
            if ( size > 0 && size <= 240 )
                return null;
        }
        final BufferedImage image = ImageHelper.read(file.toURI().toURL());
        final String largeUID;
        try
        {
            // An unreadable file also falls back; the outer finally still runs but has nothing to
            // flush.
            if ( image == null )
                return null;

            // The isColorImage result is passed as newFile's color argument on every upload.
            final boolean selected = ImageHelper.isColorImage(image);

            final String name = file.getName();
            // The original is uploaded first; its result is kept for the return value and as the
            // pere of one thumbnail.
            largeUID = params.clientMM.newFile(file, "JPG", idc, null, Q_POPUP, params.login, name, null, selected);

            // Every later copy derives from this 240 version rather than the original, which is
            // flushed right after it is built.
            final BufferedImage fiche = ImageHelper.buildScaledImage(image, 240);
            System.out.println("Q_FICHE");
            try
            {
                image.flush();

                final File test2 = ImageHelper.saveImageToTempFile(fiche, ".jpg");
                final String largeUID2;
                try
                {
                    largeUID2 = params.clientMM.newFile(test2, "JPG", idc, null, Q_FICHE, params.login, name, null, selected);
                }
                finally
                {
                    test2.delete();
                }

                System.out.println("prépare image 2");
                final BufferedImage small = ImageHelper.buildScaledImage(fiche, 40);
                try
                {
                    System.out.println("prépare fichier 2");
                    final File test3 = ImageHelper.saveImageToTempFile(small, ".jpg");
                    final String largeUID3;
                    try
                    {
                        System.out.println("prépare fichier 2");
                        // Third upload: the copy built from fiche with 40, at Q_PREVIEW.
                        largeUID3 = params.clientMM.newFile(test3, "JPG", idc, null, Q_PREVIEW, params.login, name, null, selected);
                    }
                    finally
                    {
                        test3.delete();
                    }

                    BufferedImage thumb = null;
                    final BufferedImage thumb2 = ImageHelper.buildScaledImage(fiche, 80);
                    final File test;
                    try
                    {
                        test = ImageHelper.saveImageToTempFile(thumb2, ".jpg");
                    }
                    finally
                    {
                        thumb2.flush();
                    }

                    try
                    {
                        // One temp file is uploaded three times, once per earlier result, so the
                        // original, the 240 copy and the 40 copy each get their own Q_THUMBNAIL
                        // entry.
                        params.clientMM.newFile(test, "JPG", idc, null, Q_THUMBNAIL, params.login, name, largeUID, selected);
                        params.clientMM.newFile(test, "JPG", idc, null, Q_THUMBNAIL, params.login, name, largeUID2, selected);
                        params.clientMM.newFile(test, "JPG", idc, null, Q_THUMBNAIL, params.login, name, largeUID3, selected);
                    }
                    finally
                    {
                        test.delete();
                    }
                }
                finally
                {
                    small.flush();
                }
            }
            finally
            {
                fiche.flush();
            }
        }
        finally
        {
            // If any upload throws, the exception propagates after temp files and images are
            // released; uploads already done are not undone here.
            if ( image != null )
                image.flush();
        }

        System.gc();
        return largeUID;
    }
}
