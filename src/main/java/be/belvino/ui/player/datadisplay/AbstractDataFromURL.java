/*
 * Abstract Swing panel that fetches text from a URL built by `params.clientXML` and passes the
 * reply to the subclass through `updateContent`. Fixed form parameters come from a `;`-separated
 * `key=value` string. Keys given without `=` are asked of the user in a modal table dialog, and
 * their entered values are posted with the rest. An `Updater` posts the parameters, optionally
 * after fetching a session cookie, either on the calling thread or on a daemon thread. The
 * subclass builds its layout in `updateInterface` from `getUpdateButton` and
 * `getParametersButton`, and `getUpdateButton` must have run before any update, because `doUpdate`
 * uses the button directly.
 */
package be.belvino.ui.player.datadisplay;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.net.URLHelper;
import be.belvino.util.swing.WindowClosingListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractDataFromURL extends JPanel {
  protected AbstractDataFromURL() {
    super(new GridBagLayout());
    // Triggers the first load once the panel joins a visible hierarchy. If `params` is still null,
    // the listener stays registered and tries again on the next `ancestorAdded`.
    addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        if (params != null) {
          if (loadOnStartup) updater.doUpdate();
          // Removed after the first call with `params` set, so later re-parenting never reloads,
          // even when `loadOnStartup` was false at that time.
          removeAncestorListener(this);
        }
      }

      @Override
      public void ancestorMoved(AncestorEvent event) {
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {
      }
    });

  }

  public String getUpdateURL() {
    return updateURL;
  }

  public void setUpdateURL(String updateURL) {
    this.updateURL = updateURL;
  }

  public String getParameters() {
    return parametersstr;
  }

  /**
   * Parses, for example, `a=1;b;c=x=y` into `a`→`1`, `b`→null and `c`→`x=y`. Keys with a null
   * value are later offered to the user for editing.
   */
  public void setParameters(String parameters) {
    this.parametersstr = parameters;
    this.parameters.clear();
    if (parametersstr != null) {
      List<String> parameterslist = new ArrayList<String>();
      Tokenizer.addToCollection(parametersstr, ';', parameterslist);
      for (String element : parameterslist) {
        // Splits at the first `=` only, so the value may itself contain `=` signs.
        int index = element.indexOf('=');
        String value = null;
        String key = element;
        if (index > -1) {
          value = element.substring(index + 1);
          key = element.substring(0, index);
        }
        // A repeated key keeps the last value given.
        this.parameters.put(key, value);
      }
    }
    // reset this information 
    synchronized (AbstractDataFromURL.this) {
      parametersbutton = null;
      parametersmodel = null;
    }
    // Lets the subclass re-lay out, since the parameters button may have appeared or disappeared.
    updateInterface();
  }

  public boolean isLoadOnStartup() {
    return loadOnStartup;
  }

  public void setLoadOnStartup(boolean loadOnStartup) {
    this.loadOnStartup = loadOnStartup;
  }

  public boolean isAuthenticate() {
    return authenticate;
  }

  public void setAuthenticate(boolean authenticate) {
    this.authenticate = authenticate;
  }

  public boolean isAsynchronous() {
    return asynchronous;
  }

  public void setAsynchronous(boolean asynchronous) {
    this.asynchronous = asynchronous;
  }

  /**
   * `idd` replaces the `[:IDD]` marker in parameter values at each update. `params` must be set
   * before an update can build its URL.
   */
  public void set(Params params, int idd) {
    this.idd = idd;
    if (this.params != params) this.params = params;
  }

  /**
   * Created lazily and shared. Every press runs `Updater.doUpdate`.
   */
  protected synchronized JButton getUpdateButton() {
    if (updatebutton == null) {
      updatebutton = new JButton(I18n.AToms.tr("Mettre à jour"), ToolkitHelper.getIcon("images/reload.gif"));
      updatebutton.addActionListener(updater);
    }
    return updatebutton;
  }

  /**
   * Returns null when no key lacks a value. In that case nothing is cached and the check repeats
   * on every call.
   */
  protected synchronized JToggleButton getParametersButton() {
    if (parametersbutton == null) {
      // A `TreeMap` so that dialog rows appear sorted by key.
      Map<String, String> nullparameters = new TreeMap<String, String>();
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        if (entry.getValue() == null) nullparameters.put(entry.getKey(), null);
      }
      if (!nullparameters.isEmpty()) {
        parametersmodel = new ParametersModel(nullparameters);
        parametersbutton = new JToggleButton("Paramètres");
        parametersbutton.addActionListener(parametersmodel);
      }
    }
    return parametersbutton;
  }

  protected void fireUpdateContent() {
    updater.doUpdate();
  }

  protected abstract void updateContent(String content) throws Exception;

  protected abstract void updateInterface();

  /**
   * Table model listing the keys without a value, with their name in column 0 and the editable
   * value in column 1. Its `nullparameters` map is what `doUpdate` reads when posting.
   */
  private class ParametersModel extends AbstractTableModel implements ActionListener {
    ParametersModel(Map<String, String> nullparameters) {
      this.nullparameters = nullparameters;
      Iterator<String> iterator = nullparameters.keySet().iterator();
      names = new String[nullparameters.size()];
      for (int i = 0; iterator.hasNext(); i++) {
        names[i] = iterator.next();
      }
    }

    /**
     * Keeps the toggle pressed while the dialog is shown. The dialog is modal, so this call
     * returns only after it closes.
     */
    public void actionPerformed(ActionEvent e) {
      parametersbutton.setSelected(true);
      new DialogParameters(this);
    }

    public Class<?> getColumnClass(int column) {
      return String.class;
    }

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return I18n.AToms.tr("Paramètre");
        case 1:
          return I18n.AToms.tr("Valeur");
        default:
          return null;
      }
    }

    public int getRowCount() {
      return names.length;
    }

    public Object getValueAt(int row, int column) {
      switch (column) {
        case 0:
          return names[row];
        case 1:
          return nullparameters.get(names[row]);
        default:
          return null;
      }
    }

    public boolean isCellEditable(int row, int column) {
      return (column == 1);
    }

    /**
     * Only column 1 is editable, so only values are stored.
     */
    public void setValueAt(Object value, int row, int column) {
      if (column == 1) {
        nullparameters.put(names[row], String.valueOf(value));
      }
    }

    /**
     * Modal dialog with the parameter table and a close button. Both the close button and the
     * window closing release the toggle.
     */
    private class DialogParameters extends JDialog implements WindowClosingListener, ActionListener {
      DialogParameters(ParametersModel model) {
        super(Utils.getFirstDialog(AbstractDataFromURL.this), I18n.AToms.tr("Paramètres"), true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        JButton close = ToolkitHelper.createButton("CLOSE");
        getContentPane().add(close, BorderLayout.SOUTH);
        close.addActionListener(this);
        ToolkitHelper.addWindowClosingListener(this, this, WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setVisible(true);
      }

      public void windowClosing(AWTEvent e) {
        parametersbutton.setSelected(false);
      }

      public void actionPerformed(ActionEvent e) {
        parametersbutton.setSelected(false);
        dispose();
      }
    }

    private final String names[];
    final Map<String, String> nullparameters;
  }

  private class Updater implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      doUpdate();
    }

    /**
     * Builds the target URL and the post parameters, then either calls `updateContent` directly or
     * hands the request to a background thread. Any failure is shown in an error dialog.
     */
    void doUpdate() {
      // Cleared in asynchronous mode so that the `finally` block leaves the button disabled and
      // the wait cursor in place until the thread restores them.
      boolean setcursor = true;
      try {
        // Requires that `getUpdateButton` was already called, since `updatebutton` is used without
        // a null check.
        updatebutton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        updatebutton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Map<String, String> properties = new HashMap<String, String>();
        URL authenticatedurl;
        // Requests the authenticated URL without following redirects, keeps only its `Set-Cookie`
        // header, then sends the real request to the plain URL with that cookie.
        if (authenticate) {
          HttpURLConnection connection = (HttpURLConnection)params.clientXML.getURL(params.clientXML.getAuthenticatedURL(updateURL)).openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.connect();
          // The Cookie
          String theCookie = connection.getHeaderField("Set-Cookie");
          connection.disconnect();
          authenticatedurl = params.clientXML.getURL(updateURL);
          properties.put("Cookie", URLHelper.parseCookie(theCookie));
        }
        else {
          authenticatedurl = params.clientXML.getURL(updateURL);
        }
        Map<String, String> postparameters = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
          if (entry.getValue() == null) {
            if (parametersmodel != null) {
              // A key the user never filled in is posted with a null value.
              postparameters.put(entry.getKey(), parametersmodel.nullparameters.get(entry.getKey()));
            }
            else {
              postparameters.put(entry.getKey(), null);
            }
          }
          else {
            // The value `id=[:IDD]` with `idd` 42 is posted as `id=42`.
            postparameters.put(entry.getKey(), entry.getValue().replaceAll("\\[:IDD\\]", String.valueOf(idd)));
          }
        }
        if (asynchronous) {
          new AsynchronousUpdater(authenticatedurl, postparameters, properties);
          setcursor = false;
        }
        else {
          // Synchronous mode runs `updateContent` on the calling thread, normally the event
          // thread, which blocks the UI until the reply arrives.
          updateContent(URLHelper.postToURL(authenticatedurl, postparameters, properties));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(AbstractDataFromURL.this, I18n.AToms.tr("Erreur lors de la mise à jour") + "\r\n" + e, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
      }
      finally {
        if (setcursor) {
          updatebutton.setEnabled(true);
          AbstractDataFromURL.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          updatebutton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
    }

    /**
     * Daemon thread that starts itself from its constructor. Because `updateContent` runs on this
     * thread, subclasses must move Swing updates to the event thread.
     */
    private class AsynchronousUpdater extends Thread {
      private final Map<String, String> properties;
      private final Map<String, String> parameters;
      private final URL url;

      AsynchronousUpdater(URL url, Map<String, String> parameters, Map<String, String> properties) {
        setDaemon(true);
        this.url = url;
        this.parameters = parameters;
        this.properties = properties;
        start();
      }

      public void run() {
        try {
          updateContent(URLHelper.postToURL(url, parameters, properties));
        }
        catch (final Exception e) {
          e.printStackTrace();
          // The error dialog and the restored cursor are posted to the event thread, since this
          // code runs outside it.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(AbstractDataFromURL.this, I18n.AToms.tr("Erreur lors de la mise à jour") + "\r\n" + e, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
            }
          });
        }
        finally {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              updatebutton.setEnabled(true);
              AbstractDataFromURL.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              updatebutton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          });
        }
      }
    }
  }

  /**
   * `params` supplies the URL builder. `idd` is the number put in place of `[:IDD]`.
   */
  protected Params params;
  protected int idd;
  private JButton updatebutton;
  private ParametersModel parametersmodel;
  private String parametersstr;
  private boolean loadOnStartup;
  private boolean asynchronous;
  private boolean authenticate;

  private Updater updater = new Updater();
  /**
   * Parsed form of `parametersstr`. A null value marks a key whose value the user supplies.
   */
  private final Map<String, String> parameters = new HashMap<String, String>();
  private String updateURL;
  private JToggleButton parametersbutton;
}
