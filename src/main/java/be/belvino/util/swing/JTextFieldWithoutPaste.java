/*
 * Text field whose cut, copy and paste methods are overridden to do nothing, so calls to them
 * leave the text and the clipboard unchanged. Its constructors pass straight through to
 * JTextField.
 */
package be.belvino.util.swing;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class JTextFieldWithoutPaste extends JTextField
{
	public JTextFieldWithoutPaste() { super(); }
	public JTextFieldWithoutPaste(String text) {super(text);	}
	public JTextFieldWithoutPaste(int columns) {super(columns);	}
	public JTextFieldWithoutPaste(String text, int columns) {super(text,columns);	}
	public JTextFieldWithoutPaste(Document doc, String text, int columns) {super(doc,text,columns);	}
	/** n'existe pas */
	public void cut(){}
	/** n'existe pas */
	public void copy(){}
	/** n'existe pas */
	public void paste(){}
}
