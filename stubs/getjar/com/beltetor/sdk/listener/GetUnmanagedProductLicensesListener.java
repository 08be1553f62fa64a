// Stand-in for the rewards SDK's GetUnmanagedProductLicensesListener (com.beltetor.sdk.listener).
// The SDK is not served by any package registry here.
package com.beltetor.sdk.listener;

import com.beltetor.sdk.License;

import java.util.List;

public interface GetUnmanagedProductLicensesListener extends GetJarListener {
    void getUnmanagedProductLicensesEvent(List<License> licenses);
}
