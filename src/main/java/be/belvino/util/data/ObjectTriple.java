/*
 * Holds three mutable, publicly accessible values as one value object, compared component by
 * component through Helper.equals and hashed from all three. extractPair builds an ObjectPair from
 * the first two components.
 */
package be.belvino.util.data;

import be.belvino.util.Helper;

import java.io.Serializable;

public final class ObjectTriple<A, B, C> implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  public ObjectTriple(final A first, final B second, final C third)
  {
    this.o1 = first;
    this.o2 = second;
    this.o3 = third;
  }

  @Override
  protected Object clone()
  {
    // Shallow copy sharing the same three component objects.
    return new ObjectTriple<A, B, C>(o1, o2, o3);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof ObjectTriple<?, ?, ?>)) return false;

    final ObjectTriple<?, ?, ?> t = (ObjectTriple<?, ?, ?>) o;
    return Helper.equals(o1, t.o1) && Helper.equals(o2, t.o2) && Helper.equals(o3, t.o3);
  }

  @Override
  public int hashCode()
  {
    // XOR treats null components as 0 and ignores their order, so any permutation of the same
    // three values gives the same hash, and two components with equal hashes cancel each other
    // out.
    int hash = 0;
    if (o1 != null) hash ^= o1.hashCode();
    if (o2 != null) hash ^= o2.hashCode();
    if (o3 != null) hash ^= o3.hashCode();
    return hash;
  }

  @Override
  public String toString()
  {
    return "[" + o1 + "," + o2 + "," + o3 + "]";
  }

  public ObjectPair<A, B> extractPair()
  {
    // The new pair shares the first two component objects; the third is dropped.
    return new ObjectPair<A, B>(o1, o2);
  }

  public A o1;
  public B o2;
  public C o3;
}
