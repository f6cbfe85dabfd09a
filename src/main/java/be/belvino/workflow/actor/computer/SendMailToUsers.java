/*
 * Sends one mail to a set of users. The mail child carries the subject, reply and sender as
 * attributes, the body as text, and a users element listing recipients. loadConfig detaches and
 * cleans that users element, saveConfig writes a clone of it back, and clone copies all fields,
 * cloning users so the two actors never share it.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Envoie un email aux utilisateurs specifies.
 */
public abstract class SendMailToUsers extends ActorComputer {

    /**
     * Le subject et le contenu du mail
     */
    protected String subject, text;

    /**
     * l'adresse de retour
     */
    protected String reply;

    /**
     * l'expediteur
     */
    protected String from;

    /**
     * L'element XML listant les utilisateurs destinataires
     */
    protected Element users;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            SendMailToUsers actor = (SendMailToUsers) this.create(this.getBaseClassName());
            actor.users = (Element) this.users.clone();
            actor.reply = this.reply;
            actor.subject = this.subject;
            actor.text = this.text;
            actor.from = this.from;
            return actor;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Envoyer un mail \u00e0 des utilisateurs");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.SendMailToUsers";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // The four strings are cleared first; users is left as it was when there is no mail child.
        this.reply = null;
        this.subject = null;
        this.text = null;
        this.from = null;
        Element mail = element.getChild("mail");
        if (mail != null) {
            // Detaching removes the users element from the mail child so it can be added elsewhere
            // later, since JDOM refuses to add an element that still has a parent.
            this.users = JDomHelper.clean((Element) mail.getChild("users").detach());
            this.subject = mail.getAttributeValue("subject");
            this.reply = mail.getAttributeValue("reply");
            if (this.reply != null) {
                this.reply = this.reply.trim();
                if (this.reply.length() == 0)
                    this.reply = null;
            }
            // Line breaks are stored as a backslash followed by n and restored here. A blank reply
            // or from becomes null.
            this.text = mail.getTextTrim().replace("\\n", "\n");

            this.from = mail.getAttributeValue("from");
            if (this.from != null) {
                this.from = this.from.trim();
                if (this.from.length() == 0)
                    this.from = null;
            }
        }
    }

    @Override
    protected void saveConfig(Element element) {
        Element mail = new Element("mail");
        element.addContent(mail);
        // A clone is added because this.users stays owned by the actor. Adding it directly would
        // attach it to element, and a later save would then try to add an element that already has
        // a parent.
        this.users.setName("users");
        mail.addContent((Element) this.users.clone());
        if (this.subject != null)
            mail.setAttribute("subject", this.subject);
        if (this.reply != null)
            mail.setAttribute("reply", this.reply);
        if (this.text != null)
            mail.addContent(this.text.replace("\n", "\\n"));
        if (this.from != null && this.from.trim().length() > 0)
            mail.setAttribute("from", this.from);
    }
}
