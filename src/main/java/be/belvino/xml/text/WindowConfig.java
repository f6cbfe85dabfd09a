/*
 * A non-modal side dialog that shows and edits the formatting of the block around the editor's
 * caret. fill rebuilds three views from a BlockInfo: the block's own settings panel, a combo of
 * the block and its enclosing blocks, and a combo of style names taken from the editor's CSS.
 * itemStateChanged reacts to the combos by reselecting a parent block or by applying a style, and
 * the locked flag keeps the rebuild from being taken as user input. The window bounds live in a
 * static field that is shared by every instance and by move.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.Helper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public final class WindowConfig extends JDialog implements ItemListener, WindowListener
	{	
	/**
	 * Bounds shared by all instances. They are set only by the first dialog built and are reused
	 * to place later dialogs and, through move, other windows.
	 */
	private static Rectangle position;
	// 
	// Champs
	// 
	private Toolbar toolbar;
	private Editor editor;
	private JPanel panel;
	private DefaultComboBoxModel mParents;
	private DefaultComboBoxModel mMetas;
	private JComboBox cbParents;
	private JComboBox cbMetas;
	/**
	 * True while fill refills the combo models. removeAllElements, addElement and setSelectedIndex
	 * fire item events, and itemStateChanged must ignore them.
	 */
	private volatile boolean locked;
	
	
	// 
	// Constructeurs
	// 
	WindowConfig(Frame owner, Toolbar toolbar)
		{
		super(owner, false);
		init(toolbar);
		}
	
	WindowConfig(Dialog owner, Toolbar toolbar)
		{
		super(owner, false);
		init(toolbar);	
		}
	
	private void init(Toolbar toolbar)
		{
		// The close box does not hide the dialog: windowClosing only deselects the toolbar's
		// bConfig button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.toolbar=toolbar;
		
		getContentPane().setLayout(new BorderLayout());
		JPanel p1=new JPanel(new BorderLayout());
		getContentPane().add(p1, BorderLayout.CENTER);
		
		this.mParents=new DefaultComboBoxModel();
		this.cbParents=new JComboBox(mParents);
		p1.add(cbParents, BorderLayout.NORTH);
		cbParents.addItemListener(this);
		cbParents.setBorder(new TitledBorder(I18n.AToms.tr("Élément sélectionné")));
		
		this.mMetas=new DefaultComboBoxModel();
		this.cbMetas=new JComboBox(mMetas);
		p1.add(cbMetas, BorderLayout.SOUTH);
		cbMetas.addItemListener(this);
		cbMetas.setBorder(new TitledBorder(I18n.AToms.tr("Format personnalisé")));
				
		this.panel=new JPanel();
		p1.add(new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		
		if(position!=null)
			{
			// Replacer la fenêtre
			setBounds(Utils.moveInScreen(position));
			}
		else
			{
			// Utiliser les dimensions optimales
			pack();
			// With no stored bounds, the dialog is placed just below the bConfig button and sized
			// to a third of the screen each way, e.g. 640x360 on 1920x1080. Those bounds then
			// become the shared position.
			Point location=toolbar.bConfig.getLocationOnScreen();
			setLocation(location.x, location.y+toolbar.bConfig.getHeight());
			
			// Dimensions par défaut
			Rectangle sb=Utils.getScreenBounds();
			setSize(sb.width/3, sb.height/3);
			
			position=getBounds();
			setBounds(Utils.moveInScreen(position));
			}
		
		// The dialog never becomes the focused window, so typing keeps going to the editor while
		// it is shown.
		setFocusableWindowState(false);
		addWindowListener(this);
		}
	
	// 
	// Mutateurs
	// 
	void fill(Editor editor, BlockInfo blockInfo)
		{
		// Skips the rebuild when the dialog already shows this block of this editor. blockInfo
		// must be non-null, since equals is called on it.
		if(
				isVisible() 
				&& this.editor==editor
				&& blockInfo.equals(toolbar.blockInfo)
				) return;
		
		this.editor=editor;
		// The current BlockInfo is kept on the toolbar, and itemStateChanged reads it from there.
		toolbar.blockInfo=blockInfo;

		editor.repaint(100);

		locked=true;
		try
			{
			panel.removeAll();
			
			blockInfo.ancestor.fill(panel, blockInfo);
			
			// Fill parents
			mParents.removeAllElements();
			// Lists the block first, then each enclosing level. Every step builds a new BlockInfo
			// from the previous one, and the walk stops at the first whose ancestor is null, which
			// is not added.
			for(BlockInfo i=blockInfo; i.ancestor!=null; i=new BlockInfo(i))
				mParents.addElement(i);		
			
			// Fill metas
			{
			mMetas.removeAllElements();
			
			String name=blockInfo.ancestor.tag;
			String prefix=name+".";
			// Index 0 is the placeholder for no style. itemStateChanged turns any entry starting
			// with '<' back into null.
			mMetas.addElement("<"+I18n.AToms.tr("aucun")+">");
			
			Iterator i=editor.getCSS().getDefinitionEntries();
			while(i.hasNext())
				{
				Map.Entry entry=(Map.Entry)i.next();
				String selector=(String)entry.getKey();
				
				// A selector scoped to this tag, such as 'td.note' for tag 'td', gives 'note'. It
				// is removed and re-added, so a name already listed from a class selector moves to
				// the end without a duplicate. A bare '.note' is added only when absent.
				if(selector.startsWith(prefix))
					{
					String s=selector.substring(prefix.length());
					mMetas.removeElement(s);
					mMetas.addElement(s);
					}
				else if(selector.startsWith("."))
					{
					String s=selector.substring(1);
					if(mMetas.getIndexOf(s)<0) mMetas.addElement(s);
					}
				}
			
			int index;
			// A meta missing from the list gives getIndexOf -1, and Math.max then falls back to
			// the placeholder.
			if(blockInfo.ancestor.meta==null)
				index=0;
			else
				index=Math.max(0, mMetas.getIndexOf(blockInfo.ancestor.meta));
					
			cbMetas.setSelectedIndex(index);
			}
		}
		finally
			{
			locked=false;
			}

		Utils.setFont(this, GraphicStyle.MINI.font);
		setVisible(true);
		}

	
	// 
	// Interface ItemListener
	// 
	private static int lastCellStyle=0;
	public void itemStateChanged(ItemEvent event)
		{
		// Events fired during fill and deselection events are ignored, so each user choice is
		// handled once.
		if(locked) return;
		
		if(event.getStateChange()!=ItemEvent.SELECTED) return;
		
		if(event.getSource()==cbParents)
			{
			// Sélectionner cet élément parent
			BlockInfo info=(BlockInfo)cbParents.getSelectedItem();
			if(info==null || info.equals(toolbar.blockInfo)) return;
			// Selects the chosen block's text from start to start+extent-1. The end is clamped so
			// that a zero-length block selects at its start.
			editor.select(info.ancestor.start, info.ancestor.start+Math.max(0, info.ancestor.extent-1));
			fill(editor, info);
			}
		else if(event.getSource()==cbMetas)
			{
			// Appliquer la méta
			String meta=(String)cbMetas.getSelectedItem();
			// Empty text and the '<...>' placeholder both mean no style.
			if(meta!=null && (meta.length()==0 || meta.startsWith("<"))) meta=null;
			
			if(Helper.equals(meta, toolbar.blockInfo.ancestor.meta)) return;

			// Cellules du tableau
			if(toolbar.blockInfo.ancestor.tag.equals("td"))
				{
				Cell cell=(Cell)toolbar.blockInfo.ancestor;
				// Only a table cell spanning one row and one column offers a choice of scope.
				// lastCellStyle is static, so the last answer is preselected in every dialog.
				if(cell.cols==1 && cell.rows==1)
					{
					String[] options=
						{
						I18n.AToms.marktr("Cellule"),
						I18n.AToms.marktr("Ligne"),
						I18n.AToms.marktr("Colonne"),
						I18n.AToms.marktr("Toutes les cellules")
						};
					
					String o=(String)JOptionPane.showInputDialog(
							this,
							I18n.AToms.tr("Appliquer le style à"),
							I18n.AToms.tr("Cellule de tableau"),
							JOptionPane.QUESTION_MESSAGE,
							(Icon)null,
							options, 
							options[lastCellStyle]
							);
					
					// The row, column and whole-table choices hand the style to the parent Table
					// and return. 'Cellule' resets lastCellStyle and falls through to style this
					// cell only, as does a cancelled prompt, which leaves o null.
					if(o!=null)
						{
						// Row
						if(o.equals(options[1]))
							{
							lastCellStyle=1;
							((Table)toolbar.blockInfo.ancestor.parent).setMeta(cell, meta, Table.STYLE_ROW);
							toolbar.blockInfo.change();
							editor.repaint();
							return;
							}
						// Column
						else if(o.equals(options[2]))
							{
							lastCellStyle=2;
							((Table)toolbar.blockInfo.ancestor.parent).setMeta(cell, meta, Table.STYLE_COL);
							toolbar.blockInfo.change();
							editor.repaint();
							return;
							}
						// All
						else if(o.equals(options[3]))
							{
							lastCellStyle=3;
							((Table)toolbar.blockInfo.ancestor.parent).setMeta(cell, meta, Table.STYLE_TABLE);
							toolbar.blockInfo.change();
							editor.repaint();
							return;
							}
						
						lastCellStyle=0;
						}
					}
				}
			
			toolbar.blockInfo.ancestor.meta=meta;
			toolbar.blockInfo.ancestor.touch();
			toolbar.blockInfo.change();
			editor.repaint();
			}
		}
	
	
	// 
	// Méthodes de classe
	// 
	public static void move(Window window)
		{
		// Gives another window the shared bounds, or packs it when no dialog has been placed yet.
		if(position!=null)
			window.setBounds(position);
		else
			Utils.pack(window);
		}

	
	// 
	// Interface WindowListener
	// 
	public void windowOpened(WindowEvent event) {}
	public void windowClosed(WindowEvent event) {}
	public void windowIconified(WindowEvent event) {}
	public void windowDeiconified(WindowEvent event) {}
	public void windowActivated(WindowEvent event) {}
	public void windowDeactivated(WindowEvent event) {}
	public void windowClosing(WindowEvent event)
		{
		toolbar.bConfig.setSelected(false);
		}
	}
