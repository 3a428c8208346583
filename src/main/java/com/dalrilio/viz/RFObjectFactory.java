/*
 * Builds widget, action, shortcode and data provider objects from string names, each through a
 * static method that compares the given string against a fixed set of accepted spellings. Most
 * widget and data provider types accept both a prefixed form such as "RFTextWidget" and a short
 * form such as "Text", and all comparisons are case-sensitive. The methods share no state beyond
 * the log tag, so they can be called in any order. They differ on an unrecognised name:
 * createWidget logs it and returns null, createAction and createDataProvider return null silently,
 * and createShortcode throws RFShortcodeException. numWidgetSubgroups is a separate DOM helper
 * that counts child nodes named "widgets".
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFAlertAction;
import com.dalrilio.viz.actions.RFCancelLocationRemindersAction;
import com.dalrilio.viz.actions.RFCreateLocationReminderAction;
import com.dalrilio.viz.actions.RFCreateWidgetAction;
import com.dalrilio.viz.actions.RFDeleteWidgetAction;
import com.dalrilio.viz.actions.RFFunctionAction;
import com.dalrilio.viz.actions.RFLoadDatasourceAction;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.actions.RFModifyAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.actions.RFRefreshAction;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.dataproviders.RFFileDataProvider;
import com.dalrilio.viz.dataproviders.RFHTMLDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONDataProvider;
import com.dalrilio.viz.dataproviders.RFReferenceDataProvider;
import com.dalrilio.viz.dataproviders.RFRegexDataProvider;
import com.dalrilio.viz.dataproviders.RFXMLDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFDataRowCountShortcode;
import com.dalrilio.viz.shortcode.RFDataShortcode;
import com.dalrilio.viz.shortcode.RFEvalShortcode;
import com.dalrilio.viz.shortcode.RFFormShortcode;
import com.dalrilio.viz.shortcode.RFGetShortcode;
import com.dalrilio.viz.shortcode.RFNullShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.widgets.RFActivityIndicatorWidget;
import com.dalrilio.viz.widgets.RFAdWidget;
import com.dalrilio.viz.widgets.RFApptentiveWidget;
import com.dalrilio.viz.widgets.RFButtonWidget;
import com.dalrilio.viz.widgets.RFCheckboxWidget;
import com.dalrilio.viz.widgets.RFCodeScannerWidget;
import com.dalrilio.viz.widgets.RFDatePickerWidget;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFFacebookWidget;
import com.dalrilio.viz.widgets.RFHorizontalRuleWidget;
import com.dalrilio.viz.widgets.RFHtmlWidget;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFLineChartWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFMediaPickerWidget;
import com.dalrilio.viz.widgets.RFMovieWidget;
import com.dalrilio.viz.widgets.RFPDFWidget;
import com.dalrilio.viz.widgets.RFPagedViewWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFSoundWidget;
import com.dalrilio.viz.widgets.RFStoreItem;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFTimePickerWidget;
import com.dalrilio.viz.widgets.RFTimerWidget;
import com.dalrilio.viz.widgets.RFUrbanAirshipRichPushWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFViewPagerWidget;
import com.dalrilio.viz.widgets.RFViewWidget;
import com.dalrilio.viz.widgets.RFWidget;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Constructs different object based on what the input is
 * 
 */
public class RFObjectFactory
{
    /**
     * Tag passed to Log.e when createWidget meets an unknown name. It is a non-final static, so
     * reassigning it changes the tag for every later log line from this class.
     */
    static String TAG = "RFObjectFactory";
    /**
     * Constructs different widgets based on a name
     * 
     * @param 	activity 		the activity
     * @param 	widgetName 		the name of the widget
     * @return RFWidget
     */
    public static RFWidget createWidget(Activity activity, String widgetName, boolean fAssignTagValues) throws RFShortcodeException, RFMapActivityException {
        // Stays null unless a branch matches, because the final else only logs; callers must check
        // the result for null. A null widgetName never gets this far in the chain and fails at the
        // first equals call with a NullPointerException.
        RFWidget widget = null;
        // Choose which kind of widget to create based on the name.
        if (widgetName.equals("RFLayoutWidget") || widgetName.equals("RFVerticalLayoutWidget")
        || widgetName.equals("RFHorizontalLayoutWidget") || widgetName.equals("Layout")
        || widgetName.equals("VerticalLayout") || widgetName.equals("HorizontalLayout"))
            widget = new RFLayoutWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFTextWidget") || widgetName.equals("RFTextLabel") || widgetName.equals("Text") || widgetName.equals("TextLabel"))
            widget = new RFTextWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFImageWidget") || widgetName.equals("Image"))
            widget = new RFImageWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals(RFConstants.RF_AD_WIDGET) || widgetName.equals(RFConstants.VANILLA_AD_WIDGET))
            widget = new RFAdWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFButtonWidget") || widgetName.equals("Button")){
        	// Button and most other branches pass fAssignTagValues through. The ViewPager branch
        	// and three others near the end call two-argument constructors, so the flag has no
        	// effect for those widget types. Every branch passes widgetName exactly as given, so
        	// "Text" and "RFTextLabel" build the same class but with different names.
        	widget = new RFButtonWidget(activity, fAssignTagValues, widgetName);
        	
        }
        else if (widgetName.equals("RFMapWidget") || widgetName.equals("Map")) {
        	// Map widgets are refused when the activity's runtime class is exactly the class
        	// LoadView reports. Class.equals matches only that exact class, so an instance of a
        	// subclass passes this check and gets a map.
        	if (activity.getClass().equals(LoadView.getActivityClass())){
        		// Throwing here, instead of returning null, lets the caller tell a map requested
        		// in the wrong activity apart from an unknown widget name. No widget is
        		// constructed in this case.
        		throw new RFMapActivityException("tried to create a map in a normal activity");
        	}
        	else {
        		// Reached only when the activity's class differs from the one returned by
        		// LoadView.getActivityClass().
        		widget = new RFMapWidget(activity, fAssignTagValues, widgetName);
        	}
        }
        else if (widgetName.equals("RFCheckboxWidget") || widgetName.equals("Checkbox"))
            widget = new RFCheckboxWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFTextInputWidget") || widgetName.equals("TextInput"))
            widget = new RFTextInputWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFSoundWidget") || widgetName.equals("Sound"))
            widget = new RFSoundWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFMovieWidget") || widgetName.equals("Movie"))
            widget = new RFMovieWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("view") || widgetName.equals(RFConstants.VANILLA_VIEW))
            widget = new RFViewWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFHorizontalRuleWidget") || widgetName.equals("HorizontalRule"))
            widget = new RFHorizontalRuleWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFRepeaterWidget") || widgetName.equals("Repeater"))
            widget = new RFRepeaterWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFGalleryWidget") || widgetName.equals("Gallery"))
            widget = new RFPagedViewWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFHtmlWidget") || widgetName.equals("Html"))
            widget = new RFHtmlWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFTimerWidget") || widgetName.equals("Timer"))
            widget = new RFTimerWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFSelectorWidget") || widgetName.equals("Selector"))
            widget = new RFSelectorWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFWidget") || widgetName.equals("Widget"))
            widget = new RFWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFUserWidget") || widgetName.equals("User") || widgetName.equals(RFConstants.ELEMENT))
            widget = new RFUserWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFEmailWidget") || widgetName.equals("Email"))
             widget = new RFEmailWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFActivityIndicatorWidget") || widgetName.equals("ActivityIndicator"))
             widget = new RFActivityIndicatorWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFMediaPickerWidget") || widgetName.equals("MediaPicker"))
            widget = new RFMediaPickerWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFPDFWidget") || widgetName.equals("PDF"))
            widget = new RFPDFWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFCodeScannerWidget") || widgetName.equals("CodeScanner"))
            widget = new RFCodeScannerWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFStoreItem") || widgetName.equals("StoreItem"))
            widget = new RFStoreItem(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFLineChartWidget") || widgetName.equals("LineChart"))
            widget = new RFLineChartWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFApptentiveWidget") || widgetName.equals("Apptentive"))
            widget = new RFApptentiveWidget(activity, widgetName);
        else if (widgetName.equals("RFTimePickerWidget") || widgetName.equals("TimePicker"))
            widget = new RFTimePickerWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFViewPagerWidget") || widgetName.equals("ViewPager"))
            widget = new RFViewPagerWidget(activity, widgetName);
        else if (widgetName.equals("RFFacebookWidget") || widgetName.equals("Facebook"))
            widget = new RFFacebookWidget(activity, widgetName);
        else if (widgetName.equals("RFDatePickerWidget") || widgetName.equals("DatePicker"))
            widget = new RFDatePickerWidget(activity, fAssignTagValues, widgetName);
        else if (widgetName.equals("RFUrbanAirshipRichPushWidget") || widgetName.equals("UrbanAirshipRichPush"))
            widget = new RFUrbanAirshipRichPushWidget(activity, widgetName);
        else {
        	// The name is logged so that an unsupported or misspelled type can be traced. Matching
        	// is case-sensitive, so "button" ends up here even though "Button" is accepted.
        	Log.e(TAG, "Widget name " + widgetName + " not found in createWidget"); 
        }
        // Either a newly constructed widget or null. Every matching branch uses new, so each call
        // builds a separate object and never returns a shared instance.
        return widget;
    }
    
    /**
     * Counts the child nodes named "widgets"
     * @param widgetChildList the child nodes to examine
     * @return the number of "widgets" nodes
     */
    public static int numWidgetSubgroups(NodeList widgetChildList) {
        // Counts only the direct entries of the list it is given, not their descendants, and
        // compares each node name exactly.
        int numWidgetGroups = 0;
        // A null list is treated as empty and yields 0 instead of throwing.
        if (widgetChildList != null) {
            for (int iNode = 0; iNode < widgetChildList.getLength(); iNode++) {
                Node node = widgetChildList.item(iNode);
                String childNodeName = node.getNodeName();
                // Text nodes in a DOM list report the name "#text", so whitespace between elements
                // never counts. For children [#text, widgets, #text, widgets, view] the result is
                // 2.
                if (childNodeName.equals("widgets")) {
                    numWidgetGroups += 1;
                }
            }
        }
        return numWidgetGroups;

    }

	/**
	 * For instantiating actions
	 * @param actionName The name of the action
	 * @param operation The operation to perform
	 * @param condition The condition to test
	 * @return RFAction A subclass of the RFAction abstract class
	 * @throws RFActionException 
	 */
	public static RFAction createAction(String actionName, String operation, String condition) throws RFActionException{
		// Choose which kind of action to create based on the name.
		if (actionName.equals("modify")) {
			// The operation and condition strings are passed to the constructor unchanged; this
			// method neither parses nor validates them. Nothing in this method's own body throws
			// RFActionException.
			return new RFModifyAction(operation, condition);
		} 
        else if (actionName.equals("refresh")) {
			return new RFRefreshAction(operation, condition);					
		}
		else if (actionName.equals("navigate")) {
			return new RFNavigateAction(operation, condition);	
		}		
		else if (actionName.equals("function")) {
			return new RFFunctionAction(operation, condition);	
		}
        else if (actionName.equals("log")) {
            return new RFLogAction(operation, condition);   
        }
		else if (actionName.equals("load_datasource")) {
	        // Multiword action names are lowercase with underscores, as in "load_datasource".
	        // Unlike the widget names, they have no prefixed or capitalised alias.
	        return new RFLoadDatasourceAction(operation, condition);   
		}
        else if (actionName.equals("alert")) {
            return new RFAlertAction(operation, condition);   
        }
        else if (actionName.equals("log")) {
            return new RFLogAction(operation, condition);   
        }
        else if (actionName.equals("set")) {
            return new RFSetAction(operation, condition);  
        }
        else if (actionName.equals("create_widget")) {
            return new RFCreateWidgetAction(operation, condition);  
        }
        else if (actionName.equals("delete_widget")) {
            return new RFDeleteWidgetAction(operation, condition);  
        }
        else if (actionName.equals("remind_near_location")) {
            // Both location reminder actions receive the same two strings as every other action.
            // Their construction depends on nothing else here.
            return new RFCreateLocationReminderAction(operation, condition);        	
        }
        
        else if (actionName.equals("cancel_all_location_reminders")) {
            // An unmatched name, such as a capitalised "Modify", falls to the final else and
            // returns null rather than throwing, so callers must null-check the result. A null
            // actionName fails at the first equals with a NullPointerException.
            return new RFCancelLocationRemindersAction(operation, condition);        	
        }       
        else
            return null;
	}
	
	
    /**
     * Constructs a shortcode based on its type
     * @param shortcodeType the type of the shortcode
     * @return the new shortcode
     * @throws RFShortcodeException if the type is null or unknown
     */
    public static RFShortcode createShortcode(String shortcodeType) throws RFShortcodeException {
        // Left unassigned until a branch matches. Every path either assigns it or throws, which is
        // why the compiler accepts the return below.
        RFShortcode newShortcode;
        // Unlike the other factory methods, this one rejects a null type explicitly with
        // RFShortcodeException instead of letting it surface as a NullPointerException.
        if (shortcodeType == null )
            throw new RFShortcodeException("tried to create a null shortcode");
        // Type names are lowercase and may contain hyphens, as in "data-row-count". The literal
        // string "null" is its own type, mapped to RFNullShortcode, which is distinct from a null
        // reference.
        if (shortcodeType.equals("data"))
            newShortcode = new RFDataShortcode();
        else if (shortcodeType.equals("data-row-count"))
            newShortcode = new RFDataRowCountShortcode();
        else if (shortcodeType.equals("eval"))
            newShortcode = new RFEvalShortcode();
        else if (shortcodeType.equals("form"))
            newShortcode = new RFFormShortcode();
        else if (shortcodeType.equals("session"))
            newShortcode = new RFSessionShortcode();
        else if (shortcodeType.equals("app"))
            newShortcode = new RFAppShortcode();
        else if (shortcodeType.equals("get"))
            newShortcode = new RFGetShortcode();
        else if (shortcodeType.equals("session"))
            newShortcode = new RFSessionShortcode();
        else if (shortcodeType.equals("null"))
        	newShortcode = new RFNullShortcode();
        else
            throw new RFShortcodeException("Shortcode " + shortcodeType + " not found");

        // Always a new instance. An unknown type never reaches this line, because the final else
        // throws with the offending type in its message.
        return newShortcode;
    }   
	
    
	/**
     * Constructs a data provider based on the name
     * 
     * @param 	activity 		the activity
     * @param 	datasourceName 		the name of the data provider
     * @return	RFDataProvider
     */
    public static RFDataProvider createDataProvider(Activity activity, String datasourceName) {
        
    	// Declared without an initial value and assigned on every branch, including null in the
    	// final else.
    	RFDataProvider newDataProvider;
    	
        // Choose which kind of data provider to create based on the name.
        if (datasourceName.equals("RFXMLDataProvider") || datasourceName.equals("XMLDataProvider"))
        	newDataProvider = new RFXMLDataProvider(activity, datasourceName);
        else if (datasourceName.equals("RFHTMLDataProvider") || datasourceName.equals("HTMLDataProvider"))
        	newDataProvider = new RFHTMLDataProvider(activity, datasourceName);
        else if (datasourceName.equals("RFJSONDataProvider") || datasourceName.equals("JSONDataProvider"))
        	newDataProvider = new RFJSONDataProvider(activity, datasourceName);
        else if (datasourceName.equals("RFRegexDataProvider") || datasourceName.equals("RegexDataProvider"))
        	newDataProvider = new RFRegexDataProvider(activity, datasourceName);
        else if (datasourceName.equals("RFReferenceDataProvider") || datasourceName.equals("ReferenceDataProvider")) 
            newDataProvider = new RFReferenceDataProvider(activity, datasourceName);
        else if (datasourceName.equals("RFFileDataProvider") || datasourceName.equals("FileDataProvider"))            
            newDataProvider = new RFFileDataProvider(activity, datasourceName);
        else newDataProvider = null;
        
        // An unknown name returns null with no log entry, unlike createWidget. A null
        // datasourceName throws a NullPointerException at the first equals.
        return newDataProvider;
        
    }

}
