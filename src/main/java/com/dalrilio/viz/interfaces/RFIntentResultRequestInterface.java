package com.dalrilio.viz.interfaces;

import android.content.Intent;

/**
 * This is used in Activity.onActivityResult flows to reference/report results to a calling block back into Red Foundry Viz.
 */
public interface RFIntentResultRequestInterface 
{
	public void intentRequestSucceeded(Intent data, int requestCode, int resultCode);
	public void intentRequestCancelled(Intent data, int requestCode, int resultCode);
}
