package be.belvino.util.data;

/**
 * Provides LRU cache for long key -> int value.
 *
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 *
 * Example:
 * <pre>
 *
 *  static private final CacheLongInt cacheStatement=new CacheLongInt( 2000 );
 *
 *  int n = cache.get( 100, Char.UNDEFINED_INT );
 *
 *  if( n != Char.UNDEFINED_INT )
 *      return n;
 *
 *  n = createNewValue();
 *  cache.put( 100, n );
 *
 *  return n;
 *
 * </pre>
 *
 */

public final class CacheLongInt extends CacheObjectObject<Long,Integer>{

    /**
     * Create cache item.
     *
     * @param  			maxCount the maximum number of items in the cache.
     */

    public CacheLongInt( int maxCount ){
        super( maxCount );
    }

    /**
     * Remove by long key.
     *
     * @return    		true if entry was removed.
     */

    public boolean remove( long keyinst ){
        // The long key is boxed; true only when the base remove reports a live, non-null value.
        return super.remove( keyinst ) != null;
    }

    /**
     * Copy all long keys to array.
     *
     * @return  		copy of all long keys.
     */

    public long[] getKeys(){

        long[] keys = new long[size()];
        int n = 0;

        // Keys come in HashMap order, not in order of use.
        for( long key: map.keySet() )
            keys[n++] = key;

        return keys;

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
        for( Item<Long,Integer> item: map.values() )
            values[n++] = item.value;

        return values;

    }

    /**
     * Get int value by long key.
     *
     * @return  		int value matching long key or <tt>def</tt> if value is not
     * known.
     */

    public int get( long key, int def ){

        // Through the base get, so hits and misses are counted and the entry becomes most recent.
        Integer value = super.get( key );

        if( value == null )
            return def;

        return value;

    }

    /**
     * Store int value for long key.
     */

    public void put( long key, int value ){
        super.put( key, value );
    }

}
