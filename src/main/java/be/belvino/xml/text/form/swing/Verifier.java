/*
 * Validates the value of one form component against the rules of a template field: a required flag
 * and, for text, a regular expression. load and save move these rules to and from a verifier
 * element. setRegex keeps regex and pattern in step, so both are null or both are set. Swing calls
 * verify when focus leaves the component; text components are checked against the expression and
 * coloured, and other components are only checked when the field is required. shouldYieldFocus
 * lets focus leave whatever the result.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.Geo;
import be.belvino.ui.player.MM;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;
import be.belvino.xml.text.HtmlEditor;

import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

/**
 * Validation rules of a form component, read from and written to
 * <code>&lt;verifier required="true"&gt;regex&lt;/verifier&gt;</code>. The regex applies to
 * text components only; required applies to every kind of component that holds a value.
 */
public final class Verifier extends InputVerifier {
    private boolean required;
    private String regex;
    private Pattern pattern;

    /**
     * Copies the rules of rulesFrom when it is a Verifier, and installs itself on target when
     * target is not null.
     */
    public Verifier(JComponent target, InputVerifier rulesFrom) {
        // A Verifier source shares its compiled Pattern, which is immutable; any other
        // InputVerifier passes no rules, so the new one starts with no rules.
        if (rulesFrom instanceof Verifier) {
            Verifier v = (Verifier) rulesFrom;
            required = v.required;
            regex = v.regex;
            pattern = v.pattern;
        }
        if (target != null)
            target.setInputVerifier(this);
    }

    void load(Element e) {
        // Only the exact value "true" makes the field required; a missing or different attribute
        // gives false.
        required = "true".equals(e.getAttributeValue("required"));
        // Trimmed text is passed on, so an element with no text or only blanks clears the
        // expression.
        setRegex(e.getTextTrim());
    }

    Element save() {
        Element e = new Element("verifier");
        if (required)
            e.setAttribute("required", "true");
        // A null regex writes no text, so load on the saved element gives back the same rules.
        if (regex != null)
            e.setText(regex);
        return e;
    }

    /**
     * True when save would write a verifier element with neither attribute nor text.
     */
    boolean isEmpty() {
        return !required && regex == null;
    }

    boolean getRequired() {
        return required;
    }

    void setRequired(boolean required) {
        this.required = required;
    }

    String getRegex() {
        return regex;
    }

    /**
     * An empty or invalid expression removes the rule.
     */
    void setRegex(String regex) {
        // Both are cleared first, so an invalid expression leaves no rule rather than the previous
        // one.
        this.regex = null;
        this.pattern = null;
        if (regex == null || regex.trim().length() == 0)
            return;
        try {
            // DOTALL lets "." match line breaks in multi-line text; verify uses matches(), so the
            // whole text must match.
            pattern = Pattern.compile(regex.trim(), Pattern.DOTALL);
            // Stored only after compiling succeeds, which keeps regex non-null exactly when
            // pattern is.
            this.regex = regex.trim();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text components are also coloured, as the other text verifiers do.
     */
    public boolean verify(JComponent c) {
        if (c instanceof JTextComponent) {
            String text = ((JTextComponent) c).getText();
            // Trimming first makes text of only spaces count as empty.
            text = text == null ? "" : text.trim();
            boolean ok;
            // A date field with text is judged by its own date parsing alone; neither the
            // expression nor the required flag applies.
            if (c instanceof JDateField && text.length() > 0)
                ok = ((JDateField) c).getDate() != null;
            else if (text.length() == 0)
                ok = !required;
            else
                ok = pattern == null || pattern.matcher(text).matches();
            // The colour is written only when the result differs from the current state. For
            // example, ok true on a COLOR_KO background sets COLOR_OK, while ok true on any other
            // background leaves it unchanged.
            if (ok != (c.getBackground() != TextComponentInputVerifier.COLOR_KO))
                c.setBackground(ok ? TextComponentInputVerifier.COLOR_OK : TextComponentInputVerifier.COLOR_KO);
            return ok;
        }
        // Components other than text ones are only checked for a value when the field is required.
        if (!required)
            return true;
        if (c instanceof JList)
            return ((JList) c).getSelectedIndex() >= 0;
        if (c instanceof JComboBox) {
            Object o = ((JComboBox) c).getSelectedItem();
            return o != null && o.toString().trim().length() > 0;
        }
        if (c instanceof JTree)
            return ((JTree) c).getModel() instanceof SpecialTreeModel ? hasSelection((SpecialTreeModel) ((JTree) c).getModel()) : ((JTree) c).getSelectionCount() > 0;
        if (c instanceof AbstractLink)
            return ((AbstractLink) c).isFilled();
        if (c instanceof MM)
            return ((MM) c).id != null;
        if (c instanceof HtmlEditor)
            return ((HtmlEditor) c).getLength() > 1;
        if (c instanceof JCheckBox)
            return ((JCheckBox) c).isSelected();
        // A point counts as filled when either coordinate is more than 1E-6 from zero. For
        // example, (0.0000005, 0) is treated as empty.
        if (c instanceof Geo)
            return Math.abs(((Geo) c).getLatitudeAsDouble()) > 1E-6 || Math.abs(((Geo) c).getLongitudeAsDouble()) > 1E-6;
        if (c instanceof JLabel)
            return ((JLabel) c).getIcon() != null || ((JLabel) c).getText() != null && ((JLabel) c).getText().length() > 0;
        return true;
    }

    /**
     * The model writes its content into a scratch element; any text or any child element counts as
     * a selection.
     */
    private static boolean hasSelection(SpecialTreeModel model) {
        Element e = new Element("e");
        model.getContent(e);
        return e.getTextTrim().length() > 0 || !e.getChildren().isEmpty();
    }

    /**
     * Invalid content is shown, never enforced by keeping the focus.
     */
    public boolean shouldYieldFocus(JComponent c) {
        // verify runs only to update the colour; focus moves on even when the value is invalid.
        verify(c);
        return true;
    }
}
