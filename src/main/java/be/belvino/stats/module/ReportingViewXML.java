/*
 * Shows one report, chosen by alias and request, as a full view inside the XML editor module. The
 * constructor fetches the REPORTING module, builds the report and its panel, then starts loading;
 * it throws if the module or report is missing. reload marks the view as loading, and each Timer
 * event delivered to actionPerformed polls update() until it returns false, then restores the
 * prior selection. select and deselect attach and detach a listener on the report's table so
 * selection changes refresh the module's actions.
 */
package be.belvino.stats.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.AbstractViewXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;

public final class ReportingViewXML extends AbstractViewXML implements ReportingParams,ListSelectionListener {
    private final ModuleReporting moduleR;
    private final String alias;
    private final String request;
    private final AbstractReporting reporting;
    private final JPanel component;
	private boolean loading;
	
	public ReportingViewXML(ModuleXML xml,String alias,String request) throws Exception {
		super(xml);
        this.alias=alias;
        this.request=request;
        
        // The REPORTING module must be loaded; the view cannot exist without it, so construction
        // fails instead.
        moduleR=(ModuleReporting)xml.params.getMainFrame().getModule("REPORTING",null,true);
        if (moduleR==null) throw new IllegalStateException("Module reporting not loaded");
        else moduleR.initialize();

        // The report receives this view as its host, so its callbacks go through the
        // ReportingParams methods below.
        reporting=moduleR.getOwnReporting(this,xml.params.clientXML.getDocumentForAlias(alias),request);
        if (reporting==null) throw new IllegalStateException("Reporting not found: "+alias+'/'+request);
        component=new JPanel(new BorderLayout());
        JComponent c=reporting.getSearchComponent();
        if (c!=null) component.add(c,BorderLayout.NORTH);
        component.add(reporting.getComponent(),BorderLayout.CENTER);
        Utils.setFont(component,AbstractModule.MICRO_FONT);
        
        // Loading starts as soon as the view is built; actionPerformed finishes it.
        reload();
	}
    @Override
	public boolean allowCreateDoc(Category category) {
        return reporting.getAllowCreate();
	}
    public boolean equals(String alias,String request) {
        return this.alias.equals(alias) && this.request.equals(request);
    }

    //=== items & selection ===//
    @Override
	public boolean getSearchAllowed() {
		return false;
	}
    @Override
	public boolean allowLinkReordering(AbstractItemXML item) {
		return false;
	}
    @Override
	public boolean isReversed() {
		return false;
	}
    @Override
	protected int getIDC() {
		// A create category of zero or less means the report has none, and the inherited category
		// is used.
		int idc=reporting.getCreateCategory();
		return idc>0?idc:super.getIDC();
	}
	@Override
	public void cancel() {
		reporting.clear();
	}
	@Override
	public void select() {
		super.select();
		// Must be paired with deselect, or repeated selection would register the listener more
		// than once.
		JTable table=reporting.getTable();
		if (table!=null) table.getSelectionModel().addListSelectionListener(this);
	}
	@Override
	public void deselect() {
		super.deselect();
		JTable table=reporting.getTable();
        if (table!=null) table.getSelectionModel().removeListSelectionListener(this);
	}

    //=== display ===//
    @Override
	public JComponent getMainPanel() {
        return component;
	}
    @Override
    public void reload() {
        reload(true);
    }
    @Override
	public void updateStructure() {
	}
    @Override
	public org.jdom.Document createDocument(String root) {
        return new Document(new Element(root));
	}

    //=== ReportingParams ===//
	@Override
    public AbstractWindow getMainWindow() {
		return module.main;
	}
	@Override
    public ModuleReporting getModule() {
        return moduleR;
    }
        @Override
	public Params getParams() {
		return module.params;
	}
	@Override
    public Window getWindow() {
		return module.main.owner;
	}
    @Override
    public boolean hasPreview() {
        return true;
    }
    @Override
    public void reload(boolean all) {
		module.progress.setIcon(ToolkitHelper.getIcon("images/16x16/ajax-loader.gif"));
		module.progress.setText(I18n.AToms.tr("Chargement en cours"));
		reporting.start();
		loading=true;
	}
    @Override
	public void setEnabled(String command,boolean b) {
		module.setEnabled(command,b);
	}

    	@Override
    public void actionPerformed(ActionEvent actionevent) {
       // Polls only while loading and only for Timer events; when update() returns false the
       // progress is cleared and the module's current item is selected again in the refreshed
       // table.
       if (loading && actionevent.getSource() instanceof Timer) {
            // Monitoring de l'opération en cours
            if (!reporting.update()) {
                module.progress.setIcon(ToolkitHelper.getIcon("images/16x16/empty.png"));
                module.progress.setText("");
                loading=false;

                if (module.selection instanceof AbstractItemXML) select(((AbstractItemXML)module.selection).getIDD());
            }
            if (reporting.status!=null) module.status.setText(reporting.status);
            else module.status.setText(reporting.getStatus());
       }

       // Every event also reaches the inherited handler, including timer ticks handled above.
       super.actionPerformed(actionevent);
    }
	@Override
	public void valueChanged(ListSelectionEvent listselectionevent) {
		// Intermediate events of a drag are skipped, so actions are updated once per final
		// selection.
		if (listselectionevent.getValueIsAdjusting()) return;

		module.updateSelection();
		AbstractItemXML array[]=getSelectedItems();
		module.customActions.setDocumentsSelected(array!=null && array.length>0);
	}

    @Override
	public AbstractItemXML[] getSelectedItems() {
        return reporting.getSelectedItems();
	}
    @Override
	public AbstractItemXML[] getAllItems() {
		return null;
	}
    @Override
	public boolean executeCommand(String s) throws Exception {
		// DUPLICATE copies exactly one selected document; with none or several selected nothing is
		// sent, yet true is still returned as the command is taken as handled.
		if (s=="DUPLICATE") {
			final AbstractItemXML[] array=getSelectedItems();
			if (array!=null && array.length==1) {
				final AbstractItemXML item=array[0];
				module.params.clientXML.multipleSend(new RunnableClient () {
                    @Override
					public void runClient() throws Exception {
						// name
						String name=item.toString();
						// idd
						int idd=item.getIDD();

						// new document
						Document document=module.params.clientXML.getDocument(idd);
						// The copy is tagged with the source id, added in the report's create
						// category, then updated under the new id that addDocument returns.
						document.getRootElement().setAttribute("original_id",String.valueOf(idd),ATomsNamespaceHelper.NAMESPACE);
						// send
						int ret=module.params.clientXML.addDocument(name,document,reporting.getCreateCategory());
						module.params.clientXML.updateDocument(ret,name,document);
					} });
				reload();
			}
			return true;
		}

		return super.executeCommand(s);
	}

    @Override
	public AbstractItemXML select(int idd) {
        return reporting.select(idd);
	}
}
