/*
 * Single-method hook that receives a server property set through map.
 */
package com.jalvono.eci.daemon;

public interface UserMapping {
	void map(ServerProperties axalantProperties);
}
