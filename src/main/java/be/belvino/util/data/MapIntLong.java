/*
 * Maps int keys to long values in a chained hash table resized by rehash after each insert and
 * after successful removals from tables of 7 or more buckets. Keyed lookups walk one chain chosen
 * by MapObjectInt.index; contains, getKeys, getValues and the key iterator scan all buckets, and
 * missing keys yield a caller-given default.
 */
package be.belvino.util.data;

import java.util.NoSuchElementException;

public final class MapIntLong{
    final private float threshold;
    private Item[] heads;
    private int split;

    /**
     * Slack for rehash, kept equal to threshold times split.
     */
    private float t;
    private int size;
    public MapIntLong(){this(0.5f);}
    public MapIntLong(float t){
        if(t<0.35 || t>1) throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = t;
        clear();
    }

    // shrinks the bucket table when sparse, grows it when crowded
    private void rehash(){
        // With threshold 1.0 and 7 buckets t is 7: split−size can never exceed it, so no shrink
        // happens there, while growth to 15 buckets waits until size passes 14.
        int ssplit;
        if(t < split-size){
            ssplit = split >>> 1;
        }else if(size-split > t){
            ssplit = (split<<1)+1;
        }else{
            return;
        }
        // Existing items are relinked at the head of their new bucket rather than copied.
        Item[] hheads = new Item[ssplit];
        int index;
        for(int i=0;i<split;++i){
            for(Item item=heads[i],next;item!=null;item=next){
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
    public long put(int key,long value){
        // Long.MIN_VALUE marks a new key, indistinguishable from a stored MIN_VALUE without
        // containsKey.
        return put(key,value,Long.MIN_VALUE);
    }
    /**
     * Returns the replaced value for an existing key, leaving size unchanged and skipping rehash;
     * a new key is prepended to its chain and def returned.
     */
    public long put(int key,long value,long def){
        int index = MapObjectInt.index(key,split);
        for(Item item=heads[index];item!=null;item=item.next){
            if(item.key == key){
                long o = item.value;
                item.value = value;
                return o;
            }
        }
        heads[index] = new Item(key,value,heads[index]);
        ++size;

        rehash();

        return def;
    }
    /**
     * Returns the unlinked value or def; the bucket head is unlinked through heads[index], later
     * nodes through their predecessor.
     */
    public long remove(int key,long def){
        int index = MapObjectInt.index(key,split);
        Item prev = heads[index];
        if(prev==null)return def;
        if(prev.key == key){
            heads[index] = prev.next;
            --size;

            // split stays 2^k−1, so a removal can shrink 7 buckets to 3 but no lower.
            if(split > 4){
                rehash();
            }
            return prev.value;
        }
        for(Item next;(next=prev.next)!=null;prev=next){
            if(next.key == key){
                prev.next = next.next;
                --size;

                if(split > 4){
                    rehash();
                }

                return next.value;
            }
        }
        return def;
    }
    public long get(int key,long def){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key){
                return item.value;
            }
        }
        return def;
    }

    public boolean contains(long value){
        for(int i=0;i<split;++i){
            for(Item item=heads[i];item!=null;item=item.next){
                if(item.value == value){
                    return true;
                }
            }
        }
        return false;
    }
    public boolean containsKey(int key){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key) return true;
        }
        return false;
    }

    /**
     * Reuses a 7-slot array by nulling it, otherwise allocates one; heads is still null on the
     * constructor's call.
     */
    public void clear(){
        size = 0;
        split = 7;
        t = threshold*split;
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
        // Relies on size equalling the number of linked items, since the array is sized from it.
        int[] arr = new int[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item item=heads[k];item!=null;item=item.next){
                arr[i++] = item.key;
            }
        }
        return arr;
    }
    public long[] getValues(){
        long[] arr = new long[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item item=heads[k];item!=null;item=item.next){
                arr[i++] = item.value;
            }
        }
        return arr;
    }

    private static final class Item{
        int key;
        long value;
        Item next;
        Item(int key,long value,Item next){
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    public IntIterator keyIterator(){
        return new IntIterator();
    }
    public final class IntIterator implements be.belvino.util.data.IntIterator{
        private Item item;
        private int index = -1;
        /**
         * index starts at -1 so the loop reaches bucket 0 first; item stays null when every bucket
         * is empty.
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
