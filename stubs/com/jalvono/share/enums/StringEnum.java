// Stand-in for the maker's utility library com.jalvono.share (not available): StringEnum.
package com.jalvono.share.enums;

/**
 * An enumeration constant with a string value.
 */
public interface StringEnum {

  String getString();

  String getDescription();

  Object getValue();

} // StringEnum
