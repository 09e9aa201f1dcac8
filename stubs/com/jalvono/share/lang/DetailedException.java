// Stand-in for the maker's utility library com.jalvono.share (not available): DetailedException.
package com.jalvono.share.lang;

/**
 * An exception with a return code and details beside its message.
 */
public interface DetailedException {

  String getDetails();

  boolean hasDetails();

  int getRC();

} // DetailedException
