/*
 * Maps keys to values that are held only through weak references, so a value the garbage collector
 * reclaims drops out of the map. Each Entry is a WeakReference to its value, registered with
 * queue, and holds its key strongly; trim drains that queue and unlinks entries whose value was
 * collected, and size, get, put and entrySet call it first. Entries live in chained buckets whose
 * count rehash keeps between a quarter and three quarters of an entry per bucket. Each rehash call
 * bumps modCount, which EntryIterator checks, and the pinned flag lets an iterator remove entries
 * while the bucket array stays in place.
 */
package be.belvino.util.data;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map holding its values by weak reference
 *
 * <ul>
 * <li>collected elements are removed during queries</li>
 * <li>setValue() on Map.Entries is not supported</li>
 * </ul>
 *
 * @param <K> Key of objects referenced
 * @param <V> Value of objects referenced
 */
public final class Memory<K, V> extends AbstractMap<K, V>
{
  /**
   * The garbage collector puts each Entry here once its value is cleared; reset replaces the
   * queue, so entries created before a clear report to a queue that is no longer polled.
   */
  private ReferenceQueue<V> queue;

  /**
   * Count of linked entries, including ones whose value was collected but not yet trimmed.
   */
  private int size;
  private int split;
  private Entry[] heads;
  /**
   * Bumped by clear and by every rehash call, even one that keeps the array; iterators compare it
   * with the count they last saw.
   */
  private int modCount;
  // While set, rehash() keeps the bucket array so an open iterator's position stays valid.
  private boolean pinned;

  public Memory()
  {
    reset();
  }

  public int size()
  {
    trim();
    return size;
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  private void reset()
  {
    queue = new ReferenceQueue<V>();
    size = 0;
    split = 7;
    // Entry is an inner class of a generic type, so its array is created reflectively rather than
    // with new.
    heads = (Entry[]) Array.newInstance(Memory.Entry.class, split);
  }

  public void clear()
  {
    modCount++;

    for (int hash = 0; hash < split; hash++)
    {
      Entry entry = heads[hash];
      while (entry != null)
      {
        // Clearing each reference and nulling its key means trim skips these entries if they are
        // still queued.
        entry.clear();
        entry.key = null;
        entry = entry.next;
      }
      heads[hash] = null;
    }

    reset();
  }

  public boolean containsValue(Object value)
  {
    for (int index = 0; index < split; index++)
    {
      Entry entry = heads[index];
      while (entry != null)
      {
        // A collected entry returns null from get, which equals on a non-null value never matches;
        // the argument itself must be non-null.
        if (value.equals(entry.get())) { return true; }
        entry = entry.next;
      }
    }

    // Collected entries are trimmed only when no match was found.
    trim();
    return false;
  }

  public boolean containsKey(Object key)
  {
    Entry entry = heads[modulo(key)];

    while (entry != null)
    {
      // An entry whose value was collected but not yet trimmed still carries its key, so it is
      // reported absent here.
      if (key.equals(entry.key)) return entry.get() != null;
      entry = entry.next;
    }

    trim();
    return false;
  }

  public V remove(Object key)
  {
    Entry entry, next;
    V value = null;

    int hash = modulo(key);
    entry = heads[hash];

    if (entry != null)
    {
      if (key.equals(entry.key))
      {
        heads[hash] = entry.next;
        size--;
        // The entry is already unlinked, so this resize cannot move it before its value is read.
        rehash();
        value = entry.get();
        entry.clear();
        // Nulling the key marks the entry detached: trim matches queued entries by key, not by
        // identity, so a detached entry polled later would otherwise unlink a newer entry under
        // the same key.
        entry.key = null;
      }
      else
      {
        while ((next = entry.next) != null)
        {
          if (key.equals(next.key))
          {
            entry.next = next.next;
            size--;
            rehash();
            value = next.get();
            next.clear();
            next.key = null;
            break;
          }

          entry = next;
        }
      }
    }

    // Returns null both when the key is absent and when its value was already collected.
    if (value != null) trim();

    return value;
  }

  public V put(K key, V value)
  {
    // Trimming first drops collected entries, so size counts only live values before the resize
    // check.
    trim();

    // Null keys and values are rejected with NullPointerException; a null value would read the
    // same as a collected one.
    if (key == null || value == null) { throw new NullPointerException("may not put null value"); }

    V old = null;

    final int hash = modulo(key);
    Entry entry = heads[hash], next;

    if (entry != null)
    {
      if (key.equals(entry.key))
      {
        // An existing entry is unlinked and cleared rather than updated, since a weak reference's
        // referent cannot be reassigned; the new value always gets a fresh Entry at the bucket
        // head.
        heads[hash] = entry.next;
        size--;
        old = entry.get();
        entry.clear();
        entry.key = null;
      }
      else
      {
        while ((next = entry.next) != null)
        {
          if (key.equals(next.key))
          {
            entry.next = next.next;
            size--;
            old = next.get();
            next.clear();
            next.key = null;
            break;
          }

          entry = next;
        }
      }
    }

    heads[hash] = new Entry(key, value, heads[hash]);
    size++;
    rehash();

    // Returns the previous value, or null when the key was new or its value already collected.
    return old;
  }

  public V get(Object key)
  {
    trim();
    Entry entry = heads[modulo(key)];

    while (entry != null)
    {
      if (key.equals(entry.key)) return entry.get();
      entry = entry.next;
    }

    return null;
  }

  /**
   * Returns the entry itself, whether or not its value is still reachable, without trimming.
   */
  private Entry getEntry(Object key)
  {
    Entry entry = heads[modulo(key)];

    while (entry != null)
    {
      if (key.equals(entry.key)) return entry;
      entry = entry.next;
    }

    return null;
  }

  public void trim()
  {
    boolean modified = false;

    Entry entry;
    // poll returns null once the queue is empty, so only references already enqueued are handled.
    while ((entry = (Entry) queue.poll()) != null)
    {
      final Object key = entry.key;
      // A null key means remove, put or clear already unlinked this entry.
      if (key == null) continue;

      // Rehash relinks every entry, so a queued entry is found in the bucket its key maps to under
      // the current split.
      final int hash = modulo(key);
      Entry prev = heads[hash];

      if (prev == null) continue;

      if (key.equals(prev.key))
      {
        heads[hash] = prev.next;
        prev.key = null;
        size--;
        modified = true;
      }
      else
      {
        while ((entry = prev.next) != null)
        {
          if (key.equals(entry.key))
          {
            prev.next = entry.next;
            entry.key = null;
            size--;
            modified = true;
            break;
          }

          prev = entry;
        }
      }
    }

    // One resize check after the whole batch rather than one per removed entry.
    if (modified) rehash();
  }

  private void rehash()
  {
    int split = this.split;
    modCount++;
    // While pinned, modCount still rises but the array stays, so an iterator's bucket index
    // remains valid during its own remove.
    if (pinned) return;

    while (true)
    {
      // Halves while there is less than a quarter entry per bucket, never below 7 buckets, and
      // grows to 2 * split + 1 while there are more than three quarters: with 7 buckets a sixth
      // entry (24 > 21) grows it to 15, and falling to 3 entries at 15 (12 < 15) shrinks it back
      // to 7.
      if (4 * size < split)
      {
        if (split <= 7) return;
        split = split >>> 1;
        continue;
      }
      if (4 * size <= 3 * split) break;
      split = (split << 1) + 1;
    }

    if (split == this.split) return;

    Entry[] newHeads = (Entry[]) Array.newInstance(Memory.Entry.class, split);

    for (int index = 0; index < this.split; index++)
    {
      Entry entry = heads[index], next;

      while (entry != null)
      {
        next = entry.next;
        // Each entry is relinked in place to the head of its bucket under the new split.
        int hash = modulo(entry.key, split);
        entry.next = newHeads[hash];
        newHeads[hash] = entry;
        entry = next;
      }
      heads[index] = null;
    }

    this.split = split;
    heads = newHeads;
  }

  private int modulo(final Object obj)
  {
    return modulo(obj, split);
  }

  private static int modulo(final Object obj, final int split)
  {
    // Java's % keeps the dividend's sign, so negatives are shifted into range: hash -10 with split
    // 7 gives 4.
    final int index = obj.hashCode() % split;
    return index >= 0 ? index : split + index;
  }

  /**
   * Weak reference whose referent is the value; the key and the chain link are held strongly, and
   * setValue throws because the referent cannot be replaced.
   */
  private final class Entry extends WeakReference<V> implements Map.Entry<K, V>
  {
    K key;
    Entry next;

    Entry(K key, V value, Entry next)
    {
      super(value, queue);
      this.key = key;
      this.next = next;
    }

    public K getKey()
    {
      return key;
    }

    /**
     * Returns null once the value has been collected.
     */
    public V getValue()
    {
      return get();
    }

    public V setValue(V value)
    {
      throw new UnsupportedOperationException();
    }
  }

  private final class EntryIterator implements Iterator<Map.Entry<K, V>>
  {
    /**
     * modCount last seen by this iterator; a mismatch means the map changed through another path.
     */
    int expected;
    Entry current, next;
    int index;

    EntryIterator()
    {
      expected = modCount;
      // Starts on the head of the first non-empty bucket with index already past it, so next
      // resumes at the following bucket when that chain ends; size() trims collected entries
      // before the scan.
      if (size() > 0)
      {
        while (index < split)
        {
          if (heads[index] != null)
          {
            // continue after this bucket once its chain is done
            next = heads[index++];
            break;
          }
          index++;
        }
      }
    }

    public boolean hasNext()
    {
      return next != null;
    }

    public void remove()
    {
      if (current == null) { throw new IllegalStateException(); }
      if (modCount != expected) { throw new ConcurrentModificationException(); }

      pinned = true;
      try
      {
        // EntrySet.remove checks that the key still maps to an equal value before removing by key,
        // so a false result means the map changed under the iterator.
        if (!entrySet().remove(current)) { throw new ConcurrentModificationException(); }
      }
      finally
      {
        pinned = false;
      }

      current = null;
      // The removal itself bumped modCount, so the iterator adopts the new count to continue.
      expected = modCount;
    }

    public Map.Entry<K, V> next()
    {
      if (modCount != expected) { throw new ConcurrentModificationException(); }

      current = next;
      if (!hasNext()) { throw new NoSuchElementException(); }

      next = current.next;
      // At the end of a chain, later bucket heads are read until one is non-null or the array
      // ends; the returned entry's value may already be collected.
      while (next == null && index < split)
      {
        next = heads[index++];
      }

      return current;
    }
  }

  private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
  {
    public Iterator<Map.Entry<K, V>> iterator()
    {
      return new EntryIterator();
    }

    public boolean contains(Object object)
    {
      if (!(object instanceof Map.Entry)) return false;

      Map.Entry entry = (Map.Entry) object;
      Entry me = getEntry(entry.getKey());
      if (me == null) return false;

      Object value = me.getValue();
      // An entry whose value was collected matches only an entry whose value is null.
      if (value == null) return entry.getValue() == null;
      else return value.equals(entry.getValue());
    }

    public boolean remove(Object object)
    {
      if (!contains(object)) return false;

      Map.Entry entry = (Map.Entry) object;
      // Removes by key, after contains has confirmed the value matches.
      Memory.this.remove(entry.getKey());
      return true;
    }

    public int size()
    {
      return Memory.this.size();
    }

    public void clear()
    {
      Memory.this.clear();
    }
  }

  /**
   * Created on first request and reused afterwards.
   */
  private Set<Map.Entry<K, V>> entrySet;

  @Override
  public Set<Map.Entry<K, V>> entrySet()
  {
    trim();

    if (entrySet == null) entrySet = new EntrySet();

    return entrySet;
  }

  public String toString()
  {
    // Prints the raw count without trimming, plus the entry range rehash keeps for the current
    // split, such as "1-5" for 7 buckets.
    return "Memory: " + size + ": " + split / 4 + "-" + ((split * 3) / 4);
  }
}
