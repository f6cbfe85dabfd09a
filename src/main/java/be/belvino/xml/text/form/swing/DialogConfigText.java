/*
 * Adds validation rows to the shared settings dialog for a text component: a regular expression
 * applied live to the component's verifier and, only for a JTextField, a calculation expression.
 * isOk runs the input verifiers of both fields, update stores the parsed expression and its source
 * text as client properties, and updateComponent makes a calculated field read-only.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.parser.Parser;
import be.belvino.util.swing.verifier.IsRegexInputVerifier;
import be.belvino.util.swing.verifier.ParserInputVerifier;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Settings dialog for a text component. Beside the template rows it edits the regular expression
 * the text must match and, for a text field, the expression that computes its value (the field
 * is then read-only).
 */
public class DialogConfigText extends DialogConfig {
    // No initializers: the rows are built from the superclass constructor.
    private JTextField tfRegex;
    private JTextField tfCalculate;

    public DialogConfigText(Editor editor, Frame owner, JComponent component) throws Exception {
        super(editor, owner, component);
    }

    public DialogConfigText(Editor editor, Dialog owner, JComponent component) throws Exception {
        super(editor, owner, component);
    }

    protected void init(TablePanel panel) throws Exception {
        panel.add(I18n.AToms.tr("Expression régulière :"));
        // Starts from the verifier's current regex; the document listener registered below sends
        // each edit to changeComponent.
        panel.add(tfRegex = new JTextField(verifier.getRegex(), 32));
        new IsRegexInputVerifier(tfRegex, false);
        panel.add(new JLabel());
        tfRegex.getDocument().addDocumentListener(this);
        // Other text components get no calculation row, so tfCalculate stays null and update and
        // isOk check for that.
        if (component instanceof JTextField) {
            panel.add(I18n.AToms.tr("Calcul :"));
            panel.add(tfCalculate = new JTextField((String) component.getClientProperty("calculateString"), 32));
            new ParserInputVerifier(tfCalculate, false, false);
            panel.add(new JLabel());
        }
    }

    protected boolean changeComponent(Object source) {
        // Returning true marks the edit as handled; any other source returns false.
        if (tfRegex != null && source == tfRegex.getDocument()) {
            verifier.setRegex(tfRegex.getText());
            return true;
        }
        return false;
    }

    protected boolean isOk() {
        if (!tfRegex.getInputVerifier().verify(tfRegex))
            return false;
        if (tfCalculate != null && !tfCalculate.getInputVerifier().verify(tfCalculate))
            return false;
        return super.isOk();
    }

    /**
     * An empty or unparsable expression clears the calculation.
     */
    protected void update(JComponent c) {
        super.update(c);
        if (tfCalculate == null)
            return;
        // Both properties are cleared first, so a blank expression or a parse failure, which is
        // only printed, leaves no calculation; init reads calculateString back to refill the
        // field.
        c.putClientProperty("calculate", null);
        c.putClientProperty("calculateString", null);
        String s = tfCalculate.getText().trim();
        if (s.length() == 0)
            return;
        try {
            c.putClientProperty("calculate", Parser.parse(s));
            c.putClientProperty("calculateString", s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateComponent() {
        // The field stays editable only with no stored calculation and no uneditable flag, so any
        // calculation kept by update makes it read-only.
        if (component instanceof JTextField)
            ((JTextField) component).setEditable(component.getClientProperty("calculate") == null && !Boolean.TRUE.equals(component.getClientProperty(COMPONENT_UNEDITABLED)));
    }
}
