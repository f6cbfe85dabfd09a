/*
 * Base for a Swing editor window that takes over a JFrame or JDialog owner. It routes button
 * actions and toggle changes to the selected module and creates feature modules on demand.
 * getModule checks the user's rights for a code, then returns the cached module or builds a new
 * one and caches it under that code. Subclasses supply accept(); the menu, toolbar and selection
 * hooks here do nothing or return null. Static helpers read and store the last-used directory in
 * the client properties.
 */
package be.belvino.editor;

import be.belvino.atoms.Params;
import be.belvino.atoms.Version;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.repository.ModuleMM;
import be.belvino.stats.module.ModuleReporting;
import be.belvino.translate.ModuleTranslator;
import be.belvino.users.ModuleFiles;
import be.belvino.users.ModuleLocks;
import be.belvino.users.ModuleUSER;
import be.belvino.users.RightConstants;
import be.belvino.util.data.EmptyIterator;
import be.belvino.util.io.FileHelper;
import be.belvino.webTool.ModuleWEB;
import be.belvino.workflow.player.ModuleWF;
import be.belvino.xml.edit.module.ATomsDocumentListener;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A generic swing editor window.
 */
public abstract class AbstractWindow implements ActionListener, ItemListener, WindowListener, ATomsDocumentListener {

    /**
     * Command names from AbstractModule, plus those of every module passed to addModule.
     */
    final HashSet<String> allButtons;
    public final Params params;
    public final Window owner;
    /**
     * Set while itemStateChanged runs, so that toggle changes made during an update do not
     * re-enter it.
     */
    public volatile boolean locked;
    /**
     * The module that receives commands, toggles and document changes; it stays null until a
     * subclass selects one.
     */
    protected AbstractModule selected;
    /**
     * Maps each module code to its module and is filled only by getModule.
     */
    private Map<String, AbstractModule> modules = new HashMap<String, AbstractModule>();

    public AbstractWindow(Params params, Window owner) throws Exception {
        super();
        this.params = params;
        this.owner = owner;
        // params is assigned first because setTitle reads its host and login.
        setTitle(null);
        owner.addWindowListener(this);
        if (owner instanceof JFrame) {
            JFrame frm = (JFrame) owner;
            // The owner does not close by itself; a close request only reaches windowClosing,
            // which subclasses implement.
            frm.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frm.getContentPane().setLayout(new BorderLayout());
        } else if (owner instanceof JDialog) {
            JDialog dlg = (JDialog) owner;
            dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dlg.getContentPane().setLayout(new BorderLayout());
        } else {
            // Only JFrame and JDialog owners are accepted.
            throw new IllegalArgumentException("invalid owner " + owner);
        }
        allButtons = new HashSet<String>();
        allButtons.addAll(AbstractModule.allButtons);
    }

    @Override
    public final void documentChanged(String code, int idd) {
        // Changes are ignored when no module is selected or when they concern another module's
        // code.
        if (selected == null || !selected.code.equals(code)) {
            return;
        }
        selected.documentChanged(code, idd);
    }

    public void setTitle(String sub) {
        StringBuffer txt = new StringBuffer(128);
        // Gives, for example, "AToms - host - login - version - sub", or the same text without the
        // last part when sub is null.
        txt.append("AToms - ").append(params.clientXML.host).append(" - ").append(params.login).append(" - ").append(Version.TEXT);
        if (sub != null) {
            txt.append(" - ").append(sub);
        }
        // set text
        if (owner instanceof JFrame) {
            ((JFrame) owner).setTitle(txt.toString());
        } else if (owner instanceof JDialog) {
            ((JDialog) owner).setTitle(txt.toString());
        }
    }

    protected void addModule(AbstractModule mod) {
        if (mod == null) {
            return;
        }
        // Module toolbars use the small font.
        Utils.setFont(mod.tbLeft, AbstractModule.MINI_FONT);
        Utils.setFont(mod.tbRight, AbstractModule.MINI_FONT);
        allButtons.addAll(Arrays.asList(mod.buttons));
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void executeCommand(JComponent source, String cmd) throws Exception {
        // Every command goes to the selected module; a subclass can override this to handle
        // window-level commands first.
        selected.executeCommand(cmd);
    }

    protected boolean updateToggles(String cmd, boolean selected) {
        // Only FIND_CAT and FIND_DOC are handled here, by setting the search mode on the selected
        // module; every other command returns false so a subclass can handle it.
        if (cmd.equals("FIND_CAT")) {
            this.selected.setSearchCategory(selected);
            return true;
        }
        if (cmd.equals("FIND_DOC")) {
            this.selected.setSearchDocument(selected);
            return true;
        }
        return false;
    }

    protected Iterator<AbstractButton> getAbstractButtonIterator() {
        return new EmptyIterator<AbstractButton>();
    }

    public JMenuItem addMenuItem(Menu parent, String cmd, Icon icon, String text) {
        return null;
    }

    public JMenu getMenu(Menu menu) {
        return null;
    }

    public void addSeparator(Menu menu) {
    }

    /**
     * adds a menu which can be (un)selected.
     */
    protected void addToggleMenu(String cmd, String text, boolean selected) {
    }

    /**
     * Sources that are not buttons and buttons without an action command are ignored, and any
     * exception from the command is shown to the user instead of escaping to the event thread.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            AbstractButton source = (AbstractButton) e.getSource();
            String cmd = source.getActionCommand();
            if (cmd == null) {
                return;
            }
            executeCommand(source, cmd);
        } catch (Exception ex) {
            params.showErrorMessage(owner, ex);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (locked) {
            return;
        }
        locked = true;
        try {
            Object source = e.getSource();
            if (!(source instanceof AbstractButton)) {
                return;
            }
            if (selected == null) {
                return;
            }
            String cmd = ((AbstractButton) source).getActionCommand();
            if (cmd == null) {
                return;
            }
            // This local shadows the field; this.selected still refers to the module.
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
            // update
            updateToggles(cmd, selected);
            // update module
            this.selected.updateToggles(cmd, selected);
        } catch (Exception x) {
            params.showErrorMessage(owner, x);
        } finally {
            // The flag is cleared in finally, so an early return or an exception does not leave
            // toggles blocked.
            locked = false;
        }
    }

    /**
     * get the current directory from the preferences.
     * can be "user.dir" or the last directory where some file was opened.
     */
    public static File getCurrentDir(String subdir) {
        // Looks up the subdir key first, then the general "editor.directory" key, then falls back
        // to user.dir, or to user.home if user.dir is unset. For example, with
        // editor.directory.xml unset and editor.directory set to /data, getCurrentDir("xml")
        // returns /data if that path is still a directory, and the default otherwise.
        Properties props = Client.loadProperties();
        String def = System.getProperty("user.dir");
        if (def == null) {
            def = System.getProperty("user.home");
        }
        String dir = props.getProperty("editor.directory." + subdir);
        if (dir == null) {
            dir = props.getProperty("editor.directory");
        }
        if (dir == null) {
            dir = def;
        }
        File result = new File(dir);
        if (!result.isDirectory()) {
            result = new File(def);
        }
        return (result);
    }

    /**
     * set the directory in the global preferences.
     */
    public static void setCurrentDir(String subdir, File dir) {
        // Null or non-directory values are ignored, so a stored path named a directory at the time
        // it was saved.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        String txt = dir.getAbsolutePath();
        // save it globally & specific
        Client.loadProperties().setProperty("editor.directory." + subdir, txt);
        Client.loadProperties().setProperty("editor.directory", txt);
        // Both keys are written before a single save, so a later getCurrentDir for any subdir
        // without its own key also gets this directory.
        Client.saveProperties();
    }

    /**
     * Describes a menu entry by command, text, an optional icon and an optional parent menu.
     */
    public static class Menu {

        final Menu parent;
        final String command;
        final String text;
        final Icon icon;

        public Menu(String cmd, String text) {
            this(null, cmd, text, null);
        }

        public Menu(Menu parent, String cmd, String text, Icon icon) {
            super();
            // The command is required; text and icon may be null.
            if (cmd == null) {
                throw new NullPointerException("command may not be null");
            }
            this.parent = parent;
            this.command = cmd;
            this.text = text;
            this.icon = icon;
        }
    }

    /** true if the user has the given right on the module. */
    public boolean hasRightOnModule(String code, int right) throws Exception {
        return params.clientXML.hasRightOnModule(code, right);
    }

    /**
     * Gives the right each module code needs. FILES needs admin plus a read right on FILE-MANAGER,
     * and WF needs a read right on WORKFLOW. CONNECTIONS needs only admin, and TRANSLATOR also
     * needs the translator client to be available. REPORTING passes here and is checked when it is
     * created, and unknown codes are refused.
     */
    private boolean checkRightOnModule(String code) throws Exception {
        if ("WEB_TOOL".equals(code)) {
            return hasRightOnModule("WEB_TOOL", RightConstants.READ);
        }
        if ("XML".equals(code)) {
            return hasRightOnModule("XML", RightConstants.READ);
        }
        if ("MM".equals(code)) {
            return hasRightOnModule("MM", RightConstants.READ);
        }
        if ("USER".equals(code)) {
            return hasRightOnModule("USER", RightConstants.READ);
        }
        if ("FILES".equals(code)) {
            return (params.isAdmin() && hasRightOnModule("FILE-MANAGER", RightConstants.READ));
        }
        if ("CONNECTIONS".equals(code)) {
            return params.isAdmin();
        }
        if ("WF".equals(code)) {
            return hasRightOnModule("WORKFLOW", RightConstants.READ);
        }
        if ("TRANSLATOR".equals(code)) {
            return (hasRightOnModule("TRANSLATOR", RightConstants.READ) && params.clientTranslator.isAvailable());
        }
        if ("REPORTING".equals(code)) {
            return true;
        }
        return false;
    }

    /**
     * get a module editor, created once per code.
     * returns null if the module is not available or if you don't
     * have rights on it. <br> possible module codes: XML, MM, USER, FILES,
     * CONNECTIONS, WF, TRANSLATOR, REPORTING, WEB_TOOL
     */
    public final AbstractModule getModule(String code, Object arg, boolean checkRights) throws Exception {
        try {
            // With checkRights false, the rights check is skipped entirely.
            if (checkRights && !checkRightOnModule(code)) {
                return null;
            }
            // get or create the module
            AbstractModule mod = modules.get(code);
            // A cached module is returned as it is, so arg affects the XML module only the first
            // time it is built.
            if (mod != null) {
                return mod;
            }
            if ("XML".equals(code)) {
                mod = new ModuleXML(this, arg);
            } else if ("MM".equals(code)) {
                mod = new ModuleMM(this);
            } else if ("USER".equals(code)) {
                mod = new ModuleUSER(this);
            } else if ("FILES".equals(code)) {
                mod = new ModuleFiles(this);
            } else if ("CONNECTIONS".equals(code)) {
                mod = new ModuleLocks(this);
            } else if ("WF".equals(code)) {
                mod = new ModuleWF(this);
            } else if ("TRANSLATOR".equals(code)) {
                mod = new ModuleTranslator(this);
            } else if ("REPORTING".equals(code)) {
                // Reporting needs a category for the "atoms-reporting" alias and a servlet that
                // answers exactly "OK". Otherwise null is returned and nothing is cached, so the
                // next call tries again.
                if (params.clientXML.getCategoryForAlias("atoms-reporting") <= 0) {
                    return null;
                }
                // check that the reporting servlet answers
                try {
                    String str = FileHelper.readFully(params.clientXML.getURL("/servlet/Reporting"));
                    if (!"OK".equals(str)) {
                        return null;
                    }
                } catch (Exception ex) {
                    return null;
                }
                mod = new ModuleReporting(this);
            } else if ("WEB_TOOL".equals(code)) {
                mod = new ModuleWEB(this);
            } else {
                // An unknown code reaches this point only when checkRights is false; the outer
                // catch prints the exception and null is returned.
                throw new IllegalArgumentException("invalid module " + code);
            }
            modules.put(code, mod);
            return mod;
        } catch (Exception ex) {
            // Any failure, including an error while building a module, is printed and becomes
            // null, which callers cannot tell apart from a missing right.
            ex.printStackTrace();
        }
        return null;
    }

    /** a new selection was made */
    protected void updateSelection(Object[] sel) {
    }

    /**
     * currently opened docs?/dirs/tables.
     * return false if it is not in this window.
     */
    public abstract boolean accept(Object obj);
}
