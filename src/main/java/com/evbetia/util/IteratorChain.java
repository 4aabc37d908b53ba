/*
 * Yields all elements of the first iterator, then those of the second, without copying them;
 * remove keeps Iterator's default, which throws UnsupportedOperationException.
 */
package com.evbetia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the first iterator, then the second.
 */
public class IteratorChain<T> implements Iterator<T> {
    private final Iterator<T> first;
    private final Iterator<T> second;

    public IteratorChain(Iterator<T> first, Iterator<T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean hasNext() {
        // The second iterator is consulted only once the first is exhausted.
        return first.hasNext() || second.hasNext();
    }

    @Override
    public T next() {
        if (first.hasNext()) {
            return first.next();
        }
        if (second.hasNext()) {
            return second.next();
        }
        throw new NoSuchElementException();
    }
}
