/*
 * Collects menu titles and icon file names in two parallel lists through add, then writes the
 * titles into an Android Menu when createMenu is called.
 */
package com.dalrilio.viz;

import android.view.Menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class RFMLMenu 
{
	protected String mViewPath=null;
	protected String mRootPath =null;
	protected List<String> menuText=new ArrayList<String>();
	protected List<String> menuIcon=new ArrayList<String>();
	
	public RFMLMenu()
	{
	}
	
	public String getViewPath()
	{
		return mViewPath;
	}
	
	public void setViewPath(String path)
	{
		mViewPath = path;
	}
	
	public String getRootPath()
	{
		return mRootPath;
	}
	
	public void setRootPath(String path)
	{
		mRootPath = path;
	}
	
	public void add(String title, String imageFileName)
	{
			menuText.add(title);
			menuIcon.add(imageFileName);
	}
	
	public boolean createMenu(Menu menu)throws XPathExpressionException
	{
		Iterator<String> iter;
		int menuID = 0;
		
		// Items are added only when two or more titles exist; with one or none, the menu is left
		// untouched and false is returned.
		if(menuText != null && menuText.size() > 1)
		{			
			iter = menuText.iterator();
			while(iter.hasNext()) 
			{
				String item = iter.next();
				// IDs follow insertion order from 0, so the third title gets ID 2.
				menu.add(0, menuID, 0, item);
				menuID++;
			}
			return true;
		}
		else
			return false;
	}
}
