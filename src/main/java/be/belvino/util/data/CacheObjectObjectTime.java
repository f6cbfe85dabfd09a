package be.belvino.util.data;

/**
 * Provides LRU cache for key -> value.
 * <p>
 * This class cannot store <tt>null</tt> value.
 * <p>
 * In case of multiple threads it is up to the calling code to
 * provide sufficient synchronization.
 * <p>
 * Example:
 * <pre>
 * <code>
 * 		static private final CacheObjectObjectTime<K,V> cacheStatement=new CacheObjectObjectTime<K,V>( 2000, 60 );
 * 		...
 * 		V o = cacheStatement.get( key );
 *  	if( o != null ) return o;
 *   	o = createNewValue();
 *    	cacheStatement.put( key, o );
 *    	return o;
 * 	</code>
 * </pre>
 *
 * @param <K>   			Object key.
 */

public final class CacheObjectObjectTime<K,V> extends CacheObjectObject<K,V>{

	private final long delay;

	/**
	 * Create cache item.
	 *
	 * @param  			maxCount the maximum number of items in the cache.
	 * @param  			delay Delay in milliseconds in cache.
	 */

	public CacheObjectObjectTime( int maxCount, long delay ){
		super( maxCount );
		this.delay = delay;
	}

    /**
     * Always trim, so that expired items are removed.
     *
     * @return <tt>True</tt>.
     */

    @Override
	protected boolean alwaysTrim(){
		// Lets trim() sweep expired entries even when size is at or below the trim size.
		return true;
	}

	/**
	 * Store cache entry.
	 * This entry expires after the configured delay.
	 *
	 * @param key Key to add.
	 * @param value Value to add.
	 */

	@Override
	public V put( K key, V value ){
		// Each entry gets the delay given to the constructor.
		return put( key, value, delay );
	}

	/**
	 * Create a new timed cache entry matching <tt>key</tt>.
	 *
	 * @param key Key of new entry.
	 * @param value Value of new entry.
	 * @return  New item inserted in cache map.
	 */

	@Override
	protected Item<K,V> create( K key, V value, long delay ){

		// Null is refused because check() treats a null value as expired.
		if( value == null )
			throw new NullPointerException( "CacheObjectObjectTime may not contain null value" );

		return new ItemTime<K,V>( key, value, delay );

	}

	/**
	 * Never reuse an existing entry; a new one is always created.
	 *
	 * @return  	<tt>False</tt>.
	 */

	@Override
	protected boolean reuse(){
		// Every put creates a fresh item, which restarts the expiry window for that key.
		return false;
	}

	/**
	 * Timed cache item.
	 */

	private static final class ItemTime<K,V> extends Item<K,V>{

		/**
		 * Last time value is known.
		 */

		private final long limit;

		ItemTime( K key, V value, long delay ){
			super( key, value );
			// Absolute deadline; example: with a delay of 60000 the entry stays valid for 60
			// seconds after put.
			this.limit = System.currentTimeMillis()+delay;
		}

		@Override
		boolean check(){
			return check( System.currentTimeMillis() );
		}

		@Override
		boolean check( long t ){

			if( value == null )
				return false;

			// Valid strictly before the deadline.
			if( t < limit )
				return true;

			// On expiry the value is dropped and the tick reset to 0, so the item sorts as oldest
			// and later checks fail at once.
			this.modified = 0;
			this.value = null;

			return false;

		}

	}

}
