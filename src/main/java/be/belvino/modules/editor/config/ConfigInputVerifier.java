/*
 * Validates an editing component and marks it with a red error border whenever its value is
 * invalid. The constructor installs the verifier on the component, subscribes to text document
 * changes so every edit is re-checked immediately, and checks once so the border is right from the
 * start. verify reduces the component's value to a string (or checks a link or HTML value
 * directly); an empty value passes only when the field is not required, and a non-empty one goes
 * through check, which subclasses override to add rules.
 */
package be.belvino.modules.editor.config;

import be.belvino.modules.Link;
import be.belvino.modules.editor.config.jdom.LocalizedTextComponent;
import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.ExpertHtmlEditor;
import be.belvino.ui.player.MM;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;

import java.awt.Color;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

public class ConfigInputVerifier extends InputVerifier implements DocumentListener {

  private final JComponent input;
  private final boolean required;

  public ConfigInputVerifier(JComponent input, boolean required) {
    this.required = required;
    this.input = input;
    input.setInputVerifier(this);
    if (input instanceof JTextComponent) {
      ((JTextComponent) input).getDocument().addDocumentListener(this);
    } else if (input instanceof LocalizedTextComponent) {
      ((LocalizedTextComponent) input).getTextField().getDocument().addDocumentListener(this);
    }
    // Initial check so an empty required field is flagged before the user types anything.
    verify(input);
  }

  /**
   * Returns null or "" to mean no value; for example an unchecked box, an unfilled link, or zero
   * coordinates all count as empty.
   */
  protected String getText(JComponent input) {
    String result = null;
    if (input instanceof JTextComponent) {
      result = ((JTextComponent) input).getText().trim();
    } else if (input instanceof JIntegerSpinner) {
      result = String.valueOf(((JIntegerSpinner) input).getIntegerValue());
    } else if (input instanceof JDoubleSpinner) {
      result = ((JDoubleSpinner) input).getStringValue();
    } else if (input instanceof JSlider) {
      result = String.valueOf(((JSlider) input).getValue());
    } else if (input instanceof JComboBox) {
      final Object obj = ((JComboBox) input).getSelectedItem();
      if (obj != null) {
        result = obj.toString();
      } else {
        result = "";
      }
    } else if (input instanceof JList) {
      final Object obj = ((JList) input).getSelectedValue();
      if (obj != null) {
        result = obj.toString();
      } else {
        result = "";
      }
    } else if (input instanceof MM) {
      result = ((MM) input).id;
    } else if (input.getClass().getName().equals("be.belvino.ui.player.Geo")) {
      try {
        final double lat = Double.parseDouble((String) Helper.invoke(input, "getLatitude", null));
        final double lng = Double.parseDouble((String) Helper.invoke(input, "getLongitude", null));
        if (Math.abs(lat) > 0.000001 || Math.abs(lng) > 0.000001) {
          result = lat + ";" + lng;
        }
      } catch (Exception ex) {
      }
    } else if (input instanceof AbstractLink) {
      if (((AbstractLink) input).isFilled()) {
        result = "true";
      }
    } else if (input instanceof JCheckBox) {
      if (((JCheckBox) input).isSelected()) {
        result = "true";
      }
    } else if (input instanceof JTabbedPane) {
      if (((JTabbedPane) input).getTabCount() > 0) {
        result = "true";
      }
    } else if (input instanceof JButton) {
      final Color c = input.getBackground();
      if (c != null) {
        result = c.toString();
      }
    }
    return result;
  }

  @Override
  public boolean verify(JComponent input) {
    final boolean ok;
    if (input instanceof LocalizedComponent) {
      // The value stored under the null key is the one checked.
      final Object obj = ((LocalizedComponent) input).getMap().get(null);
      if (obj == null) {
        ok = false;
      } else if (obj instanceof String) {
        ok = verify((String) obj);
      } else if (obj instanceof Link) {
        ok = ((Link) obj).isFilled();
      } else if (obj instanceof Element) { // Html
        ok = !JDomHelper.isHtmlEmpty((Element) obj);
      } else {
        ok = false;
        System.err.println("verify " + obj.getClass());
      }
    } else if (input instanceof ExpertHtmlEditor) {
      // The editor content is serialised into a scratch element only to test it for emptiness.
      final Element element = new Element("html");
      ((ExpertHtmlEditor) input).saveXML(element);
      ok = !JDomHelper.isHtmlEmpty(element);
    } else {
      final String text = getText(input);
      ok = verify(text);
    }
    // Adds or removes the error border on every verify, including calls from the document listener
    // methods below.
    ErrorBorder.setBorder(input, ok);
    return ok;
  }

  private boolean verify(String s) {
    final boolean ok;
    if (s == null || s.length() == 0) {
      ok = !required; // if component is not mandatory, empty entry is correct
    } else {
      ok = check(s);
    }
    return ok;
  }

  /**
   * Default accepts any non-empty value; subclasses override this for regex, XPath and similar
   * checks.
   */
  protected boolean check(String s) {
    return true;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    verify(this.input);
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    verify(this.input);
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    verify(this.input);
  }
}
