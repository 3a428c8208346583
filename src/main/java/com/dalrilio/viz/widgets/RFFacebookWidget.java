/*
 * Connects a Facebook SDK session to the widget framework. The "login" function starts a login
 * through FacebookUtil, passing this widget's status callback, and once the session reports open,
 * the actions found under "user-logged-in" in the widget hierarchy run. Property reads answer the
 * access token, the login state and the current user's name and link from the active session and
 * FacebookUtil's user. All other tags go back to the caller. The constructor stores this widget in
 * the static FacebookUtil.fbWidget field, so the most recently built instance is the one visible
 * there.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.social.FacebookUtil;

import java.util.ArrayList;
import java.util.List;

public class RFFacebookWidget extends RFWidget
{
    protected static final String TAG = RFFacebookWidget.class.getSimpleName();

    /**
     * Created on first use by getStatusCallback and then reused, so every login started by this
     * widget reports through the same callback object.
     */
    private Session.StatusCallback statusCallback;

    /**
     * @return the statusCallback
     */
    public Session.StatusCallback getStatusCallback()
    {
        if (statusCallback == null)
        {
            statusCallback = new Session.StatusCallback()
            {
                @Override
                public void call(final Session session, final SessionState state, final Exception exception)
                {
                    onSessionStateChanged(session, state, exception);
                }
            };
        }
        return statusCallback;
    }

    /**
     * Called from the status callback on each state change. Only an opened session triggers
     * anything, and the state and exception arguments are not checked.
     */
    public void onSessionStateChanged(final Session session, final SessionState state, final Exception exception)
    {
        if (session.isOpened())
        {

            final List<RFAction> userLoggedInActionList;
            // Empty or null lookups are skipped, so a layout without "user-logged-in" actions just
            // ignores the login.
            userLoggedInActionList = getActionsInHierarchy("user-logged-in");

            if (userLoggedInActionList != null && !userLoggedInActionList.isEmpty())
            {
                executeActions(userLoggedInActionList);
            }
        }
    }

    public RFFacebookWidget(final Activity activity, final String widgetName)
    {
        super(activity, widgetName);
        FacebookUtil.fbWidget = this;
    }

    @Override
    public List<TagValue> setPropertiesInternal(final List<TagValue> tagValueList, final RFSandbox sandbox) throws RFShortcodeException
    {
        return super.setPropertiesInternal(tagValueList, sandbox);
    }

    @Override
    public boolean applyFunction(final String functionName, RFPropertiesImpl actionProperties) throws RFActionException, RFShortcodeException, Exception
    {
        boolean fReturn = true;

        // The base class gets the first chance; a function it handles never reaches the Facebook
        // cases below.
        if (super.applyFunction(functionName, actionProperties))
        {
            return true;
        }

        if (functionName.equals("login"))
        {
            // The login result arrives later through the callback, not as this method's return
            // value.
            FacebookUtil.startLogin(mActivity, getStatusCallback());
        }
        else if (functionName.equals("user-logged-in"))
        {
            // accepted without further action
        }
        else
        {
            fReturn = false;
        }

        return fReturn;
    }

    @Override
    public List<TagValue> getPropertiesInternal(final List<TagValue> tagValueList)
    {
        // Only tags the base class did not consume are examined here.
        final List<TagValue> remainingTagValues = super.getPropertiesInternal(tagValueList);
        final ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

        final int numElements = remainingTagValues.size();

        for (int iProp = 0; iProp < numElements; ++iProp)
        {
            final TagValue tagValue = remainingTagValues.get(iProp);

            if (tagValue.mTag.equals("access-token"))
            {

                final Session session = Session.getActiveSession();

                if (session != null && session.isOpened() && session.getAccessToken() != null)
                {
                    tagValue.mValue = session.getAccessToken();
                }
                else
                {
                    // A closed or token-less session clears the value instead of leaving a stale
                    // token.
                    tagValue.mValue = null;
                }
            }
            else if (tagValue.mTag.startsWith("user-"))
            {
                if (tagValue.mTag.equals("user-is-logged-in"))
                {

                    final Session session = Session.getActiveSession();

                    // The login test matches the access-token case: the session must exist, be
                    // open and have a token.
                    tagValue.mValue = session != null && session.isOpened() && session.getAccessToken() != null ? "YES" : "NO";

                }
                else
                {
                    // Strips every "user-" occurrence, so "user-last-name" becomes "last-name".
                    // Keys other than the three below keep their value and are still left out of
                    // the returned list.
                    final String key = tagValue.mTag.replaceAll("user-", "");

                    if (key.equals("first-name"))
                    {
                        tagValue.mValue = FacebookUtil.getFbUser().getFirstName();
                    }
                    else if (key.equals("last-name"))
                    {
                        tagValue.mValue = FacebookUtil.getFbUser().getLastName();
                    }
                    else if (key.equals("profile-link"))
                    {
                        tagValue.mValue = FacebookUtil.getFbUser().getLink();
                    }
                }
            }
            else
            {
                // Returns only tags this widget did not recognise; recognised ones are filled in
                // place in the caller's TagValue objects.
                unprocessedTagValues.add(tagValue);
            }
        }

        return unprocessedTagValues;
    }
}
