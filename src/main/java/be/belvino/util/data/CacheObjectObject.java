package be.belvino.util.data;

import be.belvino.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides LRU cache for key-value pair.
 * <p>
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 * <p>
 * Example:
 * <pre>
 * <code>
 * 		static private final CacheObjectObject<K,V> cache = new CacheObjectObject<K,V>( 2000 );
 * 		...
 * 		public V method( K key ){
 *   		V value = cache.get( key );
 *   		if( value != null )
 *   			return value;
 *   		value = createNewValue( key );
 *   		cache.put( key, value );
 *   		return value
 * 		}
 * </code>
 * </pre>
 * @param <K> Type of key.
 * @param <V> Type of value.
 */

public class CacheObjectObject<K,V>{

    /**
     * Logical clock: each hit and each put takes the next tick, so a higher tick means more recent
     * use.
     */
    private final AtomicInteger counter = new AtomicInteger(); // Used to grant unique number to access
    private final int maxCount; // Maximum number of entries before trim
    private final int trimSize; // Number of entries kept after trim
    protected final HashMap<K,Item<K,V>> map; // Wrapping collection
    private final AtomicInteger hits = new AtomicInteger(); // Number of cache hits
    private final AtomicInteger miss = new AtomicInteger(); // Number of cache miss
    private final AtomicInteger clears = new AtomicInteger(); // Number of cache clear

    /**
     * Visible item in cache.
     * @param <K> Type of key.
     * @param <V> Type of value.
     */

    protected static class Item<K,V> implements Comparable<Item<K,V>>{

        protected final K key; // Item key
        protected V value; // Item value
        protected volatile int modified; // Access counter value at last access

        Item( K key, V value ){
            this.key = key;
            this.value = value;
        }

        /**
         * Base items never expire; subclasses override these checks to report expiry.
         */
        boolean check(){return true;} // Test if value is still known
        boolean check(long t){return true;} // Test if value is still known

		/**
		 * Set time in accesses
		 * @param value time in accesses from start
		 */

		private final void touch( int value ){
            this.modified = value;
        }

        public final int compareTo( Item<K,V> item ){
            // Older access sorts first; ticks are unique per access, so live items do not compare
            // equal in the TreeSet.
            return modified-item.modified;
        }

    }

    /**
     * Create cache item.
     *
     * @param maxCount the maximum number of items in the cache.
     */

    public CacheObjectObject( int maxCount ){

        // At least 4 entries; example: maxCount 2000 keeps 1500 after a trim, maxCount 1 becomes 4
        // and keeps 3.
        this.maxCount = maxCount > 4 ? maxCount : 4;
		this.trimSize = 3 * this.maxCount >> 2; // 3/4 of max count
        this.map = new HashMap<K,Item<K,V>>( this.maxCount );

    }

    /**
     * @return Hits.
     */
    
    public final int getHits(){
        return hits.get();
    }

    /**
     * @return Miss.
     */
    
    public final int getMiss(){
        return miss.get();
    }

    /**
     * @return Number of times cache was cleared.
     */
    
    public final int getResets(){
        return clears.get();
    }

    /**
     * @return Maximal number of items in cache before trim.
     */

    public final int getMaxSize(){
        return maxCount;
    }


    /**
     * @return Current size of cache.
     */

    public final int size(){
        return map.size();
    }

    /**
     * Clear cache content.
     */
    
	public final void clear(){
        map.clear();
        clears.incrementAndGet();
    }

    /**
     * Get cache entry matching <tt>key</tt>.
     *
     * @param key Key to search.
     * @return Value matching <tt>key</tt>, <tt>null</tt> if unknown.
     */

    @SuppressWarnings( "unchecked" )
    public final V get( K key ){

        Item<K,V> item = map.get( key );

        if( item == null ){
            miss.incrementAndGet();
            return null;
        }

        // An expired item counts as a miss; its value is still returned, which for timed items is
        // null.
        if( item.check() ){
            hits.incrementAndGet();
            item.touch( counter.incrementAndGet() );
        }else
            miss.incrementAndGet();

        return item.value;
    }

    /**
     * Remove cache entry matching <tt>key</tt>.
     *
     * @param key Key to remove.
     * @return Entry removed from cache, <tt>null</tt> if not
     * in cache.
     */

    public final V remove( K key ){

        Item<K,V> item = map.remove( key );

        // An expired entry is removed from the map but reported as absent.
        if( item == null || ! item.check() )
            return null;

        return item.value;

    }

    /**
     * Store cache entry.
     *
     * @param key Key to add.
     * @param value Value to add.
     */

    public V put( K key, V value ){
        return put( key, value, 0 );
    }

    /**
     * Store cache entry.
     *
     * @param key Key to add.
     * @param value Value to add.
     * @param timeout Timeout passed to <i>create</i>; ignored by the default implementation.
     * @return Previous value of <i>key</i>, <tt>null</tt> if <i>key</i> was absent from cache.
     */

    public final V put( K key, V value, long timeout ){

        int t = counter.incrementAndGet();

        V old = null;

        Item<K,V> item = map.get( key );

        if( item != null ){

            // An expired old value is reported as null.
            old = item.check() ? item.value : null;

            // Reusing updates the value in place, so size does not change and no trim is needed.
            if( reuse() ){
                item.value = value;
                item.touch( t );
                return old;
            }

        }

        // Otherwise a new item replaces the old one under the same key.
        item = create( key, value, timeout );
        item.touch( t );

        map.put( key, item );

        // Example: with maxCount 2000, adding the 2000th entry trims the cache back to 1500.
        if( map.size() >= maxCount )
            trim();

        return old;

    }

    /**
     * Get flag to trim cache even when it does not exceed the trim size.
     * If <tt>true</tt> this allows derived classes whose items expire
     * to have the expired items removed.
     *
     * @return <tt>True</tt> to always trim cache.
     */

    protected boolean alwaysTrim(){
        return false;
    }

    /**
     * Size insertion cache to maximum allowed size by removing currently less used items.
     * Also remove all already freed items.
     */

    public final void trim(){

        // Number of entries to evict; example: 2000 - 1500 = 500.
        int s = map.size()-trimSize;

        // Nothing to evict and no expiry sweep wanted, or nothing to sweep.
        if( s <= 0 && ( ! alwaysTrim() || map.isEmpty() ) )
            return;

        TreeSet<Item<K,V>> ts = new TreeSet<Item<K,V>>();
        // One timestamp for the whole sweep, so every item is judged against the same instant.
        long limit = System.currentTimeMillis();

        for( Iterator<Item<K,V>> ite = map.values().iterator(); ite.hasNext(); ){

            Item<K,V> item = ite.next();

            // Expired items are removed at once and count toward the eviction quota.
            if( ! item.check( limit ) ){
                ite.remove();
                s--;
                continue;
            }

            // ts holds the s least recently used items seen so far: an older item is added and the
            // newest one kept is dropped.
            if( s > 0 && ( ts.size() < s || ts.last().compareTo( item ) > 0 ) ){

                ts.add( item );

                while( ts.size() > s )
                    ts.remove( ts.last() );

            }

        }

        // remove additional entries
        
        if( s > 0 && ! ts.isEmpty() ){

            Iterator<Item<K,V>>ite=ts.iterator();

            // Evicts the oldest s items; ts is sorted oldest first.
            for( int n = 0; ite.hasNext() && n < s; n++ ){

                Item<K,V> item = ite.next();

                map.remove( item.key );

            }

        }

    }

    /**
     *  Remove all entries with specified value.
     *
     * @param  value Value to remove.
     */

    public final void removeValue( V value ){

        // Removing through the iterator keeps the iteration valid.
        for( Iterator<Map.Entry<K,Item<K,V>>> ite = map.entrySet().iterator(); ite.hasNext(); )
            if( Helper.equals( value, ite.next().getValue().value ) )
                ite.remove();

    }

    /**
     * Create a new cache entry matching <tt>key</tt>.
	 * Default implementation is to return new Item( key, value ).
     *
     * @param key Key of new entry.
     * @param value Value of new entry.
     * @return  New item inserted in cache map.
     */

    protected Item<K,V> create( K key, V value, long timeout ){
        // The timeout is ignored here; only timed subclasses use it.
        return new Item<K,V>( key, value );
    }

    /**
     * If adding to an existing entry, this flag is used to get flag to reuse existing entry (<tt>true</tt>)
	 * or create a new one to be inserted after previous one. If reusing,
	 * last time will be updated. If re-created, the new item will
	 * automatically be inserted after any previous item.
	 * Default implementation is to return <tt>true</tt>.
     *
     * @return  	<tt>True</tt> to re-use existing entry.
     */

    protected boolean reuse(){
        return true;
    }

	/**
	 * @return Keys included in map.
	 */

	public List<K> getKeyList(){

		// Snapshot copy; later cache changes do not affect the list.
		List<K> list = new ArrayList<K>( size() );

		for( K key:map.keySet() )
			list.add( key );

		return list;

	}

}
