/*
 * Stand-in for the vendor's Quantis Java library (com.idquantique.quantis.QuantisException), the
 * checked exception its device calls throw. Part of a stand-in that reports no device.
 */
package com.idquantique.quantis;

/**
 * Failure of a Quantis device operation.
 */
public class QuantisException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuantisException(String message) {
        super(message);
    }
}
