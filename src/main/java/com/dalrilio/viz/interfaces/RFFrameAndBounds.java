/*
 * Exposes a widget's frame rectangle for reading and writing, and its bounds for reading only.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.CGRect;

public interface RFFrameAndBounds 
{
	public CGRect getFrame();
	public void setFrame(CGRect frame);
	public CGRect getBounds();
}
