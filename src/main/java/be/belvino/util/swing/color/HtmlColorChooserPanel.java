package be.belvino.util.swing.color;

import be.belvino.util.StringHelper;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
* An 'HTML' chooser panel for a {@link JColorChooser}
* Used to add a special color select panel into the color chooser with whom you can
* manually set the html code for the color
*/
public class HtmlColorChooserPanel extends AbstractColorChooserPanel 
{
	private static final long serialVersionUID = 1L;
	private JTextField tfCode;
	
    /**
    * @param c - initial color with which to initialize the hex code panel
    */
	public HtmlColorChooserPanel(Color c) 
	{
		String code = StringHelper.forColor(c);
		if (code == null) {code = "";}
		// Seven columns fit a '#' plus six hex digits.
		this.tfCode = new JTextField(code, 7);
	}
	
	public void updateChooser() 
	{
	}

	protected void buildChooser() 
	{
		HtmlColorChooserPanelListener listener = new HtmlColorChooserPanelListener();
		
		this.setLayout(new GridLayout(0, 1));
		this.tfCode.addKeyListener(listener);
		this.add(tfCode);
	}
	
	public String getDisplayName() 
	{
		return "Html";
	}
	
	public Icon getSmallDisplayIcon() 
	{
		return null;
	}
	
	public Icon getLargeDisplayIcon() 
	{
		return null;
	}
	
	private class HtmlColorChooserPanelListener implements KeyListener
	{

		public void keyTyped(KeyEvent keyEvent) 
		{
			//we only need to react on key released
		}

		public void keyPressed(KeyEvent keyEvent) 
		{
			//we only need to react on key released
		}

		public void keyReleased(KeyEvent keyEvent) 
		{
			if(keyEvent.getSource() == tfCode)
    		{
    			String str = tfCode.getText();
    			if(str.startsWith("#"))//str contains a '#' as first character, try to cut it off
    			{
    				// "#RRGGBB" is seven characters, so longer input is cut back. For example
    				// "#12345678" becomes "#123456" and then "123456".
    				if(str.length() > 7)	
    				{
    					str = str.substring(0, 7);
    					tfCode.setText(str);
    				}
    				str = str.substring(1, str.length());	//strip the first # character
    			}
    			
    			// Without a '#', at most six digits are kept.
    			if(str.length() > 6)	//if > 6 cut str short
    			{
    				str = str.substring(0, 6);
    				tfCode.setText(str);
    			}
    			    			    			
    			// Upper-casing meets the precondition of hexToInt. Empty text gives 0, which is
    			// black.
    			getColorSelectionModel().setSelectedColor(new Color(hexToInt(str.toUpperCase()))); //the method expects a valid hex string with a maximum length of 6 chars
    		}//if(keyEvent.getSource() == tfCode)	
		}//public void keyReleased(KeyEvent keyEvent)
	}//private class HtmlColorChooserPanelListener implements KeyListener
	
	/**
	 * Return the color number
	 * @param input the given hex code (must not be a null string and consist only out of upper case hex characters)
	 * @return the int value of the hex code
	 */
	public int hexToInt(String input)
	{
		double result = 0;
		String conversion = "0123456789ABCDEF";
		
		int len = input.length();
		String fieldText = tfCode.getText();
		int offset = fieldText.length() - input.length();
		// Digits are read from the last character backwards, and the i-th from the end is weighted
		// 16^i. For example "1A" is 10*1 + 1*16 = 26.
		for (int i = 0; i < input.length(); i++)
		{
			//find the position of the char in the conversion list, from the last char on
			int convResult = conversion.indexOf(input.substring(len-1, len));
			
			if (convResult != -1)
			{
				result += convResult * Math.pow(16, i);
			}
			else
			{
				//not a hex character: cut the text field short before it
				tfCode.setText(fieldText.substring(0, offset + len-1));
			}
			len--;
		}
		
		// Six digits give at most 0xFFFFFF (16777215), so the cast to int cannot overflow.
		return (int)result;
	}
}
