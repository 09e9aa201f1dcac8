package com.jalvono.eci;

/**
 * An EciPacket is sent to the ECI server
 */

public class EciPacket {

  /* The ECI function for this packet. */
  private String  theFunction;
  /* The ECI parameters. */
  private EciPar thePar;

  public EciPacket( String function ) {
    this( function, (String)null );
  }
  public EciPacket( String function, String param ) {
    EciParBuffer buf = new EciParBuffer();
    // A null param gives a packet with no parameter lists. Otherwise the one string becomes a
    // single closed list.
    if (param != null) {
      buf.add( param );
      buf.end();
    }
    theFunction = function;
    thePar      = new EciPar( buf );
  }
  public EciPacket( String function, EciPar par ) {
    theFunction = function;
    // A null par becomes an empty EciPar, so getPar never returns null.
    thePar      = ( par == null ) ? new EciPar() : par;
  }
  
  /** 
   * Returns the function of this EciPacket.
   */
  public String getFunction() {
    return theFunction;
  }
  /** 
   * Returns the parameters for this EciPacket.
   */
  public EciPar getPar() {
    return thePar;
  }
  public String toString() {
    return theFunction + "[par=" + "\n" + thePar + "]\n";
  }
}
