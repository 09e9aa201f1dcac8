package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.Serializable;
import java.util.Hashtable;

/** This class caches simple ECI calls. */
public class EciCache implements Serializable {
  /** Constructor. */
  public EciCache() {
    super();
    // Traces construction only; the fields need no further setup.
    enter(null, "");
    leave(null, "");
  } /* EciCache() */

  /** Adds a function/result pair to the cache.
   * @param sFunc The function name.
   * @param inPar The input parameters of the function.
   * @param retPar The return parameters from this function. */
  public void put(String sFunc, EciPar inPar, EciPar retPar) {
    enter("put", "func=" + sFunc);

    // Calls to functions unknown to getKey are never cached, and the dirty flag stays unchanged
    // for them.
    String key = getKey(sFunc, inPar);
    if (key == null) {
      trcMsg("Unsupported function " + sFunc + "\n");
    } else {
      trcMsg("Adding result of function " + sFunc + " with key " + key + "\n");
      // A later result for the same key replaces the earlier one. Hashtable rejects a null result
      // with a NullPointerException.
      theMap.put(key, retPar);
      // Set on every store, even when the new result equals the old one.
      theDirtyFlag = true;
    }
    leave("put", "");
  } /* put() */

  /** Retrieves the results of the passed function call from the cache.
   * @param sFunc The function name.
   * @param inPar The input parameters of the function.
   * @return The return parameters from this function, or null if the function
   * is not supported or its result is not in the cache.
   */
  public EciPar get(String sFunc, EciPar inPar) {
    enter("get", "func=" + sFunc);
    EciPar retPar = null;

    String sKey = getKey(sFunc, inPar);
    if (sKey == null) {
      trcMsg("Unsupported function " + sFunc + "\n");
    } else {
      trcMsg("Looking for key " + sKey + "\n");
      retPar = theMap.get(sKey);
    }
    // The result text is only built while tracing is on.
    if (isTraced()) {
      leave("get", "retPar=" + retPar);
    }
    return retPar;
  } /* get() */

  /** Returns true if the cache has changed since the last call to
   * setDirty(). */
  public boolean isDirty() {
    return theDirtyFlag;
  } /* isDirty() */

  /** Sets the dirty flag.
   * @param bDirty True if the dirty state shall be set, false to reset
   *        the dirty state. */
  public void setDirty(boolean bDirty) {
    // put() and clear() can set the flag again after it has been reset here.
    theDirtyFlag = bDirty;
  } /* setDirty() */

  /** Returns the number of elements in the cache. */
  public int size() {
    return theMap.size();
  } /* size() */

  /** Resets the cache */
  public void clear() {
    // Clearing an empty cache leaves the flag as it was; clearing a filled one always marks it
    // dirty.
    theDirtyFlag = theDirtyFlag || !theMap.isEmpty();
    theMap.clear();
  } /* clear() */

  /** Returns the RCS ID of this class. */
  public String getRCSId() {
    return getClassRCSId();
  } /* getRCSId() */

  /** Returns the RCS ID of this class. */
  public static String getClassRCSId() {
    return("$Id: EciCache.java,v 34.6 2007/02/23 14:46:56 jdev Exp $");
  } /* getClassRCSId() */

  /** The dirty flag indicates change mode. */
  private boolean theDirtyFlag = false;
  /** The internal cache. */
  private Hashtable<String, EciPar> theMap = new Hashtable<String, EciPar>();
  /** Version id for serialization. */
  private static final long serialVersionUID = 19990517L;

  // local methods

  /** Returns the key that is used to find a cached entry for a given
   * function call and an associated input parameter.
   * @param sFunc The function name.
   * @param oPar The input parameter.
   * @return A key for the Map. Returns null if sFunc is not a supported
   * function. */
  protected String getKey(String sFunc, EciPar oPar) {
    String sKey = null;
    // sFunc must not be null. Only elements 1 and 2 of oPar go into a key; element 0 is never
    // used. Example: eci_rea_mas_def with element 1 = "M" and element 2 = "D" gives
    // "eci_rea_mas_def.M.D".
    if (sFunc.equals("eci_rea_mas_def")) {
      // key is: "eci_rea_mas_def.<masName>.<defName>"
      sKey = sFunc + "." + oPar.get(1) + "." + oPar.get(2);
    } else if (sFunc.equals("eci_rea_men")) {
      // key is: "eci_rea_men.<menName>"
      sKey = sFunc + "." + oPar.get(1);
    } else if (sFunc.equals("eci_rea_but")) {
      // key is: "eci_rea_but.<butName>"
      sKey = sFunc + "." + oPar.get(1);
    } else if (sFunc.equals("eci_dbi_get_ent_dat")) {
      // key is: "eci_dbi_get_ent_dat.<entType>"
      sKey = sFunc + "." + oPar.get(1);
    } else if (sFunc.equals("eci_dbi_get_rel")) {
      // key is: "eci_dbi_get_rel.<relId>"
      sKey = sFunc + "." + oPar.get(1);
    } else if (sFunc.equals("eci_dbi_get_typ")) {
      // key is: "eci_dbi_get_typ.<typeName>"
      sKey = sFunc + "." + oPar.get(1);
    }
    // Still null here for every function not listed above.
    return sKey;
  } /* getKey() */

  // tracing

  /** Generates a trace message from the 'fatal' level.
   * @param msg The message. */
  protected void fatalMsg(String msg) {
    Trace.fatalMsg(this, msg);
  } /* fatalMsg() */

  /** Generates a trace message from the 'error' level.
   * @param msg The message. */
  protected void errMsg(String msg) {
    Trace.errMsg(this, msg);
  } /* errMsg() */

  /** Generates a trace message from the 'warning' level.
   * @param msg The message. */
  protected void warnMsg(String msg) {
    Trace.warnMsg(this, msg);
  } /* warnMsg() */

  /** Generates a trace message from the 'information' level.
   * @param msg The message. */
  protected void infoMsg(String msg) {
    Trace.infoMsg(this, msg);
  } /* infoMsg() */

  /** Generates a trace message from the 'trace' level.
   * @param msg The message. */
  protected void trcMsg(String msg) {
    Trace.trcMsg(this, msg);
  } /* trcMsg() */

  /** Generates a trace message from the 'debug' level.
   * @param msg The message. */
  protected void dbgMsg(String msg) {
    Trace.dbgMsg(this, msg);
  } /* dbgMsg() */

  /** Prints the passed message as trace message and sets the trace
   * level to 'trace'. */
  protected void enter(String methodId, String params) {
    Trace.enter(this, methodId, params);
  } /* enter() */

  /** Prints the passed message as trace message and resets the trace
   * level to the value it had when entering the method. */
  protected void leave(String methodId, String msg) {
    Trace.leave(this, methodId, msg);
  } /* leave() */

  /** Prints the stack trace of the passed exception if the tracing
   * level is currently 'trace', then prints the passed message. */
  protected void leave(String methodId, Exception e) {
    Trace.leave(this, methodId, e);
  } /* leave() */

  /** Returns true if this object is currently traced. */
  protected boolean isTraced() {
    return Trace.isTraced(this);
  } /* isTraced() */

  /** Returns true if this object is currently debugged. */
  protected boolean isDebugged() {
    return Trace.isDebugged(this);
  } /* isDebugged() */
} /* EciCache */
