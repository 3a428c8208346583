/*
 * Keeps a registry of widgets and data providers keyed by id so objects can be resolved by name.
 * Widgets are stored as a list per id, since several widgets may share one id. Each id maps to a
 * single data provider, wrapped together with an imported flag. Lookups try widgets first, then
 * the local providers, then the application-wide providers from LoadView. Callers fill the sandbox
 * through addWidget and addDataProvider, or their list forms, before resolving ids.
 */
package com.dalrilio.viz;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RFSandbox {
    /**
     * Each list holds distinct widgets, by equals, in insertion order; the methods here never
     * leave an empty list stored, because removing the last widget drops the key.
     */
    protected HashMap<String, List<RFObject>> mWidgetMap = new HashMap<String, List<RFObject>>();
    /**
     * One entry per id; adding another provider with the same id replaces the earlier one.
     */
    protected HashMap<String, DataProviderImported> mDataProviderMap;

    public RFSandbox() {
        mDataProviderMap = new HashMap<String, DataProviderImported>();
    }

    /**
     * Copies only the data provider entries into a new map, so later additions to either sandbox
     * stay separate while the DataProviderImported objects themselves are shared; the widget map
     * starts empty.
     */
    public RFSandbox(RFSandbox that) {
        mDataProviderMap = new HashMap<String, DataProviderImported>(that.mDataProviderMap);
    }

    /**
     * Returns the first widget registered under the id, cast to RFWidget, or null when none is
     * registered.
     */
    public RFWidget findWidgetById(String id) {
        List<RFObject> rfWidgetList = mWidgetMap.get(id);
        return rfWidgetList != null ? (RFWidget)rfWidgetList.get(0) : null;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it change the sandbox; null when
     * the id is unknown.
     */
    public List<RFObject> findWidgetListById(String id) {
        return mWidgetMap.get(id);
    }

    /**
     * The result is true whenever a list exists for the id, even if rfWidget was not in it, and
     * false only for an unknown id; dropping the emptied key lets later lookups fall through to
     * data providers.
     */
    public boolean removeWidget(String id, RFWidget rfWidget) {
        boolean result;

        List<RFObject> rfWidgetList = findWidgetListById(id);

        if (rfWidgetList != null) {
            rfWidgetList.remove(rfWidget);

            if (rfWidgetList.isEmpty()) {
                mWidgetMap.remove(id);
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Widgets with a null id are skipped without notice, and a widget already in its id's list is
     * not added twice.
     */
    public void addWidget(RFWidget rfWidget) {
        if (rfWidget.getId() != null) {
            List<RFObject> rfWidgetList = findWidgetListById(rfWidget.getId());

            if (rfWidgetList == null) {
                List<RFObject> newWidgetList = new ArrayList<RFObject>();
                newWidgetList.add(rfWidget);
                mWidgetMap.put(rfWidget.getId(), newWidgetList);
            } else if ( ! rfWidgetList.contains(rfWidget)){
                rfWidgetList.add(rfWidget);
            }
        }
    }

    public void addWidgetList(List<RFWidget> widgetList) {
        Iterator<RFWidget> iter = widgetList.iterator();

        while (iter.hasNext()) {
            RFWidget rfWidget = iter.next();
            addWidget(rfWidget);
        }
    }


    /**
     * Pairs a provider with the flag the caller gave when adding it; nothing in this class reads
     * the flag.
     */
    public class DataProviderImported {
        public boolean mfImported;
        public RFDataProvider mRFDataProvider;

        public DataProviderImported(RFDataProvider dataProvider, boolean fImported) {
            this.mfImported = fImported;
            this.mRFDataProvider = dataProvider;
        }
    }

    /**
     * Providers with a null id are ignored.
     */
    public void addDataProvider(RFDataProvider rfDataProvider, boolean fImported) {
        if (rfDataProvider.getId() != null) {
            DataProviderImported dataProviderImported = new DataProviderImported(rfDataProvider, fImported);
            mDataProviderMap.put(rfDataProvider.getId(), dataProviderImported);
        }
    }



    /**
     * Local providers win; only when the id has no entry here does it scan
     * LoadView.getAppDataProviders() in order and return the first provider whose id equals the
     * given one, or null if none match.
     */
    public RFDataProvider getDataProviderById(String id) {
        DataProviderImported dataProviderImported = mDataProviderMap.get(id);
        RFDataProvider provider, returnDataProvider;

        if (dataProviderImported == null) {
            Iterator<RFDataProvider> iter = LoadView.getAppDataProviders().iterator();

            returnDataProvider = null;
            while (iter.hasNext()) {
                provider = iter.next();
                if (provider.getId().equals(id)) {
                    returnDataProvider = provider;
                    break;
                }
            }
        } else {
            returnDataProvider = dataProviderImported.mRFDataProvider;
        }

        return returnDataProvider;
    }

    public void addDataProviderList(List<RFDataProvider> dataProviderList, boolean fImported) {
        Iterator<RFDataProvider> iter = dataProviderList.iterator();

        while (iter.hasNext()) {
            RFDataProvider dataProvider = iter.next();
            this.addDataProvider(dataProvider, fImported);
        }
    }

    public Iterator<DataProviderImported> getDataProviderIterator() {
        return mDataProviderMap.values().iterator();
    }

    public Iterator<List<RFObject>> getWidgetIterator() {
        return mWidgetMap.values().iterator();
    }


    /*
    ** return a literal object (if one exists) or it will look for a
    ** data provider.
     */
    public RFObject findObjectById(String id) {
        RFObject object;

        // Widgets take precedence: a data provider with the same id is returned only when no
        // widget is registered under it.
        object = findWidgetById(id);

        // look for a data provider
        if (object == null) {
            object = getDataProviderById(id);
        }

        return object;
    }

    /**
     * For widgets this returns the live stored list; for a provider it builds a new one-element
     * list, so changing that result leaves the sandbox untouched.
     */
    public List<RFObject> findObjectListById(String id) {
    	List<RFObject> rfWidgetList = findWidgetListById(id);
    	
    	if (rfWidgetList == null) {
	        RFDataProvider rfDataProvider = getDataProviderById(id);
	        if (rfDataProvider == null) {
	            rfWidgetList = null;
	        } else {
		        ArrayList<RFObject> returnList = new ArrayList<RFObject>(1);
		
		        if (! returnList.contains(rfDataProvider)) {
		            returnList.add(rfDataProvider);
		        }
		        
		        rfWidgetList = returnList;
	        }
    	}
        
        return rfWidgetList;
    }

    /**
     * True when the sandbox reported by rfObject is a different instance from this one; the
     * comparison is by reference, not equals.
     */
    public boolean isCallerScope(RFObject rfObject) {
        return (this != rfObject.getSandbox(false));
    }
}
