// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Item data is never requested through this stand-in, so nothing produces this type; it exists
// only as the observer's parameter type.
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
