package be.belvino.util.swing;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Une boîte de dialogue avec OK et CANCEL.
 * On hérite de cette classe, et on implémente la méthode close(boolean).
 * <p>
 * Contient les boutons suivants : OK et CANCEL.
 * Le contenu de la boîte de dialogue doit être ajouté sur 'center' de panelMain.
 *
 * @see ToolkitHelper#addWindowClosingListener
 */
public abstract class SimpleDialog extends JDialog implements ActionListener, WindowClosingListener {
	/** La fenêtre propriétaire. */
	protected Window parent;

	/** Les paramètres pour ce dialogue. */
	protected Params params;

	/** Les panneaux de la boîte de dialogue. */
	protected JPanel panelMain, panelButtons;

	/** Les boutons 'OK' et 'CANCEL'. */
	protected JButton bOk, bCancel;

	/**
	 * Crée le dialogue avec parent de type frame.
	 * @param f la fenêtre principale.
	 * @param params les paramètres pour ce dialogue.
	 * @param modal true = ce dialogue bloque la fenêtre la plus haute.
	 */
	protected SimpleDialog(Frame f, Params params, boolean modal) {
		super(f, modal);
		init(f, params);
	}

	/**
	 * Crée le dialogue avec parent de type dialogue.
	 * @param d la boîte de dialogue parente.
	 * @param params les paramètres pour ce dialogue.
	 * @param modal true = ce dialogue bloque la fenêtre la plus haute.
	 */
	protected SimpleDialog(Dialog d, Params params, boolean modal) {
		super(d, modal);
		init(d, params);
	}

	/**
	 * Shared setup for both constructors: the owner is kept as parent, with content in panelMain
	 * and the buttons below it.
	 */
	private void init(Window w, Params params) {
		this.parent = w;
		this.params = params;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelMain = new JPanel(new BorderLayout()), BorderLayout.CENTER);
		getContentPane().add(panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT)), BorderLayout.SOUTH);
		panelButtons.add(bOk = ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		panelButtons.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		// Enter triggers OK.
		getRootPane().setDefaultButton(bOk);
	}

	/*======================================================================
	 * Ouvre la boîte de dialogue.
	 *======================================================================*/
	/**
	 * Ouvrir le dialogue, placé par Utils.pack.
	 *
	 * @see #close
	 * @see #actionPerformed
	 */
	protected final void open() {
		open(null);
	}

	/**
	 * Ouvrir le dialogue centré sur le contrôle donné, à sa taille préférée.
	 * Si le contrôle est null, le dialogue est placé par Utils.pack.
	 */
	protected final void open(Component c) {
		// Closing the window goes to windowClosing, which handles it as a cancel. The listener is
		// added on every open call.
		ToolkitHelper.addWindowClosingListener(this, this, 0);
		if (c == null) Utils.pack(this);
		else {
			pack();
			Dimension ds = c.getSize();
			Dimension dt = getSize();
			Point pt = c.getLocationOnScreen();
			// Centered on c, e.g. c 400x300 at (100,100) with a 200x100 dialog gives (200,200);
			// the rectangle is then moved to fit on screen.
			Rectangle r = new Rectangle(pt.x + (ds.width - dt.width) / 2, pt.y + (ds.height - dt.height) / 2, dt.width, dt.height);
			Utils.moveInScreen(r);
			setBounds(r);
		}
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		String erreur = null;
		try {
			// Events from other sources are ignored.
			if (e.getSource() == bOk) erreur = close(true);
			else if (e.getSource() == bCancel) erreur = close(false);
			else return;
		} catch (Exception ex) {
			// The exception's message is shown and the dialog stays open; an exception with a null
			// message shows its description instead.
			ex.printStackTrace();
			erreur = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		close(erreur);
	}

	/**
	 * Ferme le dialogue ou affiche l'erreur.
	 *
	 * @param erreur null pour fermer, "" pour rester ouvert sans message, sinon message d'erreur à afficher.
	 */
	protected final void close(String erreur) {
		// null closes, "" stays open silently, anything else is shown and the dialog stays open.
		if (erreur != null) {
			if (erreur.length() == 0) return;
			JOptionPane.showMessageDialog(this, erreur);
		}
		else dispose();
	}

	public final void windowClosing(AWTEvent e) {
		String erreur;
		try {
			erreur = close(false);
		} catch (Exception ex) { erreur = ex.toString(); }
		close(erreur);
	}

	/**
	 * Valide (ok) ou annule le dialogue.
	 * @return null pour fermer, "" pour rester ouvert, sinon un message d'erreur.
	 */
	protected abstract String close(boolean ok) throws Exception;
}
