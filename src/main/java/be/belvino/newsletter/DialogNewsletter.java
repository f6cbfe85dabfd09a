/*
 * Dialog for sending a stored newsletter document to recipients picked from XML categories. open
 * reads the "newsletter-config" document to get the types, categories, column titles and an
 * optional preview URL, then builds the dialog, which shows itself at the end of its constructor.
 * The table model adds one row per category item that has a new ID and a new email address, and
 * double-clicking a row removes it. Sending builds a NewsletterLoader that posts the newsletter to
 * the server in batches of recipients, one batch per stream request.
 */
package be.belvino.newsletter;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.jdom.Document;
import org.jdom.Element;

public final class DialogNewsletter
      extends AbstractDialogNewsletter
      implements MouseListener {

   /**
    * Largest number of recipient elements put into one request; 2500 recipients become batches of
    * 1000, 1000 and 500.
    */
   private static final int MAX_PREPARE = 1000;

   /**
    * Throws IllegalStateException before any dialog is built in any of these cases: the config
    * alias does not give an id above zero, no document comes back, the root has another name, or
    * the types or categories list ends up empty.
    */
   public static void open(final Component owner, final Params params, final AbstractItemXML item)
         throws Exception {
      final int id = params.clientXML.getDocumentForAlias("atoms-newsletter");
      Document data = null;
      if (id > 0)
         data = params.clientXML.getDocument(id);
      if (data == null)
         throw new IllegalStateException("no config for newsletters");
      final Element root = data.getRootElement();
      if (!root.getName().equals("newsletter-config"))
         throw new IllegalStateException("config root must be 'newsletter-config'");

      // LinkedHashSet keeps the config order and drops repeats, so a type listed twice appears
      // once.
      final Set<String> types = new LinkedHashSet<String>();
      final Set<String> categories = new LinkedHashSet<String>();
      Element e = root.getChild("types");
      for (final Object o : e.getChildren("type"))
         types.add(((Element) o).getTextTrim());
      if (types.isEmpty())
         throw new IllegalStateException("no types in newsletter config");

      e = root.getChild("categories");
      for (final Object o : e.getChildren("category"))
         categories.add(((Element) o).getTextTrim());
      if (categories.isEmpty())
         throw new IllegalStateException("no categories in newsletter config");

      new DialogNewsletter(Utils.getFirstFrameOrDialog(owner), params, types, categories, root, item);
   }

   private final String firstName, lastName, email, previewURL;
   private final boolean previewAuthenticate;

   /**
    * Uses the link, bPreview, table and dialog fields of the base class. Making the dialog visible
    * is the last step, so the columns, link and preview settings are all in place before the user
    * can act.
    */
   @SuppressWarnings("unchecked")
   private DialogNewsletter(final Window owner, final Params params, final Set<String> types, final Collection<String> categories,
                            final Element root, final AbstractItemXML item)
         throws Exception {
      super(params, owner, types, categories);

      // Maps each column element's type attribute to the column title it names. Types other than
      // the three known ones are ignored, a repeated type keeps its last title, and a missing type
      // leaves its title as an empty string.
      String aColumn = "", bColumn = "", cColumn = "";
      Element e = root.getChild("columns");
      for (final Element e2 : (List<Element>) e.getChildren("column")) {
         e = e2;
         final String type = e.getAttributeValue("type");
         if (type.equals("first-name")) {
            aColumn = e.getTextTrim();
            continue;
         }
         if (type.equals("last-name")) {
            bColumn = e.getTextTrim();
            continue;
         }
         if (type.equals("email")) {
            cColumn = e.getTextTrim();
            continue;
         }
      }
      firstName = aColumn;
      lastName = bColumn;
      email = cColumn;

      // Finds the first button whose action command is "OK" and turns it into the send button; the
      // loop stops at that match.
      for (final Iterator it = getAbstractButtonIterator(); it.hasNext();) {
         final AbstractButton button = (AbstractButton) it.next();
         if ("OK".equals(button.getActionCommand())) {
            button.setIcon(ToolkitHelper.getIcon("images/rich_text.gif"));
            button.setText(I18n.AToms.tr("Envoyer"));
            break;
         }
      }

      // open the newsletter
      if (item != null && item.isDocument() && item.getType().equals("newsletter"))
         link.set(params, String.valueOf(item.getIDD()), String.valueOf(item.getIDC()), item.toString(), item.getType(), "Newsletter");
      else
         link.set(params, null, null, null, null, I18n.AToms.tr("Lettre d'information"));
      link.setMask("newsletter");

      // store the preview url
      e = root.getChild("previewURL");
      // A blank previewURL element counts as absent, and then the preview button is both hidden
      // and disabled. Authentication applies only when the attribute is "true", in any letter
      // case.
      if (e != null && e.getTextTrim().length() > 0) {
         previewURL = e.getTextTrim();
         previewAuthenticate = "true".equalsIgnoreCase(e.getAttributeValue("authenticate"));
      } else {
         previewURL = null;
         previewAuthenticate = false;
         bPreview.setVisible(false);
         bPreview.setEnabled(false);
      }

      table.addMouseListener(this);
      dialog.setVisible(true);
   }

   /**
    * Row data: the base keeps the document ID and email, and this adds the names, which stay null
    * when the category lacks those columns.
    */
   private static final class Item
         extends AbstractDialogNewsletter.AbstractItem {
      final String firstName, lastName;

      Item(final int IDD, final String firstName, final String lastName, final String eMail) {
         super(IDD, eMail);
         this.firstName = firstName;
         this.lastName = lastName;
      }
   }

   /**
    * Table model with three String columns; the constructor installs the model on the table it is
    * given.
    */
   final class Model
         extends AbstractDialogNewsletter.AbstractModel<Item> {

      public Model(final JTable table) {
         super(table);
         table.setModel(this);
      }

      public int getColumnCount() {
         return 3;
      }

      public Class<?> getColumnClass(final int column) {
         return String.class;
      }

      /**
       * Looks up the configured email, first-name and last-name titles in the selected module's
       * title-to-column map. Without an email column it only warns the user and adds nothing. A
       * missing name column just prints a warning and leaves that name null.
       */
      @Override
      protected void add(final AbstractItemXML[] items) {
         if (items == null)
            return;
         final Map<String, String> titleToColumn = ((ModuleXML) selected).getTitleToColumn();
         final String email = titleToColumn.get(DialogNewsletter.this.email);
         if (email == null) {
            JOptionPane.showMessageDialog(owner, I18n.AToms.tr("Cette cat\u00e9gorie ne contient pas de colonne correspondant " +
                                                   "\u00e0 l''email utilis\u00e9 pour la newsletter ({0}).",
                                                   new Object[]{DialogNewsletter.this.email}),
                                          I18n.AToms.tr("Colonne manquante"), JOptionPane.WARNING_MESSAGE);
            return;
         }
         String firstName = titleToColumn.get(DialogNewsletter.this.firstName);
         if (firstName == null)
            System.err.println("Warning, no column for first name: " + DialogNewsletter.this.firstName);
         String lastName = titleToColumn.get(DialogNewsletter.this.lastName);
         if (lastName == null)
            System.err.println("Warning, no column for last name: " + DialogNewsletter.this.lastName);

         String fname = null, lname = null;
         // go through the items and add those not yet listed
         for (final AbstractItemXML i : items) {
            // Skips null entries, non-documents and IDs already listed, then also skips an email
            // already present, so one address found in two documents gives one row.
            if (i == null || !i.isDocument() || containsIdd(i.getIDD()))
               continue;
            final String value = i.getValue(email);
            if (containsEmail(value))
               continue;
            // fname and lname are reassigned on every pass when their column exists and stay null
            // otherwise, so no name carries over from an earlier item.
            if (firstName != null)
               fname = i.getValue(firstName);
            if (lastName != null)
               lname = i.getValue(lastName);
            add(new Item(i.getIDD(), fname, lname, value));
         }
      }

      public String getColumnName(final int column) {
         switch (column) {
            case 0:
               return I18n.AToms.tr("adresse e-mail");
            case 1:
               return I18n.AToms.trc("nom de famille", "Nom");
            case 2:
               return I18n.AToms.tr("Pr\u00e9nom");
            default:
               return null;
         }
      }

      /**
       * Column order matches getColumnName: 0 is the email, 1 the last name, 2 the first name, and
       * any other index returns null.
       */
      public Object getValueAt(final int row, final int column) {
         final Item item = getItem(row);
         switch (column) {
            case 0:
               return item.getEmail();
            case 1:
               return item.lastName;
            case 2:
               return item.firstName;
            default:
               return null;
         }
      }
   }

   /**
    * Creates the Model once and returns the same instance on later calls; synchronized so two
    * callers cannot build two models.
    */
   @Override
   protected synchronized AbstractModel<? extends AbstractItem> createModel(final JTable table) {
      if (model == null)
         model = new Model(table);
      return model;
   }

   private Model model;

   public void mouseClicked(final MouseEvent e) {
      try {
         // user has double-clicked a row of result table
         if (e.getSource() != table ||
             e.getClickCount() != 2)
            return;
         // Selecting exactly the clicked row first makes the "DEL" command act on that row only.
         // Any exception goes to params.showErrorMessage instead of leaving the event handler.
         final int row = table.rowAtPoint(e.getPoint());
         table.getSelectionModel().setSelectionInterval(row, row);
         // simulate user pressing the Delete button
         executeCommand(table, "DEL");
      } catch (final Exception ex) {
         params.showErrorMessage(table, ex);
      }
   }

   /**
    * Only double clicks matter, so the other mouse events are left empty.
    */
   public void mousePressed(final MouseEvent e) {

   }

   public void mouseReleased(final MouseEvent e) {

   }

   public void mouseEntered(final MouseEvent e) {

   }

   public void mouseExited(final MouseEvent e) {

   }

   @Override
   protected String getPreviewURL() {
      return previewURL;
   }

   @Override
   protected boolean isPreviewAuthenticate() {
      return previewAuthenticate;
   }

   /**
    * Each send gets a fresh loader, so the batches are built from the recipient list as it stands
    * when sending starts.
    */
   @Override
   protected XmlLoader doSend(final String from) throws Exception {
      return new NewsletterLoader();
   }

   /**
    * Builds one "mail" document and reuses it for every batch. The constructor fills in from,
    * subject and the batch list, and each getNextStream call swaps the recipients under the shared
    * "to" element.
    */
   private class NewsletterLoader
         extends AbstractDialogNewsletter.XmlLoader {

      private final Document newsletter;
      private final Element to;
      private final LinkedList<List<Element>> list;

      private NewsletterLoader()
            throws Exception {
         super();
         // link.id must parse as an integer, or NumberFormatException stops the send before
         // anything is posted.
         final Document doc = params.clientXML.getDocument(Integer.parseInt(link.id));
         newsletter = new Document(new Element("mail"));
         newsletter.getRootElement().setAttribute("idn", link.id);
         // from and subject are cloned because a JDOM element can have only one parent. When
         // either is missing, an empty element keeps the mail structure the same.
         Element e = doc.getRootElement().getChild("from");
         if (e == null)
            newsletter.getRootElement().addContent(new Element("from"));
         else
            newsletter.getRootElement().addContent((Element) e.clone());
         e = doc.getRootElement().getChild("subject");
         if (e == null)
            newsletter.getRootElement().addContent(new Element("subject"));
         else
            newsletter.getRootElement().addContent((Element) e.clone());
         newsletter.getRootElement().addContent(to = new Element("to"));
         list = new LinkedList<List<Element>>();
         final List<Item> listItems = model.getItems();
         // An empty recipient list leaves no batches, so the first getNextStream returns null and
         // nothing is posted.
         if (!listItems.isEmpty()) {
            // recipients are sent in batches of at most MAX_PREPARE
            List<Element> children = new ArrayList<Element>();
            for (final Item i : listItems) {
               // A new batch starts only when the current one is full and another recipient
               // follows, so the final add never appends an empty batch.
               if (children.size() >= MAX_PREPARE) {
                  list.add(children);
                  children = new ArrayList<Element>();
               }
               // Each recipient carries its document ID and the type "xml"; mail, prenom and nom
               // are set only when their value is not null.
               final Element abonne = new Element("abonne");
               abonne.setAttribute("id", String.valueOf(i.getIdd()));
               if (i.getEmail() != null)
                  abonne.setAttribute("mail", i.getEmail());
               if (i.firstName != null)
                  abonne.setAttribute("prenom", i.firstName);
               if (i.lastName != null)
                  abonne.setAttribute("nom", i.lastName);
               abonne.setAttribute("type", "xml");
               children.add(abonne);
            }
            list.add(children);
         }
      }

      @Override
      protected InputStream getNextStream()
            throws Exception {
         // Returns null once every batch has been taken, which ends the sequence of streams.
         if (list.isEmpty())
            return null;
         // setContent replaces the previous batch, so each request carries only its own recipients
         // while from, subject and idn stay the same.
         to.setContent(list.removeFirst());
         return params.clientNEWS.sendNewsletter(null, newsletter);
      }
   }
}
