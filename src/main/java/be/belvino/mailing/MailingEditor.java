/*
 * Extends the HTML editor with mailing placeholders: three custom form items (system variable,
 * user variable and conditional content) and two custom link kinds whose href text starts with
 * MAILING_SYSVAR: or MAILING_USERVAR:. Links go to and from text through loadCustomLink and
 * getCustomLinkValue, and setCustomLinkValue turns that text into ATOMS-namespace attributes on an
 * atom. load remembers the document being edited. getCSS evaluates the template XPath against that
 * document to find a template document, whose styles become the editor CSS, cached by that
 * document's id.
 */
package be.belvino.mailing;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.xml.text.CSS;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.custom.CustomItem;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;

public class MailingEditor extends HtmlEditor {

    public MailingEditor() {
        this(null);
    }

    public MailingEditor(Toolbar toolbar) {
        super(toolbar);
    }

    public MailingEditor(Toolbar toolbar, boolean placePopupOnCaretInsteadOfLinkPoint) {
        super(toolbar, placePopupOnCaretInsteadOfLinkPoint);
    }

    public String getTemplateXpath() {
        return templateXpathStr;
    }

    /**
     * The XPath is compiled before either field is assigned, so an invalid expression throws and
     * leaves the previous string and compiled form in place. A null argument clears both, which
     * makes getCSS skip the template lookup.
     */
    public void setTemplateXpath(String xpath) throws JaxenException {
        if (xpath == null)
            this.templateXpath = null;
        else
            this.templateXpath = JDomHelper.getXPath(xpath);
        this.templateXpathStr = xpath;
    }

    @Override
    public int getStylesCaps() {
        return 1275;
    }

    @Override
    public String[] getCustomFormItems() {
        return new String[] {
                "systemVariable",
                "userVariable",
                "conditionnalContent"
        };
    }

    @Override
    protected CustomItem createCustomFormItem(Form form, String item) throws IllegalArgumentException {
        // The names tested here are the ones returned by getCustomFormItems, and any other name is
        // rejected.
        if ("systemVariable".equals(item))
            return new SystemVariableItem(this, form);
        else if ("userVariable".equals(item))
            try {
                return new UserVariableItem(this, form);
            } catch (Exception ex) {
                // A failure while building the user-variable item is first shown to the user, then
                // rethrown unchecked, because this override can throw no checked exception.
                getParams().showErrorMessage(this, ex);
                throw new RuntimeException("Unable to instanciate UserVariableItem");
            }
        else if ("conditionnalContent".equals(item))
            return new ConditionnalItem(this, form);
        else
            throw new IllegalArgumentException("Illegal name " + item);
    }

    @Override
    protected boolean isCustomFormElement(Element element) {
        // Only elements in the ATOMS namespace with one of these three names count as custom
        // items; SystemVariableItem and UserVariableItem save under the first two.
        if (ATomsNamespaceHelper.NAMESPACE.equals(element.getNamespace())) {
            String name = element.getName();
            return name.equals("mailingSystemVariable") || name.equals("mailingUserVariable") || name.equals("mailingConditionnalContent");
        }
        return false;
    }

    @Override
    protected CustomItem loadCustomFormItem(Form form, Element e) {
        // Mirrors isCustomFormElement: the element goes to the matching item's constructor, which
        // reads its attributes, and anything else yields null.
        if (ATomsNamespaceHelper.NAMESPACE.equals(e.getNamespace())) {
            String name = e.getName();
            if (name.equals("mailingSystemVariable"))
                return new SystemVariableItem(this, form, e);
            if (name.equals("mailingUserVariable"))
                try {
                    return new UserVariableItem(this, form, e);
                } catch (Exception ex) {
                    getParams().showErrorMessage(this, ex);
                    throw new RuntimeException("Unable to instanciate UserVariableItem");
                }
            else if (name.equals("mailingConditionnalContent"))
                return new ConditionnalItem(this, form, e);
            else
                return null;
        }
        else
            return null;
    }

    @Override
    protected JComponent[] getCustomLinks() {
        SystemVariableLink varlink = new SystemVariableLink();
        varlink.setName(I18n.AToms.tr("Valeur d'une variable"));
        UserVariableLink uvarlink = new UserVariableLink();
        uvarlink.setName(I18n.AToms.tr("URL avec des variables"));
        return new JComponent[] {
                varlink,
                uvarlink
        };
    }

    @Override
    protected boolean loadCustomLink(JComponent customLink, String href) {
        if (customLink instanceof SystemVariableLink && href.startsWith("MAILING_SYSVAR:"))
            try {
                // 15 is the length of MAILING_SYSVAR: (and 16, used below for user links, the
                // length of MAILING_USERVAR:). The rest is a variable name, optionally followed by
                // ';' and encoded parameters.
                String id = href.substring(15);
                int semi = id.indexOf(';');
                Map params = new HashMap();
                // The test is semi > 0 rather than >= 0, so a value starting with ';' (no name) is
                // not split; the whole remainder then goes to valueOf, fails, and the link loads
                // as missing. Example: FOO;x splits at index 3 into the name FOO and the parameter
                // text x.
                if (semi > 0) {
                    StringHelper.decodeToMap(id.substring(semi + 1), params);
                    id = id.substring(0, semi);
                }

                MailingHelper.SystemVariable var;
                try {
                    // An unknown name makes valueOf throw. The link is still accepted, with var
                    // null, which refresh shows as missing.
                    var = Enum.valueOf(MailingHelper.SystemVariable.class, id);
                } catch (RuntimeException ex) {
                    var = null;
                    ex.printStackTrace();
                }
                ((SystemVariableLink) customLink).var = var;
                ((SystemVariableLink) customLink).params = params;
                ((SystemVariableLink) customLink).refresh();
                return true;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                return false;
            }
        else if (customLink instanceof UserVariableLink && href.startsWith("MAILING_USERVAR:")) {
            ((UserVariableLink) customLink).url.setText(href.substring(16));
            return true;
        }
        else
            return false;
    }

    @Override
    protected String getCustomLinkValue(JComponent customLink) {
        if (customLink instanceof SystemVariableLink) {
            MailingHelper.SystemVariable var = ((SystemVariableLink) customLink).var;
            Map params = ((SystemVariableLink) customLink).params;
            // No ';' is written when there are no parameters, so loadCustomLink reads the value
            // back unchanged.
            // A link without a variable writes an empty name, which loads back as "missing".
            String varName = var == null ? "" : var.name();
            if (params.isEmpty())
                return "MAILING_SYSVAR:" + varName;
            else
                return "MAILING_SYSVAR:" + varName + ';' + StringHelper.encodeToString(params);
        } else if (customLink instanceof UserVariableLink) {
            return "MAILING_USERVAR:" + ((UserVariableLink) customLink).url.getText();
        } else
            return super.getCustomLinkValue(customLink);
    }

    @Override
    protected boolean setCustomLinkValue(Element atom, String linkValue) {
        if (linkValue.startsWith("MAILING_SYSVAR:")) {
            // This parses the value the same way as loadCustomLink, but the name is copied as text
            // and is not checked against the enum.
            String id = linkValue.substring(15);
            int semi = id.indexOf(';');
            Map params = new HashMap();
            if (semi > 0) {
                StringHelper.decodeToMap(id.substring(semi + 1), params);
                id = id.substring(0, semi);
            }

            // Each parameter becomes a V_-prefixed attribute in the ATOMS namespace; entries with
            // a null key, which HashMap allows, are skipped.
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) params.entrySet())) {
                if (entry.getKey() == null)
                    continue;
                atom.setAttribute("V_" + entry.getKey(), entry.getValue(), ATomsNamespaceHelper.NAMESPACE);
            }
            // The name is followed by ';href', e.g. the name FOO is stored as FOO;href.
            atom.setAttribute("mailingSystemVariable", id + ";href", ATomsNamespaceHelper.NAMESPACE);
            return true;
        } else if (linkValue.startsWith("MAILING_USERVAR:")) {
            String url = linkValue.substring(16);
            // Backslashes are doubled before semicolons are escaped, so the ';href' appended next
            // is the only unescaped ';'. In the other order, the backslash added for each ';'
            // would be doubled too. Example: a;b\c becomes a;b\\c, then a\;b\\c, and is stored as
            // a\;b\\c;href.
            url = url.replace("\\", "\\\\").replace(";", "\\;");
            atom.setAttribute("mailingUserVariableSubstitution", url + ";href", ATomsNamespaceHelper.NAMESPACE);
            return true;
        } else
            return false;
    }

    @Override
    public void load(Element content) {
        super.load(content);

        // A detached element has no document, so the previously remembered document is kept for
        // getCSS.
        Document doc = content.getDocument();
        if (doc != null)
            mainDoc = doc;
    }

    @Override
    protected synchronized CSS getCSS() {
        // cssFrom holds the id of the template document the cached css came from. Resetting it to
        // -1 when nothing is cached makes any non-negative template id trigger a reload.
        if (css == null)
            cssFrom = -1;

        if (templateXpath != null && mainDoc != null) {
            try {
                // The XPath is evaluated on every call, and its result becomes a document id, with
                // -1 as the fallback passed to parseInt. A negative id, or one equal to cssFrom,
                // keeps the cached css. Example: the first call yields 42, so the styles of
                // document 42 load and cssFrom becomes 42; later calls yielding 42 reuse them.
                int newCssFrom = StringHelper.parseInt(JDomHelper.evaluate(templateXpath, mainDoc), -1);
                if (newCssFrom >= 0 && newCssFrom != cssFrom)
                    try {
                        StringBuilder sb = new StringBuilder();
                        // Each style of the template document appends its CSS text, and the
                        // combined text is parsed once.
                        for (MailingHelper.Style style : MailingHelper.loadStyles(getParams().clientXML.getDocument(newCssFrom).getRootElement())) {
                            style.appendCSS(sb);
                        }
                        css = new CSS(new StringReader(sb.toString()));
                        cssFrom = newCssFrom;
                    } catch (Exception ex) {
                        // On failure the base CSS is used, but cssFrom still takes the new id, so
                        // the error is shown once and not again until the id changes.
                        css = super.getCSS();
                        cssFrom = newCssFrom;
                        getParams().showErrorMessage(this, ex);
                    }
            } catch (Exception e) {
                // A failing XPath evaluation drops the cache, which the next step replaces with an
                // empty stylesheet.
                css = null;
                e.printStackTrace();
            }

            // With a template XPath and a document set, a missing stylesheet becomes an empty one
            // rather than the base CSS. Setting cssFrom to -1 makes the next call try the template
            // again.
            if (css == null) {
                try {
                    css = new CSS(new StringReader(""));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                cssFrom = -1;
            }
        }

        // Without a template XPath or a document, or when even the empty CSS could not be built,
        // the base CSS is cached.
        if (css == null) {
            css = super.getCSS();
            cssFrom = -1;
        }
        return css;
    }

    // Private members

    private Document mainDoc;
    /**
     * The stylesheet returned by getCSS; null means it must be rebuilt.
     */
    private CSS css;
    private int cssFrom;
    /**
     * Kept next to the compiled XPath: only the compiled form is evaluated, and this string is
     * what getTemplateXpath returns.
     */
    private String templateXpathStr;
    private JDOMXPath templateXpath;

    /**
     * Link editor for MAILING_SYSVAR: hrefs. var and params are set by loadCustomLink and its edit
     * button, and read by getCustomLinkValue.
     */
    private class SystemVariableLink extends JPanel {

        SystemVariableLink() {
            super(new BorderLayout());
            this.add(label = new JLabel(), BorderLayout.CENTER);
            JButton edit = new JButton(I18n.AToms.tr("Editer"));
            edit.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Window window = Utils.getFirstFrameOrDialog(MailingEditor.this);
                    EditSystemVariableDialog dlg;
                    if (window instanceof Frame)
                        dlg = new EditSystemVariableDialog((Frame) window, getParams(), var, params, true);
                    else
                        dlg = new EditSystemVariableDialog((Dialog) window, getParams(), var, params, true);
                    // On confirmation, the params map is cleared and refilled in place from the
                    // dialog before the label is refreshed.
                    if (dlg.isOK()) {
                        var = dlg.getVariable();
                        params.clear();
                        dlg.getParameters(params);
                        refresh();
                    }
                }
            });
            this.add(edit, BorderLayout.EAST);
        }

        /**
         * Shows the variable name between $ signs, followed by the params map's toString even when
         * the map is empty; an unset variable shows missing in bold.
         */
        private void refresh() {
            if (var == null)
                label.setText("<html>$<b>missing</b>$</html>");
            else
                label.setText('$' + var.name() + params + '$');
        }

        // Private members

        private MailingHelper.SystemVariable var;
        private Map<String, String> params = new HashMap();
        private final JLabel label;
    }

    /**
     * Link editor for MAILING_USERVAR: hrefs. The outer class reads and writes its url text field
     * directly.
     */
    private class UserVariableLink extends JPanel {
        UserVariableLink() {
            super(new BorderLayout());
            add(url = new JTextField(), BorderLayout.CENTER);
            url.setToolTipText(I18n.AToms.tr("<html>Une URL dans laquelle les chaînes du type <b>[:<i>uservar</i>]</b> sont remplacées<br>" +
                    "par la valeur de la variable utilisateur<i>uservar</i></html>"));
        }

        // Private members
        private final JTextField url;
    }
}
