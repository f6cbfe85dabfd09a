/*
 * Modal dialog that creates, edits or deletes one access rule for the group or user idg, stored
 * through params.clientUSER.setRight as a module, a filter and a signed level. The filter is empty
 * for a whole module, or it is 'C' or 'D' followed by an identifier chosen with a picker that
 * depends on the module. The level is positive for a granted right and negative for a denied one.
 * Category rules can also carry a flag that stops subcategories or subgroups from inheriting them.
 * Changing the module relabels and enables the type buttons, and changing the type clears the
 * current pick. Because the dialog is modal and init ends with setVisible(true), construction
 * returns only after the dialog is disposed, and modified then tells whether anything was stored.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * Editeur de droits.
 */
final class DialogRight extends JDialog implements ActionListener, ItemListener, RightConstants
{
  private final Params params;
  private final String idg;

  /**
   * Rule being edited, or null for a new one; the delete action only works while old[0] matches
   * idg, and this is set to null after deleting.
   */
  private String old[]; // {idg, module, filter, name, level}
  /**
   * Identifier chosen with the pick button for a category or document rule. It is cleared whenever
   * the module or the type changes, so OK stores no such rule until a new pick is made.
   */
  private String identifiant;
  private JComboBox cbMOD;
  private JRadioButton rbMOD, rbCat, rbDoc;
  private JButton bPick;
  private JTextField tfName;
  private JRadioButton rbP1, rbP2, rbP3;
  private JRadioButton rbM1, rbM2, rbM3;
  private JCheckBox cbInherit;
  /**
   * Module names from clientUSER.getModules, also used as the combo's items.
   */
  private String MODULES[];
  /**
   * Set to true only after a rule has been stored or removed; it stays false on cancel, on close,
   * or when OK returns early because the input is incomplete.
   */
  boolean modified;

  private JButton bOk, bCancel, bDelete;

  DialogRight(JFrame owner, Params params, String idg, String old[]) throws Exception
  {
    super(owner, old != null ? I18n.AToms.tr("\u00c9diter la r\u00e8gle") : I18n.AToms.tr("Nouvelle r\u00e8gle"), true);
    this.params = params;
    this.idg = idg;
    init(old);
  }

  DialogRight(JDialog owner, Params params, String idg, String old[]) throws Exception
  {
    super(owner, old != null ? I18n.AToms.tr("\u00c9diter la r\u00e8gle") : I18n.AToms.tr("Nouvelle r\u00e8gle"), true);
    this.params = params;
    this.idg = idg;
    init(old);
  }
  
  /**
   * Chooses the constructor that matches the owner's type; any Window that is neither a JFrame nor
   * a JDialog, null included, is rejected.
   */
  static DialogRight open(Window owner, Params params, String idg, String[] old) throws Exception
  {
    if( owner instanceof JFrame )
      return new DialogRight((JFrame)owner, params, idg, old);
    else if( owner instanceof JDialog )
      return new DialogRight((JDialog)owner, params, idg, old);
    else
      throw new IllegalArgumentException("invalid owner " + owner);
  }

  /**
   * Puts the labels on the west and the matching rows in the centre, then preloads old; the final
   * setVisible(true) blocks until the modal dialog is disposed.
   */
  private void init(String old[]) throws Exception
  {
    this.old = old;

    MODULES = params.clientUSER.getModules();

    getContentPane().setLayout(new BorderLayout());

    JPanel panel0 = new JPanel(new GridLayout(0, 1));
    getContentPane().add(panel0, BorderLayout.WEST);
    panel0.add(new JLabel(I18n.AToms.tr("Type") + " : ", SwingConstants.RIGHT));
    panel0.add(new JLabel(I18n.AToms.tr("Identifiant") + " : ", SwingConstants.RIGHT));
    panel0.add(new JLabel(I18n.AToms.tr("Niveau") + " : ", SwingConstants.RIGHT));
    panel0.add(new JLabel(I18n.AToms.tr("H\u00e9riter") + " : ", SwingConstants.RIGHT));

    JPanel panel1 = new JPanel(new GridLayout(0, 1));
    getContentPane().add(panel1, BorderLayout.CENTER);

    JPanel flow = new JPanel(new GridLayout(1, 0));
    panel1.add(flow);
    // Module, category and document are mutually exclusive, and each of them fires
    // itemStateChanged, which clears the current pick.
    ButtonGroup group = new ButtonGroup();
    flow.add(cbMOD = new JComboBox(MODULES));
    cbMOD.addActionListener(this);
    flow.add(rbMOD = new JRadioButton(I18n.AToms.tr("Module")));
    group.add(rbMOD);
    rbMOD.addItemListener(this);
    flow.add(rbCat = new JRadioButton(I18n.AToms.tr("Cat\u00e9gorie")));
    group.add(rbCat);
    rbCat.addItemListener(this);
    flow.add(rbDoc = new JRadioButton(I18n.AToms.tr("Document")));
    group.add(rbDoc);
    rbDoc.addItemListener(this);

    flow = new JPanel(new BorderLayout());
    panel1.add(flow);
    flow.add(bPick = new JButton(I18n.AToms.tr("S\u00e9lection")), BorderLayout.WEST);
    bPick.addActionListener(this);
    flow.add(tfName = new JTextField(), BorderLayout.CENTER);
    // Read-only: the name is filled only by the pick button or from the edited rule.
    tfName.setEditable(false);

    flow = new JPanel(new GridLayout(1, 2));
    panel1.add(flow);
    // All six level buttons share one group, so at most one level, granted or denied, can be
    // selected.
    group = new ButtonGroup();
    JPanel pPlus = new JPanel(new FlowLayout());
    flow.add(pPlus);
    pPlus.add(new JLabel(ClientUSER.ICON_PLUS));
    pPlus.add(rbP1 = new JRadioButton("+" + I18n.AToms.tr("Lire")));
    group.add(rbP1);
    pPlus.add(rbP2 = new JRadioButton("+" + I18n.AToms.tr("Ecrire")));
    group.add(rbP2);
    pPlus.add(rbP3 = new JRadioButton("+" + I18n.AToms.tr("G\u00e9rer")));
    group.add(rbP3);
    JPanel pMinus = new JPanel(new FlowLayout());
    flow.add(pMinus);
    pMinus.add(new JLabel(ClientUSER.ICON_MINUS));
    pMinus.add(rbM1 = new JRadioButton("-" + I18n.AToms.tr("Lire")));
    group.add(rbM1);
    pMinus.add(rbM2 = new JRadioButton("-" + I18n.AToms.tr("Ecrire")));
    group.add(rbM2);
    pMinus.add(rbM3 = new JRadioButton("-" + I18n.AToms.tr("G\u00e9rer")));
    group.add(rbM3);

    panel1.add(cbInherit = new JCheckBox((I18n.AToms.tr("Oui, les sous-cat\u00e9gories ou sous-groupes h\u00e9riteront de ce droit")), true));
    // Enabled only while the category type is selected; see itemStateChanged.
    cbInherit.setEnabled(false);

    JPanel panel2 = new JPanel(new FlowLayout());
    getContentPane().add(panel2, BorderLayout.SOUTH);
    panel2.add(bOk = ToolkitHelper.createButton("OK"));
    bOk.addActionListener(this);
    panel2.add(bCancel = ToolkitHelper.createButton("CANCEL"));
    bCancel.addActionListener(this);
    panel2.add(bDelete = ToolkitHelper.createButton("DELETE"));
    bDelete.addActionListener(this);
    bDelete.setEnabled(old != null);

    // A rule that does not belong to idg is shown like a new one, apart from the title and the
    // delete button. Order matters here: selecting the module fires actionPerformed and setting a
    // radio fires itemStateChanged, and both clear identifiant and the name, so those are restored
    // after each step.
    if( old != null && old[0].equals(idg) )
    {
      cbMOD.setSelectedItem(old[1]);
      if( old[2].length() == 0 )
      {
        rbMOD.setSelected(true);
        identifiant = old[1];
      }
      else
      {
        // The first char is the type and the rest is the identifier, e.g. 'C12' gives a category
        // rule with identifiant '12'; any other leading char leaves no type selected.
        char type = old[2].charAt(0);
        String id = old[2].substring(1);
        if( type == 'C' )
        {
          rbCat.setSelected(true);
          identifiant = id;
        }
        else if( type == 'D' )
        {
          rbDoc.setSelected(true);
          identifiant = id;
        }
      }
      tfName.setText(old[3]);

      // Levels outside [-MANAGE, MANAGE] are folded back into range. For example, 0x102 has bit
      // 0x100 set and keeps its low byte, 2. -0x102 is 0xFFFFFEFE, whose bit 0x100 is clear, so
      // the flag is true, and forcing the upper 24 bits on gives -2. A value that matches no case
      // leaves every level button unselected.
      int level = Integer.parseInt(old[4]);

      // bit 0x100 carries the "no inheritance" flag for category rules
      boolean inherit = false;
      if( level > MANAGE )
      {
        inherit = (level & 0x100) != 0;
        level = (level & 0xff);
      }
      else if( level < -MANAGE )
      {
        inherit = (level & 0x100) == 0;
        level = (level | 0xffffff00);
      }

      switch( level )
      {
        case READ:
          rbP1.setSelected(true);
          break;

        case WRITE:
          rbP2.setSelected(true);
          break;

        case MANAGE:
          rbP3.setSelected(true);
          break;

        case -READ:
          rbM1.setSelected(true);
          break;

        case -WRITE:
          rbM2.setSelected(true);
          break;

        case -MANAGE:
          rbM3.setSelected(true);
          break;
      }

      // A true flag clears the checkbox, marking the rule as not passed down; the box is enabled
      // at this point only if the category type was selected.
      if( inherit )
        cbInherit.setSelected(false);
    }
    else
    {
      // New rules start on the XML module at module level; this selection fires actionPerformed,
      // which enables the type buttons that module supports.
      cbMOD.setSelectedItem("XML");
      rbMOD.setSelected(true);
    }

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    Utils.pack(this);
    setVisible(true);
  }

  private boolean hasCategories(String module) throws Exception
  {
    return params.clientUSER.hasCategories(module);
  }

  private boolean hasDocuments(String module) throws Exception
  {
    return params.clientUSER.hasDocuments(module);
  }

  /**
   * One handler serves the buttons and the module combo. An exception from the client or from a
   * picker is shown in an error dialog and leaves this dialog open.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();

    try
    {
      if( source == bOk )
      {
        // A category or document rule needs a picked identifier; returning here keeps the dialog
        // open and shows no message.
        if( identifiant == null && !rbMOD.isSelected() )
          return;

        String module = (String)cbMOD.getSelectedItem();
        String filter = null;
        // The filter is "" for a module rule, or the type letter plus the identifier, e.g. 'D57'
        // for document 57.
        if( rbMOD.isSelected() )
          filter = "";
        else if( rbCat.isSelected() )
          filter = "C" + identifiant;
        else if( rbDoc.isSelected() )
          filter = "D" + identifiant;

        if( module == null || filter == null )
          return;

        int level = 0;
        if( rbP1.isSelected() )
          level = READ;
        else if( rbP2.isSelected() )
          level = WRITE;
        else if( rbP3.isSelected() )
          level = MANAGE;

        // Testing both chains in turn works because the six buttons share one group. Level stays 0
        // when none is chosen, and OK then does nothing.
        if( rbM1.isSelected() )
          level = -READ;
        else if( rbM2.isSelected() )
          level = -WRITE;
        else if( rbM3.isSelected() )
          level = -MANAGE;

        if( level == 0 )
          return;

        // Only an enabled, unchecked box on a category filter marks the rule as not inherited.
        // NOT_INHERITED is moved away from zero, so it increases the size of both granted and
        // denied levels.
        if( cbInherit.isEnabled() && !cbInherit.isSelected() && filter.startsWith("C") )
        {
          if( level < 0 )
            level -= NOT_INHERITED;
          else if( level > 0 )
            level += NOT_INHERITED;
        }

        // dispose ends the modal wait, so the constructor returns to its caller.
        params.clientUSER.setRight(idg, module, filter, level);
        modified = true;
        dispose();

      }
      else if( source == bDelete )
      {
        if( old == null || !old[0].equals(idg) )
          return;
        if( JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Voulez-vous supprimer cette ressource ?") + "\r\n" + old[3], I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION )
        {
          // Deleting is a setRight with level 0 on the rule's original module and filter, not on
          // the values currently shown.
          params.clientUSER.setRight(old[0], old[1], old[2], 0);
          old = null;
          modified = true;
          dispose();
        }

      }
      else if( source == bCancel )
      {
        dispose();

      }
      else if( source == cbMOD )
      {
        // Identifiers belong to one module, so changing the module drops any pick.
        identifiant = null;
        tfName.setText("");
        String module = (String)cbMOD.getSelectedItem();
        // In the USER module, categories are groups and documents are users.
        if( "USER".equals(module) )
        {
          rbCat.setText(I18n.AToms.tr("Groupe"));
          rbDoc.setText(I18n.AToms.tr("Utilisateur"));
        }
        else
        {
          rbCat.setText(I18n.AToms.tr("Cat\u00e9gorie"));
          rbDoc.setText(I18n.AToms.tr("Document"));
        }

        boolean categories = hasCategories(module);
        rbCat.setEnabled(categories);
        // Document rules need the module to have both categories and documents.
        rbDoc.setEnabled(categories && hasDocuments(module));

        // If the selected type has just been disabled, document falls back to category when that
        // is allowed and to module otherwise; a disabled category falls back to module.
        if( rbDoc.isSelected() && !rbDoc.isEnabled() )
        {
          if( categories )
            rbCat.setSelected(true);
          else
            rbMOD.setSelected(true);
        }

        if( rbCat.isSelected() && !rbCat.isEnabled() )
        {
          rbMOD.setSelected(true);
        }

      }
      else if( source == bPick )
      {
        // Each type and module pair uses its own picker. A null result means the pick was
        // cancelled and keeps the previous identifier and name.
        String module = (String)cbMOD.getSelectedItem();
        if( rbMOD.isSelected() )
          return;

        if( rbCat.isSelected() )
        {
          if( "USER".equals(module) )
          {
            // The element's id attribute becomes the identifier, and its trimmed text becomes the
            // name.
            Element group = DialogPickOne.select(this, params, false, true);
            if( group != null )
            {
              identifiant = group.getAttributeValue("id");
              tfName.setText(group.getTextTrim());
            }
          }
          else if( "XML".equals(module) )
          {
            String code = be.belvino.xml.edit.DialogPickCat.select(this, params, null, identifiant, null);
            if( code != null )
            {
              identifiant = code;
              // The name is looked up from the numeric code, so a non-numeric code throws
              // NumberFormatException, which the catch below reports.
              tfName.setText(params.clientXML.getCategoryName(Integer.parseInt(identifiant)));
            }
          }
          else if( "MM".equals(module) )
          {
            Item code = be.belvino.repository.DialogPickCat.select(this, params, null, identifiant);
            if( code != null )
            {
              identifiant = String.valueOf(code.id);
              tfName.setText(code.name);
            }
          }
          else
          {
            Code code = DialogPickCat.select(this, params, module, identifiant);
            if( code != null )
            {
              identifiant = code.id;
              tfName.setText(code.name);
            }
          }

        }
        else if( rbDoc.isSelected() )
        {
          if( "USER".equals(module) )
          {
            Element user = DialogPickOne.select(this, params, true, false);
            if( user != null )
            {
              identifiant = user.getAttributeValue("id");
              tfName.setText(user.getTextTrim());
            }
          }
          else if( "XML".equals(module) )
          {
            String code = DialogPickXML.select(this, params, null, null, null, identifiant);
            if( code != null )
            {
              // Only the part after the first ':' is kept, e.g. 'a:17' gives '17'; with no colon,
              // indexOf returns -1 and the whole code is kept.
              int g = code.indexOf(':');
              identifiant = code.substring(g + 1);
              tfName.setText(params.clientXML.getDocumentName(Integer.parseInt(identifiant)));
            }
          }
          else if( "MM".equals(module) )
          {
            MM mm = DialogRessource.select(this, params, identifiant, null, false, false);
            if( mm != null )
            {
              identifiant = mm.idr;
              tfName.setText(mm.text);
            }
          }
          else
          {
            Code code = DialogPickDoc.select(this, params, module, identifiant);
            if( code != null )
            {
              identifiant = code.id;
              tfName.setText(code.name);
            }
          }
        }
      }
    }
    catch( Exception e )
    {
      params.showErrorMessage(this, e);
    }
  }

  /**
   * This fires for both deselection and selection of a type button, so the pick is cleared on
   * every change. The rest runs only for the button that has just been selected.
   */
  public void itemStateChanged(ItemEvent event)
  {
    if( !(event.getSource() instanceof JRadioButton) )
      return;

    identifiant = null;
    tfName.setText("");
    if( event.getStateChange() == ItemEvent.SELECTED )
    {
      if( rbCat.isSelected() )
        cbInherit.setEnabled(true);
      else
      {
        // Leaving the category type resets the box to checked, so an unchecked state is never
        // carried over to a non-category rule.
        cbInherit.setSelected(true);
        cbInherit.setEnabled(false);
      }
      // Module rules need no pick.
      bPick.setEnabled(!rbMOD.isSelected());
    }
  }
}
