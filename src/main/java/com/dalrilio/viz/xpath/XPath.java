/*
 * Exposes native query functions as static methods that pass opaque long handles. A handle from
 * parseDocument feeds the document-level queries, which return strings, element handles or
 * element-vector handles; vectors are walked with getElementCount and getElement, and each handle
 * type has its own dispose method.
 */
package com.dalrilio.viz.xpath;

public class XPath {
  static {
    // Both libraries load once, in this order, when the class initializes; a failed load throws
    // before any native method can run.
    System.loadLibrary("rdpdf");
    System.loadLibrary("viznative");
  }

  public static native long parseDocument(String filename) throws IllegalArgumentException;

  public static native long disposeDocument(long document);

  public static native String xpathScalar(long document, String s);
  
  public static native long xpathScalarElement(long document, String s);
  
  public static native long xpathVectorElement(long document, String s);
  
  public static native Object[] xpathVector(long parent, String s);
  
  public static native String xpathElement(long parent, String s, int index, String attribute);
  
  public static native int xpathCount(long parent, String s);
  
  public static native long disposeElement(long element);
  
  public static native long disposeElementVector(long elementVector);
  
  public static native String getName(long element);
  
  public static native String getText(long element);
  
  public static native String xpathStraightElement(long parent, String s, int index);

  public static native int getElementCount(long elementVector);

  public static native long getElement(long elementVector, long index);
  
  public static native String getAttribute(long element, String attribute);

  public static native void forceCrash();
}
