/*
 * When a dialog is dismissed, removes it from the LoadView that is current at that moment.
 */
package com.dalrilio.viz.listeners;

import android.content.DialogInterface;

import com.dalrilio.viz.LoadView;

public class OnDialogDismissListener implements DialogInterface.OnDismissListener 
{
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		LoadView.getCurrentView().removeDialog(dialogInterface);	
	}
}
