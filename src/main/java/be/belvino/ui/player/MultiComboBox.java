/*
 * Shows a row of linked combo boxes, each optionally filled from an XML item list fetched from its
 * own URL, and saves their selections as child elements of an XML node. A combo's URL may name
 * earlier combos, and their selected ids are substituted in through ComboVariableSet. Selecting in
 * one combo therefore makes ComboListener refetch and reselect every later combo. Without params,
 * a URL or any fetched items, a combo stays editable over an EmptyModel that remembers typed
 * values. Names, URLs, authentication flags and labels travel as semicolon-separated strings, and
 * changes to the count or labels rebuild the grid.
 */
package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.parser.NoFunctionVariableSet;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.net.URLHelper;
import be.belvino.util.swing.verifier.RequiredInputVerifier;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MultiComboBox extends JPanel implements XMLContent, ComponentWithParams {
	/**
	 * Each combo also carries its URL and authentication flag as client properties "model.URL" and
	 * "model.Authenticate", read back in getModel.
	 */
	private JComboBox						combos[];
	private boolean							required;
	/**
	 * labelsOver and labelsUnder have one entry per combo, while labelsBetween has one more, so a
	 * label can sit left of each combo and right of the last.
	 */
	private String labelsOver[],labelsBetween[],labelsUnder[];
	/**
	 * Stays null until setParams; while null, getModel yields no model and every combo is
	 * editable.
	 */
	private Params params;
	private final SAXBuilder builder = new SAXBuilder();
	private boolean enabled = true;
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Returns early when the state is unchanged; otherwise the new state is pushed to each combo.
	 */
	public void setEnabled(boolean enabled) {		
		if (this.enabled==enabled)
			return;
		this.enabled = enabled;
		for (int i=this.combos.length-1;i>=0;i--)
			this.combos[i].setEnabled(enabled);
	}
	
	public int getComboCount() { return combos.length; }
	
	/**
	 * Surviving combos keep their index and state; new slots stay null until updateCombos creates
	 * them. Growing from 2 to 3 keeps combos 0 and 1, creates combo 2, and gives labelsBetween 4
	 * entries.
	 */
	public void setComboCount(int nb) {
		if (nb<1)
			throw new IllegalArgumentException("nb must be at least 1");
		
		JComboBox old[] = combos;
		combos = new JComboBox[nb];
		System.arraycopy(old, 0, combos, 0, Math.min(nb, old.length));
		labelsOver = setComboCount(nb,labelsOver);
		labelsBetween = setComboCount(nb+1,labelsBetween);
		labelsUnder = setComboCount(nb,labelsUnder);
		updateCombos();
		reDisplayCombos();
	}
	
	/**
	 * Truncates or pads with nulls to nb entries; the caller must store the returned array.
	 */
	private String[] setComboCount(int nb,String strings[]) {
		String old[] = strings;
		strings = new String[nb];
		System.arraycopy(old, 0, strings, 0, Math.min(nb, old.length));
		return strings;
	}
	
	public String getComboName(int index) { return combos[index].getName(); }
	
	public void setComboName(int index,String combo) {
		if (combo==null)
			throw new NullPointerException("name may not be null");
		this.combos[index].setName(combo);
	}
	
	public String getComboNames() {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<combos.length;i++) {
			if (i>0)
				sb.append(';');
			sb.append(combos[i].getName());
		}
		return sb.toString();
	}

	/**
	 * Extra parts beyond the combo count are ignored. Each used part must yield a non-null name,
	 * and the HashSet rejects the second occurrence of a name, since names key both saved XML
	 * elements and URL variables.
	 */
	public void setComboNames(String names) {
		Set<String> found = new HashSet<String>();
		// A limit of -1 keeps trailing empty parts, so "a;;" splits into three parts and positions
		// stay aligned with combo indexes.
		String comboNames[] = names.split(";",-1);

		if (comboNames.length < combos.length)
			throw new ArrayIndexOutOfBoundsException("Must specify at least "+combos.length+" names");

		for (int i=0;i<combos.length;i++) {
			String name = StringHelper.getStringOrNull(comboNames[i]);

			if (name==null)
				throw new NullPointerException("Missing name for "+(i+1)+"th combo");
			if (!found.add(name))
				throw new IllegalArgumentException("Multiple definition of name "+name);
			combos[i].setName(name);
		}
		updateCombos();
	}
	
	public String getComboUrl(int index) { return (String) combos[index].getClientProperty("model.URL"); }

	public void setComboUrl(int index,String url) {
		combos[index].putClientProperty("model.URL", url);
	}

	/**
	 * A combo without a URL leaves an empty segment, so "x;;z" still maps positionally back
	 * through setComboUrls.
	 */
	public String getComboUrls() {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<combos.length;i++) {
			if (i>0)
				sb.append(';');
			Object url = combos[i].getClientProperty("model.URL");
			if (url!=null)
				sb.append(url);
		}
		return sb.toString();
	}

	public void setComboUrls(String urls) {
		String parts[] = urls.split(";",-1);
		// Missing trailing parts clear the URL of the remaining combos, and updateCombos then
		// refetches or falls back to editable.
		for (int i=0;i<combos.length;i++)
			if (i<parts.length)
				combos[i].putClientProperty("model.URL", StringHelper.getStringOrNull(parts[i]));
			else
				combos[i].putClientProperty("model.URL", null);
		updateCombos();
	}

	private String getLabels(String labels[]) {
		StringBuilder s = new StringBuilder();
		for (int i=0;i<labels.length;i++) {
			if (i>0)
				s.append(';');
			if (labels[i]!=null)
				s.append(labels[i]);
		}
		return s.toString();
	}
	
	/**
	 * Fills the array in place, so its length, tied to the combo count, is kept; missing parts
	 * become null, meaning no label.
	 */
	private void setLabels(String labels[],String s) {
		String parts[] = s.split(";",-1);
		for (int i=0;i<labels.length;i++)
			if (i<parts.length)
				labels[i] = StringHelper.getStringOrNull(parts[i]);
			else
				labels[i] = null;
	}

	public String getLabelOver(int index) { return labelsOver[index]; }
	
	public void setLabelOver(int index,String label) {
		if (!Helper.equals(labelsOver[index], label)) {
			labelsOver[index] = label;
			reDisplayCombos();
		}
	}
	
	public String getLabelsOver() { return getLabels(labelsOver); }
	
	public void setLabelsOver(String s) {
		setLabels(labelsOver,s);
		reDisplayCombos();
	}
	
	public String getLabelBetween(int index) { return labelsBetween[index]; }
	
	public void setLabelBetween(int index,String label) {
		if (!Helper.equals(labelsBetween[index], label)) {
			labelsBetween[index] = label;
			reDisplayCombos();
		}
	}
	
	public String getLabelsBetween() { return getLabels(labelsBetween); }
	
	public void setLabelsBetween(String s) {
		setLabels(labelsBetween,s);
		reDisplayCombos();
	}
	
	public String getLabelUnder(int index) { return labelsUnder[index]; }
	
	public void setLabelUnder(int index,String label) {
		if (!Helper.equals(labelsUnder[index], label)) {
			labelsUnder[index] = label;
			reDisplayCombos();
		}
	}
	
	public String getLabelsUnder() { return getLabels(labelsUnder); }
	
	public void setLabelsUnder(String s) {
		setLabels(labelsUnder,s);
		reDisplayCombos();
	}

	public boolean getAuthenticate(int index) {
		Boolean b = (Boolean) combos[index].getClientProperty("model.Authenticate");
		return b!=null && b;
	}
	
	public void setAuthenticate(int index,boolean auth) {
		combos[index].putClientProperty("model.Authenticate", auth);
	}
	
	/**
	 * Produces one flag per combo, such as "true;false", with unset flags written as false.
	 */
	public String getAuthenticate() {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<combos.length;i++) {
			if (i>0)
				sb.append(';');
			Boolean b = (Boolean) combos[i].getClientProperty("model.Authenticate");
			sb.append(b!=null?b:false);
		}
		return sb.toString();
	}

	/**
	 * The string must hold at least one part per combo, or parts[i] throws. Boolean.valueOf treats
	 * anything but "true" (ignoring case) as false.
	 */
	public void setAuthenticate(String authenticate) {
		String parts[] = authenticate.split(";",-1);
		for (int i=0;i<combos.length;i++)
			combos[i].putClientProperty("model.Authenticate", Boolean.valueOf(parts[i]));
		updateCombos();
	}
	
	public boolean isRequired() { return required; }

	public void setRequired(boolean required) {
		this.required = required;
		// With no verifier installed, nothing colours the panel for empty selections.
		this.setInputVerifier(this.required?new Verifier():null);
	}

	/**
	 * Every component is removed and re-added. GridBagLayout copies constraints on add, so cLabel
	 * can be reused with a new gridx. Row 0 holds over-labels, row 1 the combos, row 2
	 * under-labels. With 2 combos, columns run: between-label 0, combo 1, between-label 2, combo
	 * 3, final between-label 4.
	 */
	private void reDisplayCombos() {
		for (int i=getComponentCount()-1;i>=0;i--)
			remove(i);
		GridBagConstraints cLabel = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets
		(2, 2, 2, 2), 2, 2);
		for (int i=0;i<labelsOver.length;i++)
			if (labelsOver[i]!=null) {
				cLabel.gridx = 2*i+1;
				add(new JLabel(labelsOver[i]),cLabel);
			}
		cLabel.gridy++;
		// Only combos get weightx 1 and horizontal fill, so extra width goes to them and labels
		// keep their preferred size.
		GridBagConstraints cCombo = new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets
		(2, 1, 2, 1), 2, 2);
		for (int i=0;i<combos.length;i++) {
			if (labelsBetween[i] != null) {
				cLabel.gridx = 2*i;
				add(new JLabel(labelsBetween[i]),cLabel);
			}
			cCombo.gridx = 2*i+1;
			add(combos[i],cCombo);
		}

		if (labelsBetween[labelsBetween.length-1] != null) {
			// With n combos labelsBetween has n+1 entries, so this is column 2n, right of the last
			// combo at 2n-1.
			cLabel.gridx = 2*labelsBetween.length-2;
			add(new JLabel(labelsBetween[labelsBetween.length-1]),cLabel);
		}

		cLabel.gridy++;
		for (int i=0;i<labelsUnder.length;i++)
			if (labelsUnder[i]!=null) {
				cLabel.gridx = 2*i+1;
				add(new JLabel(labelsUnder[i]),cLabel);
			}
	}
	
	public MultiComboBox() {
		super (new GridBagLayout());
		
		// remote item lists must not pull in external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		combos = new JComboBox[1];
		labelsOver = new String[combos.length];
		labelsBetween = new String[combos.length+1];
		labelsUnder = new String[combos.length];
		// Creates the single combo before it gets its default name "c1".
		updateCombos();
		reDisplayCombos();
		
		setComboName(0, "c1");
	}
	
	private void updateCombos() {
		for (int i=0;i<combos.length;i++)
			updateCombo(i);
	}

	/**
	 * A combo is created lazily with a listener bound to its index, so a combo surviving
	 * setComboCount keeps its listener and position. A fresh model is fetched on each call. When
	 * none is available, an existing EmptyModel is kept so earlier typed values stay in its list.
	 */
	private void updateCombo(int index) {
		if (combos[index] == null) {
			combos[index] = new JComboBox();
			combos[index].addItemListener(new ComboListener(index));
		}

		ComboBoxModel model = getModel(index);

		if (model==null) {
			if (!(combos[index].getModel() instanceof EmptyModel))
				combos[index].setModel(new EmptyModel());
			combos[index].setEditable(true);
		} else {
			combos[index].setModel(model);
			combos[index].setEditable(false);
		}
	}
	
	/**
	 * Returns null when there are no params, no URL, the fetch or parse fails, or the root has no
	 * "item" children; each case makes updateCombo fall back to an editable combo.
	 */
	private ComboBoxModel getModel(int index) {
		if (params==null)
			return null;

		String url = (String) combos[index].getClientProperty("model.URL");

		if (url==null)
			return null;

		Document doc;

		try {
			// Placeholders in the URL are resolved against preceding combos' current selections,
			// so the list depends on choices to the left.
			String encodedURL = StringHelper.replace(url, new ComboVariableSet(index));
			Boolean authenticated = (Boolean) combos[index].getClientProperty("model.Authenticate");
			// Authentication takes two requests. The authenticated URL is hit without following
			// redirects to capture its Set-Cookie header, then the plain URL is requested with
			// that cookie. Without a cookie, the second request proceeds unauthenticated after a
			// warning.
			if (authenticated != null && authenticated) {
				HttpURLConnection ucAuth = (HttpURLConnection) params.clientXML.getURL(params.clientXML.getAuthenticatedURL(encodedURL)).openConnection();
				ucAuth.setInstanceFollowRedirects(false);
				ucAuth.connect();
				String cookie = ucAuth.getHeaderField("Set-Cookie");
				ucAuth.disconnect();

				HttpURLConnection uc = (HttpURLConnection) params.clientXML.getURL(encodedURL).openConnection();

				if (cookie == null)
					System.err.println("Warning: no cookie in reply for authentification");
				else {
					uc.setRequestProperty("Cookie", URLHelper.parseCookie(cookie));
				}

				uc.connect();

				InputStream in = uc.getInputStream();
				try {
					doc = builder.build(in);
				} finally {
					in.close();
				}
			} else {
				doc = builder.build(params.clientXML.getURL(encodedURL));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Iterator i = doc.getRootElement().getChildren("item").iterator();
		if (!i.hasNext())
			return null;
		List<Code> list = new ArrayList<Code>();
		do {
			Element e = (Element) i.next();
			// Each item becomes a Code holding the "code" attribute as id and the trimmed element
			// text as name.
			list.add(new Code(e.getAttributeValue("code"), e.getTextTrim()));
		} while (i.hasNext());

		return new DefaultComboBoxModel(list.toArray());
	}

	/**
	 * Non-editable combos match the value against a Code id or the item's text. The scan runs from
	 * the last index, so with duplicates the highest index wins. No match clears the selection
	 * with index -1. The value must not be null.
	 */
	private void setComboValue(JComboBox cb,String value) {
		if (cb.isEditable())
			cb.setSelectedItem(value);
		else {
			// must iterate over all values because it may have changed since last use
			for (int i=cb.getItemCount()-1;i>=0;i--) {
				Object o = cb.getItemAt(i);
				if ((o instanceof Code && value.equals(((Code)o).id)) ||
					(o != null && value.equals(o.toString()))) {
					cb.setSelectedIndex(i);
					return;
				}
			}
			cb.setSelectedIndex(-1);
		}
	}

	/**
	 * Combos are set left to right because setting one fires ComboListener, which reloads later
	 * combos' lists from that value. A combo with no matching child element keeps its selection.
	 */
	public void loadXML(Element node) {
		for (int i=0;i<combos.length;i++) {
			String s = node.getChildText(combos[i].getName());
			if (s!=null)
				setComboValue(combos[i],s);
		}
	}
	
	/**
	 * Existing content is cleared first, so the node holds exactly one child per combo. A Code
	 * writes its id as text and its name as the "text" attribute, which lets loadXML match on id.
	 * A null selection leaves an empty element.
	 */
	public void saveXML(Element node) {
		node.getContent().clear();
		for (int i=0;i<combos.length;i++) {
			Element n;
			node.addContent(n=new Element(combos[i].getName()));
			Object o = combos[i].getSelectedItem();
			if (o instanceof Code) {
				n.setAttribute("text",((Code)o).name);
				n.setText(((Code)o).id);
			} else if (o!=null)
				n.setText(o.toString());
		}
	}

	/**
	 * The full flag has no effect; output is the same as saveXML(node).
	 */
	public void saveXML(Element node,boolean full) {
		saveXML(node);
	}
	
	public void setParams(Params params) {
		this.params = params;
		// Setting params enables URL fetching, so every combo's model is rebuilt.
		updateCombos();
	}
	
	private class ComboListener implements ItemListener {
		private final int combo;

		ComboListener(int combo) {
			this.combo = combo;
		}

		/**
		 * Only SELECTED events act, so the paired DESELECTED event of a change does not refresh
		 * twice. Each later combo's selection is captured as an id or text before its model is
		 * replaced, then restored if that value still exists in the new list.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange()==ItemEvent.SELECTED)
				for (int i=this.combo+1;i<combos.length;i++) {
					Object o = combos[i].getSelectedItem();
					String sel;
					if (o instanceof Code)
						sel = ((Code)o).id;
					else if (o!=null)
						sel = o.toString();
					else
						sel = null;
					updateCombo(i);
					if (sel != null)
						setComboValue(combos[i],sel);
				}
		}
	}
	
	private class Verifier extends InputVerifier {		
        /**
         * Focus is always released; verify runs only to colour the panel.
         */
        public boolean shouldYieldFocus(JComponent input) {
       		verify(input);
       		return true;
        }
		
		/**
		 * Fails on the first combo with a null selection, counting string selections that
		 * StringHelper.getStringOrNull turns into null. The background is changed only when it
		 * differs, which avoids redundant updates.
		 */
		public boolean verify(JComponent input) {
			for (int i=0;i<combos.length;i++) {
				Object o = combos[i].getSelectedItem();
				if (o instanceof String)
					o = StringHelper.getStringOrNull((String)o);
				if (o==null) {
					Color cc = input.getBackground();
					if (!Helper.equals(cc, RequiredInputVerifier.COLOR_KO)) {
						input.setBackground(RequiredInputVerifier.COLOR_KO);
					}
					return false;
				}
			}
			Color cc = input.getBackground();
			if (!Helper.equals(cc, RequiredInputVerifier.COLOR_OK)) {
				input.setBackground(RequiredInputVerifier.COLOR_OK);
			}
			return true;
		}

	}
	
	private class ComboVariableSet extends NoFunctionVariableSet {

		private final int combo;
		
		ComboVariableSet(int combo) {
			this.combo = combo;
		}
		
		/**
		 * Only combos before this one are searched, so a URL cannot refer to its own combo or
		 * later ones. A Code yields its id; any other selection, possibly null, is returned as is.
		 */
		public Object get(String name) throws NoSuchFieldException {
			for (int i=0;i<this.combo;i++)
				if (name.equals(combos[i].getName())) {
					Object o = combos[i].getSelectedItem();
					if (o instanceof Code)
						return ((Code) o).id;
					return o;
				}
			
			throw new NoSuchFieldException("no preceding combo named "+name);
		}
		
	}
	
	/**
	 * Backs editable combos by collecting each non-null value set as the selection into a sorted
	 * set ordered by StringHelper.compareIgnoreAll. Values that compare equal are stored once.
	 */
	private static final class EmptyModel extends AbstractListModel implements ComboBoxModel {
		private Set<Object> values = new TreeSet<Object>(new Comparator<Object>() {
			public int compare(Object o1,Object o2) {
				return StringHelper.compareIgnoreAll(o1.toString(),o2.toString());
			}
		});
		
        /**
         * Snapshot of the set, rebuilt only when a new value is added, so getElementAt is a plain
         * array lookup.
         */
        private Object elements[] = new Object[0];
        private Object value;
        
		EmptyModel() { }
		
		public Object getElementAt(int index) { return elements[index]; }
		
		public int getSize() { return elements.length; }
		
		public Object getSelectedItem() { return value; }
		
		/**
		 * The selection is always stored. Listeners are notified only when the value is new to the
		 * set, and then across the whole rebuilt range.
		 */
		public void setSelectedItem(Object o) {
			value = o;
			if (value != null)
				if (values.add(value)) {
					elements = values.toArray();
					fireContentsChanged(this, 0, elements.length-1);
				}
		}

	}
}
