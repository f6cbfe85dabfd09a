package be.belvino.charts;

import be.belvino.util.data.MapIntObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jfree.chart.ChartColor;

/**
 * Prend a l'URL d'une image qui est la carte de base + la liste des regions a associer
 * aux codes de l'image.<br>
 * Retourne les regions enregistrees sur l'image avec les couleurs associees.
 *
 */
public class ColorMap
{
	// Liste des couleurs
	static final Paint[] PAINTS = ChartColor.createDefaultPaintArray();

	// Liste des parametres du fichier
	private final URL imageURL; // URL de l'image
	private final int width; // Largeur de l'image
	private final float min; // Seuil mini
	private final float max; // Seuil maxi
	private final MapIntObject<Region> colorToRegion = new MapIntObject<Region>(); // Enregistre les regions indexees par couleur
	private final LinkedHashMap<String, Region> idToRegion = new LinkedHashMap<String, Region>(); // Enregistre les regions par id ordonnees
	private final LinkedHashMap<String, Legend> serieToLegend = new LinkedHashMap<String, Legend>(); // Enregistre les legendes par serie
	private int colorIndex = 0;

	// Les rayons pour les camemberts
	private final int radiusMin; // Rayon mini en valeurs entieres
	private final int radiusMax; // Rayon maxi en valeurs entieres

	// Les trois couleurs servant de base a l'interpolation de toutes les couleurs des regions
	// en fonction de sa valeur
	private final float minR, minG, minB; // Couleur pour le seuil minimum
	private final float midR, midG, midB; // Couleur pour la valeur moyenne
	private final float maxR, maxG, maxB; // Couleur pour le seuil maximum

	// Pour les legendes
	private static final Font FONT = new Font( "SansSerif", Font.PLAIN, 12 );

	// Pour le dessins des echelles
	private static final Stroke STROKE_SCALE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4.0f, new float[] { 2, 2 }, 0);

	public ColorMap( URL source ) throws JDOMException, IOException
	{
		this( source, createBuilder().build( source ) );
	}

	private ColorMap( URL source, Document document ) throws IOException
	{
		// The "url" attribute is resolved relative to the XML file's own URL.
		this( document, new URL( source, document.getRootElement().getAttributeValue( "url" ) ) );
	}

	public ColorMap( Document document, URL imageURL ) 
	{
		Element rootElement = document.getRootElement();
		this.imageURL = imageURL;
		this.width = Integer.parseInt( rootElement.getAttributeValue( "width" ) );
		this.min = Float.parseFloat( rootElement.getAttributeValue( "min" ) );
		this.max = Float.parseFloat( rootElement.getAttributeValue( "max" ) );

		// D'abord les rayons
		this.radiusMin = Integer.parseInt( rootElement.getAttributeValue( "radiusMin" ) );
		this.radiusMax = Integer.parseInt( rootElement.getAttributeValue( "radiusMax" ) );

		// Ensuite les couleurs
		int color = Integer.decode( rootElement.getAttributeValue( "colorMin" ) ).intValue();
		// Each color is decoded as 0xRRGGBB, so "0xFF8000" gives 255, 128 and 0. Integer.decode
		// also accepts the "#" prefix.
		this.minR = (color >> 16) & 0xff;
		this.minG = (color >> 8) & 0xff;
		this.minB = color & 0xff;
		color = Integer.decode( rootElement.getAttributeValue( "colorMid" ) ).intValue();
		this.midR = (color >> 16) & 0xff;
		this.midG = (color >> 8) & 0xff;
		this.midB = color & 0xff;
		color = Integer.decode( rootElement.getAttributeValue( "colorMax" ) ).intValue();
		this.maxR = (color >> 16) & 0xff;
		this.maxG = (color >> 8) & 0xff;
		this.maxB = color & 0xff;

		// Les couleurs des regions a partir de la palette et des caracteristiques des regions
		for ( Iterator iter = rootElement.getChild( "regions" ).getChildren( "region" ).iterator(); iter.hasNext(); )
		{
			Region region = new Region( (Element) iter.next() );
			// A duplicate code replaces the earlier region in colorToRegion. That earlier region
			// then stays in idToRegion but never receives pixels.
			colorToRegion.put( region.code, region );
			idToRegion.put( region.id, region );
		}

		// Les couleurs initiales des regions
		Element e = rootElement.getChild( "colors" );
		if ( e != null )
		{
			for ( Iterator iter = e.getChildren( "color" ).iterator(); iter.hasNext(); )
			{
				Element color2 = (Element) iter.next();
				// This goes through the same clamp, so min and max must already be parsed above.
				this.setRegionColorValue(color2.getAttributeValue( "id" ), Float.parseFloat( color2.getAttributeValue( "value" ) ));
			}
		}
	}

	// Parseur sans resolution des entites externes
	private static SAXBuilder createBuilder()
	{
		// External entities are never resolved while the map description is parsed.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		return builder;
	}

	public Iterator<Region> getRegionIterator()
	{
		return idToRegion.values().iterator();
	}

	/**
	 * Nouvelle valeur a passer en parametre pour la coloration des regions
	 * @param id L'id de la region s'il existe
	 * @param value La nouvelle valeur
	 */
	public void setRegionColorValue(String id, float value)
	{
		// Clamping keeps x in generate() within [0, 1]. An unknown id is silently ignored.
		if ( value < min )
		{
			value = min;
		}
		else if ( value > max )
		{
			value = max;
		}
		Region region = idToRegion.get( id );
		if ( region != null )
		{
			region.value = value;
		}
	}

	/**
	 * Associe une couleur a une serie pour son affichage en legende
	 * 
	 * @param name La serie a associer a la couleur
	 * @param paint La couleur
	 */
	public void setPaint( String name, Paint paint )
	{
		// An existing series keeps its place in the legend order. Values already added keep the
		// paint they were added with.
		serieToLegend.put( name, new Legend( name, paint ) );
	}

	/**
	 * Pour chaque region, identifiee par son id, cumule ses valeurs par serie (name)
	 * 
	 * @param id L'id de la region a associer a la valeur
	 * @param name La serie a associer (donc enregistree en legende)
	 * @param value Une valeur a cumuler
	 */
	public void add( String id, String name, float value )
	{
		// Values that are zero or negative are dropped entirely, so they create no legend entry
		// either.
		if ( value > 0 )
		{
			Legend legend = serieToLegend.get( name );
			// A new series takes the next palette color, cycling through PAINTS. Call setPaint
			// before the first add to choose the color yourself.
			if ( legend == null )
			{
				// C'est une nouvelle serie
				legend = new Legend( name, PAINTS[ colorIndex++ % PAINTS.length ] );
				serieToLegend.put( name, legend );
			}
			Region region = idToRegion.get( id );
			if ( region != null )
			{
				region.add( legend.paint, value );
			}
		}
	}

	/**
	 * Genere l'image en enregistrant les coordonnees des regions et en associant les couleurs et en affichant
	 * les legendes
	 * 
	 * @return L'image generee en memoire
	 * @throws IOException
	 */
	public BufferedImage generate() throws IOException
	{
		float maxSum = 0;
		for ( Region region : idToRegion.values() )
		{
			if ( region.sum > maxSum )
			{
				maxSum = region.sum;
			}
			// Puis on calcule les couleurs
			if ( min < max )
			{
				// Interpolation lineaire : de min vers mid pour x <= 0.5, de mid vers max au-dela
				float rMin, rMid, rMax;
				// This branch only runs when min < max, so the range is positive. Otherwise rgb
				// keeps its previous value, which is white at the start. For min 0, max 100 and
				// value 25, x = 0.25, giving rMin 0.5, rMid 0.5 and rMax 0. For value 75, rMid and
				// rMax are both 0.5. The weights always sum to 1, so each channel stays within
				// 0..255.
				float x = Math.max( 0f, Math.min( 1f, (region.value - min) / (max - min) ) );
				if ( x <= 0.5f )
				{
					rMid = 2 * x;
					rMin = 1 - rMid;
					rMax = 0;
				}
				else
				{
					rMin = 0;
					rMax = 2 * x - 1;
					rMid = 1 - rMax;
				}
				region.rgb = Math.round( rMin * minR + rMid * midR + rMax * maxR ) << 16
						| Math.round( rMin * minG + rMid * midG + rMax * maxG ) << 8
						| Math.round( rMin * minB + rMid * midB + rMax * maxB );
			}
		}

		// Ensuite on lit l'image a partir de son URL
		BufferedImage mapImage = ImageIO.read( imageURL );

		try
		{
			// On recupere ses informations de base
			ColorModel cm = mapImage.getColorModel();
			WritableRaster raster = mapImage.getRaster();
			int width = mapImage.getWidth();
			int height = mapImage.getHeight();
			// Two buffers are needed: data is overwritten by every pixel read, while data2 must
			// keep the encoded region color between reads.
			Object data = raster.getDataElements( 0, 0, null );
			Object data2 = raster.getDataElements( 0, 0, null );
			Region region = null;
			int rgb, lastRGB = -1;
			// Puis on colorie l'image
			for ( int y = height - 1; y >= 0; y-- )
			{
				for ( int x = width - 1; x >= 0; x-- )
				{
					data = raster.getDataElements( x, y, data );
					// Alpha is masked off so the lookup key matches Region.code, which is masked
					// the same way when parsed.
					rgb = 0x00ffffff & cm.getRGB( data );
					// Neighbouring pixels usually share a color, so the region lookup and the
					// encoding of its color run only when the color changes. lastRGB starts at -1,
					// which no masked value can equal, so the first pixel always does the lookup.
					if ( rgb != lastRGB )
					{
						region = colorToRegion.get( lastRGB = rgb );
						if ( region != null )
						{
							// Converts the interpolated 0xRRGGBB into the raster's own pixel
							// format once per run of same-colored pixels.
							cm.getDataElements( 0xff000000 | region.rgb, data2 );
						}
					}
					if ( region != null )
					{
						// Coordinates are summed so that generate() can divide by count to get the
						// region's centroid.
						region.register( x, y );
						raster.setDataElements( x, y, data2 );
					}
				}
			}

			// A partir d'ici l'image est traitee en memoire
			// La hauteur gonflee de l'image
			height = (height * this.width) / width;


			/* Pour le traitement de la legende */
			final LinkedList<Row> rows = new LinkedList<Row>();
			// This 1x1 image only provides a Graphics2D for font metrics and is never drawn into
			// the output.
			BufferedImage imageFonts = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
			/* Calcul des fontmetrics */
			int fontLeading, fontAscent, fontDescent, rowHeight, rowWidth, legendPaintLength;
			FontMetrics fontMetrics;
			try
			{
				Graphics2D graphics = (Graphics2D) imageFonts.getGraphics();
				try
				{
					// On definit la police
					graphics.setFont( FONT );
					// Et les options de reduction des artefacts
					graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
					graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
					graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

					fontMetrics = graphics.getFontMetrics();
					fontLeading = fontMetrics.getLeading();
					fontAscent = fontMetrics.getAscent();
					fontDescent = fontMetrics.getDescent();
					// The color swatch is twice the row height. rowWidth serves as the gap before
					// and after each label.
					rowHeight = fontMetrics.getHeight()+2;
					legendPaintLength = 2 * rowHeight;
					rowWidth = fontAscent + fontDescent;
					// Calcul des tailles a afficher et reorganisation en lignes
					Row row = null;
					for ( Legend legend : serieToLegend.values() )
					{
						legend.width = fontMetrics.stringWidth( legend.name );
						int rw = legendPaintLength + legend.width + rowWidth;
						// Rows wrap at the width left of the scale circles, which are reserved 2 *
						// radiusMax. A single legend wider than that limit still gets a row of its
						// own.
						if ( row == null || (row.width + rw) > (this.width - 2 * radiusMax) )
						// La ligne est pleine => rajout d'une ligne de legende
						{
							rows.add( row = new Row( rowWidth ) );
						}
						row.width += rw;
						row.legends.add( legend );
					}
				}
				finally
				{
					graphics.dispose();
				}
			}
			finally
			{
				imageFonts.flush();
			}

			/* On recommence en lui donnant sa bonne hauteur */
			BufferedImage output = new BufferedImage( this.width, height+Math.max( 2*radiusMax+rowHeight, rows.size()*rowHeight ), BufferedImage.TYPE_INT_RGB );
			Graphics2D graphics = (Graphics2D) output.getGraphics();
			try
			{
				// On definit la police
				graphics.setFont( FONT );
				// Et les options de reduction des artefacts
				graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
				graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
				graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
				graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

				// On efface l'ancienne zone
				graphics.setPaint( Color.white );
				// The band below the map must fit either the scale circles plus their label or
				// every legend row, whichever is taller. This must stay equal to the output
				// height.
				graphics.fillRect( 0, 0, this.width, height+Math.max( 2*radiusMax+rowHeight, rows.size()*rowHeight ) );
				// On recopie l'image dans le resultat
				graphics.drawImage( mapImage, AffineTransform.getScaleInstance( (double) this.width / width, (double) height / mapImage.getHeight() ), null );
				// Les regions sont enregistrees en memoire, il faut les associer aux series de valeurs
				// et les afficher proportionnellement a leur valeur
				for ( Region region2 : idToRegion.values() )
				{
					// Here height is the scaled height: a 400x300 image with width 800 gives 600.
					// The centroid is computed with integer division and then scaled. The radius
					// grows linearly with sum / maxSum: with radii 5 and 25, a region at half of
					// maxSum gets 15.
					if ( region2.count > 0 )
					{
						region2.paint( graphics, (region2.x / region2.count) * this.width / width, (region2.y / region2.count) * height / mapImage.getHeight(), Math.round( radiusMin + region2.sum * (radiusMax - radiusMin) / maxSum ) );
					}
				}
				// Puis on affiche la legende suivant les lignes calculees dans fontMetrics
				int top = height;
				for ( Row row : rows )
				{
					// Each legend row is centered in the area to the right of the scale.
					int left = 2 * radiusMax + (this.width - 2 * radiusMax - row.width) / 2;
					for ( Legend legend : row.legends )
					{
						graphics.setPaint( legend.paint );
						graphics.fillRect( left, top, legendPaintLength, rowWidth );
						graphics.setPaint( Color.black );
						graphics.drawRect( left, top, legendPaintLength, rowWidth );
						graphics.drawString( legend.name, left + legendPaintLength + rowWidth / 2, top + fontLeading + fontAscent );
						left += legendPaintLength + legend.width + rowWidth;
					}
					top += rowHeight;
				}
				// Ensuite les echelles
				rowWidth = (radiusMax-radiusMin);
				graphics.setColor( Color.black );
				graphics.drawOval( 0, height, 2*radiusMax, 2*radiusMax );
				graphics.drawOval( rowWidth, height+rowWidth, 2*radiusMin, 2*radiusMin );
				graphics.drawString( "0 à "+Math.round( maxSum ), 0, height+2*radiusMax+fontLeading + fontAscent );
				graphics.setStroke( STROKE_SCALE );
				// The dashed line runs from the top of the large circle down to the top of the
				// small one.
				graphics.drawLine( radiusMax, height, radiusMax, height + rowWidth );
			}
			finally
			{
				graphics.dispose();
			}

			// Puis on renvoie l'image
			return output;
		}
		finally
		{
			mapImage.flush();
		}
	}

	/**
	 * Enregistre une region de la carte au depart du schema xml passe en parametre
	 * 
	 */
	public static final class Region
	{
		// Ces informations sont initialisees au demarrage
		// et modifiees en cours possible
		/** L'identifiant de la region */
		public final String id;
		public final String name;
		/** Le code couleur de la region dans l'image */
		public final int code;
		// La valeur associee permettant de trouver une coloration a cette region
		float value = 0;
		// <code>rgb</code> sert pour determiner la couleur de cette region apres une interpolation lineaire
		// avec les couleurs min, mid et max
		int rgb = 0xFFFFFF;

		// Les series de valeurs et la somme des valeurs (non affichees)
		private final ArrayList<Item> data = new ArrayList<Item>();
		private float sum = 0;

		// La position pour le camembert
		private int count;
		private int x, y;

		Region( final Element element )
		{
			String id = element.getAttributeValue( "id" );
			this.name = element.getAttributeValue( "name" );
			// Without an id, the name serves as the key in idToRegion.
			if ( id == null )
			{
				id = name;
			}
			this.id = id;
			// Alpha is masked off to match the pixel colors looked up in generate().
			this.code = 0x00ffffff & Integer.decode( element.getAttributeValue( "color" ) ).intValue();
		}

		void register( int x, int y )
		{
			this.x += x;
			this.y += y;
			this.count++;
		}

		void add( Paint paint, float value )
		{
			data.add( new Item( paint, value ) );
			sum += value;
		}

		void paint( Graphics2D graphics, int left, int top, int radius )
		{
			// No pie is drawn for a region with no values or a non-positive radius.
			if ( radius <= 0 || data.isEmpty() )
			{
				return;
			}
			final int diameter = 2 * radius;
			left -= radius;
			top -= radius;
			float start = 90;
			float value;
			for ( int i = 0, length = data.size(); i < length; i++ )
			{
				Item item = data.get( i );
				// A negative sweep draws slices clockwise from 90 degrees, the top of the pie.
				// Values 1 and 3 give -90 and -270.
				value = -(item.value * 360) / sum;
				graphics.setPaint( item.paint );
				graphics.fillArc( left, top, diameter, diameter, Math.round( start ), Math.round( value ) );
				start += value;
			}
			graphics.setPaint( Color.black );
			graphics.drawOval( left, top, diameter, diameter );
			// Separator lines are only needed when there are several slices. y is subtracted
			// because screen y grows downward.
			if ( data.size() > 1 )
			{
				start = 90;
				Line2D.Float line = new Line2D.Float( left+radius, top+radius, 0, 0 );
				for ( int i = 0, length = data.size(); i < length; i++ )
				{
					double radian = Math.toRadians( start );
					line.x2 = left+radius + radius * (float) Math.cos( radian );
					line.y2 = top+radius - radius * (float) Math.sin( radian );
					graphics.draw( line );
					value = -(data.get( i ).value * 360) / sum;
					start += value;
				}
			}
		}
	}

	/** Une valeur d'une serie pour une region */
	static final class Item
	{
		final Paint paint;
		final float value;

		Item( final Paint paint, final float value )
		{
			this.paint = paint;
			this.value = value;
		}
	}

	/** Une entree de la legende */
	static final class Legend
	{
		final String name;
		final Paint paint;
		int width;

		Legend( final String name, final Paint paint )
		{
			this.name = name;
			this.paint = paint;
		}
	}

	/** Une ligne de la legende */
	static final class Row
	{
		int width;
		LinkedList<Legend> legends = new LinkedList<Legend>();

		Row( int width )
		{
			this.width = width;
		}
	}
}
