/*
 * Assembles the read-only SQL text of the wizard from the state of its other tabs: the selected
 * columns, the joins, the group-by list and the order-by list. update() writes the SELECT list
 * first and collects WHERE conditions from the column metadata. It then hands the distinct tables
 * to tabJoins.getSQL() for the FROM part, and appends the WHERE, GROUP BY and ORDER BY clauses in
 * that order. With no selected column the text is left empty.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.database.Column;
import be.belvino.database.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.JTextArea;

import org.jdom.Element;

final class TabSQL extends JTextArea
{
    private final DatabasePanel panel;

    TabSQL(final DatabasePanel panel)
    {
        super(8, 0);

        this.panel = panel;

        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    void update()
    {
        final StringBuilder sql = new StringBuilder(1024);
        // Gathers each column's table once, in first-use order; this order seeds the FROM and JOIN
        // ordering.
        final LinkedHashSet<Table> tables = new LinkedHashSet<Table>();
        final ArrayList<TabColumns.Meta> where = new ArrayList<TabColumns.Meta>();

        for (final Column col : panel.tabColumns.data)
        {
            // An empty set means this is the first column, so the statement head is written here
            // instead of a separator.
            if (tables.isEmpty())
            {
                sql.append("SELECT "); //NOI18N
                if (panel.tabColumns.cbDistinct.isSelected())
                    sql.append("DISTINCT "); //NOI18N
            }
            else
                sql.append(", "); //NOI18N
            String str = col.toString();
            final TabColumns.Meta meta = panel.tabColumns.getMeta(col, false);
            if (meta != null)
            {
                // An aggregation wraps the column, and an alias is quoted by the column's
                // database; e.g. an aggregation SUM with alias t gives "SUM(col) AS" plus the
                // quoted alias.
                if (meta.agregation != null)
                    str = meta.agregation + "(" + str + ")"; //NOI18N
                if (meta.alias != null)
                    str += " AS " + col.table.database.quote(meta.alias); //NOI18N
                if (meta.condition != null)
                    where.add(meta);
            }
            sql.append(str);
            tables.add(col.table);
        }

        if (tables.isEmpty())
        {
            setText(sql.toString());
            return;
        }

        // A copy is passed because getSQL() reorders the list it receives.
        panel.tabJoins.getSQL(sql, new ArrayList<Table>(tables)); //NOI18N

        if (!where.isEmpty())
        {
            {
                boolean first=true;
                for (final TabColumns.Meta meta : where)
                {
                    if (first)
                    {
                        first=false;
                        sql.append(" WHERE "); //NOI18N
                    }
                    else
                        sql.append(" AND "); //NOI18N

                    sql.append(meta.c);

                    // A space separates the column from the condition unless the condition starts
                    // with '=', '<' or '>', so "=5" gives "c=5" and "LIKE 'a%'" gives "c LIKE
                    // 'a%'".
                    if ("=<>".indexOf(meta.condition.charAt(0)) < 0) //NOI18N
                        sql.append(' ');
                    sql.append(meta.condition);
                }
            }
        }

        {
            boolean first=true;
            for (final TabGroupBy.Group data : panel.tabGroupBy.data)
            {
                if (first)
                {
                    first=false;
                    sql.append(" GROUP BY "); //NOI18N
                }
                else
                    sql.append(", "); //NOI18N
                sql.append(data.column);
            }
        }

        {
            boolean first=true;
            for (final TabOrderBy.Order data : panel.tabOrderBy.data)
            {
                if (first)
                {
                    first=false;
                    sql.append(" ORDER BY "); //NOI18N
                }
                else
                    sql.append(", "); //NOI18N
                sql.append(data.column);
                if (!data.asc)
                    sql.append(" DESC"); //NOI18N
            }
        }

        setText(sql.toString());
    }

    Element save(final Element root)
    {
        // Stores the generated SQL text as the element's content.
        return root.addContent(getText());
    }
}
