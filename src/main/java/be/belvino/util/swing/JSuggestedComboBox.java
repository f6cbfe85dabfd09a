package be.belvino.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * a JComboBox with editable text and popup suggestions
 */
public final class JSuggestedComboBox extends JComboBox
{
	/**
	 * The model's delay is read once; later changes in the model do not affect this box.
	 */
	public JSuggestedComboBox (SuggestedComboBoxModel model)
	{
		super(model);

		this.model=model;
		this.delay = model.getDelay();

		setEditable(true);

		// Deferred until construction has finished and starts a worker directly, without the
		// timer; last stays unset, but the tracked worker keeps an edit with the same text from starting another.
		if(model.loadOnStartup())
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// simule un changement de texte
					adl.worker = adl.new Worker(JSuggestedComboBox.this.model.prepare(JSuggestedComboBox.this.editor.getText()));
				}
			});
	}

	public final void setEditor(ComboBoxEditor editor)
	{
		// The text is carried over when the editor is replaced; each new editor gets a fresh
		// PreparedDocument and listener.
		String text=this.editor!=null?this.editor.getText():"";
		super.setEditor(editor);
		this.editor = (JTextComponent)editor.getEditorComponent();

		PreparedDocument document=new PreparedDocument();
		this.editor.setDocument(document);
		adl =new AutoDocumentListener();
		document.addDocumentListener(adl);
		// Set after the listener is attached, so the restored text goes through prepare and counts
		// as a change.
		this.editor.setText(text);
	}
	private final class PreparedDocument extends PlainDocument
	{
		public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
		{
			// Every insertion, typed or pasted, is normalized by the model before it reaches the
			// document.
			super.insertString(offset, model.prepare(str), attributes);
		}
	}

	//----------------------------------------------------------------------------------------------

	private final SuggestedComboBoxModel model;
	/**
	 * Quiet time in milliseconds that the text must stay unchanged before a calculation starts.
	 */
	public final int delay;
	JTextComponent editor;
	private AutoDocumentListener adl;

	/**
	 * True when t is the worker whose results the box still waits for.
	 */
	boolean isCurrentWorker(Thread t)
	{
		return adl!=null && adl.worker==t;
	}

	//----------------------------------------------------------------------------------------------

	private final class AutoDocumentListener implements DocumentListener, ActionListener
	{
		public void insertUpdate(DocumentEvent e){changed();}
		public void removeUpdate(DocumentEvent e){changed();}
		public void changedUpdate(DocumentEvent e){changed();}

		/**
		 * stops the worker & removes it if it has a different text value
		 * @return true if one can start new one
		 */
		private boolean stop(String text)
		{
			// A worker on the same text is kept and the call returns false, so no duplicate
			// starts; a worker on other text is interrupted.
			if (worker!=null && !worker.text.equals(text))
			{
				worker.interrupt();
				worker =null;
			}
			return worker==null;
		}

		private void changed() // lanceur
		{
			String s = model.prepare(editor.getText());
			if(!s.equals(last) && stop(s))
			{
				// Each change restarts the quiet period; the timer ticks every delay/3, so with a
				// delay of 300 the calculation starts 300 to 400 ms after the last edit.
				time=System.currentTimeMillis();
				if(timer==null || !timer.isRunning())
					(timer=new Timer(delay /3,this)).start();
			}
		}

		public void actionPerformed(ActionEvent e)  // récepteur du timer
		{
			// Ticks are ignored while the text has not changed since the last start (time == 0).
			if(e.getSource()==timer)
				if(isShowing())
				{
					if(time!=0)
						if (System.currentTimeMillis()-time>= delay)
						{
							time=0;
							String s = model.prepare(editor.getText());
							if(!s.equals(last) && stop(s))
								worker =new Worker(last=s);
						}
				}else
				{ // arrêt définitif
					// stop(null) never matches a worker's text, so any running worker is
					// interrupted once the box is no longer showing.
					stop(null);
					timer.stop();
					timer =null;
				}
		}

		private long time;
		private Timer timer;
		private Worker worker;
		private String last;

		//-----------------------------------------------------------------------------------------------------

		private final class Worker extends Thread
		{
			Worker(String text)
			{
				this.text=text;

				// Runs below normal priority so the UI thread keeps precedence.
				setPriority(Thread.NORM_PRIORITY-1);
				setDaemon(true);     // ferme le worker à la sortie de l'appli
				// démarre la thread
				start();
			}
			public void run ()
			{
				// Interruption is how stop cancels a calculation, so it ends silently.
				try{model.calculate(JSuggestedComboBox.this, text);}
				catch(InterruptedException e){}
				catch(Exception e){e.printStackTrace();}
			}
			final String text;
		}
	}
}
