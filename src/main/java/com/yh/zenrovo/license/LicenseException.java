/*
 * Checked exception for license failures; its message is passed to the superclass and also kept in
 * a private field.
 */
package com.yh.zenrovo.license;

public class LicenseException extends Exception {
    private String message;

    public LicenseException(String message) {
        super(message);
        this.message = message;
    }
}
