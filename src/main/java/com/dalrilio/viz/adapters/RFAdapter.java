/*
 * Backs an Android list with rows built from an RFListDataWidget template and counted by an
 * RFDataProvider. The row count is fetched once from the provider, using the widget's row data
 * path, and then cached until setCount overrides it. getView builds a new widget view when the
 * recycled view is not an RFWidgetHolder, and otherwise refills the recycled widget with the data
 * for the new position.
 */
package com.dalrilio.viz.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import javax.xml.xpath.XPathExpressionException;

public class RFAdapter extends BaseAdapter {

    protected static String TAG="RFRepeaterAdapter";

    protected RFListDataWidget mListDataWidget = null;
    protected RFDataProvider mProvider = null;
    /**
     * -1 marks the count as not yet fetched; getCount replaces it with the provider's answer on
     * first use.
     */
    protected int mCount=-1;

    /**
     * Overrides the cached count; setting -1 makes the next getCount ask the provider again.
     */
    public void setCount(int c) { mCount=c; }

    public RFAdapter (RFListDataWidget listDataWidget, RFDataProvider provider) {
        if (provider == null) {
            Log.e(TAG, "RepeaterAdapter must have a data provider");
        }
        mProvider = provider;
        mListDataWidget = listDataWidget;
    }
    
    public int getCount() {

        // The provider is queried only while the count is unknown, so later calls return the
        // cached value without another lookup. If the provider throws, the error is logged and the
        // field stays -1, so the next call tries again.
        if (mCount == -1) {
            String reference = mListDataWidget.getRowDataPath();
            try {                
                mCount = mProvider.getCount(reference);
                return mCount;
            } catch (RFDataProviderException rfdpex) {
                Utility.LogException(TAG, rfdpex);
                Log.e(TAG,"XPath reference failed with repeater widget "+mListDataWidget.getId()
             			+" reference = "+reference);
            }
        }
        return mCount;
    }

	public RFDataProvider getProvider() { return mProvider; }
    public Object getItem(int position) { return null; }
    /**
     * The position itself serves as the row id.
     */
    public long getItemId(int position) { return position; }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Only a view that implements RFWidgetHolder can be refilled. Anything else, including the
        // null passed on first display, gets a new row built from the template widget for this
        // position.
        if (!(convertView instanceof RFWidgetHolder)) {
            try {                
               RFWidget rfRootWidget = mListDataWidget.createView(parent.getContext(),position,
                                          mListDataWidget.getTemplateWidget());

               if (rfRootWidget == null || rfRootWidget.getView() == null) {
                    Log.e(TAG, "root widget is null");
                    // A blank view keeps the list drawable when the template yields no widget or
                    // view.
                    return new View(parent.getContext());
                }
                convertView = rfRootWidget.getView();
            } catch (XPathExpressionException xpex) {
                convertView = null;
                Utility.LogException(TAG, xpex);
            } catch (RFShortcodeException rfsex) {
                convertView = null;
                Utility.LogException(TAG, rfsex);
            } catch (Exception ex) {
                convertView = null;
                Utility.LogException(TAG, ex);
            }
        } else {
            // Update data for this view
        	RFWidget rfWidget = ((RFWidgetHolder)convertView).getWidget();
        	try {
        		// Refilling is skipped when the recycled widget already shows this position; for
        		// example, a row handed back for position 4 that still holds index 4 is returned
        		// unchanged.
        		if (rfWidget.getChildIndex() != position) {
        			mListDataWidget.populateView(rfWidget,position);
        		}
        	} catch (Exception ex) {
        		Utility.LogException(TAG, ex);
        	}
        }

        return convertView;
    }

}
