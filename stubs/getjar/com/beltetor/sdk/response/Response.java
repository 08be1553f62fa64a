// Stand-in for the rewards SDK's Response (com.beltetor.sdk.response). The SDK is not served by
// any package registry here. A plain Response means the reward page closed without a purchase.
package com.beltetor.sdk.response;

import java.io.Serializable;

public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "Response{closed}";
    }
}
