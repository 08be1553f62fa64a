// Stand-in for the rewards SDK's EnsureUserAuthListener (com.beltetor.sdk.listener). The SDK is
// not served by any package registry here.
package com.beltetor.sdk.listener;

import com.beltetor.sdk.User;

public interface EnsureUserAuthListener extends GetJarListener {
    void userAuthCompleted(User user);
}
