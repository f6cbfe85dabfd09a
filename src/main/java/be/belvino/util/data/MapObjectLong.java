/*
 * Keeps a hash map from object keys to primitive long values in an array of singly linked chains,
 * so values are never boxed. Buckets are chosen by MapObjectInt.index on the key's hashCode, and
 * each put or remove is followed by rehash, which halves or roughly doubles the bucket count when
 * size strays too far from it. Missing keys yield a caller-chosen default instead of null.
 */
package be.belvino.util.data;

/**
 * Use instead of Map<Object, Long>
 * <ul>
 * <li>Conserves memory</li>
 * <li>avoids all wrapping and unwrapping</li>
 * </ul>
 */
public final class MapObjectLong
{
  /**
   * Bucket array whose length always equals split; each slot heads a chain or is null.
   */
  private Item[] heads;
  private int split;
  private int size;

  private float limit;
  private final float threshold;

  public void clear()
  {
    size = 0;
    // Three starting buckets; every later count is one less than a power of two.
    split = 3;
    limit = threshold * split;

    if (heads != null && heads.length == split) for (int i = 0; i < split; i++) heads[i] = null;
    else heads = new Item[split];
  }

  public MapObjectLong()
  {
    this(0.5f);
  }

  public MapObjectLong(float threshold)
  {
    if (threshold < 0.35 || threshold > 1.0f) { throw new IllegalArgumentException("threshold must be between 0.35 and 1"); }

    this.threshold = threshold;
    clear();
  }

  private void rehash()
  {
    int split;
    // Shrinks when size falls below split - limit and grows when size exceeds split + limit;
    // threshold 1 with 3 buckets keeps anything from 1 to 6 entries in place.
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

    Item[] heads = new Item[split];

    for (int index1 = 0; index1 < this.split; index1++)
    {
      Item item = this.heads[index1];
      while (item != null)
      {
        Item nextItem = item.next;

        // find the new index we now belong to
        int index2 = MapObjectInt.index(item.key.hashCode(), split);

        // and become the new head from that bucket
        item.next = heads[index2];
        heads[index2] = item;

        // check the next item
        item = nextItem;
      }
      // The old slot is cleared once its chain has been moved to the new array.
      this.heads[index1] = null;
    }

    this.split = split;
    this.heads = heads;
    limit = threshold * this.split;
  }

  /**
   * Discards the previous value, so a replacement cannot be told from a new key.
   */
  public void put(Object key, long value)
  {
    put(key, value, 0);
  }

  /**
   * Returns the replaced value, or absentValue when the key was new; the key must be non-null
   * because its hashCode is taken.
   */
  public long put(Object key, long value, long absentValue)
  {
    int index = MapObjectInt.index(key.hashCode(), split);
    Item item = heads[index];

    while (item != null)
    {
      if (item.key.equals(key))
      {
        final long old = item.value;
        item.value = value;
        return old;
      }

      item = item.next;
    }

    // A new key becomes the head of its chain, and only this path grows size and may resize.
    heads[index] = new Item(key, value, heads[index]);
    size++;
    rehash();
    return absentValue;
  }

  public void remove(Object key)
  {
    remove(key, 0);
  }

  /**
   * Returns the removed value, or defaultValue when the key is missing.
   */
  public long remove(Object key, long defaultValue)
  {
    int index = MapObjectInt.index(key.hashCode(), split);
    Item item = heads[index];

    if (item == null) return defaultValue;

    if (item.key.equals(key))
    {
      heads[index] = item.next;
      size--;
      // Nulling the key drops the detached item's reference to the key object.
      item.key = null;
      // Removals rehash only above 4 buckets, so they never shrink the table below 3.
      if (split > 4) rehash();
      return item.value;
    }

    Item prev = item;
    while ((item = prev.next) != null)
    {

      if (item.key.equals(key))
      {
        prev.next = item.next;
        size--;
        item.key = null;
        if (split > 4) rehash();
        return item.value;
      }

      prev = item;
    }

    return defaultValue;
  }

  public long get(Object key, long defaultValue)
  {
    Item item = heads[MapObjectInt.index(key.hashCode(), split)];

    while (item != null)
    {
      if (item.key.equals(key)) { return item.value; }

      item = item.next;
    }

    return defaultValue;
  }

  /**
   * Linear scan of every chain, comparing primitive values with ==.
   */
  public boolean contains(long value)
  {
    for (int index = 0; index < split; index++)
    {
      Item head = heads[index];

      while (head != null)
      {
        if (head.value == value) { return true; }
        head = head.next;
      }
    }

    return false;
  }

  public boolean containsKey(Object key)
  {
    Item item = heads[MapObjectInt.index(key.hashCode(), split)];

    while (item != null)
    {
      if (item.key.equals(key)) { return true; }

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

  /**
   * Chain node holding a key, its long value and the next node in the same bucket.
   */
  private static final class Item
  {
    Object key;
    long value;
    Item next;

    Item(Object key, long value, Item next)
    {
      this.key = key;
      this.value = value;
      this.next = next;
    }
  }
}
