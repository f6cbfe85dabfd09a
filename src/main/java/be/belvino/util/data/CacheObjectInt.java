package be.belvino.util.data;

/**
 * Provides LRU cache for key -> int value.
 *
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 *
 * Example:
 * <pre>
 *
 *  static private final CacheObjectInt cacheStatement=new CacheObjectInt( 2000 );
 *
 *  int n = cache.get( key, Char.UNDEFINED_INT );
 *
 *  if( n != Char.UNDEFINED_INT )
 *      return n;
 *
 *  n = createNewValue();
 *  cache.put( key, n );
 *
 *  return n;
 *
 * </pre>
 *
 * @param <K>   			Object key.
 */

public final class CacheObjectInt<K> extends CacheObjectObject<K,Integer>{

    /**
     * Create cache item.
     *
     * @param  maxCount the maximum number of items in the cache.
     */

    public CacheObjectInt( int maxCount ){
        super( maxCount );
    }

    /**
     * Get int value for key.
     *
     * @return  		int value matching key or <tt>def</tt> if value is not
     * known.
     */

    public int get( K key, int def ){

        // Reads through the base class so hits, misses, recency and check() are handled there.
        Integer value = super.get( key );

        if( value == null )
            return def;

        return value;

    }

    /**
     * Put value for key.
     */

    public void put( K key, int value ){
        super.put( key, value );
    }

    /**
     *  Remove all entries with specified value.
     *
     * @param  			value Value to remove.
     */

    public final void removeValue( int value ){
        // The int is boxed before the base class compares values.
        super.removeValue( value );
    }

    /**
     * Copy all int values to array.
     *
     * @return  		copy of all int values.
     */

    public int[] getValues(){

        int[] values = new int[size()];
        int n = 0;

        // Unboxing throws NullPointerException if a null value was stored through the base put.
        for( Item<K,Integer> item: map.values() )
            values[n++] = item.value;

        return values;

    }

}
