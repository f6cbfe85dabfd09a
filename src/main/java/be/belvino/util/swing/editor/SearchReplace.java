/*
 * Non-modal find and replace dialog for a JTextPane, working on either plain text or a regular
 * expression, optionally case-sensitive. The buttons call find, replace and findNonEmpty, which
 * move the pane's caret and selection; the current selection is both where the next search starts
 * and what replace acts on. The search text, replacement and both options live in static fields
 * that dispose writes back, so the next dialog opens with the last values. Compiled patterns are
 * kept in a static cache shared by all dialogs.
 */
package be.belvino.util.swing.editor;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.data.StringPair;
import be.belvino.util.swing.verifier.IsRegexInputVerifier;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class SearchReplace extends JDialog implements ActionListener, ItemListener
{
	/**
	 * Pattern cache keyed by case flag plus expression, guarded by synchronizing on the cache
	 * itself.
	 */
	private static final CacheObjectObject CACHE = new CacheObjectObject(16);

	/**
	 * Last values, shared across instances; written only in dispose and read when the next dialog
	 * is built.
	 */
	private static String text1 = "";
	private static String text2 = "";
	private static boolean caseSensitive;
	private static boolean regex;
	private JTextPane pane;
	private JCheckBox cbCase;
	private JCheckBox cbRegex;
	private JTextField tfText1;
	private JTextField tfText2;
	private JButton bFind;
	private JButton bReplace;
	private JButton bReplaceAll;
	private JButton bClose;

	public SearchReplace(Dialog parent, JTextPane pane)
	{
		// Passing false makes the dialog non-modal, so the constructor returns while the dialog
		// stays open beside the pane.
		super(parent, false);
		init(parent, pane);
	}

	public SearchReplace(Frame parent, JTextPane pane)
	{
		super(parent, false);
		init(parent, pane);
	}

	private void init(Window parent, JTextPane pane)
	{
		this.pane = pane;
		getContentPane().setLayout(new BorderLayout());
		JPanel pl = new JPanel(new GridLayout(0, 1));
		JPanel pc = new JPanel(new GridLayout(0, 1));
		JPanel pn = new JPanel(new FlowLayout());
		JPanel ps = new JPanel(new BorderLayout());
		JPanel pbuts = new JPanel(new FlowLayout());

		getContentPane().add(pn, BorderLayout.NORTH);
		getContentPane().add(ps, BorderLayout.CENTER);
		getContentPane().add(pbuts, BorderLayout.SOUTH);
		ps.add(pl, BorderLayout.WEST);
		ps.add(pc, BorderLayout.CENTER);

		pn.add(cbCase = new JCheckBox(I18n.AToms.tr("Sensible à la casse"), caseSensitive));
		pn.add(cbRegex = new JCheckBox("Regex", regex));
		cbRegex.addItemListener(this);

		pl.add(new JLabel(I18n.AToms.tr("Recherche :"), SwingConstants.RIGHT));
		pc.add(tfText1 = new JTextField(text1, 16));

		pbuts.add(bFind = new JButton(I18n.AToms.tr("Chercher")));
		bFind.addActionListener(this);
		// Replace field and buttons exist only for an editable, enabled pane; otherwise tfText2,
		// bReplace and bReplaceAll stay null, which dispose checks for.
		if (pane.isEditable() && pane.isEnabled())
		{
			setTitle("Search and Replace");
			pl.add(new JLabel(I18n.AToms.tr("Remplacer :"), SwingConstants.RIGHT));
			pc.add(tfText2 = new JTextField(text2, 16));
			pbuts.add(bReplace = new JButton(I18n.AToms.tr("Remplacer/Suivant")));
			bReplace.addActionListener(this);
			pbuts.add(bReplaceAll = new JButton(I18n.AToms.tr("Remplacer tout")));
			bReplaceAll.addActionListener(this);
		}
		else
		{
			setTitle(I18n.AToms.tr("Recherche"));
		}

		pbuts.add(bClose = new JButton(I18n.AToms.tr("Fermer")));
		bClose.addActionListener(this);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		getRootPane().setDefaultButton(bFind);
		tfText1.requestFocusInWindow();
		// A null event applies the initial Regex state, so a dialog that opens with Regex checked
		// gets its verifier at once.
		itemStateChanged(null);
		// Building the dialog also shows it, so open needs no further call.
		setVisible(true);
	}

	public static void open(JTextPane pane)
	{
		// Any owner that is not a Dialog is cast to Frame.
		Window owner = Utils.getFirstFrameOrDialog(pane);
		if (owner instanceof Dialog)
			new SearchReplace((Dialog)owner, pane);
		else
			new SearchReplace((Frame)owner, pane);
	}

	@Override
	public void dispose()
	{
		// Saves the options and texts into the static fields before closing, whether closed by the
		// button or the window.
		caseSensitive = cbCase.isSelected();
		regex = cbRegex.isSelected();
		text1 = tfText1.getText();
		if (tfText2 != null)
		{
			text2 = tfText2.getText();
		}
		super.dispose();
	}

	/**
	 * Returns null for an empty search field, or when an installed verifier rejects it, so an
	 * invalid expression never reaches getPattern.
	 */
	private String getText()
	{
		String toFind = tfText1.getText();
		if (toFind.length() == 0)
			return null;
		InputVerifier iv = tfText1.getInputVerifier();
		if (iv != null)
		{
			if (!iv.verify(tfText1))
				return null;
		}
		return toFind;
	}

	/**
	 * The key pairs "true" or "false" with the text, so "a+b" case-sensitive and "a+b"
	 * case-insensitive are cached as two patterns; an unchecked case box adds CASE_INSENSITIVE.
	 */
	private Pattern getPattern(String text)
	{
		StringPair key = new StringPair(Boolean.toString(cbCase.isSelected()), text);

		synchronized (CACHE)
		{
			Pattern p = (Pattern)CACHE.get(key);
			if (p == null)
			{
				p = Pattern.compile(text, cbCase.isSelected() ? 0 : Pattern.CASE_INSENSITIVE);
				CACHE.put(key, p);
			}
			return p;
		}
	}

	/**
	 * Lets find skip past a match that is already selected and lets replace act only on a
	 * selection that really matches, using the same case and regex options as the search.
	 */
	private boolean selectionMatches(String toFind)
	{
		String selection = pane.getSelectedText();
		if (selection == null || selection.length() == 0)
			return false;

		if (cbRegex.isSelected())
		{
			// only an exact match of the whole selection is accepted
			return getPattern(toFind).matcher(selection).matches();
		}
		else if (!cbCase.isSelected())
		{
			return toFind.equalsIgnoreCase(selection);
		}
		else
			return toFind.equals(selection);
	}

	/**
	 * Searches forward from the caret, or from the end of a matching selection, selects the first
	 * hit and scrolls to it; returns false without moving anything when there is no text, no
	 * search string or no hit.
	 */
	private boolean find()
	{
		int pos = pane.getCaretPosition();
		if (pos < 0)
			return false;
		String toFind = getText();
		if (toFind == null)
			return false; // empty search string
		int lg = toFind.length();
		String hay = pane.getText();
		int lgHay = hay.length();
		if (lgHay <= 0)
			return false;
		if (selectionMatches(toFind))
			pos = pane.getSelectionEnd(); // if the current selection matches the search expression, start right after it
		if (pos >= lgHay)
			return false; // can't search beyond the end of text...
		if (cbRegex.isSelected())
		{
			// The matcher runs on the text from pos, so offsets are shifted back: with pos 5 and a
			// match at 3 to 7 in the substring, the pane selects 8 to 12.
			Matcher m = getPattern(toFind).matcher(hay.substring(pos));
			if (!m.find())
				return false;
			pane.select(pos + m.start(), pos + m.end());
		}
		else
		{
			if (pos + lg > lgHay)
				return false; // no chance for a match
			// regionMatches compares the pane text in place, ignoring case when asked, so the
			// offset found is used directly to select in the pane.
			int offset = -1;
			for (int i = pos; offset < 0 && i + lg <= lgHay; i++)
			{
				if (hay.regionMatches(!cbCase.isSelected(), i, toFind, 0, lg))
					offset = i;
			}
			if (offset < 0)
				return false;
			pane.select(offset, offset + lg);
		}
		// The magic caret position may be null; when set, a 32x32 area at that point is scrolled
		// into view.
		Point pt = pane.getCaret().getMagicCaretPosition();
		if (pt != null)
			pane.scrollRectToVisible(new Rectangle(pt.x, pt.y, 32, 32));
		return true;
	}

	/**
	 * Replaces only when the selection is not empty and matches the search, so pressing Replace
	 * with no match selected does nothing and find then moves to the first match.
	 */
	private boolean replace()
	{
		String toFind;
		if (pane.getCaretPosition() < 0)
			return false;
		String selection = pane.getSelectedText();
		if (selection == null || selection.length() == 0)
			return false; // we need something to replace ...
		if ((toFind = getText()) == null)
			return false; // empty search string
		if (!selectionMatches(toFind))
			return false; // the current selection does not match the search string
		pane.replaceSelection(tfText2.getText());
		return true;
	}

	/**
	 * A caret at 0 means the failed search already covered the whole text, so the user is asked
	 * about restarting only when part of the text is left unsearched.
	 */
	boolean askRestart()
	{
		if (pane.getCaretPosition() == 0)
			return false; // we started at the beginning of the text
		if (getText() == null)
			return false; // nothing to search
		if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Redémarrer à partir du début ?"), I18n.AToms.tr("Non trouvé"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			return true;
		return false;
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		if (source == bFind)
		{
			if (!find())
			{
				if (askRestart())
				{
					pane.setCaretPosition(0);
					find();
				}
			}
		}
		else if (source == bReplace)
		{
			// The current match is replaced first, then the next one is selected, so each press
			// does one replacement and shows the next candidate.
			replace();
			if (!find())
			{
				if (askRestart())
				{
					pane.setCaretPosition(0);
					find();
				}
			}
		}
		else if (source == bReplaceAll)
		{
			int nb = 0;
			// Starts at the current selection and caret, not at the top of the text; the do-while
			// lets an already selected match be replaced before searching, and ends without asking
			// to restart.
			do
			{
				if (replace())
					nb++;
			}
			while (findNonEmpty());
			JOptionPane.showMessageDialog(this, nb+" remplacement(s)");
		}
		else if (source == bClose)
		{
			dispose();
		}
	}

	/**
	 * A regular expression can match an empty string and find would then select the same empty
	 * span forever; this advances the caret one character past each empty match and stops at the
	 * end of the document, returning true only for a selection of at least one character.
	 */
	private boolean findNonEmpty()
	{
		while (find())
		{
			if (pane.getSelectionStart() < pane.getSelectionEnd())
				return true;
			if (pane.getCaretPosition() >= pane.getDocument().getLength())
				return false;
			pane.setCaretPosition(pane.getCaretPosition() + 1);
		}
		return false;
	}

	/**
	 * With Regex checked an IsRegexInputVerifier is created for the search field; with it
	 * unchecked any installed verifier is removed and the field background reset to the OK color.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		if (evt == null || evt.getSource() == cbRegex)
		{
			if (cbRegex.isSelected())
			{
				new IsRegexInputVerifier(tfText1, true);
			}
			else if (tfText1.getInputVerifier() != null)
			{
				tfText1.setBackground(TextComponentInputVerifier.COLOR_OK);
				tfText1.setInputVerifier(null);
			}
		}
	}
}
