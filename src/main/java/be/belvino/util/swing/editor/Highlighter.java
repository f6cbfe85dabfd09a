/*
 * Abstract base for a text highlighter that keeps the font it was given and links to one
 * HighlightDocument and one HighlightTextPane. Each link can be set only once. Subclasses must
 * supply execute, timer and getStyle, while completion, trigger, special and getToolTipText are
 * optional hooks that do nothing or return null here.
 */
package be.belvino.util.swing.editor;

import java.awt.Font;

import javax.swing.text.Style;

public abstract class Highlighter {
   final protected Font font;
   private HighlightDocument document;
   private HighlightTextPane ht;

   public Highlighter(Font font) {
      this.font = font;
   }

   /**
    * Package-private so that only same-package code attaches a document, and a second call throws
    * instead of silently moving the highlighter to another document.
    */
   void setHighLightDocument(HighlightDocument document) {
      if (this.document != null)
         throw new IllegalStateException("already attached to document " + this.document);
      this.document = document;
   }

   protected HighlightDocument getHighlightDocument() {
      return document;
   }

   protected abstract void execute() throws Exception;

   protected abstract void timer(int start, int stop);

   protected void completion() throws Exception {
   }

   protected abstract Style getStyle(int offset);

   protected void trigger(char chr) {
   }

   /**
    * Same one-time rule as the document: a second text pane throws IllegalStateException.
    */
   void setHighlightTextPane(HighlightTextPane ht) {
      if (this.ht != null)
         throw new IllegalStateException("already attached to a textpane");
      this.ht = ht;
   }

   public HighlightTextPane getHighlightTextPane() {
      return ht;
   }

   /**
    * Called if a special hotspot is touched
    */
   protected void special(int keyCode) throws Exception {

   }

   /**
    * Provides the tool tip to be displayed if the character at the
    * given offset is the special side effect.
    */
   public String getToolTipText(int offset) {
      return null;
   }
}
