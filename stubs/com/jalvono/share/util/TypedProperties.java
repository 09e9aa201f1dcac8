// Stand-in for the maker's utility library com.jalvono.share (not available): TypedProperties.
package com.jalvono.share.util;

import java.util.Properties;

/**
 * Properties.
 */
public class TypedProperties extends Properties {

  public TypedProperties() {
  }

  public TypedProperties( Properties defaults ) {
    super( defaults );
  }

} // TypedProperties
