/*
 * A set that keeps only the hashCode of each added object, as a sorted int array searched by
 * binary search. Two objects with the same hash code therefore count as one member, and the
 * objects themselves cannot be retrieved. The add, remove and clear logic matches LongSet's,
 * applied to int hash codes.
 */
package de.evlator.engine.util;

import java.util.Arrays;

/**
 * Stores only the hash codes of the added objects.
 */
public class Set< T>
    {
    public Set()
        {
        this( 4);
        }


    public Set( int the_min_size)
        {
        this( the_min_size, 4);
        }


    public Set( int the_min_size, int the_grow)
        {
        super();

        aValues = new int[ the_min_size];
        aGrowSize = the_grow;
        aSize = 0;
        }


    public boolean
    add( T the_data)
        {
        // Calling hashCode means a null argument throws NullPointerException.
        final int the_id = the_data.hashCode();

        final int i = Arrays.binarySearch( aValues, 0, aSize, the_id);
        if ( i >= 0)
            {
            // Already there
            return false;
            }

        if ( aSize == aValues.length)
            {
            aValues = Arrays.copyOf( aValues, aSize + aGrowSize);
            }

        aValues[ aSize ++] = the_id;
        // Re-sorting after the append keeps the prefix ordered for the next binarySearch, so each
        // insert costs a sort of the whole prefix.
        Arrays.sort( aValues, 0, aSize);

        return true;
        }


    public boolean
    remove( T the_data)
        {
        if ( aSize == 0)
            return false;

        final int the_id = the_data.hashCode();
        final int i = Arrays.binarySearch( aValues, 0, aSize, the_id);

        if ( i < 0)
            return false;

        aSize --;
        if ( i == aSize)
            return true;

        // Shifts the hashes after i one slot left to close the gap. Removing the last hash needs
        // no move.
        System.arraycopy( aValues, i + 1, aValues, i, aSize - i);

        return true;
        }


    public boolean
    has( T the_data)
        {
        if ( aSize > 0)
            {
            final int the_id = the_data.hashCode();
            final int i = Arrays.binarySearch( aValues, 0, aSize, the_id);
            if ( i >= 0)
                {
                // Already there
                return true;
                }
            }

        return false;
        }


    public void
    clear()
        {
        aSize = 0;
        }


    public int
    size()
        {
        return aSize;
        }


    private int[] aValues;

    private int aGrowSize;

    private int aSize;
    }
