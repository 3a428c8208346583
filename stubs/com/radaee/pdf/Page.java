// Stand-in for Radaee PDF's Page and its nested Annotation type. No page is ever loaded (see Document), and the
// stand-in has no renderer: RenderToBmp draws nothing.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class Page {

	public class Annotation {
	}

	public void RenderToBmp(Bitmap bmp, Matrix mat) {
	}

	public void Close() {
	}
}
