/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.seldania.sdk.phonegap.file;

public class FileExistsException extends Exception {
    public FileExistsException(String msg) {
        super(msg);
    }
}
