package be.belvino.util.swing.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class JEditTextAreaTest
{
	@Test
	public void editAndPaintInStyles() throws Exception
	{
		JEditTextArea area = new JEditTextArea(true);
		area.setTokenMarker(new XMLTokenMarker());
		area.setText("<root>\r\n<!-- x -->");
		assertEquals(2, area.getLineCount());
		area.setCaretPosition(1);
		area.setSelectedText("[:y]");
		area.getDocument().insertString(area.getDocumentLength(), "\r\nz", null);
		assertEquals("<[:y]root>\n<!-- x -->\nz", area.getText());
		assertEquals(10, area.getMaximumLineLength());

		area.setSize(300, 200);
		area.doLayout();
		area.getPainter().setSize(area.getPainter().getPreferredSize());
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		area.getPainter().paint(image.getGraphics());
		int tag = new XMLTokenMarker().getDefaultStyle()[TokenMarker.KEYWORD1].getColor().getRGB();
		int comment = new XMLTokenMarker().getDefaultStyle()[TokenMarker.COMMENT1].getColor().getRGB();
		assertTrue(countColor(image, tag) > 0);
		assertTrue(countColor(image, comment) > 0);
	}

	private static int countColor(BufferedImage image, int rgb)
	{
		int n = 0;
		for ( int y = 0; y < image.getHeight(); y++ )
			for ( int x = 0; x < image.getWidth(); x++ )
				if ( image.getRGB(x, y) == rgb )
					n++;
		return n;
	}
}
