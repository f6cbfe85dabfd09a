/*
 * A Swing editor for a module configuration document that builds its form from a server-side
 * module model. loadFromDocument fetches the allowed types and works out the user's level, then
 * builds the name, type and summary row. For a set type, update loads the model "module-<type>",
 * moves in categories from dependency models and installs a ConfigPanel. Changing the type
 * rebuilds the panel from its current saved state. getDocumentToSave turns the panel's output into
 * the saved document and moves translator data out to LocalizedComponent. As the panel's
 * RemoteProvider, provide and completion fetch remote models and completion lists, and provide
 * caches the models by URL.
 */
package be.belvino.modules.editor;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.modules.editor.config.ConfigPanel;
import be.belvino.modules.editor.config.LocalizedComponent;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.io.FileHelper;
import be.belvino.util.swing.BaselineTableLayout;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.verifier.RegexInputVerifier;
import be.belvino.xml.ui.player.AbstractEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;

public final class ModuleEditor extends AbstractEditor implements ItemListener, ConfigPanel.RemoteProvider {
	/**
	 * Static, so all editor instances share it; keyed by the full request URL built in provide.
	 */
	private static final CacheObjectObjectTime<URL, Document> cache = new CacheObjectObjectTime<URL, Document>(16, 10 * 1000L);
	
	/**
	 * "?" at index 0, meaning no type chosen, followed by the types the server lists.
	 */
	private String[] moduleTypes;
	
	// type module
	private JComboBox cbTypes; 
	private JTextField tSummary;

	private ConfigPanel configPanel;
	
	/**
	 * 0, 1 or 2, set in loadFromDocument from the user's rights and passed to each ConfigPanel.
	 */
	private int level;
	
	private JButton bUpdate;
	private JButton bRefresh;
	
	public ModuleEditor(Window owner) {
		this(owner, true);
	}
	
	public ModuleEditor(Window owner, boolean visible) {
		super(owner, visible);
	}
	
	@Override
	protected boolean isMinWidth() {
		// Both flags are also passed to Utils.pack when a type change rebuilds the panel.
		return false;
	}

	@Override
	protected boolean isMinHeight() {
		return true;
	}
	
	@Override
	protected Document getDocumentToSave() {
		Document result;
		
		String sType = cbTypes.getSelectedItem().toString();
		// With no type chosen, the result is a bare moduleConfig root with no 'type' attribute,
		// which isEmpty reports as empty.
		if (sType.equals("?") || configPanel == null) {
			result = new Document(new Element("moduleConfig"));
		} else {
			// The clone keeps the attributes and removals below from touching the element that
			// configPanel.save returned.
			Element element = (Element) configPanel.save().clone();
			element.setAttribute("type", sType);
			element.setAttribute("description", StringHelper.getStringTrimOrEmpty(tSummary.getText()));
			
			// invalid configuration: ask before saving
			if ("false".equals(element.getAttributeValue("valid"))) {
				// Cancel or closing the dialog aborts with IllegalStateException("#INVALID"), No
				// returns null, and Yes saves the invalid configuration.
				int choix = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Erreur dans la configuration, Sauver quand même ?"), I18n.AToms.tr("Erreur"), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (choix == JOptionPane.CANCEL_OPTION || choix == JOptionPane.CLOSED_OPTION){
					throw new IllegalStateException("#INVALID");
				}
				if (choix == JOptionPane.NO_OPTION){
					return null;
				}
			}
			
			// Matches 'data' elements that carry a 'translator' attribute, at any depth below the
			// root.
			Iterator<?> it = element.getDescendants(new Filter() {
				public boolean matches(Object obj) {
					if (obj instanceof Element == false) {
						return false;
					}
					
					Element el = (Element) obj;
					if (el.getName().equals("data") == false) {
						return false;
					}
	
					return el.getAttribute("translator") != null;
				}
			});
			while (it.hasNext()) {
				Element eData = (Element) it.next();
				// Removing the element through the iterator keeps translator data out of the saved
				// module document. If the translator value is not numeric, parseInt throws; that
				// error is shown, and the loop moves on to the next element.
				it.remove();

				try {
					LocalizedComponent.saveTranslation(params, Integer.parseInt(eData.getAttributeValue("translator")), eData);
				} catch (Exception e) {
					params.showErrorMessage(this, e);
				}
			}
			
			result = new Document(element);
		}
		
		return result;
	}
	
	@Override
	protected boolean isEmpty(Document document) throws Exception {
		Element root = document.getRootElement();
		// For example, the bare moduleConfig written when "?" is selected counts as empty.
		return root == null || root.getAttributeValue("type") == null;
	}
	
	@Override
	protected void loadFromDocument(final Document document) throws Exception {
		// The pattern matches only names without a '-', the same rule save enforces with a
		// message.
		new RegexInputVerifier(this.tfName, "^[^-]+$", true);
		
		// load the module types and build the form
		params.clientXML.multipleSend(new RunnableClient() {
			@Override
			public void runClient() throws Exception {
				// Runs inside the client's runClient; MODULES is a ';'-separated list, and an
				// empty list aborts with "#RIGHT".
				String sMeta = params.clientXML.getATomsMeta("MODULES");
				String[] asMeta = Tokenizer.toArray(sMeta, ';');
				if (asMeta.length == 0) {
					throw new Exception("#RIGHT");
				}
				
				// '?' first, then the available types
				moduleTypes = new String[asMeta.length + 1];
				moduleTypes[0] = "?";
				System.arraycopy(asMeta, 0, moduleTypes, 1, asMeta.length);

				// "superadmin-" is 11 characters, so exactly 3 more must follow for a total length
				// of 14. MANAGE is checked before ">= WRITE", so level 0 covers WRITE and anything
				// above MANAGE.
				if (params.isAdmin() && params.login.startsWith("superadmin-") && params.login.length() == 11 + 3) {
					level = 2;
				} else if (getRight() == RightConstants.MANAGE) {
					level = 1;
				} else if (getRight() >= RightConstants.WRITE) {
					level = 0;
				} else {
					throw new Exception("#RIGHT");
				}

				// type 
				String sType = StringHelper.getStringTrimOrNull(document.getRootElement().getAttributeValue("type"));
				if (sType == null) {
					sType = "?"; // not set
				}
				
				Element eModuleConfig = document.getRootElement();
				
				// builde form
				namePanel.removeAll();
				// Five columns: name label, name field, type label, type combo and summary;
				// columns 1 and 4 take the extra width.
				BaselineTableLayout table = new BaselineTableLayout(namePanel, 5);
				table.setColumnAlign(0, 4);
				table.setColumnAlign(1, 2);
				table.setColumnRatio(1,  1.0f);
				table.setColumnAlign(2, 4);
				table.setColumnAlign(3, 2);
				table.setColumnAlign(4, 2);
				table.setColumnRatio(4, 1.0f);
				
				table.row()
					.add(new JLabel(I18n.AToms.tr("Nom") + " : "))
					.add(tfName)
					.add(new JLabel(" " + I18n.AToms.tr("Type") + " : "))
					.add(cbTypes = new JComboBox(moduleTypes))
					.add(tSummary = new JTextField());

				// The selection is set before any listener is added, so the initial value does not
				// fire itemStateChanged.
				cbTypes.setSelectedItem(sType);
				// The type can only be changed while the stored configuration has no children;
				// otherwise the combo is disabled and no listener is attached.
				if (eModuleConfig.getChildren().isEmpty()) {
					cbTypes.addItemListener(ModuleEditor.this);
				} else {
					cbTypes.setEnabled(false);
				}
				
				// config panel
				String moduleType = cbTypes.getSelectedItem().toString();
				if (!moduleType.equals("?")) {
					ModuleEditor.this.update(moduleType, eModuleConfig);
					
					// Focus is requested later on the event thread, after the current work has
					// finished and the panel is in place.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							configPanel.requestFocus();
						}
					});
				}
				
				// Runs after update, so a stored description overrides the summary that update
				// copied from the model.
				String translationWebService = StringHelper.getStringTrimOrNull(document.getRootElement().getAttributeValue("description"));
				if (translationWebService != null) {
					tSummary.setText(translationWebService);
				}
				
				buttonPanel.add(bRefresh = new JButton(I18n.AToms.tr("Recharger"), new CompositeImageIcon(20, 20).add(CompositeIcon.CENTER, ToolkitHelper.getIcon("images/mini_reload.gif"))));
				bRefresh.addActionListener(ModuleEditor.this);

				// Without a non-blank TRANSLATION_WEBSERVICE value, bUpdate stays null, and
				// actionPerformed never matches it.
				if (StringHelper.getStringTrimOrNull(params.clientXML.getATomsMeta("TRANSLATION_WEBSERVICE")) != null) {
					buttonPanel.add(bUpdate = new JButton(I18n.AToms.tr("Mise à jour des traductions"), new CompositeImageIcon(20, 20).add(CompositeIcon.CENTER, ToolkitHelper.getIcon("images/translate.gif"))));
					bUpdate.addActionListener(ModuleEditor.this);
				}
				
				Utils.setFont(namePanel, AbstractModule.MICRO_FONT);
				Utils.setFont(buttonPanel, AbstractModule.MICRO_FONT);
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == bRefresh) {
			if (configPanel != null) {
				configPanel.filter();
			}
		} else if (event.getSource() == bUpdate) {
			try {
				// Returns the count of updated texts, which the message shows in the singular or
				// plural form.
				int nb = configPanel.updateTranslations();
				JOptionPane.showMessageDialog(this, I18n.AToms.trn("{0} texte mis à jour", "{0} textes mis à jour", nb, nb));
			} catch (Exception e) {
				params.showErrorMessage(this, e);
			}
		} else {
			super.actionPerformed(event);
		}
	}

	private void update(String moduleType, Element eModuleConfig) throws Exception {
		// The model is looked up by alias; for example, type "news" loads the document for
		// "module-news".
		Document docModel = params.clientXML.getDocument(params.clientXML.getDocumentForAlias("module-" + moduleType));
		Element eModel = docModel.getRootElement();
		
		// description
		Element eDescription = eModel.getChild("description");
		if (eDescription != null) {
			tSummary.setText(eDescription.getAttributeValue("summary"));
		}

		// Dependencies.
		Element eDependencies = eModel.getChild("dependencies");
		if (eDependencies != null) {
			for (Element eDependency : (List<Element>) eDependencies.getChildren("dependency")) {
				// A dependency with config="false" contributes no categories.
				if ("false".equals(eDependency.getAttributeValue("config"))) {
					continue;
				}

				String depModule = eDependency.getAttributeValue("module");
				final Document depModel = params.clientXML.getDocument(params.clientXML.getDocumentForAlias("module-" + depModule));
				
				List<Element> children = depModel.getRootElement().getChildren("category");

				// Find the category in Model Document.
				Element category = findCategoryForModule(eModel, depModule);
				if (category == null) {
					category = eModel;
				}

				// detach removes each child from the live getChildren list, so taking index 0
				// until the list is empty moves them all in order, where a for-each loop would hit
				// a concurrent modification.
				while (!children.isEmpty()) {
					category.addContent(children.get(0).detach());
				}
			}
		}
		
		// A new panel for each call, with this editor as its RemoteProvider; its editable state is
		// copied along with the summary's.
		configPanel = new ConfigPanel(params, docModel, eModuleConfig, level, AbstractModule.MINI_FONT, ModuleEditor.this);
		mainPanel.add(configPanel, BorderLayout.CENTER);
		configPanel.setEditable(isEditable());
		tSummary.setEditable(isEditable());
	}

	/**
	 * Depth-first search of nested 'category' elements for one whose 'config' equals module; the
	 * first match in document order wins, and null means none.
	 */
	private Element findCategoryForModule(Element category, String module) {
		for (Element subCategory : (List<Element>) category.getChildren("category")) {
			if (module.equals(subCategory.getAttributeValue("config"))) {
				return subCategory;
			}

			Element found = findCategoryForModule(subCategory, module);
			if (found != null) {
				return found;
			}
		}
		
		return null;
	}

	public void itemStateChanged(ItemEvent event) {
		try {
			// Only SELECTED is handled; the DESELECTED event the combo also fires is ignored.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				if (event.getSource() == cbTypes) {
					// get the type
					String sType = cbTypes.getSelectedItem().toString();
					if (sType.equals("?")) {
						if (configPanel != null) {
							mainPanel.remove(configPanel);
							configPanel = null;
						}
						tSummary.setText("");
					} else { 
						Element eModuleConfig;
						if (configPanel == null) {
							eModuleConfig = new Element("moduleConfig");
						} else {
							// save current config
							eModuleConfig = configPanel.save();
							mainPanel.remove(configPanel);
						}
						
						update(sType, eModuleConfig);
						
						// The panel's size changes with the type, so the window is packed again.
						Utils.pack(this, isMinWidth(), isMinHeight());
					}
					mainPanel.revalidate();
				}
			}
		} catch(Exception e) {
			params.showErrorMessage(this, e);
		}
	}
	
	// REMOTE MODEL PROVIDER
	
	public Document provide(String module) throws Exception {
		final URL url;
		{
			StringBuffer query = new StringBuffer(80);
			// A module beginning with '?' is a query on /module/config. For example, "?a=1" gives
			// "/module/config?a=1&remote=<type>-<name>" and "?" alone gives
			// "/module/config?remote=…"; any other value is used as the path as it is. An empty
			// module throws StringIndexOutOfBoundsException.
			if (module.charAt(0) == '?') {
				query.append("/module/config").append(module);
				if (module.length() != 1) {
					query.append('&');
				}
				query.append("remote=").append(URLEncoder.encode(cbTypes.getSelectedItem() + "-" + getNameToSave(null), "UTF-8"));
			} else {
				query.append(module);
			}
			url = params.clientXML.getURL(query.toString());
		}
		
		Document document = cache.get(url);
		// On a cache miss the document is parsed synchronously inside multipleSend; the
		// one-element array carries it out of the anonymous class.
		if (document == null) {
    		System.out.println("remote model: " + url);
    		// load synch
    		final Document[] docs = new Document[1];
    		params.clientXML.multipleSend("remote model: " + module, new RunnableClient() {
    			@Override
    			public void runClient() throws Exception {
    				// save doc to cache
    				cache.put(url, docs[0] = new SAXBuilder().build(url));
    			}
    		});
    		document = docs[0];
		}
		
		// A clone is returned so callers can change it without altering the cached document.
		return (Document) document.clone();
	}
	
	public List<String> completion(String module, String value) throws Exception {
		final URL url;
		{
			StringBuffer query = new StringBuffer(80);
			if (module.charAt(0) == '?') {
				query.append("/module/config").append(module);
				if (module.length() != 1) {
					query.append('&');
				}
				query.append("remote=").append(URLEncoder.encode(cbTypes.getSelectedItem() + "-" + getNameToSave(null), "UTF-8"));
			} else {
				query.append(module);
			}
			
			// value is added with '&' when the query already has a '?', otherwise with '?';
			// completions are fetched each time and never cached.
			query.append(query.indexOf("?") >= 0 ? '&' : '?').append("value=").append(URLEncoder.encode(value, "UTF8"));
			url = params.clientXML.getURL(query.toString());
		}
		
		final List<String> list = new ArrayList<String>();
		
		// load synch
		params.clientXML.multipleSend("remote model: " + module, new RunnableClient() {
			@Override
			public void runClient() throws Exception {
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				try {
					String line;

					// one completion per line
					while ((line = reader.readLine()) != null) {
						// Every line becomes one entry, empty lines included.
						list.add(line);
					}
				} finally {
					reader.close();
				}
			}
		});
		
		return list;
	}

	@Override
	protected boolean save(Document document) {
		// a module name may not contain a '-'.
		try {
			// If getNameToSave throws, the error is shown and the save still goes on.
			if (getNameToSave(document).indexOf('-') > -1) {
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Le nom d'un module ne peut pas contenir de tiret."), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (Exception e) {
			params.showErrorMessage(this, e);
		}
		
		if (!super.save(document)) {
			return false;
		}
		
		// After a successful save, a low-priority daemon thread requests the server root and
		// throws the bytes away; because it is a daemon, it does not keep the JVM running.
		if (document != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// request the server root in the background, discarding the response
						FileHelper.copy(params.clientXML.getURL("/"), new OutputStream() {
							public void write(int b) throws IOException {
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		
		return true;
	}
}
