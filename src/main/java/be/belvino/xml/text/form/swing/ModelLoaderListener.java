/*
 * Hierarchy listener that keeps trying to load a model until an XmlEditor is found from
 * parenteditor through Utils.getFirstOfClass and the subclass's loadModel returns true. After that
 * it removes itself from parenteditor, so it must have been registered there. tryLoadModel can
 * also be called directly and reports whether loading succeeded.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.awt.Utils;
import be.belvino.xml.text.Editor;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

abstract class ModelLoaderListener implements HierarchyListener
{
    protected final Editor parenteditor;

    ModelLoaderListener(Editor parenteditor)
    {
        super();
        this.parenteditor = parenteditor;
    }

    public final void hierarchyChanged(HierarchyEvent e)
    {
        if ((e.getChangeFlags() | 0x578L) != 0L)
        {
            tryLoadModel();
        }
    }

    boolean tryLoadModel()
    {
        if (parenteditor != null)
        {
            XmlEditor xmled = Utils.<XmlEditor>getFirstOfClass(parenteditor, XmlEditor.class);
            if (xmled != null && loadModel(xmled))
            {
                // Removal stops reloads on later hierarchy changes; a false result leaves the
                // listener registered so it can try again.
                parenteditor.removeHierarchyListener(this);
                return true;
            }
        }
        return false;
    }

    protected abstract boolean loadModel(XmlEditor xmled);
}
