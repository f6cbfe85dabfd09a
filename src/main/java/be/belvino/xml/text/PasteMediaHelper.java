/*
 * Imports the images carried by a clipboard or drag-and-drop Transferable into the media
 * repository reached through params.clientMM, and hands each imported image to the supplied
 * PasteImage callback. All the work runs from the constructor. paste scans the offered flavors and
 * handles the first one that is a Java file list, a text/uri-list reader, or an Image, then stops.
 * Each file goes through pasteFile, which filters by image extension, builds a scaled thumbnail,
 * and reuses an existing repository entry found by CRC and size, or asks for a category and a name
 * and uploads a new one. The category is carried from one file to the next by pasteFileList, and
 * the one flag limits the import to the first file.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.repository.CRC;
import be.belvino.repository.DialogPickCat;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.image.ImageHelper;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

public final class PasteMediaHelper {
  private final Params params;
  private final Component component;
  private final boolean one;
  private final PasteImage paster;

  public interface PasteImage {
    public void paste(String idPht, String idFile, String uHref) throws Exception;
  }


  public PasteMediaHelper(Params params, Component component, Transferable transferable, boolean one, PasteImage paster) throws Exception {
    this.params = params;
    this.component = component;
    this.one = one;
    this.paster = paster;
    paste(transferable);
  }


  private void paste(Transferable transferable) throws Exception {
    final DataFlavor[] flavors = transferable.getTransferDataFlavors();
    // The first matching flavor decides and the method returns; if no flavor matches, nothing is
    // pasted.
    for (int i = 0; i < flavors.length; i++) {
      final DataFlavor flavor = flavors[i];

      // list of files
      if (flavor.isFlavorJavaFileListType()) {
        java.util.List<File> list = (java.util.List<File>) transferable.getTransferData(flavor);
        pasteFileList(list);
        return;
      }

      // list of URIs, one per line
      if (flavor.getMimeType().startsWith("text/uri-list") && flavor.isRepresentationClassReader()) {
        java.util.List<File> list = new LinkedList<File>();

        BufferedReader reader = new BufferedReader((Reader) transferable.getTransferData(flavor));
        try {
          while (true) {
            final String line = reader.readLine();
            if (line == null) {
              break;
            }
            // A literal '+' is escaped as "%2B" before decoding so URLDecoder keeps it instead of
            // turning it into a space. Only file: URIs are used, with the five-character prefix
            // cut off: "file:/tmp/a.png" becomes "/tmp/a.png".
            final String decoded = URLDecoder.decode(line.replace("+", "%2B"), StringHelper.DEFAULT_ENCODING);
            if (decoded.startsWith("file:")) {
              list.add(new File(decoded.substring(5)));
            }
          }
        } finally {
          reader.close();
        }
        pasteFileList(list);
        return;
      }

      // image data
      if (Image.class.isAssignableFrom(flavor.getRepresentationClass())) {
        // Raw image data is written to a temporary file, as PNG when the color model has alpha and
        // as JPEG otherwise. The nested finally blocks delete the file and flush both images even
        // if pasteFile throws. cat is null here, so the category dialog is shown.
        final Image image = (java.awt.Image) transferable.getTransferData(flavor);
        try {
          final BufferedImage bufferedImage = ImageHelper.getBufferedImage(image);
          try {
            final File file = ImageHelper.saveImageToTempFile(bufferedImage, bufferedImage.getColorModel().hasAlpha() ? ".png" : ".jpg");
            try {
              pasteFile(file, null);
            } finally {
              file.delete();
            }
          } finally {
            bufferedImage.flush();
          }
        } finally {
          image.flush();
        }
        return;
      }
    }
  }


  private void pasteFileList(final java.util.List<File> list) throws Exception {
    String cat = null;
    for (File file : list) {
      // Each call returns the category it used or was given, so once a category is chosen the
      // dialog is not shown again for later files.
      cat = pasteFile(file, cat);
      if (one) {
        break;
      }
    }
  }


  private String pasteFile(File file, String cat) throws Exception {
    final String filename = file.getName();

    final int point = filename.lastIndexOf('.');
    // A dot at index 0 or no dot at all skips the file, so ".png" and "README" are both ignored.
    // The extension is uppercased, so "photo.jpeg" gives "JPEG".
    if (point <= 0) {
      return cat;
    }

    final String extension = filename.substring(point + 1).toUpperCase();
    if (!ImageHelper.isImageFromExtension(extension)) {
      return cat;
    }

    File thumb = ImageHelper.buildScaledImageFile(file, 80);
    // No thumbnail means the file is skipped. Once created, the thumbnail is deleted in the
    // finally block whatever happens below.
    if (thumb == null) {
      return cat;
    }

    try {
      final boolean color = ImageHelper.isColorImage(thumb);
      System.out.println("paste " + file);

      String uHref = null;
      String idFileMaster = null;
      String imageName = null;

      CRC crc = new CRC(file);
      // Duplicates are looked up by the two CRC values and the byte length. The first match is
      // reused: column 2 as the href, column 3 as the master file id and column 0 as the name, and
      // nothing is uploaded.
      final ArrayList<String[]> alResults = params.clientMM.checkDoublon(null, params.id_langue, crc.crc1, crc.crc2, (int) file.length());

      if (alResults != null && !alResults.isEmpty()) {
        final String[] tableau = alResults.get(0);
        uHref = tableau[2];
        idFileMaster = tableau[3];
        imageName = tableau[0];
      } else {
        // The category is asked for only until one is chosen. Cancelling, or choosing id 0, throws
        // an exception, which also abandons the remaining files of the list.
        if (cat == null) {
          Item item = DialogPickCat.select(Utils.getFirstFrameOrDialog(component), params, I18n.AToms.tr("Choisissez une cat\u00e9gorie pour les images import\u00e9es"), null);
          if (item == null || item.id == 0) {
            throw new IllegalArgumentException("no category");
          }
          cat = String.valueOf(item.id);
        }
        imageName = JOptionPane.showInputDialog(component, I18n.AToms.tr("Nom de la nouvelle image"), file.getName());
        // A cancelled or blank name skips only this file; the already chosen category is still
        // returned.
        if (imageName == null || imageName.trim().length()<=0) {
          return cat;
        }
        imageName = imageName.trim();

        uHref = params.clientMM.createRessource(cat, params.id_langue, imageName);
        String quality = params.clientXML.getATomsMeta("MM_DEFAULT_QUALITY");

        // The master file is uploaded with the MM_DEFAULT_QUALITY meta value. The thumbnail is
        // uploaded as JPG with quality "10" and linked to the master through its returned id.
        idFileMaster = params.clientMM.newFile(file, extension, uHref, null, quality, params.login, file.getName(), null, color);
        params.clientMM.newFile(thumb, "JPG", uHref, null, String.valueOf(10), params.login, "thumbnail.jpg", idFileMaster, color);
      }

      // The callback runs only when the href, master id and name are all known.
      if (uHref != null && idFileMaster != null && imageName != null) {
        paster.paste(uHref, idFileMaster, imageName);
      }

      return cat;
    } finally {
      thumb.delete();
    }
  }
}
