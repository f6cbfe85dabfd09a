/*
 * Builds and edits the list of joins between the tables shown in the query wizard, and turns that
 * list into the FROM and JOIN part of the generated SQL. update() rebuilds the list from the
 * foreign keys that link any two visible tables, keeping each join type already chosen. The table
 * shows one row per join, and only the join-type column can be edited. getSQL() is called while
 * the statement text is assembled and works on the same data list. save() and load() write and
 * read the joins as XML elements keyed by foreign-key name.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.atoms.I18n;
import be.belvino.database.Column;
import be.belvino.database.ForeignKey;
import be.belvino.database.Table;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

final class TabJoins extends JTable
{
    /**
     * Join-type codes, stored in Join.type, written as numbers by save() and used as cases in
     * codeToString() and Join.toString().
     */
    private final static int INNER=0, LEFT=1, RIGHT=2, FULL=3;

    protected final DatabasePanel panel;
    /**
     * One Join per foreign key between two visible tables, in insertion order; rows of the table
     * model map to this list by index.
     */
    protected final ArrayList<Join> data = new ArrayList<Join>();
    private final Model model;

    TabJoins(final DatabasePanel panel)
    {
        setModel(model = new Model());
        this.panel = panel;

        // Each item starts with codeToString(code) followed by ": ", so stringToCode() can recover
        // the code from the chosen text by prefix.
        final JComboBox combo = new JComboBox(new String[]
        {
            codeToString(INNER) + ": " + I18n.AToms.tr("prendre uniquement les lignes complètes"),
            codeToString(LEFT)  + ": " + I18n.AToms.tr("prendre aussi les lignes quand pas de destination"),
            codeToString(RIGHT) + ": " + I18n.AToms.tr("prendre aussi les lignes quand pas de source"),
            codeToString(FULL)  + ": " + I18n.AToms.tr("prendre toutes les lignes"),
        })
        {
        };
        combo.setUI(new MetalComboBoxUI()
        {
            @Override
            protected ComboPopup createPopup()
            {
                return new BasicComboPopup(combo)
                {
                    @Override
                    public void show()
                    {
                        // The popup is given a fixed width of 480 pixels, whatever the combo's
                        // width, so the long descriptions fit; its height comes from the combo's
                        // maximum row count.
                        final Dimension popupSize=new Dimension(480, getPopupHeightForRowCount(combo.getMaximumRowCount()));
                        // The popup is placed just below the combo: the x offset is 0 and the y
                        // offset is the combo's own height.
                        final Rectangle popupBounds=computePopupBounds(0, comboBox.getBounds().height, popupSize.width, popupSize.height);

                        setLightWeightPopupEnabled(combo.isLightWeightPopupEnabled());
                        show(combo, popupBounds.x, popupBounds.y);
                    }
                };
            }
        });
        combo.setFont(DatabasePanel.FONT);

        // Only column 3 (the join type) is editable, so only it gets the combo editor.
        getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(combo));

        setRowHeight(24);
    }

    static String codeToString(final int code)
    {
        switch (code)
        {
            case INNER:
                return I18n.AToms.tr("Tout");
            case LEFT:
                return I18n.AToms.tr("Source");
            case RIGHT:
                return I18n.AToms.tr("Destination");
            case FULL:
                return I18n.AToms.tr("Rien");
        }
        throw new IllegalArgumentException("invalid code " + code); //NOI18N
    }

    /**
     * Matches by prefix, testing the codes in order INNER, LEFT, RIGHT, FULL, so a full combo item
     * such as the INNER label followed by ": ..." maps back to INNER; unmatched text throws.
     */
    static int stringToCode(final String code)
    {
        if (code.startsWith(codeToString(INNER)))
            return INNER;
        if (code.startsWith(codeToString(LEFT)))
            return LEFT;
        if (code.startsWith(codeToString(RIGHT)))
            return RIGHT;
        if (code.startsWith(codeToString(FULL)))
            return FULL;

        throw new IllegalArgumentException("invalid code " + code); //NOI18N
    }

    JComponent getComponent()
    {
        return new JScrollPane(this);
    }

    /**
     * Finds the foreign keys whose source and destination tables are both in visible, distinct
     * frames, then reconciles data with them so existing joins keep their chosen type.
     */
    void update()
    {
        // A LinkedHashSet drops a key seen twice and keeps discovery order for the rows that get
        // appended.
        final LinkedHashSet<ForeignKey> list = new LinkedHashSet<ForeignKey>();
        final ForeignKey[] fks = panel.database.getForeignKeys();

        for (final TableFrame frame1 : panel.getTables())
        {
            if (!frame1.isVisible())
                continue;

            for (final TableFrame frame2 : panel.getTables())
            {
                if (!frame2.isVisible() || frame1 == frame2)
                    continue;
                for (final ForeignKey fk : fks)
                {
                    if (fk.getTableSource() == frame1.table && fk.getTableDestination() == frame2.table)
                        list.add(fk);
                }
            }
        }

        boolean mustFire=false;
        for (int i=0,size=data.size();i<size;)
        {
            // Removing the key from the set marks it as already present, so after this loop the
            // set holds only new keys; joins whose key vanished are removed instead.
            if (list.remove(data.get(i).fk))
            {
                ++i;
                continue;
            }

            data.remove(i);
            // The list shrank, so the end bound is lowered and i stays put to examine the element
            // that shifted into slot i.
            --size;
            mustFire=true;
        }

        if (!list.isEmpty())
        {
            for (final ForeignKey fk : list)
            {
                // New joins always start as INNER.
                data.add(new Join(fk, INNER));
            }
            mustFire=true;
        }

        // The table is refreshed only when a row was removed or added.
        if (mustFire)
            model.fireTableDataChanged();
    }

    /**
     * Appends " FROM first" and then one join clause per further table; tables is reordered in
     * place, so callers pass a copy.
     */
    void getSQL(final StringBuilder sql, final ArrayList<Table> tables)
    {
        // reorder the tables so that each join source comes before its destination
        boolean cont=true;
        // Repeated passes swap a join's source and destination positions whenever the source sits
        // later, e.g. [B, A] with a join from A to B becomes [A, B]; the loop stops after a pass
        // with no swap, or after 100 passes at most.
        for (int i=0;i<100 && cont;++i)
        {
            cont=false;

            for (final Join join : data)
            {
                // FULL joins do not constrain the order.
                if (join.type == FULL)
                    continue;

                final Table tableSource = join.fk.getTableSource();
                final Table tableDest = join.fk.getTableDestination();
                final int source = tables.indexOf(tableSource);
                final int dest = tables.indexOf(tableDest);

                // A table missing from the list has index -1, so a missing destination is skipped,
                // and a missing source never compares greater.
                if (dest >= 0 && source > dest)
                {
                    tables.set(source, tableDest);
                    tables.set(dest, tableSource);
                    cont=true;
                }
            }
        }

        boolean first=true;
        for (final Table table : tables)
        {
            if (first)
            {
                first=false;
                sql.append(" FROM ").append(table); //NOI18N
                continue;
            }
            final Join join;
            {
                Join j=null;
                // Takes the first join whose destination is this table, whatever its type.
                for (final Join join1 : data)
                {
                    if (join1.fk.getTableDestination() == table)
                    {
                        j=join1;
                        break;
                    }
                }
                join = j;
            }

            // With no join leading to this table, it is added as a FULL JOIN with no ON clause.
            if (join == null)
                sql.append(" FULL JOIN ").append(table); //NOI18N
            else
                sql.append(join);
        }
    }

    /**
     * Pairs a foreign key with one of the join-type codes; toString() renders the SQL join clause
     * for it.
     */
    final static class Join
    {
        ForeignKey fk;
        int type;

        Join(ForeignKey fk, int type)
        {
            this.fk = fk;
            this.type = type;
        }

        @Override
        public String toString()
        {
            // The clause starts with " INNER JOIN dest", " LEFT JOIN dest", " RIGHT JOIN dest" or
            // " FULL JOIN dest", where dest is the destination table's text.
            final StringBuilder buf = new StringBuilder(128);
            switch (type)
            {
                case INNER:
                    buf.append(" INNER JOIN ").append(fk.getTableDestination()); //NOI18N
                    break;
                case LEFT:
                    buf.append(" LEFT JOIN ").append(fk.getTableDestination()); //NOI18N
                    break;
                case RIGHT:
                    buf.append(" RIGHT JOIN ").append(fk.getTableDestination()); //NOI18N
                    break;
                default:
                    buf.append(" FULL JOIN ").append(fk.getTableDestination()); //NOI18N
                    // FULL JOIN returns at once, so it never gets an ON clause.
                    return buf.toString();
            }

            final Column[] cols1 = fk.getColumnSources();
            final Column[] cols2 = fk.getColumnDestinations();
            // Source and destination columns are paired by index, so both arrays must be at least
            // as long as the source array; two pairs give " ON d0=s0 AND d1=s1".
            for (int col=0;col<cols1.length;++col)
            {
                if (col == 0)
                    buf.append(" ON "); //NOI18N
                else
                    buf.append(" AND "); //NOI18N
                buf.append(cols2[col]).append("=").append(cols1[col]); //NOI18N
            }

            return buf.toString();
        }
    }

    private final class Model extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return data.size();
        }

        @Override
        public int getColumnCount()
        {
            return 4;
        }

        @Override
        public String getColumnName(final int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return I18n.AToms.tr("Source");
                case 1:
                    return I18n.AToms.tr("Destination");
                case 2:
                    return I18n.AToms.tr("Relation");
                case 3:
                    return I18n.AToms.tr("Requis");
                default:
                    return null;
            }
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex)
        {
            return String.class;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            final Join join = data.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return join.fk.getTableSource().name;
                case 1:
                    return join.fk.getTableDestination().name;
                case 2:
                    return join.fk.name;
                case 3:
                    return codeToString(join.type);
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
        {
            // Rows out of range and non-String values are ignored, so a bad editor value cannot
            // reach stringToCode().
            if (rowIndex < 0 || rowIndex >= getRowCount() || !(value instanceof String))
                return;
            switch (columnIndex)
            {
                case 3:
                    data.get(rowIndex).type = stringToCode((String) value);
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    // The panel refresh is queued with invokeLater, so it runs only after this
                    // setValueAt call and the current event have returned.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            panel.update(true);
                        }
                    });
                    break;
            }
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            return columnIndex == 3;
        }
    }

    Element save(final Element root)
    {
        for (final Join join : data)
        {
            // The type is stored as its numeric code, and the key by name, so load() can find it
            // again in the database.
            root.addContent(new Element("join").setAttribute("name", join.fk.name).setAttribute("type", String.valueOf(join.type))); //NOI18N
        }

        return root;
    }

    /**
     * Replaces data with the joins listed under root; a null root leaves the list empty, and a
     * name with no matching foreign key is skipped.
     */
    public void load(final Element root) {
        data.clear();

        if (root == null)
            return;

        for (final Element e : (List<Element>)root.getChildren("join")) //NOI18N
        {
            final ForeignKey fk = panel.database.getForeignKey(e.getAttributeValue("name")); //NOI18N
            if (fk != null)
                data.add(new Join(fk, Integer.parseInt(e.getAttributeValue("type")))); //NOI18N
        }
    }
}
