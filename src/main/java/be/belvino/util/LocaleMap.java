/*
 * Maps locales to values, plus one default value kept in its own field and exposed under a null
 * locale. Locale keys sit in a TreeMap ordered by language, country and variant. get and
 * getNearest use that order to fall back from the exact locale to one with the same language and
 * country, then to one with the same language. Iteration returns the sorted entries, then the
 * default as a live DefaultEntry. After setUnmodifiable, the mutators that check the flag throw
 * UnsupportedOperationException.
 */
package be.belvino.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class LocaleMap<C> implements Iterable<Map.Entry<Locale,C>> {
	/**
	 * Empty strings sort first, so Locale("en") comes before Locale("en","GB") and every other
	 * locale with language en; the tailMap lookups in get and getNearest rely on this.
	 */
	public static final Comparator<Locale> LOCALE_COMPARATOR = new Comparator<Locale>(){
		public int compare(Locale o1,Locale o2){
			int i = o1.getLanguage().compareTo(o2.getLanguage());
			if(i==0){
				i = o1.getCountry().compareTo(o2.getCountry());
				if(i==0) i = o1.getVariant().compareTo(o2.getVariant());
			}
			return i;
		}
	};
	/**
	 * put and putAll(Map) store no null keys or values here, which lets get treat a null lookup
	 * result as absent.
	 */
	private final SortedMap<Locale,C> values = new TreeMap<Locale,C>(LOCALE_COMPARATOR);
	private C defaultvalue;
	/**
	 * Set only by setUnmodifiable and never cleared; a copy made with the copy constructor starts
	 * out modifiable.
	 */
	private boolean immutable;

	public LocaleMap(){
	}

	public <T extends C> LocaleMap(LocaleMap<T> map){
		this();
		putAll(map);
	}

	public void setUnmodifiable(){
		this.immutable = true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o){
		if(!(o instanceof LocaleMap)) return false;
		LocaleMap<?> map = (LocaleMap<?>)o;
		// The immutable flag plays no part in equality, and hashCode below combines the same two
		// parts.
		if(!Helper.equals(defaultvalue, map.defaultvalue)) return false;
		return values.equals(map.values);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode(){
		return (defaultvalue==null ? 0 : defaultvalue.hashCode())*31 + values.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder(values.size()*4);
		sb.append('{');
		boolean b = true;
		for(Map.Entry<?,?> entry : values.entrySet()){
			if(b) b = false;	else sb.append(',');
			sb.append(entry);
		}
		if(defaultvalue!=null) sb.append(b ? "<" : ",<").append(defaultvalue).append('>');
		sb.append('}');
		return sb.toString();
	}

	public void clear(){
		if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable"); 
		defaultvalue = null;
		values.clear();
	}

	public boolean containsLocale(Locale locale){
		if(locale==null) return defaultvalue!=null;
		return values.containsKey(locale);
	}

	public Set<Locale> getLocales(){
		HashSet<Locale> s = new HashSet<Locale>(values.keySet());
		if(defaultvalue!=null) s.add(null);
		return s;
	}

	/**
	 * @return the set of unique languages. Set may contain null if there is a default value.
	 */
	public Set<String> getLanguages(){
		HashSet<String> s = new HashSet<String>();
		for(final Locale item : values.keySet()) s.add(item.getLanguage());
		if(defaultvalue!=null) s.add(null);
		return s;
	}

	/**
	 * @return the set of values.
	 */
	public Collection<C> getValues(){
		// Equal values under different locales collapse into one, so the count can be below
		// size()+1.
		final HashSet<C> s = new HashSet<C>(values.values());
		if(defaultvalue!=null) s.add(defaultvalue);
		return s;
	}

	/**
	 * Walks the TreeMap entries in comparator order, then the default once. Setting i to null
	 * after the sorted entries signals that remove() must now clear the default.
	 */
	private class EntriesIterator implements Iterator<Map.Entry<Locale,C>> {
		private Iterator<Map.Entry<Locale,C>> i = values.entrySet().iterator();
		private boolean defaultLeft = true;

		public boolean hasNext(){
			if(i!=null){
				if(i.hasNext()) return true;
			}
			return defaultLeft && defaultvalue!=null;
		}
		public Map.Entry<Locale,C> next(){
			if(i!=null){
				if(i.hasNext()) return i.next();
				i = null;
			}
			if(defaultLeft && defaultvalue!=null){
				defaultLeft = false;
				return new DefaultEntry();
			}
			throw new NoSuchElementException();
		}
		public void remove(){
			if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
			if(i!=null) i.remove();
			else if(defaultvalue!=null) defaultvalue = null;
			else throw new IllegalStateException(); 
		}
	}

	/**
	 * A live view: getValue reads and setValue writes the current default. Its hashCode is the
	 * value's hash, which is what the Map.Entry contract gives for a null key.
	 */
	private class DefaultEntry implements Map.Entry<Locale,C> {
		public boolean equals(Object o){
			if(!(o instanceof Map.Entry)) return false;
			Map.Entry<?,?> entry = (Map.Entry<?,?>)o;
			if(entry.getKey()!=null) return false;
			return defaultvalue==null ? entry.getValue()==null : defaultvalue.equals(entry.getValue());
		}
		public int hashCode(){
			return defaultvalue==null ? 0 : defaultvalue.hashCode();
		}
		public Locale getKey(){
			return null;
		}
		public C getValue(){
			return defaultvalue;
		}
		public C setValue(C value){
			if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
			C old = defaultvalue;
			defaultvalue = value;
			return old;
		}
		public String toString(){
			return "null=" + defaultvalue;
		}
	}

	public Iterator<Map.Entry<Locale,C>> iterator(){
		return new EntriesIterator();
	}

	public C getByString(String s){
		if(s==null) return defaultvalue;
		return get(StringHelper.parseLocale(s));
	}

	/**
	 * Trace with {en_GB=A, fr=B} and default D: get(en_US) misses exactly; the first key at or
	 * after en_US is fr, a different language; the first key at or after en is en_GB, the same
	 * language, so the result is A. get(de) finds en_GB in both tails and returns D. Only the
	 * first key of each tail is checked, so with en_GB and en_US present, get(en) returns en_GB's
	 * value.
	 */
	public C get(Locale locale){
		if(locale==null) return defaultvalue;
		if(values.isEmpty()) return defaultvalue;
		C c = values.get(locale);
		if(c!=null) return c;
		Iterator<Map.Entry<Locale,C>> i = values.tailMap(new Locale(locale.getLanguage(),locale.getCountry())).entrySet().iterator();
		Map.Entry<Locale,C> entry;
		if(i.hasNext()){
			entry = i.next();
			Locale l = entry.getKey();
			if(locale.getLanguage().equals(l.getLanguage()) &&
				locale.getCountry().equals(l.getCountry())) return entry.getValue();
		}
		i = values.tailMap(new Locale(locale.getLanguage())).entrySet().iterator();
		if(i.hasNext()){
			entry = i.next();
			Locale l = entry.getKey();
			if(locale.getLanguage().equals(l.getLanguage())) return entry.getValue();
		}
		return defaultvalue;
	}

	/**
	 * Runs the same search as get but returns the matched key. It has no default step, so it
	 * returns null when no key fits, even if a default is set.
	 */
	public Locale getNearest(Locale locale){
		if(locale==null) return null;
		if(values.containsKey(locale)) return locale;
		Iterator<Locale> i = values.tailMap(new Locale(locale.getLanguage(),locale.getCountry())).keySet().iterator();
		Locale l;
		if(i.hasNext()){
			l = i.next();
			if(locale.getLanguage().equals(l.getLanguage()) &&
				locale.getCountry().equals(l.getCountry())) return l;
		}
		i = values.tailMap(new Locale(locale.getLanguage())).keySet().iterator();
		if(i.hasNext()){
			l = i.next();
			if(locale.getLanguage().equals(l.getLanguage())) return l;
		}
		return null;
	}

	public boolean isEmpty(){
		return values.isEmpty() && defaultvalue==null;
	}

	public boolean hasDefault(){
		return defaultvalue!=null;
	}

	public boolean hasDefaultOnly(){
		return defaultvalue!=null && values.isEmpty();
	}

	/**
	 * Counts locale entries only and leaves out the default, which isEmpty does consider.
	 */
	public int size(){
		return values.size();
	}

	public void put(Locale locale,C value){
		if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
		// A null value deletes, so put(null, null) clears the default.
		if(locale==null) defaultvalue = value;
		else if(value==null) values.remove(locale);
		else values.put(locale,value);
	}

	public <T extends C> void putAll(LocaleMap<T> map){
		if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
		values.putAll(map.values);
		// Only a non-null source default replaces this one, whereas putAll(Map) assigns the value
		// of a null-keyed entry even when that value is null.
		if(map.defaultvalue!=null) defaultvalue = map.defaultvalue;
	}

	public <T extends C> void putAll(Map<Locale,T> map){
		if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
		for(final Map.Entry<Locale,T> e : map.entrySet()){
			if(e.getKey()==null) defaultvalue = e.getValue();
			else if(e.getValue()==null) values.remove(e.getKey());
			else values.put(e.getKey(),e.getValue());
		}
	}

	public C remove(Locale locale){
		if(immutable) throw new UnsupportedOperationException("this LocaleMap is immutable");
		C c;
		if(locale==null){
			c = defaultvalue;
			defaultvalue = null;
		}else{
			c = values.remove(locale);
		}
		return c;
	}

	/**
	 * Builds a new HashMap with the default under the null key; changes to it do not reach this
	 * map.
	 */
	public Map<Locale,C> asMap(){
		final Map<Locale,C> map = new HashMap<Locale,C>();
		map.putAll(values);
		if (defaultvalue != null) map.put(null, defaultvalue);
		return map;
	}
}
