/*
 * Parses an XML "dataset" document into named series of typed numbers, then turns a second XML
 * "chart" document into a configured JFreeChart built over those series. The constructor walks
 * each serie element into a Serie, whose children become Data values; a name map that exists only
 * during that walk lets equal keys share one String. getChart picks a chart factory by the type
 * element and draws its data from getCategoryDataset or getPieDataset. It then applies settings
 * that fit any plot, followed by colour and explode settings that depend on the plot class.
 */
package be.belvino.charts;

import be.belvino.util.HtmlHelper;
import be.belvino.util.StringHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

public class ChartData {

   /**
    * One data series in the order its children appear in the XML; name comes from the serie
    * element's name attribute and may be null.
    */
   public final class Serie {

      /**
       * One named number whose Java type is chosen by the XML element's tag.
       */
      public final class Data {

         public final String name;
         public final Number value;

         /**
          * The name must be present, since getInternalKey throws without it, and the tag picks the
          * type: for example <int name="a">3</int> gives an Integer 3 named "a". An unknown tag
          * throws IllegalArgumentException, and text that does not parse throws the parser's
          * NumberFormatException.
          */
         Data ( final Element el ) {
            // getInternalKey reads the outer ChartData's key map, which is set only while the
            // ChartData constructor runs.
            name = getInternalKey ( el.getAttributeValue ( "name" ) );
            final String text = el.getTextTrim ();
            final String elName = el.getName ();
            if ( elName.equals ( "int" ) ) {
               this.value = new Integer ( Integer.parseInt ( text ) );
            } else if ( elName.equals ( "double" ) ) {
               this.value = new Double ( Double.parseDouble ( text ) );
            } else if ( elName.equals ( "float" ) ) {
               this.value = new Float ( Float.parseFloat ( text ) );
            } else if ( elName.equals ( "long" ) ) {
               this.value = new Long ( Long.parseLong ( text ) );
            } else if ( elName.equals ( "big" ) ) {
               this.value = new BigDecimal ( text );
            } else if ( elName.equals ( "short" ) ) {
               this.value = new Short ( Short.parseShort ( text ) );
            } else if ( elName.equals ( "byte" ) ) {
               this.value = new Byte ( Byte.parseByte ( text ) );
            } else {
               throw new IllegalArgumentException ( "invalid type " + elName );
            }
         }

         @Override
         public String toString () {
            return Serie.this.name + "." + this.name + ":" + this.value;
         }
      }

      public String name;
      private final Data[] data;

      /**
       * Every child element becomes a Data whatever its tag, so any non-numeric child element
       * makes parsing fail.
       */
      Serie ( final Element el ) {
         this.name = el.getAttributeValue ( "name" );
         final LinkedList<Object> data_list = new LinkedList<Object> ();
         final Iterator<Element> it = el.getChildren ().iterator ();
         while ( it.hasNext () ) {
            data_list.add ( new Data ( it.next () ) );
         }
         this.data = data_list.toArray ( new Data[data_list.size ()] );
      }
   }

   /**
    * Axis label for categories, read from the root attribute and passed to the line, bar and area
    * factories; may be null.
    */
   public final String categories;

   /**
    * Axis label for values, used in the same places as categories.
    */
   public final String values;
   private final Serie[] series;

   private HashMap<String, String> keys;

   /**
    * Only direct children named serie are read, and other children are ignored; the series keep
    * document order, which is the index used by pie, ring and colour settings.
    */
   public ChartData ( final Document doc ) {
      final Element root = doc.getRootElement ();
      if ( !root.getName ().equals ( "dataset" ) ) throw new IllegalArgumentException (
         "invalid root " + root );
      this.categories = root.getAttributeValue ( "categories" );
      this.values = root.getAttributeValue ( "values" );
      final LinkedList<Serie> series_list = new LinkedList<Serie> ();
      // create internal map so duplicated keys share one instance
      this.keys = new HashMap<String, String> ();
      // The finally block clears the key map even when a Data throws, so the map lives only as
      // long as this walk.
      try {
         final Iterator<Element> it = root.getChildren ( "serie" )
            .iterator ();
         while ( it.hasNext () ) {
            series_list.add ( new Serie ( it.next () ) );
         }
      } finally {
         // the key map is only needed while parsing
         this.keys = null;
      }
      this.series = series_list.toArray ( new Serie[series_list.size ()] );
   }

   public int getSerieCount () {
      return this.series.length;
   }

   /**
    * Takes a separate chart-description document, not the dataset one; the type element is
    * required, since type is dereferenced without a null check.
    */
   public JFreeChart getChart ( final Document doc ) {
      final Element root = doc.getRootElement ();
      if ( !root.getName ().equals ( "chart" ) ) throw new IllegalArgumentException (
         "invalid root " + root );
      final String type = root.getChildTextTrim ( "type" );

      final boolean is_3d = "3d".equalsIgnoreCase ( root
         .getChildTextTrim ( "style" ) );

      final JFreeChart chart;

      final String title = root.getChildTextTrim ( "title" );

      // Start angle defaults to 90 degrees when the element is missing or does not parse.
      final double start_angle = StringHelper.parseDouble (
         root.getChildTextTrim ( "startAngle" ), 90.0d );

      if ( type.equalsIgnoreCase ( "pie" ) ) {
         // Selects which serie the pie shows; the default is 0, and an index past the series count
         // throws ArrayIndexOutOfBoundsException.
         final int index = StringHelper.parseInt (
            root.getChildTextTrim ( "index" ), 0 );
         final Serie serie = this.series[index];
         if ( is_3d ) {
            // A single pie is titled with the serie's name, not the title element; the three
            // booleans ask for a legend and tooltips but no URLs.
            chart = ChartFactory.createPieChart3D ( serie.name,
               getPieDataset ( index ), true, true, false );
         } else {
            chart = ChartFactory.createPieChart ( serie.name,
               getPieDataset ( index ), true, true, false );
         }
         final PiePlot plot = (PiePlot) chart.getPlot ();
         plot.setCircular ( "true".equalsIgnoreCase ( root
            .getChildTextTrim ( "circular" ) ) );
         plot.setStartAngle ( start_angle );
      } else if ( type.equalsIgnoreCase ( "multipie" ) ) {
         if ( is_3d ) {
            // Multiple pie charts use the whole category dataset with TableOrder.BY_ROW, so each
            // serie becomes one pie whose sections are its data names.
            chart = ChartFactory.createMultiplePieChart3D ( title,
               getCategoryDataset (), TableOrder.BY_ROW, true, true, false );
         } else {
            chart = ChartFactory.createMultiplePieChart ( title,
               getCategoryDataset (), TableOrder.BY_ROW, true, true, false );
         }
         // The circular and start-angle settings go on the inner pie chart that the multiple-pie
         // plot uses to draw each pie.
         final PiePlot plot = (PiePlot) ( (MultiplePiePlot) chart.getPlot () )
            .getPieChart ().getPlot ();
         plot.setCircular ( "true".equalsIgnoreCase ( root
            .getChildTextTrim ( "circular" ) ) );
         plot.setStartAngle ( start_angle );
      } else if ( type.equalsIgnoreCase ( "ring" ) ) {
         // Ring charts take the style element into account nowhere, and build from one serie
         // chosen by index, which defaults to 0.
         chart = ChartFactory.createRingChart ( title, getPieDataset (
            StringHelper.parseInt ( root.getChildTextTrim ( "index" ), 0 ) ),
            true, true, false );
         final RingPlot plot = (RingPlot) chart.getPlot ();
         plot.setCircular ( "true".equalsIgnoreCase ( root
            .getChildTextTrim ( "circular" ) ) );
         plot.setStartAngle ( start_angle );
         // Section depth defaults to 0.25 when missing or unparsable.
         plot.setSectionDepth ( StringHelper.parseDouble ( root
            .getChildTextTrim ( "sectionDepth" ), 0.25d ) );
      } else if ( type.equalsIgnoreCase ( "spiderweb" ) ) {
         // The spider web plot is built directly, since it gets no ChartFactory call here;
         // webFilled is matched case-sensitively against "true".
         final SpiderWebPlot plot = new SpiderWebPlot ( getCategoryDataset () );
         plot.setStartAngle ( start_angle );
         plot.setWebFilled ( "true".equals ( root
            .getChildTextTrim ( "webFilled" ) ) );
         chart = new JFreeChart ( title, plot );
      } else {
         final boolean stacked = "true".equalsIgnoreCase ( root
            .getChildTextTrim ( "stacked" ) );
         // Any orientation other than "vertical", including a missing one, gives a horizontal
         // plot.
         final boolean vert = "vertical".equalsIgnoreCase ( root
            .getChildTextTrim ( "orientation" ) );
         if ( type.equalsIgnoreCase ( "line" ) ) {
            if ( is_3d ) {
               chart = ChartFactory.createLineChart3D ( title,
                  this.categories, this.values, getCategoryDataset (),
                  vert ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL,
                  true, true, false );
            } else {
               chart = ChartFactory.createLineChart ( title, this.categories,
                  this.values, getCategoryDataset (),
                  vert ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL,
                  true, true, false );
            }
         } else if ( type.equalsIgnoreCase ( "bar" ) ) {
            if ( is_3d ) {
               if ( stacked ) {
                  chart = ChartFactory.createStackedBarChart3D ( title,
                     this.categories, this.values, getCategoryDataset (),
                     vert ? PlotOrientation.VERTICAL
                        : PlotOrientation.HORIZONTAL, true, true, false );
               } else {
                  chart = ChartFactory.createBarChart3D ( title,
                     this.categories, this.values, getCategoryDataset (),
                     vert ? PlotOrientation.VERTICAL
                        : PlotOrientation.HORIZONTAL, true, true, false );
               }
            } else {
               if ( stacked ) {
                  chart = ChartFactory.createStackedBarChart ( title,
                     this.categories, this.values, getCategoryDataset (),
                     vert ? PlotOrientation.VERTICAL
                        : PlotOrientation.HORIZONTAL, true, true, false );
               } else {
                  chart = ChartFactory.createBarChart ( title, this.categories,
                     this.values, getCategoryDataset (),
                     vert ? PlotOrientation.VERTICAL
                        : PlotOrientation.HORIZONTAL, true, true, false );
               }
            }
         } else if ( type.equalsIgnoreCase ( "area" ) ) {
            // Area charts take the style element into account nowhere; only stacked chooses
            // between the two factories.
            if ( stacked ) {
               chart = ChartFactory.createStackedAreaChart ( title,
                  this.categories, this.values, getCategoryDataset (),
                  vert ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL,
                  true, true, false );
            } else {
               chart = ChartFactory.createAreaChart ( title, this.categories,
                  this.values, getCategoryDataset (),
                  vert ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL,
                  true, true, false );
            }
         } else if ( type.equalsIgnoreCase ( "waterfall" ) ) {
            // Waterfall charts do not use categories, values or stacked.
            chart = ChartFactory.createWaterfallChart ( title, "", "",
               getCategoryDataset (),
               vert ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL,
               true, true, false );
         } else {
            throw new IllegalArgumentException ( "invalid type " + type );
         }
      }

      Plot plot = chart.getPlot ();
      plot.setNoDataMessage ( "Aucune donnée disponible" );
      // Anti-aliasing for shapes and for text both stay on unless the antialias element reads
      // "false" in any case.
      chart.setAntiAlias ( !"false".equalsIgnoreCase ( root
         .getChildTextTrim ( "antialias" ) ) );
      chart.setTextAntiAlias ( !"false".equalsIgnoreCase ( root
         .getChildTextTrim ( "antialias" ) ) );

      // chart background
      final String background = root.getChildTextTrim ( "background" );
      if ( background != null && background.length () > 0 ) {
         chart.setBackgroundPaint ( HtmlHelper.decodeColor ( background ) );
      }

      // plot background
      final String plot_background = root.getChildTextTrim ( "plot_background" );
      if ( plot_background != null && plot_background.length () > 0 ) {
         // The plot background is set before the multiple-pie unwrap below, so it lands on the
         // outer plot.
         plot.setBackgroundPaint ( HtmlHelper.decodeColor ( plot_background ) );
      }

      // multiple pie plot: work on its inner pie plot
      if ( plot instanceof MultiplePiePlot ) {
         // From here on plot refers to the inner PiePlot, so the explode and section colours below
         // reach each small pie.
         plot = ( (MultiplePiePlot) plot ).getPieChart ().getPlot ();
      }

      if ( plot instanceof CategoryPlot ) {
         final Element color_list_el = root.getChild ( "colors" );
         if ( color_list_el != null ) {
            final CategoryPlot cat_plot = (CategoryPlot) plot;
            final CategoryItemRenderer renderer = cat_plot.getRenderer ();
            final Iterator<Element> it = color_list_el.getChildren ( "color" )
               .iterator ();
            while ( it.hasNext () ) {
               final Element el = it.next ();
               // A colour targets a serie by its numeric index attribute, and the serie attribute
               // is used only when index is missing or unparsable; for example index="2" paints
               // serie 2 even if serie names another one. When neither resolves, the colour is
               // skipped.
               int ser_index = StringHelper.parseInt ( el
                  .getAttributeValue ( "index" ), -1 );
               if ( ser_index < 0 ) {
                  ser_index = findSerie ( el.getAttributeValue ( "serie" ) );
               }
               if ( ser_index >= 0 ) {
                  renderer.setSeriesPaint ( ser_index, HtmlHelper
                     .decodeColor ( el.getTextTrim () ) );
               }
            }
         }
      } else if ( plot instanceof PiePlot ) {
         final PiePlot pie_plot = (PiePlot) plot;
         // Each explode element offsets the section with that name; its percent attribute is
         // required, as a missing one makes Double.parseDouble throw.
         final Iterator<Element> it_explode = root.getChildren ( "explode" )
            .iterator ();
         while ( it_explode.hasNext () ) {
            final Element explode_el = it_explode.next ();
            pie_plot.setExplodePercent ( explode_el.getAttributeValue ( "name" ), Double
               .parseDouble ( explode_el.getAttributeValue ( "percent" ) ) );
         }
         final Element color_list_el = root.getChild ( "colors" );
         if ( color_list_el != null ) {
            final Iterator<Element> it_color = color_list_el.getChildren (
               "color" ).iterator ();
            while ( it_color.hasNext () ) {
               final Element el = it_color.next ();
               final String section_name = el.getAttributeValue ( "name" );
               // Pie colours are matched by section name only; colour elements without a name
               // attribute are skipped.
               if ( section_name != null ) {
                  pie_plot.setSectionPaint ( section_name, HtmlHelper
                     .decodeColor ( el.getTextTrim () ) );
               }
            }
         }
      }

      return chart;
   }

   /**
    * Searches from the last serie backwards, so with duplicate names the highest index wins;
    * returns -1 when the name is null or not found.
    */
   private int findSerie ( final String serie ) {
      if ( serie == null ) return -1;
      int i = this.series.length - 1;
      while ( i >= 0 && !serie.equals ( this.series[i].name ) ) {
         i--;
      }
      return i;
   }

   /**
    * Builds a fresh dataset on each call, with one row per serie and one column per data name. A
    * serie without a name uses its index as the row key, e.g. "0". Repeating a data name within a
    * serie keeps the later value, because addValue replaces the earlier one.
    */
   public CategoryDataset getCategoryDataset () {
      final DefaultCategoryDataset dataset = new DefaultCategoryDataset ();
      for ( int i = 0 ; i < this.series.length ; i++ ) {
         final Serie serie = this.series[i];
         final String row_key = serie.name != null ? serie.name : String.valueOf ( i );
         for ( int j = 0 ; j < serie.data.length ; j++ ) {
            final Serie.Data data = serie.data[j];
            dataset.addValue ( data.value, row_key, data.name );
         }
      }
      return dataset;
   }

   /**
    * Builds a fresh pie dataset from serie i alone, with one section per data name in document
    * order; a repeated name keeps the later value.
    */
   public PieDataset getPieDataset ( final int i ) {
      final DefaultPieDataset dataset = new DefaultPieDataset ();
      final Serie serie = this.series[i];
      for ( int j = 0 ; j < serie.data.length ; j++ ) {
         final Serie.Data data = serie.data[j];
         dataset.setValue ( data.name, data.value );
      }
      return dataset;
   }

   /**
    * Returns the first String seen for an equal key, so equal data names in different series
    * become one instance.
    */
   private String getInternalKey ( final String key ) {
      if ( key == null ) throw new IllegalArgumentException ( "no name" );
      final String s = this.keys.get ( key );
      if ( s != null ) return s;
      this.keys.put ( key, key );
      return key;
   }
}
