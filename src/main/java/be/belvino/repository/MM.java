/*
 * Immutable holder for five strings that acts as a key identified by idr and idf only: equals and
 * hashCode ignore idc, text and alt, so instances differing only there count as equal.
 */
package be.belvino.repository;

import be.belvino.util.StringHelper;

public final class MM
{
    public final String idc, idr, idf, text, alt;

    public MM(final String idc, final String idr, final String idf, final String text, final String alt)
    {
        this.idc = idc;
        this.idr = idr;
        this.idf = idf;
        this.text = text;
        this.alt = alt;
    }

    public String toString() { return getClass().getSimpleName() + ": " + idr + "/" + idf + ", cat=" + idc + ", name=" + text + ", alt=" + alt; }

    public int hashCode()
    {
        if ( idr == null )
            return 0;
        // A null idr hashes to 0 whatever idf is; otherwise idr's hash is scaled and, when idf is
        // present, mixed in by XOR and a second multiplier.
        int hc = idr.hashCode() * 32452867;
        if ( idf != null )
            hc = (hc ^ idf.hashCode()) * 141650963;
        return hc;
    }

    public boolean equals(final Object obj)
    {
        if ( obj == this )
            return true;
        if ( !(obj instanceof MM) )
            return false;
        final MM test = (MM) obj;
        return StringHelper.equals(idr, test.idr) && StringHelper.equals(idf, test.idf);
    }
}
