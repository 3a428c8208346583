/*
 * Parses an RFML view document through an RFAppParserSAX and turns the result into the activity's
 * live widget tree. saxParse or doParseWidgetListSAX creates the parser and keeps it in mParser;
 * every getter and createView read from it afterwards, so a parse must come first. run, the
 * Runnable entry point, calls createViewAndDataProviders, which registers the parsed properties,
 * data providers and menu with the current view and LoadView and then calls createView to apply
 * properties, realize, frame and show the tree, and fire load actions and data providers. A static
 * count of pending user widgets decides when the finished tree is dumped to XML and laid out.
 */
package com.dalrilio.viz.parser;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLMenu;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.Cache;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMLParseException;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFObjectMethod;
import com.dalrilio.viz.interfaces.RFParserInterface;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.track.TrackerUtil;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFDataWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class RFMLParser implements Runnable {
    protected static final String TAG = "RFMLParser";
    protected RFParserInterface mParser;
    protected Activity mActivity;
    protected LoadView mLoadView;
    /**
     * Shared by all instances: counts user widgets still loading; when decrementUserWidgetCount
     * brings it back to zero the tree is dumped and laid out, and createView checks it to decide
     * whether to dump the tree itself.
     */
    protected static int sUserWidgetCount = 0;

    public RFMLParser(Activity activity, LoadView loadView) {
        mActivity = activity;
        mLoadView = loadView;
    }

    public RFParserInterface getParser() {
        return mParser;
    }

    /**
     * Pre-increment, so the returned value includes the new widget, e.g. a count of 0 becomes 1
     * and 1 is returned.
     */
    public static int incrementUserWidgetCount() {
        return ++sUserWidgetCount;
    }

    /**
     * The activity must implement RFActivityInterface; if the cast throws, the exception is logged
     * and the count is returned without being decremented. Otherwise returns the count after
     * decrementing.
     */
    public static int decrementUserWidgetCount(Activity activity) {
        try {
            RFActivityInterface rfActivity = (RFActivityInterface)activity;
            LoadView loadView = rfActivity.getLoadView();
            Log.d(TAG, "user widg count " + sUserWidgetCount);
            // Only the call that takes the count from 1 to 0 dumps the main widget and lays it out
            // immediately, so the layout runs after the final pending user widget arrives.
            if (--sUserWidgetCount == 0) {
                // Two independent dumps: one to the configured dump file, and one per view under
                // /sdcard with a file name built from the current view path.
                if (LoadView.getXMLDumpFile() != null) {
                    String xml = loadView.getMainWidget().toXML(0, LoadView.evalXMLShortcodes());
                    FileUtility.writeStringToFile(LoadView.getXMLDumpFile(), xml);
                }

                if (LoadView.dumpAllXml()) {
                    String xml = loadView.getMainWidget().toXML(0, LoadView.evalXMLShortcodes());
                    String filename = "/sdcard/" + Cache.happyfilename(LoadView.getCurrentViewPath());
                    FileUtility.writeStringToFile(filename, xml);
                }

                LoadView.layoutImmediate(loadView.getMainWidget());
            }
        }
        catch (Exception e) {
            Utility.LogException(TAG, e);
        }
        return sUserWidgetCount;
    }

    /**
     * Returns true only when doParse completes. A SAXParseException wrapping
     * RFMapActivityException starts the map activity and returns false, while any other
     * SAXParseException is rethrown. parentWidget is handed to the parser as its root before
     * doParse runs.
     */
    public boolean saxParse(RFWidget parentWidget, InputSource inputListener, String rootPath, int viewId) throws RFMLParseException, SAXException, SAXParseException {
        boolean fOK = false;
        try {
            mParser = new RFAppParserSAX(mActivity, inputListener, rootPath);
            mParser.setRootWidget(parentWidget);
            ((RFAppParserSAX)mParser).doParse(viewId);
            fOK = true;
        }
        catch (SAXParseException e) {
            if (e.getException() instanceof RFMapActivityException) {
                LoadView.startMapActivity(mActivity);
            }
            else {
                throw e;
            }
        }
        return fOK;
    }

    /**
     * Replaces mParser, so later getters read from this parse; unlike saxParse no root widget is
     * set on the parser first.
     */
    public List<RFWidget> doParseWidgetListSAX(RFWidget parentWidget, InputSource inputListener, String rootPath, int viewId) throws RFMLParseException {
        mParser = new RFAppParserSAX(mActivity, inputListener, rootPath);
        return ((RFAppParserSAX)mParser).doParseWidgetList(parentWidget, inputListener, viewId);
    }

    /**
     * Returns null if the factory or parser cannot be built, since the exception is only printed.
     */
    protected XMLReader createXMLReader() throws SAXException {
        XMLReader xmlreader = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // SAX gives localName only with namespaces on, as on Android
            SAXParser sp = spf.newSAXParser();
            xmlreader = sp.getXMLReader();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return xmlreader;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * These getters delegate to mParser and throw NullPointerException if no parse has run yet.
     */
    public RFWidget getRootWidget() {
        return mParser.getRootWidget();
    }

    public List<RFDataProvider> getAppDataProviders() {
        return mParser.getAppDataProviders();
    }

    public List<RFDataProvider> getViewDataProviders() {
        return mParser.getViewDataProviders();
    }

    public List<TagValue> getProperties() {
        return mParser.getProperties();
    }

    public List<TagValue> getViewProperties() {
        return mParser.getViewProperties();
    }

    public RFMLMenu getMenu() {
        return mParser.getMenu();
    }

    /**
     * Properties are evaluated against a throwaway widget named view and the loader's sandbox; a
     * failure in one property is logged and the rest still run. A failure while building the tree
     * sets fOK to false, which skips the load actions and shows a toast naming the view, but the
     * tree is still laid out and set as content.
     */
    public void createView(Activity activity) throws RFShortcodeException {
        TagValue tv;
        boolean fOK = true;
        RFWidget beingInitializedWidget = new RFWidget(activity, "view");
        LoadView.setPreserveAspectScaling();
        RFSessionShortcode.restoreFromDatabase();
        try {
            try {
                LoadView.setPageLoaded(false);
                Iterator<TagValue> iterTV = mParser.getProperties().iterator();  
                while (iterTV.hasNext()) {
                    tv = iterTV.next();
                    try {
                        // A property whose tryEvaluate returns false is skipped; only evaluated
                        // ones are applied.
                        if (tv.tryEvaluate(beingInitializedWidget, mLoadView.getSandbox())) {
                            if (!LoadView.applyProperty(activity, tv)) {
                                // App-level properties that LoadView does not apply are kept as
                                // session values under their tag; view-level properties below get
                                // no such fallback.
                                RFSessionShortcode.setSessionValueFromApp(tv.mTag, tv.mValue);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "exception parsing " + tv);
                        Utility.LogException(TAG, e);
                    }
                }

                iterTV = mParser.getViewProperties().iterator();
                while (iterTV.hasNext()) {
                    tv = iterTV.next();
                    try {
                        if (tv.tryEvaluate(beingInitializedWidget, mLoadView.getSandbox())) {
                            LoadView.applyProperty(activity, tv);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "exception parsing " + tv);
                        Utility.LogException(TAG, e);
                    }
                }

                TrackerUtil.trackConversion(mActivity);
                if (mParser.getRootWidget() == null) {
                    Log.d(TAG, "root widget is NULL");
                }
                mLoadView.setMainWidget(mParser.getRootWidget());
                getRootWidget().realizeView(activity);
                // The root is framed from the origin to the full virtual display size of the
                // current view.
                getRootWidget().setFrame(new CGRect(0, 0, LoadView.getCurrentView().mVirtualDisplayWidth, LoadView.getCurrentView().mVirtualDisplayHeight));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                getRootWidget().getView().setLayoutParams(layoutParams);
                // Shortcode and data-widget references are set only after the tree is realized and
                // framed.
                setReferencesForAllShortcodes(getRootWidget());
                RFDataWidget.addReferences(getRootWidget());

                // With no user widgets pending the tree is already complete, so the dumps happen
                // here; otherwise decrementUserWidgetCount does them when the last one finishes.
                if (sUserWidgetCount == 0) {
                    if (LoadView.getXMLDumpFile() != null) {
                        String xml = mParser.getRootWidget().toXML(0, LoadView.evalXMLShortcodes());
                        FileUtility.writeStringToFile(LoadView.getXMLDumpFile(), xml);
                    }
                    if (LoadView.dumpAllXml()) {
                        String xml = mParser.getRootWidget().toXML(0, LoadView.evalXMLShortcodes());
                        String filename = "/sdcard/" + Cache.happyfilename(LoadView.getCurrentViewPath());
                        FileUtility.writeStringToFile(filename, xml);
                    }
                }

            }
            catch (Exception e) {
                fOK = false;
                Utility.LogException(TAG, e);
            }
            finally {
                // Runs even when building failed: marks the page loaded and wakes every thread
                // waiting on the parse wait object, holding its lock as notifyAll requires.
                synchronized (LoadView.getParseWaitObject()) {
                    LoadView.setPageLoaded(true);
                    LoadView.getParseWaitObject().notifyAll();
                }
            }
            LoadView.restoreTextEntries(getRootWidget());

            // Cleared here and again in the outer finally, so the flag is reset even if a later
            // step throws.
            LoadView.setInParseView(false);

            getRootWidget().setLayoutFlag(true);

            LoadView.layoutImmediate(getRootWidget());

            activity.setContentView(getRootWidget().getView());

            if (fOK) {
                try {
                    mLoadView.initRefresh("Parser");
                    // The refresh count is raised before the actions run and lowered after the
                    // deferred actions.
                    mLoadView.incrementActionRefreshCount("Parser", "executing actions" + hashCode());

                    // load actions run before the view's data providers are executed
                    mLoadView.getMainWidget().executeMatchingActions("will-first-appear");
                    // After the will-first-appear actions come firstload, load across the tree,
                    // will-appear, widgets flagged to execute on load, app then view data
                    // providers, and last the deferred actions on the root.
                    mLoadView.getMainWidget().executeMatchingActions("firstload");
                    mLoadView.executeAllActions(mLoadView.getMainWidget(), "load");
                    mLoadView.getMainWidget().executeMatchingActions("will-appear");
                    executeOnLoadWidgets(mLoadView.getMainWidget());  // this is the REAL "on load" event!
                    executeDataProviderList(mParser.getAppDataProviders());
                    executeDataProviderList(mParser.getViewDataProviders());
                    LoadView.executeDeferredActions(getRootWidget());
                    mLoadView.decrementActionRefreshCount("Parser", "executing actions" + hashCode());
                }
                catch (Exception e) {
                    Utility.LogException(TAG, e);
                    fOK = false;
                }
            }

            if (!fOK) {
                String currentViewName = LoadView.getCurrentViewName();
                Toast.makeText(mActivity, mActivity.getString(R.string.parse_failed) + " " + currentViewName, Toast.LENGTH_SHORT).show();
            }
        }
        finally {
            LoadView.setInParseView(false);
        }
    }

    /**
     * Updates each provider, then executes it only when it is flagged to execute on load. An
     * execution failure is logged and the loop moves on; an exception from update is not caught
     * here.
     */
    public static void executeDataProviderList(List<RFDataProvider> dataProviderList) {
        Iterator<RFDataProvider> iterDP = dataProviderList.iterator();
        while (iterDP.hasNext()) {
            RFDataProvider dp = iterDP.next();
            dp.update();
            if (dp != null && dp.executeOnLoad()) {
                try {
                    dp.execute(dp);
                }
                catch (Exception e) {
                    Utility.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * Needs a finished parse: adds the app and view properties to the current view, puts view data
     * providers into the sandbox and app providers into LoadView's shared list, and when
     * mfReplaceMenuAfterNav is set replaces the shared menu with the parsed one pointed at the
     * current view's root and view paths, before building the view.
     */
    public void createViewAndDataProviders(Activity activity, LoadView loadView) throws RFShortcodeException {
        RFMLView currentView = LoadView.getCurrentView();
        currentView.addProperties(mParser.getProperties());
        currentView.addProperties(mParser.getViewProperties());
        loadView.getSandbox().addDataProviderList(mParser.getViewDataProviders(), false);

        Iterator<RFDataProvider> iterDP = mParser.getAppDataProviders().iterator();
        while (iterDP.hasNext()) {
            RFDataProvider dp = iterDP.next();
            LoadView.getAppDataProviders().add(dp);
        }

        if (LoadView.mfReplaceMenuAfterNav) {
            LoadView.sMenu = getMenu();
            LoadView.sMenu.setRootPath(currentView.getRootPath());
            LoadView.sMenu.setViewPath(currentView.getViewPath());
        }
        createView(activity);
    }

    @Override
    public void run() {
        // Any exception from building the view, including RFShortcodeException, is logged instead
        // of propagated.
        try {
            createViewAndDataProviders(mActivity, mLoadView);
        }
        catch (Exception e) {
            Utility.LogException(TAG, e);
        }
    }

    /**
     * Builds a vertical layout widget whose tag values are exactly width and height, both 100%.
     */
    public static RFLayoutWidget createImplicitLayout(Activity activity) {
        RFLayoutWidget layout = new RFLayoutWidget(activity, false, "RFVerticalLayoutWidget");
        TagValue tvWidth = new TagValue("width", "100%");
        TagValue tvHeight = new TagValue("height", "100%");
        List<TagValue> rootTagValues = new ArrayList<TagValue>(2);
        rootTagValues.add(tvWidth);
        rootTagValues.add(tvHeight);
        layout.setTagValues(rootTagValues);
        return layout;
    }

    /**
     * For each object reached by LoadView.applyMethodToObjects, resolves shortcode references in
     * its tag values and registers it as a target for session set actions and location updates.
     */
    public static void setReferencesForAllShortcodes(RFObject rfObject) {
        LoadView.applyMethodToObjects(rfObject, new RFObjectMethod() {
                @Override
                public void run(RFObject rfObject) {
                    rfObject.setReferencesFromShortcodes(rfObject.getTagValues());
                    RFSessionShortcode.addTargetToSetActions(rfObject);
                    RFAppShortcode.addTargetToLocationUpdate(rfObject);
                }
            });
    }

    /**
     * Through applyMethodToObjects, only RFWidget instances flagged executeOnLoad are executed,
     * and a failure in one widget is logged without stopping the others.
     */
    public static void executeOnLoadWidgets(RFWidget rfWidget) {
        LoadView.applyMethodToObjects(rfWidget, new RFObjectMethod() {
                @Override
                public void run(RFObject rfObject) {
                    if (rfObject instanceof RFWidget) {
                        RFWidget rfWidget = (RFWidget)rfObject;
                        try {
                            if (rfWidget.executeOnLoad()) {
                                rfWidget.execute(rfWidget);
                            }
                        }
                        catch (Exception e) {
                            Utility.LogException(TAG, e);
                        }
                    }
                }
            });
    }
 
}
