package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class FTPNDropFilter extends DefaultDropFilter {

  static final String Q_A4 = "60";
  static final String Q_A5 = "50";
  static final String Q_PRINT = "40";
  static final String Q_INTERNET = "20";
  static final String Q_THUMBNAIL = "10";

  public FTPNDropFilter(Params p) {
    super(p);
  }

  public String dropFile(String ressourceId, File file) throws Exception {
    String extension = file.getName();
    extension = extension.substring(extension.lastIndexOf('.') + 1).toUpperCase();
    if(extension.equals("JPG") || extension.equals("JPEG")) {
      String fileId = dropJPEG(ressourceId, file);
      if(fileId != null)
        return fileId;
    }
    return super.dropFile(ressourceId, file);
  }

  private String dropJPEG(String ressourceId, File file) throws Exception {
    //-- Get Meta for image.
    Map<String, Object> fileMeta = be.belvino.util.image.ImageHelper.getMeta(file, "JPG", false, true);

    Integer w = (Integer)fileMeta.get("WIDTH");
    Integer h = (Integer)fileMeta.get("HEIGHT");
    // The metadata check avoids decoding the full image: 2000 x 1500 gives a larger side of 2000,
    // within 2480, so the default handling applies. Missing or zero sizes fall through to the same
    // check on the decoded image.
    if(w != null && h != null) {
      int largestWH = Math.max(w.intValue(), h.intValue());
      if(largestWH > 0 && largestWH <= 2480)
        return null;
    }

    BufferedImage source = ImageHelper.read(file.toURI().toURL());
    String rA4;
    try {
      if(source == null) {
        return null;
      }

      int sw = source.getWidth();
      int sh = source.getHeight();
      int largestSWH = Math.max(sw, sh);
      // Si l'image est plus petite que 2480 on laisse le défaut créer la qualité 'ORI'
      if(largestSWH <= 2480) {
        return null;
      }

      boolean isColor = ImageHelper.isColorImage(source);

      // The original file is uploaded unchanged as the A4 version. Its id is the method's result
      // and the parent of one thumbnail.
      String origFilename = file.getName();

      //-- Build quality ORM A4
      rA4 =
          params.clientMM.newFile(file, "JPG", ressourceId, null, Q_A4, params.login, origFilename, null, isColor);

      //-- Build quality ORM A5
      BufferedImage scaledA5Image = ImageHelper.buildScaledImage(source, 2480);
      try {
        // source is released once the A5 copy exists; every later copy derives from scaledA5Image
        // or from the print copy.
        source.flush();
        File tmpA5File = ImageHelper.saveImageToTempFile(scaledA5Image, ".jpg");
        String rA5;
        try {
          rA5 = params.clientMM.newFile(tmpA5File, "JPG", ressourceId, null, Q_A5, params.login, origFilename, null, isColor);
        } finally {
          tmpA5File.delete();
        }

        //-- Build quality ORM print
        BufferedImage scaledPrintImage = ImageHelper.buildScaledImage(scaledA5Image, 408);
        try {
          File thumbnailFile = null;
          try {
            //-- Build quality ORM print thumbnail
            BufferedImage bufferedThumbnailPrintImage = ImageHelper.buildScaledImage(scaledPrintImage, 80);
            try {
              thumbnailFile = ImageHelper.saveImageToTempFile(bufferedThumbnailPrintImage, ".jpg");
            } finally {
              bufferedThumbnailPrintImage.flush();
            }
            ImageHelper.drawCopyright(scaledPrintImage, "NAMURCLIC");
            File tmpPrintFile = ImageHelper.saveImageToTempFile(scaledPrintImage, ".jpg");
            String rPrint;
            try {
              rPrint = params.clientMM.newFile(tmpPrintFile, "JPG", ressourceId, null, Q_PRINT, params.login, origFilename, null, isColor);
            } finally {
              tmpPrintFile.delete();
            }

            bufferedThumbnailPrintImage = ImageHelper.buildScaledImage(scaledPrintImage, 80);
            try {
              scaledPrintImage.flush();
              tmpPrintFile = ImageHelper.saveImageToTempFile(bufferedThumbnailPrintImage, ".jpg");
              try {
                bufferedThumbnailPrintImage.flush();
                params.clientMM.newFile(tmpPrintFile, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rPrint, isColor);
              } finally {
                tmpPrintFile.delete();
              }
            } finally {
              bufferedThumbnailPrintImage.flush();
            }

            //-- Build quality ORM internet & thumbnail
            int internetImageWidth = 220;
            // The height keeps the decoded aspect ratio, at least 1; for example, 4000 x 3000
            // gives 220 * 3000 / 4000 = 165.
            int internetImageHeight = Math.max(1, internetImageWidth * sh / sw);
            BufferedImage scaledInternetImage = null;
            try {
              // The internet copy is smoothed from the A5 copy, resized to exactly 220 by the
              // derived height and then sharpened; each intermediate image is flushed as soon as
              // the next one exists.
              BufferedImage smoothImage = ImageHelper.buildSmoothImage(scaledA5Image);
              try {
                scaledA5Image.flush();
                BufferedImage resizedImage = ImageHelper.buildScaledImage(smoothImage, internetImageWidth, internetImageHeight);
                try {
                  smoothImage.flush();
                  scaledInternetImage = ImageHelper.buildSharpenedImage(resizedImage);
                } finally {
                  resizedImage.flush();
                }
              } finally {
                smoothImage.flush();
              }
              File tmpInternetFile = ImageHelper.saveImageToTempFile(scaledInternetImage, ".jpg");
              String rInternet;
              try {
                rInternet =
                    params.clientMM.newFile(tmpInternetFile, "JPG", ressourceId, null, Q_INTERNET, params.login,
                        origFilename, null, isColor);
              } finally {
                tmpInternetFile.delete();
              }

              //-- Build quality ORM thumbnail
              params.clientMM.newFile(thumbnailFile, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rA4, isColor);
              params.clientMM.newFile(thumbnailFile, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rA5, isColor);
              params.clientMM.newFile(thumbnailFile, "JPG", ressourceId, null, Q_THUMBNAIL, params.login, origFilename, rInternet, isColor);
            } finally {
              if(scaledInternetImage != null)
                scaledInternetImage.flush();
            }
          } finally {
            if(thumbnailFile != null)
              thumbnailFile.delete();
          }
        } finally {
          scaledPrintImage.flush();
        }
      } finally {
        scaledA5Image.flush();
      }
    } finally {
      if(source!=null)
        source.flush();
    }
    System.gc();
    // Returns the id of the A4 version, which is the unchanged original file.
    return rA4;
  }

}
