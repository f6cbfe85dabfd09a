package be.belvino.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Auto-complete functionality for a <code>JComboBox</code>.
 */
public class AutoCompletion extends PlainDocument
{
  private final JComboBox comboBox;
  private final JTextComponent editor;
  private final ComboBoxModel model;
  private boolean hitBackspace;
  private boolean hitBackspaceOnSelection;
  private final boolean wasEditable;

  /**
   * Enables the auto-completion.
   *
   * @param comboBox the comboBox for which auto-completion should be enabled.
   */
  private AutoCompletion(final JComboBox comboBox)
  {
    this.comboBox = comboBox;
    // The editable flag from before enabling is kept. When it was false, only text that matches an
    // item is accepted, although the combo box itself is made editable.
    wasEditable = comboBox.isEditable();
    comboBox.setEditable(true);
    comboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Pressing Enter in the editor sends "comboBoxEdited"; the whole text then becomes
        // highlighted.
        if (e.getActionCommand().equals("comboBoxEdited"))
        {
          highlightCompletedText(0);
        }
      }
    });
    model = comboBox.getModel();
    editor = (JTextComponent)comboBox.getEditor().getEditorComponent();
    editor.setDocument(this);
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // We need to know if keys pressed were "back space", so we can decide if we should perform auto-completion or not. If last key was "back space", then do NOT auto-complete,
        // otherwise DO auto-complete.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        {
          hitBackspace = true;
          // Remembers whether the backspace deleted a selection, since remove then moves the
          // highlight start one further back.
          hitBackspaceOnSelection = editor.getSelectionStart() != editor.getSelectionEnd();
        }
        else
        {
          hitBackspace = false;
        }
      }
    });
    editor.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        // Hide popup on focus loss
        highlightCompletedText(0);
        if (comboBox.isShowing())
        {
          comboBox.setPopupVisible(false);
        }
      }
    });
    Object item = comboBox.getSelectedItem();
    if (item != null)
    {
      editor.setText(item.toString());
    }
  }

  /**
   * Enables the auto-completion.
   * @param comboBox  the comboBox for which auto-completion should be enabled.
   * @return <code>true</code> if the editable property was initially set, <code>false</code> otherwise
   */
  public static boolean enable(JComboBox comboBox)
  {
    return new AutoCompletion(comboBox).wasEditable;
  }

  public void remove(int offs, int len) throws BadLocationException
  {
    if (len == 0)
    {
      return;
    }

    if (offs < 0 || offs > getLength() || len < 0 || offs + len > getLength())
    {
      throw new BadLocationException("Invalid parameters.", offs);
    }

    // Backspace never deletes text here; it only moves the start of the highlighted completion.
    // For example, with "Apple" and "ple" selected, remove(2, 3) makes offs 1, so "pple" becomes
    // highlighted.
    if (hitBackspace)
    {
      // user hit BACKSPACE (i.e. BACKSPACE was last action)
      if (offs > 0)
      {
        if (hitBackspaceOnSelection)
        {
          offs--;
        }
      }
      else
      {
        // nothing left to move back over, just beep
        UIManager.getLookAndFeel().provideErrorFeedback(comboBox);
      }
      highlightCompletedText(offs);
      // Open popup with full list
      if (comboBox.isShowing())
      {
        comboBox.setPopupVisible(true);
      }
    }
    else if (wasEditable || offs + len >= getLength()) // non BACKSPACE pressed, so proceed normally
    {
      super.remove(offs, len);
    }
  }

  /**
   * Insert the String str to the document at location offset. Change the text as the user types, and highlight the portion of the text which has been auto-completed. The portion which has been
   * auto-completed is the higlighted from the caret position to the end of text in pattern.
   */
  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
  {
    // return immediately when inserting a null string or empty string
    if (str == null || str.length() == 0)
    {
      return;
    }
    if (offset < 0 || offset > getLength())
    {
      throw new BadLocationException("Invalid offset - must be >= 0 and <= " + getLength(), offset);
    }

    String currentText = getText(0, getLength());

    // Insert the string into the document
    String beforeOffset = currentText.substring(0, offset);
    String afterOffset = currentText.substring(offset, currentText.length());
    String proposedText = beforeOffset + str + afterOffset;

    // The lookup uses the full text as it would be after the insert, not just the inserted
    // characters.
    Object selected = lookupItem(proposedText);

    if (selected != null)
    {
      comboBox.setSelectedItem(selected);
    }
    else if (!wasEditable)
    {
      // keep old item selected if there is no match
      selected = comboBox.getSelectedItem();
      // imitate no insert (later on offset will be incremented by str.length(): selection won't move forward)
      offset = offset - str.length();
      // provide feedback to the user that his input has been received but can not be accepted
      UIManager.getLookAndFeel().provideErrorFeedback(comboBox);
    }

    // Update the text field
    String newText;
    if (selected == null)
    {
      if (wasEditable)
      {
        newText = proposedText;
      }
      else
      {
        // A non-editable combo box with no match and no selected item ends up with empty text.
        newText = "";
      }
    }
    else
    {
      newText = selected.toString();
    }

    // setText goes through the superclass methods, so it bypasses the overridden remove and
    // insertString.
    setText(newText);
    // Select the portion of text that was auto-completed. The selected text goes from the caret position to the end of the text.
    if (selected == null && wasEditable)
    {
      if (comboBox.isShowing())
      {
        comboBox.setPopupVisible(false);
      }
    }
    else
    {
      // When the inserted text starts at 0 and equals the whole item text, all of it is selected;
      // otherwise only the completed tail is selected.
      if (newText.equals(str) && offset == 0)
      {
        highlightCompletedText(0);
      }
      else
      {
        highlightCompletedText(offset + str.length());
        // Set JComboBox popup visible to show all the possibilities. This must be done after modifying the document (e.g. done at the end of this method) else the list will automatically select a
        // best match which will be the first element of the list.
        if (comboBox.isShowing())
        {
          comboBox.setPopupVisible(true);
        }
      }
    }
  }

  private Object lookupItem(String pattern)
  {
    // The currently selected item wins over earlier items with the same prefix, so typing does not
    // jump to another item.
    Object selectedItem = model.getSelectedItem();
    // prefer the currently selected item when it matches
    if (selectedItem != null && startsWithIgnoreCase(selectedItem.toString(), pattern))
    {
      return selectedItem;
    }
    else
    {
      // iterate over all items
      for (int i = 0, n = model.getSize(); i < n; i++)
      {
        Object currentItem = model.getElementAt(i);
        // current item starts with the pattern?
        if (startsWithIgnoreCase(currentItem.toString(), pattern))
        {
          return currentItem;
        }
      }
    }
    // no item starts with the pattern => return null
    return null;
  }

  private boolean startsWithIgnoreCase(String str1, String str2)
  {
    // The comparison upper-cases both strings in the default locale.
    return str1.toUpperCase().startsWith(str2.toUpperCase());
  }

  private void setText(String text) throws BadLocationException
  {
    super.remove(0, getLength());
    super.insertString(0, text, null);
  }

  // Use this method when selecting items to auto-complete
  private void highlightCompletedText(int start)
  {
    // The caret is placed at the end, then moved back, so the selection runs from start to the
    // end. The next typed character replaces the completed part.
    editor.setCaretPosition(getLength());

    // moveCaretPosition is used instead of setCaretPosition because the latter deselects the selected text.
    editor.moveCaretPosition(start);
  }
}
