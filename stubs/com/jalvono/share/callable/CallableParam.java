// Stand-in for the maker's utility library com.jalvono.share (not available): CallableParam.
package com.jalvono.share.callable;

import com.jalvono.share.enums.StringEnum;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringIteratorImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parameter string of options and arguments. A token that starts with the option marker
 * (default "-") is an option, "name=value" or a plain flag "name"; the others are arguments.
 */
public class CallableParam implements Serializable, Cloneable {

  private String theParam;
  private List<String> theTokens;
  private String theMarker = "-";
  private LinkedHashMap<String, String> theOptions;
  private ArrayList<String> theArgs;

  public CallableParam( String[] args ) {
    this( Arrays.asList( args ), String.join( " ", args ) );
  }

  public CallableParam( String param ) {
    this( Arrays.asList( param.trim().isEmpty() ? new String[0] : param.trim().split( "\\s+" ) ), param );
  }

  private CallableParam( List<String> tokens, String param ) {
    theTokens = tokens;
    theParam = param;
    parse();
  }

  private void parse() {
    theOptions = new LinkedHashMap<>();
    theArgs = new ArrayList<>();
    for ( String t : theTokens ) {
      if ( t.startsWith( theMarker ) && t.length() > theMarker.length() ) {
        String opt = t.substring( theMarker.length() );
        int eq = opt.indexOf( '=' );
        theOptions.put( eq < 0 ? opt : opt.substring( 0, eq ), eq < 0 ? "" : opt.substring( eq + 1 ) );
      } else {
        theArgs.add( t );
      }
    }
  }

  public void setOptionMarker( String marker ) {
    theMarker = marker;
    parse();
  }

  public String getParam() {
    return theParam;
  }

  public String getOption( String name ) {
    return theOptions.get( name );
  }

  /**
   * Sets the option <code>key</code>; a null value removes it.
   */
  public void setOption( StringEnum key, String value ) {
    if ( value == null ) {
      theOptions.remove( key.getString() );
    } else {
      theOptions.put( key.getString(), value );
    }
    ArrayList<String> tokens = new ArrayList<>();
    theOptions.forEach( ( k, v ) -> tokens.add( theMarker + k + ( v.isEmpty() ? "" : "=" + v ) ) );
    tokens.addAll( theArgs );
    theTokens = tokens;
    theParam = String.join( " ", tokens );
  }

  public StringIterator optionNames() {
    return new StringIteratorImpl( new ArrayList<>( theOptions.keySet() ).iterator() );
  }

  public String getArg( int i ) {
    return i < theArgs.size() ? theArgs.get( i ) : null;
  }

  public int getArgNum() {
    return theArgs.size();
  }

  @SuppressWarnings( "unchecked" )
  public Object clone() {
    try {
      CallableParam p = (CallableParam)super.clone();
      p.theTokens = new ArrayList<>( theTokens );
      p.theOptions = (LinkedHashMap<String, String>)theOptions.clone();
      p.theArgs = (ArrayList<String>)theArgs.clone();
      return p;
    } catch ( CloneNotSupportedException e ) {
      throw new InternalError( e );
    }
  }

  public boolean equals( Object o ) {
    return o instanceof CallableParam && theOptions.equals( ((CallableParam)o).theOptions )
        && theArgs.equals( ((CallableParam)o).theArgs );
  }

  public int hashCode() {
    return theOptions.hashCode() + theArgs.hashCode();
  }

  public String toString() {
    return theParam;
  }

} // CallableParam
