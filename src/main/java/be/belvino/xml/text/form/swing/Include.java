/*
 * Shows, in a lowered panel with a read-only field, what an include points to: the resource string
 * when one is set, otherwise the name of document number form as fetched through params.clientXML.
 * An alias can stand in for the number. It is resolved to form once both the alias and params are
 * known, whichever of setAlias or setParams comes second. Each setter that can change the display
 * ends in updateField, which reads the shared form, ressource and params fields.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.ui.player.ComponentWithParams;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class Include extends JPanel implements ComponentWithParams
{
    private JTextField field = new JTextField(24);
    private Params params;
    /**
     * Document number; 0 or less means none, and updateField then puts no text in the field.
     */
    private int form;
    private String ressource;
    private String alias;

    public Include()
    {
        super(new BorderLayout());
        field.setEditable(false);
        add(new JLabel("<include>  : "), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        setBorder(new BevelBorder(BevelBorder.LOWERED));
    }

    public void setParams(Params params)
    {
        // Passing the same object again does nothing, so the alias lookup is not repeated.
        if (this.params == params)
        {
            return;
        }

        // The lookup runs only when params first goes from null to non-null; a later replacement
        // is stored without refreshing the field.
        if (params != null && this.params == null && (form > 0 || alias != null))
        {
            try
            {
                if (alias != null)
                {
                    int form2 = params.clientXML.getDocumentForAlias(alias);
                    // A negative result means the alias is unknown: form keeps its previous value
                    // and only a message is printed.
                    if (form2 < 0)
                    {
                        System.err.println("No document found for alias " + alias);
                    }
                    else
                    {
                        form = form2;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // params must be stored before updateField, which needs it to fetch the document name.
            this.params = params;
            updateField();
        }
        this.params = params;
    }

    public void setForm(int form)
    {
        if (this.form == form)
        {
            return;
        }
        this.form = form;
        updateField();
    }

    public int getForm()
    {
        return form;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = StringHelper.getStringOrNull(alias);
        // With params still null the lookup is deferred to setParams, which resolves the stored
        // alias.
        if (this.alias != null && params != null)
        {
            try
            {
                int form2 = params.clientXML.getDocumentForAlias(this.alias);
                if (form2 < 0)
                {
                    System.err.println("No document found for alias "
                            + this.alias);
                }
                else
                {
                    form = form2;
                    updateField();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getRessource()
    {
        return ressource;
    }

    public void setRessource(String ressource)
    {
        this.ressource = ressource;
        updateField();
    }

    private void updateField()
    {
        // A resource takes precedence over the document number.
        if (ressource == null)
        {
            String name = null;
            try
            {
                if (form > 0 && params != null)
                {
                    name = params.clientXML.getDocumentName(form);
                }
            }
            catch (Exception e)
            {
                // After a failed name lookup form is reset to 0, so the field stays empty until a
                // new form or alias is set.
                name = null;
                form = 0;
                e.printStackTrace();
            }
            field.setText(name);
        }
        else
        {
            field.setText(ressource);
        }
    }
}
