/*
 * Chains several iterators into one, yielding all of the first, then the second, and so on. Null
 * entries are skipped, and the index of the current source only moves forward.
 */
package com.pelnovia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks the elements of several iterators one after the other. */
public class CompoundIterator<T> implements Iterator<T> {

  private final Iterator<? extends T>[] iterators;
  private int current = 0;

  @SafeVarargs
  public CompoundIterator(Iterator<? extends T>... iterators) {
    this.iterators = iterators;
  }

  @Override
  public boolean hasNext() {
    // Steps past null or exhausted iterators, so the position advances here. After a true result,
    // current names a source with an element left.
    while (current < iterators.length) {
      if (iterators[current] != null && iterators[current].hasNext()) return true;
      current++;
    }
    return false;
  }

  @Override
  public T next() {
    if (!hasNext()) throw new NoSuchElementException();
    // The hasNext call above left current on a non-null iterator that still has an element.
    return iterators[current].next();
  }

  @Override
  public void remove() {
    iterators[current].remove();
  }

}
