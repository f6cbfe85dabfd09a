/*
 * Turns a form into a printable HTML page. The constructor compiles the XSLT stylesheet that
 * SwingForm derives from one document, applies it to a second document, and wraps the result in an
 * HTML shell whose body calls window.print() on load. Before namespaces are stripped, the tree is
 * walked so that each reporting placeholder div is filled with a table built by running its
 * report. print() then makes sure a print.css sits in the temp directory, writes the page there as
 * print<idd>.html and hands it to ToolkitHelper.showDocument. All instances share one
 * TransformerFactory, which is created once.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.atoms.Version;
import be.belvino.editor.AbstractWindow;
import be.belvino.form.SwingForm;
import be.belvino.stats.module.AbstractReporting;
import be.belvino.stats.module.ModuleReporting;
import be.belvino.stats.module.ReportingParams;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.TempFile;
import be.belvino.xml.xsl.AtomsURIResolver;

import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JTable;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public final class Printer
{
        /**
         * Charset used both in the meta Content-Type tag and by the writer in print(), so the
         * declared encoding and the actual encoding match.
         */
        private static final String ENCODING = "ISO-8859-1";
        /**
         * Created lazily by the first constructor call. Its URI resolver keeps the clientXML of
         * that first instance's params, and every later instance uses it too.
         */
        private static TransformerFactory factory;
        final Params params;
        /**
         * Gives the output file its name, print<idd>.html. Masked to its low 24 bits, it also
         * feeds the ATOMS-CURRENT report parameter.
         */
        private final int idd;
        /**
         * Built once in the constructor and only ever handed out as a clone.
         */
        private final Document document;
        private final File dir;
        /**
         * Stylesheet in the temp directory shared by all pages. Its modification time doubles as a
         * marker of the Version.MILLISECOND it was copied for.
         */
        private final File css;

        /**
         * Creates a new instance. This constructor will transform
         * the underlying document and will generate the correct html.
         *
         * @throws TransformerException if an error occours during the transformation.
         */
        public Printer(Params params, Document toPrint, Document proof, int idd) throws TransformerException
        {
                this.params = params;
                this.idd = idd;

                dir = TempFile.getTempDir();
                css = new File(dir,"print.css");

                // The first Printer creates the shared factory. Later ones reuse it together with
                // the resolver built from the first params.
                if (factory == null)
                {
                        factory = TransformerFactory.newInstance();
                        factory.setURIResolver(new AtomsURIResolver(params.clientXML, 100, 10000L));
                }

                final Document styleSheet = new SwingForm(toPrint).getStyleSheet(true);
                // Declares SwingForm.NAMESPACE on the stylesheet root so that its prefix is bound
                // when the templates are compiled.
                styleSheet.getRootElement().addNamespaceDeclaration(SwingForm.NAMESPACE);

                final Templates templates = factory.newTemplates(new JDOMSource(styleSheet));
                final JDOMResult result = new JDOMResult();
                final Transformer transformer = templates.newTransformer();
                // The stylesheet receives the current AToms locale as a string in the LANG
                // parameter.
                transformer.setParameter("LANG", StringHelper.localeToString(I18n.AToms.getLocale()));
                transformer.transform(new JDOMSource(proof), result);

                // The base href makes relative links resolve against params.host. The link points
                // at the css file by its file URI, so the page and the sheet must stay in the same
                // temp directory.
                document = new Document(new Element("html")
                        .addContent(new Element("head")
                                .addContent(new Element("meta").setAttribute("http-equiv", "Content-Type")
                                        .setAttribute("content", "text/html; charset="+ENCODING))
                                .addContent(new Element("base").setAttribute("href", params.host.toString()))
                                .addContent(new Element("link").setAttribute("rel", "stylesheet")
                                        .setAttribute("type", "text/css").setAttribute("href", css.toURI().toString())))
                        .addContent(new Element("body").setAttribute("onLoad","window.print()").addContent(result.getResult())));

                // prepare must run before removeNameSpaces because it reads the reporting and
                // request attributes in SwingForm.NAMESPACE.
                prepare(document.getRootElement());
                JDomHelper.removeNameSpaces(document.getRootElement());
        }

        public Document getDocument()
        {
                // A clone is returned so that edits made by a caller cannot change the page that
                // print() writes.
                return (Document)document.clone();
        }

        /**
         * Copies a classpath resource over css and stamps it with Version.MILLISECOND. It returns
         * false when the resource is absent or copying throws; in that case the stamp is not set,
         * so the next print() tries again.
         */
        private boolean copy(final String path)
        {
                try
                {
                        final InputStream in = getClass().getClassLoader().getResourceAsStream(path);
                        if (in == null)
                                return false;
                        try
                        {
                                FileHelper.copy(in, css);
                        }
                        finally
                        {
                                in.close();
                        }
                        // The stamp marks the file as current, so later print() calls skip the
                        // copy.
                        css.setLastModified(Version.MILLISECOND);
                        return true;
                }
                catch(final Exception ex)
                {
                        ex.printStackTrace();
                }
                return false;
        }

        /**
         * Prints the document.
         */
        public void print() throws IOException
        {
                /* if the css file was not created yet, we create it then. this approach
                * guarantees that the file is always up to date (except when someone
                * changes the JAR file on runtime...).
                */
                if ( css.lastModified() != Version.MILLISECOND )
                {
                        // Resources sit in this package's directory, e.g.
                        // be/belvino/xml/text/form/swing/specific-print.css; the specific sheet
                        // wins and print.css is the fallback.
                        final String jar = getClass().getPackage().getName().replace('.', '/');
                        if (!copy(jar+"/specific-print.css"))
                                copy(jar+"/print.css");
                }

                // There is one file per idd, so printing the same idd again overwrites the earlier
                // page.
                final File file = new File(dir, "print" + idd + ".html");

                final Format format = Format.getPrettyFormat();
                // The XML declaration is left out; the meta tag announces the charset instead.
                format.setOmitDeclaration(true);
                format.setEncoding(ENCODING);

                final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try
                {
                        new XMLOutputter(format).output(document, out);
                }
                finally
                {
                        out.close();
                }

                // The page is opened only after the stream is closed, so it is complete when it is
                // shown. The file is deleted when the JVM exits, not now.
                ToolkitHelper.showDocument(file.toURI().toURL());
                file.deleteOnExit();
        }

        /**
         * Depth-first walk. An a element ends the walk of its subtree because prepareA returns
         * false, and every div ends it too, so nothing inside a div is visited. Only a div with
         * class reportingComponent is changed.
         */
        private void prepare(final Element root)
        {
                if (root.getName().equals("a") && !prepareA(root))
                        return;

                if (root.getName().equals("div"))
                {
                        if ("reportingComponent".equals(root.getAttributeValue("class")))
                        {
                                final String reporting = root.getAttributeValue("reporting", SwingForm.NAMESPACE);
                                final String request = root.getAttributeValue("request", SwingForm.NAMESPACE);

                                // Both namespaced attributes are removed even when one is missing,
                                // so they never reach the output. The report runs only when both
                                // were present.
                                root.removeAttribute("reporting", SwingForm.NAMESPACE);
                                root.removeAttribute("request", SwingForm.NAMESPACE);

                                if (reporting != null && request != null)
                                        prepareReporting(root, reporting, request);
                        }
                        return;
                }

                for( final Element element : (List<Element>)root.getChildren() )
                        prepare(element);
        }

        /**
         * Runs the report found by the reporting alias with the given request and appends its
         * JTable to div as an HTML table: a thead row of column names and one tbody row per table
         * row. Any exception is printed, and the div keeps whatever had been added by then.
         */
        private void prepareReporting(final Element div, final String reporting, final String request)
        {
                try
                {
                        final ModuleReporting module = (ModuleReporting)params.getMainFrame().getModule("REPORTING",null,true);
                        module.initialize();
                        // Minimal ReportingParams: setEnabled and reload do nothing and preview is
                        // off. Params, windows and module come from this printer.
                        final AbstractReporting ownReporting = module.getOwnReporting(new ReportingParams(){
                                public Params getParams()
                                {
                                        return Printer.this.params;
                                }

                                public void setEnabled(String ref, boolean flag)
                                {
                                }

                                public AbstractWindow getMainWindow()
                                {
                                        return Printer.this.params.getMainFrame();
                                }

                                public void reload(boolean haveToRebuild)
                                {
                                }

                                public Window getWindow()
                                {
                                        return Printer.this.params.getMainFrame().owner;
                                }

                                public Document createDocument(String rootName)
                                {
                                        return new Document(new Element(rootName));
                                }

                                public boolean hasPreview()
                                {
                                        return false;
                                }

                                public ModuleReporting getModule()
                                {
                                        return module;
                                }
                        }, params.clientXML.getDocumentForAlias(reporting), request);

                        if (ownReporting != null)
                        {
                                // Only the low 24 bits of idd are passed; for example, 0x01000005
                                // becomes "5".
                                ownReporting.addDefParam("ATOMS-CURRENT", String.valueOf(idd&0xFFFFFF));
                                // The call waits for the report, so the table is filled before it
                                // is read below.
                                ownReporting.executeAndWait();

                                final JTable importantTable = ownReporting.getTable();
                                // A table with no columns adds nothing. With columns but zero
                                // rows, only the header row is written.
                                if (importantTable != null && importantTable.getColumnCount()>  0)
                                {
                                        final int rowCount = importantTable.getRowCount();
                                        final int columnCount = importantTable.getColumnCount();

                                        final Element table = new Element("table");
                                        div.addContent(table);

                                        final Element tr = new Element("tr");
                                        for( int i = 0 ; i < columnCount ; i++)
                                                tr.addContent(new Element("th").setText(importantTable.getColumnName(i)));
                                        table.addContent(new Element("thead").addContent(tr));

                                        final Element tbody = new Element("tbody");
                                        table.addContent(tbody);
                                        for( int i = 0 ; i < rowCount ; i++)
                                        {
                                                final Element tr2 = new Element("tr");
                                                tbody.addContent(tr2);
                                                for( int x = 0 ; x < columnCount ; x++)
                                                        tr2.addContent(new Element("td").setText(StringHelper.getStringTrimOrEmpty(importantTable.getValueAt(i, x) == null ? "" : String.valueOf(importantTable.getValueAt(i, x)))));
                                        }
                                }
                        }
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                }
        }

        /**
         * Always returns false, so prepare skips each a element together with everything inside
         * it.
         */
        private boolean prepareA(final Element a)
        {
                return false;
        }
}
