/*
 * Declares an empty class, visible only within its own package.
 */
package com.jalvono.eci.daemon;

class EciDaemonClosure
{
}
