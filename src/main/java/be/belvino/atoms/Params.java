/*
 * Holds one client session for the desktop application. The constructor connects through
 * DialogConnect and builds every specialised service client from that single ClientXML. It then
 * registers itself for locale changes and resolves the server language id. start() is the usual
 * entry point: it sets up Swing around an optional splash, then builds the session and its
 * MainFrame. Afterwards the instance is shared context for repository URL building, error dialogs
 * for tagged server messages, help launching and a small key/value memory. close() releases the
 * clients, the locale listener and the memory, and the failure paths of the constructors and
 * start() call it too.
 */
package be.belvino.atoms;

import be.belvino.awt.Utils;
import be.belvino.classifier.ClientClassifier;
import be.belvino.editor.MainFrame;
import be.belvino.newsletter.ClientNEWS;
import be.belvino.remote.ClientProxy;
import be.belvino.repository.ClientMM;
import be.belvino.translate.ClientTranslator;
import be.belvino.users.ClientUSER;
import be.belvino.users.RightConstants;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.workflow.remote.ClientWF;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.remote.DialogConnect;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jdom.Document;
import org.jdom.Element;
import org.xnap.commons.i18n.I18nManager;
import org.xnap.commons.i18n.LocaleChangeEvent;
import org.xnap.commons.i18n.LocaleChangeListener;

public final class Params implements RightConstants, LocaleChangeListener {

	public final static Font FONT_MINI = new Font("SansSerif", Font.PLAIN, 11);
	public final static Font FONT_MINI_BOLD = new Font("SansSerif", Font.BOLD, 11);
	
	/**
	 * Server-side language id for the current locale, written by loadServerIDLangue at
	 * construction and on every locale change; it falls back to "0" when no language matches.
	 */
	public String id_langue;
	public final URL host;
	public final String login;
	public final ClientXML clientXML;
	public final ClientMM clientMM;
	public final ClientWF clientWF;
	public final ClientNEWS clientNEWS;
	public final ClientUSER clientUSER;
	public final ClientTranslator clientTranslator;
	public final ClientClassifier clientClassifier;
	
	private MainFrame frame;
	/**
	 * Free-form per-session store behind getObject/setObject, emptied by close().
	 */
	private final HashMap<String, Object> memory = new HashMap<String, Object>();
	
	/**
	 * Static cache filled on the first getLocales call, so one translator lookup serves every
	 * Params instance in the JVM.
	 */
	private static Locale[] locales;
	
	public final static boolean isOnMacOSX =  System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;
	public final static boolean isJava1_6 = System.getProperty("java.version").startsWith("1.6.");
	/**
	 * Text antialiasing hint for painting: the LCD HRGB value when the running RenderingHints has
	 * that static field, otherwise VALUE_TEXT_ANTIALIAS_ON.
	 */
	public final static Object antialias;
	
	static {
		Object anti = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
		try
		{
			Field field[] = RenderingHints.class.getFields();
			for( int i=0; i<field.length; i++ )
			{
				// Reflection lets the LCD hint be used when present without a compile-time
				// reference to it; any reflection error leaves the plain ON value.
				if( Modifier.isStatic(field[i].getModifiers()) && field[i].getName().equals("VALUE_TEXT_ANTIALIAS_LCD_HRGB")){
					anti = field[i].get(null);
					break;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		antialias = anti;
	}
	
	/**
	 * Builds a full session first, then rejects it when https is required and the host uses
	 * another protocol, closing the clients before the IOException so no connection is left open.
	 */
	public Params(String id_repository, boolean mustBeHttps)throws Exception
	{
		this(id_repository);
		if(mustBeHttps && !host.getProtocol().equals("https")){
			close();
			throw new IOException("https required");
		}
	}
	
	public MainFrame getMainFrame(){
		return this.frame;
	}
	
	public Locale[] getLocales() throws Exception{
		if(locales == null){
			locales = clientTranslator.getLocales();
		}
		// Returns a copy so a caller editing the array cannot alter the shared cache.
		return locales.clone();
	}
	
	/**
	 * Connects and builds the session; any failure closes whatever was already opened and rethrows
	 * the same exception.
	 */
	public Params(String id_repository)throws Exception{
		try{
			
			this.clientXML = DialogConnect.connect(id_repository);
			// DialogConnect.connect returning null is turned into an exception so the catch block
			// cleans up.
			if(this.clientXML == null){
				throw new Exception("no client");
			}
			final I18nManager i18nManager = I18nManager.getInstance();
			// The listener is registered before the other clients exist; close() removes it again
			// on failure.
			i18nManager.addLocaleChangeListener(this);
			
			this.host = this.clientXML.host;
			this.login = this.clientXML.login;
			
			this.clientMM = new ClientMM(clientXML);
			this.clientWF = new ClientWF(clientXML);
			this.clientNEWS = new ClientNEWS(clientXML);
			this.clientUSER = new ClientUSER(clientXML);
			this.clientClassifier = new ClientClassifier(clientXML);
			// The translator is the only client obtained through ClientProxy rather than built
			// directly on clientXML.
			this.clientTranslator = (ClientTranslator)ClientProxy.getSpecializedClient(clientXML, ClientTranslator.class);
			
			// Needs clientMM and clientTranslator, so it must run after all clients are built.
			loadServerIDLangue(I18n.AToms.getLocale());
			
		}
		catch(Exception ex){
			close();
			throw ex;
		}
		
	}
	
	public boolean isAdmin(){
		// A user id of "-1" is treated as the administrator.
		return clientXML.id_user.equals("-1");
	}
	
	public URL getThumbnailForIDR(String id_repository){
		// Both thumbnail URLs request the "mini" IDQ with CHECK=false, one keyed by repository id
		// (IDR), the other by file id (ID).
		return clientMM.getURL("/servlet/Repository?CHECK=false&IDQ=mini&IDR="+id_repository);
	}
	
	public URL getThumbnailForIDF(String id_file){
		return clientMM.getURL("/servlet/Repository?CHECK=false&IDQ=mini&ID="+id_file);
	}
	
	
	/**
	 * Builds a Repository servlet query from the parameters that are set; flag records whether one
	 * is already written so '&' is placed only between them. Example: check=false, idr="5",
	 * id=null gives "/servlet/Repository?CHECK=false&IDR=5"; check=true with both ids null leaves
	 * just "/servlet/Repository?".
	 */
	public URL getRepositoryURL(String idr, String id, boolean check){
		final StringBuffer buffer = new StringBuffer(48);
		buffer.append("/servlet/Repository?");
		boolean flag = false;
		if(!check){
			if(flag){ buffer.append('&'); } else { flag = true; }
			buffer.append("CHECK=false");
		}
		if(idr != null){
			if(flag){ buffer.append('&'); } else { flag = true; }
			buffer.append("IDR=").append(idr);
		}
		if(id != null){
			if(flag){ buffer.append('&'); } else { flag = true; }
			buffer.append("ID=").append(id);
		}
		
		return clientMM.getURL(buffer.toString());
	}
	
	public File getRemoteFile(String path) throws Exception{
		
		return clientXML.getRemoteFile(path);
	}	
	
	/**
	 * Every client is null-checked because the constructor calls close() when it fails, which can
	 * happen before later clients are assigned.
	 */
	public void close(){
		final I18nManager i18nManager = I18nManager.getInstance();
		i18nManager.removeLocaleChangeListener(this);
		this.frame = null;
		memory.clear();
		if(clientMM != null){
			clientMM.close();
		}
		if(clientWF != null){
			clientWF.close();
		}
		if(clientXML != null){
			clientXML.close();
		}
		if(clientNEWS != null){
			clientNEWS.close();
		}
		if(clientUSER != null){
			clientUSER.close();
		}
		if(clientClassifier != null){
			clientClassifier.close();
		}
		if(clientTranslator != null){
			clientTranslator.close();
		}
	}
	
	/**
	 * Re-translates the standard JOptionPane button labels and re-resolves id_langue; a failure is
	 * shown in a dialog parented to the main frame's owner when a frame exists.
	 */
	public void localeChanged(LocaleChangeEvent e) {
		UIManager.put("OptionPane.yesButtonText", I18n.AToms.tr("Oui"));
		UIManager.put("OptionPane.noButtonText", I18n.AToms.tr("Non"));
		UIManager.put("OptionPane.okButtonText", I18n.AToms.tr("OK"));
		UIManager.put("OptionPane.cancelButtonText", I18n.AToms.tr("Annuler"));
		try{
			loadServerIDLangue(e.getNewLocale());
		}
		catch(Exception ex){
			showErrorMessage((frame == null) ? null : frame.owner, ex);
		}
	}
	
	
	/**
	 * Maps the I18n locale to a server locale through the translator, then searches the
	 * langues/langue entries of the root meta info document ("0") for an element whose locale
	 * matches and takes its id.
	 */
	private void loadServerIDLangue(Locale i18nLocale) throws Exception{
		// This covers a call made before both clients exist.
		if(this.clientMM == null || this.clientTranslator == null){
			this.id_langue = "0";
			return;
		}
		
		final Locale serverLocale = this.clientTranslator.getLocale(i18nLocale);
		if(serverLocale != null){
			final String serverLocaleStr = StringHelper.localeToString(serverLocale);
			final Document d = clientMM.getMetaInfo(null, "0");
			for(Object o: d.getRootElement().getChild("langues").getChildren("langue")){
				final String locale = ((Element)o).getAttributeValue("locale");
				// Older entries carry the locale in a "code" attribute instead of "locale".
				final String localeValue = (locale == null) ? ((Element)o).getAttributeValue("code") : locale; // compatibility
				if(serverLocaleStr.equals(localeValue)){
					this.id_langue = ((Element)o).getAttributeValue("id");
					// A matching element without an id does not end the search; later elements are
					// still compared.
					if(this.id_langue != null){
						return;
					}
				}
			}
		}
		
		// Reached when there is no server locale, no match, or matches without id.
		id_langue = "0";
	}
	
	public void showErrorMessage(Component parent, Throwable throwable){
		showErrorMessage(parent, throwable, false);
	}
	
	/**
	 * Tagged server messages (#RIGHT, #NAME:, #LOCK:, #MAPPING, #UNIQUE_META:) become translated
	 * warning dialogs; anything else is printed and shown as an error unless silent is true.
	 * Tagged messages are shown even when silent.
	 */
	public void showErrorMessage(Component parent, Throwable throwable, boolean silent){
		// For reflective calls the wrapped cause carries the real server message, so its text is
		// used instead.
		String message = (throwable instanceof InvocationTargetException && throwable.getCause() != null) ? throwable.getCause().toString() : throwable.toString();
		
		if(message.indexOf("#RIGHT") >= 0){
			JOptionPane.showMessageDialog(parent, 
					getErrorMessage(message), 
					I18n.AToms.tr("Action interdite"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(message.indexOf("#NAME:") >= 0){
			JOptionPane.showMessageDialog(parent, 
					getErrorMessage(message), 
					I18n.AToms.tr("Action interdite"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(message.indexOf("#LOCK:") >= 0){
			JOptionPane.showMessageDialog(parent, 
					getErrorMessage(message), 
					I18n.AToms.tr("Action interdite"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(message.indexOf("#MAPPING") >= 0){
			JOptionPane.showMessageDialog(parent, 
					getErrorMessage(message), 
					I18n.AToms.tr("Action interdite"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(message.contains("#UNIQUE_META:")){
			final String displayMessage = getErrorMessage(message);
			// Reference comparison is intended: getErrorMessage returns the very same string when
			// the unique-meta pattern does not match, and that case falls through to the generic
			// error dialog.
			if(displayMessage != message){
				JOptionPane.showMessageDialog(parent, 
						displayMessage, 
						I18n.AToms.tr("Violation d'unicité"), 
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		if(!silent){
			throwable.printStackTrace();
			JOptionPane.showMessageDialog(Utils.getFirstWindow(parent), 
	 				message, 
	 				I18n.AToms.tr("Erreur"), 
	 				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Turns a tagged message into translated user text, checking tags in the same order as
	 * showErrorMessage; an untagged or unmatched message comes back as the same object.
	 */
	public String getErrorMessage(String message)
	{
		if(message.indexOf("#RIGHT") >= 0)
			return I18n.AToms.tr("Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur.");
		
		// The offset 6 is the length of "#NAME:" (and of "#LOCK:" below), so the rest of the
		// message becomes the argument; "x #LOCK: bob " yields "bob" after trim.
		if(message.indexOf("#NAME:") >= 0)
			return I18n.AToms.tr("Conflit de nom: {0}\nUn élément de même nom simplifié existe déjà à ce niveau.", 
					new Object[]{message.substring(message.indexOf("#NAME:")+6)
				});
		
		if(message.indexOf("#LOCK:") >= 0)
			return I18n.AToms.tr("Ressource verrouillée par '{0}'", 
					new Object[]{message.substring(message.indexOf("#LOCK:")+6).trim()
			});
		
		if(message.indexOf("#MAPPING") >= 0)
			return I18n.AToms.tr("Cette opération n'est possible que sur les fiches XML");
		
		if(message.contains("#UNIQUE_META:")){
			// Groups 2 and 3 of the pattern supply the meta name and the duplicated value.
			final Matcher m = MetaHelper.UNIQUE_META_EXCEPTION_PATTERN.matcher(message);
			if(m.matches()){
				return I18n.AToms.tr("La méta {0} est déjà définie pour la valeur {1}", new Object[]{m.group(2), m.group(3)});
			}
		}
		
		return message;
	}
	
	/**
	 * Opens the online user guide. The HELP_URL meta is used when it contains both LOGIN= and
	 * PASSWORD= and starts with the fixed host. Otherwise the fixed host with built-in credentials
	 * is used, or, for a foreign host, its query is moved onto the fixed host.
	 */
	public void showHelp() throws Exception{
		
		final String helpUrlMeta = this.clientXML.getATomsMeta("HELP_URL");
		
		// host
		final String host = "http://userguide.vendor.example/";
		
		// login
		final String login = "HELP_LOGIN_PLACEHOLDER"; 
		// password
		final String password = "HELP_PASSWORD_PLACEHOLDER"; 
		final String loginPassword = "?LOGIN="+login+"&PASSWORD="+password;
		
		String url = helpUrlMeta;
		if(StringHelper.getStringOrNull(url) == null){
			url = host+loginPassword;
		}
		else{
			
			if(url.indexOf("LOGIN=") == -1 || url.indexOf("PASSWORD=") == -1){
				// helpUrlMeta value is incorrect, dynamically change it
				url = host+loginPassword;
				System.out.println("HELP_URL meta value is incorrect (missing LOGIN or PASSWORD), dynamically changed");
			}
			else if(!url.startsWith(host)){
				// helpUrlMeta value has a bad host, keep its query on the expected host
				final int index = url.indexOf('?');
				url = (index < 0) ? host+loginPassword : host+url.substring(index);
				System.out.println("HELP_URL meta value is incorrect (bad host), dynamically changed");
			}
		}
		
		
		if(url.indexOf("[:LOGIN]") >= 0){
			// The placeholder is replaced with the session login, URL-encoded as UTF-8 so it is
			// valid in the query.
			url = url.replace("[:LOGIN]", URLEncoder.encode(this.login, "UTF-8"));
		}
		ToolkitHelper.showDocument(new URL(url));
	}
	
	public Object getObject(String key){
		return memory.get(key);
	}
	
	public Object setObject(String key, Object obj){
		// Returns the value previously stored under the key, or null.
		return memory.put(key, obj);
	}
	
	/**
	 * Lazy cache for isInModules; null means not yet computed.
	 */
	private Boolean isInModules;
	
	public boolean isInModules()
	{
		if(isInModules == null)
		{
			try
			{
				// True when the MODULES meta has non-blank text. A failed lookup leaves the cache
				// null, so the next call tries again.
				isInModules = StringHelper.getStringTrimOrNull(this.clientXML.getATomsMeta("MODULES")) != null;
			}
			catch(Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		}
		return isInModules;
	}
	
	/**
	 * Application bootstrap: optionally shows a splash, configures Swing, then creates the session
	 * and main window. Any exception ends the process with System.exit(0), after a dialog and
	 * close() when the session was already built.
	 */
	public static Params start(final boolean splash){
		Params params = null;
		try{
			final SplashScreen splashScreen = splash ? new SplashScreen(null, false) : null;
			try{
				if(splashScreen != null){
					try{
						// The splash owner is used as a frame to give the taskbar entry a title
						// and icon; any failure here is only logged.
						Frame frame = (Frame)splashScreen.getOwner();
						StringBuffer title = new StringBuffer(128).append("AToms -  - "+Version.TEXT);
						frame.setTitle(title.toString());
						frame.setIconImage(ToolkitHelper.getImage("images/atoms.gif"));
					}
					catch(Throwable t){t.printStackTrace();}
				}
				
				
        		// Stays true unless Nimbus is installed and applied; the cross-platform look and
        		// feel is then used instead.
        		boolean isDefaultLaf = true;	
				try
				{			
					for(final UIManager.LookAndFeelInfo f : UIManager.getInstalledLookAndFeels())
					{
			            if("Nimbus".equals(f.getName()))
			            {
			            	UIManager.setLookAndFeel(f.getClassName());
			            	isDefaultLaf = false;
			            	break;
			            }
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				if(isDefaultLaf)
				{
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}
				// Look-and-feel window decorations are enabled on every OS name except Linux.
				if(!"Linux".equalsIgnoreCase(System.getProperty("os.name"))){
					JDialog.setDefaultLookAndFeelDecorated(true);
					JFrame.setDefaultLookAndFeelDecorated(true);
				}
				// Tooltips appear after one second and stay for up to sixty seconds.
				ToolTipManager.sharedInstance().setInitialDelay(1000);
		        ToolTipManager.sharedInstance().setDismissDelay(60000);
				params = new Params("xml");
				// The MainFrame receives the already connected session, so it is built last.
				params.frame = new MainFrame(params);
				
			}
			finally{
				// The splash is disposed whether the start succeeds or fails.
				if(splashScreen != null){
					splashScreen.dispose();
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			// params is still null if the constructor failed, so no dialog is shown in that case.
			if(params != null){
				params.showErrorMessage(null, ex);
				params.close();
			}
			System.exit(0);
		}
		return params;
	}
}
