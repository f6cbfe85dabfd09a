/*
 * Fills PDF form templates with variable values and concatenates PDFs, writing each result to a
 * new temporary file. replace reads a template, sets each AcroForm field to the value the
 * VariableSet gives for the field's full name, flattens the form and saves it into a shared temp
 * directory. getTempDir creates that directory on first use and registers a shutdown hook that
 * deletes it. merge copies every page of a list of PDF files, in list order, into one document.
 * replaceAndOpen fetches the template through the client, fills it and passes the result to
 * ToolkitHelper.showDocument.
 */
package be.belvino.util.io;

import be.belvino.atoms.Params;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;
import be.belvino.remote.Client;
import be.belvino.util.ToolkitHelper;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;

public class PDFTemplate extends Thread {
		/**
		 * Null until getTempDir first runs; afterwards shared by every call.
		 */
		private static File root;

		/**
		 * Synchronized so that concurrent first calls create a single directory and register a
		 * single hook.
		 */
		private static synchronized File getTempDir() throws IOException {
				if (root == null) {
						root = TempFile.createTempDirectory("print", ".tmp");
						Runtime.getRuntime().addShutdownHook(new Thread() {
								@Override
								public void run() {
										try {
												// Errors during deletion at shutdown are ignored.
												FileHelper.delete(root);
										} catch (final Exception e) {
										}
								}
						});
				}
				return root;
		}

		public static void replaceAndOpen(final Params params, final String path, final VariableSet replacer) throws Exception {
				ToolkitHelper.showDocument(replace(params, path, replacer).toURI().toURL());
		}

		public static File replace(final Params params, final String path, final VariableSet replacer) throws Exception {
				// The template is fetched to a local file and read through that file's URL.
				final URL url = Client.proxy.get(params.clientXML, path).toURI().toURL();
				return replace(url, replacer);
		}

		public static File replace(final URL url, final VariableSet replacer) throws FileNotFoundException, DocumentException, IOException {
				final File file = File.createTempFile("template", ".pdf", getTempDir());
				final PdfReader reader = new PdfReader(url);
				try {
						final OutputStream out = new FileOutputStream(file);
						try {
						final PdfStamper stamper = new PdfStamper(reader, out);
						try {
								final AcroFields form = stamper.getAcroFields();

								// The keys are full field names, which are also the names looked
								// up in the replacer.
								for (final String fullname : (Set<String>) form.getFields().keySet()) {
										String name = null;
										try {
												// A missing variable puts the exception text into
												// the field and prints the stack trace. A null value
												// leaves the field unchanged.
												name = Expression.toString(replacer.get(fullname));
										} catch (final NoSuchFieldException e) {
												name = e.toString();
												e.printStackTrace();
										}
										if (name != null)
												form.setField(fullname, name);
								}
								// Flattening turns the fields into plain page content, so the
								// output is no longer an editable form.
								stamper.setFormFlattening(true);
						} finally {
								// Closing the stamper writes the PDF to out. The stream is closed
								// after that, and the reader last.
								stamper.close();
						}
						} finally {
								out.close();
						}
				} finally {
						reader.close();
				}
				return file;
		}

		public static File merge(final List listFiles, final boolean deleteAfterMerge) throws IOException, DocumentException {
				final File file = File.createTempFile("merge", ".pdf", root);
				final OutputStream fos = new FileOutputStream(file);
				try {
						final Document document = new Document();
						final PdfWriter writer = PdfWriter.getInstance(document, fos);
						try {
								// Each element must be a File, or the cast throws
								// ClassCastException.
								for (final Object element : listFiles) {
										final File fileSource = (File) element;
										final InputStream in = new BufferedInputStream(new FileInputStream(fileSource));
										try {
												final PdfReader reader = new PdfReader(in);
												try {
														for (int i = 1; i <= reader.getNumberOfPages(); i++) {
																// The size and rotation of each source page are set
																// before newPage so the new page takes them. The
																// document is opened lazily so that its first page
																// already uses them.
																document.setPageSize(reader.getPageSizeWithRotation(i));
																if (!document.isOpen())
																		document.open();
																document.newPage();
																final PdfImportedPage page = writer.getImportedPage(reader, i);
																// The imported page is drawn at the origin, filling
																// the page of the same size.
																writer.getDirectContent().addTemplate(page, 0.0F, 0.0F);
														}
												} finally {
														reader.close();
												}
										} finally {
												in.close();
										}
										// The source is deleted only after its reader and stream
										// are closed.
										if (deleteAfterMerge)
												fileSource.delete();
								}
						} finally {
								try {
										// Any exception from closing the writer is swallowed so
										// that fos is still closed.
										writer.close();
								} catch (final Exception e) {
								}
						}
				} finally {
						fos.close();
				}
				return file;
		}
}
