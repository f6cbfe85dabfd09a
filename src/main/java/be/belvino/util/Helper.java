/*
 * Static helpers for null-tolerant equality and ordering, for unwrapping exception chains, for
 * comparators over several object types, and for reflective method calls and array searches. The
 * equals overloads back both indexOf methods, and getCause feeds toString. The array methods go
 * through java.lang.reflect.Array, so primitive arrays work too.
 */
package be.belvino.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Comparator;

public final class Helper {
	/**
	 * The same reference, including two nulls, is equal; otherwise a null on either side makes the
	 * result false before a.equals(b) is called.
	 */
	public static boolean equals(Object a,Object b){
		if(a==b) return true;
		return a!=null && b!=null && a.equals(b);
	}

	/**
	 * Two null arrays are equal; otherwise the arrays must have equal length and pairwise equal
	 * elements under equals(Object,Object), so {null} equals {null}.
	 */
	public static boolean equals(Object a[],Object b[]){
		if(a==b) return true;
		if(a==null || b==null || a.length != b.length) return false;
		for(int i=0;i<a.length;i++) if(!equals(a[i],b[i])) return false;
		return true;
	}

	/**
	 * handles null objects, a null object is smaller than all other objects; two null's are equal
	 * @param a a
	 * @param b b
	 * @param <O> object type
	 * @return see Comparable.compareTo
	 */
	public static <O extends Comparable<O>> int compare(O a,O b){
		if(a!=null && b!=null) return a.compareTo(b);
		if(a!=null) return 1;
		if(b!=null) return -1;
		return 0;
	}

	/**
	 * Follows getCause links first. Only when a throwable has no cause does it step to an
	 * SQLException's next exception, and then it resumes following causes from there; for non-null
	 * input it returns the last throwable reached.
	 */
	public static Throwable getCause(Throwable x){
		while(true){
			if(x.getCause()!=null){ x = x.getCause(); continue; }
			if(x instanceof SQLException && ((SQLException)x).getNextException()!=null){ x = ((SQLException)x).getNextException(); continue; }
			return x;
		}
	}

	/**
	 * Only the innermost throwable from getCause is printed, so the messages and frames of outer
	 * wrappers are not in the result.
	 */
	public static String toString(Throwable x){
		StringWriter sw = new StringWriter(1024);
		getCause(x).printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Orders Code objects by StringHelper.compare of their id fields; if either argument is not a
	 * Code, they count as equal.
	 */
	public static final Comparator<Object> COMPARATOR_CODE_ID = new Comparator<Object>(){
		public int compare(Object o1,Object o2){
			if(!(o1 instanceof Code)) return 0;
			if(!(o2 instanceof Code)) return 0;
			return StringHelper.compare(((Code)o1).id,((Code)o2).id);
		}
	};

	public static final Comparator<Object> COMPARATOR_CODE_TEXT = new Comparator<Object>(){
		public int compare(Object o1,Object o2){
			if(!(o1 instanceof Code)) return 0;
			if(!(o2 instanceof Code)) return 0;
			return StringHelper.compare(((Code)o1).name,((Code)o2).name);
		}
	};

	/**
	 * Orders Item objects by the difference of their id fields; non-Item arguments compare as 0.
	 */
	public static final Comparator<Object> COMPARATOR_ITEM_ID = new Comparator<Object>(){
		public int compare(Object o1,Object o2){
			if(!(o1 instanceof Item)) return 0;
			if(!(o2 instanceof Item)) return 0;
			return ( (Item)o1 ).id - ( ( Item )o2 ).id;
		}
	};

	public static final Comparator<Object> COMPARATOR_ITEM_TEXT = new Comparator<Object>(){
		public int compare(Object o1,Object o2){
			if(!(o1 instanceof Item)) return 0;
			if(!(o2 instanceof Item)) return 0;
			return StringHelper.compare( ( ( Item )o1 ).name, ( ( Item )o2 ).name );
		}
	};

	/**
	 * Orders by File.length(); non-File arguments compare as 0.
	 */
	public static final Comparator<Object> FILE_SIZE_COMPARATOR = new Comparator<Object>(){
		public int compare(final Object arg0,final Object arg1) {
			if (!(arg0 instanceof File)) return 0;
			if (!(arg1 instanceof File)) return 0;
			long l0 = ((File)arg0).length();
			long l1 = ((File)arg1).length();
			if (l0 > l1) return 1;
			if (l0 < l1) return -1;
			return 0;
		}
	};

	/**
	 * Compare objects returning numeric values as numeric values.
	 * For example, the object "test 6 blabla" is ALPHABETICALLY SMALLER than "test 12 blablabla".
	 * BUT when it comes to numeric values, 6 is clearly smaller than 12. This comparator takes that in account.
	 */
	public static final Comparator<Object> APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR = new Comparator<Object>(){
		// Nulls sort first. Otherwise each argument's toString() is split by Tokenizer with a
		// space separator, and tokens are compared in pairs: as ints when StringHelper.isInteger
		// accepts both, else by String.compareTo. The first difference decides, and a string whose
		// tokens run out first is smaller. Example: "test 6 b" against "test 12 a" ties on "test",
		// then 6 < 12 gives -1, although "6" sorts after "12" as text.
		public int compare(final Object arg0,final Object arg1) {
			if(arg0==null || arg1==null) return arg0!=null?1:arg1!=null?-1:0;
			if(arg0==arg1) return 0;
			final String s0 = arg0.toString(), s1 = arg1.toString();
			if(s0.equals(s1)) return 0;
			final Tokenizer t0 = new Tokenizer(s0,' ');
			final Tokenizer t1 = new Tokenizer(s1,' ');
			while(true){
				String a0 = t0.hasNext() ? t0.nextToken() : null;
				String a1 = t1.hasNext() ? t1.nextToken() : null;
				if(a0==null || a1==null) return a0!=null?1:a1!=null?-1:0;
				if(StringHelper.isInteger(a0) && StringHelper.isInteger(a1)){
					try{
						// If parseInt throws, the catch falls through to the text comparison
						// below.
						int i0 = Integer.parseInt(a0), i1 = Integer.parseInt(a1);
						if(i0>i1) return 1;
						if(i0<i1) return -1;
						continue;
					}catch(Exception x){
						// ignore
					}
				}
				final int i = a0.compareTo(a1);
				if(i!=0) return i;
			}
		}
	};

	/**
	 * Takes the first entry of getMethods, which lists public methods including inherited ones,
	 * whose name and parameter count match; argument types are not checked. Because getMethods
	 * returns methods in no set order, overloads with the same count may resolve to either one. A
	 * null argValues matches only no-argument methods.
	 */
	public static Object invoke(final Object o,final String method,final Object[] argValues) throws IllegalArgumentException,IllegalAccessException,InvocationTargetException {
		final int nrArgValues = argValues==null ? 0 : argValues.length;
		final Method[] methods = o.getClass().getMethods();
		for(int i=0;i<methods.length;i++){
			if(methods[i].getName().equals(method) && methods[i].getParameterTypes().length==nrArgValues)
				return methods[i].invoke(o,argValues);
		}
		throw new IllegalAccessException(method);
	}

	/**
	 * Array.get boxes primitive elements, so the search value must be of the boxed type:
	 * indexOf(new int[]{3,5}, 5) returns 1, while a Long 5 gives -1.
	 */
	public static int indexOf(final Object array,final Object object){
		if (array != null && array.getClass().isArray()) {
			final int l = Array.getLength(array);
			for (int i=0;i<l;i++)
				if (Helper.equals (object, Array.get(array, i))) return i;
			return -1;
		} else throw new IllegalArgumentException("not an array " + array);
	}

	public static int indexOf(final Object[] array,final Object object){
		if (array != null) {
			for (int i=0;i<array.length;i++)
				if (Helper.equals (object, array [i])) return i;
			return -1;
		} else throw new IllegalArgumentException("not an array " + array);
	}

	/**
	 * Joins elements with String.valueOf and a comma, without spaces or brackets, so {1, null}
	 * gives "1,null" and an empty array gives an empty string.
	 */
	public static String arrayToString(final Object array){
		if (array != null && array.getClass().isArray()) {
			final StringBuilder result = new StringBuilder ();
			final int l = Array.getLength(array);
			for (int i=0;i<l;i++) {
				if (i != 0) result.append(',');
				result.append(String.valueOf(Array.get(array, i)));
			}
			return result.toString ();
		} else throw new IllegalArgumentException("not an array " + array);
	}
}
