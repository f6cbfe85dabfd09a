/*
 * Menu action that puts the selected documents into the workflow, each entering at a state alias
 * that is either fixed by the action's arguments or chosen by the user. init parses the arguments
 * once into alias and label. invokeAction takes the selection and passes it through checkItems to
 * drop documents already in the workflow. When no alias was configured it asks findAlias for a
 * start state, then calls executeTask once per remaining document. An empty result or a cancelled
 * dialog ends the action with false before any task is sent.
 */
package be.belvino.workflow;

import be.belvino.atoms.I18n;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.util.StringHelper;
import be.belvino.util.data.StringPair;
import be.belvino.workflow.remote.Arrow;
import be.belvino.workflow.remote.ClientWF;
import be.belvino.workflow.remote.State;
import be.belvino.workflow.remote.Structure;
import be.belvino.workflow.remote.UserInfosFromClientXML;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.CustomAction;

import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Action to enter a document into the workflow.
 *
 */
public class EnterInWorkflow extends CustomAction {

	/**
	 * Target state alias from the first argument; null means the state is chosen at each
	 * invocation through findAlias.
	 */
	private String alias;
	private String label;
	private ClientWF client;

	/**
	 * Arguments are the alias and then an optional label. A label written as #key#, longer than
	 * two characters, is looked up as a translation key, and the raw text is kept when no
	 * translation is found. Without a label, one is built from the alias; with no arguments the
	 * alias stays null.
	 */
	@Override
	protected void init(final String[] args) throws Exception {
		if (args.length >= 1) {
			alias = StringHelper.getStringOrNull(args[0]);
			if (args.length >= 2) {
				label = args[1];
				if (label != null && label.startsWith("#") && label.endsWith("#") && label.length() > 2) {
					if (args.length >= 3) {
						System.err.println("More than 2 parameters where provided to EnterInWorkflow action, exceding parameters will be ignored");
					}
					final String key = label.substring(1, label.length() - 1);
					final String i18nlabel = getParams().clientTranslator.getTranslatedText(key, I18n.AToms.getLocale());
					if (i18nlabel != null) {
						label = i18nlabel;
					}
				}
			} else {
				label = I18n.AToms.tr("Entrer dans le workflow à l''état «{0}»", alias);
			}
		} else {
			alias = null;
			label = I18n.AToms.tr("Entrer dans le workflow");
		}
		client = getParams().clientWF;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public boolean isDocumentOnly() {
		return true;
	}

	@Override
	public boolean isInDocumentMenu() {
		return true;
	}

	/**
	 * Returns false when nothing is selected, when every selected document is already in the
	 * workflow, or when the user cancels a dialog; returns true once a task was sent for each
	 * checked document.
	 */
	@Override
	public boolean invokeAction() throws Exception {
		final AbstractItemXML[] items = getModule().getSelectedItems(false, true, true, true, false);
		if (items == null || items.length == 0) {
			return false;
		}
		final AbstractItemXML[] checkedItems = checkItems(items);
		if (checkedItems == null) {
			return false;
		}
		// A local copy keeps a state chosen in the dialog for this run only, so the configured
		// alias stays null and the next run asks again.
		String localAlias = alias;
		if (localAlias == null) {
			localAlias = findAlias(checkedItems.length);
			if (localAlias == null) {
				return false;
			}
		}
		for (int i = 0; i < checkedItems.length; i++) {
			// Every document is entered at the same alias.
			client.executeTask(checkedItems[i].getIDD(), null, localAlias, null);
		}
		return true;
	}

	/**
	 * Returns the items not yet in the workflow, or null to abort. A single item is checked with
	 * one direct call; several are checked in one batched multipleSend. For example, 5 items with
	 * 2 already present give a 3-item array in the original order, once the user confirms a dialog
	 * listing the 2 titles.
	 */
	private AbstractItemXML[] checkItems(final AbstractItemXML[] items) throws Exception {
		if (items.length == 1) {
			if (client.isInWorkflow(items[0].getIDD())) {
				final String title = getParams().clientXML.getDocumentName(items[0].getIDD());
				final String message = I18n.AToms.tr("Le document suivant est déjà présent dans le workflow:\n{0}", title);
				JOptionPane.showMessageDialog(getRelativeComponent(), message, I18n.AToms.tr("Déjà dans le workflow"), JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return items;
		} else {
			final MethodCall[] calls = new MethodCall[items.length];
			for (int i = items.length - 1; i >= 0; i--) {
				calls[i] = new MethodCall<Boolean>("isInWorkflow", items[i].getIDD());
			}
			final boolean[] already = new boolean[items.length];
			int count = 0;
			// The i-th result is stored against the i-th item, so this depends on results coming
			// back in call order; the finally block closes the iterator even if reading fails.
			MultipleSendIterator iterator = client.multipleSend(calls);
			try {
				for (int i = 0; iterator.hasNext(); i++) {
					already[i] = (Boolean) iterator.next().getResult();
					if (already[i]) {
						count++;
					}
				}
			} finally {
				iterator.close();
			}
			if (count > 0) {
				final StringBuilder titles = new StringBuilder();
				AbstractItemXML[] newItems = null;
				// When all items are present, newItems stays null, so only the warning is shown
				// and the action aborts.
				if (count == items.length) {
					for (int i = 0; i < items.length; i++) {
						if (titles.length() > 0) {
							titles.append('\n');
						}
						titles.append(getParams().clientXML.getDocumentName(items[i].getIDD()));
					}
				} else {
					newItems = new AbstractItemXML[items.length - count];
					for (int i = 0, j = 0; i < items.length; i++) {
						if (already[i]) {
							if (titles.length() > 0) {
								titles.append('\n');
							}
							titles.append(getParams().clientXML.getDocumentName(items[i].getIDD()));
						} else {
							newItems[j] = items[i];
							j++;
						}
					}
				}
				final String message = I18n.AToms.trn("Le document suivant est déjà présent dans le workflow:\n{0}",
						"Les documents suivants sont déjà dans le workflow:\n{0}", count, titles.toString());
				if (count == items.length) {
					JOptionPane.showMessageDialog(getRelativeComponent(), message, I18n.AToms.tr("Déjà dans le workflow"), JOptionPane.WARNING_MESSAGE);
				} else {
					final String message2 = message + "\n\n" + I18n.AToms.trn("Voulez-vous continuer avec le document restant?",
							"Voulez-vous continuer avec les {0} documents restants?", items.length - count, items.length - count);
					if (JOptionPane.showConfirmDialog(getRelativeComponent(), message2, I18n.AToms.tr("Déjà dans le workflow"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION) {
						// Any answer other than OK, including closing the dialog, aborts the whole
						// action.
						newItems = null;
					}
				}
				return newItems;
			} else {
				return items;
			}
		}
	}

	/**
	 * Offers the start arrows of the loaded workflow, built with the current user's infos, and
	 * returns the id of the chosen target state; count only selects the singular or plural prompt.
	 * Returns null when no start arrow is available or the user cancels, and throws when OK is
	 * pressed with nothing selected.
	 */
	private String findAlias(final int count) throws Exception {
		final UserInfosFromClientXML userInfos = new UserInfosFromClientXML(getParams().clientXML);
		final List<Arrow> arrows = new Structure(null, getParams().clientWF.loadWorkflow(), userInfos).getStartArrows();
		if (arrows.isEmpty()) {
			System.err.println("No arrow found for user " + getParams().login);
			JOptionPane.showMessageDialog(getRelativeComponent(), I18n.AToms.tr("Aucune tâche d'entrée ne vous est accessible."),
					I18n.AToms.tr("Aucune tâche d'entrée"), JOptionPane.WARNING_MESSAGE);
			return null;
		}
		final StringPair[] targetStates = new StringPair[arrows.size()];
		for (int i = targetStates.length - 1; i >= 0; i--) {
			final State state = arrows.get(i).end;
			// The second value is the state name, or the id when no name is set; s1 holds the id
			// that is returned below and then given to executeTask.
			targetStates[i] = new StringPair(state.id, state.name != null ? state.name : state.id);
		}
		final JList stateList = new JList(targetStates);
		final String message = I18n.AToms.trn("Choisissez à quel endroit du workflow vous voulez faire entrer le document sélectionné.",
				"Choisissez à quel endroit du workflow vous voulez faire entrer les {0} documents sélectionnés.", count, count);
		final String title = I18n.AToms.tr("Entrée dans le workflow");
		if (JOptionPane.showConfirmDialog(getRelativeComponent(), new Object[] { message, new JScrollPane(stateList) },
				title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			final StringPair alias = (StringPair)stateList.getSelectedValue();
			if (alias != null) {
				return alias.s1;
			} else {
				throw new IllegalStateException(I18n.AToms.tr("Aucun état sélectionné"));
			}
		} else {
			return null;
		}
	}
}
