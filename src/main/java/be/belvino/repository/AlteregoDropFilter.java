/*
 * Takes over dropped JPEG files and uploads them through params.clientMM.newFile as a family of
 * scaled copies; other files, unreadable images and short images go to the parent filter. The
 * original is uploaded first with quality "40". Images taller than 500 also get copies scaled to
 * 263, 166 and 110; the others get one copy scaled to 90. Every uploaded version then receives its
 * own thumbnail, uploaded with that version's id as pere. Each scaled copy goes through a temp
 * file that is deleted in a finally block, and every image buffer is flushed once it is no longer
 * needed.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.image.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;

public class AlteregoDropFilter extends DefaultDropFilter
{
    /**
     * Quality codes sent to newFile, one per size of copy.
     */
    static final String Q_THUMBNAILSMALL = "40";
    static final String Q_POPUP = "30";
    static final String Q_FICHE = "20";
    static final String Q_PREVIEW = "15";
    static final String Q_THUMBNAIL = "10";

    public AlteregoDropFilter(Params params)
    {
		super(params);
    }

	public String dropFile(String parent, File file) throws Exception
	{
		String name = file.getName();
		// Takes the text after the last dot, uppercased; "photo.jpeg" gives "JPEG", and a name
		// without a dot is used whole.
		String ext = name.substring(name.lastIndexOf('.') + 1).toUpperCase();

		if (ext.equals("JPG") || ext.equals("JPEG")) // image ?
		{
			// A null result means dropJPEG declined the file, so it falls through to the default
			// handling.
			String child = dropJPEG(parent, file);
		    if (child != null)
			    return child;
		}

		return super.dropFile(parent, file);
	}

	private String dropJPEG(String parent, File file) throws Exception
	{
		BufferedImage image = null;

		image = ImageHelper.read(file.toURI().toURL());
		if (image == null)
			return null;

		System.out.println("ih : " + image.getHeight());

		String l40;
		// Images from 1 to 399 pixels high are declined and returned as null.
		if (image.getHeight() > 0 && image.getHeight() < 400)
			return null;

		// Colour is detected once on the original and reused for every copy.
		boolean isColor = ImageHelper.isColorImage(image);
		try
		{
			if (image.getHeight() > 500)
			{
                String title = file.getName();
				// The unscaled file is uploaded as-is; its id l40 becomes this method's result and
				// the pere of its thumbnail.
				l40 = params.clientMM.newFile(file, "JPG", parent, null, Q_THUMBNAILSMALL, params.login, title, null, isColor);
				// The 263 copy is the source for the smaller copies, so the original can be
				// flushed right after this.
				BufferedImage image30 = ImageHelper.buildScaledImage(image, 263);
				BufferedImage image20, image15, image10;
				
				try
				{
					image.flush();
					String l30, l20, l15;
					File fic263 = ImageHelper.saveImageToTempFile(image30, ".jpg");
					try
					{
						l30 = params.clientMM.newFile(fic263, "JPG", parent, null, Q_POPUP, params.login, title, null, isColor);
					} finally
					{
						fic263.delete();
					}

					image20 = ImageHelper.buildScaledImage(image30, 166);
					try
					{
						File fic166 = ImageHelper.saveImageToTempFile(image20, ".jpg");
						try
						{
							l20 = params.clientMM.newFile(fic166, "JPG", parent, null, Q_FICHE, params.login, title, null, isColor);
						} finally
						{
							fic166.delete();
						}

						image15 = ImageHelper.buildScaledImage(image30, 110);
						try
						{
							File fic110 = ImageHelper.saveImageToTempFile(image15, ".jpg");
							try
							{
								l15 = params.clientMM.newFile(fic110, "JPG", parent, null, Q_PREVIEW, params.login, title, null, isColor);
							} finally
							{
								fic110.delete();
							}
						} finally
						{
							image15.flush();
						}

						// One thumbnail file is uploaded four times, once per version id (l40,
						// l30, l20, l15), and deleted only after all four uploads.
						image10 = ImageHelper.buildScaledImage(image30, ClientMM.THUMB_SIZE);
                        File fic80;
						try
						{
						    fic80 = ImageHelper.saveImageToTempFile(image10, ".jpg");
						} finally
						{
						    image10.flush();
						}

						try
						{
							params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l40, isColor);
	    					params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l30, isColor);
	    					params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l20, isColor);
	    					params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l15, isColor);
						} finally
						{
							fic80.delete();
						}
					} finally
					{
						image20.flush();
					}
				} finally
				{
					image30.flush();
				}
			} else
			{
                String title = file.getName();
				l40 = params.clientMM.newFile(file, "JPG", parent, null, Q_THUMBNAILSMALL, params.login, title, null, isColor);
				// The 90 copy is uploaded with the preview quality even though its id is kept in
				// l30.
				BufferedImage image30 = ImageHelper.buildScaledImage(image, 90);
				
				try
				{
					image.flush();
					String l30;
					File fic90 = ImageHelper.saveImageToTempFile(image30, ".jpg");
					try
					{
						l30 = params.clientMM.newFile(fic90, "JPG", parent, null, Q_PREVIEW, params.login, title, null, isColor);
					} finally
					{
						fic90.delete();
					}

					BufferedImage image10 = ImageHelper.buildScaledImage(image30, ClientMM.THUMB_SIZE);
					File fic80;
					try
					{
					    fic80 = ImageHelper.saveImageToTempFile(image10, ".jpg");
					} finally
					{
					    image10.flush();
					}

					try
					{
						params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l40, isColor);
						params.clientMM.newFile(fic80, "JPG", parent, null, Q_THUMBNAIL, params.login, title, l30, isColor);
					} finally
					{
						fic80.delete();
					}
				} finally
				{
					image30.flush();
				}
			}
		} finally
		{
			// Flushes the original again so it is released even when an upload throws before the
			// inner flush.
			image.flush();
		}

		// Asks for a collection after the large image buffers have been flushed.
		System.gc();
		return l40;
	}
}
//AlteregoDropFilter
