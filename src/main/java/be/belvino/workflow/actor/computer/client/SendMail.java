/*
 * Edits the actor's mail settings (recipients, subject, sender, reply-to address and body text) in
 * a modal dialog. Right-clicking the body opens a popup whose entries insert placeholders such as
 * [:docName] or {xpath} into the last clicked text area. OK refuses an empty recipient, subject or
 * body, and otherwise stores all five fields, turning a blank sender or reply-to into null. Cancel
 * stores nothing. After the blocking dialog closes, edit trims every stored field again and nulls
 * out any that are blank.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.TextAreaPainter;
import be.belvino.util.swing.syntax.tokenmarker.ATomsParamTokenMarker;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class SendMail extends be.belvino.workflow.actor.computer.SendMail {

   private final class DialogEdit extends JDialog implements ActionListener, MouseListener {
      private JTextField            tfRecipient;
      private JTextField            tfFrom;
      private JTextField            tfReply;
      private JTextField            tfSubject;
      private JEditTextArea         taText;
      /**
       * Text area most recently clicked, which placeholder menu items write into; while it is
       * null, menu actions do nothing.
       */
      private JEditTextArea         selected;
      private JButton               bOk;
      private JButton               bCancel;
      
      private JPopupMenu            popup;

      DialogEdit(WorkflowGraph editor, JDialog owner) throws Exception {
         super(owner, I18n.AToms.tr("Envoi de mail"), true);

         getContentPane().setLayout(new BorderLayout());

         JPanel p;
         getContentPane().add(p = new JPanel(new TableLayout(2)), "North");
         p.add(new JLabel(I18n.AToms.tr("Destinataires :")));
         // Fields start from the actor's current values; a null value gives an empty field.
         p.add(tfRecipient = new JTextField(recipient, 40));
         tfRecipient.setToolTipText(
            I18n.AToms.tr("liste d'adresses mail séparées par des virgules")
         );
         p.add(new JLabel(I18n.AToms.tr("Sujet :")));
         p.add(tfSubject = new JTextField(subject, 40));
         p.add(new JLabel(I18n.AToms.tr("De :")));
         p.add(tfFrom = new JTextField(from, 40));
         p.add(new JLabel(I18n.AToms.tr("Répondre à :")));
         p.add(tfReply = new JTextField(reply, 40));

         taText = new JEditTextArea(true);
         taText.setText(text);
         taText.setTokenMarker(new ATomsParamTokenMarker());
         getContentPane().add(taText, "Center");
         taText.setBorder(new TitledBorder(I18n.AToms.tr("Texte")));

         getContentPane().add(p = new JPanel(new FlowLayout()), "South");
         p.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
         bOk.addActionListener(this);
         p.add(bCancel = new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
         bCancel.addActionListener(this);

         // Each item's label is the placeholder name that actionPerformed inserts; this dialog
         // listens to all of them and tells them apart from the buttons by source type.
         popup = new JPopupMenu();
         popup.add(new JMenuItem("docName")).addActionListener(this);
         popup.add(new JMenuItem("docIDD")).addActionListener(this);
         popup.add(new JMenuItem("host")).addActionListener(this);
         popup.add(new JMenuItem("firstAuthorLogin")).addActionListener(this);
         popup.add(new JMenuItem("firstAuthorMail")).addActionListener(this);
         popup.add(new JMenuItem("firstAuthorName")).addActionListener(this);
         popup.add(new JMenuItem("firstAuthorID")).addActionListener(this);
         popup.add(new JMenuItem("currentAuthorLogin")).addActionListener(this);
         popup.add(new JMenuItem("currentAuthorMail")).addActionListener(this);
         popup.add(new JMenuItem("currentAuthorName")).addActionListener(this);
         popup.add(new JMenuItem("currentAuthorID")).addActionListener(this);
         popup.add(new JMenuItem("lastAuthorLogin")).addActionListener(this);
         popup.add(new JMenuItem("lastAuthorMail")).addActionListener(this);
         popup.add(new JMenuItem("lastAuthorName")).addActionListener(this);
         popup.add(new JMenuItem("lastAuthorID")).addActionListener(this);
         popup.add(new JMenuItem("nextAuthorLogin")).addActionListener(this);
         popup.add(new JMenuItem("nextAuthorMail")).addActionListener(this);
         popup.add(new JMenuItem("nextAuthorName")).addActionListener(this);
         popup.add(new JMenuItem("nextAuthorID")).addActionListener(this);
         popup.add(new JMenuItem("infoAuthorLogin")).addActionListener(this);
         popup.add(new JMenuItem("infoAuthorMail")).addActionListener(this);
         popup.add(new JMenuItem("infoAuthorName")).addActionListener(this);
         popup.add(new JMenuItem("infoAuthorID")).addActionListener(this);
         popup.add(new JMenuItem("dateFirst")).addActionListener(this);
         popup.add(new JMenuItem("dateCurrent")).addActionListener(this);
         popup.add(new JMenuItem("millisFirst")).addActionListener(this);
         popup.add(new JMenuItem("millisCurrent")).addActionListener(this);
         popup.add(new JMenuItem("ownerLogin")).addActionListener(this);
         popup.add(new JMenuItem("ownerMail")).addActionListener(this);
         popup.add(new JMenuItem("xpath")).addActionListener(this);

         // The body's listener sits on its painter; mouseClicked maps a painter source back to its
         // text area through getTextArea.
         tfSubject.addMouseListener(this);
         tfRecipient.addMouseListener(this);
         taText.getPainter().addMouseListener(this);

         Utils.pack(this);
         setVisible(true);
      }

      public void actionPerformed(ActionEvent evt) {
         try {
            Object o = evt.getSource();
            if (o == bCancel) {
               dispose();
            }
            else if (o == bOk) {
               String s;
               // Checks run in the order recipient, subject, body; the first blank one shows an
               // error and returns, keeping the dialog open with nothing stored.
               if ((s = tfRecipient.getText().trim()).length() == 0) {
                  JOptionPane.showMessageDialog(
                     this,
                     I18n.AToms.tr("Destinataire indéterminé"),
                     I18n.AToms.tr("Erreur"),
                     JOptionPane.ERROR_MESSAGE
                  );
                  return;
               }
               if ((s = tfSubject.getText().trim()).length() == 0) {
                  JOptionPane.showMessageDialog(
                     this,
                     I18n.AToms.tr("Pas de sujet"),
                     I18n.AToms.tr("Erreur"),
                     JOptionPane.ERROR_MESSAGE
                  );
                  return;
               }
               // After this check s holds the trimmed body, which is stored as text below.
               if ((s = taText.getText().trim()).length() == 0) {
                  JOptionPane.showMessageDialog(
                     this,
                     I18n.AToms.tr("Pas de texte"),
                     I18n.AToms.tr("Erreur"),
                     JOptionPane.ERROR_MESSAGE
                  );
                  return;
               }
               // Recipient and subject are stored trimmed; reply-to and sender are optional, so
               // blank ones become null.
               recipient = tfRecipient.getText().trim();
               subject = tfSubject.getText().trim();
               text = s;
               reply = tfReply.getText().trim();
               if (reply.length() == 0) {
                  reply = null;
               }
               from = tfFrom.getText().trim();
               if (from.length() == 0) {
                  from = null;
               }
               // Only an OK that passes all three checks closes the dialog.
               dispose();
            }
            else if (o instanceof JMenuItem && selected != null) {
               String s;
               // A label containing xpath in any letter case inserts {xpath}; any other label is
               // wrapped as [:label], so ownerMail gives [:ownerMail]. The text replaces the
               // current selection of the chosen text area.
               if ((s = ((JMenuItem)o).getText()).toLowerCase().indexOf("xpath") >= 0) {
                  selected.setSelectedText("{xpath}");
               }
               else {
                  selected.setSelectedText("[:"+ s +"]");
               }
            }
         }
         catch(Exception ex) {
            ex.printStackTrace();
         }
      }

      public void mouseReleased(MouseEvent evt) {
      }
      public void mousePressed(MouseEvent evt) {
      }
      /**
       * Only a JEditTextArea or painter source sets selected; any other source keeps the previous
       * one.
       */
      public void mouseClicked(MouseEvent evt) {
         if (evt.getSource() instanceof JEditTextArea) {
            selected = (JEditTextArea)evt.getSource();
         }
         else if (evt.getSource() instanceof TextAreaPainter) {
            selected = ((TextAreaPainter)evt.getSource()).getTextArea();
         }
         // The popup opens over the selected text area at the click's coordinates, for a meta-down
         // click or any button other than the first.
         if (selected != null && (evt.isMetaDown() || evt.getButton() != MouseEvent.BUTTON1)) {
            popup.show(selected, evt.getX(), evt.getY());
         }
      }
      public void mouseEntered(MouseEvent evt) {
      }
      public void mouseExited(MouseEvent evt) {
      }
   }

   /**
    * The constructor shows the modal dialog and returns only once it is disposed, so the clean-up
    * below runs after either OK or Cancel.
    */
   public void edit(Object owner, Object editor_) throws Exception {

      new DialogEdit((WorkflowGraph)editor_, (JDialog)owner);

      // Each field is trimmed and set to null when empty, so blank values never stay stored; this
      // also runs after Cancel on the values kept from before, so a recipient of "  " becomes
      // null.
      if (recipient != null) {
         if ((recipient = recipient.trim()).length() == 0) {
            recipient = null;
         }
      }

      if (reply != null) {
         if ((reply = reply.trim()).length() == 0) {
            reply = null;
         }
      }

      if (subject != null) {
         if ((subject = subject.trim()).length() == 0) {
            subject = null;
         }
      }

      if (text != null) {
         if ((text = text.trim()).length() == 0) {
            text = null;
         }
      }

      if (from != null) {
         if ((from = from.trim()).length() == 0) {
            from = null;
         }
      }
   }
}
