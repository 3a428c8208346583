package com.dalrilio.viz.actions;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Class RFCreateWidgetAction
 */
public class RFCreateWidgetAction extends RFAction
{
	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "create_widget";
	}

	public RFCreateWidgetAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
	}

	/**
	 * Evaluates the rfObject and creates a widget in the parent location specified
	 * If no parent is specified, the nearest parent widget/root is used
	 */
	@Override
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception	{
		// Stays false only when the conditional fails; every other failure throws.
		boolean fSuccess = false;

		// Evaluate conditional
		if (super.execute(rfObject, sandbox)) {
			TagValue widgetConfig = TagValue.find("widget-config", getTagValues());
			if (widgetConfig == null) {
				throw new RFActionException("create_widget: widget-config not specified");
			}
			String strWidgetConfig = widgetConfig.getRawValue();
			// Wrapping the config gives several sibling widgets a single XML root; "<a/><b/>"
			// becomes "<widgets><a/><b/></widgets>".
			strWidgetConfig = "<widgets>" + strWidgetConfig + "</widgets>";

			// Find parent widget by widget-id of parent-widget-id. If not specified, then nearest parent user-widget or masterwidget is used.
			String parentWidgetId = getProperties().getStringProperty("parent-widget-id",null);

			RFLayoutWidget rfParent = null;
			// If parent not specified, nearest containing user-widget or master-widget is used as parent
			if (parentWidgetId == null) {
				rfParent = rfObject.findParentUserWidgetOrRoot(sandbox.isCallerScope(rfObject));
			} else {
				// Throws ClassCastException if the widget with this id is not a layout widget.
				rfParent = (RFLayoutWidget) sandbox.findWidgetById(parentWidgetId);
				if (rfParent == null) {
					// "user-widget" is accepted as a name for the nearest user widget or root, but
					// only when no widget actually has that id.
					if (parentWidgetId.equals("user-widget")) {
						rfParent = rfObject.findParentUserWidgetOrRoot(sandbox.isCallerScope(rfObject));
					}
					if (rfParent == null) {
						Log.e("RFAction", "failed to find parent-widget-id " + parentWidgetId);
						throw new RFActionException("create_widget: parent-widget-id " + parentWidgetId + " not found");
					}
				}
			}

			// Position
			getProperties().getStringProperty("position",null);

			StringReader sr = new StringReader(strWidgetConfig);

			InputSource src = new InputSource(sr);

			// The wrapped widget config is read as utf-8
			src.setEncoding("utf-8");

			parseRFML(rfParent, src, LoadView.getCurrentViewName(), rfObject.getActivity()); // parse it as new widgets
			fSuccess = true;
		}

		return(fSuccess);
	}


	/**
	 * Depth first: a widget runs its load action before any of its children do.
	 */
	public static void executeOnLoadRecursively(RFWidget rfWidget) throws Exception {
		if (rfWidget.executeOnLoad()) {
			rfWidget.execute(rfWidget);
		} 
		if (rfWidget instanceof RFWidgetContainer) {
			RFWidgetContainer c = (RFWidgetContainer) rfWidget;
			for(RFWidget subWidget : c.getSubwidgets()) {
				executeOnLoadRecursively(subWidget);
			}
		}
	}

	/**
	 * Parse a RFML source, given its InputSource, and add the parsed widgets to the given parent widget
	 * @param rfParent
	 * @param source
	 * @param sourceName
	 * @param activity
	 * @throws Exception
	 */
	public void parseRFML(RFLayoutWidget rfParent, org.xml.sax.InputSource source, String sourceName, Activity activity) throws Exception {
		// First, check that we aren't already in parse mode, so we don't end up realizing widgets multiple times
		boolean fAlreadyInParseView = LoadView.inParseView();

		// This uses the activity's LoadView to parse
		RFActivityInterface rfActivityInterface = (RFActivityInterface) activity;
		// The activity must implement RFActivityInterface, or this cast throws.
		LoadView loadView = rfActivityInterface.getLoadView();

		List<RFWidget> widgetList = new RFMLParser(activity, loadView).doParseWidgetListSAX(rfParent, source, sourceName, 0);

		// Only realize, lay out and run onload actions when not already inside a view parse
		if (!fAlreadyInParseView) {
			// Finally, start the onload actions
			Iterator<RFWidget> iter = widgetList.iterator();
			while (iter.hasNext()) {
				RFWidget rfWidget = iter.next();
				// The view is realized before it is attached and before load actions run, which
				// need the view to exist.
				rfWidget.realizeView(activity); // realized now, so we can execute on load
				rfParent.addSubview(rfWidget);
				rfWidget.getLoadView().setTopLevelRefreshWidget(rfWidget, null /* already realized */);

				// Execute any widgets (and their children) that have the load-action being set
				executeOnLoadRecursively(rfWidget);
			}


			// Layout runs immediately on the main widget, so deferred actions below see the new
			// widgets already laid out.
			rfParent.setLayoutFlag(true); 
			LoadView.layoutImmediate(loadView.getMainWidget()); // lay out now rather than on a later pass
			loadView.getMainWidget().getView().invalidate(); // invalidate so it can be rendered

			LoadView.executeDeferredActions(loadView.getMainWidget());
		}
	}

}
