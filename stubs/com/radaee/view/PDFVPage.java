// Stand-in for Radaee PDF's PDFVPage (a page as laid out by Radaee's viewer); no page is ever laid out.
package com.radaee.view;

public class PDFVPage {
}
