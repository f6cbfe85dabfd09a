/*
 * Edits a translation document term by term against a template document in a modal dialog. The
 * static edit method builds the dialog. The dialog is modal and the constructor ends with
 * setVisible(true), so the constructor returns only once the dialog is disposed. edit then hands
 * back the translation field: OK leaves it set, while cancel or the title-bar close sets it to
 * null. Selecting a term first writes the previous term's edits into its translation element
 * through saveTerm. The new term is then shown in a plain text area or an HTML editor with a
 * toolbar, chosen by the template's type attribute. Exactly one of contenttext and contenthtml is
 * non-null at a time, and that one is the live editor.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Modal dialog editing a translation document against its template
 */
public class TranslationEditor extends JDialog implements ActionListener, ListSelectionListener {
  /**
   * The parameters passed
   */
  private Params params;
  /**
   * The current document
   */
  private Document translation;
  /**
   * The current term
   */
  private Element selectedterm;
  /**
   * The current translation
   */
  private Element selectedtrans;
  /**
   * The entries list
   */
  private JList entries;
  /**
   * OK button
   */
  private JButton bok;
  /**
   * Cancel button
   */
  private JButton bcancel;
  /**
   * Description field
   */
  private JTextArea description;
  /**
   * The content text field
   */
  private JTextArea contenttext;
  /**
   * The content scroll pane
   */
  private JScrollPane contentscroll;
  /**
   * The html editor field
   */
  private HtmlEditor contenthtml;
  /**
   * The current toolbar
   */
  private Toolbar toolbar;
  /**
   * true if write is allowed
   */
  private boolean writeallowed;

  /**
   * Creates a translation editor to edit the given translation
   *
   * @param description the template for the translation
   * @param translation the translation to edit
   * @param level       the edition level
   */
  private TranslationEditor(final JDialog owner, final String dialogName, final Params params, final Document description,
                            final Document translation,
                            final int level, boolean write)
  {
    super(owner, dialogName, true);
    this.params = params;
    this.translation = translation;
    // Editing needs both the caller's write flag and at least the WRITE level; otherwise only a
    // CLOSE button is shown and the editors are disabled.
    this.writeallowed = write && level >= RightConstants.WRITE;
    TranslateHelper.updateTranslation(description, translation);
    // below level 3, entries reserved to managers are hidden
    if (level < RightConstants.MANAGE) {
      // The entries are removed from the template document passed in, so the caller's description
      // loses them. This runs before the list model is built, so those entries never appear in the
      // list.
      Iterator it = description.getRootElement().getChildren().iterator();
      while (it.hasNext()) {
        // Only an attribute equal to the exact string true hides an entry; a missing attribute or
        // any other value keeps it.
        if ("true".equals(((Element) it.next()).getAttributeValue("manage"))) {
          it.remove();
        }
      }
    }
    final JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    final CollectionModel model;
    jsp.setLeftComponent(new JScrollPane(entries = new JList()));
    entries.setModel(model = new CollectionModel(description, translation));
    // valueChanged casts the selected value to Element, so the model's entries are the template
    // elements, each carrying name, desc and type attributes.
    entries.setCellRenderer(model.getCellRenderer());
    entries.addListSelectionListener(this);
    JPanel pane = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(2, 2, 2, 2), 0, 0
    );
    this.description = new JTextArea();
    this.description.setEnabled(false);
    pane.add(new JScrollPane(this.description), gbc);
    // The dialog starts in plain-text mode: contenttext is live and contenthtml stays null until
    // an html term is selected.
    contenttext = new JTextArea();
    contentscroll = new JScrollPane();
    gbc.gridy = 2;
    gbc.weighty = 2;
    pane.add(contentscroll, gbc);
    contentscroll.setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED),
        I18n.AToms.tr("Contenu")));
    contentscroll.setViewportView(contenttext);
    jsp.setRightComponent(pane);
    jsp.setDividerLocation(0.3);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(jsp, BorderLayout.CENTER);
    pane = new JPanel();
    if (writeallowed) {
      pane.add(bok = ToolkitHelper.createButton("OK"));
      bok.addActionListener(this);
      pane.add(bcancel = ToolkitHelper.createButton("CANCEL"));
      bcancel.addActionListener(this);
    } else {
      pane.add(bcancel = ToolkitHelper.createButton("CLOSE"));
      bcancel.addActionListener(this);
    }
    getContentPane().add(pane, BorderLayout.SOUTH);
    // Closing from the title bar cancels, as CANCEL or CLOSE does: edit() returns null.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        TranslationEditor.this.translation = null;
      }
    });
    Utils.pack(this);
    // Blocks here until dispose() is called, since the dialog is modal, so all editing happens
    // inside this constructor call.
    setVisible(true);
  }

  /**
   * Opens the translation editor as a modal dialog and returns the document
   * when the dialog is closed
   *
   * @param description the template for the translation
   * @param translation the translation to edit
   * @param level       the edition level
   * @return the translation - null if cancel
   */
  public static Document edit(final JDialog owner, final String dialogName, final Params params,
                              final Document description, final Document translation,
                              final int level, boolean write)
  {
    // Read after the modal dialog has closed: the edited document after OK, and null after cancel,
    // close or the title-bar close.
    return new TranslationEditor(owner, dialogName, params, description, translation, level, write).translation;
  }

  /**
   * Saves the current term if it has been changed
   */
  private void saveTerm() {
    // Nothing is saved when no term is selected, which includes the state left by a template entry
    // without a name.
    if (selectedterm != null) {
      if (contenthtml != null) {
        // The editor was loaded with a clone, so its saved element is compared with the stored
        // translation and copied back only when they differ.
        Element el = contenthtml.save();
        if (TranslateHelper.contentEquals(selectedtrans, el)) {
          return;
        }
        List content = selectedtrans.getContent();
        content.clear();
        // Each node is detached from el through the iterator before being added, because JDOM
        // refuses to add content that still has a parent.
        for (Iterator<Content> i = el.getContent().iterator(); i.hasNext(); ) {
          Content c = i.next();
          i.remove();
          content.add(c);
        }
      } else {
        if (contenttext.getText().equals(selectedtrans.getText())) {
          return;
        }
        selectedtrans.setText(contenttext.getText());
      }
      // Only a changed term loses its date attribute; unchanged terms returned earlier and keep
      // it.
      selectedtrans.removeAttribute("date");
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == bok) {
      // Saves only the term on screen; terms left earlier were already written into the document
      // when the selection moved.
      saveTerm();
      dispose();
    } else if (e.getSource() == bcancel) {
      // Terms saved while the selection moved stay in the passed document; cancel only makes
      // edit() return null.
      translation = null;
      dispose();
    }
  }

  public void valueChanged(final ListSelectionEvent e) {
    // Intermediate events fired while the selection is still adjusting are ignored, so each
    // settled selection saves and reloads once.
    if (!e.getValueIsAdjusting()) {
      // Must run before selectedterm is replaced, because saveTerm writes into selectedtrans of
      // the term being left.
      saveTerm();
      selectedterm = (Element) entries.getSelectedValue();
      if (selectedterm != null) {
        final String name = selectedterm.getAttributeValue("name");
        description.setText(selectedterm.getAttributeValue("desc"));
        if (name != null) {
          // The translation element is found by the template's name attribute, as a direct child
          // of the translation root.
          selectedtrans = translation.getRootElement().getChild(name);
          if ("html".equals(selectedterm.getAttributeValue("type"))) {
            contenttext = null;
            // The toolbar and HTML editor are built on the first switch from text mode and reused
            // while html terms follow each other.
            if (contenthtml == null) {
              try {
                toolbar = new Toolbar(params);
              } catch (final Exception ex) {
                ex.printStackTrace();
              }
              getContentPane().add(toolbar, BorderLayout.NORTH);
              validate();
              contenthtml = new HtmlEditor(toolbar);
              contentscroll.setViewportView(contenthtml);
            }
            // A clone is loaded so edits stay out of the document until saveTerm copies them back.
            contenthtml.load((Element) selectedtrans.clone());
            contenthtml.setEnabled(writeallowed);
          } else {
            contenthtml = null;
            // When coming from html mode, the toolbar is removed and a fresh text area replaces
            // the HTML editor in the scroll pane.
            if (contenttext == null) {
              getContentPane().remove(toolbar);
              validate();
              contenttext = new JTextArea();
              contentscroll.setViewportView(contenttext);
            }
            contenttext.setText(selectedtrans.getText());
            contenttext.setEnabled(writeallowed);
          }
        } else {
          System.err.println("Template malformed, missing name in element number "
              + entries.getSelectedIndex()
          );
          // Clearing both keeps the next saveTerm from writing into the element of the term shown
          // before.
          selectedterm = null;
          selectedtrans = null;
        }
      } else {
        selectedterm = null;
        selectedtrans = null;
      }
    }
  }
}
