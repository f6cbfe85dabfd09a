package be.belvino.util.data;

/**
 * Provides LRU cache for int key -> value.
 *
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 *
 * Example:
 * <pre>
 *
 *  static private final CacheIntObject cacheStatement=new CacheIntObject( 2000 );
 *
 *  Object o = cache.get( 100 );
 *
 *  if( o != null )
 *      return o;
 *
 *  o = createNewValue();
 *  cache.put( 100, o );
 *
 *  return o;
 *
 * </pre>
 *
 * @param <V>   			Object value.
 */

public final class CacheIntObject<V> extends CacheObjectObject<Integer,V>{

    /**
     * Create cache item.
     *
     * @param  			maxCount the maximum number of items in the cache.
     */

    public CacheIntObject( int maxCount ){
        super( maxCount );
    }

    /**
     * Remove entry by int key.
     *
     * @return  		removed entry or <tt>null</tt> if value is not known.
     */

    public V remove( int keyinst ){
        // The int key is boxed to match the Integer keys of the map.
        return super.remove( keyinst );
    }

    /**
     * Copy all int keys to array.
     *
     * @return  		copy of all int keys.
     */

    public int[] getKeys(){

        int[] keys = new int[size()];
        int n = 0;

        // Keys come in HashMap order, not in order of use.
        for( int key : map.keySet() )
            keys[n++] = key;

        return keys;

    }

    /**
     * Get value by int key.
     *
     * @return  		entry matching int key or <tt>null</tt> if value is not known.
     */

    public V get( int key ){
        // Counts a hit or miss and marks the entry as most recent.
        return super.get( key );
    }

    /**
     * Put value for int key.
     */

    public void put( int key, V value ){
        super.put( key, value );
    }

}
