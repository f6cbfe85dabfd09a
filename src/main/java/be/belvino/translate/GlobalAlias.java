package be.belvino.translate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation permettant de définir le global-alias d'une constante contenant un L-ID.
 */

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface GlobalAlias
{
    /**
     * Kept at runtime and readable through reflection on fields only.
     */
    String value();
}
