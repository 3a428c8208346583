/*
 * Callback that is handed a token string through its single run method.
 */
package com.dalrilio.viz.interfaces;

public interface RFOAuthCallback 
{
	public void run(String token);
}
