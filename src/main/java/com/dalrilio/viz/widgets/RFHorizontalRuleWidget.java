/*
 * Widget for a horizontal rule shown by RFHorizontalRuleView. A "color" tag sets the view's
 * background color, and its preferred layout height is always one unit while the width is passed
 * through.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHorizontalRuleView;

import java.util.Iterator;
import java.util.List;

public class RFHorizontalRuleWidget extends RFWidget
{
    public RFHorizontalRuleWidget(Activity activity, boolean fAssignTagValues, String widgetName)
    {
        // The view is built only when fAssignTagValues is true; setPropertiesInternal uses mView
        // for a "color" tag, so createView must have run first.
        super(activity, widgetName);
        
        if (fAssignTagValues)
        {
            this.createView(activity);
        }
    }

    @Override
    public void createView(Context context)
    {
        mView = new RFHorizontalRuleView(this, context);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
    {
        List<TagValue> unprocessedTagValueList = super.setPropertiesInternal(tagValueList, sandbox);
        Iterator<TagValue> tagValueIt = null;

        for (tagValueIt = unprocessedTagValueList.iterator(); tagValueIt.hasNext();)
        {
            TagValue tagValue = tagValueIt.next();

            if (tagValue.mTag.equals("color"))
            {
                int color = Utility.getColorHexValue(tagValue.mValue);
                // The parsed hex color becomes the view background, and the tag is removed so
                // callers don't process it again.
                mView.setBackgroundColor(color);

                tagValueIt.remove();
            }
        }

        return unprocessedTagValueList;
    }

    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize maxLayoutSize)
    {
        // Keeps the offered width but sets the height to 1; a max size of 320 by 200 reaches the
        // base class as 320 by 1.
        maxLayoutSize = new CGSize(maxLayoutSize.width, 1.0f);
        return super.getPreferredSizeForLayoutSize(maxLayoutSize);
    }

}
