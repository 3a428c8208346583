/*
 * A widget with no view that runs a barcode scan when its "start-scanner" function is applied. It
 * first checks that the device has a camera. If so, it asks the LoadView to launch the ZBar
 * scanner activity for a result; if not, it shows a toast. The result comes back through the two
 * intent callbacks. A successful scan stores the code text and a readable symbol-type name in
 * fields and as "code-data" and "code-type" tag values, then runs "scanner-detection" actions. A
 * cancel runs "scanner-cancelled" actions.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;

/**
 * Represents a RFCodeScanner widget.
 * <br><br>This class launches the code scanner activity and stores the scanned
 * code data and code type as tag values.  It has no view of its own.
 *
 */
public class RFCodeScannerWidget extends RFWidget implements RFIntentResultRequestInterface {

	// Possible Type Values
	private static final int NONE = 0; // No symbol detected
	/**
	 * These codes are the only values getResultTypeNameFromType turns into a name; any other code
	 * gives null.
	 */
	private static final int PARTIAL = 1; // Incomplete scan detected
	private static final int EAN8 = 8; // EAN-8
	private static final int UPCE = 9; // UPC-E
	private static final int ISBN10 = 10; // ISBN-10 (from EAN-13)
	private static final int UPCA = 12; // UPC-A
	private static final int EAN13 = 13; // EAN-13
	private static final int ISBN13 = 14; // ISBN-13 (from EAN-13)
	private static final int I25 = 25; // Interleaved 2 of 5 barcode
	private static final int DATABAR = 34; // GS1 DataBar-14
	private static final int DATABAR_EXP = 35; // GS1 DataBar Expanded
	private static final int CODABAR = 38; // Codabar
	private static final int CODE39 = 39; // Code 39
	private static final int PDF417 = 57; // PDF417
	private static final int QRCODE = 64; // QR Code
	private static final int CODE93 = 93; // Code 93
	private static final int CODE128 = 128; // Code 128
	
	/**
	 * Both stay null until the first successful scan and are not cleared on cancel. Each success
	 * overwrites them, with null if the matching extra is missing or the type code is unknown.
	 */
	protected String lastCodeData = null;
	protected String lastCodeType = null;
	
	public RFCodeScannerWidget(Activity activity, boolean fAssignTagValues, String idIn) 
	{
		super(activity,fAssignTagValues, idIn);
	}

	/**
	 * Left empty because the widget acts only through functions and intent callbacks.
	 */
	@Override
	public void createView(Context context) {
	}
	

	@Override
	public boolean applyFunction(String functionName, RFPropertiesImpl properties) throws RFActionException, RFShortcodeException, Exception {
		
		// The superclass gets the first chance, so only names it does not handle are matched here,
		// ignoring case: "Start-Scanner" also launches.
		boolean fHandled = super.applyFunction(functionName, properties);	
		
		if (!fHandled) {
			if (functionName.equalsIgnoreCase("start-scanner")) {
				// We start the scanner.
				launchScanner();
				fHandled = true;
			}
			else if (functionName.equalsIgnoreCase("stop-scanner")) {
				// Nothing to do, but the function is recognized.
				fHandled = true;
			}
		}
		return fHandled;
	}

	/**
	 * Passes this widget as the result receiver with request code 0.
	 */
	public void launchScanner() {
		
		if (isCameraAvailable())
		{
			Intent intent =  new Intent(this.getActivity(), ZBarScannerActivity.class);
			
            LoadView loadView = this.getLoadView(); 
            loadView.requestIntentResult(intent, this, 0);
			
		} else {
	        Toast.makeText(getActivity(),"Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
		}
		
	}
	public boolean isCameraAvailable() {
			PackageManager pm = getActivity().getPackageManager();
		    // FEATURE_CAMERA reports a rear-facing camera, which is why the toast in launchScanner
		    // names that camera.
		    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}


	@Override
	public void intentRequestSucceeded(Intent data, int requestCode, int resultCode) {
		
		// Main case: expected request succeeded
		if (data != null) {
		    // A null Intent, or a result code other than OK or CANCELED, runs no actions at all.
		    if(resultCode == Activity.RESULT_OK) {
		        lastCodeData = data.getStringExtra("SCAN_RESULT");
		        if (lastCodeData != null) {
					// Tag values are added before the actions run, so "scanner-detection" actions
					// can read them.
					addTagValue(new TagValue("code-data",lastCodeData));
		        }
		        
		        // A missing type extra defaults to 0 and is named "NONE"; for example, 64 gives
		        // "QR-Code".
		        int symType = data.getIntExtra("SCAN_RESULT_TYPE" , 0);
		        lastCodeType = getResultTypeNameFromType(symType);
		        if (lastCodeType != null) {
					addTagValue(new TagValue("code-type",lastCodeType));
		        }
		        executeMatchingActions("scanner-detection");
		        
		    } else if(resultCode == Activity.RESULT_CANCELED) {
	        	executeMatchingActions("scanner-cancelled");
		    }
		}
	}


	@Override
	public void intentRequestCancelled(Intent data, int requestCode, int resultCode) {
    	// Runs the cancel actions whatever the Intent or result code holds.
    	executeMatchingActions("scanner-cancelled");
	}
	
	private String getResultTypeNameFromType(int symType){
		
		String returnString = null;
		
		// There is no default branch, so an unlisted code such as 7 returns null and no
		// "code-type" tag is added.
		switch(symType) {
			case NONE:
				returnString = "NONE";
				break;
			case PARTIAL:
				returnString = "PARTIAL";
				break;
			case EAN8:
				returnString = "EAN-8";
				break;
			case UPCE:
				returnString = "UPCE";
				break;
			case ISBN10:
				returnString = "ISBN-10";
				break;
			case UPCA:
				returnString = "UPCA";
				break;
			case EAN13:
				returnString = "EAN-13";
				break;
			case ISBN13:
				returnString = "ISBN-13";
				break;
			case I25:
				returnString = "I-25";
				break;
			case DATABAR:
				returnString = "DATABAR";
				break;
			case DATABAR_EXP:
				returnString = "DATABAR-EXP";
				break;
			case CODABAR:
				returnString = "CODABAR";
				break;
			case CODE39:
				returnString = "CODE-39";
				break;
			case PDF417:
				returnString = "PDF-417";
				break;
			case QRCODE:
				returnString = "QR-Code";
				break;
			case CODE93:
				returnString = "CODE-93";
				break;
			case CODE128:
				returnString = "CODE-128";
				break;
		 
		}			
		return returnString;
		
		
	}
	
	
}
