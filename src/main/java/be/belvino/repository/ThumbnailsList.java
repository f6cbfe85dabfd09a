/*
 * A Swing list that shows search results as thumbnail tiles in a horizontally wrapping grid. load
 * asks params.clientMM.searchFiles for an XML document, builds one Thumbnail per "file" element,
 * sorts them and restores the previous selection by file id. Each Thumbnail paints its image and
 * captions through the shared cell renderer. As an ImageObserver, it schedules a repaint of its
 * cell while its image is still loading. Images come from a static cache keyed by URL, and the
 * sort is driven by the list's order and descending fields, which compareTo reads directly.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.CacheObjectObjectTime;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jdom.Document;
import org.jdom.Element;

final class ThumbnailsList
extends JList
{
	/**
	 * Background colours that alternate between consecutive resource groups under resource order;
	 * see updateBackgrounds.
	 */
	private static final Color[]COLORS=
	{
	new Color(192,192,192),
	new Color(255,255,255)
	};
	/**
	 * Sort keys accepted by setSort, whose range check relies on the values running contiguously
	 * from SORT_NAME to SORT_RESOURCE.
	 */
	static final int SORT_NAME=1;
	static final int SORT_FILENAME=2;
	static final int SORT_SIZE=3;
	static final int SORT_WIDTH=4;
	static final int SORT_HEIGHT=5;
	static final int SORT_FORMAT=6;
	static final int SORT_AUTHOR=7;
	static final int SORT_MODIFIED=8;
	static final int SORT_QUALITY=9;
	static final int SORT_LANGUAGE=10;
	static final int SORT_DIMENSION=11;
	static final int SORT_SCORE=12;
	static final int SORT_RESOURCE=13;
	
	public static final Font SMALL_FONT = new Font("SansSerif",Font.PLAIN,9);
	private static final Color LIGHT=new Color(240,240,240);
	private static final Border FOCUSED_BORDER = new LineBorder(Color.blue,1);
	private static final Border SELECTED_BORDER = new LineBorder(Color.black,1);
	private static final Border NORMAL_BORDER = new LineBorder(Color.gray,1);
	/**
	 * Fixed cell size: an 80 px image square at the top left, a detail column to its right from x
	 * 83, and caption rows below from y 82.
	 */
	private static final Dimension SIZE = new Dimension(140,114);
	/**
	 * Shared by all instances and built with a capacity of 256 and a time of 5*60*1000 ms; it is
	 * keyed by thumbnail URL.
	 */
	private static final CacheObjectObjectTime<URL,Image>cache = new CacheObjectObjectTime<URL,Image>(256,5*60*1000L);
	private static final Color RED=new Color(192,0,0);

	private final ImageIcon iconShortcut = ToolkitHelper.getIcon("images/mini/shortcut.png");
	private final ImageIcon iconOnline = ToolkitHelper.getIcon("images/16x16/connect.png");
	private final ModuleMM module;
	private final Params params;
	final CustomListModel model;
	/**
	 * Reused rectangle that getClipBounds fills during painting, so painting does not allocate one
	 * per cell.
	 */
	private final Rectangle clip = new Rectangle();
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	/**
	 * Shared by the constructor and every Thumbnail constructor; each Thumbnail moves it to its
	 * file's time, so after construction it no longer holds today.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Today's and yesterday's date parts are fixed when the list is built and are compared against
	 * each file's date.
	 */
	private final int todayY;
	private final int todayM;
	private final int todayD;
	private final int yesterdayY;
	private final int yesterdayM;
	private final int yesterdayD;
	/**
	 * Current sort key and direction, read by Thumbnail.compareTo and updateBackgrounds.
	 */
	private int order=SORT_RESOURCE;
	private boolean descending=false;
	/**
	 * Translated and escaped tooltip labels, keyed by the untranslated text.
	 */
	private final HashMap<String,String>labels=new HashMap<String,String>();
	
	ThumbnailsList(ModuleMM module)
	{
		this.module = module;
		this.params = module.params;

		this.todayY = calendar.get(Calendar.YEAR);
		this.todayM = calendar.get(Calendar.MONTH);
		this.todayD = calendar.get(Calendar.DAY_OF_MONTH);
		// Stepping back one day through Calendar handles month and year boundaries: from 1 March
		// the fields become the last day of February.
		calendar.add(Calendar.DAY_OF_MONTH,-1);
		this.yesterdayY = calendar.get(Calendar.YEAR);
		this.yesterdayM = calendar.get(Calendar.MONTH);
		this.yesterdayD = calendar.get(Calendar.DAY_OF_MONTH);

		dateFormat=DateFormat.getDateInstance(DateFormat.SHORT,I18n.AToms.getLocale());
		timeFormat=DateFormat.getTimeInstance(DateFormat.SHORT,I18n.AToms.getLocale());

		model = new CustomListModel();

		setLayoutOrientation(JList.HORIZONTAL_WRAP); 
		setCellRenderer(new CustomListCellRenderer());

		setFixedCellWidth(SIZE.width);
		setFixedCellHeight(SIZE.height);
		// With HORIZONTAL_WRAP, a visible row count of 0 lets the list's width decide how many
		// cells fit on a row before wrapping.
		setVisibleRowCount(0);

		setModel(model);
		setFont(SMALL_FONT);
		setBackground(LIGHT);

		// A non-null tooltip registers the list with the tooltip manager, so that
		// getToolTipText(MouseEvent) is asked for each item under the mouse.
		setToolTipText("");
	}
	
	private String getLabel(String s)
	{
		String label = this.labels.get(s);
		if (label==null)
		{
			// The label is cached per key. A translated &apos; is turned back into a plain
			// apostrophe.
			label=StringHelper.noSpecial(I18n.AToms.tr(s)).replace("&apos;","'");
			this.labels.put(s,label);
		}
		return label;
	}

	/**
	 * Adds one term/definition pair to the HTML tooltip and skips null or empty values. The value
	 * is escaped, and its newlines become <br>, so the summary wrapped below keeps its line
	 * breaks.
	 */
	private void append(StringBuilder sb,String key,String value)
	{
		if ((value==null)||(value.length()==0))return;
		String label=getLabel(key);
		sb.append("<dt><b>").append(label).append("</b></dt><dd><em>").append(StringHelper.noSpecial(value).replace("&apos;","'").replace("\n","<br>")).append("</em></dd>");
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		if (e==null)return "";
		// locationToIndex gives the nearest cell, or -1 when the list is empty.
		int index=locationToIndex(e.getPoint());
		if (index<0)return "";
		Thumbnail thumb=(Thumbnail)model.getElementAt(index);
		if (thumb==null)return "";
		StringBuilder sb=new StringBuilder(128);
		sb.append("<html><dl>");
		append(sb,"Ressource",thumb.text+" (IDR="+thumb.idr+")");
		append(sb,"Fichier",thumb.filename+" (IDF="+thumb.idf+")");
		if (thumb.alt!=null)
			append(sb,"Texte alternatif",thumb.alt);
		// Only for media 'D' is the summary shown; it is first wrapped into lines of at most 80
		// characters.
		if ((thumb.media=='D')&&(thumb.summary!=null))
		{
			final int maxLength=80;
			final int minLength=40;
			int length=thumb.summary.length();
			StringBuilder sb2=new StringBuilder(thumb.summary.length()+8);
			int spos=0;
			while (spos<length)
			{
				int rem=length-spos;
				int llen=Math.min(rem,maxLength);
				// On a full line the search runs back from 80 to 41 for a line that ends just
				// after a space. If character 60 of the line is a space, epos is 60 and the space
				// stays at the line's end. Reaching 40 means no space was found, so the line is
				// cut at 80.
				if (llen>=maxLength)
				{
					int epos;
					for(epos=llen;epos>minLength;--epos)
						if (thumb.summary.charAt(spos+epos-1)==' ')break;
					// no space found: cut at full line length
					if (epos==minLength)epos=llen;
					sb2.append(thumb.summary.substring(spos,spos+epos)).append("\n");
					spos+=epos;
				}
				else
				{
					sb2.append(thumb.summary.substring(spos,spos+llen));
					spos+=llen;
				}
			}
			// "..." is appended after the wrapped summary whatever its length.
			append(sb,"R\u00e9sum\u00e9",sb2.append("...").toString());
		}
		if (thumb.sDimension!=null)
			append(sb,"Dimension",thumb.sDimension+" px");
		append(sb,"Modifi\u00e9",thumb.sDate+' '+thumb.sTime+' '+getLabel("par")+' '+thumb.author);
		append(sb,"Taille",StringHelper.toFileSizeString(thumb.size));
		sb.append("</dl></html>");
		return sb.toString();
	}

	/**
	 * Throws IllegalArgumentException outside 1..13 and re-sorts only when the key or direction
	 * changes. The selection is captured by file id before the sort and restored after it, because
	 * sorting moves items to other indices.
	 */
	void setSort(int order,boolean descending)
	{
		if ((order<SORT_NAME)||(order>SORT_RESOURCE))throw new IllegalArgumentException("invalid order "+order);
		if ((this.order!=order)||(this.descending!=descending))
		{
			this.order=order;
			this.descending=descending;
			Set<String>set=model.getSelection();
			model.sort();
			model.setSelection(set);
		}
	}
	
	/**
	 * Keeps the current selection across the reload, matched by file id. When nothing is selected,
	 * idfPreSelect is added to the kept set. Only when the set is still empty is the first file of
	 * idrPreSelect selected. Returns the server's overflow flag.
	 */
	boolean load(Map<String,?>map,String idfPreSelect,String idrPreSelect) throws Exception
	{
		Set<String>keepSelection=model.getSelection();
		if (idfPreSelect!=null)// select current file
		{
			if ((keepSelection==null)||(keepSelection.isEmpty()))
			{
				if (keepSelection==null)keepSelection=new HashSet<String>();
				keepSelection.add(idfPreSelect);
			}
		}
		// The model is reloaded before the selection is applied, because selection indices refer
		// to the new data.
		boolean overflow=model.load(map);
		model.setSelection(keepSelection);
		// This test is on the kept set, not on the resulting selection: if kept ids are gone from
		// the new results, nothing is selected and idrPreSelect is not applied.
		if (idrPreSelect!=null)// select default first file of idr
		{
			if ((keepSelection==null)||(keepSelection.isEmpty()))
			{
				model.select(idrPreSelect);
			}
		}
		return overflow;
	}
	
	/**
	 * Scrolls by one whole cell per unit step, horizontally or vertically.
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction)
	{
		if(orientation==SwingConstants.HORIZONTAL)
			return SIZE.width;
		if(orientation==SwingConstants.VERTICAL)
			return SIZE.height;
		return super.getScrollableUnitIncrement(visibleRect,orientation,direction);
	}

	/**
	 * Static synchronized, so concurrent callers don't create two images for one URL. createImage
	 * returns at once and loads the image lazily; drawing it with an observer drives the rest of
	 * the loading.
	 */
	private synchronized static Image getImage(URL url)
	{
		Image image=cache.get(url);
		if (image==null)
		{
			image=Toolkit.getDefaultToolkit().createImage(url);
			cache.put(url,image);
		}
		return image;
	}

	/**
	 * Drops the cached image for a file, so the next paint fetches its thumbnail again.
	 */
	synchronized void forgetFile(String idf)
	{
		cache.remove(params.getThumbnailForIDF(idf));
	}
	
	/**
	 * Called from image loading threads and deferred to the event dispatch thread. Only the 81x81
	 * image area at the cell's origin is repainted, and only when it is visible.
	 */
	private void repaintCell(final int offset)
	{
		SwingUtilities.invokeLater(new Runnable()// in EDT
		{
			public void run()
			{
				// The list may be hidden, or the model reloaded, before this runs; null bounds
				// means the index no longer exists.
				if (!isShowing())return;
				Rectangle bounds=getCellBounds(offset,offset);
				if (bounds==null)return;
				bounds.setSize(81,81);
				if (getVisibleRect().intersects(bounds))repaint(bounds);
			}
		});
	}

	/**
	 * One file of the search results: values parsed from the XML, strings preformatted for
	 * painting, and cached text widths. It is Comparable by the enclosing list's current order and
	 * acts as the observer that repaints its own cell.
	 */
	final class Thumbnail
	implements ImageObserver,
	Comparable<Thumbnail>
	{
		final String idr;
		final String idf;
		final char media;
		final Icon iExtension;
		final Icon iQuality;
		final int width;
		final int height;
		final int quality;
		final int size;
		final int sec;
		final int score;
		final String author;
		final String ext;
		final String lang;
		final String filename;
		final String text;
		final String alt;
		final String summary;
		final boolean link;
		final boolean online;
		private final String sDimension;
		private final String sDate;
		private final String sTime;
		private final String sSize;
		/**
		 * Caption widths in pixels stay -1 until paint first measures them with its font metrics;
		 * after that they are reused.
		 */
		private int wFilename=-1;
		private int wText=-1;
		private int wAlt=-1;
		/**
		 * Set by updateBackgrounds so that consecutive files of the same resource share a colour.
		 */
		Color background=Color.white;
		
		private Thumbnail(
				String idf,String idr,String ext,
				int quality,
				int width,int height,
				int sec,int size,int lang,
				String author,
				String filename,
				String text,String alt,
				boolean link,boolean online,
				String media,
				String summary,int score)
		{
			this.idf=idf;
			this.idr=idr;
			this.ext=ext;
			this.iExtension=ModuleMM.SubModuleMM.getIconForExtension(ext);
			this.quality=quality;
			// The quality number picks the icon file; quality 3 loads images/q3.gif.
			this.iQuality=ToolkitHelper.getIcon("images/q"+quality+".gif");
			this.width=width;
			this.height=height;
			this.sec=sec;
			this.size=size;
			this.lang=StringHelper.localeToString(module.locales.get(lang));
			this.author=author;
			this.filename=filename;
			this.text=text;
			// "??" is treated as having no alternative text.
			this.alt=((alt==null)||alt.equals("??"))?null:alt;
			if ((width<=0)||(height<=0))this.sDimension=null;
				else this.sDimension=width+"x"+height;
			// sec is seconds since the epoch and is widened to long before multiplying by 1000, so
			// the product does not overflow int.
			calendar.setTimeInMillis(sec*(long)1000);
			Date date=calendar.getTime();
			int dy=calendar.get(Calendar.YEAR);
			int dm=calendar.get(Calendar.MONTH);
			int dd=calendar.get(Calendar.DATE);
			// Files dated today or yesterday get a translated word instead of a date; the time is
			// formatted separately in every case.
			if ((dd==todayD)&&(dm==todayM)&&(dy==todayY))
				this.sDate = I18n.AToms.tr("Aujourd'hui");
			else if ((dd==yesterdayD)&&(dm==yesterdayM)&&(dy==yesterdayY))
				this.sDate = I18n.AToms.tr("Hier");
			else this.sDate = dateFormat.format(date);
			this.sTime = timeFormat.format(date);
			// Sizes of 10000 bytes or more are shown in K, rounded up: 10000 gives
			// (10000+1023)/1024 = 10 K, while 9999 stays "9999 bytes".
			if (size>=10000)this.sSize = (size+1023)/1024+" K";
				else this.sSize = size+" bytes";
			this.link=link;
			this.online=online;
			// A media code that is null or not exactly one character becomes '?'.
			this.media=((media==null)||(media.length()!=1))?'?':media.charAt(0);
			this.summary=summary;
			this.score=score;
		}
		
		/**
		 * Reads one "file" element. A missing ext, or a missing or non-numeric quality, ms, size
		 * or lang, throws, and load lets the exception escape. Width, height and score fall back
		 * to -1, -1 and 0. The ms value is milliseconds and is cut to seconds.
		 */
		private Thumbnail(Element node)
		{
			this(
					node.getAttributeValue("idf"),
					node.getAttributeValue("idr"),
					node.getAttributeValue("ext").toLowerCase(),
					Integer.parseInt(node.getAttributeValue("quality")),
					JDomHelper.parseIntAttribute(node,"width",-1),
					JDomHelper.parseIntAttribute(node,"height",-1),
					(int)(Long.parseLong(node.getAttributeValue("ms"))/1000),
					Integer.parseInt(node.getAttributeValue("size")),
					Integer.parseInt(node.getAttributeValue("lang")),
					node.getAttributeValue("author"),
					node.getAttributeValue("name"),
					node.getAttributeValue("text"),node.getAttributeValue("alt"),
					"true".equals(node.getAttributeValue("link")),
					"1".equals(node.getAttributeValue("online")),
					node.getAttributeValue("media"),
					StringHelper.getStringTrimOrNull(node.getText()),
					StringHelper.parseInt(node.getAttributeValue("score"),0)
				);
		}

		/**
		 * Reads the list's order and descending fields, so the data must be re-sorted after they
		 * change, as setSort does. Numeric keys compare by subtraction, and unknown keys compare
		 * equal. Under SORT_RESOURCE, descending reverses the resource order, but files within one
		 * resource stay in ascending file id order: resources 5 and 7 come out as 7 then 5, and
		 * files 10 and 12 of resource 7 stay 10 then 12.
		 */
		public int compareTo(Thumbnail o)
		{
			int diff;
			switch(order)
			{
				case SORT_NAME:
					diff=StringHelper.compareIgnoreAll(text,o.text);
					break;
				case SORT_FILENAME:
					diff=StringHelper.compareIgnoreAll(filename,o.filename);
					break;
				case SORT_SIZE:
					diff=size-o.size;
					break;
				case SORT_WIDTH:
					diff=width-o.width;
					break;
				case SORT_HEIGHT:
					diff=height-o.height;
					break;
				case SORT_FORMAT:
					diff=StringHelper.compareIgnoreAll(ext,o.ext);
					break;
				case SORT_AUTHOR:
					diff=StringHelper.compareIgnoreAll(author,o.author);
					break;
				case SORT_MODIFIED:
					diff=sec-o.sec;
					break;
				case SORT_QUALITY:
					diff=quality-o.quality;
					break;
				case SORT_LANGUAGE:
					diff=StringHelper.compareIgnoreAll(lang,o.lang);
					break;
				case SORT_DIMENSION:
					diff=width*height-o.width*o.height;
					break;
				case SORT_SCORE:
					diff=score-o.score;
					break;
				case SORT_RESOURCE:
					diff=Integer.parseInt(idr)-Integer.parseInt(o.idr);
					if (diff==0)diff=Integer.parseInt(idf)-Integer.parseInt(o.idf);
						else if (descending)return -diff;
					return diff;
				default:
					diff=0;
					break;
			}
			return (descending)?-diff:diff;
		}

		/**
		 * Called by the image loader as data arrives. Unless loading aborted, it schedules a
		 * repaint of this cell and returns true until ALLBITS marks the image complete. It returns
		 * false, which stops further updates, when the list is hidden or this thumbnail is no
		 * longer in the model.
		 */
		public boolean imageUpdate(Image img, int level, int i, int j, int k, int l)
		{
			if (!isShowing())return false;
			if ((level&ABORT)==0)
			{
				final int offset=model.indexOf(this);
				if (offset<0)return false;
				repaintCell(offset);
				return ((level&ALLBITS)==0);
			}
			return false;
		}
		
		/**
		 * Draws relative to the cell origin: the image centred in the 80 px square, then the
		 * detail column and the caption rows, each only when the clip reaches that area.
		 */
		private void paint(CustomListCellRenderer clcr,Graphics2D g2)
		{
			g2.setColor(Color.black);
			Image image=null;
			// Images and videos use the server thumbnail. Other media use the extension icon when
			// it is an ImageIcon, and the thumbnail otherwise.
			if ((media=='I')||(media=='V'))
				image=getImage(params.getThumbnailForIDF(idf));
			else
			{
				Icon icon=ModuleMM.SubModuleMM.getIconForExtension(ext);
				if (icon instanceof ImageIcon)
					image = ((ImageIcon)icon).getImage();
				else
					image=getImage(params.getThumbnailForIDF(idf));
			}
			final int size=80;
			final int xo=1+size/2;
			final int yo=1+size/2;
			if (image!=null)
			{
				// With this as observer, the width and height read -1 until they are known, and
				// imageUpdate repaints the cell later.
				final int w=image.getWidth(this);
				final int h=image.getHeight(this);
				// While the size is unknown, including during loading, a crossed square and an
				// error icon are drawn; a later repaint replaces them.
				if ((w>0)&&(h>0))
				{
					// Images longer than 80 px on their long side are scaled to fit, keeping their
					// aspect ratio: 200x100 gives m=200 and is drawn 80x40 at (1,21).
					int m=Math.max(w,h);
					if (m<=size)
					{
						g2.drawImage(image,xo-w/2,yo-h/2,Color.WHITE,this);
					}
					else
					{
						int wt=w*size/m;
						int ht=h*size/m;
						g2.drawImage(image,xo-wt/2,yo-ht/2,wt,ht,Color.WHITE,this);
					}
				}
				else
				{
					g2.drawLine(0,0,size,size);
					g2.drawLine(0,size,size,0);
					ToolkitHelper.getIcon("images/32x32/picture_error.png").paintIcon(ThumbnailsList.this,g2,24,24);
				}
			}
			// Both markers share one spot, and the shortcut is drawn last, so it covers the online
			// icon.
			if (online)g2.drawImage(iconOnline.getImage(),2,2,this);
			if (link)g2.drawImage(iconShortcut.getImage(),2,2,this);
			g2.getClipBounds(clip);
			int x,y,w,delta;
			// draw top right caption
			if ((clip.x+clip.width)>size)
			{
				x=83;
				y=2;
				iQuality.paintIcon(clcr,g2,x,y);
				x+=32;
				iExtension.paintIcon(clcr,g2,x,y);
				if (lang!=null)
				{
					x+=5;
					g2.drawString(lang,x,30);
				}
				x=83;
				y=42;
				g2.setColor(RED);
				// A positive score takes the place of the dimension.
				if (score>0)
					g2.drawString(score+"%",x,y);
				else
				{
					if (sDimension!=null)
						g2.drawString(sDimension,x,y);
				}
				y+=9;
				g2.setColor(Color.blue);
				g2.drawString(sSize,x,y);
				g2.setColor(Color.black);
				y+=9;
				g2.drawString(sDate,x,y);
				y+=9;
				g2.drawString(sTime,x,y);
				y+=9;
				if (author!=null)
					g2.drawString(author,x,y);
			}
			// draw bottom middle caption
			if ((clip.y+clip.height)>size)
			{
				final FontMetrics fm=g2.getFontMetrics();
				if (text!=null)
				{
					if (wText==-1)this.wText=fm.stringWidth(text);
					// Narrower text is centred, so a width of 60 gives x=(140-60)/2=40; wider text
					// starts at x 2.
					if (wText<SIZE.width)
					{
						x=(SIZE.width-wText)/2;
						w=wText;
					}
					else
					{
						x=2;
						w=SIZE.width;
					}
					y=102;
					delta=11;
					g2.setColor(Color.gray);
					g2.fillRect(x-1,y,w+2,delta);
					g2.setColor(Color.white);
					g2.drawString(text,x,y+delta-1);
				}
				if (alt!=null)
				{
					if (wAlt==-1)this.wAlt=fm.stringWidth(alt);
					if (wAlt<SIZE.width)
					{
						x=(SIZE.width-wAlt)/2;
					}
					else
					{
						x=2;
					}
					y=100;
					g2.setColor(Color.black);
					g2.drawString(alt,x,y);
				}
				if (filename!=null)
				{
					if (wFilename==-1)this.wFilename=fm.stringWidth(filename);
					if (wFilename<SIZE.width)
					{
						x=(SIZE.width-wFilename)/2;
						w=wFilename;
					}
					else
					{
						x=2;
						w=SIZE.width;
					}
					y=82;
					delta=11;
					g2.setColor(Color.black);
					g2.fillRect(x-1,y,w+2,delta);
					g2.setColor(Color.white);
					g2.drawString(filename,x,y+delta-1);
				}
			}
		}
	}

	/**
	 * One component serves every cell: getListCellRendererComponent stores the thumbnail and
	 * index, and paintComponent draws them.
	 */
	private final class CustomListCellRenderer
	extends JComponent
	implements ListCellRenderer
	{
		private Thumbnail thumb;
		private int index;

		CustomListCellRenderer()
		{
			setOpaque(true);
			setSize(SIZE);
			setPreferredSize(SIZE);
			setMinimumSize(SIZE);
			setMaximumSize(SIZE);
		}

		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			this.thumb=(Thumbnail)value;
			this.index=index;
			// The focus border takes precedence over the selection border.
			if (cellHasFocus)setBorder(FOCUSED_BORDER);
			else if (isSelected)setBorder(SELECTED_BORDER);
			else setBorder(NORMAL_BORDER);
			if (isSelected)
			{
				setBackground(getSelectionBackground());
				setForeground(getSelectionForeground());
			}
			else
			{
				setBackground(ThumbnailsList.this.getBackground());
				setForeground(ThumbnailsList.this.getForeground());
			}
			return this;
		}
		
		@Override
		protected void paintComponent(Graphics g)
		{
			// Selection is checked on the list at paint time; unselected cells use the thumbnail's
			// group background.
			g.setColor((isSelectedIndex(index))?getSelectionBackground():thumb.background);
			g.fillRect(0,0,SIZE.width,SIZE.height);
			final int size=80;
			g.setColor(Color.gray);
			// A sunken frame around the 80 px image square, filled white before the thumbnail
			// draws into it.
			g.draw3DRect(1,1,size,size,false);
			g.setColor(Color.white);
			g.fillRect(1,1,size,size);
			thumb.paint(this,(Graphics2D)g);
		}
	}
	
	/**
	 * Holds the Thumbnails in display order and fires the list events the view needs to update.
	 */
	final class CustomListModel
	extends AbstractListModel
	{
		private final ArrayList<Thumbnail> data=new ArrayList<Thumbnail>();
		public int getSize()
		{
			return data.size();
		}

		/**
		 * ArrayList.indexOf uses equals, which Thumbnail does not override, so this finds the same
		 * instance.
		 */
		int indexOf(Thumbnail thumb)
		{
			return data.indexOf(thumb);
		}
		
		public Object getElementAt(int index)
		{
			return data.get(index);
		}

		/**
		 * Empties the list, firing a removal, and then fills it from the server. If building a
		 * Thumbnail throws, the finally block still sorts and publishes those already added before
		 * the exception propagates. Returns true when the root's overflow attribute is "true".
		 */
		@SuppressWarnings("unchecked")
		boolean load(Map<String,?>map)
		throws Exception
		{
			// A removal is fired only when there was data, since a range of 0..-1 would be
			// invalid.
			int oldSize=data.size();
			if (oldSize>0)
			{
				data.clear();
				fireIntervalRemoved(this,0,oldSize-1);
			}
			int i=-1;
			final Document document=params.clientMM.searchFiles(params.id_langue,map);
			try
			{
				for(Element element:(List<Element>)document.getRootElement().getChildren("file"))
					data.add(new Thumbnail(element));
			}
			finally
			{
				i=data.size();
				if (i>0)
				{
					Collections.sort(data);
					updateBackgrounds();
					fireIntervalAdded(this,0,i-1);
				}
			}
			return "true".equals(document.getRootElement().getAttributeValue("overflow"));
		}

		void sort()
		{
			if (!data.isEmpty())
			{
				Collections.sort(data);
				updateBackgrounds();
				fireContentsChanged(this,0,data.size()-1);
			}
		}
		
		/**
		 * Returns null rather than an empty set when nothing is selected. It collects file ids
		 * instead of indices, so the selection survives sorting and reloads.
		 */
		private Set<String>getSelection()
		{
			Set<String>set=null;
			final int[]sel=getSelectedIndices();
			if (sel.length>0)
			{
				set=new HashSet<String>(sel.length);
				for(int i=sel.length-1;i>=0;--i) set.add(data.get(sel[i]).idf);
			}
			return set;
		}

		/**
		 * Clears first, then selects each entry whose file id is in the set and scrolls it into
		 * view; a null set leaves nothing selected. The loop runs from the end, so the last scroll
		 * goes to the lowest matching index.
		 */
		private void setSelection(Set<String>set)
		{
			ListSelectionModel selectionModel=getSelectionModel();
			selectionModel.clearSelection();
			if (set!=null)
			{
				for(int i=data.size()-1;i>=0;--i)
					if (set.contains(data.get(i).idf))
					{
						selectionModel.addSelectionInterval(i,i);
						ensureIndexIsVisible(i);
					}
			}
		}

		/**
		 * Selects the first entry of the resource in display order, in addition to any current
		 * selection.
		 */
		private void select(String idr)
		{
			ListSelectionModel selectionModel=getSelectionModel();
			for(int i=0,last=data.size();i<last;++i)
				if (idr.equals(data.get(i).idr))
				{
					selectionModel.addSelectionInterval(i,i);
					ensureIndexIsVisible(i);
					break;
				}
		}
		
		/**
		 * Under resource order, each run of consecutive files with the same resource id takes the
		 * next colour of COLORS; resource ids 4,4,9,12,12 give gray, gray, white, gray, gray.
		 * Under any other order, every background is white.
		 */
		private void updateBackgrounds()
		{
			if (order!=SORT_RESOURCE)
			{
				for(Thumbnail t:data)t.background=Color.white;
			}
			else
			{
				String lastIDR=null;
				int lastColor=0;
				Color color=null;
				for(Thumbnail thumb:data)
				{
					if (!thumb.idr.equals(lastIDR))
					{
						lastIDR=thumb.idr;
						color=COLORS[lastColor++%COLORS.length];
					}
					thumb.background=color;
				}
			}
			repaint();
		}
	}
}
