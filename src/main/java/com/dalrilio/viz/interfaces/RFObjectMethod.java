/*
 * Callback that applies some operation to a target RFObject through its single run method.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.RFObject;

public interface RFObjectMethod 
{
	public void run(RFObject targetRFObject);
}
