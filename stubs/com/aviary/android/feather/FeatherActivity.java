// Stand-in for the Aviary SDK's FeatherActivity (image editor). There is no Aviary editor here, so the activity
// edits nothing: it ends at once with RESULT_CANCELED.
package com.aviary.android.feather;

import android.app.Activity;
import android.os.Bundle;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
