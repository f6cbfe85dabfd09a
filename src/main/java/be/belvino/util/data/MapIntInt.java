/*
 * Maps int keys to int values in a chained hash table that rehash resizes after each insert and
 * after successful removals from tables of 7 or more buckets. Keyed operations pick a bucket via
 * MapObjectInt.index and walk its chain; value searches, exports and iterators scan every bucket
 * in index order.
 */
package be.belvino.util.data;

import java.util.NoSuchElementException;

public final class MapIntInt{
    final private float threshold;
    private Item[] heads;
    /**
     * Bucket count, equal to heads.length; starting at 7, halving and growing by 2s+1 keep it of
     * the form 2^k−1 (1, 3, 7, 15…).
     */
    private int split;

    /**
     * threshold × split, the slack rehash tolerates between size and split in either direction.
     */
    private float t;
    private int size;
    private void reset(){
        size = 0;
        split = 7;
        t = threshold*split;
        heads = new Item[split];
    }
    public MapIntInt(){this(0.5f);}
    public MapIntInt(float t){
        if(t<0.35 || t>1) throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = t;
        reset();
    }

    // shrinks the bucket table when sparse, grows it when crowded
    private void rehash(){
        // With threshold 0.5 and 7 buckets t is 3.5: the table grows to 15 buckets at size 11 and
        // shrinks once size is 3 or less, so a fresh map's first put already shrinks it to 3
        // buckets. Only one step happens per call.
        int ssplit;
        if(t < split-size){
            ssplit = split >>> 1;
        }else if(size-split > t){
            ssplit = (split<<1)+1;
        }else{
            return;
        }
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
    public int put(int key,int value){
        // Integer.MIN_VALUE marks a new key, so a stored MIN_VALUE looks the same unless
        // containsKey is checked.
        return put(key,value,Integer.MIN_VALUE);
    }
    /**
     * Overwrites an existing key in place and returns its old value without touching size or the
     * table; otherwise prepends a new item and returns def.
     */
    public int put(int key,int value,int def){
        int index = MapObjectInt.index(key,split);
        for(Item item=heads[index];item!=null;item=item.next){
            if(item.key == key){
                int o = item.value;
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
     * The bucket head is handled apart from later nodes because it is unlinked through
     * heads[index], not through a predecessor.
     */
    public int remove(int key,int def){
        int index = MapObjectInt.index(key,split);
        Item prev = heads[index];
        if(prev==null)return def;
        if(prev.key == key){
            heads[index] = prev.next;
            --size;

            // Since split is 2^k−1, this lets removals shrink 7 buckets to 3 at most; smaller
            // tables resize only on put.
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
    public int get(int key,int def){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key){
                return item.value;
            }
        }
        return def;
    }

    public boolean contains(int value){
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

    public void clear(){
        for(int i=0;i<split;++i)heads[i] = null;
        reset();
    }

    public int size(){
        return size;
    }
    public boolean isEmpty(){
        return size == 0;
    }

    public int[] getKeys(){
        // Sized from size and filled in bucket order, so it relies on size matching the number of
        // linked items.
        int[] arr = new int[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item item=heads[k];item!=null;item=item.next){
                arr[i++] = item.key;
            }
        }
        return arr;
    }
    public int[] getValues(){
        int[] arr = new int[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item item=heads[k];item!=null;item=item.next){
                arr[i++] = item.value;
            }
        }
        return arr;
    }
    public IntPair[] getPairs(){
        IntPair[] arr = new IntPair[size];
        int i = 0;
        for(int k=0;k<split;++k){
            for(Item item=heads[k];item!=null;item=item.next){
                arr[i++] = new IntPair(item.key,item.value);
            }
        }
        return arr;
    }

    private static final class Item{
        int key;
        int value;
        Item next;
        Item(int key,int value,Item next){
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    public IntIterator valueIterator(){
        return new IntIterator(true);
    }
    public IntIterator keyIterator(){
        return new IntIterator(false);
    }
    public final class IntIterator implements be.belvino.util.data.IntIterator{
        private Item item;
        final private boolean value;
        private int index = -1;
        /**
         * Starting index at -1 lets the loop advance to the first non-empty bucket, leaving item
         * null for an empty map.
         */
        private IntIterator(boolean value){
            this.value = value;
            while(item == null && ++index < split)item = heads[index];
        }

        public boolean hasNext(){
            return item != null;
        }

        public int next(){
            if(!hasNext())throw new NoSuchElementException();
            int v = value?item.value:item.key;
            item = item.next;
            while(item == null && ++index < split)item = heads[index];
            return v;
        }
    }
}
