/*
 * Checked exception; getMessage later returns the message given to the constructor.
 */
package com.seldania.sdk.phonegap.file;

public class NoModificationAllowedException extends Exception {
    public NoModificationAllowedException(String message){
        super(message);    
    }
}
