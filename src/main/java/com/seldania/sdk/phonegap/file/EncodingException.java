/*
 * Checked exception that carries only a caller-supplied message, with no cause.
 */
package com.seldania.sdk.phonegap.file;

/**
 * Encoding exception
 */
public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
