// Stand-in for the maker's utility library com.jalvono.share (not available): TypedSysProperties.
package com.jalvono.share.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Properties backed by the system properties, optionally loaded from a file on top of them.
 */
public class TypedSysProperties extends TypedProperties {

  public TypedSysProperties() {
    super( System.getProperties() );
  }

  public TypedSysProperties( File ini ) throws IOException {
    this();
    try ( InputStream in = new FileInputStream( ini ) ) {
      load( in );
    }
  }

} // TypedSysProperties
