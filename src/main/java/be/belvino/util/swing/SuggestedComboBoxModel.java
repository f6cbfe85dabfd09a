/*
 * Combo box model whose entries are Code items loaded for the text typed in a JSuggestedComboBox.
 * calculate runs the subclass's load on the calling thread. Then, on the event thread, it replaces
 * the list, picks a selection, sizes and opens the popup, and puts the selection in the editor.
 * Subclasses supply load, loadOnStartup and getDelay, and may override prepare, which returns the
 * text unchanged here.
 */
package be.belvino.util.swing;

import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

public abstract class SuggestedComboBoxModel extends AbstractListModel implements ComboBoxModel
{
    private final ArrayList list = new ArrayList();
    private Code selectedObject;

    public void setSelectedItem(Object anItem)
    {
        Code code = null;
        // Code and null are used as they are. Any other object is matched by its toString against
        // the item names, the first match wins, and no match gives null.
        if (anItem instanceof Code || anItem == null)
        {
            code = (Code) anItem;
        } else
        {
            String s = anItem.toString();
            Iterator it = list.iterator();
            while (it.hasNext() && code == null)
            {
                Code item = (Code) it.next();
                if (s.equals(item.name))
                {
                    code = item;
                }
            }
        }
        // Listeners are told only when the selection really changes. The index range -1, -1
        // signals a selection change rather than a change in the entries.
        if (!Helper.equals(selectedObject, code))
        {
            selectedObject = code;
            fireContentsChanged(this, -1, -1);
        } // end if
    }

    public Object getSelectedItem()
    {
        return selectedObject;
    }

    public final int getSize()
    {
        return list.size();
    }

    public final Object getElementAt(int index)
    {
        return list.get(index);
    }


    public abstract boolean loadOnStartup();

    public abstract int getDelay();

    public String prepare(String text)
    {
        return text;
    }

    public abstract List<?> load(String text) throws Exception;

    final void calculate(final JSuggestedComboBox cb, final String oldText) throws Exception
    {
        // load runs on the calling thread. If it throws, the exception goes to the caller and the
        // list stays untouched.
        final List list1 = load(oldText);
        // The calling thread is captured so the event-thread step can check whether it is still
        // the combo box's current worker.
        final Thread caller = Thread.currentThread();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Results from a worker that is no longer the current one are dropped.
                if (!cb.isCurrentWorker(caller))
                {
                    return;
                }
                final int sizeOld = list.size();
                list.clear();
                // Removal is fired before new items are added, so listeners never see old and new
                // entries mixed.
                if (sizeOld > 0)
                {
                    fireIntervalRemoved(this, 0, sizeOld - 1);
                }
                Code selected = null;
                Iterator it = list1.iterator();
                Object next;
                Code code;
                while (it.hasNext())
                {
                    next = it.next();
                    if (next == null)
                    {
                        continue;
                    } // end if
                    // Null entries are skipped. Entries that are not Code are wrapped, with their
                    // text used for both constructor arguments.
                    if (next instanceof Code)
                    {
                        code = (Code) next;
                    } else
                    {
                        { // add exact code
                            code = new Code(next.toString(), next.toString());
                        }
                    } // end if
                    if (code != null)
                    {
                        // If several entries equal the typed text ignoring case, the last one
                        // becomes the selection.
                        if (StringHelper.equalsIgnoreCase(oldText, code.name))
                        {
                            selected = code;
                        }
                        list.add(code);
                    } // end if
                } // end while
                // The typed text goes first when no loaded item equals it ignoring case. Otherwise
                // the matching entry becomes the selection.
                Collections.sort(list, Helper.COMPARATOR_CODE_TEXT);
                if (selected == null)
                {
                    // The typed text is added after sorting, so it stays at index 0 and is
                    // selected.
                    code = new Code(oldText, oldText);
                    list.add(0, code);
                } // end if selected == null
                final int size = list.size();
                if (size > 0)
                {
                    selectedObject = (selected != null) ? selected : (Code) list.get(0);
                    fireIntervalAdded(this, 0, size - 1);
                } else
                {
                    selectedObject = null;
                } // end if size > 0
                // The popup shows between 1 and 15 rows.
                cb.setMaximumRowCount(Math.min(15, Math.max(1, size)));
                if (cb.isShowing())
                {
                    cb.setPopupVisible(true);
                } // end if
                // The editor shows the selection, and an empty range is selected at the end of its
                // text.
                cb.getEditor().setItem(selectedObject);
                if (selectedObject != null)
                {
                    int l = selectedObject.toString().length();
                    cb.editor.select(l, l);
                } // end if
            } // end run
        }); // end InvokeLater(new Runnable ()
    } // end method
} // end class
