/*
 * Abstract base that keeps named, non-negative weights as slices in insertion order; subclasses
 * paint them and report a preferred width for a given height.
 */
package be.belvino.graph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

abstract public class Chart {
		
	final protected ArrayList<Slice> slices=new ArrayList<Slice>();
	
	public Chart()  {
	}
	
	/**
	 * Negative weights are rejected so that the totals and maxima computed by the painters stay
	 * meaningful.
	 */
	public void add(String name,double weight)  {
		if( weight<0.0D)
			throw new IllegalArgumentException("invalid weight "+weight);
		slices.add(new Slice(name,weight));
	}
	
	abstract public void paint(final Graphics2D g2,final Font f,int w,int h);
	abstract public int getWidth(final FontMetrics fm,final int height);
	
	protected final static class Slice implements Comparable<Slice>	{
		
		final String name;
		final double weight;

		Slice(final String name,final double weight)	{
			this.name=name;
			this.weight=weight;
		}
		
		public String toString()	{
			return(name);
		}
		
		/**
		 * Heavier slices compare first, so sorting gives descending weight; equal weights compare
		 * as 0.
		 */
		public int compareTo(final Slice other)	{
			final double weightOther=other.weight;
			return(weight>weightOther ? -1 : weight<weightOther ? 1 : 0);
		}
		
	}
	
}
