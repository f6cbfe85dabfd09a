/*
 * Shows an interactive map in an embedded browser panel and keeps a latitude, longitude and zoom
 * for it. When the panel is added to a window, addNotify starts a private HTTP server on the first
 * free port from 8000 to 8999, and change() points the browser at its Maps.html; removeNotify
 * shuts the server down. The server serves classpath files under be/belvino/ui/player/geo and
 * fills the current position and editable flag into Maps.html. The page reports moves by
 * navigating to a "/goto;lat;lng;zoom" URL, which mayGoTo intercepts and stores. The Geocoding
 * button looks up a typed address through a web geocoding service and moves the map to the first
 * result.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.atoms.Version;
import be.belvino.awt.Utils;
import be.belvino.browser.AbstractBrowserPanel;
import be.belvino.parser.VariableMap;
import be.belvino.server.http.Request;
import be.belvino.server.http.Response;
import be.belvino.server.http.Server;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.ReplacerOutputStream;
import be.belvino.xml.text.SwingEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.jaxen.JaxenException;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Geo extends AbstractBrowserPanel implements ActionListener {
	/**
	 * Set only through set(); change() loads no page until it is non-null.
	 */
	private Params params;

	private int mapWidth;

	private int mapHeight;

	/**
	 * The position fields are read by the server when it renders Maps.html, and they are updated
	 * by mayGoTo and by geocoding.
	 */
	private double longitude;

	private double latitude;

	private int zoom;
	
	private boolean editable;
	
	private final JButton bGeo;
	
	private String xpath;
	

	/** Creates a new instance of Geo */
	public Geo() {
		super(null, false, false, false, true);
		mapWidth = 240;
		mapHeight = 240;
		zoom = 8;
		editable = true;
		setBorder(new BevelBorder(BevelBorder.LOWERED));
		setFocusable(false);
		bGeo = new JButton("Geocoding");
		add(bGeo, BorderLayout.NORTH);
		bGeo.addActionListener(this);
		setMapSize();
	}

	private void setMapSize() {
		final Dimension d = new Dimension(mapWidth, mapHeight);
		// The component is 60 pixels taller than the map; for example a 240x240 map gives a
		// 240x300 preferred size.
		d.height += 60;
		setPreferredSize(d);
		setSize(d);
	}

	@Override
	public void setTitle(final String title) {
		
	}

	@Override
	public void close() {
	}

	@Override
	public Boolean mayOpen() {
		return null;
	}

	private void change() {
		try {
			// The page needs both params (from set) and a running server (from addNotify), so
			// whichever of the two happens last triggers the first load.
			if (params!=null && server!=null) {
				// Reloading Maps.html makes the server render it again with the current field
				// values.
				setURL(new URL("http://localhost:"+server.getPort()+"/Maps.html"));
				// The revalidate is queued on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						revalidate();
					}
				});
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private HttpServer server;

	@Override
	public void addNotify() {
		super.addNotify();
		if (server==null) {
			// Ports are tried in order; an IOException from the constructor means the port is
			// unavailable, so the next one is tried.
			for (int port=8000;port<9000;port++) try {
				server = new HttpServer(port);
				break;
			} catch (IOException ex) {
				// port in use, try the next one
			}
			if (server==null) throw new IllegalStateException("could not create server on ports 8000-9000");
			System.out.println("local server on "+server.getPort());
		}
		change();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		try {
			if (server!=null) server.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			// The field is cleared even if close fails, so the next addNotify starts a fresh
			// server, possibly on another port.
			server = null;
		}
	}

	@Override
	public boolean mayGoTo(final URL url) {
		final String path = url.toExternalForm();
		// For example, with ".../goto;50.85;4.35;12", l points just past "/goto;", i and j are the
		// next two semicolons, and the result is latitude 50.85, longitude 4.35 and zoom 12. Such
		// URLs are never followed; when the panel is not editable the values are ignored.
		final int p = path.indexOf("/goto;");
		if (p>=0) {
			if (editable) {
				int l = p+6;
				int i = path.indexOf(';',l);
				int j = path.indexOf(';',i+1);
				latitude = Double.parseDouble(path.substring(l,i));
				longitude = Double.parseDouble(path.substring(i+1,j));
				zoom = Integer.parseInt(path.substring(j+1));
			}
			return false;
		} else return true;
	}
	
	public void set(final Params params, final String latitude, final String longitude,final String zoom) {
		this.params = params;
		// An unparsable latitude or longitude keeps the previous value, while an unparsable zoom
		// becomes -1.
		this.longitude = StringHelper.parseDouble(longitude, this.longitude);
		this.latitude = StringHelper.parseDouble(latitude, this.latitude);
		this.zoom = StringHelper.parseInt(zoom, -1);
		change();
	}
	
	/** Can be a path relative to the top-most element. */
	public String getXPath() {
		return xpath;
	}
	
	/** Can be a path relative to the top-most element. */
	public void setXPath(final String xpath) {
		this.xpath = xpath;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(final int mapHeight) {
		this.mapHeight = mapHeight;
		setMapSize();
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(final int mapWidth) {
		this.mapWidth = mapWidth;
		setMapSize();
	}

	public String getLongitude() {
		// FORMAT is a shared static DecimalFormat, which is not thread-safe, so its use is
		// synchronized.
		synchronized(FORMAT) {
			return FORMAT.format(longitude);
		}
	}
	
	public double getLatitudeAsDouble() {
		return latitude;
	}

	public String getLatitude() {
		synchronized(FORMAT) {
			return FORMAT.format(latitude);
		}
	}

	public double getLongitudeAsDouble() {
		return longitude;
	}

	public String getZoom() {
		return String.valueOf(zoom);
	}

	public int getZoomAsInt() {
		return zoom;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(final boolean editable) {
		this.editable = editable;
		bGeo.setEnabled(editable);
	}
	
	/**
	 * Formats with exactly five decimals, a '.' separator and no grouping; for example 4.35
	 * becomes "4.35000" and -0.5 becomes "-0.50000".
	 */
	private final static DecimalFormat FORMAT = new DecimalFormat();
	
	static {
		FORMAT.setMaximumFractionDigits(5);
		FORMAT.setMaximumIntegerDigits(Integer.MAX_VALUE);
		FORMAT.setDecimalSeparatorAlwaysShown(false);
		FORMAT.setGroupingUsed(false);
		FORMAT.setMinimumFractionDigits(5);
		FORMAT.setMinimumIntegerDigits(1);
		FORMAT.setMultiplier(1);
		FORMAT.setNegativePrefix("-");
		FORMAT.setNegativeSuffix("");
		FORMAT.setPositivePrefix("");
		FORMAT.setPositiveSuffix("");
		DecimalFormatSymbols dfs = FORMAT.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		FORMAT.setDecimalFormatSymbols(dfs);
	}


	/**
	 * HTTP server giving access to the geo files.
	 */
	private final class HttpServer extends Server {
		
		/**
		 * Matches names containing ".cache.", such as "x.cache.png"; these get a far-future
		 * Expires header.
		 */
		private final Pattern CACHE = Pattern.compile(".*\\.cache\\..*");

		public HttpServer(final int port) throws IOException {
			super(port);
			registerContentType(".gpx", "text/xml");
		}

		@Override
		protected void execute(final Request request, final Response response) throws IOException, Exception {
			System.out.println(request.getQuery());
			final String path = request.getPath();
			final String name = request.getName();
			// Files are taken from the classpath under be/belvino/ui/player/geo; anything else
			// gets a 404.
			final URL f = getClass().getClassLoader().getResource("be/belvino/ui/player/geo"+path+name);
			if (f!=null) {
				final URLConnection c = f.openConnection();
				response.setContentType(response.getContentType(name));
				// These two files skip the length, Last-Modified and 304 handling; Maps.html
				// changes with every position.
				if (name.equals("Maps.html") || name.equals("maps.nocache.js")) {
					response.setNoCache();
				} else {
					// what size
					final long len = c.getContentLength();
					// The length is sent only when the connection knows it and it fits in an int.
					if (len>=0 && len<1000000000L) response.setContentLength((int)len);
					// when modified
					long mod = c.getLastModified();
					if (mod==0) mod = Version.MILLISECOND;
					// The value is truncated to whole seconds, because HTTP dates carry no
					// milliseconds; the check against If-Modified-Since also compares seconds.
					response.setDateHeader("Last-Modified", mod/1000*1000);
					// requested
					final long ims = request.getDateHeader("if-modified-since",0);
					// special about cached data: expires after a year
					if (CACHE.matcher(name).matches()) {
						// The 1000l makes the product long: 366*24*60*60 = 31,622,400, and times
						// 1000 that is 31,622,400,000, which would overflow an int.
						response.setDateHeader("Expires", System.currentTimeMillis()+366*24*60*60*1000l);
					}
					// Should we even transmit the contents?
					if (ims==0 || mod/1000!=ims/1000) {
						// check whether we need the data
						if (request.getMethod().equals("HEAD")) {
							c.getInputStream().close();
							return;
						}
					} else {
						// but we have to make sure we stop here and send a 304 instead
						c.getInputStream().close();
						response.setStatus(304);
						return;
					}
				}
				final OutputStream out = response.getOutputStream();
				out.flush();
				if (name.equals("Maps.html")) {
					final HashMap<String, String> values = new HashMap<String, String>(4);
					// These values are written with String.valueOf, not FORMAT, so the page
					// receives full precision rather than five decimals.
					values.put("EDITABLE", String.valueOf(editable));
					values.put("LATITUDE", String.valueOf(latitude));
					values.put("LONGITUDE", String.valueOf(longitude));
					values.put("ZOOM", String.valueOf(zoom));
					FileHelper.copy(c,new ReplacerOutputStream(out,new VariableMap(values)));
				} else {
					// send contents
					FileHelper.copy(c, out);
				}
			} else response.sendError(404, "file not found "+request.getQuery());
		}
	}

	/**
	 * Called upon a mouse click on the <b>geocoding</b>-button.
	 */
	public void actionPerformed(final ActionEvent e) {
		// Does nothing when the panel is not editable, even though the button is also disabled in
		// that case.
		if (e.getSource()==bGeo && editable) {
			// user wants edit via geocoding
			String address = null;
			// The dialog is prefilled with the XPath result from the document of the SwingEditor
			// that Utils.getLastOfClass finds; an XPath error is only printed, and the dialog
			// opens without a suggestion.
			if (xpath!=null && xpath.length()>0) try {
				final SwingEditor editor = Utils.getLastOfClass(this, SwingEditor.class);
				if (editor!=null) address = JDomHelper.evaluateXPath(xpath, editor.getDocument(false));
			} catch (final JaxenException ex) {
				ex.printStackTrace();
			}
			final String s = JOptionPane.showInputDialog(this, I18n.AToms.tr("Adresse :"), address);
			// A null result means the dialog was cancelled.
			if (s!=null) {
				address = s.trim();
				if (address.length()>0) {
					String error = null;
					try {
						final SAXBuilder b = new SAXBuilder();
						// The address is URL-encoded as UTF-8, and the query asks for French
						// results biased to the Belgian region.
						final Element r = b.build(new URL("http://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=fr&region=be&address="+URLEncoder.encode(address, "UTF-8"))).getRootElement();
						final String status = r.getChildTextTrim("status");
						if (!"OK".equals(status)) {
							error = I18n.AToms.tr("Erreur de serveur :")+' '+status;
						} else {
							// The error stays "not found" unless a result with both lat and lng
							// parseable as numbers is present.
							error = I18n.AToms.tr("Pas trouvé");
							Element result,geometry,location;
							if ((result=r.getChild("result"))!=null &&
									(geometry=result.getChild("geometry"))!=null &&
									(location=geometry.getChild("location"))!=null) {
								double lat=StringHelper.parseDouble(location.getChildTextTrim("lat"),Double.NaN);
								double lng=StringHelper.parseDouble(location.getChildTextTrim("lng"),Double.NaN);
								if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
									error = null;
									// The map is reloaded at zoom 12 only when the position
									// actually changed; an identical result leaves the zoom alone.
									if (latitude!=lat || longitude!=lng) {
										latitude = lat;
										longitude = lng;
										zoom = 12;
										change();
									}
								}
							}
						}
					} catch (final Exception ex) {
						// Any failure (network, XML parsing or encoding) is shown to the user as
						// its toString text.
						error = ex.toString();
					}
					if (error!=null) {
						JOptionPane.showMessageDialog(this, error);
					}
				}
			}
		}
	}
	
}
