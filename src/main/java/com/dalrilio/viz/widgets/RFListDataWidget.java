/*
 * Base class for list-style widgets that repeat one item template once per data row. The template
 * is taken from the first child, and createView copies it into a row widget tagged with its row
 * index. The copy's shortcode references are resolved, and the on-load data providers of contained
 * user widgets are run. When a recycled row view is reused for another index, populateView rebinds
 * it by copying the template's tag values down the tree and updating each widget. Subwidgets are
 * read from the child views of the backing ViewGroup, so container operations reach only the rows
 * currently attached.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFObjectMethod;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public abstract class RFListDataWidget extends RFDataWidget implements RFWidgetContainer {
    protected static final String TAG = "RFListDataWidget";

    /**
     * If any of these tags is present, autoExecute returns true.
     */
    protected final String[] LIST_DATA_AUTOEXEC_TAGS = new String[] {
            "row-data-id",
            "row-data-path",
            "page-data-id",
            "page-data-path",
    };

    protected int mSelectedItem = 0;

    protected RFWidget mItemTemplate = null;

    public RFListDataWidget(Activity activity, String name) {
        super(activity, name);
    }

    public int getSelectedItem()
    {
        return mSelectedItem;
    }

    public void setSelectedItem(int item) { mSelectedItem = item; }

    public int getFirstVisiblePosition() {
        // Assumes mView is an AdapterView; any other view type fails this cast.
        return ((AdapterView)mView).getFirstVisiblePosition();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        // The listener is only stored in mOnTouchListener; it is not set on mView here.
        mOnTouchListener = onTouchListener;
    }

    public void setTemplateWidget(RFWidget item) {
        mItemTemplate = item;
    }

    /** Takes the first child as the item template; widgets with header, footer or cell areas override this. */
    public void createWidgetAreas() {
        if (mChildList != null && mChildList.size() > 0) {
            mItemTemplate = mChildList.get(0);
            // The template gets this widget as its parent but is not registered as a child.
            mItemTemplate.setParentButNotChild(this);
        }
        // After this, mChildList is null, so the template is reachable only through mItemTemplate.
        mChildList = null;
    }

    public RFWidget getTemplateWidget() {
        return mItemTemplate;
    }


    @Override
    public boolean autoExecute(List<TagValue> tagValues) {
        return TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, tagValues) != null;
    }

    public static RFListDataWidget getParentListData(RFWidget rfWidget) {
        // Walks up through getParent to the nearest list-data ancestor and returns it, or null
        // when there is none. A list-data widget returns itself.
        if (!(rfWidget instanceof RFListDataWidget)) {
            while (true) {
                rfWidget = rfWidget.getParent();
                if (rfWidget == null)
                    break;

                if (rfWidget instanceof RFListDataWidget) {
                    rfWidget = (RFListDataWidget) rfWidget;
                    break;
                }
            }
        } else {
            rfWidget = (RFListDataWidget) rfWidget;
        }

        return (RFListDataWidget)rfWidget;
    }


    // recursively remove actions
    public void clearActions(RFWidget rfItem)
    {
        // Depth-first: the widget's own actions are cleared before those of its subwidgets.
        rfItem.clearActions();
        if (rfItem instanceof RFWidgetContainer) {
            RFWidgetContainer rfItemContainer = (RFWidgetContainer) rfItem;
            for (RFWidget child : rfItemContainer.getSubwidgets()) {
                clearActions(child);
            }
        }
    }

    public static int getListDataIndex(RFWidget rfWidget)
    {
        // For a widget inside a row, this climbs until the parent is a list-data widget and
        // returns that row's child index. In list > row(3) > label, the label's parent is the row,
        // not the list, so the walk moves up, finds the list above the row, and returns 3. It
        // returns -1 when no list-data ancestor exists.
        if (!(rfWidget instanceof RFListDataWidget)) {

            while (true) {
                RFWidget parent = rfWidget.getParent();
                if (parent == null)
                    break;

                if (parent instanceof RFListDataWidget)
                    return rfWidget.getChildIndex();

                rfWidget = parent;
            }

            return -1;

        } else {
            RFListDataWidget listDataWidget = (RFListDataWidget) rfWidget;
            // Called on the list itself, this gives the selected item instead of a row index.
            return listDataWidget.getSelectedItem();
        }

    }

    public static void executeOnLoadDataProvidersForContainedUserWidgets(RFWidget rfWidget) {

        LoadView.applyMethodRecursivelyToWidgets(rfWidget, new RFObjectMethod() {
            @Override
            public void run(RFObject rfObject) {

                // Only providers attached to RFUserWidget instances are run. Each provider whose
                // executeOnLoad is true is updated and then executed with itself as caller.
                if (rfObject instanceof RFUserWidget) {
                    LoadView.applyMethodToDataProviders(rfObject, new RFObjectMethod() {
                        @Override
                        public void run(RFObject rfObject) {
                            RFDataProvider dataProvider = (RFDataProvider)rfObject;

                            if (dataProvider == null)
                                return;

                            if (dataProvider.executeOnLoad()) {
                                try {

                                    dataProvider.update();

                                    dataProvider.execute(dataProvider);

                                } catch (Exception ex) {
                                    // The exception is logged inside the per-provider callback, so
                                    // one failing provider does not stop the others.
                                    Utility.LogException(TAG, ex);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public RFWidget createView(Context context, int index, RFWidget rfItemTemplate) throws XPathExpressionException, RFShortcodeException, Exception {

        // The in-parse flag is raised before the template is copied and lowered only after the
        // row's on-load providers have run.
        LoadView.setInParseView(true);

        RFWidget rfItem = rfItemTemplate.copy();
        rfItem.setParent(this);
        // The parent and row index are set before realizeView, so the row can resolve its list
        // context while its views are built.
        rfItem.setChildIndex(index);

        rfItem.realizeView(context);

        LoadView.applyMethodRecursivelyToWidgets(rfItem, new RFObjectMethod() {
            @Override
            public void run(RFObject rfObject) {
                // Every widget in the new row resolves shortcode references from its own tag
                // values, then registers with session set-actions and location updates.
                rfObject.setReferencesFromShortcodes(rfObject.getTagValues());
                RFSessionShortcode.addTargetToSetActions(rfObject);
                RFAppShortcode.addTargetToLocationUpdate(rfObject);
            }
        });

        executeOnLoadDataProvidersForContainedUserWidgets(rfItem);

        LoadView.setInParseView(false);

        return rfItem;
    }


    public void populateView(RFWidget rfWidget, int repeaterIndex) throws  RFShortcodeException {

        System.currentTimeMillis();

        // make sure item position actually changes when scrolling up and down
        // otherwise don't need to do anything
        if (rfWidget.getChildIndex() != repeaterIndex) {

            rfWidget.setChildIndex(repeaterIndex);

            // The new index is stored before the tag values are rebound, so anything that reads
            // getChildIndex during update sees the new row.
            recursivelyPopulateView(rfWidget, mItemTemplate);

            executeOnLoadDataProvidersForContainedUserWidgets(rfWidget);

            // The rebound row becomes the top-level refresh widget, with null as the second
            // argument.
            getLoadView().setTopLevelRefreshWidget(rfWidget, null);

        }
    }


    protected void recursivelyPopulateView(RFWidget rfWidget, RFWidget rfWidgetTemplate) throws RFShortcodeException {

        // copy version
        List<TagValue> tagValues = TagValue.copy(rfWidgetTemplate.getTagValues());

        // The copied tag values let each row change its own values without altering the template's
        // list.
        rfWidget.setTagValues(tagValues);

        rfWidget.update();

        if ((rfWidget instanceof RFWidgetContainer) == false)
            return;

        RFWidgetContainer rfContainer = (RFWidgetContainer) rfWidget;
        RFWidgetContainer rfTemplateContainer = (RFWidgetContainer)rfWidgetTemplate;

        RFWidget[] childWidgets = rfContainer.getSubwidgets();
        RFWidget[] childTemplateWidgets = rfTemplateContainer.getSubwidgets();

        // Children are paired by position with the template's children, so this relies on the row
        // mirroring the template's structure child for child.
        for (int iChild=0; iChild<childWidgets.length; iChild++) {
            recursivelyPopulateView(childWidgets[iChild], childTemplateWidgets[iChild]);
        }
    }


    @Override
    public void refreshProperties() {
        super.refreshProperties();

        RFWidget[] children = getSubwidgets();
        // Refreshes only the row widgets currently attached to the view, as returned by
        // getSubwidgets.
        for (RFWidget child : children) {
            child.refreshProperties();
        }
    }

    @Override
    public RFWidget[] getSubwidgets() {
        RFWidget[] subwidgets;

        // Before the view exists, there are no subwidgets and null is returned instead of an empty
        // array.
        if (mView == null) {
            subwidgets = null;
        } else
        {
            ViewGroup vg = (ViewGroup) mView;

            int childCount = vg.getChildCount();
            subwidgets = new RFWidget[childCount];

            for (int i=0; i<childCount; i++) {
                View child = vg.getChildAt(i);
                // Every child view of the list must implement RFWidgetHolder, or this cast fails.
                RFWidgetHolder holder = (RFWidgetHolder) child;
                subwidgets[i] = holder.getWidget();
            }
        }

        return subwidgets;
    }


    @Override
    public void addSubview(RFWidget rfWidget) {

    }

    @Override
    public void removeSubview(RFWidget rfWidget) {

    }

    @Override
    public void recycleBitmap() {
        RFWidget[] subwidgets = getSubwidgets();
        // Null means no view yet, so there is nothing to recycle. Otherwise only attached rows are
        // reached.
        if (subwidgets != null) {
            for (RFWidget widget : subwidgets) {
                widget.recycleBitmap();
            }
        }
    }

    @Override
    public void restoreBitmap() {
        RFWidget[] subwidgets = getSubwidgets();
        if (subwidgets != null) {
            for (RFWidget widget : subwidgets) {
                widget.restoreBitmap();
            }
        }
    }


    @Override
    public String toXML(int indent, boolean evalShortcodes)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(StringUtil.indent(indent) + "<" + mName + " id=\"" + getId() + "\">\n");

        // Stored tag values are written first. Further properties from toTagValues are added only
        // when no stored tag has the same name, so no tag appears twice.
        sb.append(TagValue.toXML(mTagValues, indent + 1, evalShortcodes));

        // stringify the other more complicated custom properties
        List<TagValue> tagValueList = toTagValues();
        for (Iterator<TagValue> iterProp = tagValueList.iterator(); iterProp.hasNext();) {
            TagValue tagValue = iterProp.next();

            if (TagValue.find(tagValue.mTag, mTagValues) == null) {
                sb.append(StringUtil.indent(indent + 1) + tagValue.toXML(evalShortcodes) + "\n");
            }
        }

        // write out the actions
        if (!mActionList.isEmpty()) {
            sb.append(StringUtil.indent(indent) + "<actions>\n");
            for (Iterator<RFAction> iterAction = mActionList.iterator(); iterAction.hasNext();) {
                RFAction action = iterAction.next();
                sb.append(action.toXML(indent + 1, evalShortcodes));
            }
            sb.append(StringUtil.indent(indent) + "</actions>\n");
        }

        // write out the widgets
        sb.append(StringUtil.indent(indent + 1) + "<widgets>\n");
        // Only the item template is written, not the row instances built from it.
        sb.append(mItemTemplate.toXML(indent + 2, evalShortcodes));
        sb.append(StringUtil.indent(indent + 1) + "</widgets>\n");
        sb.append(StringUtil.indent(indent) + "</" + mName + ">\n");

        return sb.toString();
    }

}
