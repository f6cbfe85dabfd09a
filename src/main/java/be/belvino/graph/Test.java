/*
 * Demo window that fills a bar chart with thirty labelled slices weighing 1 to 30 and shows it in
 * a 200-pixel-high Graph; pack sizes the window from the chart's preferred width.
 */
package be.belvino.graph;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class Test extends JFrame {

	private Test()	{
		super("Camembert");
		Chart chart=new BarChart(Color.RED,Color.BLACK);
		for (int i=0;i<30;++i)  {
			chart.add(i+";"+i+";"+i+";"+i+";"+i+";"+i+";"+i+";"+i+";"+i+";"+i,i+1);
		}
		getContentPane().add(new Graph(chart,200),BorderLayout.CENTER);
		pack();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setVisible(true);
	}
	
	public static void main(String argv[])	{
		new Test();	
	}
	
}
