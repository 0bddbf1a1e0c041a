/*
 * A growable double-ended list of primitive longs, held in one array between a front index aStart
 * and an exclusive back index aEnd, so size() is aEnd - aStart. push and pop work at the back, and
 * unshift and shift work at the front, so it serves as a stack or a queue without boxing. get, set
 * and indexOf count positions from aStart.
 */
package de.evlator.engine.util;

import java.util.NoSuchElementException;

public class LongArray
    {
    public LongArray()
        {
        this( 4, 4);
        }


    public LongArray( int the_min_length)
        {
        this( the_min_length, 4);
        }


    /**
     * the_length sets the starting capacity and the_grow sets how many slots each resize adds.
     */
    public LongArray( int the_length, int the_grow)
        {
        super();

        aValues = new long[ the_length];
        aGrowSize = the_grow;
        }


    public void
    unshift( long the_value)
        {
        // With no free slot before the front, every element moves one slot right, and the array
        // grows first if it is full. Example: capacity 4 holding 4 values with grow 4 gives a new
        // array of 8, the values at slots 1..4, the new value at slot 0, and aEnd 5.
        if ( aStart == 0)
            {
            if ( aValues.length == aEnd)
                {
                final long[] tmp_values = new long[ aValues.length + aGrowSize];
                System.arraycopy( aValues, 0, tmp_values, 1, aEnd ++);
                aValues = tmp_values;
                aValues[ 0] = the_value;
                }
            else
                {
                System.arraycopy( aValues, aStart, aValues, 1, aEnd ++);
                aValues[ 0] = the_value;
                }
            }
        else
            {
            aValues[ -- aStart] = the_value;
            }
        }


    public void
    push( long the_value)
        {
        if ( aValues.length == aEnd)
            {
            // Slots freed by shift are reused before growing. Example: aStart 2, aEnd 4 and
            // capacity 4 move the two values to slots 0..1 and set aEnd to 2, so the push lands in
            // slot 2.
            if ( aStart > 0)
                {
                // move the content to the front
                System.arraycopy( aValues, aStart, aValues, 0, aEnd - aStart);
                aEnd -= aStart;
                aStart = 0;
                }
            else
                {
                final long[] tmp_values = new long[ aValues.length + aGrowSize];
                System.arraycopy( aValues, 0, tmp_values, 0, aEnd);
                aValues = tmp_values;
                }
            }

        aValues[ aEnd ++] = the_value;
        }


    public long
    shift()
        {
        if ( aStart == aEnd)
            throw new NoSuchElementException();

        // Advancing aStart leaves a free slot in front, which a later unshift fills directly and a
        // push into a full array reclaims.
        long the_value = aValues[ aStart ++];
        return the_value;
        }


    public long
    pop()
        {
        if ( aStart == aEnd)
            throw new NoSuchElementException();

        long the_value = aValues[ -- aEnd];
        return the_value;
        }


    public long
    peek()
        {
        if ( aStart == aEnd)
            throw new NoSuchElementException();

        // Reads the back element, the one pop would return, not the front one.
        long the_value = aValues[ aEnd - 1];
        return the_value;
        }


    public boolean
    isEmpty()
        {
        return ( aStart == aEnd);
        }


    public int
    size()
        {
        return ( aEnd - aStart);
        }


    public long
    get( int the_index)
        {
        return aValues[ aStart + the_index];
        }


    public void
    set( int the_index, long the_value)
        {
        aValues[ aStart + the_index] = the_value;
        }


    public int
    indexOf( long the_value)
        {
        // The match position is returned relative to aStart, so it fits get and set.
        for ( int i = aStart; i < aEnd; i ++)
            {
            if ( aValues[ i] == the_value)
                {
                return ( i - aStart);
                }
            }

        return -1;
        }


    public void
    clear()
        {
        // Only the indexes are reset, and the array keeps its grown capacity.
        aEnd = 0;
        aStart = 0;
        }


    private long[] aValues;

    private int aGrowSize;

    private int aStart;

    private int aEnd;
    }
