/*
 * Edits a duration held as a count of minutes, shown as three integer fields for days, hours and
 * minutes, each kept within 0..999 by JIntegerField. setText splits a minute count into the three
 * parts, and get recombines them and writes the total back through setText, so parts typed past
 * their natural range are normalised.
 */
package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class JDurationField extends JPanel
{
	public JDurationField()
	{
		super(new TableLayout(6));
		add(new JLabel(' '+I18n.AToms.tr("Jours :"),SwingConstants.RIGHT)); add(days=new JIntegerField(0,999));
		add(new JLabel(' '+I18n.AToms.tr("Heures :"),SwingConstants.RIGHT)); add(hours=new JIntegerField(0,999));
		add(new JLabel(' '+I18n.AToms.trc("minutes","Min :"),SwingConstants.RIGHT)); add(mins =new JIntegerField(0,999));
	}
	public JDurationField (String duree ) {this(); setText(duree) ;}
	public JDurationField (int duree ) {this(); setText(duree) ;}

	//----------------------------------------------------------------------------------------------

	public void setText(String duree )
	{
		int value;
		// Null or unparsable text counts as a zero duration.
		try{value= duree == null? 0 : Integer.parseInt(duree );}catch(Exception e){value= 0;}
		setText(value);
	}
	public void setText(int duree)
	{
		int jours=0, heures=0, mins=0;
		// Zero or negative durations leave every part at 0.
		if (duree>0)
		{
			// Example: 1500 gives 0 minutes, then 1500/60=25 hours, so 1 hour and 1 day.
			mins= duree%60;
			heures= (duree/=60)%24;
			jours= duree/24;
		}
		days.set(jours);
		hours.set(heures);
		this.mins.set(mins);
	}

	public void setEditable(boolean value){days.setEditable(value); hours.setEditable(value); mins.setEditable(value);}
	/**
	 * Example: 0 days, 30 hours and 90 minutes give 1890, which is shown again as 1 day, 7 hours
	 * and 30 minutes.
	 */
	public int get() { int h= (days.get()*24+hours.get())*60+mins.get(); setText(h); return h;}

	//------------------------------------------------------------------------------------------------

	private JIntegerField days = null;
	private JIntegerField hours= null;
	private JIntegerField mins = null;
}
