/*
 * Shows a PDF inside a widget through the radaee reader view and reports page changes as actions.
 * Property setting drives loading: setPropertiesInternal takes the location, the company, email
 * and serial values for Global.Init, the start page and the turn direction. It then calls getPDF
 * when the last open failed or the location changed. getPDF picks a file path or an asset stream,
 * and openPDFFromFileName or setPDFFromInputStream open the shared pdfDocument, hand it to the
 * RFPDFView and fire "success" or "failed". pageNum is shared state: it seeds the view's start
 * page, is updated by go-to-page and OnPageChanged, and is read back as current-page-index.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFPDFView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFPDFWidget extends RFWidget implements RFPDFView.PDFReaderListener {
    protected static final String TAG = "RFPDFWidget";

    /**
     * Reused across loads; closed and replaced whenever setPropertiesInternal decides to reopen.
     */
    protected Document pdfDocument = null;
    /**
     * Page count read right after each open attempt and reported as number-of-pages.
     */
    protected int numberOfPages;

    protected String mPDFName = null;
    /**
     * Stays -1 until initial-page-index, go-to-page or a page-change callback sets it; copied into
     * the view's goto page on each successful open.
     */
    protected int pageNum = -1;
    /**
     * Cleared before every reload and set only by a successful open; while it is false, each
     * property set tries the load again.
     */
    protected boolean didSucceedInOpeningPDF = false;
    /**
     * Passed to the view's PDFOpen; set from reverse-page-turning.
     */
    protected boolean reversePageTurn = false;

    public RFPDFWidget(Activity activity, boolean fAssignTagValues,
            String widgetName) {
        super(activity, widgetName);
    }

    @Override
    public void createView(Context context) {

        mView = new RFPDFView(context, this);

    }

    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList,
            RFSandbox sandbox) throws RFShortcodeException {

        // Tags are evaluated first, so each branch below compares and stores already-resolved
        // values.
        List<TagValue> evalledTagValues = TagValue.evaluateList(this,
                tagValueList, sandbox);

        // Saved before the loop so the reload check can tell whether pdf-location changed in this
        // batch.
        String lastOpenedPDF = mPDFName;

        String company = null;
        String email = null;
        String serialNumber = null;

        Iterator<TagValue> tagValueIt = evalledTagValues.iterator();
        while (tagValueIt.hasNext()) {
            TagValue tagValue = tagValueIt.next();

            boolean wasHandled = true;

            if (tagValue.mTag.equals("pdf-location")) {
                mPDFName = tagValue.mValue;
            } else if (tagValue.mTag.equals("company-name")) {
                company = tagValue.mValue;
            } else if (tagValue.mTag.equals("email-address")) {
                email = tagValue.mValue;
            } else if (tagValue.mTag.equals("serial-number")) {
                serialNumber = tagValue.mValue;
            } else if (tagValue.mTag.equals("initial-page-index")) {
                try {
                    // A value that does not parse leaves pageNum as it was.
                    pageNum = Integer.parseInt(tagValue.mValue);
                } catch (Exception e) {
                }
            } else if (tagValue.mTag.equals("reverse-page-turning")) {
                reversePageTurn = Utility.getBoolean(tagValue.mValue);
            } else {
                wasHandled = false;
            }
            if (wasHandled) {
                // Handled tags are removed so the parent only sees the ones this widget does not
                // know.
                tagValueIt.remove();
            }
        }

        // Runs on every property set, before any new Document is made below, with null for each of
        // the three tags that is absent from this batch.
        Global.Init(mActivity, company, email, serialNumber);

        List<TagValue> rem = super.setPropertiesInternal(evalledTagValues,
                sandbox);

        // Reload when the previous open did not succeed or the location differs. For example, null
        // to "a.pdf" reloads, but "a.pdf" to "a.pdf" after a good open does not.
        if (!didSucceedInOpeningPDF || (lastOpenedPDF == null ? mPDFName != null : !lastOpenedPDF.equals(mPDFName))) {
            // The old document is closed before a fresh Document replaces it.
            if (pdfDocument != null)
                pdfDocument.Close();
            pdfDocument = new Document();

            didSucceedInOpeningPDF = false;
            getPDF();
        }

        return rem;
    }

    /**
     * @return true
     */
    public boolean handlesEvents() {
        return true;
    }

    public void getPDF() {
        if (Utility.isDeviceResource(mPDFName)) {
            String pdfFilePath = mPDFName
                    .substring("device://".length());
            openPDFFromFileName(pdfFilePath);
        } else if (Utility.isDocsResource(mPDFName)
                || Utility.isCacheResource(mPDFName)
                || Utility.isFileResource(mPDFName)) {

            String pdfFilePath;
            if (Utility.isFileResource(mPDFName)) {
                pdfFilePath = mPDFName.substring("file://".length());
            } else {
                pdfFilePath = FileUtility.getFilePath(mPDFName, getActivity())
                        + FileUtility.getFileName(mPDFName);
            }

            try {
                openPDFFromFileName(pdfFilePath);
            } catch (Exception e) {
            }
        } else {
            try {
                InputStream is = openAsset(mPDFName);
                setPDFFromInputStream(is);
            } catch (Exception e) {
            }
        }
    }

    public void openPDFFromFileName(String fileName) {

        // A return of 0 is treated as success.
        int ret = pdfDocument.Open(fileName, null);
        // The page count is read whatever ret is.
        numberOfPages = pdfDocument.GetPageCount();

        if (ret == 0) {
            ((RFPDFView) mView).PDFOpen(pdfDocument, reversePageTurn, this);
            ((RFPDFView) mView).m_goto_pageno = pageNum;
            didSucceedInOpeningPDF = true;

            // success fires only after the view holds the document and the flag is set, so
            // handlers see the loaded state.
            executeMatchingActions("success");
        } else {
            executeMatchingActions("failed");
        }
    }

    public void setPDFFromInputStream(InputStream inputStream) {

        try {
            // The whole stream is loaded into memory because OpenMem takes a byte array.
            byte[] byteArray = getBytesFromInputStream(inputStream);
            int ret = pdfDocument.OpenMem(byteArray, null);
            numberOfPages = pdfDocument.GetPageCount();

            if (ret == 0) {
                ((RFPDFView) mView).PDFOpen(pdfDocument, reversePageTurn, this);
                ((RFPDFView) mView).m_goto_pageno = pageNum;
                didSucceedInOpeningPDF = true;

                executeMatchingActions("success");
            } else {
                executeMatchingActions("failed");
            }
        } catch (IOException e) {
            // A short read from getBytesFromInputStream ends up here and fires failed.
            executeMatchingActions("failed");
        }
    }

    public static byte[] getBytesFromInputStream(InputStream inStream)
            throws IOException {
        // The buffer size comes from available(). For example, 5000 gives a 5000-byte array, and 0
        // returns an empty array without reading.
        long streamLen = inStream.available();
        byte[] bytes = new byte[(int) streamLen];

        int totalBytesRead = 0;
        int bytesRead;

        // read may return fewer bytes than asked, so the loop keeps filling from totalBytesRead
        // until the buffer is full or the stream ends.
        while (totalBytesRead < bytes.length) {
            bytesRead = inStream.read(bytes, totalBytesRead, bytes.length
                    - totalBytesRead);
            if (bytesRead < 0) {
                break;
            }
            totalBytesRead += bytesRead;
        }

        // If the stream ends early, for example after 3000 of 5000 bytes, the exception is thrown
        // here and close below is reached only after a full read.
        if (totalBytesRead < bytes.length) {
            throw new IOException("Could not completely read file ");
        }
        inStream.close();

        return bytes;
    }

    public void release() {
    }

    @Override
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
        // The parent fills its tags first; only the ones it returned are checked here, and those
        // still unfilled are passed back.
        List<TagValue> rem = super.getPropertiesInternal(tagValueList);

        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        for (int iProp = 0; iProp < rem.size(); iProp++) {
            TagValue tagValue = rem.get(iProp);

            if (tagValue.mTag.equals("current-page-index")) {
                tagValue.mValue = Integer.toString(pageNum);
            } else if (tagValue.mTag.equals("number-of-pages")) {
                tagValue.mValue = Integer.toString(numberOfPages);
            } else {
                unprocessedTagValues.add(tagValue);
            }
        }

        return unprocessedTagValues;

    }

    @Override
    public boolean applyFunction(String action, RFPropertiesImpl props)
            throws RFActionException, RFShortcodeException, Exception {
        boolean bChecked = false;

        // The parent gets the first chance at every action.
        if (super.applyFunction(action, props)) {
            bChecked = true;
        } else {
            if (action.equals("go-to-page")) {
                try {
                    // A missing page-index defaults to -1, which skips the jump but still reports
                    // the action as handled; a non-numeric one makes the method return false.
                    int pageGo = Integer.parseInt(props.getStringProperty(
                            "page-index", "-1"));
                    if (pageGo >= 0) {
                        ((RFPDFView) mView).PDFGotoPage(pageGo);
                        // Set after the view moves, so current-page-index and did-turn-page
                        // handlers see the new page.
                        pageNum = pageGo;
                        executeMatchingActions("did-turn-page");
                    }
                } catch (Exception e) {
                    return bChecked;
                }
                bChecked = true;
            }
        }

        return bChecked;
    }

    /**
     * Page, link, media, annotation and selection callbacks; the widget overrides methods with
     * these same signatures below.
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

    @Override
    public void OnPageChanged(int pageno) {
        // Keeps pageNum in step with the reader before did-turn-page fires, so handlers reading
        // current-page-index get the new page.
        pageNum = pageno;
        executeMatchingActions("did-turn-page");
    }

    @Override
    public void OnOpenURI(String uri) {
    }

    @Override
    public void OnOpenSound(int[] paras, String path) {
    }

    @Override
    public void OnOpenMovie(String path) {
    }

    @Override
    public void OnOpenAttachment(String path) {
    }

    @Override
    public void OnOpen3D(String path) {
    }

    @Override
    public void OnAnnotClicked(PDFVPage page, Page.Annotation annot) {
    }

    @Override
    public void OnSelectEnd(String text) {
    }
}
