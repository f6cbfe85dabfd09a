/*
 * Embeds one named report, chosen by alias and request, as a Swing panel with a progress label and
 * a small command toolbar. Callers set params, idd, alias and request first; each time the panel
 * joins a window hierarchy, ancestorAdded fetches the REPORTING module, builds the report and lays
 * out its search, result and toolbar areas. reload starts the report and a 500 ms timer;
 * actionPerformed then polls update() until it returns false and forwards toolbar commands to the
 * report. createDocument builds a new XML document whose nested element, taken from link, carries
 * the current document's id.
 */
package be.belvino.stats.module;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Implements ReportingParams so the report can reach its window, params and toolbar buttons
 * through this panel.
 */
public class ReportingComponent extends JPanel implements ReportingParams,SwingItem.LargeText,AncestorListener,ActionListener {
    private String alias;
    private String request;
    private Params params;
    private int idd;
    private ModuleReporting module;
    private AbstractReporting reporting;
    /**
     * Preferred height of the panel; the width stays fixed at 480.
     */
    private int componentHeight=360;
    private String link;

    /**
     * Fires every 500 ms while a report loads; actionPerformed tells its events apart from button
     * clicks by source.
     */
    private final Timer timer;
    private final JToolBar toolbar;
    private final JLabel pbProgress;
    private final JPanel panel;
    /**
     * Maps action commands to toolbar buttons so setEnabled can find a button by its command
     * string.
     */
    private HashMap<String,JButton> buttons=new HashMap<String,JButton>();
    public ReportingComponent() {
        super(new BorderLayout());

        ImageIcon icon=ToolkitHelper.getIcon("images/16x16/table_gear.png");
        setPreferredSize(new Dimension(480,componentHeight));
        timer=new Timer(500,(ActionListener)this);

        addAncestorListener(this);

        panel=new JPanel(new BorderLayout());

        // Barre d'outil avec bouton
        toolbar=new JToolBar();
        // Only RELOAD starts enabled; reload later turns NEW_DOC on or off from the report's
        // getAllowCreate, and the report may enable the others through setEnabled.
        addButton(icon,"OPEN","mini_edit.gif").setEnabled(false);
        addButton(icon,"NEW_DOC","mini_new.gif").setEnabled(false);
        addButton(icon,"DUPLICATE","mini_plus.gif").setEnabled(false);
        addButton(icon,"DELETE_DOC","mini_del.gif").setEnabled(false);
        toolbar.addSeparator();
        addButton(icon,"RELOAD","mini_reload.gif");
        panel.add(toolbar,BorderLayout.EAST);

        pbProgress=new JLabel(ToolkitHelper.getIcon("images/16x16/empty.png"));
        panel.add(pbProgress,BorderLayout.CENTER);
    }
    /**
     * Decorates the shared base icon with iconName, adds the button to the toolbar, routes its
     * clicks here and registers it under command.
     */
    private JButton addButton(ImageIcon icon,String command,String iconName) {
        JButton button=new JButton(AbstractModule.getDecoratedIcon(icon,iconName));
        toolbar.add(button);
        button.addActionListener(this);
        button.setActionCommand(command);
        buttons.put(command,button);
        return button;
    }
    /**
     * Must be called before the panel is shown, since ancestorAdded reads params and idd to build
     * the report.
     */
    public void set(Params params,int idd) {
        this.params=params;
        this.idd=idd;
    }

    public String getReporting() {
        return alias;
    }
    public void setReporting(String reporting) {
        this.alias=reporting;
    }
    public String getRequest() {
        return request;
    }
    public void setRequest(String request) {
        this.request=request;
    }

    @Override
    public AbstractWindow getMainWindow() {
        return params.getMainFrame();
    }
    @Override
    public ModuleReporting getModule() {
        return module;
    }
        @Override
	public Params getParams() {
		return params;
	}
    @Override
	public Window getWindow() {
        return Utils.getFirstWindow(this);
	}

    /**
     * Requires reporting to be non-null, so it is only reached once ancestorAdded has built a
     * report; the animated icon stays until the timer sees update() return false.
     */
    @Override
    public void reload(boolean all){
        pbProgress.setIcon(ToolkitHelper.getIcon("images/16x16/ajax-loader.gif"));
        reporting.start();
        timer.start();
        setEnabled("NEW_DOC",reporting.getAllowCreate());
    }

    @Override
    public void setEnabled(String command,boolean b) {
        JButton button=buttons.get(command);
        if (button!=null) button.setEnabled(b);
    }

    public int getComponentHeight() {
        return componentHeight;
    }
    public void setComponentHeight(int componentHeight) {
        // Changes the preferred size only; the layout picks it up on its next pass.
        this.componentHeight=componentHeight;
        setPreferredSize(new Dimension(480,componentHeight));
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // Timer tick: while update() returns true the report is still running; on false the idle
        // icon returns and polling stops. The status text shows the status field when set,
        // otherwise getStatus().
        if (actionevent.getSource()==timer) {
            if (!reporting.update()) {
                pbProgress.setIcon(ToolkitHelper.getIcon("images/16x16/empty.png"));
                timer.stop();
            }
            if (reporting.status!=null) pbProgress.setText(reporting.status);
            else pbProgress.setText(reporting.getStatus());
        }
        else if (actionevent.getSource() instanceof JButton) {
            // Any exception from a toolbar command is shown as an error dialog instead of escaping
            // the event thread.
            try {
                String command=((JButton)actionevent.getSource()).getActionCommand();
                if (command!=null) reporting.executeCommand(command);
            } catch (Exception e) {
            	params.showErrorMessage(this,e);
			}
        }
    }
    @Override
    public void ancestorAdded(AncestorEvent ancestorevent) {
		try {
			// Clears whatever an earlier call added, so repeated calls do not stack components.
			removeAll();

			if (params!=null && params.getMainFrame()!=null) {
				module=(ModuleReporting)params.getMainFrame().getModule("REPORTING",null,true);
				if (module!=null) {
	                module.initialize();
	                reporting=module.getOwnReporting(this,params.clientXML.getDocumentForAlias(alias),request);
	                if (reporting!=null) {
	                    // Passes the current document id to the report, keeping only its low 24
	                    // bits; for idd 0x01000005 the value is "5".
	                    reporting.defParams.put("ATOMS-CURRENT",String.valueOf(idd&0xFFFFFF));
	                    JComponent component=reporting.getSearchComponent();
	                    if (component!=null) add(component,BorderLayout.NORTH);
	                    add(reporting.getComponent(),BorderLayout.CENTER);
	                    reload(true);
	                    // The toolbar panel is only added when a report was built, so its buttons
	                    // cannot fire without a report.
	                    add(panel,BorderLayout.SOUTH);
	                    return;
	                }
	            }
			}

			// Reached when params, the main frame, the module or the report is missing: a raised
			// grey placeholder label is shown instead.
			JLabel label=new JLabel("Reporting",ToolkitHelper.getIcon("images/16x16/table_gear.png"),SwingConstants.CENTER);
			label.setBackground(Color.LIGHT_GRAY);
			label.setOpaque(true);
			label.setBorder(new BevelBorder(BevelBorder.RAISED));
			add(label,BorderLayout.CENTER);
		} catch (Exception e) {
			// On failure the partial layout is dropped and a plain label replaces it; the error is
			// shown only if params exists.
			e.printStackTrace();
			removeAll();
			add(new JLabel("Reporting",ToolkitHelper.getIcon("images/16x16/table_gear.png"),SwingConstants.CENTER),BorderLayout.CENTER);
			if (params!=null) params.showErrorMessage(this,e);
		} finally {
			// Runs on every path so the small font and new layout apply to whatever was added.
			Utils.setFont(this,AbstractModule.MICRO_FONT);
			revalidate();
		}
    }
    @Override
    public void ancestorMoved(AncestorEvent ancestorevent) {
    }
    @Override
    public void ancestorRemoved(AncestorEvent ancestorevent) {
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link=StringHelper.getStringTrimOrNull(link);
    }
    /**
     * Example: with root "order", link "order/line" and idd 42, a child "line" is created under
     * "order" and gets id, atoms_idd and the namespaced idd set to "42".
     */
    public Document createDocument(String root) {
        Element eRoot=new Element(root);
        if (link!=null && idd>0) {
            Element parent=null;
            Tokenizer tok=new Tokenizer(link,'/');
            while (tok.hasMoreTokens()) {
                String token=tok.next();
                if (parent!=null) {
                    Element element=new Element(token);
                    parent.addContent(element);
                    parent=element;
                }
                else if (token.equals(root)) parent=eRoot;
                else break;
            }
            // A link naming only the root leaves parent at eRoot, so no attributes are set.
            if (parent!=null && parent!=eRoot) {
                String current=String.valueOf(idd);
                parent.setAttribute("id",current);
                parent.setAttribute("atoms_idd",current);
                parent.setAttribute("idd",current,ATomsNamespaceHelper.NAMESPACE);
                // Failing to read type or name is printed and ignored; the id attributes already
                // set are kept.
                try {
                    String type=params.clientXML.getDocumentType(idd);
                    if (type!=null) parent.setAttribute("type",type);
                    String name=params.clientXML.getDocumentName(idd);
                    if (name!=null) parent.setAttribute("name",name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new Document(eRoot);
    }

    @Override
    public boolean hasPreview() {
        return false;
    }
}
