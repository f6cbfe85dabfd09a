/*
 * Maps long keys to int values in a chained hash table that rehash resizes after each insert and
 * after successful removals from tables of 7 or more buckets. Keyed operations walk the chain
 * MapObjectInt.index picks for the long key; contains and keys scan every bucket. The short put
 * and remove overloads use 0 as default and discard the result.
 */
package be.belvino.util.data;

public final class MapLongInt{
    final private float threshold;
    private Item[] heads;
    private int split;

    private float t;
    private int size;
    public MapLongInt(){this(0.5f);}
    public MapLongInt(float t){
        if(t<0.35 || t>1) throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = t;
        clear();
    }

    // shrinks the bucket table when sparse, grows it when crowded
    private void rehash(){
        // With threshold 0.75 and 7 buckets t is 5.25: the table shrinks when size is 1 or less
        // and grows to 15 buckets at size 13.
        int ssplit;
        if(t < split-size){
            ssplit = split >>> 1;
        }else if(size-split > t){
            ssplit = (split<<1)+1;
        }else{
            return;
        }
        // Items are relinked onto the head of their new bucket, not copied.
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
    public void put(long key,int value){
        put(key,value,0);
    }
    /**
     * Returns the old value when the key exists without changing size; otherwise prepends a new
     * item, rehashes and returns def.
     */
    public int put(long key,int value,int def){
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
    public void remove(long key){
        remove(key,0);
    }
    /**
     * The bucket head is unlinked through heads[index], later items through their predecessor; def
     * comes back when the key is absent.
     */
    public int remove(long key,int def){
        int index = MapObjectInt.index(key,split);
        Item prev = heads[index];
        if(prev==null)return def;
        if(prev.key == key){
            heads[index] = prev.next;
            --size;

            // split stays 2^k−1, so removals stop shrinking at 3 buckets.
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
    /**
     * Collects keys into a new ListLong in bucket order, then chain order within each bucket.
     */
    public ListLong keys(){
        ListLong keyList = new ListLong();
        for(int i=0;i<split;++i){
            for(Item item=heads[i];item!=null;item=item.next){
                keyList.add(item.key);
            }
        }
        return keyList;
    }
    /**
     * def is returned for an absent key, so callers choose their own marker.
     */
    public int get(long key,int def){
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
    public boolean containsKey(long key){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key) return true;
        }
        return false;
    }

    public void clear(){
        size = 0;
        split = 7;
        t = threshold*split;
        // Reuses a 7-slot array by nulling its slots, otherwise allocates; heads is null on the
        // constructor's call.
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

    private static final class Item{
        long key;
        int value;
        Item next;
        Item(long key,int value,Item next){
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }
}
