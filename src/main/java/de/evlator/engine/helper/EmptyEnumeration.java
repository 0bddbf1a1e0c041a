/*
 * An enumeration that is always empty: hasMoreElements always answers false, nextElement always
 * throws NoSuchElementException, and one shared instance serves every element type.
 */
package de.evlator.engine.helper;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class EmptyEnumeration<E> implements Enumeration<E> {

    public final static EmptyEnumeration<?> instance = new EmptyEnumeration<>();

    @Override
    public E nextElement() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasMoreElements() {
        return false;
    }

}
