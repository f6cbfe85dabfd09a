/*
 * A panel for a scroll pane that follows the viewport's width and scrolls only vertically.
 */
package be.belvino.modules.editor.config;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable
{

    @Override
    public Dimension getPreferredScrollableViewportSize ()
    {
        final Dimension preferred = super.getPreferredSize();
        // The preferred width is capped at the parent's width, so the panel must already have a
        // parent when this is called.
        preferred.width = Math.min(preferred.width, this.getParent().getWidth());
        return preferred;
    }

    @Override
    public int getScrollableUnitIncrement (final Rectangle visibleRect, final int orientation, final int direction)
    {
        return 20;
    }

    @Override
    public int getScrollableBlockIncrement (final Rectangle visibleRect, final int orientation, final int direction)
    {
        return 80;
    }

    @Override
    public boolean getScrollableTracksViewportWidth ()
    {
        // Tracking the width makes the content wrap to the viewport instead of showing a
        // horizontal scroll bar.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight ()
    {
        return false;
    }

}
