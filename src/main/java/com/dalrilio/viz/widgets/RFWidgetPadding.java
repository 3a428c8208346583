/*
 * Plain holder of four per-side float padding values, each zero until a caller assigns it.
 */
package com.dalrilio.viz.widgets;

public class RFWidgetPadding {
    public float left;
    public float top;
    public float bottom;
    public float right;
}
