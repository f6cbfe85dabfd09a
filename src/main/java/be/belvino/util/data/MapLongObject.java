/*
 * Keeps a hash map from primitive long keys to object values as an array of singly linked chains,
 * so keys are never boxed. Each key lands in bucket MapObjectInt.index(key, split), the
 * non-negative remainder of the key by the bucket count. put and remove change one chain, adjust
 * size and then call rehash, which halves or roughly doubles the bucket count when size strays too
 * far from it. get and containsKey walk one chain, while contains and valueIterator walk every
 * chain in bucket order.
 */
package be.belvino.util.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapLongObject<V>
{
  /**
   * Bucket array whose length always equals split; each slot holds the head of a chain of items,
   * or null.
   */
  private Item<V>[] heads;
  /**
   * Bucket count; starting at 7 and changing only by halving or by doubling plus one, it is always
   * one less than a power of two (1, 3, 7, 15, ...).
   */
  private int split;
  private int size;

  /**
   * Slack allowed between size and split before rehash resizes, equal to threshold * split and
   * recomputed whenever split changes.
   */
  private float limit;
  private final float threshold;

  /**
   * Resets to 7 empty buckets, reusing the current array when it already has 7 slots.
   */
  public void clear()
  {
    size = 0;
    split = 7;
    limit = threshold * split;

    if (heads != null && heads.length == split) for (int i = 0; i < split; i++) heads[i] = null;
    else heads = new Item[split];
  }

  public MapLongObject()
  {
    this(0.5f);
  }

  public MapLongObject(float threshold)
  {
    if (threshold < 0.35 || threshold > 1) { throw new IllegalArgumentException("threshold must be between 0.35 and 1"); }

    this.threshold = threshold;
    clear();
  }

  private void rehash()
  {
    int split;
    // Shrinks when size drops below split - limit and grows when size exceeds split + limit; with
    // threshold 0.5 and 7 buckets (limit 3.5) that means 3 entries or fewer, or 11 or more, moving
    // to 3 or 15 buckets.
    if (limit < this.split - size)
    {
      split = this.split >>> 1;
    }
    else if (size - this.split > limit)
    {
      // possibly rehash
      split = (this.split << 1) + 1;
    }
    else
    {
      // no need to rehash
      return;
    }

    // Items are relinked into the new array rather than copied, each pushed onto the head of its
    // new bucket, so the order within a chain changes.
    Item<V>[] heads = new Item[split];

    for (int index1 = 0; index1 < this.split; index1++)
    {
      Item<V> item = this.heads[index1];
      while (item != null)
      {
        Item<V> nextItem = item.next;

        // find the new index we now belong to
        int index2 = MapObjectInt.index(item.key, split);

        // and become the new head from that bucket
        item.next = heads[index2];
        heads[index2] = item;

        // check the next item
        item = nextItem;
      }
      this.heads[index1] = null;
    }

    this.split = split;
    this.heads = heads;
    this.limit = threshold * this.split;
  }

  public Object put(long key, V value)
  {
    int index = MapObjectInt.index(key, split);
    Item<V> item = heads[index];

    while (item != null)
    {
      if (item.key == key)
      {
        V old = item.value;
        item.value = value;
        return old;
      }

      item = item.next;
    }

    // Only a new key is pushed to the front of its chain and grows size; a replaced value is
    // returned and leaves the structure as it was.
    heads[index] = new Item<V>(key, value, heads[index]);
    size++;
    rehash();
    return null;
  }

  public V remove(long key)
  {
    int index = MapObjectInt.index(key, split);
    Item<V> item = heads[index];

    if (item == null) { return null; }

    if (item.key == key)
    {
      heads[index] = item.next;
      size--;
      // Only tables with more than 4 buckets may shrink on removal, so removals alone never take
      // the table below 3 buckets.
      if (split > 4) rehash();
      return item.value;
    }

    Item<V> prev = item;
    // Walks with a trailing pointer so a matching item can be unlinked from its predecessor.
    while ((item = prev.next) != null)
    {
      if (item.key == key)
      {
        prev.next = item.next;
        size--;
        if (split > 4) rehash();
        return item.value;
      }

      prev = item;
    }

    return null;
  }

  public V get(long key)
  {
    Item<V> item = heads[MapObjectInt.index(key, split)];
    while (item != null)
    {
      if (item.key == key) { return item.value; }
      item = item.next;
    }

    return null;
  }

  /**
   * Linear scan over every chain using the stored value's equals, so its cost grows with split
   * plus size.
   */
  public boolean contains(Object value)
  {
    for (int index = 0; index < split; index++)
    {
      Item<V> item = heads[index];
      while (item != null)
      {
        if (item.value.equals(value)) { return true; }
        item = item.next;
      }
    }

    return false;
  }

  public Iterator<V> valueIterator()
  {
    return new ItemIterator();
  }

  public boolean containsKey(long key)
  {
    Item<V> item = heads[MapObjectInt.index(key, split)];
    while (item != null)
    {
      if (item.key == key) { return true; }
      item = item.next;
    }

    return false;
  }

  public int size()
  {
    return size;
  }

  public boolean isEmpty()
  {
    return size == 0;
  }

  private static final class Item<V>
  {
    Item(final long key, final V value, final Item<V> next)
    {
      this.key = key;
      this.value = value;
      this.next = next;
    }

    private long key;
    private V value;
    private Item<V> next;
  }

  /**
   * Walks buckets in index order and each chain from its head; index is the next bucket to load
   * and item the next item to return.
   */
  private final class ItemIterator implements Iterator<V>
  {
    int index;
    Item<V> item;

    public void remove()
    {
      throw new IllegalStateException("not implemented");
    }

    public boolean hasNext()
    {
      // Empty buckets are skipped lazily, so repeated hasNext calls do no further work once an
      // item is found.
      while (item == null)
      {
        if (index >= split) return false;
        item = heads[index++];
      }

      return true;
    }

    public V next()
    {
      if (!hasNext()) { throw new NoSuchElementException(); }

      // The finally block advances item after its value has been read, so next returns the current
      // value and leaves the iterator on its successor.
      try
      {
        return item.value;
      }
      finally
      {
        item = item.next;
      }
    }
  }
}
