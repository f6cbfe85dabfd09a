package be.belvino.stats.module.sql.wizard;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps a list of spans (ranges from y1 to y2, each with an x position), sorted
 * on y1. Adding a range splits the spans it overlaps; find() returns the first
 * span that is at least as long as requested.
 */
final class SpanList
{
  private ArrayList<Span> spans = new ArrayList<Span>();

  SpanList()
  {
    // The initial span covers 0 to Integer.MAX_VALUE at x 0, so any valid range overlaps something
    // and the spans stay contiguous from 0 upward.
    spans.add(new Span(0,0,Integer.MAX_VALUE));
  }
  
  void add(int x, int start, int end)
  {
    // Empty or reversed ranges and non-positive x are ignored. An overlapped part only ever takes
    // the larger x, so a positive x is needed to change anything.
    if (end <= start || x <= 0) return;
    
    ArrayList<Span> old = spans;
    spans = new ArrayList<Span>(spans.size() + 4);
    
    for (Span span : old)
    {
      if (!span.intersects(start, end))
        spans.add(span);
      else
      {
        // Keep the bit of Span *before* the intersection:
        if (span.y1 < start)
          spans.add(new Span(span.x, span.y1, start));
        
        // Add the intersection:
        final int begin = Math.max(start, span.y1);
        final int finis = Math.min(end, span.y2);
        
        if (begin < finis)
          spans.add(new Span(Math.max(x, span.x), begin, finis));
        
        // Keep the bit of Span *after* the intersection:
        if (end < span.y2)
          spans.add(new Span(span.x, end, span.y2));
      }
    }
    Collections.sort(spans);
  }
  
  /**
   * Spans are scanned in y1 order, so the lowest fitting span wins. Returns null when none is wide
   * enough.
   */
  Span find(int width)
  {
    for (Span span : spans)
      if (span.y2 - span.y1 >= width)
        return span;
    
    return null;
  }
  
  static final class Span implements Comparable<Span>
  {
    int x;
    int y1, y2;
    
    Span(int x, int y1, int y2)
    {
      this.x = x;
      this.y1 = y1; 
      this.y2 = y2;
    }

    public int compareTo(Span span)
    {
      return y1 - span.y1;
    }

    boolean intersects(int start, int end)
    {
      return (y1 < end && start < y2);
    }

    boolean intersects(Span span)
    {
      return intersects(span.y1, span.y2);
    }

    boolean contains(int start, int end)
    {
      return (start >= y1 && end <= y2);
    }
    
    boolean contains(Span span)
    {
      return contains(span.y1, span.y2);
    }
  }
}
