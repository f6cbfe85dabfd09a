package be.belvino.util.data;

/**
 * Provides LRU cache for int key -> int value.
 *
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 *
 * Example:
 * <pre>
 *
 *  static private final CacheIntInt cacheStatement=new CacheIntInt( 2000 );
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

public final class CacheIntInt extends CacheObjectObject<Integer,Integer>{

    /**
     * Create cache item.
     *
     * @param  			maxCount the maximum number of items in the cache.
     */

    public CacheIntInt( int maxCount ){
        super( maxCount );
    }

    /**
     * Remove by int key.
     *
     * @return    		true if entry was removed.
     */

    public boolean remove( int keyinst ){
        // The int key is boxed; true only when the base remove reports a live, non-null value.
        return super.remove( keyinst ) != null;
    }

    /**
     * Copy all int keys to array.
     *
     * @return  		copy of all int keys.
     */

    public int[] getKeys(){

        // Keys come in HashMap order, not in order of use.
        int[] keys = new int[size()];
        int n = 0;

        for( int key : map.keySet() )
            keys[n++] =key;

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
        for( Item<Integer,Integer> item : map.values() )
            values[n++] = item.value;

        return values;

    }

    /**
     * Get int value by int key.
     *
     * @return  		int value matching int key or <tt>def</tt> if value is not
     * known.
     */

    public int get( int key, int def ){

        // Through the base get, so hits and misses are counted and the entry becomes most recent.
        Integer value = super.get( key );

        if( value == null )
            return def;

        return value;

    }

    /**
     * Store int value for int key.
     */

    public void put( int key, int value ){
        super.put( key, value );
    }

}
