/*
 * Combo box model that fills a list from a four-digit postal code found in the form XML and
 * filters it as the user types. reload reads the "cp" element and, when the code is new, loads the
 * items from the URL a subclass supplies. Edits in the combo's text field call changed, which
 * schedules run on the event thread: it refilters by accent-free substring, falls back to edit
 * distance, shows the full list when nothing matches, and colours the combo by whether the text
 * matched an entry exactly.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.util.Helper;
import be.belvino.util.Soundex;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.verifier.RequiredInputVerifier;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Caret;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class CodePostalModel extends AbstractListModel implements LoaderModel, ComboBoxModel, DocumentListener, Runnable {
	/**
	 * cp is the last code loaded, and selected is the current text of the combo.
	 */
	private String cp, selected;
	/**
	 * All entries for cp, while filtered holds the ones currently shown.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	private ArrayList<String> filtered = new ArrayList<String>();
	private JComboBox combobox;
	private JTextField editor;
	
	public final Object getSelectedItem() {
		return selected;
	}
	public final void setSelectedItem(Object ob) {
		if (ob != null && !(ob instanceof String))
			ob = ob.toString();
		// Fires only on a real change; the -1 indexes mark a selection change rather than a change
		// to the list.
		if (!Helper.equals(ob, selected)) {
			selected = (String)ob;
			fireContentsChanged(this, -1, -1);
		}
	}
	
	public final boolean reload(Params params, Document doc, Element el, JComponent c) {
		// The first call binds the model; c must be a JComboBox whose editor is a JTextField.
		if (combobox == null) {
			combobox = (JComboBox)c;
			
			editor = (JTextField)combobox.getEditor().getEditorComponent();
			editor.getDocument().addDocumentListener(this);
		}

		// The code is searched in the element's parent first, then in the document root.
		String cp = null;
		if (el != null && el.getParentElement() != null)
			cp = el.getParentElement().getChildTextTrim("cp");
		if (cp == null)
			cp = doc.getRootElement().getChildTextTrim("cp");
		
		int codePostal = StringHelper.parseInt(cp, -1);
		// Refuses codes outside 1000-9999 and the code already loaded, e.g. "999" or "abc" (parsed
		// as -1) return false.
		if (cp == null || codePostal < 1000 || codePostal > 9999 || cp.equals(this.cp))
			return false;
		this.cp = cp;
		data.clear();
		try {
			URL url = getURL(params, this.cp);
			if (url != null) {
				List<Element> list = new SAXBuilder().build(url).getRootElement().getChildren("item");
				for(Iterator<Element> it = list.iterator(); it.hasNext(); ) {
					String s = it.next().getText();
					if (shouldTruncate()) {
                        // With truncation, "Name (x)" becomes "Name"; a '(' at index 0 leaves the
                        // text whole.
                        int i = s.indexOf('(');
                        if (i > 0)
                            s = s.substring(0, i);
                    }
                    data.add(s.trim());
                }
			}
		}
		catch(Exception e) {
            e.printStackTrace();
            // The code is not kept as loaded, so a later reload tries it again.
            this.cp = null;
		}
		finally {
			// Runs even on failure, so the shown list always matches data, empty or partly loaded.
			filtered.clear();
			filtered.addAll(data);
			SwingUtilities.invokeLater(this);
		}
		return true;
	}
		
	protected abstract URL getURL(Params params, String cp) throws Exception;
	protected abstract boolean shouldTruncate();

	/**
	 * Returns the longest of the selected text and the shown entries, or null if there are none.
	 */
	public final String getPrototype() {
		String s = (String)getSelectedItem();
		for(int i = 0, l = getSize(); i < l; i++) {
			String s_ = (String)getElementAt(i);
			if (s == null || s.length() < s_.length())
				s = s_;
		}
		return s;
	}

	public final int getSize() {
		return filtered.size();
	}
	
	public final Object getElementAt(int index)
	{
		return filtered.get(index);
	}

	private void changed() {
		// Deferred so the filtering runs after the current document event has finished.
		SwingUtilities.invokeLater(this);
		if (combobox.isPopupVisible()) {
			// Hiding and showing again, after the filtering, resizes the popup to the new list.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					combobox.hidePopup();
					combobox.showPopup();
				}
			});
		}
	}
	
	public final void insertUpdate(DocumentEvent ev)
	{
		changed();
	}
	
	public final void removeUpdate(DocumentEvent ev)
	{
		changed();
	}
	
	public final void changedUpdate(DocumentEvent ev)
	{
		changed();
	}
	
	/**
	 * Rebuilds filtered from the editor text, fires the events for the change in size and
	 * contents, and sets the background colour.
	 */
	public void run() {
		int oldSize = filtered.size();
		// Becomes true only when the text, lowercased and without accents, equals an entry
		// exactly.
		boolean ok = false;

		final String text = editor.getText();
		final String search = StringHelper.toLowerCaseNoAccent(text.trim()); 

		filtered.clear();

		if (search.length() > 0)
		{
			final int s = data.size();
			String s1;
			for(int i = 0; i < s; i++)
			{
				final String data = this.data.get(i);
				s1 = StringHelper.toLowerCaseNoAccent(data);
				if (s1.equals(search))
					ok = true;
				if (s1.indexOf(search) >= 0)
					filtered.add(data);
			}

			if (filtered.isEmpty() && search.length() >= 4)
			{
				final String search2 = StringHelper.simplify(search);
				for(int i = 0, l = data.size(); i < l; i++)
				{
					final String data = this.data.get(i);
					final String db = StringHelper.simplify(data);
					// Allows at least 4 edits, or a quarter of the longer length: lengths 10 and
					// 24 allow max(4, 6) = 6.
					final int cl = Math.max(4, Math.max(search2.length(), db.length()) / 4);
					if (Soundex.levenshtein(db, search2) <= cl)
						filtered.add(data);
				}
				
			}

			if (filtered.isEmpty())
			{
				filtered.addAll(data);
			}
		}
		else
		{
			filtered.addAll(data);
		}

		int newSize = filtered.size();
		int minSize = Math.min(oldSize, newSize);

		Caret caret = editor.getCaret();
		int dot = caret.getDot();
		int mark = caret.getMark();

		// Going from 10 to 3 entries fires a removal of 7 to 9, then a change of 0 to 2.
		if (oldSize > newSize)
			fireIntervalRemoved(this, newSize, oldSize - 1);
		else if (oldSize < newSize)
			fireIntervalAdded(this, oldSize, newSize - 1);
		if (minSize > 0)
			fireContentsChanged(this, 0, minSize - 1);

		setSelectedItem(text);

		// Setting the dot to the old mark and moving it back to the old dot restores the selection
		// and its direction.
		caret.setDot(mark);
		caret.moveDot(dot);

		// An exact match is still subject to the combo's own verifier, if it has one.
		if (ok && combobox.getInputVerifier() != null)
			ok = combobox.getInputVerifier().verify(combobox);
		Color oldColor = combobox.getBackground();
		Color newColor = ok ? RequiredInputVerifier.COLOR_OK : RequiredInputVerifier.COLOR_KO;
		if (!Helper.equals(oldColor, newColor))
			combobox.setBackground(newColor);
	}
}
