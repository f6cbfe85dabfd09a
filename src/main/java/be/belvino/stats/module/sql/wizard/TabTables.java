/*
 * Lists one check box per table frame of the panel in a vertical box. save() records the visible
 * frames with their positions. load() hides every frame and then shows and places those named in
 * the saved XML.
 */
package be.belvino.stats.module.sql.wizard;

import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.jdom.Element;

final class TabTables extends Box
{
    private final DatabasePanel panel;

    TabTables(final DatabasePanel panel)
    {
        super(BoxLayout.Y_AXIS);

        this.panel = panel;

        for (final TableFrame frame : panel.getTables())
        {
            add(frame.check);
        }
    }

    JComponent getComponent()
    {
        return new JScrollPane(this);
    }

    /**
     * Nothing to refresh: the check boxes belong to the frames themselves.
     */
    void update()
    {
    }

    public Element save(final Element root) {
        for (final TableFrame frame : panel.getTables()) {
            if (frame.isVisible())
                root.addContent(new Element("table")
                            .setAttribute("name", frame.table.name)
                            .setAttribute("x", String.valueOf(frame.getX()))
                            .setAttribute("y", String.valueOf(frame.getY())));
        }

        return root;
    }

    public void load(final Element root) {
        // Every frame is first unchecked and hidden, so only frames named under root end up shown;
        // with a null root all stay hidden.
        for (final TableFrame frame : panel.getTables()) {
            frame.check.setSelected(false);
            frame.setVisible(false);
        }

        if (root == null)
            return;

        for (final Element e : (List<Element>)root.getChildren("table")) { //NOI18N
            // Frames are looked up by table name, and unknown names are skipped; non-numeric x or
            // y makes parseInt throw.
            final TableFrame frame = panel.frames.get(e.getAttributeValue("name")); //NOI18N
            if (frame != null) {
                frame.check.setSelected(true);
                frame.setVisible(true);
                frame.setLocation(Integer.parseInt(e.getAttributeValue("x")), Integer.parseInt(e.getAttributeValue("y"))); //NOI18N
            }
        }
    }
}
