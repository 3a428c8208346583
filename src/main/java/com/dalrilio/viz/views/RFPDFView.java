/*
 * Shows a single page of a Radaee Document. PDFOpen and PDFGotoPage set the page and drop the
 * cached bitmap; onDraw then renders the page at the content size and centres it. m_bmp is the
 * only rendered state, and any change of page or size recycles it so the next draw rebuilds it. A
 * horizontal fling steps one page, with the direction swapped under right-to-left order, and tells
 * the listener.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFPDFWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * PDF viewer of RFPDFWidget (after radaee's PDFReader): shows one page at a time,
 * fitted into the view; a horizontal fling turns the page (the other way round
 * with reverse page turning) and reports it to the listener.
 */
public class RFPDFView extends View implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFPDFView";

	/**
	 * Of these callbacks, this view calls only OnPageChanged.
	 */
	public interface PDFReaderListener {
		public void OnPageChanged(int pageno);

		public void OnOpenURI(String uri);

		public void OnOpenSound(int paras[], String path);

		public void OnOpenMovie(String path);

		public void OnOpenAttachment(String path);

		public void OnOpen3D(String path);

		public void OnAnnotClicked(PDFVPage page, Page.Annotation annot);

		public void OnSelectEnd(String text);
	}

	/* page to go to once the view is sized, -1 for none */
	public int m_goto_pageno = -1;

	protected Document m_doc = null;
	protected boolean m_rtol = false;
	protected PDFReaderListener m_listener = null;
	protected int m_pageno = 0;
	protected Bitmap m_bmp = null; // the current page, rendered for the current size
	protected GestureDetector m_gesture;

	public RFPDFView(Context context, RFPDFWidget widget) {
		super(context);
		setTag(widget);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The down event must be claimed, otherwise the detector never sees the rest of
				// the gesture and no fling is reported.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (m_doc == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A negative X velocity is a leftward swipe, meaning the next page. For example,
				// velocityX -1200 on page 3 goes to page 4, or to page 2 with m_rtol.
				boolean fNext = velocityX < 0;
				if (m_rtol) {
					fNext = !fNext;
				}
				int pageno = fNext ? m_pageno + 1 : m_pageno - 1;
				// At the first or last page the fling is ignored, with no wrap-around.
				if (pageno < 0 || pageno >= m_doc.GetPageCount()) {
					return false;
				}
				PDFGotoPage(pageno);
				m_listener.OnPageChanged(pageno);
				return true;
			}
		});
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	public void PDFOpen(Document doc, boolean rtol, PDFReaderListener listener) {
		m_doc = doc;
		m_rtol = rtol;
		m_listener = listener;
		// A new document starts at page 0 with no cached image; invalidate brings onDraw, which
		// renders it.
		m_pageno = 0;
		releasePage();
		invalidate();
	}

	public void PDFGotoPage(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount()) {
			return;
		}
		m_pageno = pageno;
		releasePage();
		invalidate();
	}

	/**
	 * Recycling frees the pixels at once; nulling m_bmp tells onDraw to render again.
	 */
	protected void releasePage() {
		if (m_bmp != null) {
			m_bmp.recycle();
			m_bmp = null;
		}
	}

	/**
	 * Renders the current page into a bitmap that fits the view, keeping its aspect.
	 */
	protected void renderPage(int width, int height) {
		float pageWidth = m_doc.GetPageWidth(m_pageno);
		float pageHeight = m_doc.GetPageHeight(m_pageno);
		// The smaller ratio fits the page. For example, a 612x792 page in an 800x600 area gives
		// min(1.31, 0.758) = 0.758, so the bitmap is roughly 463x600.
		float scale = Math.min(width / pageWidth, height / pageHeight);
		// Math.max keeps a tiny page from asking createBitmap for a zero size, which it rejects.
		int bmpWidth = Math.max(1, (int) (pageWidth * scale));
		int bmpHeight = Math.max(1, (int) (pageHeight * scale));

		m_bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		m_bmp.eraseColor(Color.WHITE);
		Page page = m_doc.GetPage(m_pageno);
		// PDF coordinates grow upwards, so the y axis is flipped
		Matrix mat = new Matrix(scale, -scale, 0, bmpHeight);
		page.RenderToBmp(m_bmp, mat);
		mat.Destroy();
		page.Close();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cached bitmap fits the old size, so it is dropped and the next draw renders at the
		// new one.
		releasePage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_gesture.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (m_doc != null && width > 0 && height > 0) {
			// A page requested before layout is applied once the view has a usable size, then
			// cleared.
			if (m_goto_pageno >= 0) {
				PDFGotoPage(m_goto_pageno);
				m_goto_pageno = -1;
			}
			if (m_bmp == null) {
				renderPage(width, height);
			}
			// Integer centring: an 800-wide area holding a 463-wide bitmap puts it at left padding
			// + 168.
			canvas.drawBitmap(m_bmp, getPaddingLeft() + (width - m_bmp.getWidth()) / 2,
					getPaddingTop() + (height - m_bmp.getHeight()) / 2, null);
		}
		// The widget draws even when no document is open or the view has no size.
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes exactly the size the parent offers, whatever the spec mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
