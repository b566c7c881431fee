package com.bravano.vvportal.exception;

import java.io.IOException;

/**
 * Thrown when external storage, which holds the book files, is not mounted.
 */
public class SdCardNotMountException extends IOException {
    public SdCardNotMountException() {
        super("external storage is not mounted");
    }
}
