/*
 * One laid-out run of characters inside a Text span. It converts between absolute document offsets
 * and screen points and paints itself. A single-character word holding 'þ' acts as a horizontal
 * rule, and one holding '¤' acts as a line break.
 */
package be.belvino.xml.text;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

final class Word extends SpanItem 
	{
	// 
	// Constructeur
	// 
	Word(Text span, int start, int extent, int x, int y, int width)
		{
		super(span, start, extent, x, y, width);
		}
	
	// 
	// Accesseurs
	// 
	boolean contains(int offset)
		{
		if(span==null || span.para==null || !span.para.items.contains(this)) return false;
		
		// Absolute offsets become word-local by subtracting the word, span and paragraph starts.
		// The end offset counts as inside: with starts 5, 10 and 100 and extent 4, offsets 115 to
		// 119 match.
		offset-=(start+span.start+span.para.start);
		
		if(extent==0) return offset==0;
		return offset>=0 && offset<=extent;
		}
	
	Text getText()
		{
		return (Text)span;
		}
	
	public void paint(Graphics2D g, int ox, int oy, Rectangle clip, int start0, int end0)
		{	
		// Line-break markers are drawn only when the editor shows symbols.
		if(!span.para.editor.showSymbols && isBR()) return;
		
		ox+=x;
		oy+=y;
		final int y1=oy-metrics.ascent;
		final int y2=oy+metrics.descent;
		
		// Test de clipping
		if(!Block.intersects(clip, ox, y1, width, y2-y1)) return;
		
		Text span=getText();
		
		if(isHR())
			{
			g.setColor(span.graphic.foreground);
			// The rule sits halfway between the baseline and the top of the ascent.
			final int y3=(oy+y1)/2;
			g.drawLine(ox, y3, ox+width, y3);
			}
		else
			{
			span.graphic.draw(
					g,
					clip,
					
					span.chars,
					start, extent,
					
					// Origine du texte
					ox, oy,
					// Limite droite
					width+trailing,
					// Limites verticales
					y1, y2,
					
					// Sélection ? 
					start0, end0,
					
					span.para.graphic
					);
			}
		}
	
	boolean isHR()
		{
		return extent==1 && getText().chars[start+extent-1]=='þ';
		}
	
	boolean isBR()
		{
		return extent==1 && getText().chars[start+extent-1]=='¤';
		}
	
	
	public String toString()
		{
		return new String(getText().chars, start, extent);
		}

	// Hit
	int find(int ox, int oy, int mx, int my, boolean xhit, boolean yhit)
		{
		final int x1=ox+x;
		if(xhit && (mx<x1 || mx>=x1+width+trailing)) return -1;
		
		final int y1=oy+y-metrics.ascent-metrics.leading;
		final int y2=oy+y+metrics.descent;
		if(yhit && (my<y1 || my>=y2)) return -1;
		
		// Get best offset
		mx-=x1;
		
		int dx=Short.MAX_VALUE;
		int offset=0;
		// Picks the offset whose prefix width is nearest the mouse x, and ties keep the earlier
		// offset. With prefix widths 0, 7 and 14 and mx 10, the distances 10, 3 and 4 give offset
		// 1.
		for(int i=0; i<=extent; i++)
			{
			int dx1=Math.abs(charsWidth(i)-mx);
			if(dx1<dx)
				{
				dx=dx1;
				offset=i;
				}
			}
		
		return start+span.start+span.para.start+offset;
		}

	private int charsWidth(int len)
		{
		Text span=getText();
		
		return span.graphic.charsWidth(span.chars, start, len);
		}
	
	void getCoord(Point point, int offset)
		{
		offset-=(start+span.start+span.para.start);
		
		// Offsets outside the word are clamped to its ends. A rule reports only its left or right
		// edge, and y is the baseline relative to the paragraph bounds.
		if(offset<0) offset=0;
		else if(offset>extent) offset=extent;
		
		if(isHR())
			{
			if(offset==0)
				point.setLocation(span.para.bounds.x+x, span.para.bounds.y+y);
			else
				point.setLocation(span.para.bounds.x+x+width, span.para.bounds.y+y);
			}
		else
			point.setLocation(span.para.bounds.x+x+charsWidth(offset), span.para.bounds.y+y);
		}

	
	int horizontalPosition()
		{
		return 3;
		}

	protected boolean breakBefore()
		{
		return isHR();
		}
	
	protected boolean breakAfter()
		{
		if(extent!=1) return false;
		final char c=getText().chars[start+extent-1];
		return c=='¤' || c=='þ';
		}
	}
