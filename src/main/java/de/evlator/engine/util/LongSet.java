/*
 * A set of distinct longs kept as a sorted prefix of an array, so lookups binary-search the first
 * aSize slots. add appends and then re-sorts that prefix, remove closes the gap by shifting the
 * tail left, and clear only resets the count.
 */
package de.evlator.engine.util;

import java.util.Arrays;

public class LongSet
    {
    public LongSet()
        {
        this( 4);
        }


    public LongSet( int the_min_size)
        {
        this( the_min_size, 4);
        }


    public LongSet( int the_min_size, int the_grow)
        {
        super();

        aValues = new long[ the_min_size];
        aGrowSize = the_grow;
        aSize = 0;
        }


    public boolean
    add( long the_id)
        {
        // binarySearch needs the prefix sorted, and add keeps it sorted by sorting after each
        // insert.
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
        Arrays.sort( aValues, 0, aSize);

        return true;
        }


    public boolean
    remove( long the_id)
        {
        if ( aSize == 0)
            return false;

        final int i = Arrays.binarySearch( aValues, 0, aSize, the_id);

        if ( i < 0)
            return false;

        aSize --;
        if ( i == aSize)
            return true;

        // Shifts the values after i one slot left. Example: with 3,5,9, removing 5 (i 1) sets
        // aSize to 2 and moves 9 to slot 1. Removing the last value needs no move, as the check
        // above shows.
        System.arraycopy( aValues, i + 1, aValues, i, aSize - i);

        return true;
        }


    public boolean
    has( long the_id)
        {
        if ( aSize > 0)
            {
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


    private long[] aValues;

    private int aGrowSize;

    private int aSize;
    }
