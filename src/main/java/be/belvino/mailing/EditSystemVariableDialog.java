/*
 * Lets the user pick a system variable and fill in its named parameters. The combo lists every
 * variable, or only URL ones when urlsOnly is set. ParametersModel keeps one value per parameter
 * name of the selected variable, filled from the given map only for the first selection. Changing
 * the variable resets all values. ParametersEditor offers each parameter's predefined values in a
 * combo. Once the dialog is closed, callers read isOK, getVariable and getParameters; close
 * records whether it was confirmed.
 */
package be.belvino.mailing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.SimpleDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class EditSystemVariableDialog extends SimpleDialog {
    private JComboBox varcombo;
    private ParametersModel model;
    private boolean isOK;

    EditSystemVariableDialog(final Frame parent, final Params params, final MailingHelper.SystemVariable var, final Map<String, String> map, final boolean urlsOnly) {
        super(parent, params, true);
        init(var, map, urlsOnly);
    }

    EditSystemVariableDialog(final Dialog parent, final Params params, final MailingHelper.SystemVariable var, final Map<String, String> map, final boolean urlsOnly) {
        super(parent, params, true);
        init(var, map, urlsOnly);
    }

    private void init(final MailingHelper.SystemVariable var, final Map<String, String> map, final boolean urlsOnly) {
        setTitle(I18n.AToms.tr("Variable système"));

        isOK = false;
        panelMain.setLayout(new GridBagLayout());
        // One constraints object is reused: the label goes at (0,0), the combo at (1,0) takes the
        // spare width, and the table at row 1 spans both columns and takes the spare height.
        final GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

        final MailingHelper.SystemVariable[] vars;
        if (urlsOnly) {
            // An EnumSet iterates in declaration order, so the filtered list keeps the enum's
            // order.
            final EnumSet<MailingHelper.SystemVariable> set = EnumSet.noneOf(MailingHelper.SystemVariable.class);
            for (MailingHelper.SystemVariable v : MailingHelper.SystemVariable.values()) if (v.isURL()) set.add(v);
            vars = set.toArray(new MailingHelper.SystemVariable[set.size()]);
        } else {
            vars = MailingHelper.SystemVariable.values();
        }
        varcombo = new JComboBox(vars);
        // With no variable given, the first listed variable is preselected.
        if (var != null) varcombo.setSelectedItem(var);
        else varcombo.setSelectedIndex(0);
        model = new ParametersModel((MailingHelper.SystemVariable) varcombo.getSelectedItem(), map);
        varcombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                // Each selection event rebuilds the value array, so values typed for the previous
                // variable are dropped.
                model.setVariable((MailingHelper.SystemVariable) varcombo.getSelectedItem());
            }
        });
        panelMain.add(new JLabel(I18n.AToms.tr("Variable système") + ':'), constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        panelMain.add(varcombo, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.weighty = 1.0;

        final JTable table = new JTable(model);
        table.getColumnModel().getColumn(1).setCellEditor(new ParametersEditor());
        panelMain.add(new JScrollPane(table), constraints);

        open();
    }

    boolean isOK() {
        return isOK;
    }

    MailingHelper.SystemVariable getVariable() {
        return (MailingHelper.SystemVariable) varcombo.getSelectedItem();
    }

    void getParameters(final Map<String, String> target) {
        final MailingHelper.SystemVariable var = getVariable();
        // Only parameters with a value are copied; for blank ones the target keeps any entry it
        // already had.
        for (int i = 0; i < var.getParameterNames().length; i++) {
            if (model.values[i] != null) target.put(var.getParameterNames()[i], model.values[i]);
        }
    }

    protected String close(boolean isOK) throws Exception {
        // Stores whether the dialog was confirmed, for isOK.
        this.isOK = isOK;
        return null;
    }

    private class ParametersModel extends AbstractTableModel {
        private MailingHelper.SystemVariable var;
        private String[] values;

        ParametersModel(final MailingHelper.SystemVariable var, final Map<String, String> map) {
            setVariable(var);
            String[] names = this.var.getParameterNames();
            // setVariable has already sized values to the parameter count; each slot is then
            // filled from the map by name, so names missing from the map stay null.
            for (int i = names.length - 1; i >= 0; i--) values[i] = map.get(names[i]);
            fireTableDataChanged();
        }

        void setVariable(final MailingHelper.SystemVariable var) {
            // values is always reallocated to match the new variable, keeping row count and array
            // length equal.
            this.var = var;
            values = new String[this.var.getParameterNames().length];
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return 2;
        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return "Paramètre";
                case 1:
                    return "Valeur";
                default:
                    return null;
            }
        }

        public int getRowCount() {
            return var.getParameterNames().length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return var.getParameterNames()[rowIndex];
                case 1:
                    // Unset values show as text rather than null.
                    return StringHelper.getStringNotNull(values[rowIndex]);
                default:
                    return null;
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Stored through getStringOrNull, so a blank cell can end up null and be skipped by
            // getParameters.
            if (columnIndex == 1) values[rowIndex] = StringHelper.getStringOrNull((String) aValue);
        }
    }

    private class ParametersEditor extends DefaultCellEditor {
        private final DefaultComboBoxModel model;
        private final JComboBox combo;

        ParametersEditor() {
            this(new JComboBox());
        }

        private ParametersEditor(JComboBox comboBox) {
            super(comboBox);
            combo = comboBox;
            // One combo and model serve every row; the list is rebuilt at the start of each edit.
            comboBox.setModel(model = new DefaultComboBoxModel<String>());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The parameter name comes from column 0 of the edited row, and its predefined values
            // come from the variable currently selected.
            String name = (String) EditSystemVariableDialog.this.model.getValueAt(row, 0);
            model.removeAllElements();
            String[] values = EditSystemVariableDialog.this.model.var.getParameterValues(name);
            // free text is allowed when no values are predefined or an empty value is among them
            boolean editable = false;
            if (values == null) editable = true;
            else for (String v : values) {
                model.addElement(v);
                if (v.length() == 0) editable = true;
            }
            combo.setEditable(editable);
            // The parent editor then loads the cell's current value into the combo.
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }
}
