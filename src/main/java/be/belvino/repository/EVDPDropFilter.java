/*
 * For JPEG files, stores the original as quality Q_FICHE, a reduced popup copy as Q_POPUP, and a
 * thumbnail attached to each of the two as Q_THUMBNAIL. Other files, and JPEGs that cannot be
 * decoded, go through DefaultDropFilter.dropFile.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class EVDPDropFilter extends DefaultDropFilter {

  static final String Q_THUMBNAILSMALL = "40";
  static final String Q_POPUP = "30";
  static final String Q_FICHE = "20";
  static final String Q_PREVIEW = "15";
  static final String Q_THUMBNAIL = "10";

  public EVDPDropFilter(Params p) {
    super(p);
  }

  public String dropFile(String ressourceId, File file) throws Exception {
    String extension = file.getName();
    // Takes the part after the last dot and upper-cases it, so "IMG.Jpeg" gives "JPEG"; a name
    // without a dot yields the whole name.
    extension = extension.substring(extension.lastIndexOf('.') + 1).toUpperCase();
    if(extension.equals("JPG") || extension.equals("JPEG")) {
      String fileId = dropJPEG(ressourceId, file);
      if(fileId != null)
        return fileId;
    }
    return super.dropFile(ressourceId, file);
  }

  private String dropJPEG(String ressourceId, File file) throws Exception {
    Map<String, Object> fileMeta = be.belvino.util.image.ImageHelper.getMeta(file, "JPG", false, true);
    Integer w = (Integer)fileMeta.get("WIDTH");
    Integer h = (Integer)fileMeta.get("HEIGHT");
    System.out.println("ih : " + h);
    BufferedImage destination = null;
    BufferedImage source = ImageHelper.read(file.toURI().toURL());
    // A null image means the file could not be decoded. Nothing has been uploaded yet at this
    // point, so dropFile falls back to the default handling.
    if(source == null) {
      return null;
    }
    boolean isColor = ImageHelper.isColorImage(source);
    String rOrig;
    try {
      //-- Build quality ORM original
      String origFilename = file.getName();
      rOrig = params.clientMM.newFile(file, "JPG", ressourceId, null, Q_FICHE, params.login, origFilename, null, isColor);
      // Without width and height metadata, only the original is stored.
      if(w == null || h == null)
        return rOrig;

      //-- Build quality ORM popup
      int maxDimension = 140;
      // An image already smaller than 140 x 120 is reused unscaled. Otherwise, portrait images
      // (height greater than width) are scaled with limit 120 and all others with limit 140; for
      // example, 2000 x 3000 uses 120 and 3000 x 2000 uses 140.
      if(h > 0 && h < 120 && w > 0 && w < 140) {
        destination = source;
      } else {
        if(h > w) {
          maxDimension = 120;
          destination = ImageHelper.buildScaledImage(source, maxDimension);
        } else {
          destination = ImageHelper.buildScaledImage(source, maxDimension);
        }
      }
      try {
        source.flush();
        File popupTmp = ImageHelper.saveImageToTempFile(destination, ".jpg");
        String rPopup;
        try {
          rPopup = params.clientMM.newFile(popupTmp, "JPG", ressourceId, null, Q_POPUP, params.login, origFilename, null, isColor);
        } finally {
          popupTmp.delete();
        }

        //-- Build quality ORM thumbnail
        BufferedImage bufferedThumbnailSmallImage = ImageHelper.buildScaledImage(destination, 80);
        File thumbnailTmp;
        try {
          thumbnailTmp = ImageHelper.saveImageToTempFile(bufferedThumbnailSmallImage, ".jpg");
        } finally {
          bufferedThumbnailSmallImage.flush();
          bufferedThumbnailSmallImage = null;
        }
        try {
          // The same thumbnail file is uploaded twice, with rOrig and then rPopup in the argument
          // that the other uploads leave null, so each stored version gets its own thumbnail
          // entry.
          params.clientMM.newFile(thumbnailTmp, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rOrig, isColor);
          params.clientMM.newFile(thumbnailTmp, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rPopup, isColor);
        } finally {
          thumbnailTmp.delete();
        }
      } finally {
        destination.flush();
        destination = null;
      }
    } finally {
      source.flush();
    }
    System.gc();
    return rOrig;
  }

}
