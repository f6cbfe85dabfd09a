/*
 * Shows the texts of one translation group in a sortable Swing table, edits them in place or
 * through a per-text dialog, and creates, deletes, imports and exports them as CSV through the
 * remote translator client. TextModel keeps the rows in an array of Text objects built from the
 * XML that listTexts returns. The renderer, the selection listener, the mouse handler and the
 * commands all read rows from that array. executeCommand turns each toolbar command into remote
 * calls and then reloads the model. loadGroup must run first, as the constructor does, because it
 * sets the group, the manage right and which commands are enabled. Columns are ID, alias and
 * global alias, then a default-text column only when module.readDefault is set, then one column
 * per entry of module.locales.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.editor.AbstractWindow;
import be.belvino.portlet.locale.LocalizedXML;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Code;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ObjectPair;
import be.belvino.util.data.Pair;
import be.belvino.util.io.CSVReader;
import be.belvino.util.io.CSVWriter;
import be.belvino.util.swing.CSVParametersDialog;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.util.swing.translate.LocaleChangeEvent;
import be.belvino.util.swing.translate.LocaleChangeListener;
import be.belvino.util.swing.translate.LocaleChooser;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.util.swing.translate.TranslatedTextArea;
import be.belvino.util.swing.translate.ValueStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Sub-module for one group. It owns the table, its model and the scroll pane shown on the right,
 * and it acts as the table's selection listener so that command enablement follows the selection.
 */
class SubModuleTranslator extends SubModule implements ListSelectionListener {
  private final TextModel textmodel;
  private final JTable texts;
  private final JScrollPane rightComponent;
  /**
   * Id of the group on display. Constructor and loadGroup set it, and creation, import and export
   * use it.
   */
  private String group;
  /**
   * True when the user holds MANAGE on the current group. It gates NEW_DOC and IMPORT and is
   * refreshed by each loadGroup(String).
   */
  private boolean groupmanage;

  SubModuleTranslator(ModuleTranslator parent, String group) throws Exception {
    super(parent);

    this.group = group;
    this.texts = new JTable();
    // The model is given the table and is also registered as its mouse listener, so a double click
    // on a multiline cell can open the translation dialog instead of the inline editor.
    this.textmodel = new TextModel(this.texts);
    this.texts.setModel(this.textmodel);
    this.texts.addMouseListener((MouseListener) this.textmodel);
    // Applies only to String columns; the ID column is Integer-typed, so it keeps the default
    // renderer and is never italicised.
    this.texts.setDefaultRenderer(String.class, new CellRenderer());
    // Several rows can be selected for deletion.
    this.texts.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Each selection change re-evaluates OPEN and DELETE_DOC in valueChanged.
    this.texts.getSelectionModel().addListSelectionListener((ListSelectionListener) this);
    // The preferred widths computed in loadGroup are kept and the pane scrolls horizontally.
    this.texts.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.rightComponent = new JScrollPane(this.texts, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // Fills the table and sets rights and command states before the component is shown.
    loadGroup(group);
  }

  JComponent getRightComponent () { return this.rightComponent; }

  /**
   * Dispatches one toolbar command by name. Each branch that changes server data reloads the model
   * afterwards, and the method returns false on every path.
   */
  boolean executeCommand (String command) throws Exception {
    if ("DELETE_DOC".equals(command)) {
      // Null means no row is selected, so every command that needs a selection does nothing.
      Text[] texts = this.textmodel.getSelectedTexts();
      if (texts != null) {
        String[] buttons = { I18n.AToms.tr("Supprimer"), I18n.AToms.tr("Annuler") };
        // The dialog returns the index of the chosen button, and OK_OPTION is 0, which is the
        // index of the first button. So only the delete button confirms; cancel or closing the
        // dialog does not.
        if (JOptionPane.showOptionDialog(this.module.main.owner,
                                         I18n.AToms.trn("Voulez-vous supprimer ce texte?","Voulez-vous supprimer {0} textes?",texts.length, texts.length),
                                         I18n.AToms.tr("Supprimer"),
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null,
                                         buttons,
                                         buttons[0])
            == JOptionPane.OK_OPTION) {
          // actually remove the texts
          List methods = new ArrayList();
          // Only texts with MANAGE right get a deleteText call; the others stay in place without
          // notice. For example, with three selected texts and one of them manageable, the batch
          // holds one call.
          for (int i = texts.length - 1 ; i >= 0 ; i--) {
            if (texts[i].right >= RightConstants.MANAGE) methods.add(new MethodCall("deleteText", texts[i].id));
          }
          // If no selected text was manageable, nothing is sent and the table is not reloaded.
          if (!methods.isEmpty()) {
            final List methods2 = methods;
            // The title starts at 0/total and the runnable updates it after each result, so with 5
            // deletions it reads 1/5 through 5/5.
            this.params.clientTranslator.multipleSend(I18n.AToms.tr("Suppression {0}/{1}",0, methods.size()), new RunnableClient() {public void runClient() throws Exception {
              // Sends all deleteText calls as one batch; each next() consumes the result of one
              // call.
              MultipleSendIterator it = SubModuleTranslator.this.params.clientTranslator.multipleSend(methods2);
              int done = 0;
              int total = methods2.size();
              try {
                while (it.hasNext()) {
                  it.next();
                  done++;
                  SubModuleTranslator.this.params.clientTranslator.setDialogTitle(I18n.AToms.tr("Suppression {0}/{1}", done, total));
                }
              } finally {
                // Closes the iterator even when a call fails part way through the batch.
                it.close();
              }
            }});
            // Reloads once the batch call returns, so deleted rows disappear; if multipleSend
            // throws, this reload is skipped.
            this.textmodel.loadGroup();
          }
        }
      }
    } else if ("NEW_DOC".equals(command)) {
      // Without MANAGE on the group the command does nothing, matching NEW_DOC being disabled in
      // loadGroup.
      if (this.groupmanage) {
        JPanel panel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every row, and each row changes gridx, gridy and
        // weightx. The title label spans both columns, so gridwidth is set back to 1 just below.
        final GridBagConstraints gc = new GridBagConstraints(0,0,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,2,0,2), 0, 0);
        panel.add(new JLabel(I18n.AToms.tr("Créer un nouveau texte")), gc);

        gc.gridy++;
        gc.gridwidth = 1;
        final JRadioButton rbText;
        panel.add(rbText = new JRadioButton(I18n.AToms.tr("avec le texte par défaut")), gc);
        gc.gridx++;
        gc.weightx = 1.0;
        JScrollPane pane;
        final JTextArea taText;
        panel.add(pane = new JScrollPane(taText = new JTextArea(), 22, 30), gc);
        // Each radio button enables its own input; the listener fires when that button's selection
        // state changes.
        rbText.addChangeListener(new ChangeListener() {public void stateChanged(ChangeEvent event) { taText.setEnabled(rbText.isSelected()); }});
        pane.setPreferredSize(new Dimension(180,60));

        gc.gridx = 0;
        gc.gridy++;
        gc.weightx = 0.0;
        final JRadioButton rbAlias_global;
        panel.add(rbAlias_global = new JRadioButton(I18n.AToms.tr("à partir de l'alias global")), gc);
        gc.gridx++;
        gc.weightx = 1.0;
        final JTextField tfAlias_global;
        panel.add(tfAlias_global = new JTextField(), gc);
        rbAlias_global.addChangeListener(new ChangeListener() {public void stateChanged(ChangeEvent event) { tfAlias_global.setEnabled(rbAlias_global.isSelected()); }});

        // The group makes the two creation modes exclusive. Selecting rbText first makes default
        // text the initial mode.
        ButtonGroup gr = new ButtonGroup();
        gr.add(rbText);
        gr.add(rbAlias_global);
        rbText.setSelected(true);

        JTextField tfAlias;
        // Only admins may give the new text an alias. For other users tfAlias stays null, so a
        // null alias is sent.
        if (this.params.isAdmin()) {
          gc.gridx = 0;
          gc.gridy++;
          gc.gridheight = 1;
          gc.weightx = 0.0;
          panel.add(new JLabel(I18n.AToms.tr("avec l'alias")+":"), gc);
          gc.gridx++;
          gc.weightx = 1.0;
          panel.add(tfAlias = new JTextField(), gc);
        } else tfAlias = null;
        if (JOptionPane.showConfirmDialog(this.module.main.owner, panel, I18n.AToms.tr("Nouveau texte"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          String alias;
          if (tfAlias == null) alias = null;
          else alias = StringHelper.getStringTrimOrNull(tfAlias.getText());
          int id;
          // Both createText forms return the new id: the first takes a default text, the second
          // takes a global alias and no text.
          if (rbText.isSelected()) id = this.params.clientTranslator.createText(alias, this.group, taText.getText(), null);
          else id = this.params.clientTranslator.createText(alias, this.group, StringHelper.getStringTrimOrNull(tfAlias_global.getText()));
          // Reloads and then highlights the new text; selectText leaves the selection untouched if
          // that id is not in the reloaded group.
          this.textmodel.loadGroup();
          this.textmodel.selectText(id);
        }
      }
    } else if ("OPEN".equals(command)) {
      Text[] texts = this.textmodel.getSelectedTexts();
      // Opens the dialog only for exactly one selected text, with no preselected locale.
      if (texts != null && texts.length == 1) editTranslation(texts[0], null);
    } else if ("RELOAD".equals(command)) {
      this.textmodel.loadGroup();
    } else if ("EXPORT".equals(command)) {
      // Export and import share the remembered directory key, so either one starts where the other
      // last left off.
      File dir = AbstractWindow.getCurrentDir("import/export/translate");
      JFileChooser fe = new JFileChooser(dir);
      fe.setMultiSelectionEnabled(false);
      fe.setFileFilter(CSVParametersDialog.CSV_FILTER);
      // Suggests a file named after the group, for example group "menu" gives menu.csv.
      fe.setSelectedFile(new File(this.group+".csv"));
      if (fe.showSaveDialog(this.module.main.owner) == JFileChooser.APPROVE_OPTION) {
        File currentDirectory = fe.getCurrentDirectory();
        if (currentDirectory != null) AbstractWindow.setCurrentDir("import/export/translate", currentDirectory);
        File f =  fe.getSelectedFile();
        // Thanks to the short circuit, the overwrite question is asked only when the file already
        // exists.
        if (!f.exists() || JOptionPane.showConfirmDialog(this.module.main.owner, I18n.AToms.tr("Le fichier {0} existe, voulez-vous le remplacer?", new Object[] { f.toString() }), I18n.AToms.tr("Le fichier existe"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
          final JCheckBox chb_id = new JCheckBox(I18n.AToms.tr("Inclure les identifiants"), true);
          final JCheckBox chb_alias = new JCheckBox(I18n.AToms.tr("Inclure les alias"), true);
          final JCheckBox chb_global_alias = new JCheckBox(I18n.AToms.tr("Inclure les alias globaux (avec les alias)"), true);
          // The three checkboxes are shown inside the CSV parameters dialog and read back after it
          // closes.
          Pair[] options = new Pair[] { new Pair(chb_id,""), new Pair(chb_alias,""), new Pair(chb_global_alias,"") };
          // Null means the user cancelled. Otherwise o1 is the charset and the first two
          // characters of the char array in o2 go to the writer.
          ObjectPair parameters = CSVParametersDialog.getCSVParametersWithCharset(this.module.main.owner, options);
          if (parameters != null) {
            CSVWriter csv = new CSVWriter(new OutputStreamWriter(new FileOutputStream(f), (Charset) parameters.o1), ((char[]) parameters.o2)[0], ((char[]) parameters.o2)[1]);
            try {
              // Header row: three fixed columns, then one per module locale in module order.
              // Import reads the locale codes back from this row.
              csv.putField(I18n.AToms.tr("Identifiant (ne pas modifier!)"));
              csv.putField(I18n.AToms.tr("Alias (pour information)"));
              csv.putField(I18n.AToms.tr("Valeur par défaut"));
              for (int i = 0 ; i < this.module.locales.length ; i++) csv.putField(StringHelper.localeToString(this.module.locales[i]));
              csv.newLine();

              boolean putid = chb_id.isSelected();
              boolean putalias = chb_alias.isSelected();
              boolean putglobal = chb_global_alias.isSelected();
              // Rows are written in the current table order, because sorting reorders alltexts in
              // place.
              for (Text next : this.textmodel.alltexts) {
                // An empty id field is written when ids are excluded; import then has to rely on
                // the alias to find the text.
                csv.putField(putid ? next.id : null);
                String alias;
                // The alias field packs both aliases around a semicolon. Alias "home" with global
                // "HOME" gives "home;HOME"; with aliases excluded it gives ";HOME"; without
                // globals it gives "home". Import splits the field at the first semicolon.
                if (!putalias || next.alias == null) {
                  if (putglobal && next.global_alias != null) alias = ';'+next.global_alias;
                  else alias = null;
                }
                else {
                  if (putglobal && next.global_alias != null) alias = next.alias+';'+next.global_alias;
                  else alias = next.alias;
                }
                csv.putField(alias);
                csv.putField(next.defaulttext);
                // A missing translation writes a null field, so the column positions stay aligned
                // with the header.
                for (int i = 0 ; i < this.module.locales.length ; i++) csv.putField(next.translations.get(this.module.locales[i]));
                csv.newLine();
              }
            }
            finally {
              // Closes the writer even if writing fails part way through.
              csv.close(true);
            }
            JOptionPane.showMessageDialog(this.module.main.owner, I18n.AToms.tr("L'export s'est déroulé correctement"), I18n.AToms.tr("Fichier enregistré"), JOptionPane.INFORMATION_MESSAGE);
          }
        }
      }
    } else if ("IMPORT".equals(command)) {
      File dir = AbstractWindow.getCurrentDir("import/export/translate");
      JFileChooser fe = new JFileChooser(dir);
      fe.setMultiSelectionEnabled(false);
      fe.setFileFilter(CSVParametersDialog.CSV_FILTER);
      if (fe.showOpenDialog(this.module.main.owner) == JFileChooser.APPROVE_OPTION) {
        File currentDirectory = fe.getCurrentDirectory();
        if (currentDirectory != null) AbstractWindow.setCurrentDir("import/export/translate", currentDirectory);
        final File f = fe.getSelectedFile();
        // Anything other than a regular file, such as a directory, is reported and nothing is
        // read.
        if (f.isFile()) {
          final ObjectPair parameters = CSVParametersDialog.getCSVParametersWithCharset(this.module.main.owner);
          if (parameters != null) {
            // The whole file is processed inside the runnable, and the dialog title is updated per
            // row.
            this.params.clientTranslator.multipleSend("import",new RunnableClient() {public void runClient() throws Exception {
              boolean reload = false;

              CSVReader csv = new CSVReader(new InputStreamReader(new FileInputStream(f), (Charset) parameters.o1), ((char[]) parameters.o2)[0], ((char[]) parameters.o2)[1]);
              try {
                csv.nextString(); // ignore id
                csv.nextString(); // ignore alias
                csv.nextString(); // ignore default value

                // After the three skipped header fields, the rest of the header line gives the
                // locale codes, in the order of the translation columns in each row.
                String[] s = csv.readLine();
                Locale[] locales = new Locale[s.length];
                for (int i = 0 ; i < locales.length ; i++) {
                  locales[i] = StringHelper.parseLocale(s[i]);
                }

                // Each data row is read as id, alias field, default text, then the translations.
                while (!csv.isEndOfInput()) {
                  String id = csv.nextString();
                  // A row whose first field reads as null is passed over.
                  if (id == null) continue;
                  String alias = StringHelper.getStringOrNull(csv.nextString());
                  String global_alias = null;
                  // Splits at the first semicolon, mirroring export. "a;G" gives alias a and
                  // global G, ";G" gives no alias and global G, and "a" gives alias a alone.
                  if (alias != null) {
                    int i = alias.indexOf(';');
                    if (i >= 0) {
                      global_alias = alias.substring(i+1);
                      if (i == 0) alias = null;
                      else alias = alias.substring(0,i);
                    }
                  }

                  int idtxt;
                  // An alias takes priority over the id column when locating the text. An
                  // unparsable id gives -1, and a negative id sends the row to creation below.
                  if (alias != null) idtxt = SubModuleTranslator.this.params.clientTranslator.getTextIDFromAlias(alias);
                  else idtxt = StringHelper.parseInt(id, -1);

                  SubModuleTranslator.this.params.clientTranslator.setDialogTitle("import " + idtxt + (alias == null ? "" : " (" + alias + ")"));

                  Map translations;
                  // An unknown text is created in the current group with an empty default text.
                  // The alias is applied only for admins; other users get only a console message.
                  if (idtxt < 0) {
                    idtxt = SubModuleTranslator.this.params.clientTranslator.createText(null, SubModuleTranslator.this.group, "", null);
                    if (alias != null) {
                      if (SubModuleTranslator.this.params.isAdmin()) {
                        SubModuleTranslator.this.params.clientTranslator.setTextAlias(idtxt, alias);
                      }
                      else System.err.println("Not setting alias "+alias+" (you are not admin)");
                    }
                    // A new text starts from an empty map. An existing text starts from its server
                    // translations, so locales absent from the file keep their values.
                    translations = new HashMap();
                  } else {
                    translations = SubModuleTranslator.this.params.clientTranslator.getTranslationMapLocaleToString(idtxt);
                  }
                  // The global alias from the file is applied only for admins, whether the text is
                  // new or existing.
                  if (global_alias != null && SubModuleTranslator.this.params.isAdmin()) SubModuleTranslator.this.params.clientTranslator.setTextGlobalAlias(idtxt, global_alias);
                  translations.put(null, csv.nextString()); // default text
                  // The loop is bounded by both the row length and the header length, so short
                  // rows or extra trailing fields are tolerated. Empty cells are stored as null
                  // values.
                  s = csv.readLine(s);
                  for (int i = 0 ; i < s.length && i < locales.length ; i++) translations.put(locales[i], StringHelper.getStringOrNull(s[i]));
                  // Remembers whether any update reported a change, so that one reload is enough
                  // at the end.
                  reload |= SubModuleTranslator.this.params.clientTranslator.updateText(idtxt, translations);
                }
              }
              finally {
                csv.close(true);
              }

              // The table is reloaded only if some updateText call returned true.
              if (reload) SubModuleTranslator.this.textmodel.loadGroup();
            }});
          }
        }
        else JOptionPane.showMessageDialog(this.module.main.owner, I18n.AToms.tr("{0} n'est pas un fichier régulier.",new Object[] { f.toString() }), I18n.AToms.tr("Pas un fichier"), JOptionPane.ERROR_MESSAGE);
      }
    }
    return false;
  }
  
  /**
   * Opens the dialog for one text when the user holds at least WRITE on it; MANAGE also unlocks
   * group and global-alias editing. A non-null locale preselects that language in the dialog.
   */
  private void editTranslation (Text text, Locale locale) throws Exception {
    if (text.right >= RightConstants.WRITE) {
      // The selected row is captured before any reload so the selection can be restored
      // afterwards.
      int row = this.texts.getSelectedRow();
      DialogTranslation dial = new DialogTranslation(text.id, text.right >= RightConstants.MANAGE, locale);
      if (dial.shouldReload()) {
        this.textmodel.loadGroup();
        // When the text moved to another group it leaves this list, so the same row index is
        // reselected, provided the reloaded table still has that many rows.
        if (dial.groupChanged() && row < this.texts.getModel().getRowCount()) this.texts.setRowSelectionInterval(row,row);
      }
    } else JOptionPane.showMessageDialog(this.module.main.owner, this.params.getErrorMessage("#RIGHT"), I18n.AToms.tr("Action interdite"),  JOptionPane.WARNING_MESSAGE);
  }
  
  /**
   * Switches to another group. It recomputes the manage right, resets command states and reloads
   * the rows. DELETE_DOC stays off until a selection event turns it on, and NEW_DOC also needs
   * TranslateHelper to allow creation in the group.
   */
  void loadGroup(String group) throws Exception {
    this.group = group;
    this.groupmanage = this.params.clientTranslator.hasRightOnGroup(group, RightConstants.MANAGE);
    this.module.setEnabled("DELETE_DOC", false);
    this.module.setEnabled("NEW_DOC", this.groupmanage && TranslateHelper.allowCreateText(group));
    this.module.setEnabled("EXPORT", true);
    this.module.setEnabled("IMPORT", this.groupmanage);
    this.textmodel.loadGroup();
  }

  /**
   * OPEN needs exactly one selected text with WRITE. DELETE_DOC needs at least one selected text
   * with MANAGE, which is the same rule executeCommand applies when it builds the delete calls.
   */
  public void valueChanged (ListSelectionEvent e) {
    Text[] texts = this.textmodel.getSelectedTexts();
    if (texts != null) {
      this.module.setEnabled("OPEN",  texts.length == 1 && texts[0].right >= RightConstants.WRITE);
      boolean del = false;
      for (int i = texts.length - 1 ; i >= 0 ; i--) if (texts[i].right >= RightConstants.MANAGE) { del = true; break; }
      this.module.setEnabled("DELETE_DOC", del);
    }
    else {
      this.module.setEnabled("OPEN",  false);
      this.module.setEnabled("DELETE_DOC", false);
    }
  }

  /**
   * Renders string cells as plain text. The html.disable property stops Swing from interpreting
   * values that start with HTML markup.
   */
  private class CellRenderer extends DefaultTableCellRenderer {
    private CellRenderer () { putClientProperty("html.disable", Boolean.TRUE); }

    public final Component getTableCellRendererComponent (JTable texts, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // A newline is drawn as a return-arrow symbol, so a multiline value stays on one table row.
      if (value instanceof String && ((String) value).indexOf('\n') >= 0) {
        value = ((String) value).replace('\n', '\u21b2');
      }
      super.getTableCellRendererComponent(texts, value, isSelected, hasFocus, row, column);
      Font font = getFont();
      boolean italic = font.isItalic();
      // The renderer component is reused for every cell, so the font is switched both ways: plain
      // for editable content, italic for read-only content.
      if (SubModuleTranslator.this.textmodel.isContentEditable(row, column)) {
        if (italic) setFont(font.deriveFont(Font.PLAIN));
      } else {
        if (!italic) setFont(font.deriveFont(Font.ITALIC));
      }
      return this;
    }
  }

  /**
   * Table model over the Text array. It decides per cell what the user may edit, writes edits
   * straight to the server and routes double clicks on multiline cells to the dialog.
   */
  private class TextModel extends SimpleSortingTableModel implements MouseListener {
    /**
     * Rows in display order. swap reorders this array while sorting, so a view row index is also
     * an array index.
     */
    private Text[] alltexts = new Text[0];
    public TextModel(JTable table) { super(table); }

    /**
     * Reloads rows from the server and sizes the columns in characters. Start is the index of the
     * first locale column: 4 when the default column is shown, otherwise 3. Every width starts at
     * 4 characters.
     */
    private void loadGroup() throws Exception {
      int start = 3 + (SubModuleTranslator.this.module.readDefault ? 1 : 0);
      int[] columnDepth = new int[start + SubModuleTranslator.this.module.locales.length];
      Arrays.fill(columnDepth, 4);

      Document doc = SubModuleTranslator.this.params.clientTranslator.listTexts(SubModuleTranslator.this.group);
      synchronized (this.alltexts) {
        if (doc == null) this.alltexts =  new Text[0];
        else {
          List texts = doc.getRootElement().getChildren("text");
          this.alltexts =  new Text[texts.size()];
          for (int i = 0 ; i < this.alltexts.length ; i++) {
            Text text = new Text((Element) texts.get(i));
            // The id width is its digit count, for example id 1234 gives ceil(3.09) = 4.
            columnDepth[0] = Math.max(columnDepth[0], (int) Math.ceil(Math.log10(text.id.intValue())));
            if (text.alias != null) columnDepth[1] = Math.max(columnDepth[1], text.alias.length());
            if (text.global_alias != null) columnDepth[2] = Math.max(columnDepth[2], text.global_alias.length());
            // The readDefault check is needed because, without a default column, index 3 belongs
            // to the first locale.
            if (SubModuleTranslator.this.module.readDefault && text.defaulttext != null) columnDepth[3] = Math.max(columnDepth[3], text.defaulttext.length());
            for (int j = SubModuleTranslator.this.module.locales.length - 1 ; j >= 0 ; j--) {
              String txt = text.translations.get(SubModuleTranslator.this.module.locales[j]);
              if (txt != null) columnDepth[j + start] = Math.max(columnDepth[j + start], txt.length());
            }
            this.alltexts[i] = text;
          }
        }
      }
      // Views are notified before the widths are applied and sorting is run again.
      SubModuleTranslator.this.textmodel.fireTableDataChanged();

      TableColumnModel cm = SubModuleTranslator.this.texts.getColumnModel();
      // Each column gets 7 pixels per character plus one spare, capped at 50 characters. A
      // 12-character alias gives 7 * 13 = 91 pixels; anything longer than 49 characters gives 350.
      for (int i = columnDepth.length - 1 ; i >= 0 ; i--) cm.getColumn(i).setPreferredWidth(7 * Math.min(columnDepth[i] + 1, 50));

      // Sorts again on column 1, the alias column, after each reload.
      setOrder(1, false);
    }

    /**
     * Maps the selected view rows straight to array entries, which works because sorting keeps the
     * two orders the same. Returns null rather than an empty array when nothing is selected.
     */
    private Text[] getSelectedTexts () {
      int[] r = SubModuleTranslator.this.texts.getSelectedRows();
      if (r.length > 0) {
        Text[] texts;
        synchronized (this.alltexts) {
          texts = new Text[r.length];
          for (int i = r.length - 1 ; i >= 0 ; i--) texts[i] = this.alltexts[r[i]];
        }
        return texts;
      }
      return null;
    }

    /**
     * Linear search by id; does nothing when the id is not among the loaded rows.
     */
    private void selectText (int idtxt) {
      synchronized (this.alltexts) {
        for (int i = 0  ; i < this.alltexts.length ; i++) {
          if (this.alltexts[i].id.intValue() == idtxt) {
            SubModuleTranslator.this.texts.getSelectionModel().setSelectionInterval(i,i);
            return;
          }
        }
      }
    }
    /**
     * For example, three locales with the default column shown give 3 + 3 + 1 = 7 columns.
     */
    public int getColumnCount () { return 3 + SubModuleTranslator.this.module.locales.length + (SubModuleTranslator.this.module.readDefault ? 1 : 0); }

    public String getColumnName (int col) {
      synchronized (this.alltexts) {
        switch (col) {
          case 0: return I18n.AToms.tr("ID");
          case 1: return I18n.AToms.tr("Alias");
          case 2: return I18n.AToms.tr("Alias global");
          // Locale columns map to index col - 3 - 1 when the default column is shown, so col 5 is
          // locales[1]. Without it, col 3 is locales[0].
          case 3: return SubModuleTranslator.this.module.readDefault ? "(Def)" : StringHelper.localeToString(SubModuleTranslator.this.module.locales[col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0)]);
          default: return StringHelper.localeToString(SubModuleTranslator.this.module.locales[col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0)]);
        }  
      }
    }

    public Class<?> getColumnClass(int column) {
      switch (column) {
        // Typing the ID column as Integer keeps it out of the String renderer and gives it number
        // handling.
        case 0 : return Integer.class;
        default : return String.class;
      }
    }

    public int getRowCount () { synchronized (this.alltexts) { return this.alltexts.length; } }

    public Object getValueAt (int row, int col) {
      synchronized (this.alltexts) {
        switch (col) {
          case 0 : return this.alltexts[row].id;
          case 1 : return this.alltexts[row].alias;
          case 2 : return this.alltexts[row].global_alias;
          // Without a default column, case 3 falls through to default and returns the translation
          // for locales[0].
          case 3 : if (SubModuleTranslator.this.module.readDefault) return this.alltexts[row].defaulttext;
          default : return this.alltexts[row].translations.get(SubModuleTranslator.this.module.locales[col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0)]);
        } 
      }
    }
    
    /**
     * Editing rules for a cell: the ID never, the alias only for admins, the global alias with
     * MANAGE. The default column needs writeDefault and a locale column needs its writeLocales
     * flag, and both of those also need at least WRITE on the text.
     */
    private boolean isContentEditable (int row, int col) {
      switch (col) {
        case 0 : return false;
        case 1 : return SubModuleTranslator.this.params.isAdmin();
        case 2 :
          synchronized (this.alltexts) { return this.alltexts[row].right >= RightConstants.MANAGE; }
        // The break sends a writable default column on to the WRITE check. Without a default
        // column, case 3 falls into the locale rule.
        case 3 : if (SubModuleTranslator.this.module.readDefault) {
          if (!SubModuleTranslator.this.module.writeDefault) return false;
          break;
        }
        default : if (!SubModuleTranslator.this.module.writeLocales[col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0)]) return false;
      }
      synchronized (this.alltexts) { return this.alltexts[row].right >= RightConstants.WRITE; }
    }


    /**
     * On top of the rights rule, multiline values are not edited inline. mouseClicked uses exactly
     * this gap to open the dialog.
     */
    public boolean isCellEditable (int row, int col) {
      if (!isContentEditable(row, col)) return false;
      synchronized (this.alltexts) {
        if (col == 3 && SubModuleTranslator.this.module.readDefault) {
          if (this.alltexts[row].defaulttext != null && this.alltexts[row].defaulttext.indexOf('\n') >= 0) return false; // texte multiligne : édité dans le dialogue
        } else if (col > 3 || (col == 3 && !SubModuleTranslator.this.module.readDefault)) {
          String txt = this.alltexts[row].translations.get(SubModuleTranslator.this.module.locales[col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0)]);
          if (txt != null && txt.indexOf('\n') >= 0) return false; // texte multiligne : édité dans le dialogue
        }
        return true;
      }
    }

    /**
     * Each branch sends the value to the server first and changes the local Text and cell only if
     * that call succeeds; a failure is shown to the user. Values that are not strings are ignored.
     */
    public void setValueAt (Object val, int row, int col) {

      synchronized (this.alltexts) {
        if (val instanceof String) {
          Text txt = this.alltexts[row];
          switch (col) {
            // A blank alias is stored as null, which sends a null alias to the server.
            case 1 : if (SubModuleTranslator.this.params.isAdmin()) {
              String alias = StringHelper.getStringTrimOrNull((String) val);
              try {
                SubModuleTranslator.this.params.clientTranslator.setTextAlias(txt.id, alias);
                txt.alias = alias;
                fireTableCellUpdated(row, col);
              }
              catch (Exception e) {
                SubModuleTranslator.this.params.showErrorMessage(SubModuleTranslator.this.module.main.owner ,e);
              }
            }
            return;
            case 2 : if (txt.right >= RightConstants.MANAGE) {
              String global_alias = StringHelper.getStringTrimOrNull((String) val);
              try {
                SubModuleTranslator.this.params.clientTranslator.setTextGlobalAlias(txt.id, global_alias);
                txt.global_alias = global_alias;
                fireTableCellUpdated(row, col);
              }
              catch (Exception e) {
                SubModuleTranslator.this.params.showErrorMessage(SubModuleTranslator.this.module.main.owner ,e);
              }
            }
            return;
            // Without a default column, case 3 does not return, so column 3 is handled below as
            // locales[0].
            case 3 : if (SubModuleTranslator.this.module.readDefault) {
              if (SubModuleTranslator.this.module.writeDefault && txt.right >= RightConstants.WRITE) {
                String defaulttext = StringHelper.getStringOrNull((String) val);
                try {
                  // A null locale addresses the default text, the same key the translations map
                  // uses for it.
                  SubModuleTranslator.this.params.clientTranslator.updateText(txt.id.intValue(), defaulttext, null);
                  txt.defaulttext = defaulttext;
                  fireTableCellUpdated(row, col);
                }
                catch (Exception e) {
                  SubModuleTranslator.this.params.showErrorMessage(SubModuleTranslator.this.module.main.owner ,e);
                }
              }
              return;
            }
          }
          // Index of the locale column being edited, using the same offset rule as getValueAt.
          int i = col - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0);
          if (SubModuleTranslator.this.module.writeLocales[i] && txt.right >= RightConstants.WRITE) {
            String translation = StringHelper.getStringOrNull((String) val);
            try {
              SubModuleTranslator.this.params.clientTranslator.updateText(txt.id.intValue(), translation, SubModuleTranslator.this.module.locales[i]);
              txt.translations.put(SubModuleTranslator.this.module.locales[i], translation);
              fireTableCellUpdated(row,col);
            }
            catch (Exception e) { SubModuleTranslator.this.params.showErrorMessage(SubModuleTranslator.this.module.main.owner ,e); }
          }
        }
      }
    }
    
    /**
     * Called during sorting. Swapping the Text objects keeps row indexes equal to array indexes
     * for every other method.
     */
    protected void swap(int row1, int row2) {
      synchronized (this.alltexts) {
        Text tmp = this.alltexts[row1];
        this.alltexts[row1] = this.alltexts[row2];
        this.alltexts[row2] = tmp;
      }
    }

    /**
     * A double click with the left button on a cell that may be changed but is not
     * inline-editable, in practice a multiline value, opens the dialog. The event is consumed so
     * no other handler acts on it.
     */
    public void mouseClicked(MouseEvent event) {
      if (event.isConsumed()) return;
      if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() >= 2) {
        int r = SubModuleTranslator.this.texts.rowAtPoint(event.getPoint());
        int c = SubModuleTranslator.this.texts.columnAtPoint(event.getPoint());
        if (isContentEditable(r, c) && !isCellEditable(r, c)) {
          event.consume();
          // Gives a negative index for the ID, alias and default columns, and those open the
          // dialog on the default (null) locale.
          int loc = c - 3 - (SubModuleTranslator.this.module.readDefault ? 1 : 0);
          Locale locale = null;
          if (loc >= 0) locale = SubModuleTranslator.this.module.locales[loc];
          try { SubModuleTranslator.this.editTranslation(this.alltexts[r], locale); }
          catch (Exception e) { SubModuleTranslator.this.params.showErrorMessage(SubModuleTranslator.this.texts, e); }
        }
      }
    }

    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mousePressed(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
  }

  /**
   * One row, built from a text element: the id attribute, the right attribute (0 when absent or
   * unparsable), both aliases, the default child and one traduction child per locale keyed by its
   * code and country.
   */
  private class Text implements Comparable<Text> {
    private final Integer id;
    private final int right;
    private String alias;
    private String global_alias;
    private String defaulttext;
    private Map<Locale, String> translations;

    private Text(Element elm) {
      // A missing or non-numeric id makes Integer.valueOf throw NumberFormatException, so the
      // whole load fails.
      this.id = Integer.valueOf(elm.getAttributeValue("id"));
      this.right = StringHelper.parseInt(elm.getAttributeValue("right"), 0);
      this.alias = elm.getAttributeValue("alias");
      this.global_alias = elm.getAttributeValue("global_alias");
      this.defaulttext = elm.getChildText("default");
      Iterator it = elm.getChildren("traduction").iterator();
      this.translations = new HashMap();
      while (it.hasNext()) {
        Element translation = (Element) it.next();
        this.translations.put(new Locale(translation.getAttributeValue("code"), translation.getAttributeValue("country")), translation.getText());
      }
    }

    /**
     * Orders texts that have an alias before those without, by alias text; texts without an alias
     * are ordered by id. For example, alias "b" against no alias gives -1.
     */
    public int compareTo (Text r) {
      if (this.alias != null) {
        if (r.alias == null) return -1;
        return this.alias.compareTo(r.alias);
      } else if (r.alias != null) return 1;
      else return this.id.intValue() - r.id.intValue();
    }
  }

  /**
   * Dialog for one text: its group, alias, global alias and every translation, with a button that
   * fills translations from a web service. close reports whether the table must reload and whether
   * the text left its group.
   */
  private class DialogTranslation extends SimpleDialog implements LocaleChangeListener {
    private final int id_texte;
    private final String originalAlias;
    private final String originalGlobal_alias;
    private final String currentGroup;
    private final Map<Locale, String> originalTranslations;
    private final JComboBox group;
    private final JTextField alias, global_alias;
    private final JButton loadTranslations;
    private final LocaleChooserGroup lgroup;
    private final JTextArea texts;
    private final TranslatedTextArea ttexts;
    private boolean reload;
    private boolean groupChanged;
    private final boolean manage;


    /**
     * The text is fetched again from the server instead of taken from the table row, so the dialog
     * starts from current server data.
     */
    private DialogTranslation(int id_texte, boolean manage, Locale writableLocale) throws Exception {
      super((JFrame) SubModuleTranslator.this.module.main.owner, SubModuleTranslator.this.params, true);
      this.id_texte = id_texte;

      this.panelMain.setLayout(new GridBagLayout());
      this.lgroup = new LocaleChooserGroup(SubModuleTranslator.this.module.locales, SubModuleTranslator.this.module.readDefault);
      // A locale picked by double-clicking a column is preselected.
      if (writableLocale != null) this.lgroup.setCurrentLocale(writableLocale);
      this.manage = manage;

      Text text = new Text(params.clientTranslator.getAllTranslations(this.id_texte).getRootElement());
      if (text.alias  == null) setTitle(I18n.AToms.tr("Traduction ({0})", id_texte));
      else setTitle(I18n.AToms.tr("Traduction ({0})", new Object[] { id_texte+" "+text.alias }));
      this.originalTranslations = text.translations;

      GridBagConstraints leftgc = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,1,1,1), 0, 0);
      GridBagConstraints rightgc = new GridBagConstraints(1,0,2,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,1,1,1), 0, 0);

      this.panelMain.add(new JLabel(I18n.AToms.tr("Groupe")), leftgc);
      this.currentGroup = params.clientTranslator.getGroup(id_texte);
      // A group choice is offered only to managers, and only when TranslateHelper allows leaving
      // the current group. Candidate groups are the visible ones that allow moving in.
      if (manage && TranslateHelper.allowMoveFromGroup(this.currentGroup)) {
        List allowedGroups = SubModuleTranslator.this.module.getVisibleGroups();
        for (Iterator it = allowedGroups.iterator() ; it.hasNext() ; ) {
          Code next = (Code) it.next();
          if (!TranslateHelper.allowMoveToGroup(next.id)) it.remove();
        }
        // For non-admins, every candidate group is checked in one batch of hasRightOnGroup calls.
        if (!params.isAdmin()) {
          MethodCall[] methodsTL = new MethodCall[allowedGroups.size()];
          for (int i = methodsTL.length - 1 ; i >= 0 ; i--) methodsTL[i] = new MethodCall("hasRightOnGroup", ((Code) allowedGroups.get(i)).id, 3);
          MultipleSendIterator itTL = params.clientTranslator.multipleSend(methodsTL);
          try {
            while (itTL.hasNext()) {
              MultipleSendIterator.Result translator = itTL.next();
              String groupid = (String) translator.getMethod().parameters[0];
              // A group is removed when the call returns null or false, unless it is the current
              // group; the removal uses a Code built from that group id.
              if (!StringHelper.equals(groupid, this.currentGroup) && (translator.getResult() == null || !((Boolean) translator.getResult()).booleanValue()) && groupid != null) allowedGroups.remove(new Code(groupid, null));
            }
          } finally {
            itTL.close();
          }
        }
        // With one choice or none there is nothing to switch to, so a plain label is shown instead
        // of a combo box.
        if (allowedGroups.size() <= 1) this.group = null;
        else {
          this.group = new JComboBox(allowedGroups.toArray());
          // A text with no group preselects the first entry.
          if (this.currentGroup == null) this.group.setSelectedIndex(0);
          else this.group.setSelectedItem(new Code(this.currentGroup, this.currentGroup));
        }
      } else this.group = null;
      if (this.group == null) this.panelMain.add(new JLabel(this.currentGroup), rightgc);
      else this.panelMain.add(this.group, rightgc);

      leftgc.gridy++;
      rightgc.gridy++;
      this.panelMain.add(new JLabel(I18n.AToms.tr("Alias")), leftgc);
      this.originalAlias = text.alias;
      this.panelMain.add(this.alias = new JTextField(this.originalAlias), rightgc);
      // Only admins can edit the alias, and only managers the global alias; close applies the same
      // two rules when saving.
      this.alias.setEditable(params.isAdmin());
      leftgc.gridy++;
      rightgc.gridy++;
      this.panelMain.add(new JLabel(I18n.AToms.tr("Alias global")), leftgc);
      this.originalGlobal_alias = text.global_alias;
      rightgc.gridwidth = 1;
      this.panelMain.add(this.global_alias = new JTextField(this.originalGlobal_alias), rightgc);
      this.global_alias.setEditable(manage);
      rightgc.gridx++;
      rightgc.weightx = 0.0;
      ImageIcon loadIcon = ToolkitHelper.getIcon("images/locales/all.png");
      this.loadTranslations = new JButton(loadIcon);
      this.loadTranslations.setToolTipText(I18n.AToms.tr("Charger les traductions"));
      // Loading needs a global alias to query with. With manage, the key listener below re-checks
      // the field on every key release.
      this.loadTranslations.setEnabled(this.originalGlobal_alias != null);
      this.panelMain.add(this.loadTranslations, rightgc);
      this.loadTranslations.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent event) {
        String load = I18n.AToms.tr("Charger les traductions manquantes");
        String all = I18n.AToms.tr("Remplacer toutes les traductions");
        String trdialog[] = new String[] { load, all, I18n.AToms.tr("Annuler") };
        // Button index 0 fills only missing translations, 1 replaces all of them, and cancel or
        // closing the dialog matches neither case, so nothing happens.
        int response = JOptionPane.showOptionDialog(DialogTranslation.this, I18n.AToms.tr("Voulez-vous remplacer toutes les traductions, ou seulement charger les traductions manquantes?"), I18n.AToms.tr("Charger les traductions"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, trdialog, trdialog[0]);
        switch (response) {
          case 0 : case 1 :
            try {
              DialogTranslation.this.params.clientXML.multipleSend(trdialog[response], new RunnableClient () { public void runClient () throws Exception {
                // The service URL comes from server metadata. The global alias is URL-encoded into
                // the query, and caching is turned off so each request reaches the service.
                String url = DialogTranslation.this.params.clientXML.getATomsMeta("TRANSLATION_WEBSERVICE");
                URLConnection conn = new  URL(url + "?command=get&id=" + URLEncoder.encode(DialogTranslation.this.global_alias.getText(), "UTF-8")).openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);

                InputStream is = conn.getInputStream();
                Element txt;
                try {
                  SAXBuilder builder = new SAXBuilder();
                  // External general and parameter entities are turned off, so the response cannot
                  // make the parser fetch other resources.
                  builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  Document doc = builder.build(is);
                  txt = doc.getRootElement().getChild("text");
                } finally {
                  is.close();
                }

                // A response without a text child fails with a message naming the alias.
                if (txt == null) throw new NullPointerException("No translation found for alias "+DialogTranslation.this.global_alias.getText());

                LocalizedXML localizedXML = new LocalizedXML(txt, "text");
                for (int i = 0 ; i < SubModuleTranslator.this.module.locales.length ; i++) {
                  // Only writable locales are touched. Replace mode overwrites them; fill mode
                  // writes only where the current value is not VALID or is empty. A locale the
                  // service has no value for keeps its current text.
                  if (SubModuleTranslator.this.module.writeLocales[i] && (response != 0 || DialogTranslation.this.ttexts.getValueStatus(SubModuleTranslator.this.module.locales[i]) != ValueStatus.VALID || StringHelper.getStringOrNull(DialogTranslation.this.ttexts.getValue(SubModuleTranslator.this.module.locales[i])) == null)) {
                    Element xml = localizedXML.getXML(SubModuleTranslator.this.module.locales[i]);
                    if (xml != null) DialogTranslation.this.ttexts.setValue(SubModuleTranslator.this.module.locales[i], xml.getTextTrim());
                  }
                }
                // The default text follows the same fill or replace rule. Its source is the entry
                // without a locale, then French, then the first value the service returned.
                if (SubModuleTranslator.this.module.writeDefault && (response == 1|| DialogTranslation.this.ttexts.getValueStatus(null) != ValueStatus.VALID || StringHelper.getStringOrNull(DialogTranslation.this.ttexts.getValue(null)) == null)) {
                  Element xml = localizedXML.getXML(null);
                  if (xml == null) {
                    xml = localizedXML.getXML(new Locale("fr"));
                    if (xml == null) {
                      Collection c = localizedXML.getValues();
                      if (!c.isEmpty()) xml = (Element) c.iterator().next();
                    }
                  }
                  if (xml != null) DialogTranslation.this.ttexts.setValue(null, xml.getTextTrim());
                }
              }});
            }
            catch (Exception e) {
              DialogTranslation.this.params.showErrorMessage(DialogTranslation.this, e);
            }
        }
      }});
      // The listener is added only for managers, because for others the field is read-only and
      // cannot change.
      if (manage) this.global_alias.addKeyListener(new KeyAdapter () { public void keyReleased (KeyEvent event) { DialogTranslation.this.loadTranslations.setEnabled(StringHelper.getStringTrimOrNull(DialogTranslation.this.global_alias.getText()) != null); } });

      rightgc.gridwidth = 3;
      rightgc.gridx = 0;
      rightgc.weightx = 2.0;
      rightgc.weighty = 1.0;
      rightgc.gridy++;
      this.texts = new JTextArea();
      this.texts.setRows(5);
      this.ttexts = new TranslatedTextArea(this.texts, text.translations);
      // The default text is placed under the null locale only when the module shows defaults.
      if (SubModuleTranslator.this.module.readDefault) this.ttexts.setValue(null, text.defaulttext);
      LocaleChooser chooser = new LocaleChooser(this.lgroup);
      chooser.setTranslatedComponent(this.ttexts);
      // Editability is applied for the initial locale before listening, so the area starts in the
      // right state.
      refreshLocale(this.lgroup.getCurrentLocale());
      this.lgroup.addListener(this);

      this.panelMain.add(new JScrollPane(this.texts), rightgc);
      this.panelMain.add(chooser, new GridBagConstraints(3,rightgc.gridy,1,1,0.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, rightgc.insets,0,0));

      open();
    }

    public void localeChanged (LocaleChangeEvent e) {
        refreshLocale(e.getLocale());
      }

    /**
     * Makes the text area editable only for a writable language: a null locale means the default
     * text, and a locale missing from the module list is read-only. Read-only text is drawn gray.
     */
    private void refreshLocale (Locale locale) {
      boolean writable = false;
      if (locale != null) {
        for (int i = 0 ; i < SubModuleTranslator.this.module.locales.length ; i++) {
          if (locale.equals(SubModuleTranslator.this.module.locales[i])) {
            writable = SubModuleTranslator.this.module.writeLocales[i];
            break;
          }
        }
      } else writable = SubModuleTranslator.this.module.writeDefault;
      this.texts.setEditable(writable);
      this.texts.setForeground(writable ? Color.BLACK : Color.GRAY);
    }
    
    /**
     * Saving on OK starts from the original map, so translations the user may not write are sent
     * back unchanged. Aliases are sent only when they differ after trimming, and the group only
     * when a different one is picked.
     */
    protected String close(boolean ok) throws Exception {
      this.groupChanged = false;
      this.reload = false;
      if (ok) {    
        // on ne peut sauver que les traductions que l'on peut modifier
        Map translations = new HashMap(this.originalTranslations);
        if (SubModuleTranslator.this.module.writeDefault) translations.put(null, ttexts.getValue(null));
        for (int i = 0 ; i < SubModuleTranslator.this.module.locales.length ; i++) {
          if (SubModuleTranslator.this.module.writeLocales[i]) translations.put(SubModuleTranslator.this.module.locales[i], this.ttexts.getValue(SubModuleTranslator.this.module.locales[i]));
        }
        params.clientTranslator.updateText(this.id_texte, translations);
        if (params.isAdmin()) {
          String newAlias = StringHelper.getStringTrimOrNull(this.alias.getText());
          if (!StringHelper.equals(newAlias, this.originalAlias)) params.clientTranslator.setTextAlias(this.id_texte, newAlias);
        }
        if (this.manage) {
          String newGlobal_alias = StringHelper.getStringTrimOrNull(this.global_alias.getText());
          if (!StringHelper.equals(newGlobal_alias, this.originalGlobal_alias)) params.clientTranslator.setTextGlobalAlias(this.id_texte, newGlobal_alias);
          if (this.group != null) {
            Code group = (Code) this.group.getSelectedItem();
            if (!StringHelper.equals(this.currentGroup, group.id)) {
              this.groupChanged = params.clientTranslator.setGroup(this.id_texte, StringHelper.getStringOrNull(group.id));
            }
          }
        }
        // Set only after every call has succeeded, so a failure leaves reload false; cancelling
        // also leaves it false.
        this.reload = true;
      }
      return null;
    }

    /**
     * Read by editTranslation to decide whether the table must be reloaded.
     */
    boolean shouldReload () {
      return this.reload;
    }
    /**
     * True only when setGroup was called and returned true.
     */
    boolean groupChanged () { return this.groupChanged; }
  }
}
