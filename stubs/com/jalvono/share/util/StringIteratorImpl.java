// Stand-in for the maker's utility library com.jalvono.share (not available): StringIteratorImpl.
package com.jalvono.share.util;

import java.util.Iterator;

/**
 * A {@link StringIterator} delegating to an iterator; remove() removes from its source.
 */
public class StringIteratorImpl implements StringIterator {

  private final Iterator<String> theIterator;

  public StringIteratorImpl( Iterator<String> it ) {
    theIterator = it;
  }

  public boolean hasNext() {
    return theIterator.hasNext();
  }

  public String next() {
    return theIterator.next();
  }

  public String nextString() {
    return theIterator.next();
  }

  public void remove() {
    theIterator.remove();
  }

} // StringIteratorImpl
