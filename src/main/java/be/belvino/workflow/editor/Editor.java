/*
 * Window that edits a workflow diagram held by params.clientWF, asking for a write lock at
 * construction and releasing it when the window closes. The loaded document is cleaned and kept as
 * a baseline while the graph works on a clone. Saving replaces the baseline, and closing compares
 * a cleaned save of the graph against it to decide whether to prompt. Without the lock the editor
 * still opens, but saving is disabled and closing skips the prompt.
 */
package be.belvino.workflow.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.workflow.uml.State;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Document;

public final class Editor extends JFrame implements ActionListener, WindowListener
    {
    public final Params params;

    private final WorkflowGraph graph;
    private final JButton       bSave;
    private final JButton       bLoadDocs;
    /**
     * Whether this editor holds the write lock; it decides whether saving is allowed and whether
     * windowClosed must unlock.
     */
    private final boolean       locked;
    /**
     * Baseline for change detection: the cleaned document last loaded, or last saved through the
     * button or the close prompt.
     */
    private Document            workflow;

    public Editor(Params params) throws Exception
        {
        super(I18n.AToms.tr("Editeur de Workflow"));
        this.params = params;
        setIconImage(ToolkitHelper.getImage("images/32x32/sitemap.png"));
        graph = new WorkflowGraph(this);
        graph.setFont(new Font("SansSerif", Font.PLAIN, 11));

        // stays true until the window is fully set up; the lock is released otherwise
        boolean ex = true;

        // The lock is requested before loading; if it is refused, the editor still opens,
        // read-only.
        locked = params.clientWF.lockWorkflow();
        try
            {
            workflow = JDomHelper.clean(params.clientWF.loadWorkflow());
            try
                {
                // A clone is handed to the graph so the baseline in workflow is kept apart from
                // the graph's edits.
                graph.load((Document) workflow.clone());
                }
            catch (Exception e)
                {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Impossible de charger le diagramme UML :\n{0}", e), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                // The final buttons must still be assigned before the early return; ex stays true,
                // so the finally block releases the lock, and no window listener is registered.
                bSave = null;
                bLoadDocs = null;
                return;
                }

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(new JScrollPane(graph), BorderLayout.CENTER);
            JPanel p = new JPanel(new FlowLayout());
            getContentPane().add(p, BorderLayout.SOUTH);
            p.add(bSave = new JButton(I18n.AToms.tr("Sauver"), ToolkitHelper.getIcon("images/save24.gif")));
            bSave.addActionListener(this);
            bSave.setEnabled(locked);
            p.add(bLoadDocs = new JButton(I18n.AToms.tr("Charger les documents")));
            bLoadDocs.addActionListener(this);

            getContentPane().add(new JScrollPane(graph), BorderLayout.CENTER);
            Utils.pack(this, false, false);
            // Closing is handled in windowClosing, so the default action does nothing and the
            // frame goes away only through dispose().
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            setVisible(true);
            addWindowListener(this);
            ex = false;
            if (!locked)
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Le workflow est verrouill\u00e9 en \u00e9criture par un autre utilisateur.\nVous ne pourrez pas le sauver."), I18n.AToms.tr("Workflow verouill\u00e9"), JOptionPane.WARNING_MESSAGE);
            }
        finally
            {
            if (ex && locked)
                params.clientWF.unlockWorkflow();
            }
        }

    /**
     * Saves the graph when locked and returns false when not locked or when saving fails, after
     * showing the error. It leaves workflow unchanged, so windowClosing still compares against the
     * earlier baseline.
     */
    boolean save()
        {
        if (!locked)
            return false;
        try
            {
            params.clientWF.saveWorkflow(graph.save());
            return true;
            }
        catch (Exception e)
            {
            params.showErrorMessage(this, e);
            }
        return false;
        }

    public void actionPerformed(ActionEvent e)
        {
        try
            {
            if (e.getSource() == bSave)
                {
                // Also guarded here, so no save is sent without the lock.
                if (locked)
                    {
                    Document doc = JDomHelper.clean(graph.save());
                    params.clientWF.saveWorkflow(doc);
                    workflow = doc;
                    }
                }
            else if (e.getSource() == bLoadDocs)
                {
                // Groups rows by the state id in s[0]; each row becomes an Item of the number in
                // s[1] and the label in s[3]. For example, rows (A,5,..,x) and (A,7,..,y) map A to
                // a set of two items.
                Map<String, Set<Item>> m = new HashMap<String, Set<Item>>();
                for (String[] s : params.clientWF.getDocuments(null))
                    {
                    Set<Item> l = m.get(s[0]);
                    if (l == null)
                        m.put(s[0], l = new HashSet<Item>());
                    // A non-numeric s[1] throws NumberFormatException, which is shown below;
                    // states stay untouched because they are assigned only after the loop.
                    l.add(new Item(Integer.parseInt(s[1]), s[3]));
                    }
                for (State s : graph.getAllStates())
                    s.setDocuments(m.get(s.getID()));
                graph.recalc();
                graph.revalidate();
                graph.repaint();
                bLoadDocs.setText(I18n.AToms.tr("Recharger les documents"));
                }
            }
        catch (Exception ex)
            {
            params.showErrorMessage(this, ex);
            }
        }

    @Override
    public void windowClosing(WindowEvent e)
        {
        try
            {
            // Without the lock nothing can be saved, so the window closes without asking.
            if (!locked)
                {
                dispose();
                return;
                }
            Document doc = JDomHelper.clean(graph.save());
            // The graph output is cleaned like the baseline before comparing, so both are in the
            // same form.
            if (!JDomHelper.equals(doc, workflow))
                {
                int option = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Voulez-vous sauver le workflow ?"), I18n.AToms.tr("Quitter"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Cancel, or closing the prompt, keeps the window open. No closes it and discards
                // the changes.
                if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                    return;
                if (option == JOptionPane.YES_OPTION)
                    {
                    params.clientWF.saveWorkflow(doc);
                    workflow = doc;
                    }
                }
            // dispose() fires windowClosed, which releases the lock.
            dispose();
            }
        catch (Exception ex)
            {
            // A failed save leaves the window open and the lock held.
            params.showErrorMessage(this, ex);
            }
        }

    @Override
    public void windowOpened(WindowEvent e)
        {}

    @Override
    public void windowClosed(WindowEvent e)
        {
        try
            {
            if (locked)
                params.clientWF.unlockWorkflow();
            }
        catch (Exception ex)
            {
            params.showErrorMessage(this, ex);
            }
        }

    @Override
    public void windowIconified(WindowEvent e)
        {}

    @Override
    public void windowDeiconified(WindowEvent e)
        {}

    @Override
    public void windowActivated(WindowEvent e)
        {}

    @Override
    public void windowDeactivated(WindowEvent e)
        {}
    }
