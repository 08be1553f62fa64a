package com.valletra.hoh3.purchases;

/**
 * Raised by a purchase manager when a purchase or restore request cannot be started.
 */
public class PurchaseException extends Exception {
    /**
     * Fixed serialization version, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public PurchaseException(String detailMessage) {
        super(detailMessage);
    }
}
