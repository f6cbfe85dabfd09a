package be.belvino.xml.edit;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Affiche sous forme de bouton radio les valeurs booléennes d'une table,
 * par exemple les catégories auxquelles le document courant est affecté
 */
public class DocumentCategoryCellRenderer extends JRadioButton implements TableCellRenderer
{
    /**
     * Non-Boolean cells share one empty label, so no radio button appears there.
     */
    private static final JLabel EMPTY = new JLabel();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if(!(value instanceof Boolean))
        {
            return EMPTY;
        }
        // Opaque, so that the background chosen next for selected or unselected rows is actually
        // painted.
        setOpaque(true);
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        boolean state = ((Boolean)value).booleanValue();
        super.setSelected(state);
        return this;
    }
}
