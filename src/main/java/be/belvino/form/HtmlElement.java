/*
 * Literal HTML element inside a form that is turned back into output by copying its attributes and
 * non-form content, while embedded form elements render themselves.
 */
package be.belvino.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

class HtmlElement extends FormElement {
   /**
    * Only cloned attributes are copied here; child content is added by whoever builds the tree.
    */
   HtmlElement(Element element) {
      super(element);
      Iterator iterator = element.getAttributes().iterator();
      while (iterator.hasNext()) {
         Attribute attribute = (Attribute) iterator.next();
         setAttribute((Attribute) attribute.clone());
      }
   }

   Collection<? extends Content> toStylesheet(FormElement.StyleSheet sheet) {
      List<Content> newChildren = new ArrayList<>();
      Iterator iterator = getContent().iterator();
      while (iterator.hasNext()) {
         Content content = (Content) iterator.next();
         if (content instanceof FormElement) {
            newChildren.addAll(((FormElement) content).toStylesheet(sheet));
         } else {
            newChildren.add((Content) content.clone());
         }
      }
      // The html wrapper itself is dropped, so its converted children are spliced straight into
      // the caller's output.
      if ("html".equals(getName())) {
         return newChildren;
      }
      Element element = new Element(getName(), getNamespace());
      iterator = getAttributes().iterator();
      while (iterator.hasNext()) {
         Attribute attribute = (Attribute) iterator.next();
         element.setAttribute((Attribute) attribute.clone());
      }
      element.setContent(newChildren);
      return Collections.singleton(element);
   }
}
