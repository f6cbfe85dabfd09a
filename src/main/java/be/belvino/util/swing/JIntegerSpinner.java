package be.belvino.util.swing;

import be.belvino.util.StringHelper;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The chief issue with the JSpinner for this application is
 * the size of the spinner in relation to the min, max, and step
 * size values.  Since JSpinner's are generic components that can
 * be used for numbers, lists, dates, etc, you can have real numbers
 * for your bounds but can still provide integer step values, or
 * long values, or anything that extends {link Number} such as:
 * Long,Integer,Short,Byte,Double,Float,BigInteger,BigDecimal
 *
 * <p>
 * Due to this requirement to support all types, you can provide
 * very large or very small numbers, so the size of the JSpinner
 * is not set initially.  Generally a good start is just provide value +1
 * in terms of size.
 *
 * <p>
 * This size data is used to store the data because I override
 * reset to set the data so you don't have to remember to reset
 * the component whenever you change the min, max, or step value.
 */
public class JIntegerSpinner extends JSpinner
{
	/**
	 * Integer spinner; the value is clamped into [min, max] before the model is built, because
	 * SpinnerNumberModel rejects an out-of-range value.
	 */
	public JIntegerSpinner(int min, int max, int value, int step)
	{
		super(new SpinnerNumberModel(Math.min(Math.max(value, min), max), min, max, step));

		StringHelper.setSimpleFormat(((JSpinner.NumberEditor) getEditor()).getFormat());
		model = (SpinnerNumberModel)getModel();
		reset();
	}

	/** Recalcule le nombre de colonne à afficher dans la zone de texte. */
	private void reset()
	{
		try
		{
			// The column count is the longer of the formatted bounds: min -50 and max 1000 give
			// "-50" and "1000", so 4 columns.
			JFormattedTextField f = ((JSpinner.DefaultEditor)getEditor()).getTextField();
			JFormattedTextField.AbstractFormatter ff=f.getFormatter();
			String sMax=ff.valueToString(model.getMaximum()), sMin=ff.valueToString(model.getMinimum());

			f.setColumns(Math.max(sMax.length(),sMin.length()));
		}catch(Exception e){}
	}

	//----------------------------------------------------------------------------

	public JIntegerSpinner(){this(0 , 100 , 0 , 1);}
	public JIntegerSpinner(int min   , int max , int value){this(min , max , value , 1);}
	public JIntegerSpinner(int min   , int max ){this(min , max , min);}

	/**
	 * Values are read through Number and narrowed with intValue, so a model value of another
	 * Number type still yields an int.
	 */
	public int getMinimum()   {return ((Number)model.getMinimum()).intValue();  }
	public int getMaximum()   {return ((Number)model.getMaximum()).intValue();  }
	public int getIntegerValue()  {return ((Number)model.getValue()).intValue();      }
	public int getStepSize()  {return model.getStepSize().intValue();  }

	/**
	 * Bound changes resize the field; a step change leaves the width as it is.
	 */
	public void setMinimum(int min) {model.setMinimum(new Integer(min));    reset(); }
	public void setMaximum(int max) {model.setMaximum(new Integer(max));    reset(); }
	/**
	 * Also runs reset, although the width depends only on the bounds.
	 */
	public void setIntegerValue(int value) {model.setValue(  new Integer(value));    reset(); }
	public void setStepSize(int value) {model.setStepSize(new Integer(value)); }

	//----------------------------------------------------------------------------

	private final SpinnerNumberModel model;
}
