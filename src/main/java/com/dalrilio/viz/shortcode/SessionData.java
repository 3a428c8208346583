/*
 * Holds one session value string and a flag for saving it locally.
 */
package com.dalrilio.viz.shortcode;

public class SessionData
{
	public boolean mfSaveLocally;
	public String mValue;

	public SessionData( String sessionValue )
	{
		mValue = sessionValue;
	}
}
