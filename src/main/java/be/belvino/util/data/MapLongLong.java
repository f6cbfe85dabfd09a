/*
 * Maps long keys to long values in a chained hash table that rehash resizes after each insert and
 * after successful removals from tables of 7 or more buckets. put, remove and get report an absent
 * key with a fixed -1 rather than a caller-given default, so a stored -1 can only be told apart
 * through containsKey.
 */
package be.belvino.util.data;

public final class MapLongLong{
    final private float threshold;

    private Item[] heads;
    /**
     * threshold × split; recomputed by clear and rehash whenever split changes.
     */
    private float t;
    private int split;
    private int size;

    /**
     * Reuses a 7-slot array by nulling it, otherwise allocates; the constructor calls this while
     * heads is still null.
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

    public MapLongLong(){this(0.5f);}
    public MapLongLong(float t){
        if(t<0.35 || t>1) throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = t;
        clear();
    }

    // shrinks the bucket table when sparse, grows it when crowded
    private void rehash(){
        // With threshold 0.5 and 31 buckets t is 15.5: the table halves to 15 when size falls to
        // 15 and grows to 63 once size reaches 47.
        int ssplit;
        if(t < split-size){
            ssplit = split >>> 1;
        }else if(size-split > t){
            ssplit = (split<<1)+1;
        }else{
            return;
        }
        // Nodes are relinked onto the head of their new bucket instead of being copied.
        Item[] hheads = new Item[ssplit];
        int index;
        for(int i=0;i<split;++i){
            for(Item node=heads[i],next;node!=null;node=next){
                next = node.next;
                index = MapObjectInt.index(node.key,ssplit);
                node.next = hheads[index];
                hheads[index] = node;
            }
            heads[i] = null;
        }
        split = ssplit;
        heads = hheads;

        t = threshold*split;
    }
    /**
     * An existing key keeps its item and gets the new value, returning the old one; only a new key
     * is prepended, counted and may trigger rehash.
     */
    public long put(long key,long value){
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

        return -1;
    }
    public long remove(long key){
        int index = MapObjectInt.index(key,split);
        Item prev = heads[index];
        if(prev==null)return -1;
        if(prev.key == key){
            heads[index] = prev.next;
            --size;

            // split stays 2^k−1, so removals shrink no further than 3 buckets.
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
        return -1;
    }
    public long get(long key){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key){
                return item.value;
            }
        }
        return -1;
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
    public boolean containsKey(long key){
        for(Item item=heads[MapObjectInt.index(key,split)];item!=null;item=item.next){
            if(item.key == key) return true;
        }
        return false;
    }

    public int size(){
        return size;
    }
    public boolean isEmpty(){
        return size == 0;
    }

    private static final class Item{
        private long key;
        private long value;
        private Item next;
        Item(long key,long value,Item next){
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }
}
