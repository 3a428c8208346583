// Stand-in for Radaee PDF's Document. Radaee opens no document without an active licence, and the Global
// stand-in never activates one (see Global.Init), so Open and OpenMem fail with NO_LICENCE and no document is
// ever open: there are no pages to count, get or measure, and nothing to close.
package com.radaee.pdf;

public class Document {

	// Not one of Radaee's documented Open codes (-1 password, -2 encryption, -3 damaged, -10 access), so an
	// unknown error to callers
	static final int NO_LICENCE = -4;

	public int Open(String path, String password) {
		return NO_LICENCE;
	}

	public int OpenMem(byte[] data, String password) {
		return NO_LICENCE;
	}

	public int GetPageCount() {
		return 0;
	}

	public Page GetPage(int pageno) {
		return null;
	}

	public float GetPageWidth(int pageno) {
		return 0;
	}

	public float GetPageHeight(int pageno) {
		return 0;
	}

	public void Close() {
	}
}
