/*
 * Editor-side workflow graph that builds WorkflowArrow objects for the generic Graph, lists the
 * documents sitting in a state, and keeps the actor classes named by "loader" elements. load takes
 * "loader" elements itself: it resolves the named class and files it in the computer or human map,
 * depending on which actor base type it extends. Every other element goes to the superclass
 * loader. save writes those classes back as one "loader" element each. collectVariables walks
 * every arrow's actor to gather the variable names the workflow uses into one sorted set.
 */
package be.belvino.workflow.editor;

import be.belvino.atoms.I18n;
import be.belvino.util.Item;
import be.belvino.workflow.actor.Actor;
import be.belvino.workflow.actor.ActorComputer;
import be.belvino.workflow.actor.ActorHuman;
import be.belvino.workflow.actor.computer.ProgrammaticVariable;
import be.belvino.workflow.actor.computer.SetVariable;
import be.belvino.workflow.actor.human.Question;
import be.belvino.workflow.uml.Graph;
import be.belvino.workflow.uml.PseudoState;
import be.belvino.workflow.uml.State;
import be.belvino.xml.edit.module.DefaultViewXML;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

/** Special UMLGraph for Workflow plugin
 */
public final class WorkflowGraph extends Graph<WorkflowArrow> {

    /**
     * Kept so showDocuments can reach the editor's params.
     */
    public final Editor editor;
    /** List of all ActorComputer classes declared in this workflow */
    final Map<String, Class<? extends ActorComputer>> computerActorClasses;
    /** List of all ActorHuman classes declared in this workflow */
    final Map<String, Class<? extends ActorHuman>> humanActorClasses;

    WorkflowGraph(Editor editor) {
        super(WorkflowArrow.class);

        this.editor = editor;
        // Both maps are keyed by class name, so a repeated loader overwrites its entry instead of
        // adding a second one. Insertion order is kept, so save writes the classes in the order
        // they were loaded.
        computerActorClasses = new LinkedHashMap<String, Class<? extends ActorComputer>>();
        humanActorClasses = new LinkedHashMap<String, Class<? extends ActorHuman>>();
    }

    @Override
    protected void showDocuments(State state, Set<Item> docs) {
        String msg;
        String name = state.getName();
        // A state without a name is shown by its ID in the message.
        if (name == null) name = state.getID();

        // The singular or plural pattern is chosen from docs.size(), so one document gives the
        // singular form. The doubled apostrophe is MessageFormat escaping for a literal quote; {0}
        // takes the count and {1} the state name.
        msg = I18n.AToms.trn("{0} document dans l''\u00e9tat \u00ab{1}\u00bb", "{0} documents dans l''\u00e9tat \u00ab{1}\u00bb",
                docs.size(), new Object[]{Integer.valueOf(docs.size()), name});

        DefaultViewXML.showDocumentList(this, editor.params, docs, msg);
    }

    @Override
    public WorkflowArrow createArrow(String id, PseudoState start, PseudoState end, String name,
             String type, Element metas) throws Exception {

        return new WorkflowArrow(id, this, start, end, name, type, metas);
    }

    /** Loads everything, but specific loader tag  */
    @Override
    public void load(Element xml) throws IOException {
        if (xml.getName().equals("loader")) {

            String clazz = xml.getAttributeValue("class");

            try {
                // A class that cannot be found throws a checked exception, which the second catch
                // wraps in an IOException.
                Class c = Class.forName(clazz);                

                if (ActorComputer.class.isAssignableFrom(c)) {
                    computerActorClasses.put(clazz, c.asSubclass(ActorComputer.class));
                } else
                if (ActorHuman.class.isAssignableFrom(c)) {
                    humanActorClasses.put(clazz, c.asSubclass(ActorHuman.class));
                } else throw new IllegalArgumentException("Wrong class " + clazz);
                    
            } catch (RuntimeException ex) {
                // Runtime failures pass through unwrapped, including the IllegalArgumentException
                // for a class that extends neither actor type.
                throw ex;

            } catch (Exception ex) {
                // initCause keeps the original exception as the cause; the cast is needed because
                // initCause is declared to return Throwable.
                throw (IOException) new IOException(ex.toString()).initCause(ex);
            }
            

        } else super.load(xml);
    }


    /** Saves all class loader*/
    @Override
    protected void save(Element xml) throws Exception {

        // Computer classes are written before human ones. On reload each class is sorted by its
        // type again, so the order between the two groups has no effect.
        for (Class c : computerActorClasses.values()) {
            Element elm = new Element("loader");
            elm.setAttribute("class", c.getName());
            xml.addContent(elm);
        }

        for (Class c : humanActorClasses.values()) {
            Element elm = new Element("loader");
            elm.setAttribute("class", c.getName());
            xml.addContent(elm);
        }
    }


    public Set<String> collectVariables() {
        // The TreeSet keeps names sorted and merges duplicates coming from several arrows.
        Set<String> variables = new TreeSet<String>();

        for (WorkflowArrow a : arrows) {
            Actor actor = a.getActor();
            if (actor instanceof Question) {
                String var = ((Question) actor).getVariable();
                // Question actors with a null or empty variable name add nothing.
                if (var != null && var.length() > 0) variables.add(var);
            } else
            if (actor instanceof SetVariable) {
                ((SetVariable) actor).collectVariables(variables);
            } else
            if (actor instanceof ProgrammaticVariable) {
                ((ProgrammaticVariable) actor).collectVariables(variables);
            }
        }

        return variables;
    }

}
