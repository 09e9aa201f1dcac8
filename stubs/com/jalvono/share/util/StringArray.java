// Stand-in for the maker's utility library com.jalvono.share (not available): StringArray.
package com.jalvono.share.util;

import java.util.Vector;

/**
 * A {@link StringList} kept in a {@link Vector}. The constructors call no overridable method.
 */
public class StringArray extends Vector<String> implements StringList {

  private int theCursor;

  public StringArray() {
  }

  public StringArray( int capacity ) {
    super( capacity );
  }

  public StringArray( String value ) {
    super.add( value );
  }

  public StringArray( String[] values ) {
    super( values.length );
    for ( String s : values ) {
      super.add( s );
    }
  }

  public StringArray( StringIterator it ) {
    while ( it.hasNext() ) {
      super.add( it.next() );
    }
  }

  public StringArray( StringEnumeration e ) {
    while ( e.hasMoreElements() ) {
      super.add( e.nextElement() );
    }
  }

  public void append( String s ) {
    add( s );
  }

  public String getString( int i ) {
    return get( i );
  }

  public String[] strings() {
    return toArray( new String[size()] );
  }

  public StringIterator stringIterator() {
    return new StringIteratorImpl( iterator() );
  }

  public void reset() {
    theCursor = 0;
  }

  public boolean hasMoreElements() {
    return theCursor < size();
  }

  public String getNext() {
    return theCursor < size() ? get( theCursor++ ) : null;
  }

  public String getFirst() {
    theCursor = 0;
    return getNext();
  }

} // StringArray
