/*
 * Phonetic helpers for name matching. A static table maps ASCII letters and common accented Latin
 * letters to plain uppercase. Every encoder first passes its input through that table, dropping
 * characters the table lacks. metaphone and soundex then build codes of at most maxlen characters
 * and return "A" when nothing survives. levenshtein measures edit distance in byte matrices taken
 * from a shared pool and handed back to it.
 */
package be.belvino.util;

import be.belvino.util.data.MapIntObject;
import be.belvino.util.data.Pool;

public class Soundex {

  /**
   * Keys are char codes and values are one or two letters, so one character can expand, as ß
   * becomes "SS".
   */
  private static final MapIntObject<String> map = new MapIntObject<String>();

  private static final Pool<LevenshteinArray> levenshteinArrayPool = new Pool<LevenshteinArray>( 8 );

  /**
   * Row-major square matrix in one byte array; with MAX at 64, indexes 0 to 63 cover strings cut
   * to 63 characters plus the empty-prefix row and column.
   */
  private static final class LevenshteinArray {
    private static final int MAX = 64;
    private final byte[] array = new byte[MAX*MAX];

    LevenshteinArray() {
      // do nothing
    }

    byte get(int row, int col) {
      return array[row*MAX+col];
    }

    void set(int row, int col, byte value) {
      array[row*MAX+col] = value;
    }
  }

  static {
    for (char c = 'A'; c <= 'Z'; c++)
      map.put(c, String.valueOf(c));
    for (char c = 'a'; c <= 'z'; c++)
      map.put(c, String.valueOf(Character.toUpperCase(c)));

    register("ÀÁÂÃÄÅ", "A");
    register("àáâãäå", "A");
    register("ÒÓÔÕÖØ", "O");
    register("òóôõöø", "O");
    register("ÈÉÊË", "E");
    register("èéêë", "E");
    register("ÌÍÎÏ", "I");
    register("ìíîï", "I");
    register("ÙÚÛÜ", "U");
    register("ùúûü", "U");
    register("Çç", "C");
    register("ß", "SS"); // Eszett Duits
    register("Ññ", "N");
    register("\u00c6\u00e6\u04d5", "AE");
    register("Œœ", "OE");
    register("ÐðĐƉ", "D");
    register("\u00dd\u00fd\u00ff\u0178", "Y");
  }

  /**
   * True only for ASCII letters and the registered accented ones.
   */
  public static boolean isLetter(char c) {
    return map.containsKey(c);
  }

  private static void register(String latin, String soundex) {
    for( int i = latin.length()-1; i >= 0; i-- )
      map.put( latin.charAt( i ), soundex );
  }

  /**
   * Digits, spaces and punctuation give an empty string, so they vanish from converted text.
   */
  public static String upper(char c) {
    String s = map.get(c);
    if (s == null)
      return "";
    return s;
  }

  /**
   * Output length can differ from input: "Œuvre 2" becomes "OEUVRE".
   */
  public static String upper(String s) {
    int length = s.length();
    StringBuffer sb = new StringBuffer(length);
    for (int i = 0; i < length; i++)
      sb.append(upper(s.charAt(i)));
    return sb.toString();
  }

  /**
   * Generates a metaphone code for a word.
   *
   * @param word the word to encode
   * @param maxlen maximum length of the code
   * @return the metaphone code
   */
  public static String metaphone(String word, int maxlen) {
    // If only non-letters were given, the folded word is empty and the result is "A"; a single
    // remaining letter is returned as is.
    word = upper(word); // upper with latin map
    if (word.length() == 0)
      return "A";
    if (word.length() == 1)
      return word;

    if (word.startsWith("KN") || word.startsWith("GN")
        || word.startsWith("PN") || word.startsWith("AE")
        || word.startsWith("WR"))
      word = word.substring(1);

    else if( word.startsWith( "WH" ) )
      word = "W" + word.substring( 2 );

    else if( word.startsWith( "X" ) )
      word = "S" + word.substring( 1 );

    int len = word.length();

    StringBuffer resu = new StringBuffer(maxlen);

    // X appends two letters, so the code can pass maxlen by one and is cut at the end.
    for (int i = 0; (i < len) && (resu.length() < maxlen); i++) {
      char prev = (i > 0) ? word.charAt(i - 1) : 0;
      char c = word.charAt(i);
      char next = (i < len - 1) ? word.charAt(i + 1) : 0;
      char nextnext = (i < len - 2) ? word.charAt(i + 2) : 0;

      // Compares with the previous input letter, not the code; CC is exempt, so ACCEPT gives
      // "AKSPT".
      if ( ( c != 'C' ) && ( prev == c ) ) // remove duplicates, except for CC
        continue;

      switch (c) {
        case 'A':
        case 'E':
        case 'I':
        case 'O':
        case 'U':
          if (i == 0)
            resu.append(c);
          break;

        case 'H':
          // H is silent at the end, after C, S, P, T or G, and before a consonant.
          if ((next == 0) || (prev == 'C') || (prev == 'S') || (prev == 'P')
              || (prev == 'T') || (prev == 'G'))
            break;
          if ((next == 'A') || (next == 'E') || (next == 'I') || (next == 'O')
              || (next == 'U'))
            resu.append('H');
          break;

        case 'W':
        case 'Y':
          if ((next == 'A') || (next == 'E') || (next == 'I') || (next == 'O')
              || (next == 'U'))
            resu.append(c);
          break;

        case 'B':
          if ((prev != 'M') || (next != 0))
            resu.append(c);
          break;

        case 'Q':
          resu.append('K');
          break;

        case 'X':
          resu.append("KS");
          break;

        case 'F':
        case 'J':
        case 'L':
        case 'M':
        case 'N':
        case 'R':
          resu.append(c);
          break;

        case 'V':
          resu.append('F');
          break;

        case 'Z':
          resu.append('S');
          break;

        case 'K':
          if (i > 0 ) {
            if ( prev != 'C' )
              resu.append('K');
          } else
            resu.append( 'K' );
          break;

        case 'C':
          // Checked in order: silent in SCI, SCE, SCY; X in CIA; S before I, E, Y; K for SCH with
          // the H skipped; X for CH before a vowel, otherwise K.
          if ((prev == 'S') && ((next == 'I') || (next == 'E') || (next == 'Y')))
            break;

          if ((next == 'I') && (nextnext == 'A')) {
            resu.append('X');
            break;
          }

          if ((next == 'I') || (next == 'E') || (next == 'Y')) {
            resu.append('S');
            break;
          }

          if ( (prev == 'S') && (next == 'H') ) {
            resu.append('K');
            i++; // skip over h in sch
            break;
          }

          if (next == 'H') {
            if ((nextnext == 'A') || (nextnext == 'E') || (nextnext == 'I')
                || (nextnext == 'O') || (nextnext == 'U'))
              resu.append('X');
            else
              resu.append('K');
            break;
          }

          resu.append('K');
          break;

        case 'D':
          if ((next == 'G') && ((nextnext == 'I') || (nextnext == 'E') || (nextnext == 'Y'))) {
            resu.append('J');
            i++; // skip over g in dg
          } else
            resu.append('T');
          break;

        case 'G':
          // G is silent before H unless a vowel follows the H, and before N except at the start;
          // GE, GI and GY give J.
          if ( ( (next == 'H') && (nextnext == 0) )
              || ( (next == 'H') && (nextnext != 'A') && (nextnext != 'E') && (nextnext != 'I') && (nextnext != 'O') && (nextnext != 'U') )
              || ( (i > 0) && (next == 'N') ))
            break; // silent g in gh at the end or gne or similar

          if ( (prev != 'G') && ((next == 'E') || (next == 'I') || (next == 'Y'))) {
            resu.append('J');
            break;
          }

          resu.append('K');
          break;

        case 'P':
          if (next == 'H')
            resu.append('F');
          else
            resu.append('P');
          break;

        case 'S':
          if ((next == 'H') || ( (next == 'I') && ((nextnext == 'O') || (nextnext == 'A'))))
          resu.append('X');
          else
            resu.append('S');
          break;

        case 'T':
          // TIA and TIO give X, T before CH is silent, and TH gives the digit zero.
          if ( (next == 'I') && ( (nextnext == 'A') || (nextnext == 'O') ) )
            resu.append('X');
          else if ( (next == 'C') && (nextnext == 'H') )
            break;
          else if (next == 'H')
            resu.append('0');
          else
            resu.append('T');
          break;

        default:
          // skipped
      }
    }

    if( resu.length() == 0 )
      return "A";

    if( resu.length() > maxlen )
      resu.setLength( maxlen );

    return resu.toString();
  }
  public static String soundex(String s, int maxlen) {
    s = upper(s); // upper with latin map

    if (s.length() <= 1) {
      if (s.length() == 0)
        return "A";
      return s;
    }

    // GUI and GUE must run before GU, which would otherwise consume their G and U.
    s = s.replace("GUI", "KI");
    s = s.replace("GUE", "KE");
    s = s.replace("GA", "KA");
    s = s.replace("GO", "KO");
    s = s.replace("GU", "K");
    s = s.replace("CA", "KA");
    s = s.replace("CO", "KO");
    s = s.replace("CU", "KU");
    s = s.replace('Q', 'K');
    s = s.replace("CC", "K");
    s = s.replace("CK", "K");

    StringBuffer sb = new StringBuffer(Math.max(8,s.length())).append(s);

    // Starts at 1 so a leading vowel stays.
    for (int i = 1; i < sb.length(); i++) {
      char c = sb.charAt(i);
      if ((c == 'E') || (c == 'I') || (c == 'O') || (c == 'U'))
        sb.setCharAt(i, 'A');
    }

    s = sb.toString();

    s = s.replace("MAC", "MCC");
    s = s.replace("ASA", "AZA");
    s = s.replace("KN", "NN");
    s = s.replace("PF", "FF");
    s = s.replace("SCH", "SSS");
    s = s.replace("PH", "FF");

    sb.setLength(0);
    sb.append(s);

    int i = 0;
    while (i < sb.length()) {
      char c = sb.charAt(i);

      // H is kept only after C or S and Y only after A; a final A, T, D or S is dropped once if
      // more than one letter remains.
      if (c == 'H') {
        if ((i != 0) && ((sb.charAt(i - 1) == 'C') || (sb.charAt(i - 1) == 'S')))
          i++;
        else
          sb.deleteCharAt(i);
      } else if (c == 'Y') {
        if ((i != 0) && (sb.charAt(i - 1) == 'A'))
          i++;
        else
          sb.deleteCharAt(i);
      } else if ( (i == sb.length()-1) && (sb.length() > 1) &&
          ( (c == 'A') || (c == 'T') || (c == 'D') || (c == 'S') ) )
        sb.deleteCharAt(i);
      else
        i++;
    }

    i = 1;
    while (i < sb.length()) {
      if (sb.charAt(i) == 'A')
        sb.deleteCharAt(i);
      else
        i++;
    }

    // Starts at 1, so the first letter never merges with the second: PHILIP gives "FFLP".
    i = 1;
    while (i < sb.length() - 1) {
      if (sb.charAt(i) == sb.charAt(i + 1))
        sb.deleteCharAt(i);
      else
        i++;
    }

    if (sb.length() > maxlen)
      sb.delete(maxlen, sb.length());
    else if (sb.length() == 0)
      return "A";
    return sb.toString();
  }

  private static int min(int a, int b, int c)  {
    if (a <= b) {
      if (a <= c)
        return a;
      return c;
    }

    if (b <= c)
      return b;
    return c;
  }

  /**
   * computes the levenshtein distance between two strings; the strings should
   * be shorter than 63 chars (longer strings are compared on the 63 first chars)
   *
   * @param s string to compare
   * @param t string to compare
   * @return levenshtein-distance
   */
  public static int levenshtein(String s, String t) {
    // Reuses a pooled matrix when one is available, else allocates one; finally returns it to the
    // pool.
    LevenshteinArray array = levenshteinArrayPool.get();
    if(array == null )
      array = new LevenshteinArray();

    try {
      // Capping at 63 keeps byte indexes and distances inside the 64-wide matrix.
      byte n = (byte)Math.min( 63, s.length() );
      byte m = (byte)Math.min( 63, t.length() );

      // Only the n+1 by m+1 corner is reset, which is all the recurrence reads, so values left by
      // earlier calls do no harm.
      for (byte i = 0; i <= n; i++) {
        for (byte j = 0; j <= m; j++) {
          if (i == 0)
            array.set( 0, j, j );

          else if (j == 0)
            array.set( i, 0, i );

          else
            array.set( i, j, (byte)0 );
        }
      }

      // Equal characters copy the diagonal; otherwise one plus the least of deletion, insertion
      // and substitution. KITTEN against SITTING gives 3.
      for (byte i = 1; i <= n; i++) {
        for (byte j = 1; j <= m; j++) {
          if (s.charAt(i-1) == t.charAt(j-1))
            array.set( i, j, array.get(i - 1, j - 1) );
          else
            array.set( i, j,
                ( (byte) (1 + min(array.get(i - 1, j), array.get( i, j - 1 ), array.get(i - 1, j - 1))) ) );
        }
      }

      return array.get(n, m);
    } finally {
      levenshteinArrayPool.release( array );
    }
  }
}
