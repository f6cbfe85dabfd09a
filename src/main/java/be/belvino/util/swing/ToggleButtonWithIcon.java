/*
 * Shows a JToggleButton beside a label that carries the text and icon, so the label is the visible
 * face of the button. Clicking the label toggles the button while it is enabled. An item listener
 * on the button switches the label between the given font and a bold version whenever the
 * selection changes. Text, icon and selection are exposed through proxy methods. The button's own
 * text is cleared in the constructor, so the text is shown only once.
 */
package be.belvino.util.swing;

import be.belvino.util.StringHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * This class contains the same features as a JToggleButton but by showing icons and descriptions of the buttons
 */
public final class ToggleButtonWithIcon extends JPanel {

  /**
   * One border instance is shared by every panel.
   */
  private static final Border BORDER = BorderFactory.createLineBorder(Color.LIGHT_GRAY);

  private final JToggleButton button;
  private final JLabel label;
  private final Font font0;
  /**
   * Derived from font0 the first time the button is selected, then reused.
   */
  private Font boldFont;

  public ToggleButtonWithIcon(String text, final Icon icon, final JToggleButton b, final Font font0) {
    super(new GridBagLayout());

    this.button = b;
    this.font0 = font0;

    // Blank or null text falls back to the button's current text, which must be read before the
    // next line clears it.
    if (StringHelper.getStringTrimOrNull(text) == null) text = b.getText();
    b.setText(null);

    label = new JLabel(text, icon, SwingConstants.LEFT);
    // With no icon, or one narrower than 32 pixels, the text goes beside the icon; larger icons
    // get the text centred below them.
    if (icon == null || icon.getIconWidth() < 32) // bouton permettant de sélectionner un persotopique ne doit pas être aussi gros...
    { label.setHorizontalTextPosition(SwingConstants.TRAILING); }
    else {
      label.setHorizontalTextPosition(SwingConstants.CENTER);
      label.setVerticalTextPosition(SwingConstants.BOTTOM);
    }
    label.setLabelFor(b);
    label.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent e) {
        // setSelected fires the button's item listener, which updates the label font.
        if (b.isEnabled()) b.setSelected(!b.isSelected());
      }
    });

    final Insets dft = new Insets(0, 0, 0, 0);
    add(b, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, dft, 0, 0));
    // The button column keeps its natural size, while the label column has weight 1 and takes all
    // the remaining width.
    add(label, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, dft, 0, 0));

    setBorder(BORDER);

    // NB: comme l'utilisateur ne voit que le "label", il faut lui mettre le tooltip text dessus !
    if (StringHelper.getStringTrimOrNull(text) != null) label.setToolTipText(text);
    final String tt4b = b.getToolTipText();
    // A tooltip already set on the button replaces the text tooltip set just above.
    if (tt4b != null) label.setToolTipText(tt4b);

    setName(b.getName());
    // update calls deriveFont on font0 once the button is selected, so font0 must not be null.
    b.setFont(font0);
    b.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent e) {
        update();
      }
    });
    // Applies the font for the button's starting selection state.
    update();
  }

  private void update() {
    if (button.isSelected()) {
      if (boldFont == null) boldFont = font0.deriveFont(Font.BOLD);
      label.setFont(boldFont);
    }
    else {
      label.setFont(font0);
    }
  }

  public void setText(final String s) {
    label.setText(s);
  }

  public String getText() {
    return label.getText();
  }

  public void setIcon(final Icon icon) {
    label.setIcon(icon);
  }

  public Icon getIcon() {
    return label.getIcon();
  }

  // ----[ DOWN: proxy to the contained JToggleButton ]--------------------------------------------------------

  public boolean isSelected() {
    return button.isSelected();
  }

  public void setSelected(final boolean b) {
    button.setSelected(b);
    // The item listener already calls update when the state actually changes; this call also
    // covers setting the same value again.
    update();
  }

  public String getActionCommand() {
    return button.getActionCommand();
  }

}
