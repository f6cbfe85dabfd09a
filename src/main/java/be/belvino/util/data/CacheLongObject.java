package be.belvino.util.data;

/**
 * Provides LRU cache for long key -> value.
 *
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 *
 * Example:
 * <pre>
 *
 *  static private final CacheLongObject cacheStatement=new CacheLongObject( 2000 );
 *
 *  Object o = cacheStatement.get( 100 );
 *
 *  if( o == null ){
 *      o=createNewValue();
 *      cacheStatement.put( 100, o );
 *  }
 *
 *  return o;
 *
 * </pre>
 *
 * @param <V>   			Object value.
 */

public final class CacheLongObject<V> extends CacheObjectObject<Long,V>{

    /**
     * Create cache item.
     *
     * @param  			maxCount the maximum number of items in the cache.
     */

    public CacheLongObject( int maxCount ){
        super( maxCount );
    }

    /**
     * Remove entry by long key.
     *
     * @return    		true if entry was removed.
     */

    public boolean remove( long keyinst ){
        // True only when the entry existed and the base remove reports a non-null value.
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
     * Get value by long key.
     *
     * @return  		entry matching long key or <tt>null</tt> if value is not known.
     */

    public V get( long key ){
        // Counts a hit or miss and marks the entry as most recent.
        return super.get( key );
    }

    /**
     * Store value for long key.
     */

    public void put( long key, V value ){
        super.put( key, value );
    }

}
