/*
 * Modal dialog that puts a Drawing in a scroll pane with a toolbar for colour, crop, pen width and
 * text mode. Either constructor builds the UI and shows the dialog, and since it is modal the call
 * returns only once the user closes it. getImage then hands back the edited, possibly cropped,
 * image. Toolbar choices write the static colour and thickness on Drawing, so they persist across
 * editor sessions.
 */
package be.belvino.bugs.player;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ImageEditor extends JDialog implements ActionListener, WindowListener, ItemListener {
    private Drawing drawing;
    private JButton bOk, bColor, bCrop;
    private JToggleButton bPen1, bPen3, bPen5, bPen7, bText;

    public ImageEditor(JFrame frame, BufferedImage image) {
        super(frame, true);
        init(frame, image);
    }

    /**
     * Returns the Drawing's current image, a sub-image after a crop; meant to be read once the
     * dialog has closed.
     */
    public Image getImage() {
        return drawing.image;
    }

    public ImageEditor(JDialog dialog, BufferedImage image) {
        super(dialog, true);
        init(dialog, image);
    }

    /**
     * Shared set-up for both constructors; the final setVisible blocks until the dialog is
     * disposed.
     */
    private void init(Window owner, BufferedImage image) {
        setTitle(I18n.AToms.tr("Editeur d'images"));
        drawing = new Drawing(image);
        getContentPane().setLayout(new BorderLayout());
        final JPanel panel = new JPanel(new BorderLayout());
        getContentPane().add(panel, "Center");
        panel.add(new JScrollPane(drawing), "Center");
        final JToolBar toolBar = new JToolBar();
        panel.add(toolBar, "North");
        toolBar.add(bColor = new JButton(ToolkitHelper.getIcon("images/color.gif")));
        bColor.setToolTipText(I18n.AToms.tr("Couleur"));
        bColor.addActionListener(this);
        bColor.setOpaque(true);
        // The button background works as a swatch of the current pen colour.
        bColor.setBackground(Drawing.color);
        bColor.setFocusPainted(false);
        toolBar.add(bCrop = new JButton(ToolkitHelper.getIcon("images/cut.gif")));
        bCrop.setToolTipText(I18n.AToms.tr("Recadrer"));
        bCrop.addActionListener(this);
        // Pens and text share one group, so choosing any of them deselects the others.
        final ButtonGroup group = new ButtonGroup();
        // Each pen toggle starts selected when it matches the remembered thickness, e.g. the 3 pen
        // on first use.
        toolBar.add(bPen1 = new JToggleButton(ToolkitHelper.getIcon("images/pen1.gif"), Drawing.thickness == 1));
        bPen1.setToolTipText(I18n.AToms.tr("Epaisseur") + " 1");
        group.add(bPen1);
        bPen1.addItemListener(this);
        toolBar.add(bPen3 = new JToggleButton(ToolkitHelper.getIcon("images/pen3.gif"), Drawing.thickness == 3));
        bPen3.setToolTipText(I18n.AToms.tr("Epaisseur") + " 3");
        group.add(bPen3);
        bPen3.addItemListener(this);
        toolBar.add(bPen5 = new JToggleButton(ToolkitHelper.getIcon("images/pen5.gif"), Drawing.thickness == 5));
        bPen5.setToolTipText(I18n.AToms.tr("Epaisseur") + " 5");
        group.add(bPen5);
        bPen5.addItemListener(this);
        toolBar.add(bPen7 = new JToggleButton(ToolkitHelper.getIcon("images/pen7.gif"), Drawing.thickness == 7));
        bPen7.setToolTipText(I18n.AToms.tr("Epaisseur") + " 7");
        group.add(bPen7);
        bPen7.addItemListener(this);
        // Text mode always starts off, matching the Drawing, which begins in pen mode.
        toolBar.add(bText = new JToggleButton(ToolkitHelper.getIcon("images/write.gif"), false));
        bText.setToolTipText(I18n.AToms.tr("Texte"));
        group.add(bText);
        bText.addItemListener(this);
        final JPanel panel2 = new JPanel(new FlowLayout());
        getContentPane().add(panel2, "South");
        panel2.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
        bOk.addActionListener(this);
        Utils.pack(this);
        addWindowListener(this);
        owner.toFront();
        setVisible(true);
    }

    // Events

    public void actionPerformed(ActionEvent event) {
        final Object o = event.getSource();
        if (o == bOk) {
            // Disposing ends the modal wait so the constructor returns, and fires windowClosed.
            dispose();
        } else if (o == bColor) {
            // Starts from the current colour; cancelling returns null and keeps it.
            final Color color = JColorChooser.showDialog(bColor, I18n.AToms.tr("Couleur"), Drawing.color);
            if (color != null) {
                Drawing.color = color;
                bColor.setBackground(color);
            }
        } else if (o == bCrop) {
            // crop() refuses unless a selection at least 16 pixels wide and high exists.
            if (!drawing.crop()) {
                JOptionPane.showMessageDialog(ImageEditor.this, I18n.AToms.tr("Selectionnez d'abord une zone avec le bouton droit de la souris"));
            }
        }
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Closing from the title bar takes the same path as OK, so the edits are kept.
        dispose();
    }

    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // Releases the Drawing's graphics once the window is gone, after both OK and close.
        if (drawing != null) {
            drawing.dispose();
        }
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void itemStateChanged(ItemEvent event) {
        final Object o = event.getSource();
        // Deselection events are ignored; the group fires SELECTED on the newly chosen button,
        // which alone decides the mode.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (o == bPen1) {
                // Choosing any pen also leaves text mode.
                Drawing.thickness = 1;
                drawing.setText(false);
            } else if (o == bPen3) {
                Drawing.thickness = 3;
                drawing.setText(false);
            } else if (o == bPen5) {
                Drawing.thickness = 5;
                drawing.setText(false);
            } else if (o == bPen7) {
                Drawing.thickness = 7;
                drawing.setText(false);
            } else if (o == bText) {
                // Thickness is left unchanged; text uses the current colour and the fixed Drawing
                // font.
                drawing.setText(true);
            }
        }
    }
}
