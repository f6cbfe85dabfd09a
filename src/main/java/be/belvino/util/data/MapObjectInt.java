/*
 * Keeps a hash map from object keys to primitive int values in an array of singly linked chains,
 * so values are never boxed. A key's bucket is the non-negative remainder of its hashCode by the
 * bucket count, computed by the static index helpers that the other maps in this package also
 * call. put and remove change one chain, then rehash resizes when size drifts too far from the
 * bucket count. Lookups return a caller-chosen absentValue instead of null when a key is missing.
 */
package be.belvino.util.data;

import java.lang.reflect.Array;

/**
 * Use instead of Map<Object, Integer>
 * <ul>
 * <li>Conserves memory</li>
 * <li>avoids all wrapping and unwrapping</li>
 * </ul>
 *
 * @param <K> Key
 */
public final class MapObjectInt<K>
{
  private Item<K>[] heads;
  /**
   * Bucket count, starting at 3 and always one less than a power of two because it only halves or
   * doubles plus one.
   */
  private int split;
  private int size;

  /**
   * Allowed gap between size and split, threshold * split, recomputed after each resize.
   */
  private float limit;
  private final float threshold;

  public void clear()
  {
    size = 0;
    split = 3;
    limit = threshold * split;

    if (heads != null && heads.length == split) for (int i = 0; i < split; i++) heads[i] = null;
    else heads = new Item[split];
  }

  public MapObjectInt()
  {
    this(0.5f);
  }

  public MapObjectInt(final float threshold)
  {
    // Thresholds outside 0.35 to 1 are rejected before clear derives limit from the value.
    if (threshold < 0.35 || threshold > 1.0f) { throw new IllegalArgumentException("threshold must be between 0.35 and 1"); }

    this.threshold = threshold;
    clear();
  }

  /**
   * Java's % keeps the sign of the dividend, so a negative remainder is shifted into range: hash
   * -10 with split 7 gives -3, returned as 4.
   */
  final static int index(final int hash, final int split)
  {
    // modulus
    final int index = hash % split;
    return index >= 0 ? index : split + index;
  }

  /**
   * The remainder is smaller than split in magnitude, so narrowing it to int loses nothing; key
   * -10L with split 3 gives -1, returned as 2.
   */
  final static int index(final long hash, final int split)
  {
    // modulus
    final int index = (int) (hash % split);
    return index >= 0 ? index : split + index;
  }

  private void rehash()
  {
    final int split;
    // With threshold 0.5 and 3 buckets (limit 1.5), reaching 5 entries grows the table to 7
    // buckets, and a put leaving just 1 entry shrinks it to 1 bucket.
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

    // Items are relinked in place into the new array, each becoming the head of its new bucket.
    final Item<K>[] heads = new Item[split];

    for (int index1 = 0; index1 < this.split; index1++)
    {
      Item<K> item = this.heads[index1];
      while (item != null)
      {
        final Item<K> nextItem = item.next;

        // find the new index we now belong to
        final int index2 = MapObjectInt.index(item.key.hashCode(), split);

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
    limit = threshold * this.split;
  }

  public void put(final K key, final int value)
  {
    // Discards the previous value; use the three-argument form to tell a replacement from a new
    // key.
    put(key, value, 0);
  }

  /**
   * Returns the value that was replaced, or absentValue when the key was new.
   */
  public int put(final K key, final int value, final int absentValue)
  {
    // Keys must be non-null, since hashCode is called on them; chain matching uses the stored
    // key's equals.
    final int index = MapObjectInt.index(key.hashCode(), split);
    Item<K> item = heads[index];

    while (item != null)
    {
      if (item.key.equals(key))
      {
        final int old = item.value;
        item.value = value;
        return old;
      }

      item = item.next;
    }

    // Only a new key grows size and may trigger a resize.
    heads[index] = new Item<K>(key, value, heads[index]);
    size++;
    rehash();
    return absentValue;
  }

  public void remove(final K key)
  {
    remove(key, 0);
  }

  public int remove(final K key, final int absentValue)
  {
    final int index = index(key.hashCode(), split);
    Item<K> item = heads[index];

    if (item == null) return absentValue;

    if (item.key.equals(key))
    {
      heads[index] = item.next;
      size--;
      // The unlinked item's key is nulled so the detached item stops referring to the key object.
      item.key = null;
      // Only tables with more than 4 buckets shrink on removal, so removals alone keep at least 3
      // buckets.
      if (split > 4) rehash();
      return item.value;
    }

    Item<K> prev = item;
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

    return absentValue;
  }

  public int get(final K key, final int absentValue)
  {
    Item<K> item = heads[MapObjectInt.index(key.hashCode(), split)];

    while (item != null)
    {
      if (item.key.equals(key)) { return item.value; }

      item = item.next;
    }

    return absentValue;
  }

  /**
   * Linear scan of every chain, comparing primitive values with ==.
   */
  public boolean contains(final int value)
  {
    for (int index = 0; index < split; index++)
    {
      Item<K> head = heads[index];

      while (head != null)
      {
        if (head.value == value) { return true; }
        head = head.next;
      }
    }

    return false;
  }

  public boolean containsKey(final K key)
  {
    Item<K> item = heads[MapObjectInt.index(key.hashCode(), split)];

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

  public Object[] keys()
  {
    return keys(new Object[size()]);
  }

  public <T> T[] keys(final T[] a)
  {
    // Follows the toArray convention: an array shorter than size() is replaced by a new one of the
    // same component type; a longer one is filled from the start and its later slots are left as
    // they were.
    final T[] r = a.length < size() ? (T[]) Array.newInstance(a.getClass().getComponentType(), size()) : a;

    int i = 0;
    for (int index = 0; index < split; index++)
    {
      Item<K> item = heads[index];
      while (item != null)
      {
        // Keys come out in bucket order and then chain order, which changes after any resize.
        r[i++] = (T) item.key;
        item = item.next;
      }
    }

    return r;
  }

  /**
   * Chain node: key, its int value and the next node in the same bucket.
   */
  private static final class Item<K>
  {
    K key;
    int value;
    Item<K> next;

    Item(final K key, final int value, final Item<K> next)
    {
      this.key = key;
      this.value = value;
      this.next = next;
    }
  }
}
