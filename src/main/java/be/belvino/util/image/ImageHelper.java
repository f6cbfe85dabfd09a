/*
 * Static image utilities: convolution smoothing and sharpening, area-averaged or bilinear scaling,
 * grayed-out images, watermark text, turning Image and Icon objects into BufferedImage, loading
 * through ImageIO with a Toolkit fallback, and saving with a JPEG quality picked from image size.
 * Thumbnails take the path read, then buildScaledImage, then saveImage into a temporary file that
 * is deleted on any failure. getMeta reads width, height and duration straight from the headers of
 * several image, audio and video containers through RandomAccessFile, using the read2, read3 and
 * read4 byte assemblers. Embedded audio artwork is pulled out by reflection and written to
 * temporary JPEGs. Apart from the lazily created Canvas used to paint non-ImageIcon icons, every
 * static field is set once at class load.
 */
package be.belvino.util.image;

import be.belvino.util.io.BitInputStream;
import be.belvino.util.io.RandomAccessFileInputStream;
import be.belvino.util.io.TempFile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Every member is static; methods share only the constants below and the lazily made Canvas.
 */
public class ImageHelper
{
    /**
     * The point size is only a starting value: drawCopyright rescales the drawing so the text
     * spans 80 percent of the image diagonal.
     */
    private static final Font COPYRIGHT_FONT = new Font("Dialog", Font.BOLD, 96);
    private static final Font MINI_COPYRIGHT_FONT = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Both watermark colours carry alpha 80 of 255, so the embossed text stays see-through over
     * the picture.
     */
    private static final Color COPYRIGHT_LIGHT_COLOR = new Color(192, 192, 192, 80);
    private static final Color COPYRIGHT_DARK_COLOR = new Color(64, 64, 64, 80);

    /**
     * Weights sum to 15/15 = 1, so overall brightness is kept while each pixel is blended with its
     * eight neighbours: centre weighted 3, edges 2, corners 1.
     */
    private static final Kernel SMOOTH_KERNEL = new Kernel(3, 3, new float[] {1 / 15f, 2 / 15f, 1 / 15f, 2 / 15f, 3 / 15f, 2 / 15f, 1 / 15f, 2 / 15f, 1 / 15f});
    /**
     * Weights sum to (19 - 12)/7 = 1: the centre is boosted and the neighbours subtracted, which
     * raises local contrast without shifting average brightness.
     */
    private static final Kernel SHARPEN_KERNEL = new Kernel(3, 3, new float[] {-1 / 7f, -2 / 7f, -1 / 7f, -2 / 7f, 19 / 7f, -2 / 7f, -1 / 7f, -2 / 7f, -1 / 7f});

    /**
     * GrayFilter with brightening on and a gray percentage of 60, applied by createDisabledImage.
     */
    private static final GrayFilter FILTER = new GrayFilter(true, 60);

    /**
     * Lower-cased ImageIO reader format names; these are format names, not necessarily file
     * suffixes, and isImageFromExtension matches against them.
     */
    private static final HashSet<String> EXTENSIONS = new HashSet<String>();

    static {
        // Runs once at class load; lower-casing here lets lookups ignore case.
        final String[] names = ImageIO.getReaderFormatNames();
        for (int i = 0; i < names.length; ++i)
            EXTENSIONS.add(names[i].toLowerCase());
    }

    public static BufferedImage buildSharpenedImage(BufferedImage image)
    {
        // EDGE_NO_OP copies the one-pixel border unchanged, since the 3x3 kernel cannot be centred
        // there; passing null lets filter allocate the result image.
        return new ConvolveOp(SHARPEN_KERNEL, ConvolveOp.EDGE_NO_OP, null).filter(image, null);
    }

    /**
     * Shrinks src into dest by area averaging: each destination pixel maps to a rectangle of
     * source coordinates, every source pixel it overlaps adds its bands weighted by the overlapped
     * fraction, and k turns the sum into an average. It is reached only from buildScaledImage when
     * the source is larger on both axes, so each rectangle spans more than one source pixel per
     * axis.
     */
    private static void buildReducedImage(BufferedImage src, BufferedImage dest)
    {
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();

        final int dstWidth = dest.getWidth();
        final int dstHeight = dest.getHeight();

        final WritableRaster srcRaster = src.getRaster();
        final WritableRaster dstRaster = dest.getRaster();

        // Scratch arrays for up to four bands: f receives one source pixel, b accumulates one
        // destination pixel.
        final float [] f = new float[4];
        final float [] b = new float[4];

        // Ratio of destination to source area. The fractional weights of one destination rectangle
        // add up to its area in source pixels, srcW/dstW times srcH/dstH, so multiplying by k
        // makes them sum to 1.
        final float k = (float)dstHeight * dstWidth / ((float)srcHeight * srcWidth);

        for (int i = 0; i < dstHeight; ++i) {
            // The row span [y1, y2) in source coordinates; yb and ye are the rows holding its
            // start and end.
            final float y1 = (float)i * srcHeight / dstHeight;
            final float y2 = (float)(i + 1) * srcHeight / dstHeight;
            final int yb = (int)Math.floor(y1);
            final int ye = (int)Math.floor(y2);

            for (int j = 0; j < dstWidth; ++j) {
                // Example, 10 source columns into 4: for j = 1 the span is [2.5, 5.0), xb = 2, xe
                // = 5, and the loop below visits columns 2, 3 and 4.
                final float x1 = (float)j * srcWidth / dstWidth;
                final float x2 = (float)(j + 1) * srcWidth / dstWidth;
                final int xb = (int)Math.floor(x1);
                final int xe = (int)Math.floor(x2);

                // Cleared for each destination pixel because the same array is reused.
                b[3] = b[2] = b[1] = b[0] = 0;

                // yp runs only while below y2, so when y2 is whole the row ye = y2 is excluded and
                // the yp == ye branch applies only to a fractional end.
                for (int yp = yb; yp < y2; ++yp) {
                    float ky;
                    // The first row counts only from y1 on, the row holding y2 only up to y2, and
                    // rows between fully.
                    if (yp < y1)
                        ky = 1 - (y1 - yp);
                    else if (yp == ye)
                        ky = y2 - yp;
                    else
                        ky = 1;

                    for (int xp = xb; xp < x2; ++xp) {
                        float kx;
                        // In the example, column 2 gets 1 - 0.5 = 0.5 and columns 3 and 4 get 1;
                        // xe = 5 is never reached, so the weights total 2.5, the span width.
                        if (xp < x1)
                            kx = 1 - (x1 - xp);
                        else if (xp == xe)
                            kx = x2 - xp;
                        else
                            kx = 1;

                        // Overlap area of this source pixel with the destination rectangle,
                        // normalised by k.
                        float k2 = kx * ky * k;
                        srcRaster.getPixel(xp, yp, f);
                        b[0] += k2 * f[0];
                        b[1] += k2 * f[1];
                        b[2] += k2 * f[2];
                        b[3] += k2 * f[3];
                    }
                }

                // setPixel takes as many values from b as the destination raster has bands, so the
                // fourth slot is unused for RGB output.
                dstRaster.setPixel(j, i, b);
            }
        }
    }

    public static Image createDisabledImage(Image image)
    {
        // Pixels pass through FILTER as the source produces them; the result is a Toolkit image,
        // not a BufferedImage.
        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), FILTER));
    }

    public static BufferedImage buildSmoothImage(BufferedImage image)
    {
        // Same border handling as buildSharpenedImage.
        return new ConvolveOp(SMOOTH_KERNEL, ConvolveOp.EDGE_NO_OP, null).filter(image, null);
    }

    public static BufferedImage buildScaledImage(BufferedImage image, int width, int height)
    {
        // Alpha is kept only when the source has an alpha raster; otherwise the result is opaque
        // RGB, and it is always a new image.
        final int type = image.getAlphaRaster() != null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

        BufferedImage scaled = new BufferedImage(width, height, type);

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Area averaging is used only when shrinking on both axes with at least 24 bits per pixel
        // and an 8-bit first component; every other case, including enlarging or shrinking one
        // axis only, goes through bilinear drawImage.
        if (imageWidth > width && imageHeight > height && image.getColorModel().getPixelSize() >= 24
                && image.getColorModel().getComponentSize(0) == 8) {
            buildReducedImage(image, scaled);
        } else {
            Graphics2D g = (Graphics2D)scaled.getGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // No background colour and no observer; a BufferedImage source is drawn completely
                // in this call.
                g.drawImage(image, 0, 0, width, height, null, null);
            } finally {
                g.dispose();
            }
        }
        return scaled;
    }

    /**
     * Keeps the aspect ratio and fits the longer side to maxRes; returns the same object when it
     * already fits, so callers must not assume a copy.
     */
    public static BufferedImage buildScaledImage(BufferedImage image, int maxRes)
    {
        final int width = image.getWidth();
        final int height = image.getHeight();

        final int factor = Math.max(width, height);

        // Example: 4000x3000 with maxRes 1000 gives factor 4000 and 1000x750; a 5000x2 strip gives
        // height 2*1000/5000 = 0, raised to 1 by Math.max.
        return factor <= maxRes ? image : buildScaledImage(image, Math.max(1, width * maxRes / factor), Math.max(1, height * maxRes / factor));
    }

    public static File saveImageToTempFile(BufferedImage image, String extension) throws IOException
    {
        // The extension goes to TempFile; saveImage then picks the format from whatever suffix the
        // created file's name ends with.
        File temp = TempFile.createTempFile("image", extension);

        try {
            saveImage(image, temp);
            return temp;
        } catch (Exception ex) {
            // Save errors are printed instead of thrown and become a null result.
            ex.printStackTrace();
        }

        // Reached only after a failed save; the file is removed so a null return leaves nothing
        // behind.
        temp.delete();

        return null;
    }

    /**
     * Encodes through the first jpeg ImageWriter ImageIO lists, with an explicit compression
     * quality given in percent.
     */
    public static void saveJPEG(BufferedImage image, File dest, float quality) throws IOException
    {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        // The writer refuses an image with alpha or more than 8 bits a channel: it is laid on white first.
        if (!writer.getOriginatingProvider().canEncodeImage(image)) {
            // TYPE_INT_RGB has 8 bits per channel and no alpha, a layout the writer can encode.
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = rgb.getGraphics();
            g.drawImage(image, 0, 0, Color.WHITE, null);
            g.dispose();
            image = rgb;
        }
        try {
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // The percentage is scaled to the 0 to 1 range ImageWriteParam expects: 85 becomes
            // 0.85.
            iwp.setCompressionQuality(0.01f * quality);
            final FileImageOutputStream stream = new FileImageOutputStream(dest);
            // Nested finally blocks close the stream before the writer is disposed, and still
            // release both if write throws.
            try {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), iwp);
            } finally {
                stream.close();
            }
        } finally {
            writer.dispose();
        }
    }

    public static void saveImage(BufferedImage image, File dest) throws IOException
    {
        final String fileName = dest.getName();
        // The text after the last dot of the name; with no dot, lastIndexOf returns -1 and the
        // whole name is used as the format.
        final String ext = fileName.substring(1 + fileName.lastIndexOf('.'));
        // The longer side picks the JPEG quality, lower for larger images. Example: 800x600 gives
        // 800, which falls in the 513 to 1024 band and quality 85.
        int resolution = Math.max(image.getWidth(), image.getHeight());

        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            float quality;
            if (resolution <= 128)
                quality = 100.0f;
            else if (resolution <= 512)
                quality = 90.0f;
            else if (resolution <= 1024)
                quality = 85.0f;
            else if (resolution <= 2048)
                quality = 80.0f;
            else
                quality = 75.0f;

            saveJPEG(image, dest, quality);
        } else {
            // Other suffixes, such as png or bmp, are handed to ImageIO as the format name.
            ImageIO.write(image, ext, dest);
        }
    }

    /**
     * Returns true at the first pixel whose red, green and blue are not all equal; an empty or
     * fully gray image returns false after scanning everything.
     */
    public static boolean isColorImage(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        ColorModel model = image.getColorModel();
        Raster raster = image.getRaster();

        Object pixels = null;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getDataElements refills the array from the previous pixel, so the scan allocates
                // once; the colour model decodes the raw elements for any image type.
                pixels = raster.getDataElements(x, y, pixels);
                final int r = model.getRed(pixels);
                final int g = model.getGreen(pixels);
                final int b = model.getBlue(pixels);
                if (r != g || g != b)
                    return true;
            }
        }

        return false;
    }

    public static boolean isColorImage(File file)
    {
        try {
            // Any failure, including read returning null so that the check below throws, is
            // printed and yields false, the same answer as for a gray image.
            BufferedImage image = read(file.toURI().toURL());
            try {
                return isColorImage(image);
            } finally {
                // Releases cached image resources once the answer is known.
                image.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Tries ImageIO first, then the AWT Toolkit loader; returns null when neither gives an image.
     */
    public static BufferedImage read(URL url)
    {
        BufferedImage image = null;

        try {
            // ImageIO.read returns null when no reader claims the data and throws on bad data;
            // both cases fall through to the Toolkit path.
            image = ImageIO.read(url);
            if (image != null)
                return image;
        } catch (Exception ex) {
        }

        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image img = toolkit.createImage(url);

        try {
            // -1, -1 requests the natural size; prepareImage starts loading, and the loop below
            // checks the status every 100 ms until it completes or fails.
            toolkit.prepareImage(img, -1, -1, null);
            while (true) {
                Thread.sleep(100);

                final int flags = toolkit.checkImage(img, -1, -1, null);
                // ALLBITS means the whole image has arrived; it is copied into an opaque RGB
                // image, so transparent areas come out black.
                if((flags & ImageObserver.ALLBITS) != 0) {
                    int w = img.getWidth(null);
                    int h = img.getHeight(null);
                    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics g = image.getGraphics();
                    try {
                        g.drawImage(img, 0, 0, null);
                    } finally {
                        g.dispose();
                    }
                    return image;
                } else if((flags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
                    return null;
                }
            }
        } catch (Exception ex) {
        } finally {
            // The Toolkit image is flushed on every exit, its pixels having been copied or
            // abandoned.
            img.flush();
        }

        return null;
    }

    /**
     * Writes a JPEG thumbnail whose longer side is at most resolution into a new temporary file
     * and returns it, or null for a null or non-regular file, an unreadable image or any save
     * failure.
     */
    public static File buildScaledImageFile(File file, int resolution) throws IOException
    {
        if (file != null && file.isFile()) {
            // Stays true until the save succeeds, so the finally below deletes the temporary file
            // on each early return and exception.
            boolean delete = true;
            File thumbFile = TempFile.createTempFile("thumbnail", ".jpg");
            try {
                BufferedImage image = read(file.toURI().toURL());
                if (image == null)
                    return null;
                try {
                    BufferedImage thumb = buildScaledImage(image, resolution);
                    try {
                        // The source is flushed first and set to null, which tells the outer
                        // finally it needs no second flush.
                        image.flush();
                        image = null;
                        saveImage(thumb, thumbFile);
                        delete = false;
                    } finally {
                        thumb.flush();
                    }
                } finally {
                    if (image != null)
                        image.flush();
                }
                return thumbFile;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                if (delete)
                    thumbFile.delete();
            }
        }

        return null;
    }

    /**
     * Reads WIDTH, HEIGHT and, where the format has one, DURATION in milliseconds from the file
     * header, returning an empty map when both flags are false or the header does not match. The
     * flags only decide whether the file is opened; once it is, every value found is stored. ext
     * picks the parser by exact upper-case name (GIF, PSD, PNG, JPG, TIF, SWF, AVI, WAV, FLV, MP4)
     * and must not be null unless the signature check replaces it.
     */
    public static Map<String, Object> getMeta(File file, String ext, boolean getResolution, boolean getDuration) throws IOException
    {
        HashMap<String, Object> map = new HashMap<String, Object>(4);

        if (getResolution || getDuration) {
            RandomAccessFile stream = new RandomAccessFile(file, "r");
            try {
                byte[] b = new byte[4];
                // The first four bytes override ext for GIF, JPEG (start of image followed by an
                // APP0 segment) and PNG signatures, so a misnamed file of those types is still
                // parsed; a shorter file keeps ext.
                if (stream.read(b) == 4) {
                    if ((0xff & b[0]) == 'G' && (0xff & b[1]) == 'I' && (0xff & b[2]) == 'F' && (0xff & b[3]) == '8') {
                        ext = "GIF";
                    } else if ((0xff & b[0]) == 0xff && (0xff & b[1]) == 0xd8 && (0xff & b[2]) == 0xff && (0xff & b[3]) == 0xe0) {
                        ext = "JPG";
                    } else if ((0xff & b[0]) == 0x89 && (0xff & b[1]) == 0x50 && (0xff & b[2]) == 0x4e && (0xff & b[3]) == 0x47) {
                        ext = "PNG";
                    }
                }
                // Every parser starts again at offset 0 and checks its own signature.
                stream.seek(0);
                if (ext.equals("GIF")) {
                    if (stream.readByte() == 'G' && stream.readByte() == 'I' && stream.readByte() == 'F') {
                        // Skips the three version bytes; the logical screen width and height
                        // follow as 16-bit little-endian values.
                        stream.skipBytes(3);
                        map.put("WIDTH", Integer.valueOf(read2(stream, true)));
                        map.put("HEIGHT", Integer.valueOf(read2(stream, true)));
                    }
                } else if (ext.equals("PSD")) {
                    if (stream.readByte() == '8' && stream.readByte() == 'B' && stream.readByte() == 'P' && stream.readByte() == 'S') {
                        // Skips the version, reserved bytes and channel count; in this header
                        // height comes before width.
                        stream.skipBytes(10);
                        map.put("HEIGHT", Integer.valueOf(read4(stream, true)));
                        map.put("WIDTH", Integer.valueOf(read4(stream, true)));
                    }
                } else if (ext.equals("PNG")) {
                    loop: {
                        // Checks the full eight-byte PNG signature; a mismatch leaves the map
                        // empty.
                        if (stream.readByte() != (byte)0x89 || stream.readByte() != 0x50 || stream.readByte() != 0x4e || stream.readByte() != 0x47 ||
                            stream.readByte() != 0x0d || stream.readByte() != 0x0a || stream.readByte() != 0x1a || stream.readByte() != 0x0a)
                            break loop;
                        // Skips the first chunk's length; that chunk must be IHDR, whose data
                        // starts with big-endian width and height.
                        stream.skipBytes(4);
                        if (stream.readByte() != 'I' || stream.readByte() != 'H' || stream.readByte() != 'D' || stream.readByte() != 'R')
                            break loop;
                        map.put("WIDTH", Integer.valueOf(read4(stream, false)));
                        map.put("HEIGHT", Integer.valueOf(read4(stream, false)));
                    }
                } else if (ext.equals("JPG")) {
                    // Walks JPEG markers: each starts with 0xff, possibly repeated as fill bytes,
                    // then a code byte.
                    while (stream.readByte() == (byte)0xff) {
                        int switchCode;
                        do switchCode = 0xff & stream.readByte();
                        while (switchCode == 0xff);
                        // 0xd9 ends the image; 0xd0 to 0xd8 are standalone markers with no length
                        // field, so scanning goes on with the next byte.
                        if (switchCode == 0xd9)
                            break;
                        if (switchCode >= 0xd0 && switchCode <= 0xd9)
                            continue;
                        // The segment length counts its own two bytes, so adding it to the
                        // position before the length lands on the next marker. Example: position
                        // 20 and length 16 give 36.
                        final int nextMarker = (int)stream.getFilePointer() + read2(stream, false);
                        // Only the 0xc0 frame header yields the size: after its one-byte sample
                        // precision come height and width. Any other segment, including other
                        // frame types, is skipped.
                        if (switchCode == 0xc0) {
                            stream.skipBytes(1);
                            map.put("HEIGHT", Integer.valueOf(read2(stream, false)));
                            map.put("WIDTH", Integer.valueOf(read2(stream, false)));
                            break;
                        }
                        stream.seek(nextMarker);
                    }
                }  else if (ext.equals("TIF")) {
                    boolean littleEndian;
                    byte n1 = stream.readByte();
                    byte n2 = stream.readByte();
                    // The byte-order mark sets endianness for every later read; anything else
                    // returns the empty map.
                    if (n1 == 'I' && n2 == 'I')
                        littleEndian = true;
                    else if (n1 == 'M' && n2 == 'M')
                        littleEndian = false;
                    else
                        return map;
                    // 42 is the TIFF identifier that follows the byte-order mark.
                    if (read2(stream, littleEndian) != 42)
                        return map;
                    long fp;
                    // Directory offsets already visited; a chain pointing back to an earlier
                    // directory stops instead of looping.
                    HashSet<Long> offsets = new HashSet<Long>();
                    do {
                        // The first pass reads the first directory offset from the header; later
                        // passes read the next-directory offset stored right after the previous
                        // directory's entries, where the for loop below leaves the file pointer. 0
                        // ends the chain.
                        fp = read4(stream, littleEndian);
                        if (fp == 0 || !offsets.add(Long.valueOf(fp)))
                            break;
                        stream.seek(fp);
                        int count = read2(stream, littleEndian);
                        int n;
                        // Each 12-byte entry holds tag, field type, value count and a four-byte
                        // value or offset.
                        for (n = 0; n < count; ++n) {
                            int tag = read2(stream, littleEndian);
                            int type = read2(stream, littleEndian);
                            int count2 = read4(stream, littleEndian);
                            int value = read4(stream, littleEndian);
                            // Type 3 is a 16-bit value in the first two bytes of the four-byte
                            // field: the low half when little-endian, the high half when
                            // big-endian. Example: big-endian 640 stored as 02 80 00 00 reads as
                            // 0x02800000, and >>> 16 gives 640.
                            if (type == 3)
                                value = littleEndian ? value & 0xffff : value >>> 16;
                            // Tags 256 and 257 are image width and length; only single 16- or
                            // 32-bit values count, and a later directory overwrites an earlier
                            // one's size.
                            if (count2 == 1 && (tag == 256 || tag == 257) && (type == 3 || type == 4)) {
                                if (tag == 256)
                                    map.put("WIDTH", Integer.valueOf(value));
                                else if (tag == 257)
                                    map.put("HEIGHT", Integer.valueOf(value));
                            }
                        }
                    } while (fp != 0);
                }  else if (ext.equals("SWF")) {
                    InputStream swisser;
                    byte n1 = stream.readByte();
                    // F marks an uncompressed file and C a zlib-compressed one; both have the
                    // three-byte signature, a version byte and a four-byte length before the body
                    // at offset 8.
                    if ((n1 == 'F' || n1 == 'C') && stream.read() == 'W' && stream.read() == 'S') {
                        stream.seek(8);
                        swisser = new RandomAccessFileInputStream(stream);
                        Inflater inflater = null;
                        // For C files everything after byte 8 is inflated; the Inflater is kept so
                        // the finally can release its native memory.
                        if (n1 == 'C')
                            swisser = new InflaterInputStream(swisser, inflater = new Inflater());
                        try {
                            BitInputStream r = new BitInputStream(swisser);
                            // The frame rectangle starts with a 5-bit field width n, then four
                            // n-bit values in twips, 20 to a pixel; width and height are the max
                            // minus min of each pair.
                            int n = r.read(5);
                            float dtMin = r.read(n) / 20.0f;
                            float dtMax = r.read(n) / 20.0f;
                            float dlMin  = r.read(n) / 20.0f;
                            float dlMax = r.read(n) / 20.0f;
                            // The frame rate is treated as 8.8 fixed point, hence the division by
                            // 256. Example: 6144 gives 24 frames per second, and 240 frames then
                            // give 1000*240/24 = 10000 ms.
                            int frameRate = r.read(16);
                            int frameCount = r.read(16);
                            map.put("WIDTH", Integer.valueOf(Math.round(dtMax - dtMin)));
                            map.put("HEIGHT", Integer.valueOf(Math.round(dlMax - dlMin)));
                            if (frameCount > 0 && frameRate > 0)
                                map.put("DURATION", Integer.valueOf(Math.round(1000 * frameCount / (frameRate / 256.0f))));
                        } finally {
                            if (inflater != null)
                                inflater.end();
                        }
                    }
                } else if (ext.equals("AVI")) {
                    // Expects RIFF, its size, AVI, then a LIST of type hdrl whose first chunk is
                    // avih; any mismatch leaves the map empty.
                    loop: {
                        int fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F')
                            break loop;
                        int riffSize = read4(stream, true);
                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'A' || b[1] != 'V' || b[2] != 'I' || b[3] != ' ')
                            break loop;
                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'L' || b[1] != 'I' || b[2] != 'S' || b[3] != 'T')
                            break loop;
                        int listSize = read4(stream, true);
                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'h' || b[1] != 'd' || b[2] != 'r' || b[3] != 'l')
                            break loop;
                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'a' || b[1] != 'v' || b[2] != 'i' || b[3] != 'h')
                            break loop;

                        int headerChunkSize = read4(stream, true);
                        if (headerChunkSize != 56)
                            break loop; /* main AVI header is 56 bytes */
                        // Microseconds per frame over 1000 gives milliseconds per frame, so
                        // duration is that times the frame count. Example: 40000 and 250 frames
                        // give 40 * 250 = 10000 ms.
                        float dwMicroSecPerFrame = read4(stream, true) / 1000.0f; /*+0x00*/
                        stream.skipBytes(12); /*+0x04*/
                        int dwTotalFrames  = read4(stream, true); /*+0x10*/
                        stream.skipBytes(12); /*+0x14*/
                        int dwWidth = read4(stream, true); /*+0x20*/
                        int dwHeight = read4(stream, true); /*+0x24*/
                        map.put("WIDTH", Integer.valueOf(dwWidth));
                        map.put("HEIGHT", Integer.valueOf(dwHeight));
                        if (dwMicroSecPerFrame > 0 && dwTotalFrames > 0)
                            map.put("DURATION", Integer.valueOf(Math.round(dwMicroSecPerFrame * dwTotalFrames)));
                    }
                } else if (ext.equals("WAV")) {
                    // Checks RIFF and WAVE, reads the fmt chunk, then walks chunks until data;
                    // duration comes from the data size and the average byte rate.
                    loop: {
                        int fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F')
                            break loop;
                        int riffSize = read4(stream, true);
                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'W' || b[1] != 'A' || b[2] != 'V' || b[3] != 'E')
                            break loop;

                        fcc = stream.read(b);
                        if (fcc < 4 || b[0] != 'f' || b[1] != 'm' || b[2] != 't' || b[3] != ' ')
                            break loop;
                        int formatChunkSize = read4(stream, true);
                        // The fields read below take 16 bytes; any extra bytes are skipped after
                        // them so the next chunk header is read at the right place.
                        if (formatChunkSize < 16)
                            break loop;
                        int formatTag = read2(stream, true);
                        int channels = read2(stream, true);
                        int samplesPerSec = read4(stream, true);
                        int avgBytesPerSec = read4(stream, true);
                        int blockAlign = read2(stream, true);
                        int bitsPerSample = read2(stream, true);
                        if (formatChunkSize > 0x10 && stream.skipBytes(formatChunkSize - 16) != formatChunkSize - 16)
                            break loop;

                        for (;;) {
                            fcc = stream.read(b);
                            if (fcc != 4)
                                break loop;
                            int chunkSize = read4(stream, true);
                            // Example: 1764000 data bytes at 176400 bytes per second give 1000 *
                            // 1764000 / 176400 = 10000 ms.
                            if (b[0] == 'd' && b[1] == 'a' && b[2] == 't' && b[3] == 'a') {
                                if (chunkSize > 0 && avgBytesPerSec > 0)
                                    map.put("DURATION", Integer.valueOf(Math.round(1000.0f * chunkSize / avgBytesPerSec)));
                                break;
                            }
                            // Any other chunk is skipped by its size; a short skip means the file
                            // ended and parsing stops.
                            if (stream.skipBytes(chunkSize) != chunkSize)
                                break loop;
                        }

                    }
                } else if (ext.equals("FLV")) {
                    loop: {
                        // The five-byte header holds the signature, a version and flags; the
                        // big-endian value after it is the offset of the first tag.
                        byte[] header = new byte[5];
                        int fcc = stream.read(header);
                        if (fcc != 5 || header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
                            break loop;

                        long fp = read4(stream, false);
                        stream.seek(fp);
                        for (;;) {
                            // Each tag follows the size of the previous one and has an 11-byte
                            // header: type, 24-bit data size, 24-bit timestamp, extended timestamp
                            // byte and 24-bit stream id; its data starts at tagPointer.
                            read4(stream, false); /* previous tag size */
                            int type = stream.read();
                            if (type < 0)
                                break ;
                            int dataSize = read3(stream, false);
                            int timeStamp = read3(stream, false);
                            stream.readByte(); /* time stamp extended */
                            int streamID = read3(stream, false);
                            long tagPointer = stream.getFilePointer();
                            long dataPointer = tagPointer + dataSize;

                            switch (type) {
                                default:
                                    // Audio, video and any other tags are skipped whole by seeking
                                    // past their data.
                                    stream.seek(dataPointer);
                                    break;
                                // Script data starts with an AMF name string; only the one named
                                // onMetaData is parsed, others are skipped.
                                case 18: /* script data */
                                    fcc = stream.readByte(); /* AMF string type */
                                    if (fcc != 2)
                                        break loop;
                                    int nameLength = read2(stream, false);
                                    byte[] name = new byte[nameLength];
                                    fcc = stream.read(name);
                                    if (fcc != nameLength)
                                        break loop;
                                    String type2 = new String(name, 0, nameLength, "ISO-8859-1");
                                    if (type2.equals("onMetaData")) {
                                        fcc = stream.readByte(); /* AMF array type */
                                        if (fcc != 8)
                                            break loop;
                                        // The array count says how many pairs follow; each has a
                                        // 16-bit name length, the name bytes and a one-byte AMF
                                        // type before its value.
                                        int arrayLength = read4(stream, false);
                                        for (int q = 0; q < arrayLength; ++q) {
                                            nameLength = read2(stream, false);
                                            name = new byte[nameLength];
                                            fcc = stream.read(name);
                                            if (fcc != nameLength)
                                                break loop;
                                            String key = new String(name, 0, nameLength, "ISO-8859-1");
                                            int amfType = stream.readByte();
                                            if (amfType == 0/* number*/) {
                                                // AMF numbers are big-endian doubles, which
                                                // readDouble reads directly; duration is in seconds,
                                                // so 12.5 becomes 12500 ms.
                                                double value = stream.readDouble();
                                                if (key.equalsIgnoreCase("width"))
                                                    map.put("WIDTH", Integer.valueOf((int)Math.round(value)));
                                                else if (key.equalsIgnoreCase("height"))
                                                    map.put("HEIGHT", Integer.valueOf((int)Math.round(value)));
                                                else if (key.equalsIgnoreCase("duration"))
                                                    map.put("DURATION", Integer.valueOf((int)Math.round(1000.0 * value)));
                                            } else if (amfType == 1/* boolean*/) {
                                                stream.skipBytes(1);
                                            } else if (amfType ==  2/* short-format string */||
                                                       amfType == 4/* movie clip type */) {
                                                stream.skipBytes(read2(stream, false));
                                            } else if (amfType ==  11/* date */) {
                                                stream.skipBytes(10);
                                            } else if (amfType ==  12/* long-format string */) {
                                                stream.skipBytes(read4(stream, false));
                                            } else {
                                                // A value type this loop cannot size stops parsing,
                                                // keeping whatever was already stored.
                                                break loop;
                                            }
                                        }
                                        // Once the metadata array is read nothing else is needed,
                                        // so the whole walk ends.
                                        break loop;
                                    }
                                    stream.seek(dataPointer);
                                    break;
                            }
                        }

                    }
                } else if (ext.equals("MP4")) {
                    // Walks boxes from the start: each has a 32-bit size counting its header, a
                    // four-byte type and, when the size is 1, a 64-bit size after the type. The
                    // walk stops once WIDTH, HEIGHT and DURATION are all present, at end of file,
                    // or on size 0.
                    long endPointer = stream.length();
                    long fp;
                    while (map.size() < 3) {
                        fp = stream.getFilePointer();
                        if (fp >= endPointer)
                            break ;
                        // The mask reads the size as unsigned, since read4 returns a negative int
                        // when the top bit is set.
                        long size = read4(stream, false) & 0xffffffffL;
                        if (size == 0)
                            break ;
                        char[] type2 = new char[4];
                        type2[0] = (char)stream.read();
                        type2[1] = (char)stream.read();
                        type2[2] = (char)stream.read();
                        type2[3] = (char)stream.read();
                        String type = new String(type2);
                        if (size == 1)
                            size = (read4(stream, false) & 0xffffffffL) << 32 | read4(stream, false) & 0xffffffffL;
                        // moov and trak are containers: continuing without a seek makes the next
                        // pass read their first child box, so the walk descends into them.
                        if (type.equals("moov") | type.equals("trak")) {
                            continue; /*go into*/
                        } else if (type.equals("tkhd")) {
                            int version = stream.read();
                            int size2 = version == 1 ? 8 : 4; /* version 0 = 32-bit, version 1 = 64-bit */
                            // Skips flags, both timestamps, the track id, reserved words, the
                            // duration, layer and volume fields and the 36-byte matrix, whose
                            // sizes depend on the version, to reach width and height.
                            stream.skipBytes(3 + 2 * size2 + 12 + size2 + 4 + 8 + 36);
                            // Width and height are 16.16 fixed point; adding 0x8000 before
                            // dividing rounds to nearest. Example: 0x02808000, 640.5, becomes 641.
                            int width  = (read4(stream, false) + 0x8000) / 0x10000;
                            int height = (read4(stream, false) + 0x8000) / 0x10000;
                            // Tracks with zero size, such as audio, are ignored; a later track
                            // with a nonzero size overwrites an earlier one.
                            if (width > 0 && height > 0) {
                                map.put("WIDTH", width);
                                map.put("HEIGHT", height);
                            }
                        } else if (type.equals("mvhd")) {
                            int version = stream.read();
                            int size2 = version == 1 ? 8 : 4; /* version 0 = 32-bit, version 1 = 64-bit */
                            // Skips flags and the creation and modification times to reach the
                            // time scale, in units per second.
                            stream.skipBytes(3 + 2 * size2);
                            int timeUnit  = read4(stream, false);
                            if (timeUnit <= 0)
                                timeUnit = 600; /* default value */
                            long duration;
                            if (size2 == 4)
                                duration = read4(stream, false);
                            else
                                duration = (read4(stream, false) & 0xffffffffL) << 32 | read4(stream, false) & 0xffffffffL;
                            // Example: time scale 600 and duration 6000 give 6000 * 1000 / 600 =
                            // 10000 ms.
                            if (duration > 0)
                                map.put("DURATION", Math.round(duration * 1000 / timeUnit));
                        }
                        // Jumps past the whole box from its start; containers never get here
                        // because of the continue above.
                        stream.seek(fp + size);
                    }
                }
            } finally {
                stream.close();
            }
        }

        return map;
    }

    /**
     * Builds an unsigned 16-bit value, 0 to 65535; masking each byte to 0 to 255 keeps readByte's
     * sign extension out of the result. At end of file readByte throws EOFException.
     */
    private static int read2(RandomAccessFile stream, boolean littleEndian) throws IOException
    {
        if (littleEndian)
            return 0xff & stream.readByte() | (0xff & stream.readByte()) << 8;
        else
            return (0xff & stream.readByte()) << 8 | 0xff & stream.readByte();
    }

    /**
     * Same as read2 for three bytes, giving 0 to 16777215.
     */
    private static int read3(RandomAccessFile stream, boolean littleEndian) throws IOException
    {
        if (littleEndian)
            return 0xff & stream.readByte() | (0xff & stream.readByte()) << 8 | (0xff & stream.readByte()) << 16;
        else
            return (0xff & stream.readByte()) << 16 | (0xff & stream.readByte()) << 8 | 0xff & stream.readByte();
    }

    /**
     * Four bytes fill the whole int, so values with the top bit set come back negative; callers
     * needing unsigned sizes mask with 0xffffffffL.
     */
    private static int read4(RandomAccessFile stream, boolean littleEndian) throws IOException
    {
        if (littleEndian)
            return 0xff & stream.readByte() | (0xff & stream.readByte()) << 8 | (0xff & stream.readByte()) << 16 | (0xff & stream.readByte()) << 24;
        else
            return (0xff & stream.readByte()) << 24 | (0xff & stream.readByte()) << 16 | (0xff & stream.readByte()) << 8 | 0xff & stream.readByte();
    }

    /**
     * Draws msg twice in translucent colours along the image's diagonal, changing the image in
     * place and returning the same object.
     */
    public static BufferedImage drawCopyright(BufferedImage image, String msg)
    {
        Graphics2D g = (Graphics2D)image.getGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int width = image.getWidth();
            int height = image.getHeight();

            g.setFont(COPYRIGHT_FONT);
            FontMetrics fm = g.getFontMetrics();
            int textWidth = fm.stringWidth(msg);
            int asc = fm.getMaxAscent();
            int desc = fm.getMaxDescent();
            int textHeight = asc + desc;
            // Scales the text to 80 percent of the diagonal. Example: 800x600 has diagonal 1000;
            // text 2000 units wide gives factor 0.4, so it spans 800 pixels.
            float factor = (float)Math.sqrt(width * width + height * height) / textWidth * 0.8f;
            // Order matters: translate to the centre, rotate along the top-left to bottom-right
            // diagonal, then scale, so the text is laid out around the origin in font units.
            g.translate(width / 2, height / 2);
            g.rotate(Math.atan2(height, width));
            g.scale(factor, factor);
            g.setPaint(COPYRIGHT_DARK_COLOR);
            // x = -textWidth/2 centres horizontally, and the baseline at textHeight/2 - desc
            // centres the full line height vertically.
            g.drawString(msg, -textWidth / 2, textHeight / 2 - desc);
            g.setPaint(COPYRIGHT_LIGHT_COLOR);
            // The light copy sits 4 units up and left of the dark one, giving an embossed edge;
            // the offset is in scaled font units.
            g.drawString(msg, -textWidth / 2 - 4, textHeight / 2 - desc - 4);
        } finally {
            g.dispose();
        }
        return image;
    }

    public static BufferedImage getBufferedImage(Image image)
    {
        return getBufferedImage(image, false);
    }

    /**
     * A BufferedImage is returned as it is, ignoring translucent; otherwise a public no-argument
     * getBufferedImage method found by reflection is tried, and finally the image is painted
     * through an ImageIcon.
     */
    public static BufferedImage getBufferedImage(Image image, boolean translucent)
    {
        if (image == null)
            return null;
        if (image instanceof BufferedImage)
            return (BufferedImage)image;

        try {
            BufferedImage img = (BufferedImage)image.getClass().getMethod("getBufferedImage", (Class[])null).invoke(image, (Object[])null);
            if (img != null)
                return img;
        } catch (Throwable ex) {
        }

        // Wrapping in ImageIcon waits for the image to load, so its width and height are known
        // when the Icon overload allocates the buffer.
        return getBufferedImage(new ImageIcon(image), translucent);
    }

    /**
     * Component handed to Icon.paintIcon for icons that are not ImageIcons; made on first need and
     * then shared by all calls.
     */
    private static volatile Component dummy;

    public static BufferedImage getBufferedImage(Icon icon)
    {
        return getBufferedImage(icon, false);
    }

    public static BufferedImage getBufferedImage(Icon icon, boolean translucent)
    {
        // The icon's width and height must be positive, or the BufferedImage constructor throws
        // IllegalArgumentException; without translucent, transparent icon areas come out black.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), translucent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        try {
            if (icon instanceof ImageIcon) {
                g.drawImage(((ImageIcon)icon).getImage(), 0, 0, null);
            } else {
                if (dummy == null)
                    dummy = new Canvas();
                icon.paintIcon(dummy, g, 0, 0);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Case-insensitive lookup of ext among the ImageIO format names; ext must not be null.
     */
    public static boolean isImageFromExtension(String ext)
    {
        return EXTENSIONS.contains(ext.toLowerCase());
    }

    /**
     * Saves each embedded artwork image of an audio file as a temporary JPEG and returns those
     * files, which the caller owns. jaudiotagger is reached by reflection, so when it is missing
     * or the file cannot be read the list is simply empty.
     */
    public static List<File> extractImagesFromAudio(File file)
    {
        List<File> images = new ArrayList<File>(4);
        try {
            Class<?> audioFileIO = Class.forName("org.jaudiotagger.audio.AudioFileIO");
            Class<?> audioFile = Class.forName("org.jaudiotagger.audio.AudioFile");
            Class<?> tag = Class.forName("org.jaudiotagger.tag.Tag");
            Class<?> artwork = Class.forName("org.jaudiotagger.tag.datatype.Artwork");

            Method getImage = artwork.getMethod("getImage");

            Method read = audioFileIO.getMethod("read", File.class);
            Object aud = read.invoke(null, file);

            Method getTag = audioFile.getMethod("getTag");
            Object mTag = getTag.invoke(aud);

            Method getArtworkList = tag.getMethod("getArtworkList");
            List<?> artworkList = (List<?>)getArtworkList.invoke(mTag);

            // A failing artwork is printed and skipped; the others are still saved.
            for (Object art : artworkList) {
                try {
                    BufferedImage image = (BufferedImage)getImage.invoke(art);
                    if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                        File cover = saveImageToTempFile(image, ".jpg");
                        if (cover != null)
                            images.add(cover);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
        return images;
    }

    public static void drawMiniCopyright(BufferedImage image, String copyright)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Graphics2D g = (Graphics2D)image.getGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            g.setFont(MINI_COPYRIGHT_FONT);
            FontRenderContext frc = g.getFontRenderContext();
            float textWidth = (float)MINI_COPYRIGHT_FONT.getStringBounds(copyright, frc).getWidth();

            LineMetrics lm = MINI_COPYRIGHT_FONT.getLineMetrics(copyright, g.getFontRenderContext());
            float asc = lm.getAscent();
            float desc = lm.getDescent();

            // The text starts one pixel in from the right edge, clamped to 1 when wider than the
            // image. Example: width 400 and text 60.3 wide give x = round(338.7) = 339.
            float x = Math.max(1, Math.round(width - 1 - textWidth));
            float y = Math.round(height - 1 - desc);

            // Alpha 0xa0, 160 of 255, over black.
            g.setColor(new Color(0xa0000000, true));

            // The box reaches one pixel further left and up than the text, covering the ascent
            // above the baseline; in the example x2 = round(337.7) = 338, so the fill runs from
            // 338 to the right edge.
            float x2 = Math.max(0, Math.round(width - 2 - textWidth));
            float y2 = Math.round(height - 2 - desc - asc);

            g.fillRect((int)x2, (int)y2, (int)(width - x2), (int)(height - y2));
            g.setColor(Color.white);
            g.drawString(copyright, x, y);
        } finally {
            g.dispose();
        }
    }
}
