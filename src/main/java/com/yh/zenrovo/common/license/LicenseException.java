/*
 * Checked exception; LicenseVerifier sets its message to the machine fingerprint.
 */
package com.yh.zenrovo.common.license;

public class LicenseException extends Exception {
    private String message;

    public LicenseException(String message) {
        super(message);
        this.message = message;
    }
}
