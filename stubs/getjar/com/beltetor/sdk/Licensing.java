// Stand-in for the rewards SDK's Licensing (com.beltetor.sdk). The SDK is not served by any
// package registry here. It asks no licence server: only products a test marked paid with
// GetJarPage.markPaid come back licensed.
package com.beltetor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltetor.sdk.listener.GetUnmanagedProductLicensesListener;

import java.util.ArrayList;
import java.util.List;

public class Licensing {
    private static final String TAG = "Licensing";

    private final GetJarContext gjContext;

    public Licensing(GetJarContext gjContext) {
        this.gjContext = gjContext;
    }

    /** Later, on the main looper, gives the listener a licence for each paid id among ids. */
    public void getUnmanagedProductLicensesAsync(String[] ids, final GetUnmanagedProductLicensesListener listener) {
        final List<License> licenses = new ArrayList<License>();
        if (ids != null) {
            for (String id : ids) {
                if (GetJarPage.isPaid(id)) {
                    licenses.add(new License(id));
                }
            }
        }
        Log.d(TAG, "licences found: " + licenses);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.getUnmanagedProductLicensesEvent(licenses);
            }
        });
    }
}
