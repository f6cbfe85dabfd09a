/*
 * Gives a workflow question step a Swing editor and a run-time answer dialog. The modal edit
 * dialog combines an HTML message editor, an editable result-variable combo and a two-column table
 * of proposals (code and text), and writes message, variable and props back into the inherited
 * fields. executeOnClient shows the message above one radio button per proposal and, when given a
 * context, stores the chosen code id in the named variable. Preview first saves the edited values
 * into those same shared fields, runs executeOnClient without a context, then restores the
 * previous values.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.parser.Expression;
import be.belvino.util.Code;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

public final class Question extends be.belvino.workflow.actor.human.Question implements ClientActor {

	@Override
	public void edit(Object parent, Object graph) throws Exception {
		// The constructor builds, fills and shows the modal dialog itself, so this call returns
		// only after the dialog has been disposed.
		new DialogEdit((WorkflowGraph) graph, (JDialog) parent);
	}

	private final class DialogEdit extends JDialog implements ActionListener {

		private JComboBox cbVariable;
		private HtmlEditor editor;
		private Model model;
		private JTable table;
		private JButton bOk, bCancel, bTest;

		DialogEdit(final WorkflowGraph graph, JDialog parent) throws Exception {
			super(parent, "Question", true);

			getContentPane().setLayout(new BorderLayout());

			// Variable résultat (North)
			JPanel panel1;
			getContentPane().add(panel1 = new JPanel(new BorderLayout()), BorderLayout.NORTH);
			panel1.add(new JLabel(I18n.AToms.tr("Résultat dans :")), BorderLayout.WEST);
			Vector vector = new Vector(graph.collectVariables());
			panel1.add(cbVariable = new JComboBox(vector), BorderLayout.CENTER);
			cbVariable.setEditable(true);
			// With no variable yet, the combo keeps its default selection; because it is editable,
			// a new name can also be typed in.
			if (variable != null) cbVariable.setSelectedItem(variable);
			// The verifier is attached to the text component inside the combo's editor, since that
			// is where the name is typed.
			new XmlTagInputVerifier((JTextComponent) cbVariable.getEditor().getEditorComponent(),
					true);
			cbVariable.setToolTipText(I18n.AToms
					.tr("Nom de la variable qui recevra le code du résultat"));

			final JSplitPane split;
			split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			getContentPane().add(split, BorderLayout.CENTER);

			// Editeur
			JPanel panel2;
			split.setTopComponent(panel2 = new JPanel(new BorderLayout()));
			Toolbar toolbar = new Toolbar(graph.editor.params);
			panel2.add(toolbar, BorderLayout.NORTH);
			panel2.setBorder(new TitledBorder(I18n.AToms.tr("Question")));
			panel2.add(new JScrollPane(editor = new HtmlEditor(toolbar)), BorderLayout.CENTER);
			// An absent message is replaced by an empty html element so that load always receives
			// an element; this assignment changes the outer field even if the dialog is later
			// cancelled.
			if (message == null) message = new Element("html");
			editor.load(message);

			// Table des propositions
			JPanel panel3;
			split.setBottomComponent(panel3 = new JPanel(new BorderLayout()));
			panel3.setBorder(new TitledBorder(I18n.AToms.tr("Propositions")));
			// Model copies props when it is constructed, so it sees the values as they were when
			// the dialog opened.
			panel3.add(new JScrollPane(table = new JTable(model = new Model())), BorderLayout.CENTER);

			// Boutons (South)
			JPanel panel4;
			getContentPane().add(panel4 = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
			panel4.add(bOk = ToolkitHelper.createButton("OK"));
			bOk.addActionListener(this);
			panel4.add(bTest = ToolkitHelper.createButton("PREVIEW"));
			bTest.addActionListener(this);
			panel4.add(bCancel = ToolkitHelper.createButton("CANCEL"));
			bCancel.addActionListener(this);

			// Divers
			table.getColumnModel().getColumn(0).setPreferredWidth(32);
			table.getColumnModel().getColumn(1).setPreferredWidth(160);

			// The dialog is packed before it is shown so that it gets its preferred size.
			Utils.pack(this);
			// A proportional divider location only works once the split pane has a real size, so
			// it is deferred to the event queue; it runs while the modal setVisible below is
			// blocking.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					split.setDividerLocation(.5);
				}
			});
			// Modal: the constructor blocks here until OK or Cancel disposes the dialog.
			setVisible(true);
		}

		/**
		 * Copies the editor content, the combo selection and the table rows into the outer
		 * object's fields; every path shown returns true.
		 */
		boolean save() {
			try { // Force la table à commiter la valeur saisie
				// JTable.getCellEditor returns null when no cell is being edited; the resulting
				// exception is ignored, and otherwise a value still being typed is committed
				// before saving.
				table.getCellEditor().stopCellEditing();
			} catch (Exception ex) {}
			message = editor.save();
			variable = (String) cbVariable.getSelectedItem();
			model.save();
			return true;
		}

		public void actionPerformed(ActionEvent event) {
			try {
				Object source = event.getSource();
				if (source == bCancel) {
					dispose();
					return;
				}
				if (source == bTest) {
					// Snapshot of the current values, because save() overwrites the shared fields
					// that executeOnClient reads.
					Element oldMessage = Question.this.message;
					String oldVariable = Question.this.variable;
					Code[] oldProps = Question.this.props;
					if (!save()) return;
					try {
						// A null context marks a test run: no answer is preselected and the choice
						// is not stored anywhere.
						executeOnClient(null, Utils.getFirstFrame(DialogEdit.this)); // null=>test
					} finally {
						// Restoring in finally means a Preview followed by Cancel leaves the step
						// unchanged, even if the preview throws.
						Question.this.message = oldMessage;
						Question.this.variable = oldVariable;
						Question.this.props = oldProps;
					}
					return;
				}
				if (source != bOk) return;
				// Only the variable name is validated; on failure an error is shown and the dialog
				// stays open.
				if (!JDomHelper.isValidIdentifier((String) cbVariable.getSelectedItem())) {
					JOptionPane.showMessageDialog(DialogEdit.this, I18n.AToms
							.tr("Nom de variable incorrect"), I18n.AToms.tr("Erreur"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (save()) dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Table model over a working copy of the proposals, with one extra blank row at the end used
	 * to add new ones.
	 */
	private final class Model extends AbstractTableModel {
		private ArrayList<Code> data = new ArrayList<Code>();

		/**
		 * Elements are copied so that table edits reach props only through save().
		 */
		Model() {
			if (props != null) for (int i = 0; i < props.length; i++)
				data.add(props[i]);
		}

		void save() {
			// Replaces props with a new array holding the current rows in table order.
			props = data.toArray(new Code[data.size()]);
		}

		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		public boolean isCellEditable(int row, int col) {
			return true;
		}

		public int getRowCount() {
			// The extra row is the insertion row: with 3 codes there are 4 rows, and row 3 always
			// shows empty strings.
			return data.size() + 1;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col) {
			return col == 0 ? "Code" : "Texte";
		}

		public Object getValueAt(int row, int col) {
			if (row == data.size()) return "";
			Code code = data.get(row);
			return col == 0 ? code.id : code.name;
		}

		public void setValueAt(Object value, int row, int col) {
			String tmp = value.toString().trim();
			if (row == data.size()) { // insertion
				// Typing nothing, or only spaces, into the blank row adds no proposal.
				if (tmp.length() == 0) return;
				Code code;
				// The new code gets the typed text in the edited column and an empty string in the
				// other.
				if (col == 0) code = new Code(tmp, ""); else code = new Code("", tmp);
				data.add(code);
				fireTableRowsInserted(row, row);
			} else { // Modification
				Code code = data.get(row);
				Code newCode;
				if (col == 0) newCode = new Code(tmp, code.name);
				else newCode = new Code(code.id, tmp);
				// Clearing both columns deletes the row: Code("A","") with column 0 cleared
				// becomes ("","") and is removed.
				if (newCode.id.length() == 0 && newCode.name.length() == 0) {
					data.remove(row);
					fireTableRowsDeleted(row, row);
				} else {
					data.set(row, newCode);
					fireTableCellUpdated(row, col);
				}
			}
		}
	}

	@Override public boolean executeOnClient(Context context) throws Exception {
		// The dialog owner is the first frame found from the context's owner component.
		return executeOnClient(context, Utils.getFirstFrame(context.owner));
	}

	private boolean executeOnClient(final Context context, Frame owner) {
		// Without proposals no dialog is shown and false is returned.
		if (props == null) return false;
		final JDialog dialog = new JDialog(owner, I18n.AToms.tr("Question"), true);
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel panel1 = new JPanel(new BorderLayout());
		dialog.getContentPane().add(panel1, BorderLayout.CENTER);
		// When there is no message, the dialog only shows the choices.
		if (message != null) {
			HtmlEditor editor;
			panel1.add(new JScrollPane(editor = new HtmlEditor()), BorderLayout.CENTER);
			editor.load(message);
		}

		final int count = props.length;
		final JRadioButton[] radiobtns = new JRadioButton[count];
		ButtonGroup group = new ButtonGroup();
		JPanel panel2 = new JPanel(new GridLayout(0, 1));
		panel1.add(panel2, BorderLayout.SOUTH);
		final String variableValue;
		// In a real run, the button whose id equals the variable's current value starts selected:
		// if the variable holds "2", the proposal with id "2" is preselected.
		if (context == null) variableValue = null;
		else variableValue = Expression.toString(context.info.get(variable));
		for (int i = 0; i < count; i++) {
			radiobtns[i] = new JRadioButton(props[i].name, variableValue != null
					&& variableValue.equals(props[i].id));
			panel2.add(radiobtns[i]);
			// The action command carries the code id, so the id is stored and not the displayed
			// text.
			radiobtns[i].setActionCommand(props[i].id);
			group.add(radiobtns[i]);
		}

		JPanel panel3 = new JPanel(new FlowLayout());
		dialog.getContentPane().add(panel3, BorderLayout.SOUTH);
		JButton button;
		panel3.add(button = new JButton(I18n.AToms.tr("OK")));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK closes the dialog only when a button is selected, or at once when there are
				// no proposals; otherwise the click does nothing.
				if (count == 0) dialog.dispose();
				for (int i = 0; i < count; i++)
					if (radiobtns[i].isSelected()) {
						dialog.dispose();
						break;
					}
			}
		});

		Utils.pack(dialog);
		// Blocks until the dialog is disposed or closed by its window.
		dialog.setVisible(true);
		if (context != null) {
			for (int i = 0; i < count; i++) {
				if (radiobtns[i].isSelected()) {
					// Only a selected proposal is stored; if the window is closed with nothing
					// selected, the variable keeps its value.
					context.info.set(variable, radiobtns[i].getActionCommand());
					return true;
				}
			}
		}
		// True is returned as well for previews and when no answer was selected.
		return true;
	}
}
