/*
 * Base for a particle with a cardinality suffix: it wraps one inner particle, passes tag
 * collection through, and turns the inner regex R into R grouped with the operator, e.g. "(R*)".
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

abstract class OperatorElementContent extends ElementContent
{
   final char operator;
   final ElementContent content;

   OperatorElementContent(ElementContent content,char operator)
   {
      this.content=content;
      this.operator=operator;
   }

   public final void regex(StringBuilder buf)
   {
      buf.append('(');
      content.regex(buf);
      buf.append(operator);
      buf.append(')');
   }

   final void tags(ArrayList<String> tags)
   {
      content.tags(tags);
   }
}
