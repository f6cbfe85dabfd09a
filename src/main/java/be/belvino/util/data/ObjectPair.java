/*
 * Holds two mutable, publicly accessible values as a single value object: equality compares both
 * components through Helper.equals and the hash combines theirs, so pairs can serve as map keys.
 */
package be.belvino.util.data;

import be.belvino.util.Helper;

import java.io.Serializable;

public final class ObjectPair<A, B> implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  public ObjectPair(final A first, final B second)
  {
    this.o1 = first;
    this.o2 = second;
  }

  @Override
  protected Object clone()
  {
    // Shallow copy: the new pair refers to the same two component objects.
    return new ObjectPair<A, B>(o1, o2);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof ObjectPair<?, ?>)) return false;
    final ObjectPair<?, ?> p = (ObjectPair<?, ?>) o;
    return Helper.equals(o1, p.o1) && Helper.equals(o2, p.o2);
  }

  @Override
  public int hashCode()
  {
    // XOR treats a null component as 0 and ignores order, so (a, b) and (b, a) hash alike, and two
    // components with the same hash cancel to 0.
    int hash = 0;
    if (o1 != null) hash ^= o1.hashCode();
    if (o2 != null) hash ^= o2.hashCode();
    return hash;
  }

  @Override
  public String toString()
  {
    return "[" + o1 + "," + o2 + "]";
  }

  public A o1;
  public B o2;
}
