package be.belvino.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class JDateFieldTest {

	private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

	@Test
	public void parsesFormatsAndKeepsWithinBounds() throws Exception {
		Date min = format.parse("01/03/2024"), max = format.parse("31/03/2024");
		JDateField field = new JDateField(format.parse("15/03/2024"), min, max, format, false, true);
		assertEquals("15/03/2024", field.getText());

		field.setText("20/03/2024");
		assertEquals(format.parse("20/03/2024"), field.getDate());
		field.setText("20/02/2024");
		assertEquals(min, field.getDate());
		field.setDate(format.parse("02/04/2024"));
		assertEquals("31/03/2024", field.getText());

		field.setText("20/03/2024 junk");
		assertNull(field.getDate());
		field.setText(" ");
		assertNull(field.getDate());
		field.setDate(null);
		assertEquals("", field.getText());
	}
}
