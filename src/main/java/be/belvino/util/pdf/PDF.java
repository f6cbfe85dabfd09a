package be.belvino.util.pdf;

import be.belvino.parser.Expression;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableSet;
import be.belvino.util.io.TempFile;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

/**
 * Helper class for editing PDF files including editing and setting of form fields.
 */
public class PDF {

  /**
   * Replace variable in PDF form fields with data in variables.
   * 
   * @param url PDF file URL
   * @param variables the variables
   * @return the resulting PDF file URL
   * @throws DocumentException if a document-level error occurs
   */
  public static URL replace(URL url, VariableSet variables) throws IOException, DocumentException {

    // The output goes to a new temporary file, so the template at url is only read.
    File fo = TempFile.createTempFile("replace", ".pdf");

    PdfReader reader = new PdfReader(url);
    FileOutputStream out = new FileOutputStream(fo);
    PdfStamper stamp = null;
    try {
      stamp = new PdfStamper(reader, out);
    }
    finally {
      if (stamp == null) {
        out.close();
        reader.close();
        fo.delete();
      }
    }

    try {

      AcroFields form = stamp.getAcroFields();
      Iterator<String> it = form.getFields().keySet().iterator();

      while (it.hasNext()) {
        String name = it.next();
        try {

          String value;

          // A field named "[:expr]" is evaluated as an expression over the variables; for "[:a+b]"
          // the text "a+b" is parsed. Any other field takes the variable with its full name.
          if (name.startsWith("[:") && name.endsWith("]"))
            value = Parser.parse(name.substring(2, name.length() - 1)).evaluateToString(variables);
          else
            value = Expression.toString(variables.get(name));

          // A field with no value keeps whatever the template holds.
          if (value == null)
            continue;

          form.setField(name, value);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Flattening turns the filled fields into fixed page content.
      stamp.setFormFlattening(true);
    }
    finally {
      // Closing the stamper is what writes the result to fo, even after an error.
      stamp.close();
    }

    return fo.toURI().toURL();
  }
}
