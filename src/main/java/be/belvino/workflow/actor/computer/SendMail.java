/*
 * Holds the recipient, subject, body, reply address and sender of one mail, all stored on a single
 * mail child: the addresses and subject as attributes, the body as text. loadConfig resets every
 * field before reading, saveConfig writes only non-null values, and clone copies all five strings
 * into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Envoie un email au destinataire specifie.
 */
public abstract class SendMail extends ActorComputer {

    /**
     * Le destinataire, le subject et le contenu du mail
     */
    protected String recipient, subject, text;

    /**
     * l'adresse de retour
     */
    protected String reply;

    /**
     * l'expediteur
     */
    protected String from;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            SendMail actor = (SendMail) this.create(this.getBaseClassName());
            actor.reply = this.reply;
            actor.recipient = this.recipient;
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
        return I18n.AToms.tr("Envoyer un mail");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.SendMail";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // All fields are cleared first, so a config without a mail child leaves them null instead
        // of keeping earlier values.
        this.reply = null;
        this.subject = null;
        this.text = null;
        this.recipient = null;
        this.from = null;
        Element mail = element.getChild("mail");
        if (mail != null) {
            this.recipient = mail.getAttributeValue("recipient");
            this.reply = mail.getAttributeValue("reply");
            // A blank reply is turned into null, so blank and missing replies both end as null;
            // from is handled the same way below.
            if (this.reply != null) {
                this.reply = this.reply.trim();
                if (this.reply.length() == 0)
                    this.reply = null;
            }
            this.subject = mail.getAttributeValue("subject");
            // The body is stored with line breaks written as a backslash followed by n, and this
            // turns them back: Hi\nBye becomes two lines. getTextTrim also strips surrounding
            // whitespace.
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
        // A null or blank reply or from is left out, so it reloads as null.
        if (this.reply != null && this.reply.trim().length() > 0)
            mail.setAttribute("reply", this.reply);
        if (this.recipient != null)
            mail.setAttribute("recipient", this.recipient);
        if (this.subject != null)
            mail.setAttribute("subject", this.subject);
        if (this.text != null)
            mail.addContent(this.text.replace("\n", "\\n"));

        if (this.from != null && this.from.trim().length() > 0)
            mail.setAttribute("from", this.from);
    }
}
