package com.jalvono.eci;

/** This interface is used to be notified of callback events from other
 * users. */
public interface EciCallbackListener {
  /** This method is called when a new callback wants to register to listen
   * for callbacks from another set of UIs.
   * @param otherUserCon The ECI connection that represents the other
   *        set of users. Obviously callbacks coming from other sets of
   *        users will only arrive if the users have connected to the same
   *        daemon. */
  public void callbackActivated(EciCon otherUserCon);
}
