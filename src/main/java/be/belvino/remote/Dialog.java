/*
 * Shows a modal login dialog that collects a login, password, server URL, interface language and,
 * when enabled, an HTML font, then hands them to a subclass's connect method. Its settings come
 * from and go back to the properties loaded through Client, under keys that begin with the given
 * prefix. The constructor builds everything and then calls setVisible(true), so it blocks until
 * the dialog is disposed. Listeners keep the form in step: language radios re-translate the form,
 * login edits refill a stored password, and font edits preview the typed font. OK saves the
 * settings, calls connect, and stores the result in client.
 */
package be.belvino.remote;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Version;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.translate.InterfaceTranslator;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.swing.AutoCompletion;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;
import be.belvino.xml.text.GraphicStyle;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.xnap.commons.i18n.I18nManager;

/**
 * Subclasses supply connect; callers read client once the blocking constructor returns. It stays
 * null if the user cancelled or no connection succeeded.
 */
@SuppressWarnings("serial")
public abstract class Dialog extends JDialog implements ActionListener, ItemListener, FocusListener, DocumentListener, ChangeListener {
	/**
	 * Read by the constructor and by OK handling, so set it before constructing; when false,
	 * tfFont, iFont and filter stay null.
	 */
	public static boolean chooseFont = false;
	/**
	 * When true, the save checkbox is not created and every stored password is erased during
	 * construction.
	 */
	public static boolean noSave = false;
	private final JTextField tfLogin;
	private final JComboBox cbHost;
	private final JPasswordField tfPassword;
	private final JButton bOk, bCancel;
	private final JCheckBox cbSave;
	private final Map<Locale, JRadioButton> rbLangs;
	private final JLabel lID, lPass, lLang, lServer, forgotPassword;
	/**
	 * Assigned only when connect returns without throwing, just before dispose.
	 */
	protected Client client;
	/**
	 * Namespace for the login, host list and password keys, e.g. prefix + ".login" and prefix +
	 * ".host.0".
	 */
	private final String prefix;
	/**
	 * Backing list of the host combo model, most recently used first; OK reorders it and persists
	 * it.
	 */
	private final Vector<String> hosts;
	private final JTextField tfFont;
	private final JIntegerSpinner iFont;
	/**
	 * Shared by the autocompletion, the input verifier, OK handling and fontChanged, so all of
	 * them accept the same font names.
	 */
	private final JTextComponentAuto.CompletionFilter filter;

	protected Dialog(final String prefix) throws Exception {
		super((JFrame) null, "AToms " + Version.TEXT, true);
		this.prefix = prefix;
		final Properties properties = Client.loadProperties(true);
		if (chooseFont) {
			final JPanel nPanel = new JPanel(new BorderLayout());
			getContentPane().add(nPanel, BorderLayout.NORTH);
			nPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
			final JLabel label = new JLabel("HTML : ", ToolkitHelper.getIcon("images/write.gif"), SwingConstants.RIGHT);
			nPanel.add(label, BorderLayout.WEST);
			label.setHorizontalTextPosition(SwingConstants.LEADING);
			// Suggests font names after a 500 ms pause, from the first character, with no
			// separator splitting and 12 visible rows.
			filter = new JTextComponentAuto.CompletionFilter() {
				@Override
				public Iterator<String> filter(final String prefix) {
					return GraphicStyle.filterFonts(prefix);
				}

				@Override
				public int getDelay() {
					return 500;
				}

				@Override
				public int getMinChars() {
					return 0;
				}

				@Override
				public Type getSeparator() {
					return Type.NONE;
				}

				@Override
				public int getVisibleRowCount() {
					return 12;
				}
			};
			tfFont = new JTextField(properties.getProperty("HtmlFontName", AbstractModule.MINI_FONT.getName()));
			nPanel.add(tfFont, BorderLayout.CENTER);
			// Size spinner limited to 8..24; an unparseable stored size falls back to 12.
			iFont = new JIntegerSpinner(8, 24, StringHelper.parseInt(properties.getProperty("HtmlFontSize", "12"), 12));
			nPanel.add(iFont, BorderLayout.EAST);
			new JTextComponentAuto(tfFont, filter);
			// Accepts text only if the filter returns a font whose name equals it ignoring case,
			// e.g. "arial" passes when "Arial" is offered, but "aria" does not.
			new TextComponentInputVerifier(tfFont, true) {
				@Override
				protected boolean verify(final String text) {
					final Iterator<String> iter = filter.filter(text);
					while (iter.hasNext()) {
						if (iter.next().equalsIgnoreCase(text)) {
							return true;
						}
					}
					return false;
				}
			};
			tfFont.getDocument().addDocumentListener(this);
			iFont.addChangeListener(this);
		} else {
			tfFont = null;
			iFont = null;
			filter = null;
		}
		final JPanel wPanel = new JPanel(new GridLayout(5, 1));
		getContentPane().add(wPanel, BorderLayout.WEST);
		wPanel.add(lID = new JLabel(ToolkitHelper.getIcon("images/16x16/user.png"), SwingConstants.RIGHT));
		lID.setHorizontalTextPosition(SwingConstants.LEADING);
		wPanel.add(lPass = new JLabel(ToolkitHelper.getIcon("images/16x16/key.png"), SwingConstants.RIGHT));
		lPass.setHorizontalTextPosition(SwingConstants.LEADING);
		wPanel.add(new JLabel());
		wPanel.add(lServer = new JLabel(ToolkitHelper.getIcon("images/16x16/server_connect.png"), SwingConstants.RIGHT));
		lServer.setHorizontalTextPosition(SwingConstants.LEADING);
		wPanel.add(lLang = new JLabel(ToolkitHelper.getIcon("images/16x16/locate.png"), SwingConstants.RIGHT));
		lLang.setHorizontalTextPosition(SwingConstants.LEADING);
		final JPanel fPanel = new JPanel(new GridLayout(5, 1));
		getContentPane().add(fPanel, BorderLayout.CENTER);
		final String login = properties.getProperty(prefix + ".login", "");
		// The password key embeds the encrypted login, so each login of each prefix has its own
		// stored password.
		final String encryptedPassword = properties.getProperty(prefix + "." + StringHelper.encrypt(login) + ".password");
		final String pwd = StringHelper.decrypt(encryptedPassword);
		fPanel.add(tfLogin = new JTextField(login, 8));
		// Logins starting with "superadmin" may change the server; otherwise the combo is locked
		// unless a later step unlocks it.
		boolean hostEditable = login.startsWith("superadmin");
		final JPanel p;
		fPanel.add(p = new JPanel(new BorderLayout()));
		p.add(tfPassword = new JPasswordField(pwd, 8), BorderLayout.CENTER);
		if (!noSave) {
			// The checkbox starts ticked when a stored password was found for the remembered
			// login.
			p.add(cbSave = new JCheckBox("", pwd != null), BorderLayout.EAST);
		} else {
			deletePasswords();
			cbSave = null;
		}
		forgotPassword = new JLabel("<html><u><font color='#0ff'>" + I18n.AToms.tr("Mot de passe oublié") + "</font></u></html>");
		forgotPassword.setCursor(new Cursor(Cursor.HAND_CURSOR));
		forgotPassword.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				final StringBuilder SB = new StringBuilder(cbHost.getSelectedItem().toString().trim());
				if (SB.length() == 0 || SB.charAt(SB.length() - 1) != '/') {
					SB.append('/');
				}
				SB.append("servlet/Manager?T=PASSWORD&LANG=").append(StringHelper.localeToString(I18n.AToms.getLocale()));
				try {
					ToolkitHelper.showDocument(new URL(SB.toString()));
				} catch (final MalformedURLException e1) {
					JOptionPane.showMessageDialog(Dialog.this, e1.toString(), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fPanel.add(forgotPassword);
		fPanel.add(cbHost = new JComboBox());
		final JPanel p2;
		fPanel.add(p2 = new JPanel(new GridLayout(1, 0)));
		if (cbSave != null) {
			cbSave.addItemListener(this);
		}
		final ButtonGroup bG = new ButtonGroup();
		// One radio per static language, labelled in its own language; rbLangs maps each Locale to
		// its radio so reset can select the current one.
		final int langCount = InterfaceTranslator.STATIC_LANGUAGES.length;
		rbLangs = new HashMap<Locale, JRadioButton>();
		for (int i = 0; i < langCount; i++) {
			final Locale locale = new Locale(InterfaceTranslator.STATIC_LANGUAGES[i]);
			final JRadioButton rb = new JRadioButton(locale.getDisplayLanguage(locale));
			p2.add(rb);
			bG.add(rb);
			rb.setActionCommand(InterfaceTranslator.STATIC_LANGUAGES[i]);
			rb.putClientProperty("locale", locale);
			rb.addItemListener(this);
			rbLangs.put(locale, rb);
		}
		hosts = new Vector<String>();
		for (int i = 0;; i++) {
			final String host = properties.getProperty(prefix + ".host." + i);
			if (host == null || host.length() <= 0) {
				break;
			} else {
				String s = host;
				if (!s.startsWith("https://") && !s.startsWith("http://")) {
					s = "http://" + s;
				}
				try {
					final URL url = new URL(s);
					if (url.getProtocol() != null && url.getHost() != null && url.getProtocol().length() > 0 && url.getHost().length() > 0) {
						hosts.add(s);
					}
				} catch (final MalformedURLException ex) {
				}
			}
		}
		try {
			final BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
			final URL codeBase = bs.getCodeBase();
			String h = codeBase.getProtocol() + "://" + codeBase.getHost();
			int port = bs.getCodeBase().getPort();
			if (port == -1) {
				port = 80;
			}
			if (port != 80) {
				h += ":" + port;
			}
			hosts.remove(h);
			hosts.add(0, h);
		} catch (Throwable t) {
			hostEditable = true;
		}
		if (hosts.size() <= 0) {
			hosts.add("http://");
			hostEditable = true;
		}
		cbHost.setEditable(true);
		cbHost.setModel(new DefaultComboBoxModel<String>(hosts));
		cbHost.setEnabled(hostEditable);
		cbHost.setSelectedIndex(0);
		AutoCompletion.enable(cbHost);
		cbHost.setFont(tfLogin.getFont());
		if (hostEditable) {
			// Only when editing is allowed, a system property can preselect the server.
			final String host = System.getProperty("be.belvino.remote.host");
			if (host != null) {
				cbHost.setSelectedItem(host);
			}
		} else {
			// A locked server field is unlocked by triple-clicking the server label.
			lServer.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (e.getClickCount() == 3 && !cbHost.isEnabled()) {
						cbHost.setEnabled(true);
					}
				}
			});
		}
		final JPanel p3;
		getContentPane().add(p3 = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
		p3.add(bOk = new JButton(ToolkitHelper.getIcon("images/32x32/connect.png")));
		bOk.addActionListener(this);
		getRootPane().setDefaultButton(bOk);
		p3.add(bCancel = new JButton(ToolkitHelper.getIcon("images/32x32/cancel.png")));
		bCancel.addActionListener(this);
		setResizable(false);
		setAlwaysOnTop(true);
		// Prefers Dialog.last.locale; otherwise Dialog.last.lang is a 1-based index into
		// STATIC_LANGUAGES, e.g. 2 selects entry 1, and 0 or a missing value keeps the current
		// locale.
		Locale locale = I18n.AToms.getLocale();
		String prefLang = properties.getProperty("Dialog.last.locale");
		if (prefLang == null) {
			final int lastLang = StringHelper.parseInt(properties.getProperty("Dialog.last.lang"), 0);
			if (lastLang > 0) {
				prefLang = InterfaceTranslator.STATIC_LANGUAGES[lastLang - 1];
			}
		}
		if (prefLang != null) {
			locale = StringHelper.parseLocale(prefLang);
			I18nManager.getInstance().setDefaultLocale(locale);
		}
		Utils.setFont(this, AbstractModule.MINI_FONT);
		// reset selects the radio for the current locale. That fires itemStateChanged, which calls
		// reset again, but the second selection fires nothing because the radio is already
		// selected.
		reset();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// With a saved password the login is preselected for quick replacement; with only a login,
		// the password field gets focus.
		if (pwd != null) {
			tfLogin.selectAll();
			tfLogin.requestFocusInWindow();
		} else if (login.length() > 0) {
			tfPassword.requestFocusInWindow();
		} else {
			tfLogin.requestFocusInWindow();
		}
		// Added after the fields are filled, so the initial text does not trigger changed.
		tfLogin.getDocument().addDocumentListener(this);
		tfLogin.addFocusListener(this);
		setVisible(true);
	}

	/**
	 * Opens the session with the validated host, trimmed login and password; any exception is
	 * reported by actionPerformed and the dialog stays open.
	 */
	protected abstract Client connect(String pHost, String pLogin, String pPassword) throws Exception;

	@Override
	public final void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource() == bOk) {
				// The typed font is kept only on an exact case-insensitive match from the filter;
				// anything else falls back to MINI_FONT's name.
				String font = null;
				if (chooseFont) {
					final String prefix = tfFont.getText().trim();
					for (Iterator<String> iter = filter.filter(prefix); iter.hasNext() && font == null;) {
						final String f = iter.next();
						if (f.equalsIgnoreCase(prefix)) {
							font = f;
						}
					}
					if (font == null) {
						font = AbstractModule.MINI_FONT.getName();
					}
				}
				final String l = tfLogin.getText().trim();
				final String p = new String(tfPassword.getPassword());
				final Properties properties = Client.loadProperties(true);
				String host = cbHost.getSelectedItem().toString().trim();
				// An empty host or empty password returns silently, leaving the dialog open.
				if (host.length() <= 0) {
					return;
				}
				if (!host.startsWith("https:") && !host.startsWith("http:")) {
					host = "http://" + host;
				}
				if (p.length() <= 0) {
					return;
				}
				try {
					final URL url = new URL(host);
					if (url.getProtocol() != null && url.getHost() != null && url.getProtocol().length() > 0 && url.getHost().length() > 0) {
						// The chosen host moves to the front; at most the first 20 hosts are
						// written back.
						hosts.remove(host);
						hosts.add(0, host);
						properties.setProperty(prefix + ".login", l);
						for (int i = 0; i < 20 && i < hosts.size(); i++) {
							properties.setProperty(prefix + ".host" + "." + i, hosts.get(i));
						}
						// Saves the encrypted password only when the checkbox exists and is
						// ticked; otherwise any stored password for this login is removed.
						if (cbSave != null && cbSave.isSelected()) {
							properties.setProperty(prefix + "." + StringHelper.encrypt(l) + ".password", StringHelper.encrypt(p));
						} else {
							properties.remove(prefix + "." + StringHelper.encrypt(l) + ".password");
						}
						if (chooseFont) {
							final int size = iFont.getIntegerValue();
							properties.setProperty("HtmlFontName", font);
							properties.setProperty("HtmlFontSize", String.valueOf(size));
							GraphicStyle.init(font, size);
						}
						// Writes the locale under the newer key and drops the legacy index key, so
						// the constructor reads only the new one next time.
						properties.setProperty("Dialog.last.locale", StringHelper.localeToString(I18n.AToms.getLocale()));
						properties.remove("Dialog.last.lang");
						// Settings are saved before connecting, so the host, login and font
						// persist even when connect fails.
						Client.saveProperties();
						client = connect(host, l, p);
						// Disposing ends the modal constructor; it runs only after connect
						// succeeded.
						dispose();
					}
				} catch (final MalformedURLException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(this, ex.toString(), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			} else if (e.getSource() == bCancel) {
				dispose();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			// A failure message containing "too many" is shown as the licence user-limit error;
			// all others as a refused login with details.
			if (ex.toString().indexOf("too many") >= 0) {
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Trop d'utilisateurs connectés simultanément selon votre licence AToms"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("identification réfusée") + "\r\n" + ex.toString(), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Re-applies all texts in the current locale, then packs and positions the dialog. The size is
	 * clamped to the screen and the dialog is centred horizontally at one eighth of the height,
	 * e.g. 400x300 on 1920x1080 lands at (760, 97).
	 */
	private void reset() {
		setTitle(I18n.AToms.tr("Connexion"));
		lID.setText(I18n.AToms.tr("Identifiant") + " : ");
		lPass.setText(I18n.AToms.tr("Mot de passe") + " : ");
		if (cbSave != null) {
			cbSave.setText(I18n.AToms.tr("Sauver"));
		}
		lServer.setText(I18n.AToms.tr("Serveur") + " : ");
		lLang.setText(I18n.AToms.tr("Langue") + " : ");
		forgotPassword.setText("<html><u><font color='#0ff'>" + I18n.AToms.tr("Mot de passe oublié") + "</font></u></html>");
		bOk.setText(I18n.AToms.tr("Connexion"));
		bCancel.setText(I18n.AToms.tr("Annuler"));
		pack();
		final Dimension screenSize = getToolkit().getScreenSize();
		final Dimension size = getSize();
		size.setSize(Math.min(screenSize.width, size.width), Math.min(screenSize.height, size.height));
		setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 8);
		final JRadioButton rb = rbLangs.get(I18n.AToms.getLocale());
		if (rb != null) {
			rb.setSelected(true);
		}
	}

	/**
	 * Removes every key ending ".password" for all prefixes and logins, and saves only if
	 * something was removed.
	 */
	private void deletePasswords() {
		final Properties properties = Client.loadProperties(true);
		final List<String> passwords = new ArrayList<String>();
		for (final Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
			final String key = (String) keys.nextElement();
			if (key.endsWith(".password")) {
				passwords.add(key);
			}
		}
		if (!passwords.isEmpty()) {
			for (final Object password : passwords) {
				properties.remove(password);
			}
			Client.saveProperties();
		}
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		final int state = e.getStateChange();
		if (e.getSource() instanceof JRadioButton && state == ItemEvent.SELECTED) {
			// The locale stored on the radio becomes the default before reset re-translates the
			// texts.
			final Locale locale = (Locale) ((JRadioButton) e.getSource()).getClientProperty("locale");
			if (locale != null) {
				I18nManager.getInstance().setDefaultLocale(locale);
			}
			reset();
		} else if (cbSave != null && e.getSource() == cbSave && state == ItemEvent.DESELECTED) {
			deletePasswords();
		}
	}

	@Override
	public final void focusGained(final FocusEvent e) {
	}

	@Override
	public final void insertUpdate(final DocumentEvent e) {
		if (e.getDocument() == tfLogin.getDocument()) {
			changed();
		} else if (e.getDocument() == tfFont.getDocument()) {
			fontChanged();
		}
	}

	@Override
	public final void removeUpdate(final DocumentEvent e) {
		if (e.getDocument() == tfLogin.getDocument()) {
			changed();
		} else if (e.getDocument() == tfFont.getDocument()) {
			fontChanged();
		}
	}

	@Override
	public final void changedUpdate(final DocumentEvent e) {
		if (e.getDocument() == tfLogin.getDocument()) {
			changed();
		} else if (e.getDocument() == tfFont.getDocument()) {
			fontChanged();
		}
	}

	@Override
	public final void focusLost(final FocusEvent e) {
		if (e.getComponent() == tfLogin) {
			changed();
		}
	}

	/**
	 * While Save is ticked, typing or leaving the login field loads that login's stored password,
	 * if any; an unknown login leaves the password field unchanged.
	 */
	private void changed() {
		if (cbSave != null && cbSave.isSelected()) {
			final Properties properties = Client.loadProperties(true);
			final String pwd = StringHelper.decrypt(properties.getProperty(prefix + "." + StringHelper.encrypt(tfLogin.getText().trim()) + ".password"));
			if (pwd != null) {
				tfPassword.setText(pwd);
			}
		}
	}

	/**
	 * Previews an exact case-insensitive font match in the field itself at the spinner size, then
	 * packs so the dialog fits the new font.
	 */
	private void fontChanged() {
		final String prefix = tfFont.getText().trim();
		if (prefix.length() > 0) {
			for (Iterator<String> iter = filter.filter(prefix); iter.hasNext();) {
				final String f = iter.next();
				if (f.equalsIgnoreCase(prefix)) {
					tfFont.setFont(new Font(f, Font.PLAIN, iFont.getIntegerValue()));
					pack();
				}
			}
		}
	}

	/**
	 * Spinner changes re-run the preview so the new size shows at once.
	 */
	@Override
	public final void stateChanged(final ChangeEvent e) {
		fontChanged();
	}
}
