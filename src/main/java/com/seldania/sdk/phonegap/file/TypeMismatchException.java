/*
 * Checked exception holding just a message, with no cause or extra fields.
 */
package com.seldania.sdk.phonegap.file;

public class TypeMismatchException extends Exception {
    public TypeMismatchException(String message){
        super(message);
    }
}
