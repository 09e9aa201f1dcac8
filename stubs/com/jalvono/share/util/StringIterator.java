// Stand-in for the maker's utility library com.jalvono.share (not available): StringIterator.
package com.jalvono.share.util;

import java.util.Iterator;

/**
 * Iterator over strings.
 */
public interface StringIterator extends Iterator<String> {

  String nextString();

} // StringIterator
