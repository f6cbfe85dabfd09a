/*
 * Loads the TWAIN manager and source classes by name at run time and asks the manager to select a
 * source. It draws the image that source produces into an RGB buffer and writes that buffer as a
 * JPEG temp file, which it returns.
 */
package be.belvino.util.scan;

import be.belvino.util.io.TempFile;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;

import javax.imageio.ImageIO;

public class Scanner
{
  /**
   * Holds the source chosen by the last successful scan. It is passed back into selectSource on
   * the next call, and the synchronized scan method guards it.
   */
  private static Object twainSource = null;

  public static synchronized File scan()
  throws Exception
  {
    // the twain classes are looked up reflectively at run time
    Class<?> twainManager = Class.forName("SK.gnome.twain.TwainManager");
    Class<?> twainSourceClass = Class.forName("SK.gnome.twain.TwainSource");

    // selectSource is a static method, so it is invoked with a null target. The previous source is
    // its argument, which is null on the first scan.
    Object newSource = twainManager.getMethod("selectSource", twainSourceClass).invoke(null, twainSource);

    // A null result ends the scan without a file and leaves the stored source unchanged.
    if (newSource == null)
    {
      return null;
    }

    twainSource = newSource;

    // The stored source is cast to ImageProducer, so the AWT toolkit builds the image straight
    // from it.
    Image srcImage = Toolkit.getDefaultToolkit().createImage((ImageProducer)twainSource);
    try
    {
      int width = srcImage.getWidth(null);
      int height = srcImage.getHeight(null);

      // Image.getWidth and getHeight return -1 while the size is still unknown. In that case, or
      // for an empty image, no file is written.
      if (width <= 0 || height <= 0)
      {
        return null;
      }

      BufferedImage outImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      try
      {
        Graphics graphics = outImage.getGraphics();
        try
        {
          graphics.drawImage(srcImage, 0, 0, null);
        }
        finally
        {
          graphics.dispose();
        }
        srcImage.flush();

        // The temp file name starts with "scan" and ends with ".jpg".
        File outFile = TempFile.createTempFile("scan", ".jpg");
        ImageIO.write(outImage, "jpeg", outFile);

        return outFile;
      }
      finally
      {
        outImage.flush();
      }
    }
    finally
    {
      srcImage.flush();
    }
  }
}
