/*
 * Fixed table of 2 rows and 8 columns of strings. Columns are named A to H, and each cell is its
 * column letter plus its row index, so row 1 of column C reads "C1".
 */
package be.belvino.xml.text.form.swing;

import javax.swing.table.AbstractTableModel;

public final class SampleTableModel extends AbstractTableModel
{
        public int getRowCount()
        {
                return 2;
        }

        public int getColumnCount()
        {
                return 8;
        }

        public Class<?> getColumnClass(int columnIndex)
        {
                return String.class;
        }

        @Override
        public String getColumnName(final int column)
        {
                return String.valueOf((char)('A'+column));
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
                return getColumnName(columnIndex) + rowIndex;
        }
}
