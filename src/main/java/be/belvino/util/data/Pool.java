/*
 * Keeps up to max idle objects for reuse in a concurrent queue: get takes one or returns null when
 * none is idle, and release hands one back. An atomic counter tracks how many are queued so the
 * bound is checked without locking.
 */
package be.belvino.util.data;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class Pool<T>
{
  public Pool(final int max)
  {
    this.max = max;
    this.queue = new ConcurrentLinkedQueue<T>();
    this.size = new AtomicInteger();
  }

  private final ConcurrentLinkedQueue<T> queue;
  private final int max;
  private AtomicInteger size;

  public T get()
  {
    T t = queue.poll();
    if (t == null) { return null; }
    size.decrementAndGet();
    return t;
  }

  public boolean release(final T t)
  {
    if (t == null) return false;
    // The slot is reserved by incrementing first and given back when the count passes max, so
    // checking and reserving happen in a single atomic step; a null or refused object is not kept.
    if (size.incrementAndGet() > max)
    {
      size.decrementAndGet();
      return false;
    }
    queue.offer(t);
    return true;
  }
}
