/*
 * Collects a bug report with a description, a URL, an optional screenshot and attached files, and
 * sends it through the client's auto-mail call. One frame is created lazily and reused, and
 * closing only hides it. The Photo button hides the frame and pushes a BugEventQueue that watches
 * for Shift-Print Screen or Ctrl-Alt-Shift-P. On that key release the queue calls open(true),
 * which removes the queue, captures the screen into the canvas and shows the frame again. Draw
 * edits the capture in a modal ImageEditor, and Send packs XML, a JPEG and a zip in temporary
 * files deleted afterwards.
 */
package be.belvino.bugs.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Version;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringPair;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.TempFile;
import be.belvino.util.swing.ImageCanvas;
import be.belvino.xml.remote.ClientXML;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;

public class FrameSend extends JFrame implements ActionListener, ListSelectionListener {

    /**
     * Single shared instance, built on the first open call; the client of that first call is kept
     * for every later one.
     */
    private static FrameSend frame;
    private final Client client;
    private JTextField tfURL;
    private JTextArea faDescription;
    /**
     * Holds StringPair entries made from each file's path and name; the path is what is read when
     * zipping.
     */
    private DefaultListModel attachments;
    private JList list;
    private ImageCanvas canvas;
    private JButton bPhoto, bDraw, bClear, bSend, bAdd, bDel;
    /**
     * Each clip is loaded on its first play and reused afterwards.
     */
    private static AudioClip audioTick, audioPhoto;

    private FrameSend(Client client) {
        super(I18n.AToms.tr("Envoi d'infos à defimedia"));

        setIconImage(ToolkitHelper.getImage("images/bug.gif"));
        this.client = client;
        getContentPane().setLayout(new BorderLayout());
        attachments = new DefaultListModel();
        JPanel panel, panel1;
        getContentPane().add(panel = new JPanel(new BorderLayout()), "North");
        final JLabel label;
        panel.add(label = new JLabel(I18n.AToms.tr("URL :"), SwingConstants.RIGHT), "West");
        panel.add(tfURL = new JTextField(), "Center");
        faDescription = new JTextArea(20, 40);

        faDescription.setLineWrap(true);
        faDescription.setWrapStyleWord(true);
        getContentPane().add(new JScrollPane(faDescription), "Center");
        getContentPane().add(panel1 = new JPanel(new BorderLayout()), "East");
        // Preview of the screenshot; its image is what Draw edits and Send writes out.
        panel1.add(canvas = new ImageCanvas(320, 240), "South");
        final JPanel sp;
        panel1.add(sp = new JPanel(new BorderLayout()), "Center");
        // A triple click on the URL label loads a remote image at the top of the attachment panel;
        // load failures are ignored.
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 3) {
                    try {
                        sp.add(new JLabel(new ImageIcon(new URL("http://www.vendor.example/images/booing.gif"))), "North");
                        sp.revalidate();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        sp.add(new JScrollPane(list = new JList(attachments)), "Center");
        sp.setBorder(new TitledBorder(I18n.AToms.tr("Fichiers attachés")));

        JPanel panel3;
        sp.add(panel3 = new JPanel(new FlowLayout()), "South");
        panel3.add(bAdd = new JButton(I18n.AToms.tr("Ajouter")));
        bAdd.addActionListener(this);
        panel3.add(bDel = new JButton(I18n.AToms.tr("Retirer")));
        bDel.addActionListener(this);
        bDel.setEnabled(false);
        list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        JPanel panel4;
        getContentPane().add(panel4 = new JPanel(new FlowLayout()), "South");
        panel4.add(bPhoto = new JButton(I18n.AToms.tr("Photo")));
        bPhoto.addActionListener(this);
        panel4.add(bDraw = new JButton(I18n.AToms.tr("Dessiner")));
        bDraw.addActionListener(this);
        panel4.add(bClear = new JButton(I18n.AToms.tr("Effacer")));
        bClear.addActionListener(this);
        panel4.add(bSend = new JButton(I18n.AToms.tr("Envoyer")));
        bSend.addActionListener(this);
        // Draw and Clear need an image, so they stay disabled until a capture reaches the canvas.
        bDraw.setEnabled(false);
        bClear.setEnabled(false);
        Utils.pack(this);
        // Hiding instead of disposing keeps the text, attachments and screenshot for the next
        // open.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    private synchronized void open(boolean besteffort) {
        final EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // When the current system queue is the capture hook it is removed, so later key presses
        // are dispatched normally again.
        if (queue instanceof BugEventQueue) {
            ((BugEventQueue) queue).pop();
        }
        try {
            if (besteffort) {
                playAudioPhoto();
                // Covers the full screen size while this frame is still hidden from the Photo
                // step, so the report window is not in the picture.
                final BufferedImage image = new Robot().createScreenCapture(new Rectangle(getToolkit().getScreenSize()));
                canvas.set(image);
                bDraw.setEnabled(true);
                bClear.setEnabled(true);
            }
        } catch (Exception ex) {
            // A failed capture is only logged; the finally block still shows the frame.
            ex.printStackTrace();
        } finally {
            setVisible(true);
            toFront();
        }
    }

    /**
     * Public entry point: shows the frame without taking a screenshot.
     */
    public static void open(Client client) {
        if (frame == null) {
            frame = new FrameSend(client);
        }
        frame.open(false);
    }

    private void draw() {
        // The cast expects a BufferedImage, as the capture provides; after Clear the image is null
        // and nothing happens.
        final BufferedImage image = (BufferedImage) canvas.getImage();
        if (image == null) {
            return;
        }
        try {
            // The editor is modal, so this returns only after the user closes it; its image may be
            // a cropped sub-image, hence the canvas is reset.
            final ImageEditor editor = new ImageEditor(FrameSend.this, image);
            canvas.set(editor.getImage());
            canvas.revalidate();
            canvas.repaint();
        } finally {
            canvas.repaint();
        }
    }

    /**
     * Static and synchronized so the clip is created once even when called from several threads.
     */
    public static synchronized void playAudioTick() {
        if (audioTick == null) {
            audioTick = Applet.newAudioClip(FrameSend.class.getClassLoader().getResource("images/tick.wav"));
        }
        audioTick.play();
    }

    public static synchronized void playAudioPhoto() {
        if (audioPhoto == null) {
            audioPhoto = Applet.newAudioClip(FrameSend.class.getClassLoader().getResource("images/photo.wav"));
        }
        audioPhoto.play();
    }

    // Events

    @Override
    public void actionPerformed(ActionEvent event) {
        final Object o = event.getSource();
        // Any failure in any branch reaches the catch below, which logs it and shows the exception
        // text in an error dialog.
        try {
            if (o instanceof JButton) {
                if (o == bPhoto) {
                    JOptionPane.showMessageDialog(FrameSend.this,
                            I18n.AToms.tr("<html>Pour prendre une capture d'écran, après avoir validé cette fenêtre, naviguez jusqu'à l'endroit<br>dans AToms qui pose problème et appuyez simultanément sur les touches <i>Shift</i> et <i>Print Screen</i><br>de votre clavier<br><small>si cela ne fonctionne pas vous pouvez également utiliser la combinaison de touches <i>Ctrl-Alt-Shift-P</i></small><br><br>Si vous souhaitez prendre une capture d'écran d'autres fenêtres (par exemple votre navigateur web)<br>il vous suffit de déplacer la fenêtre d'AToms pour dégager la visualisation voulue.<br>La fenêtre d'AToms doit être active pour pouvoir prendre la capture d'écran.</html>"),
                            I18n.AToms.tr("Photo"), JOptionPane.INFORMATION_MESSAGE);
                    final BugEventQueue queue = new BugEventQueue();
                    // Once pushed, BugEventQueue dispatches all later events, so the shortcut is
                    // caught in any window; the frame hides so the user can reach the view to
                    // capture.
                    Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
                    setVisible(false);
                } else if (o == bDraw) {
                    draw();
                } else if (o == bClear) {
                    // Drops the screenshot, so Send will attach no image.
                    canvas.set((Image) null);
                    bDraw.setEnabled(false);
                    bClear.setEnabled(false);
                } else if (o == bSend) {
                    File tempImage = null, tempZip = null;
                    final String text = faDescription.getText().trim();
                    // A blank description makes Send do nothing, with no message.
                    if (text.length() > 0) {
                        try {
                            final BufferedImage image = (BufferedImage) canvas.getImage();
                            if (image != null) {
                                tempImage = TempFile.createTempFile("image", ".jpg");
                                ImageIO.write(image, "jpg", tempImage);
                            }
                            // Report body: version, site host, login, description and URL, each a
                            // text child of the bug element.
                            final Element root = new Element("bug");
                            root.addContent(new Element("version").setText("AToms " + Version.TEXT));
                            root.addContent(new Element("site").setText(client.host.toString()));
                            root.addContent(new Element("login").setText(client.login));
                            root.addContent(new Element("text").setText(text));
                            root.addContent(new Element("url").setText(tfURL.getText().trim()));
                            final int size = attachments.size();
                            if (size > 0) {
                                tempZip = TempFile.createTempFile("attachment", ".zip");
                                final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZip)));
                                try {
                                    zos.setLevel(Deflater.BEST_COMPRESSION);
                                    for (int i = 0; i < size; i++) {
                                        final StringPair pair = (StringPair) attachments.get(i);
                                        // The 1-based list position prefixes each entry, so two
                                        // attachments with the same string form still get distinct
                                        // entry names.
                                        zos.putNextEntry(new ZipEntry((i + 1) + "_" + pair.toString()));
                                        FileHelper.copy(new File(pair.s1), zos);
                                        zos.closeEntry();
                                    }
                                } finally {
                                    // Closing in finally releases the file even when a copy fails;
                                    // the temp zip is then still deleted below.
                                    zos.close();
                                }
                            }
                            ((ClientXML) client).sendAutoMail("ATOMS-BUG", new Document(root), tempImage, tempZip);
                            JOptionPane.showMessageDialog(FrameSend.this, I18n.AToms.tr("Le message a été envoyé à defimedia par mail"), I18n.AToms.tr("Envoyer"), JOptionPane.INFORMATION_MESSAGE);
                        } finally {
                            // Temp files are removed whether sending succeeded or threw.
                            if (tempImage != null) {
                                tempImage.delete();
                            }
                            if (tempZip != null) {
                                tempZip.delete();
                            }
                        }
                    }
                } else if (o == bAdd) {
                    final String lastDirectory = Client.loadProperties().getProperty("atoms.upload.bug");
                    File start = null;
                    if (lastDirectory != null) {
                        start = new File(lastDirectory);
                        // A remembered path that is no longer a directory is dropped, and the
                        // chooser opens at its default.
                        if (!start.isDirectory()) {
                            start = null;
                        }
                    }
                    final JFileChooser chooser = new JFileChooser(start);
                    chooser.setDialogTitle(I18n.AToms.tr("Fichier"));
                    chooser.setAcceptAllFileFilterUsed(true);
                    if (chooser.showOpenDialog(FrameSend.this) == JFileChooser.APPROVE_OPTION) {
                        final File file = chooser.getSelectedFile();
                        if (file != null) {
                            final StringPair stringPair = new StringPair(file.getPath(), file.getName());
                            // A file equal to an existing entry is not added twice, and the
                            // directory is saved only when something was added.
                            if (!attachments.contains(stringPair)) {
                                attachments.addElement(stringPair);
                                Client.loadProperties().setProperty("atoms.upload.bug", chooser.getCurrentDirectory().toString());
                                Client.saveProperties();
                            }
                        }
                    }
                } else if (o == bDel) {
                    final StringPair selected = (StringPair) list.getSelectedValue();
                    if (selected != null) {
                        attachments.removeElement(selected);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(FrameSend.this, ex.toString(), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void valueChanged(ListSelectionEvent event) {
        // Skips intermediate events fired while the selection is still changing.
        if (event.getValueIsAdjusting()) {
            return;
        }
        final Object o = event.getSource();
        if (o == list) {
            bDel.setEnabled(list.getSelectedIndex() >= 0);
        }
    }

    /**
     * Temporary event queue pushed by the Photo button; it swallows the screenshot shortcut and
     * passes every other event on.
     */
    private class BugEventQueue extends EventQueue {

        @Override
        protected void dispatchEvent(AWTEvent event) {
            if (event instanceof KeyEvent) {
                final KeyEvent keyEvent = (KeyEvent) event;
                // Only the release triggers, so one press of the shortcut captures once, after the
                // keys are let go.
                if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
                    if ((keyEvent.isControlDown() && keyEvent.isAltDown() && keyEvent.isShiftDown() && keyEvent.getKeyCode() == KeyEvent.VK_P) ||
                            (keyEvent.isShiftDown() && keyEvent.getKeyCode() == KeyEvent.VK_PRINTSCREEN)
                            ) {
                        // Runs the capture on the event thread, holding other events until the
                        // frame is shown; returning keeps this key from normal dispatch.
                        FrameSend.this.open(true);
                        return;
                    }
                }
            }
            super.dispatchEvent(event);
        }

        @Override
        public void pop() {
            super.pop();
        }
    }
}
