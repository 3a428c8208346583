/*
 * Declares a checked exception type with no added fields, constructors or methods.
 */
package com.seldania.sdk.except;

public class RetriesExhaustedException extends Exception {
}
