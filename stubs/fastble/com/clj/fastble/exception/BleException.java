/*
 * The library's BleException is abstract, holds an error code and doesn't extend Exception; this
 * stub is concrete, has no code and is a checked exception.
 */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
