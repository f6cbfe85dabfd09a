/*
 * Text field that offers keyword completion through a JTextComponentAuto filter. Each request
 * sends the typed text, the roots string and a locale to params.clientXML.getKeyWords. The locale
 * is the current one of the locale chooser group of the SwingEditor that Utils.getLastOfClass
 * finds from this field. Until setParams has been called, every request fails inside the filter
 * and yields no suggestions.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.xml.text.SwingEditor;

import java.util.Collections;
import java.util.Iterator;

import javax.swing.JTextField;

public class KeyWords extends JTextField
{
    private JTextComponentAuto auto = new JTextComponentAuto(this,
            new JTextComponentAuto.CompletionFilter()
            {

                // Settings passed to JTextComponentAuto: whitespace separator, at least 2
                // characters, a delay of 200.
                @Override
                public int getVisibleRowCount()
                {
                    return 0;
                }

                @Override
                public Type getSeparator()
                {
                    return Type.WHITESPACE;
                }

                @Override
                public int getMinChars()
                {
                    return 2;
                }

                @Override
                public int getDelay()
                {
                    return 200;
                }

                @Override
                public Iterator<String> filter(String filter)
                {
                    try
                    {
                        // The locale is read again on every request, so a locale change in the
                        // editor applies to the next suggestion.
                        LocaleChooserGroup localeChooserGroup = Utils
                                .getLastOfClass(KeyWords.this, SwingEditor.class)
                                .getLocaleChooserGroup(true);
                        return params.clientXML.getKeyWords(filter, roots,
                                localeChooserGroup.getCurrentLocale()).iterator();
                    }
                    catch (Exception e)
                    {
                        // Any failure, such as params not set yet or no editor found, is printed
                        // and yields an empty suggestion list.
                        e.printStackTrace();
                    }
                    return Collections.<String> emptyList().iterator();
                }
            });

    private Params params;
    /**
     * Read by the filter at each request, so changing it affects the next suggestions.
     */
    public String roots;

    public KeyWords()
    {

    }

    public void setParams(Params params)
    {
        this.params = params;
    }

    public void setRoots(String roots)
    {
        // Stored trimmed, or null when StringHelper finds nothing to keep.
        this.roots = StringHelper.getStringTrimOrNull(roots);
    }

    public String getRoots()
    {
        return roots;
    }
}
