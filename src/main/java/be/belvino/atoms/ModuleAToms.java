package be.belvino.atoms;

import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class ModuleAToms extends JDialog {

    /**
     * Constructs a new ModuleAToms, using parent `f' to display this dialog.
     */
    protected ModuleAToms(final JFrame f, final Params p) {
        // The dialog is modal, so showing it blocks the caller until it closes.
        super(f, true); // modal
        frame = f;
        params = p;
    }

    public String getModuleName() throws Exception {
        final String[] mods = params.clientUSER.getModules();

        // search last to first for a class that is 'closest' to this instance
        // map goes from code to class
        for (int i = mods.length - 1; i >= 0; i--) {
            final String cn = metas.get("MODULE_CLASS:" + mods[i]);
            if (cn == null)
                continue;
            if (exists(cn)) {
                final Class<?> c = Class.forName(cn);
                if (c.isInstance(this))
                    return mods[i];
            }
        }

        return null;
    }

    /**
     * If the given classname corresponds to a class extending this one, and can be loaded from the classloader of this class, return true. Else return false.
     */
    public static boolean exists(final String classename) {
        try {
            // Any loading or initialization failure gives false.
            return ModuleAToms.class.isAssignableFrom(Class.forName(classename));
        } catch (final Exception error) {
        }
        return false;
    }

    /**
     * If the given classname corresponds to a class extending this one, create an instance of it from the frame, the params and the given string arguments and return true. Else return false.
     */
    public static boolean open(final JFrame frame, final Params params, final String classname, final String[] args) {
        try {
            final Class<?> c = Class.forName(classname);
            if (!(ModuleAToms.class.isAssignableFrom(c)))
                return false;

            Class<?>[] classez;
            Object[] oj;

            if ((args == null) || (args.length == 0)) {
                classez = new Class[2];
                oj = new Object[2];

            } else {
                classez = new Class[2 + args.length];
                oj = new Object[2 + args.length];
                // Each argument fills slots 2 onward as a String parameter. For args {"a","b"},
                // the constructor must take exactly (JFrame, Params, String, String).
                for (int i = args.length + 1; i >= 2; i--) {
                    classez[i] = String.class;
                    oj[i] = args[i - 2];
                }
            }

            classez[0] = JFrame.class;
            classez[1] = Params.class;

            oj[0] = frame;
            oj[1] = params;

            // The new instance is not kept, so everything it does must happen in its constructor.
            // Any failure prints a trace and returns false.
            c.getConstructor(classez).newInstance(oj);
            return true;

        } catch (final Exception error) {
            error.printStackTrace();
        }
        return false;

    }

    /**
     * Used by {@link #getModuleName} only.
     */
    public static void setAtomsMetas(final Map<String, String> newMetas) {
        metas = newMetas;
    }

    private static Map<String, String> metas;

    public final JFrame frame;
    public final Params params;

}
