/*
 * Container that adds and removes child widgets and hands them back as an array.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

public interface RFWidgetContainer 
{
	public void addSubview(RFWidget subview);
	public void removeSubview(RFWidget subview);
	public RFWidget[] getSubwidgets();
}
