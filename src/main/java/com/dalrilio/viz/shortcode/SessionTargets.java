/*
 * Keeps a duplicate-free list of target objects.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionTargets
{
	public List<RFObject> mTargetList;

	public SessionTargets()
	{
		mTargetList = new ArrayList<RFObject>();
	}

	public boolean addTarget( RFObject target )
	{
		boolean added = false;
		Iterator<RFObject> iter = mTargetList.iterator();
		while ( iter.hasNext() )
		{
			RFObject cand = iter.next();
			// Duplicates are judged by reference, so an equal but distinct object is still added;
			// removeTarget uses List.remove, which compares with equals.
			if ( cand == target )
				return added;
		}
		if ( added == false )
		{
			mTargetList.add( target );
			added = true;
		}

		return added;
	}

	public boolean removeTarget( RFObject target )
	{
		return mTargetList.remove( target );
	}
}
