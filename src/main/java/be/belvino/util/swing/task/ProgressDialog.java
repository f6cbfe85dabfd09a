package be.belvino.util.swing.task;

import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Executes a {@link Task} in a dialog with a progress bar.
 */
public final class ProgressDialog<R> extends JDialog implements 
                                                        ActionListener, 
                                                        Runnable {

    
    /**
     * Creates a new ProgressDialog that executes the given task.
     */
    private ProgressDialog(Dialog parent, Task<R> task) {
        // Modal, so the setVisible call at the end of init blocks this constructor until the
        // dialog is disposed.
        super(parent, true);
        init(parent, task);
    }
    
    /**
     * Creates a new ProgressDialog that executes the given task.
     */
    private ProgressDialog(Frame parent, Task<R> task) {
        super(parent, true);
        init(parent, task);
    } // ProgressDialog()
    
    /**
     * Initializes an instance
     */
    private void init(Window parent, Task task) {
        this.task = task;
        // Polls the task every 100 ms on the event dispatch thread; the same listener also handles
        // the stop button.
        this.timer = new Timer(100, this);
        getContentPane().setLayout(new BorderLayout());
        // Progress is scaled to thousandths, so a task progress of 0.25 becomes bar value 250.
        bar = new JProgressBar(0, 1000);
        bar.setPreferredSize(new Dimension(320, 64));
        getContentPane().add(bar, BorderLayout.CENTER);
        bStop = new JButton(
                ToolkitHelper.getIcon("images/cancel.gif"));
        getContentPane().add(bStop, BorderLayout.EAST);
        bStop.addActionListener(this);
        status = new JLabel(" " ,SwingConstants.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        thread = new Thread(this);
        String title = task.getTitle();
        if (title != null) setTitle(title);
        setLocationRelativeTo(parent);
        setResizable(false);
        Utils.setFont(this, AbstractModule.MINI_FONT);
        pack();
        // Thread and timer start only once the window has opened, so the timer cannot dispose the
        // dialog before setVisible has shown it. Closing the window acts as the stop button: the
        // dialog stays until the task's thread ends.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter () {
            public void windowOpened(WindowEvent e) {
                thread.start();
                timer.start();
            }
            public void windowClosing(WindowEvent e) {
                bStop.doClick(0);
            }
        });
        // Blocks until dispose(); execute() reads result and exception only after this returns.
        setVisible(true);
    } // init()
    
    
    /**
     * The result of the task.
     */
    private R result;
    
    /**
     * An exception thrown while tyring to execute the task.
     */
    private volatile Exception exception;
        
    /**
     * The task.
     */
    private volatile Task<R> task;
    
    /**
     * Timer used for refreshing the GUI.
     */
    private Timer timer;
    
    /**
     * Thread that executes the task.
     */
    private Thread thread;
    
    /**
     * Progress bar
     */
    private JProgressBar bar;
    
    /**
     * Stop button
     */
    private JButton bStop;
    
    /**
     * Status label.
     */
    private JLabel status;
    
    
    /**
     * Runs the task.
     */
    public void run() {
        try {
            // Runs on the worker thread; an Exception is kept for execute() to rethrow instead of
            // ending with the thread.
            result = task.execute();
        } catch (Exception e) {
            exception = e;
        }
    } // run();
    
    
    
    /**
     * ActionListener's methods.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == timer) {
            if (! isShowing()) timer.stop();
            // The dialog closes only when the worker thread has ended, which also releases the
            // blocked setVisible call.
            if (! thread.isAlive()) {
                timer.stop();
                dispose();
            } else {
                String s = task.getStatus();
                // A null or empty status keeps the previous text.
                if (s != null && s.length() > 0) status.setText(s);
                float progress = task.getProgress();
                if (progress < 0) {
                    if (! bar.isIndeterminate()) bar.setIndeterminate(true);
                } else {
                    if (bar.isIndeterminate()) bar.setIndeterminate(false);
                    // Example: 0.4567 gives round(456.7) = 457; values above 1 are clamped to
                    // 1000.
                    bar.setValue(Math.min(1000, Math.round(1000*progress)));
                }
            }
        } else if (e.getSource() == bStop) {
            // Stopping only interrupts the worker; the task must react to the interrupt, and the
            // dialog stays open until its thread ends.
            thread.interrupt();
            bStop.setEnabled(false);
        }
    } // actionPerformed()
    
    
    
    /**
     * Launches a task in a ProgressDialog that is associated with the
     * given Window. Returns the result of the task or throws an exception
     * if anything goes wrong.
     */
    public static <Result> Result execute(Window parent, Task<Result> task)
                                                         throws Exception
                                                        {
        ProgressDialog<Result> pd;
        // A null parent takes the Frame branch; any other Window type fails the Frame cast.
        if (parent instanceof Dialog) {
            pd = new ProgressDialog((Dialog) parent, task);
        } else {
            pd = new ProgressDialog((Frame) parent, task);
        }
        // The task's exception takes precedence; result is returned only when execute() completed
        // normally.
        if (pd.exception != null) throw pd.exception;
        return pd.result;
    } // execute()
    
    
} // class ProgressDialog
