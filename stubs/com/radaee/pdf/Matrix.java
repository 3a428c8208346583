// Stand-in for Radaee PDF's Matrix: the page-to-bitmap transform (scale and origin) handed to Page.RenderToBmp,
// which draws nothing here. Destroy has no native matrix to free.
package com.radaee.pdf;

public class Matrix {

	final float scaleX;
	final float scaleY;
	final float originX;
	final float originY;

	public Matrix(float scaleX, float scaleY, float originX, float originY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.originX = originX;
		this.originY = originY;
	}

	public void Destroy() {
	}
}
