// Stand-in for the maker's utility library com.jalvono.share (not available): EnumHelper.
package com.jalvono.share.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lookups over the constants of the enumerations.
 */
public final class EnumHelper {

  private EnumHelper() {
  }

  public static <E extends IntEnum> E fromValue( E[] values, int v ) throws NoSuchElementException {
    E e = findValue( values, v );
    if ( e == null ) {
      throw new NoSuchElementException( "No such value: " + v );
    }
    return e;
  }

  public static <E extends IntEnum> E findValue( E[] values, int v ) {
    for ( E e : values ) {
      if ( e.getInt() == v ) {
        return e;
      }
    }
    return null;
  }

  public static <E extends StringEnum> E findValue( E[] values, String v ) {
    for ( E e : values ) {
      if ( e.getString().equals( v ) ) {
        return e;
      }
    }
    return null;
  }

  public static <E> Iterator<E> iterator( E[] values ) {
    return Collections.unmodifiableList( Arrays.asList( values ) ).iterator();
  }

} // EnumHelper
