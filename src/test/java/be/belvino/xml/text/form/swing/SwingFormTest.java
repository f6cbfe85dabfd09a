/*
 * Builds forms from the FORM definition with a SwingEditor, fills them from an XML document, and
 * edits or checks the Swing components. It then reads the document back with getDocument, which
 * must hold the new values and a valid flag. The load helper keeps the needed order: definition
 * first, then data, then the components are collected by name. The later tests drive MultiplexInom
 * and MultiplexIfpm grids directly, through setContent followed by getContent on one container
 * element. One test checks JEditTextAreaContent.saveXML on markup that does not parse.
 */
package be.belvino.xml.text.form.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.editor.AbstractModule;
import be.belvino.ui.player.JEditTextAreaContent;
import be.belvino.util.Code;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A swingForm definition played by a SwingEditor, as FormPlayer does: load, setDocument,
 * getDocument.
 */
public class SwingFormTest {
    /**
     * Component names are the element names of the data: a required text field title, a check box
     * done, a combo color with codes r and b, and an AutoTable lines whose rows are line elements
     * with one text column, cell.
     */
    private static final String FORM = "<swingForm tag='doc'><p>"
        + "<component class='javax.swing.JTextField'><string property='Name'>title</string><verifier required='true'/></component>"
        + "<component class='javax.swing.JCheckBox'><string property='Name'>done</string></component>"
        + "<component class='javax.swing.JComboBox'><string property='Name'>color</string>"
        + "<model><code id='r'>Rouge</code><code id='b'>Bleu</code></model></component></p><p>"
        + "<component class='be.belvino.xml.text.form.swing.AutoTable'><string property='Name'>lines</string>"
        + "<string property='RowName'>line</string><model>"
        + "<component class='javax.swing.JTextField' label='Cellule'><string property='Name'>cell</string></component>"
        + "</model></component></p></swingForm>";

    /**
     * Gives each component a value: the check box reads the boolean attribute, and the combo gets
     * the code id as text and its label as the text attribute.
     */
    private static final String DATA = "<doc><title>Hello</title><done boolean='true'/><color text='Bleu'>b</color>"
        + "<lines><line><cell>x</cell></line></lines></doc>";

    @BeforeClass
    public static void fonts() {
        // Runs once before any test builds a component.
        AbstractModule.init("SansSerif", 12);
    }

    private static Document parse(String s) throws Exception {
        return new SAXBuilder().build(new StringReader(s));
    }

    /**
     * The definition must be loaded before setDocument, and the items are found only after both.
     * Components are keyed by name, so a second component with the same name would replace the
     * first.
     */
    private static Map<String, JComponent> load(SwingEditor editor, String data) throws Exception {
        editor.load(parse(FORM).getRootElement());
        editor.setDocument(parse(data));
        List<Form.Item> items = new ArrayList<Form.Item>();
        editor.findFormItems(items, true);
        Map<String, JComponent> components = new HashMap<String, JComponent>();
        for (Form.Item item : items)
            components.put(item.getComponent().getName(), item.getComponent());
        return components;
    }

    @Test
    public void valuesGoBothWays() throws Exception {
        SwingEditor editor = new SwingEditor(null, false);
        Map<String, JComponent> c = load(editor, DATA);
        // Only title, done, color and lines are collected; the cell field in the table's model is
        // not a separate item.
        assertEquals(4, c.size());
        assertTrue(c.get("lines") instanceof AutoTable);
        assertEquals("Hello", ((JTextField) c.get("title")).getText());
        assertTrue(((JCheckBox) c.get("done")).isSelected());
        // The selected item is the Code whose id matches the element text b.
        assertEquals("b", ((Code) ((JComboBox) c.get("color")).getSelectedItem()).id);

        ((JTextField) c.get("title")).setText("World");
        ((JCheckBox) c.get("done")).setSelected(false);
        ((JComboBox) c.get("color")).setSelectedIndex(0);
        ((AutoTable) c.get("lines")).getTable().setValueAt("y", 0, 0);
        // The document is read back from the components; valid is "true" because the required
        // title is not empty.
        Element root = editor.getDocument().getRootElement();
        assertEquals("true", root.getAttributeValue("valid"));
        assertEquals("World", root.getChildText("title"));
        assertEquals("false", root.getChild("done").getAttributeValue("boolean"));
        // Index 0 is the first code of the model, so the id r is saved as text and its label Rouge
        // as the text attribute.
        assertEquals("r", root.getChildText("color"));
        assertEquals("Rouge", root.getChild("color").getAttributeValue("text"));
        // The table cell at row 0, column 0 is saved in lines/line/cell.
        assertEquals("y", root.getChild("lines").getChild("line").getChildText("cell"));
    }

    @Test
    public void sortedTableSavesItsRowsInOrder() throws Exception {
        SwingEditor editor = new SwingEditor(null, false);
        // Inserts a @sort property ahead of RowName; the data lists rows b then a, and the saved
        // rows must start with a.
        editor.load(parse(FORM.replace("<string property='RowName'>", "<string property='@sort'>0A</string><string property='RowName'>")).getRootElement());
        editor.setDocument(parse("<doc><lines><line><cell>b</cell></line><line><cell>a</cell></line></lines></doc>"));
        Element lines = editor.getDocument().getRootElement().getChild("lines");
        assertEquals("a", ((Element) lines.getChildren("line").get(0)).getChildText("cell"));
    }

    @Test
    public void requiredFieldLeftEmptyMakesTheDocumentInvalid() throws Exception {
        SwingEditor editor = new SwingEditor(null, false);
        Map<String, JComponent> c = load(editor, "<doc/>");
        // The required verifier rejects the empty title.
        assertFalse(c.get("title").getInputVerifier().verify(c.get("title")));
        Element root = editor.getDocument().getRootElement();
        assertEquals("false", root.getAttributeValue("valid"));
        // The title is still written, as an empty element, so getChildText gives "" and not null.
        assertEquals("", root.getChildText("title"));
    }

    /** The cell of a one-row, one-day MultiplexInom grid, loaded with these attributes and saved again. */
    private static Element inomCellSaved(String attributes) throws Exception {
        // Sets up one row and one day column; the start, end and duration paths all point at the
        // day list, and modelEtat holds one status item. Loading and saving the same container
        // shows what getContent writes for the cell.
        MultiplexInom grid = new MultiplexInom();
        grid.modelEtat = new Object[] { new be.belvino.util.Item(1, "Aanwezig") };
        grid.setXpathRow("/doc/rows/r");
        grid.setXpathCol("/doc/days/d");
        grid.setXheureDebut("/doc/days/d");
        grid.setXheureFin("/doc/days/d");
        grid.setXduree("/doc/days/d");
        Element container = parse("<doc><rows><r id='7'>Jan</r></rows><days><d id='01/02/2024'>Do</d></days>"
            + "<grid><row id='7'><col id='01/02/2024'" + attributes + "/></row></grid></doc>").getRootElement().getChild("grid");
        grid.setContent(container, null, true);
        grid.getContent(container, null, true);
        return container.getChild("row").getChild("col");
    }

    @Test
    public void multiplexInomSavesACellWithoutStatus() throws Exception {
        Element cell = inomCellSaved("");
        assertEquals("01/02/2024", cell.getAttributeValue("id"));
        // With no status in the cell, no staat attribute is written.
        assertEquals(null, cell.getAttributeValue("staat"));
    }

    @Test
    public void markupThatDoesNotParseKeepsTheStoredContent() throws Exception {
        JEditTextAreaContent area = new JEditTextAreaContent();
        area.setTokenMarker(new XMLTokenMarker());
        Element target = parse("<code><b>kept</b></code>").getRootElement();
        // The unclosed b element makes the text fail to parse as XML.
        area.setText("<b>open");
        try {
            area.saveXML(target);
            fail("no parse error");
        } catch (RuntimeException e) {
            // After the failure the target still holds its old b child, so saveXML does not clear
            // the element before the text has parsed.
            assertEquals("kept", target.getChildText("b"));
        }
    }

    @Test
    public void multiplexInomSavesTheHoursInMilliseconds() throws Exception {
        // 08:30 gives 8 × 3,600,000 + 30 × 60,000 = 30,600,000 ms. A bare 9 counts as whole hours:
        // 9 × 3,600,000 = 32,400,000.
        Element cell = inomCellSaved(" begin_uur='08:30' eind_uur='9'");
        assertEquals("30600000", cell.getAttributeValue("begin_uur_ms"));
        assertEquals("32400000", cell.getAttributeValue("eind_uur_ms"));
    }

    @Test
    public void multiplexIfpmSavesTheHoursInMilliseconds() throws Exception {
        MultiplexIfpm grid = new MultiplexIfpm();
        // Reaches the grid's declared field cell through reflection to add the Code p, so the cell
        // text p matches an item of the combo.
        java.lang.reflect.Field combo = MultiplexIfpm.class.getDeclaredField("cell");
        combo.setAccessible(true);
        ((JComboBox) combo.get(grid)).addItem(new Code("p", "Présent"));
        grid.setXpathRow("/doc/rows/r");
        grid.setXpathCol("/doc/days/d");
        grid.setXheureDebut("/doc/days/d");
        grid.setXheureFin("/doc/days/d");
        Element container = parse("<doc><rows><r id='7'>Jan</r></rows><days><d id='1'>Do</d></days>"
            + "<grid><row id='7'><col id='1' heure_debut='08:30' heure_fin='9'>p</col></row></grid></doc>").getRootElement().getChild("grid");
        grid.setContent(container, null, true);
        grid.getContent(container, null, true);
        Element cell = container.getChild("row").getChild("col");
        // The same arithmetic as for MultiplexInom, written under heure_debut_ms and heure_fin_ms.
        assertEquals("30600000", cell.getAttributeValue("heure_debut_ms"));
        assertEquals("32400000", cell.getAttributeValue("heure_fin_ms"));
    }
}
