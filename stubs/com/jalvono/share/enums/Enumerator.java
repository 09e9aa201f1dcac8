// Stand-in for the maker's utility library com.jalvono.share (not available): Enumerator.
package com.jalvono.share.enums;

/**
 * Iteration over enumeration constants.
 */
public interface Enumerator {

  boolean hasNext();

  Object next();

} // Enumerator
