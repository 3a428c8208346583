// Stand-in for Radaee PDF's Matrix: the page-to-bitmap transform (scale and origin) handed to Page.RenderToBmp,
// which draws nothing here, so the transform is not kept. Destroy has no native matrix to free.
package com.radaee.pdf;

public class Matrix {

	public Matrix(float scaleX, float scaleY, float originX, float originY) {
	}

	public void Destroy() {
	}
}
