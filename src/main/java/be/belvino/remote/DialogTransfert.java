/*
 * Runs a WorkContext thread and shows a modal progress dialog for it only when the context is not
 * hidden and is still running after DIALOG_SHOW_DELAY. While the dialog is visible, a Swing timer
 * refreshes the bytes sent and received since execute() began, using the global
 * CounterOutputStream and CounterInputStream counts. The same timer moves the animated icon to the
 * active direction and disposes the dialog once the thread has ended. The stop button and the
 * window close box both call interrupt on the context.
 */
package be.belvino.remote;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Version;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.io.CounterInputStream;
import be.belvino.util.io.CounterOutputStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

final class DialogTransfert extends JDialog implements WindowListener, ActionListener {
	/**
	 * Milliseconds execute() waits before showing the dialog, so transfers that finish sooner open
	 * no window.
	 */
	private static final long DIALOG_SHOW_DELAY=500;

	private final WorkContext context;

	private final JButton bStop;
	private final JTextField pTi, pTo;
	private final JLabel labelTitle;
	private final JLabel labelTi, labelT, labelTo;
	private final Timer timer;
	private final DecimalFormat bytesfmt;
	/**
	 * Counter values taken in execute(); the displayed totals are differences from them, so
	 * earlier traffic is not counted.
	 */
	private int startI, startO;
	private final ImageIcon icon=ToolkitHelper.getIcon("images/16x16/ajax-loader.gif");

	DialogTransfert(WorkContext context) {
		// Modal with no owner, so setVisible(true) in open() blocks the caller until dispose()
		// hides the dialog.
		super((JFrame)null, "AToms "+Version.TEXT, true);
		this.context=context;
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(labelTitle=new JLabel(" ", JLabel.CENTER), BorderLayout.NORTH);
		labelTitle.setFont(AbstractModule.MINI_FONT);

		JPanel lpanel=new JPanel(new GridLayout(3, 1));
		getContentPane().add(lpanel, BorderLayout.WEST);
		lpanel.add(labelTo=new JLabel(icon));
		lpanel.add(new JPanel());
		lpanel.add(labelTi=new JLabel(icon));

		JPanel cpanel=new JPanel(new GridLayout(3, 1));
		getContentPane().add(cpanel, BorderLayout.CENTER);
		cpanel.add(pTo=new JTextField());
		pTo.setEditable(false);
		pTo.setHorizontalAlignment(JTextField.CENTER);
		cpanel.add(labelT=new JLabel(context.client.host.getHost(), ToolkitHelper.getIcon("images/16x16/server_connect.png"), JLabel.CENTER));
		cpanel.add(pTi=new JTextField());
		pTi.setEditable(false);
		pTi.setHorizontalAlignment(JTextField.CENTER);

		// pack() then gives the central column a width of at least 240 pixels, whatever the host
		// name.
		labelT.setMinimumSize(new Dimension(240, labelT.getPreferredSize().height));
		labelT.setPreferredSize(labelT.getMinimumSize());
		labelT.setFont(AbstractModule.MINI_FONT);
		pTo.setFont(AbstractModule.MICRO_FONT);
		pTo.setForeground(Color.DARK_GRAY);
		pTi.setFont(AbstractModule.MICRO_FONT);
		pTi.setForeground(Color.DARK_GRAY);

		bStop=new JButton(ToolkitHelper.getIcon("images/32x32/cancel.png"));
		getContentPane().add(bStop, BorderLayout.EAST);

		// Closing only asks for interruption; the timer disposes the dialog after the thread has
		// really ended.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);

		bytesfmt=new DecimalFormat("###,###,###");
		timer=new Timer(125, this);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		labelTitle.setText(title);
	}

	/**
	 * Example: a 300 ms transfer returns from join(500) with no window; a 2 s one shows the dialog
	 * at 500 ms, and execute() returns only after the dialog is disposed.
	 */
	void execute() throws InterruptedException {
		context.start();
		if(context.hide)
			context.join();
		else {
			startI=CounterInputStream.getCount();
			startO=CounterOutputStream.getCount();

			context.join(DIALOG_SHOW_DELAY);
			if(context.isAlive())
				open();
		}
	}

	void open() {
		if(isShowing())
			return;

		pack();

		Dimension sdim=getToolkit().getScreenSize();
		Dimension myDim=getSize();
		// Centred horizontally and placed a third of the way down: a 300x100 dialog on a 1920x1080
		// screen goes to (810, 326).
		setLocation((sdim.width-myDim.width)/2, (sdim.height-myDim.height)/3);

		// Set up before setVisible, because setVisible blocks for a modal dialog.
		timer.start();

		bStop.addActionListener(this);
		addWindowListener(this);

		setVisible(true);

	}

	@Override
	public void dispose() {
		// The timer stops even when the dialog never showed; super.dispose runs only while it is
		// showing.
		timer.stop();
		if(!isShowing())
			return;
		super.dispose();
	}

	private void stop() {
		context.interrupt();
	}

	@Override
	public void windowActivated(WindowEvent evt) {}
	@Override
	public void windowClosed(WindowEvent evt) {}
	@Override
	public void windowClosing(WindowEvent evt) {
		stop();
	}
	@Override
	public void windowDeactivated(WindowEvent evt) {}
	@Override
	public void windowDeiconified(WindowEvent evt) {}
	@Override
	public void windowIconified(WindowEvent evt) {}
	@Override
	public void windowOpened(WindowEvent evt) {}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource()==timer) {
			if(!context.isAlive())
				dispose();
			else if(isShowing()) {
				// Example: an output counter of 10 000 at execute() and 1 234 567 now gives v = 1
				// 224 567, formatted with thousands grouping.
				int v=CounterOutputStream.getCount()-startO;
				int e=CounterInputStream.getCount()-startI;
				pTo.setText(I18n.AToms.trn("{0} octet envoyé", "{0} octets envoyés", v, new Object[]{bytesfmt.format(v)}));
				pTi.setText(I18n.AToms.trn("{0} octet reçu", "{0} octets reçus", e, new Object[]{bytesfmt.format(e)}));
				// context.sending picks the row that gets the icon and focus; icons are only set
				// when they differ.
				if(context.sending) {
					pTo.requestFocusInWindow();
					if(labelTo.getIcon()!=icon)
						labelTo.setIcon(icon);
					if(labelTi.getIcon()!=null)
						labelTi.setIcon(null);
				}
				else {
					pTi.requestFocusInWindow();
					if(labelTo.getIcon()!=null)
						labelTo.setIcon(null);
					if(labelTi.getIcon()!=icon)
						labelTi.setIcon(icon);
				}
			}
		}
		else if(evt.getSource()==bStop)
			stop();
	}
}
