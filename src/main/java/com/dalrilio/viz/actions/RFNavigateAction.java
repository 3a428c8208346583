/*
 * Carries out a navigation chosen by the "navigation-type" property. "external" and "url" hand an
 * address to another app through an Intent. "view" pops, pushes or replaces RFML views, or opens a
 * web page. "app" starts or reloads a whole RFML document. The two static flags are shared by
 * every instance: fInNavigation makes nested navigate actions skip while one runs, and
 * fExecutedNavigation records a completed view change. Each branch clears fInNavigation before it
 * returns or throws its own RFActionException, and form values from the current widget tree travel
 * to the next view as parallel id and value lists.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Application navigation action: opens external addresses, URLs,
 * other RFML views or other apps.
 */
public class RFNavigateAction extends RFAction {

    /**
     * Set while a navigation action is executing, so nested navigation
     * actions are skipped.
     */
    protected static boolean fInNavigation = false;
    
    /**
     * Cleared at the start of each navigation and set to true by the view pop, pop-to-root, push
     * and replace branches and by the app replace branch.
     */
    protected static boolean fExecutedNavigation = false;

    /**
     * Calls super's constructor.
     * @param elementName Handled by super.
     * @param condition Evaluated by super.
     * @throws RFActionException A fatal error occured.
     */
    public RFNavigateAction(final String elementName,
			    final String condition)
        throws RFActionException {
	super(elementName, condition);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
	return "navigate";
    }

    /**
     * Static, so it affects every navigate action at once, not just this instance.
     */
    public static void setInNavigation(boolean fVal) {
	fInNavigation = fVal;
    }

    public static boolean inNavigation() {
	return fInNavigation;
    }
    
    /**
     * Also sets LoadView's changing-views flag to the opposite value: starting a navigation
     * (false) marks views as changing, and finishing one (true) clears that mark.
     */
    public static void setExecutedNavigation(boolean fVal) {
	fExecutedNavigation = fVal; 
	LoadView.setIsChangingViews(!fVal);
    }
    
    public static boolean executedNavigation() {
	return fExecutedNavigation;
    }

    /**
     * Navigates according to the "navigation-type" property
     * (external, url, view or app) to the address in "to".
     */
    @Override
    public boolean execute(final RFObject target, final RFSandbox sandbox)
        throws RFActionException, RFShortcodeException, Exception {

	// Never reassigned, so it is returned as false when the guard below fails and when the
	// external, url and app replace branches run to the end.
	boolean fRc = false;

	// Goes on only when no other navigation is in progress and super.execute, which evaluates the
	// condition, returns true.
	if (inNavigation() == false && super.execute(target, sandbox) == true) {
	    setInNavigation(true);
	    setExecutedNavigation(false);
	    RFActivityInterface raInterface = (RFActivityInterface) target.getActivity();
	    Activity activity = target.getActivity();
	    LoadView loadView = raInterface.getLoadView();
	    // Cleared here for every navigation; only the app branch sets it back to true.
	    LoadView.mfReplaceMenuAfterNav = false;
	    // A missing property means "view".
	    String navigationType = getProperties()
		.getStringProperty("navigation-type", "view");

	
	    if (navigationType.equals("external")) {

		final String address =
		    getProperties().getStringProperty("to", target,
			null, sandbox);
		if (address == null) {
		    setInNavigation(false);
		    throw new RFActionException("navigation address not specified");
		}
		if (address.startsWith("tel://")) {

		    try {
			target.getActivity().startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(address)));
		    } catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    } finally {
			setInNavigation(false);
		    }
		

		} else if (address.startsWith("tel:")) {

		    try {
			target.getActivity().startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(address)));
		    } catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    } finally {
			setInNavigation(false);
		    }

		    

		} else if (address.startsWith("http://")
			|| address.startsWith("https://")) {
		    try {
			target.getActivity().startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(address)));
		    } catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    } finally {
			setInNavigation(false);
		    }

		} else if (address.startsWith("mailto:")) {
		    
		    try {		    
			Intent mailClient = new Intent(Intent.ACTION_SEND);
			// Everything after "mailto:" becomes the single recipient in EXTRA_EMAIL; for example,
			// "mailto:x" gives the recipient "x".
			String replyTo = address.substring("mailto:".length());
			String[] replyToList = new String[]{ replyTo };
			mailClient.putExtra(android.content.Intent.EXTRA_EMAIL, replyToList);
			mailClient.setType("text/plain");
			String subject = target.getActivity().getString(R.string.send_mail);
			target.getActivity().startActivity(Intent.createChooser(mailClient, subject));
		    }       
		    catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    } finally {
			setInNavigation(false);
		    }       

		    
		} else if (address.startsWith("prefs:")) {
		    
		    // Opens the system settings screen; the rest of the address is not used. Errors here
		    // are not caught, and on success fInNavigation is cleared by the reset near the end of
		    // execute.
		    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
		    target.getActivity().startActivity(settingsIntent);
		    
		} else {
		    
		    // If it didn't match the above formats
		    setInNavigation(false);
		    throw new RFActionException("did not recognize address " + address);
		    
		}
		
		
	    } else if (navigationType.equals("url")) {

		// Unlike the external branch, any scheme is accepted and handed to ACTION_VIEW.
		String url = getProperties().getStringProperty("to", target,
			null, sandbox);
		
		if (url != null) {
		    try {
			target.getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
		    } catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    } finally {
			setInNavigation(false);
		    } 
		} else {

		    setInNavigation(false);
		    throw new RFActionException("navigation URL not specified");
		}
		
		
	    } else if (navigationType.equals("view")) {

		String stackType =
		    getProperties().getStringProperty(
			"navigation-stack-type",
			"push");
		
		// Kept as a string here and turned into a boolean by Utility.getBoolean in the push
		// branch.
		String wantsMap = getProperties().getStringProperty("uses-map", "NO");

		// pop and pop-to-root ignore "to" and skip input validation.
		if (stackType.equals("pop")) {
		    
		    loadView.popToPreviousRFMLView(target.getActivity());
		    setExecutedNavigation(true);
		    setInNavigation(false);
		    return true;
		    
		} else if (stackType.equals("pop-to-root")) {
		    
		    loadView.popToRoot(target.getActivity());
		    setExecutedNavigation(true);
		    setInNavigation(false);
		    return true;
		}

		// Validation runs unless "should-validate-input" is false, and it runs before "to" is
		// resolved, so invalid input stops the navigation even when "to" is missing.
		if (getProperties().getBooleanProperty("should-validate-input",
			true)) {

		    if (loadView.checkInputValidation() == false) {

			setInNavigation(false);
			throw new RFActionException(
			    "Input values are not valid for navigation");
		    }
		}

		String rfmlFile =
		    getProperties().getStringProperty("to", target,
			null, sandbox);

		if (rfmlFile == null || rfmlFile.length() <= 0) {

		    setInNavigation(false);
		    throw new RFActionException("to not specified " + stackType);
		}

		// Cleared before the remaining branches, so their returns need no further reset.
		setInNavigation(false);

		// Checks if address is a website
		if (Config.isWebPage(rfmlFile)) {
		    try {
			target.getActivity().startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(rfmlFile)));
		    } catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		    }

		    // Returns true without setting fExecutedNavigation, because no RFML view changes.
		    return true;
		}

		if (stackType.equals("push")) {
		    // push uses the getDownloadUrl overload that takes the target; replace below uses the
		    // single-argument one.
		    final String downloadUrl = loadView.getDownloadUrl(target, rfmlFile);
		    
		    Intent nextViewIntent = null;
		    // A true "uses-map" value starts the map-capable activity class instead of the plain
		    // one.
		    if (Utility.getBoolean(wantsMap)) {
        		    nextViewIntent =
        			new Intent(target.getActivity(), LoadView.getMapActivityClass());
		    }
		    else {
        		    nextViewIntent =
        			new Intent(target.getActivity(), LoadView.getActivityClass());
		    }
		    nextViewIntent.putExtra("rfml-file", downloadUrl);
		    nextViewIntent.putExtra("rfml-root", loadView.getCurrentViewPath());

		    // Index i in the id list matches index i in the value list; both come from the current
		    // main widget tree plus this action's values.
		    ArrayList<ArrayList<String>> formVals = getFormValueArrays(loadView.getMainWidget());
		    ArrayList<String> keysList = formVals.get(0);
		    ArrayList<String> valuesList = formVals.get(1);

		    nextViewIntent.putStringArrayListExtra("formValueIDs", keysList);
		    nextViewIntent.putStringArrayListExtra("formValueValues", valuesList);
		    
		    target.getActivity().startActivity(nextViewIntent);
		    
		    setExecutedNavigation(true);
		    return true;

		} else if (stackType.equals("replace")) {
		    // The flags are set and a refresh is started before the URL is resolved. If
		    // getDownloadUrl returns null, nothing else happens and true is still returned.
		    setExecutedNavigation(true);
		    setInNavigation(false);
		    target.getLoadView().initRefresh(
			"navigateOnReplace");
		    
		    String downloadUrl = loadView.getDownloadUrl(rfmlFile);

		    if (downloadUrl != null) {
			RFMLView view = loadView.getCurrentView();

			ArrayList<ArrayList<String>> formVals = getFormValueArrays(loadView.getMainWidget());
			ArrayList<String> keysList = formVals.get(0);
			ArrayList<String> valuesList = formVals.get(1);
			// The current RFMLView object is reused: it gets the form values, the new path and
			// index 0, and then becomes the whole view stack.
			view.setFormValues(keysList, valuesList);

			view.mRFMLPath = downloadUrl;
			view.mViewIndex = 0;

			try {
			    loadView.replaceViewStack(target.getActivity(), view);

			} catch (Exception ex) {
			    // Only the message of the original exception is kept.
			    throw new RFActionException(ex.getMessage());
			}
		    }
		    return true;
		} else {
		    setInNavigation(false);
		    throw new RFActionException("unknown navigation-stack-type "
			+ stackType);
		}

	    }
	    else if (navigationType.equals("app") == true) {

		// Tells LoadView to replace the menu after this navigation.
		LoadView.mfReplaceMenuAfterNav = true;

		// Read with the two-argument overload, without the target and sandbox that the other
		// branches pass.
		String rfmlFile =
		    getProperties().getStringProperty("to", null);
		String stackType =
		    getProperties().getStringProperty(
			"navigation-stack-type",
			"push");

		setInNavigation(false);
		
		if (rfmlFile != null && rfmlFile.endsWith(".xml") == true && rfmlFile.startsWith("http://") == false) {

		    rfmlFile = loadView.getDownloadUrl(rfmlFile);
		}

		// Any stack type other than "replace", pop included, starts a new activity for the
		// document.
		if (stackType.equals("replace") == false) {

		    String username = getProperties().getStringProperty("auth-username", null);
		    String password = getProperties().getStringProperty("auth-password", null);

		    if (rfmlFile == null) {

			throw new RFActionException(
			    "to not specified " + navigationType);
		    }

		    Intent nextViewIntent =
			new Intent(target.getActivity().getApplicationContext(),
			    LoadView.getActivityClass());
		    nextViewIntent.putExtra("rfml-file", rfmlFile);
		    nextViewIntent.putExtra("rfml-root", loadView.getCurrentViewPath());

		    // Either credential may be null when its property is absent.
		    nextViewIntent.putExtra("auth-username", username);
		    nextViewIntent.putExtra("auth-password", password);

		    target.getActivity().startActivity(nextViewIntent);
		    return true;

		}

		// Replace reloads the document inside the current activity instead of starting a new one.
		setExecutedNavigation(true);
		setInNavigation(false);
		
		if (rfmlFile != null) {
		    RFMLView view = loadView.getCurrentView();
		    view.mRFMLPath = rfmlFile;
		    view.mViewIndex = 0;
		    loadView.replaceAddress(rfmlFile, 0);
		    try {
		        // The steps run in order: pause the view, give it a fresh sandbox, drop the old
		        // main widget, then load. The widget that loadRFML installs then receives the
		        // "appeared" actions.
		        loadView.onPause(activity);
			loadView.setSandbox(new RFSandbox());
			loadView.setMainWidget(null);
			loadView.loadRFML(target.getActivity(), view);
			loadView.getMainWidget().executeMatchingActions("appeared");
		    } catch (Exception ex) {
			throw new RFActionException(ex.getMessage());
		    }
		}
		
	    } else {

		setInNavigation(false);
		throw new RFActionException("navigationType not specified");
	    }
	}
	
	setInNavigation(false);
	return fRc;
    }

    /**
     * Walks the tree depth first: first the widget's own id and value, then each subwidget in
     * order. A pair is added only when both id and value are non-null, so the lists stay the same
     * length. For example, a container "c" with a null value and children a=1 and b=2 gives ids
     * [a, b] and values [1, 2]. Index 0 of the result holds the ids and index 1 the values.
     */
    public ArrayList<ArrayList<String>> getFormValuesFromWidget(RFWidget aWidget) {
	ArrayList<String> keysList = new ArrayList<String>();
	ArrayList<String> valuesList = new ArrayList<String>();
	String key = aWidget.getId();
	String val = aWidget.getFormValue();
	if (key != null && val != null) {
	    keysList.add(key);
	    valuesList.add(val);
	}
	if (aWidget instanceof RFWidgetContainer) {
	    RFWidget[] subwidgetList = ((RFWidgetContainer)aWidget).getSubwidgets();
	    if (subwidgetList != null) {
		for (RFWidget widget : subwidgetList) {
		    ArrayList<ArrayList<String>> subLists = getFormValuesFromWidget(widget);
		    keysList.addAll(subLists.get(0));
		    valuesList.addAll(subLists.get(1));
		}
	    }
	}
	ArrayList<ArrayList<String>> returnLists = new ArrayList<ArrayList<String>>();
	returnLists.add(keysList);
	returnLists.add(valuesList);
	return returnLists;
    }

    /**
     * Collects the form values of the widget tree, followed by this
     * action's own values, as a list of ids and a list of values.
     */
    protected ArrayList<ArrayList<String>> getFormValueArrays(RFWidget widget) {
	ArrayList<ArrayList<String>> returnLists = getFormValuesFromWidget(widget);
	ArrayList<String> keysList = returnLists.get(0);
	ArrayList<String> valuesList = returnLists.get(1);

	// This action's own values are appended after the widget values without removing duplicates,
	// so one id can appear twice.
	RFPropertiesImpl valuesMap = getValues();

	Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iterVal =
	    valuesMap.entrySet().iterator();

	while (iterVal.hasNext()) {
	    Map.Entry<String, RFPropertiesImpl.Property> entry = iterVal.next();
	    final String key = entry.getKey();
	    final String val = entry.getValue().stringval;
	    if (key != null && val != null) {
		keysList.add(key);
		valuesList.add(val);
	    }
	}

	return returnLists;
    }
    


}
