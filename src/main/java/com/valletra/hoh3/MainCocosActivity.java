/*
 * Sets up the game screen. Before the engine's onCreate runs, it loads the config and picks the
 * resource source: an expansion file read through an ExpansionApkManager, or the app's own APK. It
 * then starts the support classes, builds and initialises one purchase manager chosen by the
 * config, and registers itself with PurchasesSupport. Lifecycle calls are passed on to that
 * manager, and purchase and restore results go back to the engine on the GL thread.
 */
package com.valletra.hoh3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bigfishgames.bfglib.bfgManager;
import com.google.android.vending.expansion.downloader.Helpers;
import com.valletra.hge.HgeActivity;
import com.valletra.hge.IAssetsManager;
import com.valletra.hoh3.config.ConfigProvider;
import com.valletra.hoh3.jni.GeneralSupport;
import com.valletra.hoh3.jni.MarketingSupport;
import com.valletra.hoh3.jni.PurchasesSupport;
import com.valletra.hoh3.purchases.AmazonPurchaseManager;
import com.valletra.hoh3.purchases.BfgLibPurchaseManager;
import com.valletra.hoh3.purchases.FortumoPurchaseManager;
import com.valletra.hoh3.purchases.GetJarWrapper;
import com.valletra.hoh3.purchases.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen: the engine's activity joined to the app's config, support classes and the
 * purchase manager that the config picks.
 */
public class MainCocosActivity extends HgeActivity implements PurchasesSupport.Implementation {

  private static final String TAG = "MainCocosActivity";

  /** GetJar price of the full game, in GetJar's currency. */
  private static final int GETJAR_FULL_GAME_COST = 100;

  static {
    // Runs when the class is initialised, before any instance exists.
    System.loadLibrary("game");
  }

  private ConfigProvider config;
  private PurchaseManager purchaseManager;
  /**
   * Holds the expansion file's path when resources are downloadable, otherwise the app's own APK
   * (sourceDir).
   */
  private String resourcesApkPath;
  /**
   * Null unless resources come from the expansion file, and getResourcesBasePath depends on that.
   */
  private IAssetsManager assetsManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    // The config decides the resources, and HgeActivity.onCreate reads them through the getters.
    AppConfig.setContext(this);
    // A config failure is rethrown unchecked, so onCreate fails rather than going on without a
    // config.
    try {
      config = AppConfig.getInstance().getConfigProvider();
    } catch (Exception ex) {
      Log.e(TAG, "Cannot get config: " + ex);
      throw new RuntimeException("Cannot get config", ex);
    }
    if (config.isGameResourcesDownloadable()) {
      // Only the first expansion entry is used. Its main flag and version give the file name, and
      // that name gives the path.
      XAPKFile expApkFile = AppExpansionInfoProvider.getExpansionFilesInfo()[0];
      String fileName = Helpers.getExpansionAPKFileName(this, expApkFile.mIsMain, expApkFile.mFileVersion);
      resourcesApkPath = Helpers.getFileResourcePath(this, fileName);
      try {
        assetsManager = new ExpansionApkManager(resourcesApkPath);
      } catch (Exception ex) {
        Log.e(TAG, "Cannot open expansion file: " + ex);
        throw new RuntimeException("Cannot open expansion file", ex);
      }
    } else {
      resourcesApkPath = getApplicationInfo().sourceDir;
    }
    Log.d(TAG, "Resources apk path: " + resourcesApkPath);

    super.onCreate(savedInstanceState);

    GeneralSupport.setContext(this);
    GeneralSupport.setActivity(this);
    MarketingSupport.setContext(this);
    bfgManager.initialize(this);
    new DialogsManager(this, new Handler(), this);

    // The manager is initialised before this activity is registered with PurchasesSupport, so
    // purchase calls routed here find it ready.
    purchaseManager = createPurchaseManager();
    purchaseManager.init();
    PurchasesSupport.setImplementation(this);

    String diagnosticsApiKey = config.getDiagnosticsApiKey();
    String diagnosticsHostAddr = config.getDiagnosticsHostAddr();
    // The uploader starts only when both the key and the host address are configured.
    if (diagnosticsApiKey != null && diagnosticsHostAddr != null) {
      new DiagnosticsUploader(this, diagnosticsApiKey, diagnosticsHostAddr).start();
    }
  }

  /**
   * Checks run in order. GetJar wins whenever it is allowed, whatever the store. Next come
   * "amazon" and "fortumo", and any other store, null included, gets BfgLib. Example: store
   * "amazon" with GetJar allowed yields a GetJarWrapper.
   */
  private PurchaseManager createPurchaseManager() {
    String[] purchaseIds = config.getPurchaseIds();
    String appLabel = getApplicationInfo().loadLabel(getPackageManager()).toString();
    String store = config.getAndroidStore();
    Log.d(TAG, "Android store: " + store + ", GetJar allowed: " + config.isGetJarAllowed());
    if (config.isGetJarAllowed()) {
      List<GetJarWrapper.ProductInfo> productInfoList = new ArrayList<GetJarWrapper.ProductInfo>();
      for (String purchaseId : purchaseIds) {
        // Creates one product per purchase id, each named with the app label and priced at
        // GETJAR_FULL_GAME_COST.
        productInfoList.add(new GetJarWrapper.ProductInfo(purchaseId, appLabel, appLabel, GETJAR_FULL_GAME_COST, true));
      }
      try {
        return new GetJarWrapper(config.getGetJarAppToken(), config.getGetJarEncryptionKey(), this, new Handler(), productInfoList);
      } catch (InterruptedException ex) {
        throw new RuntimeException("Cannot create GetJar purchase manager", ex);
      }
    } else if ("amazon".equals(store)) {
      return new AmazonPurchaseManager(this);
    } else if ("fortumo".equals(store)) {
      List<FortumoPurchaseManager.ProductInfo> productInfoList = new ArrayList<FortumoPurchaseManager.ProductInfo>();
      // Only the first purchase id is used. With no ids, the product list stays empty.
      if (purchaseIds.length > 0) {
        FortumoPurchaseManager.ProductInfo productInfo = new FortumoPurchaseManager.ProductInfo();
        productInfo.productId = purchaseIds[0];
        productInfo.productName = config.getFortumoProductName();
        productInfo.productTitle = appLabel;
        productInfo.serviceId = config.getFortumoServiceId();
        productInfo.inAppSecret = config.getFortumoInAppSecret();
        productInfoList.add(productInfo);
      }
      return new FortumoPurchaseManager(this, productInfoList);
    } else {
      return new BfgLibPurchaseManager(this);
    }
  }

  @Override
  protected void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    // The manager runs after super on start and resume, but before super on pause and destroy.
    purchaseManager.onStart();
  }

  @Override
  protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    purchaseManager.onResume();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    purchaseManager.onPause();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The purchase manager sees each result first. Only results it does not handle reach the base
    // class.
    if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    purchaseManager.dispose();
    super.onDestroy();
  }

  //region HgeActivity resources

  @Override
  public int getSplashImageResourceId() {
    return R.drawable.splash;
  }

  @Override
  public String getResourcesBasePath() {
    // Read straight from the APK, resources sit under its assets/ folder. The expansion manager
    // gets paths with no prefix.
    return (assetsManager == null) ? "assets/" : "";
  }

  @Override
  public String getResourcesApkPath() {
    return resourcesApkPath;
  }

  @Override
  public IAssetsManager getAssetsManager() {
    return assetsManager;
  }

  //endregion

  //region PurchasesSupport.Implementation

  @Override
  public void purchaseProduct(final int requestTag, String id) throws Exception {
    // The result reaches PurchasesSupport on the GL thread. requestTag is passed back unchanged so
    // the engine can match it to its request.
    purchaseManager.purchaseProduct(id, new PurchaseManager.ProductPurchaseListener() {
      @Override
      public void onPurchaseFinished(final String productId, String priceDescription, final boolean success) {
        Log.d(TAG, String.format("Purchase finished, tag: %d, product id: %s, success: %b", requestTag, productId, success));
        runOnGLThread(new Runnable() {
          @Override
          public void run() {
            PurchasesSupport.onPurchaseFinished(requestTag, productId, success);
          }
        });
      }
    });
  }

  @Override
  public void restorePurchases(final int requestTag) throws Exception {
    purchaseManager.restorePurchases(new PurchaseManager.PurchasesRestoreListener() {
      @Override
      public void onRestoreFinished(final boolean success) {
        Log.d(TAG, String.format("Restore finished, tag: %d, success: %b", requestTag, success));
        runOnGLThread(new Runnable() {
          @Override
          public void run() {
            PurchasesSupport.onRestoreFinished(requestTag, success);
          }
        });
      }
    });
  }

  @Override
  public boolean isProductPurchased(String id) throws Exception {
    return purchaseManager.isProductPurchased(id);
  }

  @Override
  public boolean isFreemiumVersion() {
    // Freemium means at least one purchase id is configured, and an empty list means the full
    // game.
    return config.getPurchaseIds().length > 0;
  }

  @Override
  public boolean isGetJarAllowed() {
    return config.isGetJarAllowed();
  }

  @Override
  public String[] getPurchaseIds() {
    return config.getPurchaseIds();
  }

  //endregion
}
