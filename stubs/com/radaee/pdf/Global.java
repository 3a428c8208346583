// Stand-in for Radaee PDF's Global. Init is Radaee's licence check and stays in force: the stand-in has no
// native library and accepts no serial, so Init returns false and records that no licence is active.
package com.radaee.pdf;

import android.app.Activity;

public class Global {

	static boolean licenceActive = false;

	public static boolean Init(Activity act, String company, String mail, String serial) {
		licenceActive = false;
		return licenceActive;
	}
}
