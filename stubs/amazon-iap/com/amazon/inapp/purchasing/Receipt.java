// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Receipt of one paid SKU; receipts are equal when their SKUs are equal.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;

    Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Receipt)) {
            return false;
        }
        String otherSku = ((Receipt) other).sku;
        return (sku == null) ? otherSku == null : sku.equals(otherSku);
    }

    @Override
    public int hashCode() {
        return (sku == null) ? 0 : sku.hashCode();
    }

    @Override
    public String toString() {
        return "Receipt(" + sku + ")";
    }
}
