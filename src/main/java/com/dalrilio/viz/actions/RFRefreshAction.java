package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

/**
 * Refreshes its targets: data providers are updated and executed,
 * widgets are updated and executed recursively.
 */
public class RFRefreshAction extends RFAction {

    /**
     * Calls super's constructor.
     * @param elementName Handled by super.
     * @param condition Evaluated by super.
     * @throws RFActionException A fatal error occured.
     */
    public RFRefreshAction(final String elementName,
			   final String condition)
        throws RFActionException {

	super(elementName, condition);
    }

    /** {@inheritDoc} */
    public String getName() {

	return "modify";
    }

    /**
     * Updates and executes the widget and, for containers, all of its
     * sub widgets. Returns whether all executions succeeded.
     */
    //for modifying a widget
    static public boolean refreshWidgetRecursively(final RFWidget rfWidget,
						   final RFObject callerObject)
        throws RFActionException, Exception {

        rfWidget.update();
	boolean fAllSuccessful = rfWidget.execute(callerObject);

	
	//If the widget is a container, then all of its sub widgets must be updated
	if(rfWidget instanceof RFWidgetContainer)
	    {
		RFWidget[] children = ((RFWidgetContainer) rfWidget).getSubwidgets();
		for(RFWidget child : children) {
		    fAllSuccessful &= refreshWidgetRecursively(child, callerObject);
		}
	    }
	return fAllSuccessful;
    }

    /**
     * {@inheritDoc}
     */
    public boolean execute(final RFObject target, final RFSandbox sandbox)
        throws RFActionException,
	    Exception {

	if (super.execute(target, sandbox) == true) {

	    boolean fAllSuccessful = true;

	    final List<RFObject> targets = getTargetList(target, target, sandbox,
		getProperties());
	    if (targets != null) {

		for (RFObject rfobject : targets) {

		    if (rfobject instanceof com.dalrilio.viz.dataproviders.RFDataProvider) {
			
			((RFDataProvider) rfobject).update();
			fAllSuccessful &= ((RFDataProvider) rfobject).execute(target);

		    } else if (rfobject instanceof com.dalrilio.viz.widgets.RFWidget) {
			fAllSuccessful &= refreshWidgetRecursively((RFWidget) rfobject, target);

		    } else {
			
			throw new RFActionException("RFRefreshAction cannot be applied to class "+rfobject.getClass());
		    }			    
		}

		return fAllSuccessful;
		
	    }
		
	}
	return false;
    }				
	

}
