/*
 * Starts the desktop client from the command line. It sets rendering system properties, opens the
 * native browser interface by reflection, and turns arguments into static flags and local font and
 * id values. On macOS it installs a key-remapping event queue. It then queues the GUI start on the
 * Swing event thread, where fonts, Params, news and the optional tree selection or editor for
 * idc=/idd= are set up. Last, on the main thread, it reports the SWT version and invokes the
 * native interface's event pump, under the opposite of the platform test used for opening.
 */
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.MainFrame;
import be.belvino.news.NewsAtoms;
import be.belvino.remote.AbstractRequest;
import be.belvino.remote.Client;
import be.belvino.remote.Dialog;
import be.belvino.util.StringHelper;
import be.belvino.util.io.StandardOutputWrapper;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public final class AToms {

    /**
     * The `main(String[])' method: starting point of this program
     */
    public static void main(final String args[]) {

        // Each property is set inside one try; a SecurityException on any of them skips the
        // remaining ones silently.
        try {
            System.setProperty("sun.awt.disableMixing", "true");
            System.setProperty("sun.swing.enableImprovedDragGesture", "true");
            System.setProperty("swing.aatext", "true");
            System.setProperty("awt.useSystemAAFontSettings", "lcd");
        } catch (final SecurityException securityException) {
            // trying, nothing done
        }

        // Skipped only on macOS with a Java other than 6, the exact case in which the event pump
        // at the end is also skipped.
        if ((!Params.isOnMacOSX) || Params.isJava1_6) {
            try {
                final Class<?> cl = Class.forName("chrriis.dj.nativeswing.swtimpl.NativeInterface");
                final Method mOpen = cl.getMethod("open");
                mOpen.invoke(null);
            } catch (final ClassNotFoundException cnfex) {
                System.err.println("no browser component");
            } catch (final Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        String iFontName = "DejaVu Sans";
        int iFontSize = 12;

        // The stored noSplash setting can only turn the splash off; a "nosplash" argument can also
        // turn it off, but nothing here turns it back on.
        boolean splash = !"true".equals(Client.loadProperties().getProperty("noSplash", "false"));
        boolean wrapOutput = true;
        int idc = -1, idd = -1;

        for (int i = 0; i < args.length; i++) {
            // Lowercasing makes every flag case-insensitive, while the values read through
            // args[++i] for fontname and fontsize keep their original case.
            final String arg = args[i].toLowerCase();

            if (arg.equals("nosplash"))
                splash = false;
            else if (arg.equals("nostreaming"))
                AbstractRequest.USE_STREAMING = false;
            else if (arg.equals("nowrap"))
                wrapOutput = false;
            else if (arg.equals("sendlocalip"))
                Client.SEND_LOCAL_ADDRESS = true;
            else if (arg.equals("choosefont"))
                Dialog.chooseFont = true;
            else if (arg.equals("nosave"))
                Dialog.noSave = true;
            else if (arg.equals("dontstartnews"))
                NewsAtoms.autostart = false;
            else if (arg.startsWith("idc=")) {
                // A value above -1 means an earlier idc= was already accepted. An invalid earlier
                // one leaves idc negative, so for "idc=abc idc=5" the second is used and idc
                // becomes 5.
                if (idc > -1) {
                    System.err.println("Only one idc= parameter is allowed, using first and ignoring others");
                } else {
                    idc = StringHelper.parseInt(arg.substring(4), -1);
                    if (idc < 0)
                        System.err.println("Invalid parameter " + arg + ", must be a positive integer");
                }
            } else if (arg.startsWith("idd=")) {
                if (idd > -1) {
                    System.err.println("Only one idd= parameter is allowed, using first and ignoring others");
                } else {
                    idd = StringHelper.parseInt(arg.substring(4), -1);
                    if (idd < 0)
                        System.err.println("Invalid parameter " + arg + ", must be a positive integer");
                }
            } else if (arg.equals("nopasswordmenu"))
                Client.NO_PASSWORD_MENU = true;
            else if (arg.equals("fontname") && i + 1 < args.length)
                iFontName = args[++i];
            else if (arg.equals("fontsize") && i + 1 < args.length)
                iFontSize = StringHelper.parseInt(args[++i], 12);
            else
                System.err.println("Unknown parameter: " + arg);
        }

        if (wrapOutput)
            StandardOutputWrapper.installWrapper();

        // The anonymous Runnable below can only capture unchanging locals, so the reassigned loop
        // variables are copied into finals.
        final boolean showSplash = splash;
        final int idcValue = idc;
        final int iddValue = idd;

        if (Params.isOnMacOSX) {
            // map Cmd+A/C/V/X to Ctrl+A/C/V/X
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
                @Override
                protected void dispatchEvent(AWTEvent event) {
                    if (event instanceof KeyEvent) {
                        final KeyEvent ke = (KeyEvent) event;

                        // Only Cmd without Ctrl is remapped, so a key press already carrying Ctrl
                        // passes through unchanged.
                        if ((ke.isMetaDown()) && !ke.isControlDown()) {
                            final int keyCode = ke.getKeyCode();
                            if (keyCode == KeyEvent.VK_A || keyCode == KeyEvent.VK_C || keyCode == KeyEvent.VK_V
                                    || keyCode == KeyEvent.VK_X) {

                                ke.consume();
                                // The replacement event carries only CTRL_DOWN_MASK as its
                                // modifiers, so Shift or Alt held with Cmd is dropped; for
                                // example, Cmd+Shift+V is dispatched as Ctrl+V.
                                event = new KeyEvent(ke.getComponent(), ke.getID(), ke.getWhen(), KeyEvent.CTRL_DOWN_MASK, keyCode,
                                        ke.getKeyChar());
                            }
                        }
                    }
                    super.dispatchEvent(event);
                }
            });
        }

        final String iFontName1 = iFontName;
        final int iFontSize1 = iFontSize;

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                // Fonts are initialised before Params.start within the same event-thread task.
                AbstractModule.init(iFontName1, iFontSize1);

                final Params params = Params.start(showSplash);
                // Params.start may return null, in which case both the news window and the idc/idd
                // handling are skipped.
                if ((params != null) && NewsAtoms.autostart)
                    new NewsAtoms((JFrame) params.getMainFrame().owner, params).displayLater();
                if ((params != null) && ((idcValue > -1) || (iddValue > -1))) {
                    final MainFrame mainFrame = params.getMainFrame();
                    try {
                        // Any failure from here on, including a failed cast of the "XML" module,
                        // is caught below and shown as an error dialog over the main frame.
                        final ModuleXML mxml = (ModuleXML) mainFrame.getModule("XML", null, false);
                        int i = idcValue;
                        // With only idd given, the tree node is derived from it; for example,
                        // "idd=42" selects the node returned by getMainCategory(42), provided that
                        // value is not negative.
                        if (i < 0)
                            i = mainFrame.params.clientXML.getMainCategory(iddValue);

                        if (i > -1) {
                            final TreePath path = mxml.tree.expandFullPath(mxml.tree.findPathTo(i));
                            if (path != null)
                                mxml.tree.setSelectionPath(path);
                        }
                        // idd takes precedence: when both are given, the tree follows idc but the
                        // editor opens idd, and EDIT_CAT runs only when idd is absent.
                        if (iddValue > -1) {
                            Editor.edit(mainFrame.owner, params, null, iddValue, -1);
                            System.err
                                    .println("frame is " + (mainFrame.owner.isShowing() ? "showing" : "not showing"));
                            mxml.askForReload(0);
                            // Selecting the document is posted behind the events already queued on
                            // the Swing thread, rather than run right after askForReload(0).
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    mxml.selectDocument(iddValue);
                                }
                            });
                        } else if (idcValue > -1) {
                            mxml.executeCommand("EDIT_CAT");
                        }
                    } catch (final Exception ex) {
                        params.showErrorMessage(mainFrame.owner, ex);
                    }
                }
            }
        });

        // Exact negation of the earlier platform test, so the SWT report and the event pump run
        // only where the native interface was opened.
        if (Params.isOnMacOSX && !Params.isJava1_6) {
            System.out.println("Not using SWT with java > 6 on MacOSX");
        } else {
            try{
	            final Class<?> cl = Class.forName("org.eclipse.swt.SWT");
	           
	            // Any failure, such as SWT being absent from the classpath, is swallowed and only
	            // the version line is lost.
	            final Object pf = cl.getMethod("getPlatform").invoke(null);
	            final Object vs = cl.getMethod("getVersion").invoke(null);
	            System.out.println("SWT platform " + pf + " version " + vs);
            } catch (final Throwable throwable) {
            }
	    
            try {
                final Class<?> cl = Class.forName("chrriis.dj.nativeswing.swtimpl.NativeInterface");
                // Invoked on the main thread as the last step of main, after the GUI start has
                // been queued on the Swing thread.
                final Method mep = cl.getMethod("runEventPump");
                mep.invoke(null);
            } catch (final Throwable throwable) {
            }
        }
    }
}
