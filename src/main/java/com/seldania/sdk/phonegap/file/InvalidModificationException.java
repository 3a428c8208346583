/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.seldania.sdk.phonegap.file;

public class InvalidModificationException extends Exception {
    public InvalidModificationException(String message){
        super(message);
    }
}
