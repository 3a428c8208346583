// Stand-in for Radaee PDF's Global. Init is Radaee's licence check and stays in force: the stand-in has no
// native library and accepts no serial, so Init always returns false and no licence is ever active (Document
// opens nothing).
package com.radaee.pdf;

import android.app.Activity;

public class Global {

	public static boolean Init(Activity act, String company, String mail, String serial) {
		return false;
	}
}
