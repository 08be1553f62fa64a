// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Position in the list of paid receipts where a purchase updates page starts.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset(0);

    private final int position;

    Offset(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
