package be.belvino.ui.player;

import be.belvino.xml.text.Form;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.swing.SwingItem;

import java.util.List;

import org.jdom.Element;

/** Interface for <code>Searchable</code> which can support <code>Template</code> */
public interface ComponentWithTemplate {

    // TEMPLATE management
    /** Add toolbar <code>ToolBar</code> and its <code>Template</code> */
    public void addTemplate(Toolbar toolbar, Element template);

    /** Set the current <code>ToolBar</code> for user selection */
    public void set(Toolbar toolbar);

    /** Manages the state of the current template editable */
    public void setEditableTemplate(boolean flag);

    /** Manages the state of the current template enabled */
    public void setEnabledTemplate(boolean flag);

    /** Save editedmodels into elements */
    public void saveTemplates(Element parent);

    // INTEGRATE management
    /** Integrate a template into the current document */
    public void integrate(SwingItem swingTemplate);

    /** Set rights for a toolbar */
    public void setRights(int right, int idd);

    // MISC
    /** Load or save content depending on the flag's value */
    public boolean getContent(boolean p2v);

    /** Set content for the document for this jtext2xform */
    public void setContent(Element content);

    /** Find items for the document for all editfroms */
    public void findFormItems(List<Form.Item> result, boolean p2v);

    /** Compare current version with version from client server */
    public void compareWithVersion(int item);
}
