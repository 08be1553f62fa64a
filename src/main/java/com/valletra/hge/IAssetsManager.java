/*
 * Supplies an asset file descriptor for a given file name.
 */
package com.valletra.hge;

import android.content.res.AssetFileDescriptor;

public interface IAssetsManager {

	AssetFileDescriptor getAssetFileDescriptor(String fileName) ;
	
}
