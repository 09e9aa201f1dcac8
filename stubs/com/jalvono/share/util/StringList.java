// Stand-in for the maker's utility library com.jalvono.share (not available): StringList.
package com.jalvono.share.util;

import java.util.Enumeration;
import java.util.List;

/**
 * A list of strings with the Vector API and a read cursor (reset, getFirst, getNext).
 */
public interface StringList extends List<String>, Cloneable {

  void append( String s );

  String getString( int i );

  String[] strings();

  StringIterator stringIterator();

  Enumeration<String> elements();

  void setElementAt( String s, int index );

  void reset();

  boolean hasMoreElements();

  String getNext();

  String getFirst();

  Object clone();

} // StringList
