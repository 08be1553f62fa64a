/*
 * Serves assets from an expansion ZIP file: the archive is opened once in the constructor, and
 * each asset path is looked up inside it to get a file descriptor.
 */
package com.valletra.hoh3;

import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.valletra.hge.IAssetsManager;

public class ExpansionApkManager implements IAssetsManager {

  private ZipResourceFile expansionFile;

  public ExpansionApkManager(String expansionFilePath) throws Exception {
    expansionFile = new ZipResourceFile(expansionFilePath);
  }

  @Override
  public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
    return expansionFile.getAssetFileDescriptor(assetPath);
  }

}
