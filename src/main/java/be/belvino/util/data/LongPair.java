/*
 * Holds two public, mutable long values compared by value; the constructor takes ints and widens
 * them.
 */
package be.belvino.util.data;

import java.io.Serializable;

public final class LongPair implements Serializable{
    private static final long serialVersionUID = -8914319603232005604L;
    public long v1;
    public long v2;
    public LongPair(int first, int second) {
        this.v1 = first;
        this.v2 = second;
    }
    public int hashCode(){
        // XORs the four 32-bit halves, so equal pairs such as (5,5) hash to 0.
        return (int)(v1>>32)^(int)v1^(int)(v2>>32)^(int)v2;
    }
    public boolean equals(Object o){
        if(!(o instanceof LongPair)){
            return false;
        }
        return ((LongPair)o).v1 == v1 && ((LongPair)o).v2 == v2;
    }
    public String toString(){
        return "("+v1+","+v2+")";
    }
}
