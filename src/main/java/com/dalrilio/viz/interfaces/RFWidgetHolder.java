package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/**
 * This is a class that allows android views to hold references to the 
 * Red Foundry Viz Widgets that correspond to those android views.
 */
public interface RFWidgetHolder 
{
	public RFWidget getWidget();
}
