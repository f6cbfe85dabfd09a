package be.belvino.xml.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Document;

/**
 * Base of the editors that show one stored document in their own panel (raw XML, text, module,
 * portlet and reporting editors). It opens the document with a lock when the user may write it,
 * shows its name, saves it under that name and unlocks it when the window closes. Subclasses
 * build their content into mainPanel in loadFromDocument and give it back in getDocumentToSave.
 */
public abstract class AbstractEditor extends XmlEditor implements ActionListener
{
	/** BorderLayout: namePanel in NORTH, buttonPanel in SOUTH, the subclass content in CENTER. */
	protected final JPanel mainPanel;
	protected final JPanel namePanel;
	protected final JPanel buttonPanel;
	protected final JTextField tfName;

	private final JButton bSave, bClose;

	private int right;
	private boolean editable;
	private boolean oldVersion;
	private boolean locked;

	/** What was last loaded or saved, cleaned, to tell whether closing loses anything. */
	private Document currentDocument;
	private String currentName;

	public AbstractEditor(Window owner)
	{
		this(owner, true);
	}

	public AbstractEditor(Window owner, boolean modal)
	{
		super(owner, modal);

		mainPanel = new JPanel(new BorderLayout());
		namePanel = new JPanel(new BorderLayout());
		namePanel.add(new JLabel(I18n.AToms.tr("Nom") + " : "), BorderLayout.WEST);
		namePanel.add(tfName = new JTextField(32), BorderLayout.CENTER);
		mainPanel.add(namePanel, BorderLayout.NORTH);

		buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(bSave = ToolkitHelper.createButton("SAVE"));
		bSave.addActionListener(this);
		buttonPanel.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bClose.addActionListener(this);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}

			// Every way of closing ends here, so the lock never outlives the window.
			public void windowClosed(WindowEvent e) {
				unlockDocument();
			}
		});
	}

	//--- to implement --------------------------------------------------------------------------

	/**
	 * The document as edited. null means there is nothing to save; IllegalStateException("#INVALID")
	 * means the user cancelled the save.
	 */
	protected abstract Document getDocumentToSave() throws Exception;

	/** An empty document is never written to the server. */
	protected abstract boolean isEmpty(Document document) throws Exception;

	/** Builds the editing components into mainPanel. tfName already holds the name. */
	protected abstract void loadFromDocument(Document document) throws Exception;

	/** Whether the window keeps its packed width rather than taking the screen's. */
	protected boolean isMinWidth()
	{
		return true;
	}

	/** Whether the window keeps its packed height rather than taking the screen's. */
	protected boolean isMinHeight()
	{
		return true;
	}

	//--- XmlEditor -----------------------------------------------------------------------------

	/**
	 * Writable only when not read-only and the user has right 2 on the document. Returns true when
	 * the document was saved while the window was open (for a modal window, once it is closed).
	 */
	protected boolean edit(Params params, String tag, int idd, int idv, String[] args, boolean readOnly, boolean modal) throws Exception
	{
		right = params.clientXML.hasRightOnDocument(idd, RightConstants.MANAGE) ? RightConstants.MANAGE
				: params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE) ? RightConstants.WRITE
				: params.clientXML.hasRightOnDocument(idd, RightConstants.READ) ? RightConstants.READ : RightConstants.NONE;
		editable = !readOnly && right >= RightConstants.WRITE;

		Document document = params.clientXML.getDocument(idd, idv, editable);
		locked = editable;
		boolean shown = false;
		try
		{
			// Opening an older version counts as a change, so closing offers to save it.
			oldVersion = idv != -1 && idv != params.clientXML.getLastVersionID(idd);
			currentName = params.clientXML.getDocumentName(idd);
			if (currentName == null)
				currentName = "";
			setTitle(I18n.AToms.tr("Editer") + " (" + idd + ") " + currentName);
			tfName.setText(currentName);
			tfName.setEditable(editable);
			bSave.setEnabled(editable);

			JDomHelper.clean(document.getRootElement());
			currentDocument = (Document) document.clone();
			loadFromDocument(document);

			Utils.pack(this, isMinWidth(), isMinHeight());
			shown = true;
			setVisible(true);
		}
		finally
		{
			if (!shown)
			{
				unlockDocument();
				dispose();
			}
		}
		return isChanged();
	}

	//--- API -----------------------------------------------------------------------------------

	/** The user's right on the document: 0 none, 1 read, 2 write, 3 manage. */
	public int getRight()
	{
		return right;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public int getIDD()
	{
		return idd;
	}

	/** The name typed by the user; the stored name when the field is blank. */
	protected String getNameToSave(Document document)
	{
		String name = StringHelper.getStringTrimOrNull(tfName.getText());
		return name == null ? currentName : StringHelper.clear32(name);
	}

	/**
	 * Saves the edited document. false when nothing could be saved: read-only, cancelled, empty
	 * document or error (already shown).
	 */
	protected boolean save()
	{
		try
		{
			return save(getDocumentToSave());
		}
		catch (Exception ex)
		{
			if (!isCancel(ex))
				params.showErrorMessage(this, ex);
			return false;
		}
	}

	/**
	 * null saves nothing and succeeds. The document and the name go to the server together.
	 */
	protected boolean save(Document document)
	{
		if (!editable)
			return false;
		try
		{
			if (document != null)
			{
				if (isEmpty(document))
				{
					JOptionPane.showMessageDialog(this, I18n.AToms.tr("Le document est vide, il n'est pas sauvé."), I18n.AToms.tr("Erreur"),
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
				String name = getNameToSave(document);
				if (freeze)
				{
					params.clientXML.freezeDocument(idd, -1);
					freeze = false;
				}
				if (params.clientXML.updateDocument(idd, name, document))
					setChanged(false);
				currentName = name;
				currentDocument = JDomHelper.clean((Document) document.clone());
				oldVersion = false;
				idv = -1;
			}
			return true;
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);
			return false;
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == bSave)
			save();
		else if (e.getSource() == bClose)
			close();
	}

	//--- internals -----------------------------------------------------------------------------

	private static boolean isCancel(Exception ex)
	{
		return ex instanceof IllegalStateException && "#INVALID".equals(ex.getMessage());
	}

	/**
	 * Offers to save an edited document; Cancel, or a save that fails, keeps the window open.
	 */
	private void close()
	{
		if (editable)
		{
			try
			{
				Document document = getDocumentToSave();
				if (document != null && !isEmpty(document) && (oldVersion || !currentName.equals(getNameToSave(document))
						|| !JDomHelper.equals(currentDocument, JDomHelper.clean((Document) document.clone()))))
				{
					int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"),
							I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);
					if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
						return;
					if (answer == JOptionPane.YES_OPTION && !save(document))
						return;
				}
			}
			catch (Exception ex)
			{
				if (isCancel(ex))
					return;
				// A document that cannot be read back is reported, and the window still closes.
				params.showErrorMessage(this, ex);
			}
		}
		dispose();
	}

	private void unlockDocument()
	{
		if (!locked)
			return;
		locked = false;
		try
		{
			params.clientXML.unlock(idd);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
