/*
 * Loads a widget whose layout comes from separate RFML. It tries an embedded asset first, then the
 * text cache, and finally an asynchronous download, and turns the parsed result into child
 * widgets, data providers and layout tags. setPropertiesInternal consumes the load-from,
 * import-datasources and import-widgets tags, and calls loadUserWidget while mLoadFromReally is
 * still null. parseRFML fills mDataProviders, the private mScope sandbox and mLayoutTagValues,
 * then sets mfWidgetLoaded. realizeView builds subviews at once when loading finished
 * synchronously; otherwise the download callback parses the body and expandUserWidget builds them
 * once the page is loaded. In each tag pass, layout tags from the RFML are applied before the
 * caller's tags.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.network.NetworkServiceHelper;
import com.dalrilio.viz.network.NetworkServiceResponse;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class RFUserWidget extends RFLayoutWidget {
    final static String TAG="RFUserWidget";

    /**
     * Trimmed name from the load-from tag; it is resolved through getAssetPath or
     * LoadView.getDownloadUrl before use.
     */
    protected String mLoadFrom=null;
    /**
     * The resolved asset path or download URL. It is null until loading begins, and
     * setPropertiesInternal uses that null to start loading only once.
     */
    protected String mLoadFromReally=null;
	/**
	 * Ids split from import-datasources on commas without trimming; isImportedDatasource checks
	 * provider ids against this array.
	 */
	protected String[] mImportDatasources=null;
	protected String[] mImportWidgets=null;
	/**
	 * Becomes true only after setProperties applies mLayoutTagValues without an exception; update
	 * never sets it, so update reapplies layout tags until then.
	 */
	protected boolean mfInternalTagsSet=false;
    /**
     * Set as the last step of a successful parseRFML; copy and realizeView carry over or build
     * loaded content only when it is true.
     */
    protected boolean mfWidgetLoaded=false;
    /**
     * Root view tags read from the parsed RFML; they are applied before the caller's mTagValues
     * and listed first by getTagValues.
     */
    protected List<TagValue> mLayoutTagValues;
    protected List<RFDataProvider> mDataProviders;
    /**
     * Sandbox owned by this widget, holding its own widgets and its providers, with imported ones
     * flagged; the no-argument getSandbox returns it.
     */
    protected RFSandbox mScope;


    public RFUserWidget(final Activity activity, boolean fAssignTagValues, String widgetName)
    {
        super(activity,fAssignTagValues,widgetName);
        setUserWidget(true);
        mDefaultTagValues=new ArrayList<TagValue>();
        mDataProviders=null;
        mScope = new RFSandbox();
    }
    
    public void createView(final Context context)
    {
    	super.createView(context);
    }

    public void setDataProviders(List<RFDataProvider> dataProviders) {
        mDataProviders=dataProviders;
    }

    /**
     * Copies the base widget, and copies providers only if the RFML is already loaded, so the copy
     * does not need to reload. Example: with one imported and two defined providers, the copy's
     * mScope gets three copies, and only the two defined ones go into that.mDataProviders,
     * re-parented to the copy.
     */
    public RFWidget copy() throws RFShortcodeException {
        RFUserWidget that=(RFUserWidget)super.copy();
        if (!mfWidgetLoaded) {
        }
        else {
            // copy the data providers imported into this widget
            Iterator<RFSandbox.DataProviderImported> iterProviderImported=mScope.getDataProviderIterator();
            while(iterProviderImported.hasNext()) {
                RFSandbox.DataProviderImported thisProviderImported=iterProviderImported.next();
                RFDataProvider thatProvider=thisProviderImported.mRFDataProvider.copy();
                // Non-imported entries copied here are discarded; they are added again from
                // mDataProviders below with the copy as their parent.
                if (thisProviderImported.mfImported) {
                    that.mScope.addDataProvider(thatProvider,true);
                }
            }

            // copy the data providers defined in this widget
            if (mDataProviders!=null) {
                that.mDataProviders = new ArrayList<RFDataProvider>();
                Iterator<RFDataProvider> iterProvider=mDataProviders.iterator();
                while(iterProvider.hasNext()) {
                    RFDataProvider thisProvider=iterProvider.next();
                    RFDataProvider thatProvider=thisProvider.copy();
                    thatProvider.setParentWidget(that);
                    that.mDataProviders.add(thatProvider);
                    that.mScope.addDataProvider(thatProvider, false);
                }
            }

            // TODO: copy the widgets imported into this widget
            that.mLoadFrom = mLoadFrom;
            that.mLoadFromReally = mLoadFromReally;
            // Marking the copy loaded and giving it a non-null mLoadFromReally keeps the copy's
            // setPropertiesInternal from calling loadUserWidget again.
            that.mfWidgetLoaded=true;
        }
        return that;
    }

    /**
     * Runs the parent's tag handling, then removes the three user-widget tags from the leftover
     * list and returns what remains. Because loading is gated on mLoadFromReally, a load-from
     * value that changes after the first load only updates mLoadFrom and does not reload.
     */
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox scope) throws RFShortcodeException {
        List<TagValue> unassignedTagValues=super.setPropertiesInternal(tagValueList,scope);
        String newLoadFromValue=mLoadFrom;
        Iterator<TagValue> tagIt=unassignedTagValues.iterator();
        while (tagIt.hasNext()) {
            boolean fConsumed=true;
            TagValue tagValue = tagIt.next();

            if(tagValue.mTag.equals("load-from")) {
                // Example: ' a.rfml' differs from a current 'a.rfml', so it is trimmed to
                // 'a.rfml', and the case-insensitive check below then leaves mLoadFrom unchanged.
                if ((newLoadFromValue==null) || (!newLoadFromValue.equals(tagValue.mValue))) {
                    newLoadFromValue=tagValue.mValue.trim();
                }
            } else if(tagValue.mTag.equals("import-datasources")) {
				if (tagValue.mValue==null) {
					mImportDatasources = null;
				}
				else {
					// If an import-datasources attribute was passed, add them to the scope
					mImportDatasources = tagValue.mValue.split(",");
					// Names are resolved in getSandbox(true), and unknown names are logged and
					// dropped. 'a,b' with only 'a' defined imports one provider, which is added
					// with the imported flag set.
					List<RFDataProvider> importedDatasources=getImportedDataSources(mImportDatasources);
					getSandbox(false).addDataProviderList(importedDatasources,true);
				}
			} else if(tagValue.mTag.equals("import-widgets")) {
				if (tagValue.mValue==null) {
					mImportWidgets = null;
				}
				else {
					// If an import-widgets attribute was passed, add the widgets to the scope
					mImportWidgets = tagValue.mValue.split(",");
                    // Widgets are found in getSandbox(true) and added to getSandbox(false); names
                    // with no match are logged and skipped.
                    List<RFWidget> importedWidgets=getImportedWidgets(mImportWidgets);
                    getSandbox(false).addWidgetList(importedWidgets);

				}
			} else {
                fConsumed=false;
            }
            // Removing consumed tags keeps them out of the list that the callers pass to set().
            if (fConsumed) {
                tagIt.remove();
            }
        }

        // The comparison ignores case, so 'Home.rfml' does not replace 'home.rfml'.
        if ( (newLoadFromValue!=null) &&
             ((mLoadFrom==null) || (!newLoadFromValue.equalsIgnoreCase(mLoadFrom))) ) {
            mLoadFrom=newLoadFromValue;
        }

        // parseRFML re-enters this method with the layout tags, but every load path sets
        // mLoadFromReally before parsing, so this does not recurse into another load.
        if (mLoadFromReally==null) {
            loadUserWidget();
        }
        return unassignedTagValues;
    }

    /**
     * Applies layout tags into getSandbox(false) if setProperties has not yet done so, then
     * applies caller tags into getSandbox(true) and passes the leftovers to set(). Exceptions are
     * logged along with both tag lists and are not rethrown.
     */
    public void update() {
        try {
            if (!mfInternalTagsSet && mLayoutTagValues!=null) {
                // set the internal tags
                setPropertiesInternal(mLayoutTagValues,getSandbox(false));
            }

            List<TagValue> unprocessedTagValues=setPropertiesInternal(mTagValues,getSandbox(true));
            set(unprocessedTagValues);
        }
        catch (Exception ex) {
            Utility.LogException(TAG, ex);
            Log.e(TAG, "threw exception while parsing tags for " + getId());
            Log.e(TAG, "internal tags = " + mLayoutTagValues);
            Log.e(TAG, "caller tags = " + mTagValues);
        }
    }

    /**
     * Layout tags are applied in the given scope and caller tags in getSandbox(true). It returns
     * the caller tags left unconsumed, or the original list if an exception is logged before the
     * reassignment.
     */
    public List<TagValue> setProperties(List<TagValue> tagValueList, RFSandbox scope) {
        try {
            if (!mfInternalTagsSet && mLayoutTagValues!=null) {
                // set the internal tags
                List<TagValue> unassignedTagValues=setPropertiesInternal(mLayoutTagValues,scope);
                set(unassignedTagValues);
                mfInternalTagsSet=true;
            }
            tagValueList=setPropertiesInternal(tagValueList,getSandbox(true));
            set(tagValueList);
        }
        catch (Exception ex) {
            Utility.LogException(TAG, ex);
            Log.e(TAG, "threw exception while parsing tags for " + getId());
            Log.e(TAG, "tags = " + tagValueList);
        }
        return tagValueList;
    }

    /**
     * Builds a new list with the layout tags followed by the caller tags, without modifying either
     * source list; realizeView passes it to setProperties.
     */
    public List<TagValue> getTagValues() {
        List<TagValue> compositeTagValueList;
        compositeTagValueList=new ArrayList<TagValue>();
        if (mLayoutTagValues!=null) {
            Iterator<TagValue> iter=mLayoutTagValues.iterator();
            while(iter.hasNext()) {
                TagValue tagValue=iter.next();
                compositeTagValueList.add(tagValue);
            }
        }

        Iterator <TagValue>it=mTagValues.iterator();
        while (it.hasNext()) {
            TagValue tagValue=it.next();
            compositeTagValueList.add(tagValue);
        }
        return compositeTagValueList;
    }

    /**
     * Called by a userWidget to load and parse the RFML.
     */
    public void loadUserWidget() {
        // add this widget to the scope, indexed by id
        mScope.addWidget(this);

        // set the callerScope on any actions
        Iterator<RFAction> iterAction=getActions().iterator();
        while(iterAction.hasNext()) {
            RFAction action=iterAction.next();
            action.setCallerScope(true);
        }

        // Any exception from the asset attempt is swallowed, so a missing or failing asset falls
        // through to the text cache and then to the network.
        String localRoot=getAssetPrefix();
        boolean fLocal=false;
        try {
            fLocal=parseUserWidgetFromEmbeddedAsset(getActivity(), mLoadFrom, localRoot);
        }
        catch (Exception ignored) {
        }

        // if the UserWidget has not been loaded yet, try downloading it from NetworkService
        if(!fLocal) {
            // Replaces the asset path recorded by parseUserWidgetFromEmbeddedAsset with the
            // download URL; the cache lookup and the download callback both key on this value.
            mLoadFromReally= LoadView.getDownloadUrl(this, mLoadFrom);
            String rootUrl=getDownloadPrefix();
            // A cached copy is parsed synchronously with fDeferred false and no subviews are built
            // here; realizeView builds them because mfWidgetLoaded is then true.
            InputSource src=Config.getTextCache().getInputSource(mLoadFromReally);
            if (src!=null) {
                try {
                    parseRFML(false,src,rootUrl,mLoadFromReally,mActivity);
                } catch (Exception ex) {
                    Utility.LogException(TAG, ex);
                }
            }
            else {
                // if it is still not loaded, try to download it
                if (!fLocal) {
                    // tell LoadView that a UserWidget is being loaded
                    // this is so, for example, we know to wait for the last userWidget to finish parsing
                    // before processing the load-time action list
                    RFMLParser.incrementUserWidgetCount();

                    // Download the userWidget RFML
                    NetworkServiceHelper.downloadUserWidget(mActivity,mNetworkServiceCallback,mLoadFromReally);

                    Log.d(TAG,"RFUSerWidget.loadUserWidget : Downloading UserWidget from NetworkService - "+getId());
                    Log.d(TAG,mLoadFromReally);
                }
            }
        }
    }

    /**
     * This function loads and parses RFML from a file embedded in the app assets.
     * @param xmlAssetFile - The name of the embedded asset containing the RFML
     * @throws Exception
     */
    public boolean parseUserWidgetFromEmbeddedAsset(final Activity activity, String xmlAssetFile, String rootPath) throws Exception {
        // Returns true only when the asset opens and parseRFML returns a parser; parse exceptions
        // are logged and also give false.
        boolean result=false;
        InputStream is=null;
        try {
            // read the UserWidget RFML data from the asset
            mLoadFromReally=getAssetPath(xmlAssetFile);
            is= openAsset(xmlAssetFile);
            if(is!=null) {
                try
                {
                    InputSource src=new InputSource(is);
                    src.setEncoding("utf-8");
                    RFMLParser parser=parseRFML(false,src,rootPath,xmlAssetFile,mActivity);
                    result=parser!=null;
                }
                catch (Exception ex) {
                    Utility.LogException(TAG, ex);
                }
            }
        }
        finally {
            if(is!=null) {
                // a failed close reports the asset as not loaded
                try {is.close();} catch (Exception closeEx) {return false;}
            }
        }
        return result;
    }

    /**
     * This function parses an RFML string
     * @param fDeferred=true when the RFML arrived after a download
     * @param src=XML source
     * @param rootPath=The root path for the assets or download location
     * @param sourceName=The name of the embedded asset
     * @throws Exception
     */
    public RFMLParser parseRFML(boolean fDeferred,InputSource src,String rootPath,String sourceName, Activity activity) throws Exception {
        // Returns null when parsing fails or when a map-activity restart is requested, and callers
        // treat null as not loaded.
        RFMLParser parser=null;
        try
        {
            // The activity must implement RFActivityInterface; otherwise the cast throws, and the
            // outer catch logs the error and returns null.
            RFActivityInterface rfActivityInterface = (RFActivityInterface) activity;
            LoadView loadView = rfActivityInterface.getLoadView();
            parser = new RFMLParser(activity,loadView);
            boolean fRetryWithMapActivity=false;

            try {
                parser.saxParse(this,src,sourceName,0);
            }
            catch (SAXParseException saxpex) {
                // trap RFMapActivityException and restart the map activity to trigger a geofence violation
                Throwable innerException=saxpex.getException();
                if ((innerException!=null) && (innerException instanceof RFMapActivityException)) {
                    fRetryWithMapActivity=true;
                }
                else {
                    // Other parse errors reach the outer catch, where they are logged and produce
                    // null.
                    throw saxpex;
                }
            }
            if(fRetryWithMapActivity){
                // The widget stays unloaded here: mfWidgetLoaded is not set and no providers are
                // attached.
                LoadView.startMapActivity(activity);
                return null;
            }

            // parsing has been completed. At this point, get the data providers
            mDataProviders=parser.getViewDataProviders();

            // set this UserWidget as the parent for any dataproviders
			List<RFDataProvider> appDataProviders = parser.getAppDataProviders();
			// App-level providers join the view's providers, so both kinds are re-parented to this
			// widget and added to mScope as non-imported.
			mDataProviders.addAll(appDataProviders);
            Iterator<RFDataProvider> iterProviders=mDataProviders.iterator();
            while(iterProviders.hasNext()) {
                RFDataProvider provider=iterProviders.next();
                provider.setParentWidget(this);
            }

            // add the data providers to this widget's scope
            RFSandbox sandbox=getSandbox();
	    	sandbox.addDataProviderList(mDataProviders, false);

	    	// set the internal tags
            mLayoutTagValues=parser.getViewProperties();
            // This re-enters setPropertiesInternal; loading does not repeat because
            // mLoadFromReally was already set by the caller's load path.
            setPropertiesInternal(mLayoutTagValues,getSandbox());

            // Set last, so an exception in any step above leaves the widget unloaded.
            mfWidgetLoaded=true;
        }
        catch (Exception ex) {
            Utility.LogException(TAG, ex);
            parser=null;
        }
        return parser;
    }

	/**
	 * Null input gives an empty list. Names are used exactly as split from the tag value, and
	 * names with no match are logged and skipped.
	 */
	List<RFDataProvider> getImportedDataSources(String[] importDatasourceNames) 
	{
        List<RFDataProvider> importedDatasources=new ArrayList<RFDataProvider>();
		if (importDatasourceNames!=null) 
		{
	        RFSandbox sandbox=getSandbox(true);
    		for(int i=0;i<importDatasourceNames.length;i++) 
    		{
    			RFDataProvider dataProvider=sandbox.getDataProviderById(importDatasourceNames[i]);
    			if (dataProvider!=null) 
    			{
    				importedDatasources.add(dataProvider);
    			}
    			else 
    			{
    				Log.e(TAG,"UserWidget " + this.getId() + " tried to import a non-existent dataProvider " + importDatasourceNames[i]);
    			}
    		}
		}
		return importedDatasources;
	}

    /**
     * Same lookup as getImportedDataSources, but for widgets; the result is empty when the names
     * are null or none match.
     */
    List<RFWidget> getImportedWidgets(String[] importWidgetNames)
    {
        List<RFWidget> importedWidgets=new ArrayList<RFWidget>();
        if (importWidgetNames!=null)
        {
            RFSandbox sandbox=getSandbox(true);
            for(int i=0;i<importWidgetNames.length;i++)
            {
                RFWidget widget=sandbox.findWidgetById(importWidgetNames[i]);
                if (widget!=null)
                {
                    importedWidgets.add(widget);
                }
                else
                {
                    Log.e(TAG,"UserWidget " + this.getId() + " tried to import a non-existent widget " + importWidgetNames[i]);
                }
            }
        }
        return importedWidgets;
    }


    /**
     * Called when a UserWidget has just been loaded.
     */
    protected void createSubviewsAndDataProviders(Context context) throws Exception
    {
        // now that the view is loaded, add the subviews
        setOnTouchListener();

        // realize each child widget and add it as a subview
        RFWidget[] children=getSubwidgets();
        // Every child is realized and attached before references, shortcodes and data providers
        // are processed, so providers run only after all subviews exist.
        for(RFWidget child:children)
        {
            child.realizeView(context);
            addSubview(child);
        }

        RFDataWidget.addReferences(this);

        // get references for shortcodes in all widgets within this userwidget
        RFMLParser.setReferencesForAllShortcodes(this);

        // execute the data providers defined in the userwidget
        RFMLParser.executeDataProviderList(mDataProviders);


    }

    /**
     * Creates the view, applies the tags and, once the RFML is loaded, the subviews.
     * @param context - activity context.
     */
    public void realizeView(final Context context)
    {
        // The widget is registered in the caller sandbox before tags are applied. Subviews are
        // built here only when RFML was already loaded from an asset or the cache; otherwise the
        // download callback builds them. The load actions run in both cases, possibly before a
        // download arrives.
        try {
            createView(context);
            RFSandbox sandbox=getSandbox(true);
            sandbox.addWidget(this);
            setProperties(getTagValues(),sandbox);
            if (mfWidgetLoaded) {
                createSubviewsAndDataProviders(context);
            }

            executeMatchingActions("load");
            executeMatchingActions("on-load");
        } catch (Exception ex) {
            Utility.LogException(TAG, ex);
        }
    }

    /**
     * The no-argument Handler binds callbacks to the looper of the thread that constructs this
     * widget. Only result code 2 is handled; every other code is ignored.
     */
    private final ResultReceiver mNetworkServiceCallback=new ResultReceiver(new Handler()) {
        protected void onReceiveResult(int resultCode,Bundle resultData) {
            switch(resultCode) {
                case 2:
                    InputSource src;
                    String rootPath;
                    // When is_cached is set, the text is re-read from the text cache with the
                    // download prefix as the root; otherwise the response body is parsed with a
                    // root derived from the URL.
                    boolean alreadyLoaded = resultData.getBoolean("is_cached", false);
                    if (alreadyLoaded) {
                        src = Config.getTextCache().getInputSource(mLoadFromReally);
                        rootPath = getDownloadPrefix();
                    }
                    else {
                        NetworkServiceResponse response = resultData.getParcelable("resp");
                        String responseBody= response.getResponseBody();

                        StringReader sr=new StringReader(responseBody);
                        src=new InputSource(sr);
                        src.setEncoding("utf-8");
                        rootPath=Utility.getRootPath(mLoadFromReally);
                    }
                    RFMLParser parser=null;
                    try {
                        parser=parseRFML(!alreadyLoaded,src,rootPath,mLoadFromReally,mActivity);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "ERROR parsing User Widget RFML after NetworkService FINISHED.", e);
                    }
                    // Expansion happens only after a successful parse; a failed parse leaves the
                    // widget without subviews.
                    if (parser!=null) {
                        expandUserWidget(mActivity);
                    }
                    // Balances incrementUserWidgetCount from loadUserWidget after each handled
                    // result, whether or not parsing succeeded.
                    RFMLParser.decrementUserWidgetCount(mActivity);
                    break;
                default: break;
            }
        }
    };

    /**
     * Called after the userwidget RFML has been downloaded and parsed.
     */
    public void expandUserWidget(final Activity activity) {
        // Blocks the calling thread until the LoadView reports the page loaded, relying on another
        // thread to notify LoadView.getParseWaitObject. It then builds subviews, registers the
        // widget for top-level refresh, and runs deferred and on-load actions.
        try {
            final RFActivityInterface rfActivityInterface = (RFActivityInterface) activity;
            final LoadView loadView = rfActivityInterface.getLoadView();


            // TODO: come up with a more elegant way of handling this problem of widgets running before the main view appears
            // Do not call createSubviews() until main view is loaded; wait for it here
            synchronized(LoadView.getParseWaitObject())
            {
                // isPageLoaded is rechecked after each wake-up, so an unrelated notify does not
                // let this proceed early.
                while (!loadView.isPageLoaded()) {
                    LoadView.getParseWaitObject().wait();
                }
            }

            createSubviewsAndDataProviders(activity);
            getLoadView().setTopLevelRefreshWidget(this, getTagValues());
            LoadView.executeDeferredActions(this);

            RFMLParser.executeOnLoadWidgets(this);
        } catch (Exception ex) {
            Utility.LogException(TAG, ex);
        }
    }

	/**
	 * Message what 0 carries a String[] of URL and RFML text: the text is parsed and expanded, and
	 * on success it is cached under that URL. Message what 1 carries an Exception, which is only
	 * logged.
	 */
	protected class RFUserWidgetHandlerOld extends Handler {
		public RFUserWidgetHandlerOld() {
		}

		public void handleMessage(Message msg) {
			if (msg.what==0) {
				String[] obj=(String[])msg.obj;
				String url=obj[0];
				String xmlData=obj[1];
				InputStream is=null;
                mLoadFromReally=url;
				try {
					StringReader sr=new StringReader(xmlData);
					InputSource src=new InputSource(sr);
					src.setEncoding("utf-8");
                    String rootPath=Utility.getRootPath(url);
					RFMLParser parser=parseRFML(true,src,rootPath,url,mActivity);
                    if (parser!=null) {
                        expandUserWidget(mActivity);
                        Config.getTextCache().addText(url,xmlData);
                    }

                    RFMLParser.decrementUserWidgetCount(mActivity);
				}
				catch (Exception ex) {
					Utility.LogException(TAG, ex);
				}
				finally {
					if(is!=null) {
						try {is.close();} catch (Exception ignored) {}
					}
				}
			}

			if (msg.what==1) {
				Exception ex=(Exception)msg.obj;
				Utility.LogException(TAG, ex);
			}
		}
	};

	/**
	 * True when the provider's id is one of the names from import-datasources.
	 */
	public boolean isImportedDatasource(RFDataProvider provider) 
	{
		return StringUtil.inStringArray(provider.getId(),mImportDatasources);
	}

	/**
	 * Layout is skipped until createView has produced a view.
	 */
	public void applyLayout() 
	{
        if (getView()!=null) {
            super.applyLayout();
        }
    }

	/**
	 * Returns the resolved asset path or download URL, or null before loading begins.
	 */
	public String getLoadPath() 
	{
		return mLoadFromReally;
	}

    /**
     * Returns this widget's own sandbox, not the scope a caller passes to setProperties.
     */
    public RFSandbox getSandbox()
    {
        return mScope;
    }

    /**
     * Searches only mScope, which holds this widget's own providers and those it imported.
     */
    public RFDataProvider findDataProviderById(String id)
    {
        RFDataProvider provider=mScope.getDataProviderById(id);
        return provider;
    }
}
