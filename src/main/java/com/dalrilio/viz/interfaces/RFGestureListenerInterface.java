package com.dalrilio.viz.interfaces;

/**
 * This is a callback or "interface" class that allows for loose coupling between
 * the gesture recognition and the actual views used within the app.
 *
 */
public interface RFGestureListenerInterface 
{
	public void onSwipe(String direction);
}
