/*
 * Maps int keys to objects of type V in a chained hash table that rehash resizes after each insert
 * and after successful removals from tables of 7 or more buckets. put, remove, get and containsKey
 * walk the one chain MapObjectInt.index selects, using null for an absent key; contains, getKeys
 * and both iterators traverse all buckets in index order.
 */
package be.belvino.util.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIntObject<V>{
    final private float threshold;
    private Item<V>[] heads;
    private int split;

    private float t;
    private int size;
    public MapIntObject(){this(0.5f);}
    /**
     * Rejects thresholds outside 0.35 to 1 before clear builds the first table.
     */
    @SuppressWarnings("unchecked")
    public MapIntObject(float t){
        if(t<0.35 || t>1) throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = t;
        clear();
    }

    // shrinks the bucket table when sparse, grows it when crowded
    @SuppressWarnings("unchecked")
    private void rehash(){
        // With threshold 0.35 and 7 buckets t is 2.45: the table shrinks when size is 4 or less
        // and grows to 15 buckets once size reaches 10.
        int ssplit;
        if(t < split-size){
            ssplit = split >>> 1;
        }else if(size-split > t){
            ssplit = (split<<1)+1;
        }else{
            return;
        }
        // The generic array is created raw and cast, hence the unchecked suppression; items move
        // by relinking, not copying.
        Item<V>[] hheads = new Item[ssplit];
        int index;
        for(int i=0;i<split;++i){
            for(Item<V> item=heads[i],next;item!=null;item=next){
                next = item.next;
                index = MapObjectInt.index(item.key,ssplit);
                item.next = hheads[index];
                hheads[index] = item;
            }
            heads[i] = null;
        }
        split = ssplit;
        heads = hheads;

        t = threshold*split;
    }
    /**
     * Returns the replaced value, or null for a new key, so a stored null and a new key look
     * alike; only new keys change size and trigger rehash.
     */
    public Object put(int key,V value){
        int index = MapObjectInt.index(key,split);
        for(Item<V> item=heads[index];item!=null;item=item.next){
            if(item.key == key){
                V o = item.value;
                item.value = value;
                return o;
            }
        }
        heads[index] = new Item<V>(key,value,heads[index]);
        ++size;

        rehash();

        return null;
    }
    /**
     * Returns the removed value or null; the head is unlinked through heads[index], other nodes
     * through their predecessor.
     */
    public V remove(int key){
        int index = MapObjectInt.index(key,split);
        Item<V> prev = heads[index];
        if(prev==null)return null;
        if(prev.key == key){
            heads[index] = prev.next;
            --size;

            // As split is 2^k−1, removals shrink 7 buckets to 3 at most.
            if(split > 4){
                rehash();
            }
            return prev.value;
        }
        for(Item<V> next;(next=prev.next)!=null;prev=next){
            if(next.key == key){
                prev.next = next.next;
                --size;

                if(split > 4){
                    rehash();
                }

                return next.value;
            }
        }
        return null;
    }
    /**
     * null means either an absent key or a stored null; containsKey separates them.
     */
    public V get(int key){
        for(Item<V> item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key){
                return item.value;
            }
        }
        return null;
    }

    public boolean contains(Object value){
        for(int i=0;i<split;++i){
            for(Item<V> item=heads[i];item!=null;item=item.next){
                // A stored null matches only a null argument; other stored values are compared
                // with equals.
                if(item.value==null ? value==null : item.value.equals(value)){
                    return true;
                }
            }
        }
        return false;
    }
    public boolean containsKey(int key){
        for(Item<V> item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public void clear(){
        size = 0;
        split = 7;
        t = threshold*split;
        // Keeps a 7-slot array and nulls it, else allocates; on the constructor's call heads is
        // still null.
        if(heads == null || heads.length != split){
            heads = new Item[split];
        }else{
            for(int i=0;i<split;++i)heads[i] = null;
        }
    }

    public int size(){
        return size;
    }
    public boolean isEmpty(){
        return size == 0;
    }

    public int[] getKeys(){
        // Sized from size, so it relies on size counting exactly the linked items.
        int[] arr = new int[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item<V> item=heads[k];item!=null;item=item.next){
                arr[i++] = item.key;
            }
        }
        return arr;
    }

    private static final class Item<V>{
        int key;
        V value;
        Item<V> next;
        Item(int key,V value,Item<V> next){
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    public Iterator<V> valueIterator(){
        return new ValueIterator();
    }
    /**
     * Yields values bucket by bucket and down each chain; index starts at -1 so the constructor's
     * loop lands on the first non-empty bucket.
     */
    private final class ValueIterator implements Iterator<V>{
        private Item<V> item;
        private int index = -1;
        ValueIterator(){
            while(item == null && ++index < split)item = heads[index];
        }
        /**
         * Removal through the iterator is not supported and always throws.
         */
        public void remove(){
            throw new UnsupportedOperationException("remove not implemented");
        }

        public boolean hasNext(){
            return item != null;
        }

        public V next(){
            if(!hasNext())throw new NoSuchElementException();
            V v = item.value;
            item = item.next;
            while(item == null && ++index < split)item = heads[index];
            return v;
        }
    }
    public IntIterator keyIterator(){
        return new IntIterator();
    }
    public final class IntIterator implements be.belvino.util.data.IntIterator{
        private Item<V> item;
        private int index = -1;
        /**
         * Same bucket walk as ValueIterator but yields keys; item is null at once for an empty
         * map.
         */
        private IntIterator(){
            while(item == null && ++index < split)item = heads[index];
        }

        public boolean hasNext(){
            return item != null;
        }

        public int next(){
            if(!hasNext())throw new NoSuchElementException();
            int v = item.key;
            item = item.next;
            while(item == null && ++index < split)item = heads[index];
            return v;
        }
    }
}
