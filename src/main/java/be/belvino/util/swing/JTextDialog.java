/*
 * Modal dialog that asks for free text in a wrapping area of 8 rows and 40 columns, with OK and
 * Cancel buttons. input picks the owner window and builds the dialog. Because init shows the modal
 * dialog, the constructor blocks until the dialog closes, so input can read result right away. OK
 * stores the trimmed text; Cancel or closing the window leaves result null.
 */
package be.belvino.util.swing;

import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class JTextDialog extends JDialog implements ActionListener
{

	private JTextDialog(Frame f, String title, String message, String defaut) {super(f,title,true); init(message,defaut);}
	private JTextDialog(Dialog dialog, String title, String message, String defaut) {super(dialog,title,true); init(message,defaut);}

	private void init(String message, String defaut)
	{
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(new JLabel(message), BorderLayout.NORTH);

		getContentPane().add(new JScrollPane(area=new JTextArea(defaut,8,40)),BorderLayout.CENTER);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);

		JPanel p = new JPanel(new FlowLayout());
		getContentPane().add(p,BorderLayout.SOUTH);
		p.add(bOk=new JButton(ToolkitHelper.getIcon("images/ok.gif")));
		bOk.addActionListener(this);
		p.add(bCancel=new JButton(ToolkitHelper.getIcon("images/cancel.gif")));
		bCancel.addActionListener(this);
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(bOk);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Utils.pack(this);
		// This call blocks until dispose, so any setup placed after it would run only once the
		// user has answered.
		setVisible(true);

	}
	/** le résultat est null, s'il y a eu annulation.*/
	public static String input(Component parent, String title, String message, String defaut)
	{
		Window w=Utils.getFirstFrameOrDialog(parent);
					// An owner that is neither a Frame nor a Dialog, null included, raises
					// IllegalArgumentException.
					if (w instanceof Frame ) return new JTextDialog((Frame) w,title,message,defaut).result;
		else if (w instanceof Dialog) return new JTextDialog((Dialog)w,title,message,defaut).result;
		else throw new IllegalArgumentException("invalid owner "+w);
	}

	/**
	 * Example: "  note \n" is returned as "note".
	 */
	public void actionPerformed(ActionEvent e) {if (e.getSource()==bOk) {result=area.getText().trim(); dispose();} else if (e.getSource()==bCancel) dispose();}

	//-----------------------------------------------------------------------------------------------------------------------
	private JTextArea area;
	private JButton bOk,bCancel;
	private String result = null;
}
