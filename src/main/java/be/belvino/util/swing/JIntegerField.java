package be.belvino.util.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field that accepts only digits, with bounds and a default used when the text is invalid.
 */
public class JIntegerField extends JTextField
{

	public JIntegerField(int min,int max){this(min,max,min);}
	public JIntegerField(int min,int max,int def)
	{
		// One column more than the longer bound: 0..999 gives 4 columns.
		super(Math.max(String.valueOf(min).length()+1,String.valueOf(max).length()+1));
		// Bounds given in reverse order are swapped.
		this.min=Math.min(min,max);
		this.max=Math.max(min,max);
		this.def=def<min? min: def>max ? max: def;
		// A default of 0 leaves the field empty rather than showing "0".
		if(this.def!=0)
			super.setText(String.valueOf(this.def));
	}
	protected Document createDefaultModel(){return new NumberDocument();}

	/**
	 * Every insertion drops non-digit characters, so "12a3" becomes "123" and a minus sign never
	 * reaches the text.
	 */
	static class NumberDocument extends PlainDocument
	{
		public void insertString(int offs, String str, AttributeSet a)throws BadLocationException
		{
			if (str==null) return;
			int len = str.length();
			StringBuffer buffer = new StringBuffer(len);
			for (int i = 0; i < len; i++)
			{
				char c = str.charAt(i);
				if (Character.isDigit(c)) buffer.append(c);
			}
			super.insertString(offs, buffer.toString(), a);
		}
	}

	//-------------------------------------------------------------------------------------------
	/** lit la valeur minimum acceptable */
	public int getMinimum(){ return min;}
	/** lit la valeur maximum acceptable */
	public int getMaximum(){ return max;}
	/**
	 * Vérifie que la valeur du nombre est valide, la rectifiant si nécessaire.
	 * @return vrai si le nombre était valide, et donc aucune rectification n'a été appliquée !
	 */
	public boolean check()
	{
		// Out-of-range numbers are clamped to the nearest bound; empty or unparsable text, such as
		// a number too large for int, is replaced by the default.
		int value;
		try
		{
			value = Integer.parseInt(super.getText());
				 if( value<min ) value=min;
			else if( value>max ) value=max;
			else return true;
		}
		catch( Exception e ) { value=def;	}

		// A default of 0 is shown as an empty field, matching the constructor.
		if (value==0 && value==def)
			super.setText("");
		else
			super.setText(String.valueOf(value));
		return false;
	}


	/** lit la valeur */
	public int get() { return get(true); }
	/**
	 * lit la valeur.
	 * @param doCorrection indique si la valeur de la formfield doit être retournée telle quelle (même incorrecte) si le paramètre vaut <code>false</code>
	 */
	public int get(boolean doCorrection)
	{
		String text=super.getText();
		try
		{
			// s'assure que la valeur du nombre est valide
			int value = Integer.parseInt(text);
				 // Unlike check, an out-of-range number returns the default and leaves the text
				 // unchanged.
				 if (value < min || value > max) value=def;
			return value;
		}
		catch( Exception e )
		{	// n'est pas un nombre

			// le remplace par une valeur par défaut
			int value= def;
			if (doCorrection)
			{
				if (value==0 && value==def)
					text="";
				else
					text=String.valueOf(value);

				// Skipping an identical setText avoids firing a needless document event.
				if (!super.getText().equals(text)) // sauve un év
					super.setText(text);
			}
			return value;
		}
	}

	/** set puis rectifie la valeur si nécessaire */
	public void set(int value)
	{
		// Compares with the uncorrected value so an equal value leaves valid text alone; a negative
		// value loses its sign in NumberDocument before check clamps it.
		if (value!=get(false) || (super.getText().length()>0 && !check()))
		{
			setText(String.valueOf(value));
			check(); // remplace une éventuelle erreur.
		}
	}
	//----------------------------------------------------------------------------------
	private int min,max,def;
}
