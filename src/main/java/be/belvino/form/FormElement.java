/*
 * Base of the in-memory form tree: a JDOM element whose element children must all be FormElements.
 * The tree is walked recursively to ask whether anything is translated or unknown, to collect
 * named components, to check a submitted document and to emit XSLT content. Each walk throws
 * IllegalStateException on the first child element that is not a FormElement. verifyDocument
 * relies on getSubComponents to flatten unnamed containers, so their named descendants are matched
 * directly against the target's children.
 */
package be.belvino.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Content;
import org.jdom.Element;

abstract class FormElement extends Element {
    /**
     * Only the name and namespace are copied; attributes and children are left to subclasses.
     */
    FormElement(Element element) {
        super(element.getName(), element.getNamespace());
    }

    FormElement(String name) {
        super(name);
    }

    protected boolean isTranslated() {
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof FormElement) {
                if (((FormElement) next).isTranslated()) {
                    return true;
                }
            } else {
                throw new IllegalStateException("A FormElement should contain only other FormElement: " + next);
            }
        }
        return false;
    }

    protected boolean hasTranslatedComponents() {
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof FormElement) {
                if (((FormElement) next).hasTranslatedComponents()) {
                    return true;
                }
            } else {
                throw new IllegalStateException("A FormElement should contain only other FormElement: " + next);
            }
        }
        return false;
    }

    /**
     * Final so every subclass answers the same way: true if this node or any descendant is an
     * UnknownComponent.
     */
    final boolean hasUnknownComponents() {
        if (this instanceof UnknownComponent) {
            return true;
        }
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof FormElement) {
                if (((FormElement) next).hasUnknownComponents()) {
                    return true;
                }
            } else {
                throw new IllegalStateException("A FormElement should contain only other FormElement: " + next);
            }
        }
        return false;
    }

    /**
     * With flatten, a Component that has no Name is replaced by its own sub-components, and plain
     * FormElements are always descended into; named components are added without looking inside
     * them.
     */
    protected void getSubComponents(final Collection<Component> subComponents, boolean flatten) {
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof Component) {
                if (flatten && ((Component) next).getProperty("Name") == null) {
                    ((Component) next).getSubComponents(subComponents, flatten);
                } else {
                    subComponents.add((Component) next);
                }
            } else if (next instanceof FormElement) {
                ((FormElement) next).getSubComponents(subComponents, flatten);
            } else {
                throw new IllegalStateException("A FormElement should contain only other FormElement: " + next);
            }
        }
    }

    /**
     * Matches each flattened sub-component to the first still-unclaimed child of element with the
     * same name, removing it from a copy so two components named item claim the first and second
     * item children in turn. Passing null errors stops at the first failure; otherwise every
     * problem is collected and false is returned at the end.
     */
    boolean verifyDocument(Element element, Collection<String> errors, Locale locale) {
        boolean I_am_happy = true;
        List<Element> copy = new ArrayList<Element>();
        Iterator it = element.getChildren().iterator();
        while (it.hasNext()) {
            copy.add((Element) it.next());
        }
        List<Component> subComponents = new ArrayList<Component>();
        getSubComponents(subComponents, true);
        for (Component comp : subComponents) {
            String name = comp.getComponentName();
            Element found = null;
            it = copy.iterator();
            while (it.hasNext()) {
                Element child = (Element) it.next();
                if (child.getName().equals(name)) {
                    found = child;
                    it.remove();
                    break;
                }
            }
            if (found == null) {
                if (comp.isRequired()) {
                    if (errors == null) {
                        return false;
                    }
                    // The message prefers the translated ToolTipText and falls back to the
                    // component name.
                    errors.add("Missing: " + comp.getTranslatedProperty("ToolTipText", locale, name));
                    I_am_happy = false;
                }
            } else {
                boolean subOK = comp.verifyDocument(found, errors, locale);
                I_am_happy &= subOK;
                if (errors == null && !I_am_happy) {
                    return false;
                }
            }
        }
        return I_am_happy;
    }

    abstract Collection<? extends Content> toStylesheet(StyleSheet sheet);

    protected static interface StyleSheet {
        String generateUniqueID();

        void addImport(String importedFormID);

        /**
         * PanelComponent uses the returned mode name in its apply-templates instead of the one it
         * passed in.
         */
        String addTemplate(Element template, String mode);
    }
}
