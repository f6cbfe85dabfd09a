/*
 * Lists the states of a translated value, each holding a fixed RGB color in the package-visible
 * color field.
 */
package be.belvino.util.swing.translate;

import java.awt.Color;

public enum ValueStatus
{
    VALID(new Color(100, 255, 100)), INVALID(new Color(255, 100, 100)),
    DEFAULT(new Color(255, 255, 100)), REMOVED(new Color(200, 200, 200));
    final Color color;

    private ValueStatus(Color color)
    {
        this.color = color;
    }
}
