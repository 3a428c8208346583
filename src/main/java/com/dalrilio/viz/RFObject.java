/*
 * Base class for every object the viewer builds, holding three kinds of state: stored tag values
 * (tag, value, optional value and condition shortcode expressions), a list of actions keyed by the
 * event they respond to, and a two-way link to dependent children. Tags are evaluated through
 * TagValue.evaluateList in a sandbox taken from the nearest parent user widget, or else from the
 * load view, and the result is handed to set. Actions run on the UI thread through
 * ExecuteActionsRunnable, or are queued while LoadView is parsing and run later by
 * executeDeferredActions. Each scheduling path increments a refresh count on the LoadView under a
 * key, and the runnable decrements that key when it finishes. The rest of the class resolves asset
 * and download paths relative to the current view or the load path of the owning user widget.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Master Object Class. Die Objektklassen aus RF-Viz erben von dieser Oberklasse, sie enthaelt Methoden und Attribute fuer sehr viele Objektklassen.
 */
public abstract class RFObject extends RFPropertiesImpl
{
	/**
	 * Log tag shared by this class and its subclasses.
	 */
	protected static final String TAG = "RFObject";

	/**
	 * Actions are matched on getOnOperation, the event name, by most lookups, but on getName by
	 * findAction.
	 */
	protected List<RFAction> mActionList;
	/**
	 * Base list that setTagValues starts from; the constructor leaves it empty.
	 */
	protected List<TagValue> mDefaultTagValues;
	/**
	 * Stays null until addTagValue or setTagValues creates it.
	 */
	protected List<TagValue> mTagValues;

	public Activity mActivity;
	protected String mID;
	/**
	 * Counter read and changed only through the synchronized accessors below.
	 */
	protected int mActionCount;

	protected String mName;

	/**
	 * Created lazily by deferAction or deferActions, and set back to null by
	 * executeDeferredActions.
	 */
	protected List<RFAction> mDeferredActionList;

	/**
	 * Children whose update() runs in updateDependentTargets; each child's mUpdateParent points
	 * back to this object.
	 */
	protected List<RFObject> mNotifyChildList;
	protected RFObject mUpdateParent;

	/**
	 * mTagValues and mDeferredActionList are left null here and created on first use.
	 */
	public RFObject(Activity activity, String name)
	{
		mName = name;
		mNotifyChildList = new ArrayList<RFObject>();
		mActionList = new ArrayList<RFAction>();
		mDefaultTagValues = new ArrayList<TagValue>();

		mActivity = activity;
	}

	public abstract RFObject getParent();

	/**
	 * Gibt die zugehoerige Activity zurueck (Main Intent)
	 * 
	 * @return mActivity der zugehoerigen Main Activity
	 */

	public Activity getActivity()
	{
		return mActivity;
	}

	/**
	 * Holt das zugehoerige Laden der View
	 * 
	 * @return Zugehoerige Ansicht
	 */

	public LoadView getLoadView()
	{
		// The activity must implement RFActivityInterface, otherwise the cast throws
		// ClassCastException.
		return ((RFActivityInterface) mActivity).getLoadView();
	}

	/**
	 * Setzt id auf den uebergebenen Wert
	 * 
	 * @param id
	 */

	public void setId(String id)
	{
		mID = id;
	}

	/**
	 * Fragt die ID ab
	 * 
	 * @return ID, wenn ID null ist dann wird der einfache Klassenname des Objekts zurueckgegeben.
	 */

	public String getId()
	{
		String id;
		// Without an explicit id, the class name after the last dot is used, so a class a.b.Label
		// yields "Label".
		if (mID != null)
		{
			id = mID;
		} else
		{
			id = this.getClass().getName();
			final int ichDot = id.lastIndexOf('.');
			if (ichDot != -1)
			{
				id = id.substring(ichDot + 1);
			}
		}
		return id;
	}

	/**
	 * Fragt Name ab
	 * 
	 * @return Name oder null
	 */

	public String getName()
	{
		return mName;
	}

	/**
	 * Iteriert die Liste der eigenen Tags und setzt die Evaluationsfunktionen / Variablen
	 * 
	 * @param tags
	 *            Liste der Tagvalues
	 * @return Anzahl der registrierten Ausdruecke
	 */

	public int setReferencesFromShortcodes(List<TagValue> tags)
	{
		// Counts each expression separately, so a tag with both a value and a condition expression
		// adds 2. The count rises before addReferences runs, so a failing tag is still counted;
		// its exception is logged and the loop goes on.
		int refCount = 0;

		for (Iterator<TagValue> iter = tags.iterator(); iter.hasNext();)
		{
			final TagValue tagValue = iter.next();
			try
			{
				if (tagValue.mValueExpr != null)
				{
					refCount++;
					RFShortcode.addReferences(tagValue.mValueExpr, this);
				}
				if (tagValue.mConditionExpr != null)
				{
					refCount++;
					RFShortcode.addReferences(tagValue.mConditionExpr, this);
				}
			} catch (Exception ex)
			{
				Log.e(TAG, "exception " + ex.getMessage() + " while trying to add shortcode reference "
						+ tagValue.toString());
			}
		}
		return refCount;
	}

	/**
	 * Mirror of setReferencesFromShortcodes, counting the same way but unregistering this object
	 * from each expression.
	 */
	public int removeReferencesFromShortcodes(List<TagValue> tags)
	{
		int refCount = 0;

		for (Iterator<TagValue> iter = tags.iterator(); iter.hasNext();)
		{
			final TagValue tagValue = iter.next();
			try
			{
				if (tagValue.mValueExpr != null)
				{
					refCount++;
					RFShortcode.removeReferences(tagValue.mValueExpr, this);
				}
				if (tagValue.mConditionExpr != null)
				{
					refCount++;
					RFShortcode.removeReferences(tagValue.mConditionExpr, this);
				}
			} catch (Exception ex)
			{
				Log.e(TAG, "exception " + ex.getMessage() + " while trying to remove shortcode reference "
						+ tagValue.toString());
			}
		}
		return refCount;
	}

	/**
	 * Re-evaluates only the stored tags that TagValue.findShortcode matches for the given id and
	 * property. It returns how many matched, so 0 means nothing was applied.
	 */
	public int updateShortcode(String id, String property, RFSandbox sandbox) throws XPathExpressionException,
			RFShortcodeException, Exception
	{
		List<TagValue> tags = getTagValues();
		tags = TagValue.findShortcode(tags, id, property);
		if (tags.size() > 0)
		{
			this.setProperties(tags, sandbox);
		}
		return tags.size();
	}

	/**
	 * Fuellt die Werte der uebergebenen Tags; nicht intern verarbeitete Tags erhalten den eigenen Wert
	 * 
	 * @param tags
	 *            Liste der Tags
	 * @return die uebergebene Liste
	 */
	public List<TagValue> getProperties(List<TagValue> tags)
	{
		// The subclass fills the tags it handles and returns those it left alone. Each of those
		// copies its value from the stored tag of the same name, and a tag with no stored match
		// keeps its value. The caller's list is filled in place and returned.
		List<TagValue> unprocessedTags = getPropertiesInternal(tags);
		for (Iterator<TagValue> iter = unprocessedTags.iterator(); iter.hasNext();)
		{
			final TagValue setTag = iter.next();
			final TagValue tagValue = TagValue.find(setTag.mTag, this.getTagValues());
			if (tagValue != null)
			{
				setTag.mValue = tagValue.mValue;
			}
		}
		return tags;
	}

	/**
	 * Synchronized so evaluation and set are not interleaved on one object. Exceptions are logged
	 * rather than thrown. If evaluation itself failed, the original input list is returned;
	 * otherwise the evaluated list is.
	 */
	public synchronized List<TagValue> setProperties(List<TagValue> tags, RFSandbox sandbox)
	{
		try
		{

			tags = setPropertiesInternal(tags, sandbox);
			this.set(tags);

		} catch (Exception ex)
		{
			Utility.LogException(TAG, ex);

			Log.e(TAG, "threw exception while parsing tags for " + this.getId());
			Log.e(TAG, "tags = " + tags);

		}
		return tags;
	}

	/**
	 * Applies the tag at once in the non-caller-scope sandbox, then records it through addTagValue
	 * so it replaces any matching stored tag instead of duplicating it.
	 */
	public void setProperty(String tag, String value)
	{
		final TagValue tv = new TagValue(tag, value);
		final List<TagValue> tags = new ArrayList<TagValue>(1);
		tags.add(tv);
		setProperties(tags, getSandbox(false));
		addTagValue(tv);
	}

	public TagValue findSetting(String tag)
	{
		return TagValue.find(tag, mTagValues);
	}

	public abstract List<TagValue> getPropertiesInternal(List<TagValue> tags);

	/**
	 * Evaluiert alle Variablen, Shortcodes und User Values der Tags durch den Evaluator.
	 * 
	 * @param tags
	 *            Liste der Tags
	 * @return Liste der TagValues
	 * @throws RFShortcodeException
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> tags, RFSandbox sandbox) throws RFShortcodeException
	{
		// Subclasses may override this to intercept tags before evaluation; the default resolves
		// shortcodes, variables and user values in the given sandbox.
		final List<TagValue> assignedTags = TagValue.evaluateList(this, tags, sandbox);
		return assignedTags;
	}

	/**
	 * Fuegt eine Aktion hinzu
	 * 
	 * @param action
	 *            Die hinzugufuegte Aktion
	 */

	public void addAction(RFAction action)
	{
		mActionList.add(action);
	}

	public void addActionList(List<RFAction> actions)
	{
		mActionList.addAll(actions);
	}

	/**
	 * Fragt alle Aktionen ab
	 * 
	 * @return Liste der Aktionen
	 */

	public List<RFAction> getActions()
	{
		return mActionList;
	}

	/**
	 * Counts by event name (getOnOperation), not by action name.
	 */
	public int countMatchingActions(String action)
	{
		int count = 0;
		for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
		{
			final RFAction actionNext = iter.next();
			if (actionNext.getOnOperation().equals(action))
			{
				count++;
			}
		}
		return count;
	}

	public List<RFAction> findMatchingActions(String onAction)
	{
		final List<RFAction> actionList = new ArrayList<RFAction>();

		for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
		{
			final RFAction action = iter.next();
			if (action.getOnOperation().equals(onAction))
			{
				actionList.add(action);
			}
		}
		return actionList;
	}

	/**
	 * The index counts only actions with the given name, zero-based. With actions named a, b, a,
	 * findAction("a", 1) returns the third entry overall. Returns null if fewer matches exist.
	 */
	public RFAction findAction(String actionName, int index)
	{
		int actionIndex = 0;
		final List<RFAction> actionList = new ArrayList<RFAction>();

		for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
		{
			final RFAction action = iter.next();
			if (action.getName().equals(actionName))
			{
				if (actionIndex == index)
				{
					return action;
				}
				actionIndex++;
			}
		}
		return null;
	}

	public RFAction findAction(String actionAndIndex)
	{
		// Expects the form name[index]; "show[2]" becomes findAction("show", 2). Without a '[' the
		// substring call throws StringIndexOutOfBoundsException, and a non-numeric index throws
		// NumberFormatException.
		final int ichOpen = actionAndIndex.indexOf('[');
		final int ichClose = actionAndIndex.indexOf(']');
		final String actionName = actionAndIndex.substring(0, ichOpen);
		final int index = Integer.parseInt(actionAndIndex.substring(ichOpen + 1, ichClose));
		return findAction(actionName, index);
	}

	public synchronized void setActionWaitCount(int count)
	{
		// Wait counter; the increment and decrement methods below adjust it under the same lock.
		mActionCount = count;
	}

	public synchronized int getActionWaitCount()
	{
		return mActionCount;
	}

	public synchronized void decrementActionWaitCount()
	{
		mActionCount--;
	}

	public synchronized void incrementActionWaitCount()
	{
		mActionCount++;
	}

	/**
	 * Inner class, so evaluation, sandbox lookup, the id and the refresh keys all refer to the
	 * enclosing RFObject.this.
	 */
	public class ExecuteActionsRunnable implements Runnable
	{

		protected List<RFAction> mActionList;

		/**
		 * The default matches the key executeMatchingActions increments; the other schedulers
		 * overwrite it so the final decrement in run balances their own increment.
		 */
		protected String mRefreshKey = "executeMatchingActions" + RFObject.this.hashCode();

		/**
		 * Takes a snapshot of the object's actions whose event name matches.
		 */
		public ExecuteActionsRunnable(RFObject object, String action)
		{
			mActionList = object.getActions(action);
		}

		public ExecuteActionsRunnable(List<RFAction> actionList)
		{
			mActionList = actionList;
		}

		public boolean shouldRun()
		{
			// False means no action matched, so executeMatchingActions schedules nothing and
			// increments no count.
			return !mActionList.isEmpty();
		}

		public void run()
		{
			// Works in two passes: non-navigation actions first, then navigation actions, so that
			// effects of the others are applied before a page change.
			int actionFiredCount = 0;
			final List<RFAction> firedActions = new ArrayList<RFAction>();
			if (mActionList != null && !mActionList.isEmpty())
			{
				// let non-navigation actions run first
				for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
				{
					final RFAction action = iter.next();
					if (action instanceof RFNavigateAction)
					{
						continue;
					}
					// A condition that evaluates false, or that throws RFShortcodeException, skips
					// the action without counting it as fired.
					if (action.mConditionExpr != null)
					{
						try
						{
							final String result = action.mConditionExpr
									.eval(RFObject.this, getSandbox(action.getCallerScope()));
							if (!Utility.getBoolean(result))
							{
								continue;
							}
						} catch (RFShortcodeException ex)
						{
							continue;
						}
					}
					// Each action gets its own refresh key, name plus hashCode, incremented before
					// execute. An exception from execute is logged, and the action still counts as
					// fired so the later decrement balances.
					RFObject.this.getLoadView().incrementActionRefreshCount(getId(), action.getName() + action.hashCode());
					try
					{
						action.execute(RFObject.this, getSandbox(action.getCallerScope()));
					} catch (Exception ex)
					{
						Utility.LogException(TAG, ex);
					}
					actionFiredCount++;
					firedActions.add(action);
				}

				// now let navigation actions run
				for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
				{
					// Second pass picks up only RFNavigateAction instances and applies the same
					// condition check and counting as the first.
					final RFAction action = iter.next();
					if (action instanceof RFNavigateAction)
					{
						if (action.mConditionExpr != null)
						{
							try
							{
								final String result = action.mConditionExpr.eval(
										RFObject.this, getSandbox(action.getCallerScope()));
								if (!Utility.getBoolean(result))
								{
									continue;
								}
							} catch (RFShortcodeException ex)
							{
								continue;
							}
						}
						RFObject.this.getLoadView().incrementActionRefreshCount(getId(), action.getName() + action.hashCode());
						try
						{
							action.execute(RFObject.this, getSandbox(action.getCallerScope()));
						} catch (Exception ex)
						{
							Utility.LogException(TAG, ex);
						}
						actionFiredCount++;
						firedActions.add(action);
					}
				}

				// The navigation flag is static and is reset here. When a navigation ran, the
				// method returns before both the per-action decrements and the mRefreshKey
				// decrement below.
				if (RFNavigateAction.executedNavigation())
				{
					RFNavigateAction.setExecutedNavigation(false);
					return;
				} else
				{
					// only reached if no navigation took place
					for (int iAction = 0; iAction < actionFiredCount; iAction++)
					{
						try
						{
							final RFAction action = firedActions.get(iAction);
							RFObject.this.getLoadView().decrementActionRefreshCount(getId(),
									action.getName() + action.hashCode());
						} catch (Exception ex)
						{
							Utility.LogException(TAG, ex);
						}

					}
				}
			}
			// Balances the increment made by whichever method scheduled this runnable.
			RFObject.this.getLoadView().decrementActionRefreshCount(getId(), mRefreshKey);
		}
	}

	/**
	 * While LoadView is parsing, matching actions are queued for executeDeferredActions instead of
	 * run. Always returns 0.
	 */
	public synchronized int executeMatchingActions(String action)
	{
		if (LoadView.inParseView())
		{

			deferMatchingActions(action);

		} else
		{
			final ExecuteActionsRunnable r = new ExecuteActionsRunnable(this, action);
			if (r.shouldRun())
			{
				// increment before scheduling; the runnable decrements when it's
				// done processing the actions
				this.getLoadView().incrementActionRefreshCount(getId(), "executeMatchingActions" + hashCode());

				// runOnUiThread runs the runnable at once when already on the UI thread, which is
				// why the count must be incremented before this call.
				mActivity.runOnUiThread(r);
			}
		}
		return 0;
	}

	public synchronized int executeActions(List<RFAction> actions)
	{
		// An empty list does nothing, so no count is incremented.
		if (!actions.isEmpty())
		{
			if (LoadView.inParseView())
			{
				deferActions(actions);
			} else
			{
				// increment before scheduling on the UI thread
				this.getLoadView().incrementActionRefreshCount(getId(), "executeActions" + hashCode());

				final ExecuteActionsRunnable r = new ExecuteActionsRunnable(actions);
				// Overrides the default key so the runnable's final decrement matches the
				// increment just above.
				r.mRefreshKey = "executeActions" + hashCode();
				mActivity.runOnUiThread(r);
			}
		}
		return 0;
	}

	public void deferActions(List<RFAction> actions)
	{
		if (mDeferredActionList == null)
		{
			mDeferredActionList = new ArrayList<RFAction>();
		}
		// Actions accumulate across calls until executeDeferredActions schedules them.
		mDeferredActionList.addAll(actions);
	}

	public void deferAction(RFAction action)
	{
		if (mDeferredActionList == null)
		{
			mDeferredActionList = new ArrayList<RFAction>();
		}
		mDeferredActionList.add(action);
	}

	public void deferMatchingActions(String action)
	{
		// Uses the same event-name filter as getActions, queueing each match.
		for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
		{
			final RFAction actionNext = iter.next();
			if (actionNext.getOnOperation().equals(action))
			{
				deferAction(actionNext);
			}
		}
	}

	/**
	 * Schedules every deferred action in one runnable and then drops the field, so actions
	 * deferred later start a new list. With nothing deferred, no count is incremented.
	 */
	public void executeDeferredActions()
	{
		if (mDeferredActionList != null)
		{
			// increment before scheduling on the UI thread
			this.getLoadView().incrementActionRefreshCount(getId(), "executeDeferredActions" + hashCode());

			final ExecuteActionsRunnable r = new ExecuteActionsRunnable(mDeferredActionList);
			r.mRefreshKey = "executeDeferredActions" + hashCode();
			mActivity.runOnUiThread(r);
		}
		// The runnable keeps its own reference to the scheduled list.
		mDeferredActionList = null;
	}

	public List<RFAction> getActions(String actionName)
	{
		final ArrayList<RFAction> actionList = new ArrayList<RFAction>();

		for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
		{
			final RFAction action = iter.next();
			// Null entries are skipped here.
			if (action != null && action.getOnOperation().equals(actionName))
			{
				actionList.add(action);
			}
		}
		return actionList;
	}

	/**
	 * Entfernt alle Aktionen aus der Liste der Aktionen
	 */

	public void clearActions()
	{
		mActionList.clear();
	}

	/**
	 * Scans from the end, so if duplicates exist the last matching entry is the one changed. On a
	 * match the existing entry's fields are overwritten in place and the passed object is not
	 * stored. Returns true on replace, false on append.
	 */
	public boolean addTagValue(TagValue tag)
	{
		boolean fReplace = false;
		if (mTagValues == null)
		{
			mTagValues = new ArrayList<TagValue>();
		}
		for (int i = mTagValues.size() - 1; i >= 0; i--)
		{
			final TagValue curTag = mTagValues.get(i);
			if (tag.matchTag(curTag))
			{
				curTag.mValue = tag.mValue;
				curTag.mValueExpr = tag.mValueExpr;
				curTag.mCondition = tag.mCondition;
				curTag.mConditionExpr = tag.mConditionExpr;
				curTag.mtLandscape = tag.mtLandscape;
				fReplace = true;
				break;
			}
		}
		if (!fReplace)
		{
			mTagValues.add(tag);
		}
		return fReplace;
	}

	/**
	 * Fragt alle TagValues ab
	 * 
	 * @return Liste aller Tags und Values
	 */

	public List<TagValue> getTagValues()
	{
		return mTagValues;
	}

	public void setTagValues(List<TagValue> tv)
	{
		// Starts from TagValue.copy of the defaults, then appends tv without matching, so a tag
		// present in both appears twice, with the default first.
		mTagValues = TagValue.copy(mDefaultTagValues);
		mTagValues.addAll(tv);
	}

	/**
	 * Goes through addTagValue, so matching tags replace stored ones instead of being appended.
	 */
	public void mergeTagValues(List<TagValue> newTagValue)
	{
		for (Iterator<TagValue> iter = newTagValue.iterator(); iter.hasNext();)
		{
			final TagValue tagValue = iter.next();
			addTagValue(tagValue);
		}
	}

	/**
	 * Adds to bidirectional linked structure
	 * 
	 * @param child
	 */
	public void addUpdateChild(RFObject child)
	{
		// Adding the same child twice is ignored. The child's mUpdateParent is overwritten even if
		// another parent still lists it.
		if (!mNotifyChildList.contains(child))
		{
			mNotifyChildList.add(child);
			child.mUpdateParent = this;
		}
	}

	/**
	 * Removes relationship from object
	 * 
	 * @param child
	 */
	public void removeUpdateChild(RFObject child)
	{
		// The child's back link is cleared even if it was not in this list.
		mNotifyChildList.remove(child);
		child.mUpdateParent = null;
	}

	/**
	 * Fragt ein zugehoeriges Kind ab
	 * 
	 * @param index
	 * @return Kind
	 */
	public RFObject getNotifyChild(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to getNumNotifyChildren() - 1.
		return mNotifyChildList.get(index);
	}

	/**
	 * Anzahl der Kinder
	 * 
	 * @return Anzahl der Kinder
	 */

	public int getNumNotifyChildren()
	{
		return mNotifyChildList.size();
	}

	public abstract boolean execute(RFObject target) throws Exception;

	/**
	 * Objects execute automatically by default
	 * 
	 * @param tags
	 * @return true
	 */
	public boolean autoExecute(List<TagValue> tags)
	{
		return true;
	}

	/**
	 * The derived classes can choose to implement custom functions
	 * 
	 * @param functionName
	 *            Funktionsname
	 * @param tag
	 *            Eigenschaften der Funktion
	 * @return Boolean, Wird durch die jeweilige Funktion ausgefuehrt oder nicht
	 * @throws RFActionException
	 * @throws RFShortcodeException
	 * @throws Exception
	 */

	public boolean applyFunction(String functionName, RFPropertiesImpl tag) throws RFActionException,
			RFShortcodeException, Exception
	{
		// Only "raise-event" is handled here. It reads the event-name property and fires matching
		// actions through executeMatchingActions. A missing name is logged and false is returned,
		// as it is for any other function name.
		boolean handled = false;

		Log.e(TAG, "* * * applyFunction - functionName = " + functionName);

		if (functionName.equals("raise-event"))
		{
			final String name = tag.getStringProperty("event-name", null);
			Log.e(TAG, "* * * eventName = " + name);
			if (name == null)
			{
				Log.e(TAG, "* * * applyFunction from " + this.getId() + " has null event name");
			} else
			{
				this.executeMatchingActions(name);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Fragt Werte der Formulare ab
	 * 
	 * @return null
	 */

	public String getFormValue()
	{
		return null;
	}

	/**
	 * Fragt den Standardwert ab
	 * 
	 * @param key
	 *            Wert des uebergebenen Schluessels
	 * @return null oder der angefragte Wert
	 * @throws RFShortcodeException
	 */

	public String getDefault(String key) throws RFShortcodeException
	{
		// Builds a fresh widget of the same name through the factory and reads one property from
		// it, so the result is that widget's value for key, or null if it has none. Non-widgets
		// log and return null.
		String result = null;
		final String name = this.getName();
		if (this instanceof RFWidget)
		{
			RFWidget widget = null;

			try
			{
				widget = RFObjectFactory.createWidget(mActivity, name, true);
			} catch (RFMapActivityException ex)
			{
				Log.e(TAG, "this should really, really never happen");
			}
			final TagValue tv = new TagValue(key, null);
			final List<TagValue> tags = new ArrayList<TagValue>();
			tags.add(tv);
			widget.getProperties(tags);
			result = tv.mValue;
		} else
		{
			Log.e(TAG, "getDefault doesn't support datasources");
		}
		return result;
	}

	/**
	 * Each child's update() re-evaluates all of that child's stored tags.
	 */
	public void updateDependentTargets() throws XPathExpressionException, RFShortcodeException, Exception
	{
		// check dependents
		if (mNotifyChildList.size() > 0)
		{
			for (Iterator<RFObject> iter = mNotifyChildList.iterator(); iter.hasNext();)
			{
				final RFObject object = iter.next();
				object.update();
			}

		}
	}

	public void update(String tagName) throws RFShortcodeException
	{
		// Only stored tags that filterTagValuesById matches are re-applied; with no match nothing
		// happens.
		final List<TagValue> targetList = TagValue.filterTagValuesById(getTagValues(), tagName);
		if (!targetList.isEmpty())
		{
			this.setProperties(targetList, getSandbox(false));
		}
	}

	/**
	 * Clears the stored tags through TagValue.clear, then re-evaluates the whole list in the
	 * non-caller-scope sandbox.
	 */
	public void update()
	{
		final List<TagValue> targetList = getTagValues();
		TagValue.clear(targetList);
		this.setProperties(targetList, getSandbox(false));
	}

	public boolean executeOnLoad()
	{
		// Defaults to false.
		return false;
	}

	public abstract RFUserWidget findParentUserWidget(boolean fCallerScope);

	/**
	 * Liefert das uebergeordnete User-Widget oder, falls keines existiert, das Main Layout
	 * 
	 * @param fCallerScope
	 *            wird an findParentUserWidget weitergereicht
	 * @return Das Parent oder das richtige Main Layout
	 */

	public RFLayoutWidget findParentUserWidgetOrRoot(boolean fCallerScope)
	{
		RFLayoutWidget userLayoutWidget;
		// Without a parent user widget, the main widget of the activity's load view is used, cast
		// to RFLayoutWidget.
		final RFUserWidget parent = findParentUserWidget(fCallerScope);
		if (parent == null)
		{
			final Activity activity = this.getActivity();
			final LoadView view = ((RFActivityInterface) activity).getLoadView();
			userLayoutWidget = (RFLayoutWidget) view.getMainWidget();
		} else
		{
			userLayoutWidget = parent;
		}
		return userLayoutWidget;
	}

	/**
	 * Sichert den Zustand; standardmaessig ohne Wirkung
	 * 
	 * @param outState
	 *            Zielspeicher
	 */

	public void saveInstanceState(Bundle outState)
	{

	}

	/**
	 * Stellt den Zustand wieder her; standardmaessig ohne Wirkung
	 * 
	 * @param savedInstanceState
	 *            Gesicherter Zustand
	 */

	public void restoreInstanceState(Bundle savedInstanceState)
	{

	}

	public String getDownloadPath(String filename)
	{
		if (!Uri.parse(filename).isAbsolute())
		{
			if (FileUtility.isAbsolute(filename))
			{
				filename = Utility.combinePath(LoadView.getCurrentViewPath(), filename);
			} else
			{
				filename = Utility.combinePath(getDownloadPrefix(), filename);
			}
		}
		return filename;
	}

	/**
	 * Top-level objects and objects without a parent user widget use the root of the current
	 * view's full path. Otherwise the root of the user widget's load path is used and resolved
	 * like getDownloadPath.
	 */
	public String getDownloadPrefix()
	{
		String prefix;

		final RFObject parent = getParent();
		if (parent == null)
		{
			prefix = Utility.getRootPath(LoadView.getCurrentViewFullPath());
		} else
		{
			final RFUserWidget parentWidget = parent.findParentUserWidget(false);
			if (parentWidget != null)
			{
				prefix = Utility.getRootPath(parentWidget.getLoadPath());
				// An empty root path falls back to the current view path.
				if (prefix.equals(""))
				{
					prefix = LoadView.getCurrentViewPath();
				} else if (!Uri.parse(prefix).isAbsolute())
				{
					if (FileUtility.isAbsolute(prefix))
					{
						prefix = Utility.combinePath(LoadView.getCurrentViewPath(), prefix);
					} else
					{
						prefix = Utility.combinePath(Utility.getRootPath(LoadView.getCurrentViewName()), prefix);
					}
				}
			} else
			{
				prefix = Utility.getRootPath(LoadView.getCurrentViewFullPath());
			}
		}

		return prefix;
	}

	/**
	 * Resolves the name like getDownloadPath but against getAssetPrefix. The first character is
	 * dropped when FileUtility.isAbsolute still holds, since AssetManager paths are relative to
	 * the assets root.
	 */
	public String getAssetPath(String filename)
	{

		if (FileUtility.isAbsolute(filename))
		{
			filename = Utility.combinePath(LoadView.getCurrentViewPath(), filename);
			if (FileUtility.isAbsolute(filename))
			{
				filename = filename.substring(1);
			}
		} else
		{
			filename = Utility.combinePath(this.getAssetPrefix(), filename);
			if (FileUtility.isAbsolute(filename))
			{
				filename = filename.substring(1);
			}
		}
		return filename;
	}

	/**
	 * Top-level objects use the current view path. Otherwise the prefix is the root of the parent
	 * user widget's load path, or the root of the current view name.
	 */
	public String getAssetPrefix()
	{
		String prefix = "";

		final RFObject parent = getParent();
		if (parent == null)
		{
			prefix = LoadView.getCurrentViewPath();
		} else
		{
			final RFUserWidget parentWidget = parent.findParentUserWidget(false);
			if (parentWidget != null)
			{
				prefix = Utility.getRootPath(parentWidget.getLoadPath());
			} else
			{
				prefix = Utility.getRootPath(LoadView.getCurrentViewName());
			}
		}
		return prefix;
	}

	public InputStream openAsset(String filename)
	{
		AssetManager assetManager;
		InputStream inputStream = null;

		if (filename != null && !filename.equals(""))
		{
			// download paths are read from the file system
			if (filename.startsWith("docs://") || filename.startsWith("cache://"))
			{
				final File file = new File(FileUtility.getFilePath(filename, getActivity())
						+ FileUtility.getFileName(filename));
				try
				{
					inputStream = new FileInputStream(file);
				} catch (Exception ex)
				{
				}
			} else
			{
				// try the resolved asset path first, then the plain file name
				assetManager = getActivity().getAssets();
				final String fullPath = getAssetPath(filename);
				try
				{
					inputStream = assetManager.open(fullPath);
				} catch (IOException ex)
				{
					try
					{
						// The fallback retries the raw name without a leading '/', for files
						// stored under their plain name.
						if (filename.charAt(0) == '/')
						{
							filename = filename.substring(1);
						}
						inputStream = assetManager.open(filename);
					} catch (IOException ex1)
					{
						Log.e(TAG, "failed to open asset file " + filename);
					}
				}
			}
		}
		return inputStream;
	}

	/**
	 * Uses the same two-step fallback as openAsset but with openFd. openFd throws IOException for
	 * assets stored compressed, and a failure of the second attempt propagates.
	 */
	public long getAssetSize(String filename) throws IOException
	{
		AssetManager assetManager;
		AssetFileDescriptor fd = null;

		assetManager = getActivity().getAssets();
		try
		{
			final String fullPath = getAssetPath(filename);
			fd = assetManager.openFd(fullPath);
			return fd.getLength();
		} catch (IOException ex)
		{
			try
			{
				if (FileUtility.isAbsolute(filename))
				{
					filename = filename.substring(1);
				}
				fd = assetManager.openFd(filename);
				return fd.getLength();
			} finally
			{
				if (fd != null)
				{
					fd.close();
				}
			}
		} finally
		{
			if (fd != null)
			{
				fd.close();
			}
		}
	}

	/**
	 * callerScope is passed to findParentUserWidget. The nearest user widget's sandbox is used, or
	 * else the load view's sandbox.
	 */
	public RFSandbox getSandbox(boolean callerScope)
	{
		RFSandbox sandbox;
		final RFUserWidget parentWidget = findParentUserWidget(callerScope);
		if (parentWidget == null)
		{
			final RFActivityInterface rootActivity = (RFActivityInterface) mActivity;
			sandbox = rootActivity.getLoadView().getSandbox();
		} else
		{
			sandbox = parentWidget.getSandbox();
		}
		return sandbox;
	}

	public String toString()
	{
		// Renders as name(id)[tags].
		return mName + '(' + this.getId() + ')' + mTagValues.toString();
	}

	/**
	 * Writes an element named mName with an id attribute, so name "button" and id "ok" open with
	 * <button id="ok">. Stored tags come first. Properties from toTagValues follow, but only those
	 * not already stored. Actions come last, inside an <actions> block at the element's own
	 * indent; the closing tag is not indented.
	 */
	public String toXML(int indentLevel, boolean evalShortcodes)
	{
		StringBuffer xml = new StringBuffer();
		xml.append(StringUtil.indent(indentLevel));
		xml.append("<" + mName + " id=\"" + this.getId() + "\">\n");
		xml.append(TagValue.toXML(mTagValues, indentLevel + 1, evalShortcodes));

		List<TagValue> props = this.toTagValues();
		for (Iterator<TagValue> iter = props.iterator(); iter.hasNext();)
		{
			TagValue prop = iter.next();
			if (TagValue.find(prop.mTag, mTagValues) == null)
			{
				xml.append(StringUtil.indent(indentLevel + 1) + prop.toXML(evalShortcodes) + "\n");
			}
		}
		if (!mActionList.isEmpty())
		{
			xml.append(StringUtil.indent(indentLevel) + "<actions>\n");
			for (Iterator<RFAction> iter = mActionList.iterator(); iter.hasNext();)
			{
				RFAction action = iter.next();
				xml.append(action.toXML(indentLevel + 1, evalShortcodes));
			}
			xml.append(StringUtil.indent(indentLevel) + "</actions>\n");
		}
		xml.append("</" + mName + ">\n");
		return xml.toString();
	}
}
