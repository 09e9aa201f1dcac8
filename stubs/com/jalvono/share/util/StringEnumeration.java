// Stand-in for the maker's utility library com.jalvono.share (not available): StringEnumeration.
package com.jalvono.share.util;

import java.util.Enumeration;

/**
 * Enumeration of strings.
 */
public interface StringEnumeration extends Enumeration<String> {
} // StringEnumeration
