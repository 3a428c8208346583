/*
 * Gives a parser access to the hosting Activity, the root widget, the app-level and view-level
 * data provider lists, the general and view property lists, and the menu. Only the root widget and
 * the view properties can be replaced, and menu entries are added from a title and a shortcut
 * string.
 */
package com.dalrilio.viz.interfaces;

import android.app.Activity;

import com.dalrilio.viz.RFMLMenu;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public interface RFParserInterface
{
	public Activity getActivity();
	public RFWidget getRootWidget();
	public void setRootWidget(RFWidget wv);
	public List<RFDataProvider> getAppDataProviders();
	public List<RFDataProvider> getViewDataProviders();
	public List<TagValue> getProperties();
	public List<TagValue> getViewProperties();
	public void setViewProperties(List<TagValue> rfViewProperties);
	public RFMLMenu getMenu();
	public void addMenu(String title, String shortcutString);
}
