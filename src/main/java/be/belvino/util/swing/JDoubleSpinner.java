package be.belvino.util.swing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The chief issue with the JSpinner for this application is
 * the size of the spinner in relation to the min, max, and step
 * size values.  Since JSpinner's are generic components that can
 * be used for numbers, lists, dates, etc, you can have real numbers
 * for your bounds but can still provide integer step values, or
 * long values, or anything that extends {link Number} such as:
 * Long,Integer,Short,Byte,Double,Float,BigInteger,BigDecimal
 * <p>
 * Due to this requirement to support all types, you can provide
 * very large or very small numbers, so the size of the JSpinner
 * is not set initially.  Generally a good start is just provide value +1
 * in terms of size.
 * <p>
 * This size data is used to store the data because I override
 * reset to set the data so you don't have to remember to reset
 * the component whenever you change the min, max, or step value.
 *
 */

public class JDoubleSpinner extends JSpinner
{
	/**
	 * Bounds, value and step are all doubles, so the model holds Doubles; the value is clamped
	 * before the model is built.
	 */
	public JDoubleSpinner(double min, double max, double value, double step)
	{
		// SpinnerNumberModel throws IllegalArgumentException when the value is outside [min, max],
		// so the value is clamped first: value 150 with max 100 starts at 100.
		super(new SpinnerNumberModel(Math.min(Math.max(value, min), max), min, max, step));

		// The editor's format is changed in place: no grouping, '.' as separator whatever the
		// locale, and 0 to 3 fraction digits, so 1234.5678 shows as "1234.568".
		DecimalFormat df = getFormat();
		df.setGroupingUsed(false);
		// getDecimalFormatSymbols returns a copy, so the changed symbols only apply once they are
		// set back on the format.
		DecimalFormatSymbols dfsym = df.getDecimalFormatSymbols();
		dfsym.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfsym);
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(3);

		model = (SpinnerNumberModel)getModel();
		field = ((JSpinner.DefaultEditor)getEditor()).getTextField();
		// Rewrites typed or pasted commas to dots, so locale-style input still parses with the '.'
		// separator set above.
		field.getDocument().addDocumentListener(new DocumentListener()
		{
			// A removal cannot bring in a comma, so nothing is rewritten here.
			public void removeUpdate(DocumentEvent e){}
			public void insertUpdate(DocumentEvent e){changedUpdate(e);}

			public void changedUpdate(DocumentEvent e)
			{
				final String text =field.getText();
				final String analyse=text.replace(',','.');
				if (!text.equals(analyse)) // remplace la , par un .
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() {field.setText(analyse);}
					});
			}
		});
		// Must run after model and field are assigned, because reset reads both.
		reset();
	}

	public JDoubleSpinner(){this(0.0d,100.0d,0.0d,1.0d);}
	public JDoubleSpinner(double min, double max, double value) {this(min,max,value,1.0);}
	public JDoubleSpinner(double min, double max) {this(min,max,min);}

	/** Recalcule le nombre de colonne à afficher dans la zone de texte. */
	private void reset()
	{
		try
		{
			// Any failure while sizing is printed and the current width is kept.
			DecimalFormat df =getFormat();
			JFormattedTextField.AbstractFormatter f=field.getFormatter();
			String sMax=f.valueToString(model.getMaximum()), sMin=f.valueToString(model.getMinimum());

			// Width is the longer formatted bound: min -5 and max 100 give "-5" and "100", so 3
			// columns.
			int field_size=Math.max(sMax.length(),sMin.length());
			if (df.getMinimumFractionDigits()>0)
			{
				df.setDecimalSeparatorAlwaysShown(true);
				// Forced fraction digits need room for the separator plus the digits: minimum 2
				// adds 3 columns.
				field_size+=1+df.getMinimumFractionDigits();
			}else
				df.setDecimalSeparatorAlwaysShown(false);
			field.setColumns(field_size);

			Object old=model.getValue();
			// Setting and restoring the value fires two change events, which refreshes the editor
			// with the new column count; spinner listeners briefly see Float.MAX_VALUE.
			model.setValue(new Double(Float.MAX_VALUE)); // accroit la taille du spinner
			model.setValue(old); // et le ramène à la taille adéquate

			repaint();
		}catch(Exception e){e.printStackTrace();}
	}

	//----------------------------------------------------------------------------

	private DecimalFormat getFormat() {return ((JSpinner.NumberEditor)getEditor()).getFormat();}

	/**
	 * Values are read through Number, so any Number subclass held by the model is accepted.
	 */
	public double getMinimum()            {return ((Number)model.getMinimum()).doubleValue(); }
	public double getMaximum()            {return ((Number)model.getMaximum()).doubleValue(); }
	public double getDoubleValue()        {return ((Number)model.getValue()  ).doubleValue(); }
	/**
	 * Uses the editor's format, so the text has '.' as separator and at most the maximum fraction
	 * digits.
	 */
	public String getStringValue()        {return getFormat().format(getDoubleValue());       }
	public double getStepSize ()          {return          model.getStepSize().doubleValue(); }
	public int    getMinimumFractionDigits() {return getFormat().getMinimumFractionDigits();  }
	public int    getMaximumFractionDigits() {return getFormat().getMaximumFractionDigits();  }

	/**
	 * Only the bounds and the minimum fraction digits affect the width, so only those setters call
	 * reset.
	 */
	public void setMinimum(double min)          {model.setMinimum(new Double(min));    reset(); }
	public void setMaximum(double max)          {model.setMaximum(new Double(max));    reset(); }
	public void setDoubleValue(double value)    {model.setValue(new Double(value));             }
	public void setStepSize(double value)       {model.setStepSize(  new Double(value));        }
	public void setMinimumFractionDigits(int v) {getFormat().setMinimumFractionDigits(v); reset();}
	public void setMaximumFractionDigits(int v) {getFormat().setMaximumFractionDigits(v); reset();}

	//----------------------------------------------------------------------------

	private final SpinnerNumberModel model;
	private final JFormattedTextField field;
}
