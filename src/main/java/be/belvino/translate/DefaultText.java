package be.belvino.translate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation permettant d'associer la traduction par défaut à une constante contenant un L-ID.
 */

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface DefaultText
{
    /**
     * Kept at runtime so it can be read through reflection on fields.
     */
    String value();
}
