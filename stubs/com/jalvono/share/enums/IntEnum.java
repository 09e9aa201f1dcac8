// Stand-in for the maker's utility library com.jalvono.share (not available): IntEnum.
package com.jalvono.share.enums;

/**
 * An enumeration constant with an int value.
 */
public interface IntEnum {

  int getInt();

  String getDescription();

  Object getValue();

} // IntEnum
