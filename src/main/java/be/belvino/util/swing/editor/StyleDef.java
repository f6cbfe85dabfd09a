/*
 * Describes a text style as foreground, background, bold, italic and underlined, and identifies it
 * by a name string built from those five values. Equality, hash code, ordering and toString all
 * come from that name. The set methods return the same instance when the value is unchanged and a
 * new StyleDef otherwise, and toHTML wraps text in matching font and b, i, u tags.
 */
package be.belvino.util.swing.editor;

import java.awt.Color;

public final class StyleDef implements Comparable {
   /**
    * No colors and no attributes; its name is ";;B0;I0;U0", and other styles can be built from it
    * through the set methods.
    */
   public static final StyleDef DEFAULT = new StyleDef(null, null, false, false, false);
   public final Color foreground;
   public final Color background;
   public boolean bold;
   public boolean italic;
   public boolean underlined;
   private final String name;

   private StyleDef(Color foreground, Color background, boolean bold, boolean italic, boolean underlined) {
      this.foreground = foreground;
      this.background = background;
      this.bold = bold;
      this.italic = italic;
      this.underlined = underlined;
      // The name encodes all five attributes and is interned, so equal attribute sets share one
      // string. An unset color is left empty. For example, opaque red, bold: "-65536;;B1;I0;U0".
      name = new StringBuilder(32).append(foreground == null ? "" : String.valueOf(foreground.hashCode())).append(';')
            .append(background == null ? "" : String.valueOf(background.hashCode())).append(";B").append(bold ? '1' : '0')
            .append(";I").append(italic ? '1' : '0').append(";U").append(underlined ? '1' : '0').toString().intern();
   }

   public String toString() {
      return name;
   }

   public int hashCode() {
      return name.hashCode();
   }

   /**
    * Comparing names by reference works because every name is interned in the constructor, so
    * equal attribute sets yield the same string.
    */
   public boolean equals(Object o) {
      if (o instanceof StyleDef)
         return name == ((StyleDef)o).name;
      return false;
   }

   /**
    * Null-safe color comparison for the set methods: two nulls are equal, and a null never equals
    * a color.
    */
   private static boolean equals(Object o1, Object o2) {
      if (o1 == null)
         return o2 == null;
      return o1.equals(o2);
   }

   /**
    * Returns this when the color is unchanged, so a chain of set calls creates new objects only
    * for real changes.
    */
   public StyleDef setForegound(Color foreground) {
      if (equals(foreground, this.foreground))
         return this;
      return new StyleDef(foreground, background, bold, italic, underlined);
   }

   public StyleDef setBackground(Color background) {
      if (equals(background, this.background))
         return this;
      return new StyleDef(foreground, background, bold, italic, underlined);
   }

   public StyleDef setBold(boolean bold) {
      if (this.bold == bold)
         return this;
      return new StyleDef(foreground, background, bold, italic, underlined);
   }

   public StyleDef setItalic(boolean italic) {
      if (this.italic == italic)
         return this;
      return new StyleDef(foreground, background, bold, italic, underlined);
   }

   public StyleDef setUnderlined(boolean underlined) {
      if (this.underlined == underlined)
         return this;
      return new StyleDef(foreground, background, bold, italic, underlined);
   }

   /**
    * Two lowercase hex digits per channel, alpha dropped: red 255, green 128, blue 0 gives
    * "#ff8000".
    */
   private static String toHTML(Color c) {
      return new StringBuilder(7).append('#').append(Character.forDigit(0x0f & c.getRed()>>4, 16))
            .append(Character.forDigit(0x0f & c.getRed(), 16)).append(Character.forDigit(0x0f & c.getGreen()>>4, 16))
            .append(Character.forDigit(0x0f & c.getGreen(), 16)).append(Character.forDigit(0x0f & c.getBlue()>>4, 16))
            .append(Character.forDigit(0x0f & c.getBlue(), 16)).toString();
   }

   /**
    * Tags nest from the inside out as font, b, i, u: a bold, underlined red "x" becomes
    * "<u><b><font color='#ff0000'>x</font></b></u>".
    */
   public String toHTML(String txt) {
      if (foreground != null || background != null) {
         StringBuilder sb = new StringBuilder("<font");

         if (foreground != null) {
            sb.append(" color='").append(toHTML(foreground)).append('\'');
         }
         if (background != null) {
            sb.append(" background='").append(toHTML(background)).append('\'');
         }
         txt = sb.append('>').append(txt).append("</font>").toString();
      }
      if (bold)
         txt = "<b>" + txt + "</b>";
      if (italic)
         txt = "<i>" + txt + "</i>";
      if (underlined)
         txt = "<u>" + txt + "</u>";
      return txt;
   }

   /**
    * Orders styles by their name string; an object that is not a StyleDef compares as 0.
    */
   public int compareTo(Object o) {
      if (!(o instanceof StyleDef))
         return 0;
      final StyleDef other = (StyleDef)o;
      return name.compareTo(other.name);
   }
}
