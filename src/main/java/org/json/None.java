/*
 * Holds the single constant none, -1, implicitly public static final.
 */
package org.json;

public interface None
{
    int none = -1;
}
