/*
 * Lists the app's expansion files and checks through the downloader Helpers that each one is
 * present on the device.
 */
package com.valletra.hoh3;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

public class AppExpansionInfoProvider {

	private final static XAPKFile[] xAPKS = { new XAPKFile(true, 23, 0) };

	public static XAPKFile[] getExpansionFilesInfo() {
		return xAPKS;
	}

	/**
	 * Check if all expansion files exist.
	 * 
	 * @return true if existing, false otherwise
	 */
	public static boolean isExpansionFilesDelivered(Context context) {
		// Returns false at the first missing file. It returns true only when every listed file
		// exists, or when the list is empty.
		for (XAPKFile xf : getExpansionFilesInfo()) {
			final String fileName = Helpers.getExpansionAPKFileName(context,
					xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(context, fileName)) {
				return false;
			}
		}
		return true;
	}

}
