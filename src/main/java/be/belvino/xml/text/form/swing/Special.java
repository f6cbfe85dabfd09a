/*
 * Hosts a pluggable Instance inside a panel and picks its class by name at run time. Setting
 * params or a class name rebuilds the instance through create(), which needs both to be set and
 * otherwise shows a placeholder icon. The panel remembers the last loaded element and the editable
 * and enabled flags and replays them onto each new instance, so the setters and load may be called
 * in any order. save, load, transform and isAloneInPara are forwarded to the instance, with
 * neutral results when there is none.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.ui.player.ComponentWithParams;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;

public final class Special extends JPanel implements ComponentWithParams
{
        private Params params;
        private String className;
        /**
         * The last element given to load, kept so that an instance created later still receives
         * it.
         */
        private Element content;
        private boolean editable = true;
        private boolean enabled = true;
        /**
         * Null until both params and a usable class name are set, and again after removeNotify or
         * a failed creation.
         */
        private Instance instance;

        public Special() throws Exception
        {
                super(new BorderLayout());
        }

        /**
         * Ignores null and the current value, so params can be set but never cleared. A real
         * change rebuilds the instance.
         */
        public void setParams(final Params params)
        {
                if (this.params == params)
                        return;
                if (params == null)
                        return;
                this.params = params;

                create();
        }

        public String getClassName()
        {
                return className;
        }

        public void setClassName(String className)
        {
                // Blank names count as no class, so switching between null and whitespace does not
                // trigger a rebuild.
                if (className != null && className.trim().length() == 0)
                        className = null;
                
                if (StringHelper.equals(this.className, className))
                        return;

                this.className = className;

                create();
        }

        @Override
        public void removeNotify()
        {
                super.removeNotify();

                // Leaving the parent releases the instance. Nothing here rebuilds it if the panel
                // is added again; only setParams or setClassName call create.
                if (instance != null)
                {
                        instance.removeFrom(this);
                        removeAll();
                        instance = null;
                }
        }

        private void create()
        {
                if (instance != null)
                {
                        instance.removeFrom(this);
                        instance = null;
                }
                removeAll();

                try
                {
                        if (className == null || params == null)
                                return;

                        Class clazz;
                        try
                        {
                                // The class must extend Instance and have a public constructor
                                // taking Params. Anything else leaves instance null, and the panel
                                // falls through to the placeholder.
                                clazz = Class.forName(className);
                                if (Instance.class.isAssignableFrom(clazz))
                                {
                                        instance = (Instance)clazz.getConstructor(Params.class).newInstance(params);
                                        // Content from an earlier load call is replayed into the
                                        // new instance before the instance adds itself to the
                                        // panel.
                                        if (content != null)
                                                load(content);
                                        instance.addTo(this);
                                        instance.setEditable(editable);
                                        instance.setEnabled(enabled);
                                        return;
                                }
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                        }
                }
                finally
                {
                        // Runs on every exit path, including the early return. Any case that
                        // leaves the panel empty gets a cross icon on a fresh BorderLayout.
                        if (getComponentCount() == 0)
                        {
                                setLayout(new BorderLayout());
                                add(new JLabel(ToolkitHelper.getIcon("images/mini_X.gif")),BorderLayout.CENTER);
                        }
                }
        }

        boolean save(final Element element)
        {
                // With no instance there is nothing to save, and success is reported.
                if (instance == null)
                        return true;
                return instance.save(element);
        }

        void load(Element element)
        {
                this.content = element;

                if (instance != null)
                {
                        // The id comes from the XmlEditor that Utils.getFirstOfClass finds for
                        // this panel, or 0 when it finds none.
                        int iddCurrent = 0;
                        final XmlEditor edit = Utils.getFirstOfClass(this, XmlEditor.class);
                        if (edit != null)
                                iddCurrent = edit.getID();
                        instance.load(element, iddCurrent);
                }
        }

        boolean isAloneInPara()
        {
                if (instance != null)
                        return instance.isAloneInPara();
                return false;
        }

        public void setEditable(boolean editable)
        {
                this.editable = editable;

                if (instance != null)
                        instance.setEditable(editable);
        }

        @Override
        public void setEnabled(final boolean enabled)
        {
                this.enabled = enabled;
                if (instance != null)
                        instance.setEnabled(enabled);
        }

        public void transform(final Document document) throws Exception
        {
                if (instance != null)
                        instance.transform(document);
        }

        /**
         * Base class for plugins. Its hooks default to doing nothing, saving successfully and not
         * standing alone, so subclasses override only what they need.
         */
        public static abstract class Instance
        {
                protected final Params params;
                protected boolean editable;
                protected boolean enabled;

                public Instance(final Params params)
                {
                        this.params = params;
                }

                protected boolean isAloneInPara()
                {
                        return false;
                }

                protected void removeFrom(JPanel jPanel)
                {
                }

                protected void addTo(JPanel jPanel)
                {
                }

                protected boolean save(Element element)
                {
                        return true;
                }

                protected void load(Element element)
                {
                }

                /**
                 * The default drops the editor id and delegates to load(Element); override this
                 * variant to use the id.
                 */
                protected void load(Element element, int iddCurrent)
                {
                        load(element);
                }

                protected void setEditable(boolean editable)
                {
                        this.editable = editable;
                }

                protected void setEnabled(boolean b)
                {
                        this.enabled = b;
                }

                protected void transform(Document document)
                {
                }
        }
}
