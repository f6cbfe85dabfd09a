/*
 * Configures and runs a step that links the current document into categories the user picks. The
 * dialog edits the inherited show, url, authenticate and categories fields. executeOnClient takes
 * the offered categories either from an XML list fetched from the URL or from the stored list,
 * lets the user choose among them, and adds one link for each choice. In the dialog, categories
 * are edited as semicolon-separated text.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.parser.Expression;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.URLInputVerifier;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.Editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class Link extends be.belvino.workflow.actor.human.Link implements ClientActor {
  @Override
  public void edit(Object parent, Object graph) throws Exception {
    new DialogEdit((WorkflowGraph) graph, (JDialog) parent);
  }

  private final class DialogEdit extends SimpleDialog implements ActionListener {
    private final WorkflowGraph graph;
    private final JCheckBox cbShow;
    private final JCheckBox cbAuthenticate;
    private final JTextField tfURL;
    private final JTextField tfCategories;
    private final JButton bCats;

    DialogEdit(final WorkflowGraph graph, JDialog parent) throws Exception {
      super(parent, graph.editor.params, true);
      this.graph = graph;
      // The three column panels each get one component per row, with empty labels as spacers, so
      // the GridLayout rows line up across the columns.
      JPanel pLabel = new JPanel(new GridLayout(0, 1));
      JPanel pCheck = new JPanel(new GridLayout(0, 1));
      JPanel pButton = new JPanel(new GridLayout(0, 1));
      panelMain.add(pLabel, BorderLayout.WEST);
      panelMain.add(pCheck, BorderLayout.CENTER);
      panelMain.add(pButton, BorderLayout.EAST);
      {
        pLabel.add(new JLabel(I18n.AToms.tr("Fiche :"), JLabel.RIGHT));
        pCheck.add(cbShow = new JCheckBox(I18n.AToms.tr("Montrer la fiche avant"), show));
        pButton.add(new JLabel());
        pLabel.add(new JLabel(I18n.AToms.tr("URL pour les catégories :"), JLabel.RIGHT));
        pCheck.add(tfURL = new JTextField(url, 32));
        pButton.add(new JLabel());
        tfURL.setToolTipText(I18n.AToms
            .tr("<html>"
                + "<p>Recevoir les catégories à partir d'une URL au lieu de celles définies ci-dessous:</p>"
                + "<p>&lt;categories&gt;</p>" + "<blockquote>&lt;category id=\"...\" /&gt;</blockquote>"
                + "<blockquote>&lt;category id=\"...\" /&gt;</blockquote>" + "<p>&lt;/categories&gt;</p>"));
        pLabel.add(new JLabel(I18n.AToms.tr("Pour cette URL :"), JLabel.RIGHT));
        pCheck.add(cbAuthenticate = new JCheckBox(I18n.AToms.tr("Authentifier l'utilisateur en cours"), authenticate));
        pButton.add(new JLabel());
        pLabel.add(new JLabel(I18n.AToms.tr("Catégories :"), JLabel.RIGHT));
        pCheck.add(tfCategories = new JTextField(32));
        pButton.add(bCats = new JButton(I18n.AToms.tr("Choisir")));
        bCats.addActionListener(this);
      }
      // Attaches a verifier to the URL field, built with params.host.
      new URLInputVerifier(tfURL, params.host, false);
      readList(categories);
      open();
    }

    /**
     * Writes the entries as semicolon-separated text, showing a category's alias instead of a
     * positive numeric id when an alias exists. For example, ["12", "abc"] with the alias "news"
     * for category 12 gives "news;abc".
     */
    private void readList(ArrayList<String> list) throws Exception {
      StringBuilder stringBuilder = new StringBuilder();
      for (String id : list) {
        if (stringBuilder.length() > 0) {
          stringBuilder.append(';');
        }
        int idcat = StringHelper.parseInt(id, -1);
        if (idcat > 0) {
          String alias = params.clientXML.getAliasForCategory(idcat);
          if (alias != null) {
            id = alias;
          }
        }
        stringBuilder.append(id);
      }
      tfCategories.setText(stringBuilder.toString());
    }

    /**
     * Splits on ';', trims each token and skips empty ones. Tokens are added exactly as written,
     * so an alias stays an alias.
     */
    private void fromText(ArrayList<String> list, String text) {
      Tokenizer tokenizer = new Tokenizer(text, ';');
      while (tokenizer.hasMoreTokens()) {
        String token = StringHelper.getStringTrimOrNull(tokenizer.next());
        if (token != null) {
          list.add(token);
        }
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        if (e.getSource() == bCats) {
          // The picker starts from the entries currently in the text. When selectMulti returns
          // true, the text is rewritten from the returned list.
          ArrayList list = new ArrayList();
          fromText(list, tfCategories.getText());
          if (DialogPickCat.selectMulti(this, graph.editor.params, I18n.AToms
              .tr("Choisissez les catégories où les liens pourront être créés"), list, null)) {
            readList(list);
          }
        } else {
          // Any other source goes to SimpleDialog's handler.
          super.actionPerformed(e);
        }
      } catch (Exception x) {
        params.showErrorMessage(this, x);
      }
    }

    /**
     * Returns null to accept. On OK, when both the URL and the categories are filled in, it
     * returns the message text and stores nothing. When state is false, the fields are left
     * unchanged.
     */
    @Override
    protected String close(boolean state) {
      if (!state) {
        return null;
      }
      if (tfURL.getText().trim().length() > 0 && tfCategories.getText().trim().length() > 0) {
        return I18n.AToms.tr("Choisissez soit une URL, soit des catégories.");
      }
      show = cbShow.isSelected();
      // A blank URL becomes null, and executeOnClient then falls back to the stored categories.
      url = StringHelper.getStringTrimOrNull(tfURL.getText());
      authenticate = cbAuthenticate.isSelected();
      // The list is cleared and refilled from the text, so removing an entry from the text removes
      // it from the step.
      categories.clear();
      fromText(categories, tfCategories.getText());
      return null;
    }
  }

  @Override
  public boolean executeOnClient(final Context context) throws Exception {
    // If opening the record fails, the error is printed and the linking still goes ahead.
    if (show) {
      try {
        Editor.edit(context.owner, context.params, null, context.idd, -1, true, true, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ArrayList categories = new ArrayList();
    if (url != null) {
      String urlText = context.params.clientXML.getURL(url).toString();
      if (urlText.indexOf('?') > 0) {
        urlText += "&"; //$NON-NLS-1$
      } else {
        urlText += "?"; //$NON-NLS-1$
      }
      urlText += "IDD=" + context.idd; //$NON-NLS-1$
      if (authenticate) {
        // With authentication on, the URL that already carries IDD is wrapped by
        // getAuthenticatedURL and then resolved again by getURL.
        urlText = context.params.clientXML.getAuthenticatedURL(urlText);
        urlText = context.params.clientXML.getURL(urlText).toString();
      }
      SAXBuilder builder = new SAXBuilder();
      // Do not resolve external entities from the remote document
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = builder.build(new URL(urlText));
      Element root = doc.getRootElement();
      // Each "category" child of the root adds its id attribute. A child without that attribute
      // adds null.
      for (Object o : root.getChildren("category")) {
        categories.add(((Element) o).getAttributeValue("id"));
      }
    } else {
      categories.addAll(this.categories);
    }
    // With no categories to offer, the step fails without showing the picker.
    if (categories.isEmpty()) {
      return false;
    }
    // The list starts from the ProposeLink value in the context info and holds the chosen entries
    // after selectMulti returns.
    ArrayList list = StringHelper.fromString(Expression.toString(context.info.get("ProposeLink")));
    if (!DialogPickCat.selectMulti(context.owner, context.params, I18n
        .AToms.tr("Choisissez les catégories où lier le document"), list, categories)) {
      // When selectMulti returns false, the step fails and no link is added.
      return false;
    }
    for (int i = 0, n = list.size(); i < n; i++) {
      // Each chosen entry must be a decimal id. Otherwise Integer.parseInt throws
      // NumberFormatException, and any links already added stay in place.
      context.params.clientXML.addLink(context.idd, Integer.parseInt((String) list.get(i)));
    }
    return true;
  }
}
