/*
 * Lets callers reach the LoadView tied to an implementing object through one accessor.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.LoadView;

public interface RFActivityInterface
{
	public LoadView getLoadView();
}
