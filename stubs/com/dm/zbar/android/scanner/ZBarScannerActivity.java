// Stand-in for dm77's ZBar scanner activity (com.dm.zbar.android.scanner). There is no ZBar decoder here, so the
// activity scans nothing: it ends at once with RESULT_CANCELED.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
