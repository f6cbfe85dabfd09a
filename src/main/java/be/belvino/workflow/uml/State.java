/*
 * A state box in the workflow diagram that shows either a closed header or, when open, up to 32
 * stacked child sections. Layout runs in two passes. calcLocal sizes the box from its sections and
 * stores each row's height in rowSpaces. calcGlobal then offsets the local bounds by the parent's
 * global origin. paint, find and calcEndPoint read global, so they rely on both passes having run.
 * label caches the clipped header text and is reset to null whenever it must be rebuilt.
 */
package be.belvino.workflow.uml;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * A state
 */
public final class State extends PseudoState {

    /**
     * Height in pixels of the title strip; a closed state is exactly this tall.
     */
    static final int HEADER = 22;
    /**
     * Dashed stroke (5 on, 5 off) used by paint for the separators between sections.
     */
    static final Stroke STROKE = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, new float[] { 5f }, 0f);

    /**
     * meta is the trimmed description, or null when blank, and tip is its HTML form; label is the
     * clipped header that paint rebuilds whenever it is null.
     */
    String name, meta, label, tip;
    Color color;
    boolean open;
    /**
     * Fixed capacity of 32; only indices below rows are used, and removals shift later entries
     * down so the used slots stay contiguous.
     */
    Section sections[] = new Section[32];
    int rows;
    /**
     * Height of each row as of the last calcLocal; paint adds these up to place the separators.
     */
    int rowSpaces[] = new int[32];

    /** Constructor */
    State(Section parent, String n, String d, String t) {
        super(parent, t);
        name = n;
        color = Color.WHITE;
        open = false;
        rows = 0;
        // A blank description becomes null, so meta and tip are null rather than empty.
        if (d != null) {
            d = d.trim();
            if (d.length() <= 0)
                d = null;
        }
        meta = d;
        tip = StringHelper.toHtml(d);
    }

    /** Return name */
    public String getName() {
        return name;
    }

    /**
     * Deep copy: each section is copied with the new state as its parent, and the old-to-new pair
     * is put into tmp. The copy always starts closed.
     */
    protected Item copy(Item p, Map<PseudoState, PseudoState> tmp) throws Exception {
        State ret = new State((Section) p, name, meta, null);
        ret.label = label;
        ret.tip = tip;
        ret.color = color;
        ret.open = false;
        ret.rows = rows;
        for (int i=0; i<32; i++) {
            ret.rowSpaces[i] = rowSpaces[i];
            if (sections[i] != null) {
                ret.sections[i] = (Section) sections[i].copy(ret, tmp);
            }
        }
        tmp.put(this, ret);
        return ret;
    }

    /**
     * Width starts at 80 and height at HEADER; each section is placed at the current height, e.g.
     * sections of height 30 and 50 with widths 100 and 60 give 100 by 102. Sections are laid out
     * even when hidden, so rowSpaces stays current.
     */
    void calcLocal(boolean v) {
        visible = v;
        int w = 80, h = HEADER;
        // An open state with no rows is forced closed.
        if (open && rows <= 0)
            open = false;
        for (int i=0; i<rows; i++) {
            if (sections[i] != null) {
                sections[i].calcLocal(v && open);
                sections[i].local.setLocation(0, h);
                w = Math.max(w, sections[i].local.width);
                rowSpaces[i] = sections[i].local.height;
                h += rowSpaces[i];
            } else
                rowSpaces[i] = 0;
        }
        // Clearing label makes paint re-clip it against the new width.
        label = null;
        // When invisible the size is left unchanged.
        if (! v) return;
        if (open)
            local.setSize(w, h);
        else {
            // Closed width is 80 with a name or 40 without, plus 40 when documents are attached,
            // e.g. a named state with documents is 120 by 22.
            w = (name != null) ? 80 : 40;
            if ((documents != null) && (! documents.isEmpty())) {
                w += 40;
            }
            local.setSize(w, HEADER);
        }
    }
    /**
     * Uses parent.global, so parents must be computed before children.
     */
    void calcGlobal() {
        if (! visible) return;
        global.setBounds(local);
        if (parent != null)
            global.translate(parent.global.x, parent.global.y);
        for (int i=0; i<rows; i++)
            if (sections[i] != null)
                sections[i].calcGlobal();
    }
    <A extends Arrow> void paint(Graph<A> g, Graphics2D gc, Rectangle r) {
        // Skips drawing outside the clip rectangle. The outline is light while dragging and dark
        // when selected, otherwise black.
        if (! visible) return;
        if (! r.intersects(global)) return;
        Color color;
        if (g.selected == this)
            color = (g.dragging) ? Graph.SELECTED_LIGHT : Graph.SELECTED_DARK;
        else
            color = Color.BLACK;
        // Reference comparison: only the Color.WHITE constant means no fill, which is why the edit
        // dialog replaces any equal white with that constant.
        if (this.color != Color.WHITE) {
            gc.setColor(this.color);
            gc.fillRoundRect(global.x, global.y, global.width, global.height, 16, 16);
        }
        gc.setColor(color);
        gc.drawRoundRect(global.x, global.y, global.width, global.height, 16, 16);
        int w, gap = 0;
        // gap reserves room for the documents count so that count and label can be centred
        // together.
        if (documentsCount != null)
            gap = g.metrics.stringWidth(documentsCount);
        if (label == null) {
            // A closed state that has rows gets a "+" prefix, e.g. "Review" becomes "+Review". The
            // result is clipped to the width minus 8 minus gap, and null becomes "".
            label = ((! open) && rows > 0) ? ((name == null) ? "+" : "+" + name) : name;
            label = clipString(g.metrics, label, global.width - 8 - gap);
            if (label == null)
                label = "";
        }
        if (open) {
            int x = global.x, y = global.y + HEADER;
            // The count starts at (W-w-gap)/2 and the label at (W-w+gap)/2, so the label begins
            // where the count ends; e.g. W=120, w=50, gap=20 puts the count at 25 and the label at
            // 45.
            w = (label.length() > 0) ? g.metrics.stringWidth(label) : 0;
            if (documentsCount != null) {
                gc.setColor(Color.red);
                gc.drawString(documentsCount,
                    x + (global.width - w - gap) / 2,
                    global.y + (HEADER + g.metrics.getAscent())/2);
            }
            gc.setColor(color);
            if (label.length() > 0)
                gc.drawString(label,
                    x + (global.width - w + gap) / 2,
                    global.y + (HEADER + g.metrics.getAscent())/2);
            // Solid line under the header.
            gc.drawLine(x, y, x + global.width, y);
            Stroke stroke = gc.getStroke();
            for (int i=0; i<rows; i++) {
                if (sections[i] != null) {
                    // A dashed separator follows every row except the last and is drawn only when
                    // it falls within the clip's vertical range. The original stroke is restored
                    // afterwards.
                    if (i < rows-1) {
                        y += rowSpaces[i];
                        if (y >= r.y && y < r.y + r.height) {
                            gc.setColor(color);
                            gc.setStroke(STROKE);
                            gc.drawLine(x, y, x + global.width, y);
                            gc.setStroke(stroke);
                        }
                    }
                    sections[i].paint(g, gc, r);
                }
            }
        } else {
            // Closed: the label is centred vertically in the whole box, which here equals HEADER.
            w = (label.length() > 0) ? g.metrics.stringWidth(label) : 0;
            if (documentsCount != null) {
                gc.setColor(Color.red);
                gc.drawString(documentsCount,
                    global.x + (global.width - w - gap) / 2,
                    global.y + (HEADER + g.metrics.getAscent())/2);
            }
            if (label.length() > 0) {
                gc.setColor(color);
                gc.drawString(label,
                    global.x + (global.width - w + gap) / 2,
                    global.y + (global.height + g.metrics.getAscent())/2);
            }
        }
    }
    /**
     * Projects the line from the box centre toward (x,y) onto each edge that the point lies
     * beyond, and keeps the hit with the smallest Chebyshev distance from the centre. A point
     * inside the box yields the centre. E.g. a box at (0,0) of 100 by 40 with target (250,20)
     * gives (100,20).
     */
    void calcEndPoint(int x, int y, Point pt) {
        int cx = global.x + global.width/2;
        int cy = global.y + global.height/2;
        int dx = x - cx;
        int dy = y - cy;
        int nx = cx, ny = cy, ndist = Integer.MAX_VALUE;
        int bx = global.x;
        if (x < bx) {
            int _y = cy + dy*(cx-bx)/(cx-x);
            int dist = Math.max(Math.abs(cx-bx), Math.abs(cy-_y));
            if (dist < ndist) {
                ndist = dist;
                nx = bx;
                ny = _y;
            }
        }
        bx = global.x + global.width;
        if (x > bx) {
            int _y = cy + dy*(cx-bx)/(cx-x);
            int dist = Math.max(Math.abs(cx-bx), Math.abs(cy-_y));
            if (dist < ndist) {
                ndist = dist;
                nx = bx;
                ny = _y;
            }
        }
        int by = global.y;
        if (y < by) {
            int _x = cx + dx*(cy-by)/(cy-y);
            int dist = Math.max(Math.abs(cx-_x), Math.abs(cy-by));
            if (dist < ndist) {
                ndist = dist;
                nx = _x;
                ny = by;
            }
        }
        by = global.y + global.height;
        if (y > by) {
            int _x = cx + dx*(cy-by)/(cy-y);
            int dist = Math.max(Math.abs(cx-_x), Math.abs(cy-by));
            if (dist < ndist) {
                ndist = dist;
                nx = _x;
                ny = by;
            }
        }
        pt.setLocation(nx, ny);
    }
    <A extends Arrow> Item find(Graph<A> g, int x, int y) {
        // Returns null when hidden or outside the box. An open state gives its sections the first
        // chance, so the deepest hit wins; otherwise it returns itself.
        if (! visible) return null;
        if (! global.contains(x, y)) return null;
        if (open) {
            for (int i=0; i<rows; i++) {
                if (sections[i] != null) {
                    Item p = sections[i].find(g, x, y);
                    if (p != null)
                        return p;
                }
            }
        }
        return this;
    }
    <A extends Arrow> boolean addCompartment(Graph<A> g) {
        // Appends an empty section and opens the state; returns false once 32 rows exist.
        if (rows < 32) {
            open = true;
            sections[rows++] = new Section(this, null);
            return true;
        }
        return false;
    }
    /**
     * Lets section p add its cells to the set, then shifts later entries down and clears the last
     * slot; e.g. removing index 0 of 3 leaves the old indices 1 and 2 at 0 and 1, with rows at 2.
     */
    boolean remove(Item p, Set<PseudoState> cells) {
        for (int i=0; i<rows; i++) {
            if (sections[i] == p) {
                sections[i].remove(cells);
                System.arraycopy(sections, i+1, sections, i, rows-i-1);
                sections[--rows] = null;
                return true;
            }
        }
        return false;
    }
    /**
     * Adds this state and, recursively, its sections' contents to cells; a null set does nothing.
     */
    void remove(Set<PseudoState> cells) {
        if (cells != null) {
            cells.add(this);
            for (int i=0; i<rows; i++)
                if (sections[i] != null)
                    sections[i].remove(cells);
        }
    }
    <A extends Arrow> boolean deleteCells(Graph<A> g) {
        boolean ret = false;
        // Drops null or empty sections. i is not advanced after a removal, so the entry shifted
        // into slot i is checked next. Returns true if any section was removed.
        for (int i=0; i<rows; ) {
            if ((sections[i] != null) && (! sections[i].isEmpty())) {
                i++;
                continue;
            }
            System.arraycopy(sections, i+1, sections, i, rows-i-1);
            sections[--rows] = null;
            ret = true;
        }
        return ret;
    }
    <A extends Arrow> boolean edit(Graph<A> g) {
        // The dialog is modal, so its constructor returns only after it closes, and changed then
        // holds the outcome.
        DialogEdit<A> dlg = new DialogEdit<>(g);
        return dlg.changed;
    }
    /**
     * Colour is written as hex RGB without alpha, e.g. red gives "#ff0000". Each section records
     * its row index, and the description is the element text.
     */
    Element save() throws Exception {
        Element ret = new Element("state");
        ret.setAttribute("id", getID());
        if (name != null)
            ret.setAttribute("name", name);
        if (color != Color.WHITE)
            ret.setAttribute("color", "#" + Integer.toString(color.getRGB() & 0xffffff, 16));
        ret.setAttribute("rows", String.valueOf(rows));
        if (meta != null)
            ret.setText(meta);
        for (int i=0; i<rows; i++) {
            if (sections[i] != null) {
                Element section = sections[i].save();
                section.setAttribute("row", String.valueOf(i));
                ret.addContent(section);
            }
        }
        return ret;
    }
    String getToolTipText() {
        // Prefers the HTML description and falls back to the name.
        return (tip != null) ? tip : name;
    }
    private class DialogEdit<A extends Arrow> extends JDialog implements ActionListener {
        boolean changed;
        final private Graph<A> g;
        final private JButton bOk, bCancel, bColor;
        final private JTextField tfName, tfAlias;
        final private JTextArea taMeta;
        DialogEdit(Graph<A> g) {
            // Modal dialog owned by the graph's top-level window, which is cast to Frame.
            super((Frame) g.getTopLevelAncestor(), I18n.AToms.tr("Édition de flèche"), true);
            this.g = g;

            getContentPane().setLayout(new BorderLayout());
            JPanel pnTmp = new JPanel(new TableLayout(2));
            getContentPane().add(pnTmp, BorderLayout.CENTER);
            pnTmp.add(new JLabel(I18n.AToms.tr("Nom :"), SwingConstants.RIGHT));
            pnTmp.add(tfName = new JTextField(name, 32));
            pnTmp.add(new JLabel(I18n.AToms.tr("Alias :"), SwingConstants.RIGHT));
            // The alias field is prefilled with the current id.
            pnTmp.add(tfAlias = new JTextField(getID(), 32));
            tfAlias.setToolTipText(I18n.AToms.tr("Nom unique parmi tous les objets du graphe"));
            pnTmp.add(new JLabel(I18n.AToms.tr("Couleur :"), SwingConstants.RIGHT));
            pnTmp.add(bColor = new JButton(I18n.AToms.tr("Couleur de fond")));
                set(color);
                bColor.addActionListener(this);
            pnTmp.add(new JLabel(I18n.AToms.tr("Description :"), SwingConstants.RIGHT));
            pnTmp.add(new JScrollPane(taMeta = new JTextArea(meta, 8, 32)));
            JPanel pnBtns = new JPanel(new FlowLayout());
            getContentPane().add(pnBtns, BorderLayout.SOUTH);
                pnBtns.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
                bOk.addActionListener(this);
                pnBtns.add( bCancel = new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
                bCancel.addActionListener(this);

            Utils.pack(this);
            setVisible(true);
        }
        /**
         * A null colour, as returned when the chooser is cancelled, is ignored. Text turns white
         * when R+G+B is below 384, e.g. (200,50,50) sums to 300 and gets white text.
         */
        void set(Color p) {
            if (p != null) {
                int c = p.getRed() + p.getGreen() + p.getBlue();
                bColor.setBackground(p);
                bColor.setForeground((c < 384) ? Color.WHITE : Color.BLACK);
            }
        }
        public void actionPerformed(ActionEvent evt) {
            Object src = evt.getSource();
            if (src == bOk) {
                // A blank alias is replaced by a generated base-36 unique id.
                String s = tfAlias.getText().trim();
                if (s.length() == 0) {
                    s = Long.toString(Item.getUniqueID(), 36);
                    tfAlias.setText(s);
                }
                String old = getID();
                // The id is set to "<tmp>" first so that g.find does not match this state when its
                // alias is unchanged. On a clash the old id is restored and the dialog stays open.
                setID("<tmp>");
                if (g.find(s) != null) {
                    setID(old);
                    JOptionPane.showMessageDialog(this, I18n.AToms.tr("Alias déjà défini"),
                        I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                setID(s);
                name = tfName.getText().trim();
                if (name.length() <= 0)
                    name = null;
                meta = taMeta.getText().trim();
                if (meta.length() <= 0)
                    meta = null;
                tip = StringHelper.toHtml(meta);
                color = bColor.getBackground();
                // Equal whites are normalised to the constant so the reference checks in paint and
                // save treat them as the default.
                if (color.equals(Color.WHITE))
                    color = Color.WHITE;
                changed = true;
                dispose();
                return;
            }
            else if (src == bCancel) {
                dispose();
                return;
            }
            else if (src == bColor) {
                set(JColorChooser.showDialog(getParent(), I18n.AToms.tr("Couleur de fond"), bColor.getBackground()));
                return;
            }
        }
    }
    boolean isAncestorOrSelf(Item p) {
        // Also true when p lies inside any of this state's sections.
        if (super.isAncestorOrSelf(p))
            return true;
        for (int i=0; i<rows; i++) {
            if (sections[i] != null) {
                if (sections[i].isAncestorOrSelf(p))
                    return true;
            }
        }
        return false;
    }

    boolean hasDocuments() {
        return (documents != null) && (! documents.isEmpty());
    }

    Set<be.belvino.util.Item> getDocuments() {
        return documents;
    }

    public void setDocuments(Set<be.belvino.util.Item> documents) {
        // Does nothing when the set is unchanged. The count text is, e.g., "(3) " for three
        // documents. Resetting label makes paint re-clip it with the new gap.
        if (Helper.equals(this.documents, documents))
            return;
        this.documents = documents;
        if (documents == null)
            documentsCount = null;
        else
            documentsCount = "(" + documents.size() + ") ";
        label = null;
    }

    private Set<be.belvino.util.Item> documents;
    private String documentsCount;

}
