/*
 * Accepts text that names a loadable class, optionally restricted to subtypes of a given class or
 * interface. The String constructor loads that base type once, so a bad name fails at construction
 * rather than on every check.
 */
package be.belvino.util.swing.verifier;

import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking the validity of a class name.
 *
 */
public class ClassNameInputVerifier extends TextComponentInputVerifier
{
    /** only classnames of a class that is/extends/implements instanceOf are accepted */
    final public Class instanceOf;

    public ClassNameInputVerifier(JTextComponent component, Class instanceOf, boolean required)
    {
        super(component, required);
        this.instanceOf = instanceOf;
    }

    public ClassNameInputVerifier(JTextComponent component, boolean required)
    {
        // The cast selects the Class overload, because a bare null would match the String one too.
        this(component, (Class) null, required);
    }

    public ClassNameInputVerifier(JTextComponent component, String instanceOf, boolean required)
    {
        super(component, required);

        Class theClass = null;
        try
        {
            // A null or empty name leaves instanceOf null, so any loadable class passes.
            if (instanceOf != null && instanceOf.length() > 0)
            {
                theClass = Class.forName(instanceOf);
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Class not found: " + instanceOf, e);
        }
        this.instanceOf = theClass;
    }

    protected boolean verify(String content)
    {
        try
        {
            // forName also initializes the named class, so a check can run its static code. A
            // ClassNotFoundException or any other exception gives false.
            Class theClass = Class.forName(content);
            if (instanceOf == null)
            {
                return true;
            }

            // True when the named class equals, extends or implements instanceOf. For example,
            // java.util.ArrayList passes against java.util.List.
            return (instanceOf.isAssignableFrom(theClass));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
