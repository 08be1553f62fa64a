/*
 * Sells products through an SDK reward page and tracks licensed ones. The constructor creates the
 * SDK context with a RewardsReceiver, so purchase results come back on the given handler.
 * purchaseProduct stores a single active request and posts the page setup to that handler.
 * RewardsReceiver completes the request when a success response names the same product, and fails
 * it on any other response. init authenticates the user, and once that completes restorePurchases
 * fetches licenses for licensable products and replaces the map that isProductPurchased reads
 * under its lock.
 */
package com.valletra.hoh3.purchases;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.License;
import com.beltetor.sdk.Licensing;
import com.beltetor.sdk.User;
import com.beltetor.sdk.UserAuth;
import com.beltetor.sdk.listener.EnsureUserAuthListener;
import com.beltetor.sdk.listener.GetUnmanagedProductLicensesListener;
import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.response.Response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetJarWrapper extends BasePurchaseManager
{
	/**
	 * isLicensable decides both the page type used in purchaseProduct and whether restorePurchases
	 * asks for the product's license; the int cost is widened to long.
	 */
	public static class ProductInfo
	{
		private String id;
		private String name;
		private String description;
		private long cost;
		private boolean isLicensable;
		
		public ProductInfo(String id, String name, String description, int cost, boolean isLicensable)
		{
			this.id = id;
			this.name = name;
			this.description = description;
			this.cost = cost;
			this.isLicensable = isLicensable;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}

		public long getCost()
		{
			return cost;
		}

		public boolean isLicensable()
		{
			return isLicensable;
		}
	}
	
	private static final String TAG = "GetJarWrapper";
	
	/**
	 * Created once in the constructor and shared by every page, licensing request and auth
	 * request.
	 */
	private GetJarContext mGjContext;
	/**
	 * Replaced by a new page on each purchase.
	 */
	private GetJarPage mRewardPage;
	
	/**
	 * Page setup and purchase results both run on this handler.
	 */
	private Handler handler;
	private Map<String, ProductInfo> productInfoMap = new HashMap<String, ProductInfo>();
	
	/**
	 * This field and currentPurchaseListener are set together in purchaseProduct and cleared
	 * together before the listener is called; non-null means a purchase is active.
	 */
	private String currentPurchaseProductId;
	private PurchaseManager.ProductPurchaseListener currentPurchaseListener;
	
	/**
	 * Maps product id to License and is replaced wholesale by each restore response.
	 */
	private Map<String, License> purchasedProductsMap = new HashMap<String, License>();

	/**
	 * Duplicate product ids keep the last entry.
	 */
	public GetJarWrapper(String appToken, String encryptionKey, Context context, Handler handler, List<ProductInfo> productInfoList) throws InterruptedException
	{
		this.handler = handler;
		
		this.mGjContext = GetJarManager.createContext(appToken, encryptionKey, context, new RewardsReceiver(handler));
		
		productInfoMap.clear();
		for (ProductInfo productInfo : productInfoList)
			productInfoMap.put(productInfo.getId(), productInfo);
	}
	
	@Override
	public void init()
	{
		// Restore runs only after authentication completes, not directly here.
		authenticate();
	}
	
	/**
	 * Releases nothing, and an active purchase stays active.
	 */
	@Override
	public void dispose()
	{
	}

	@Override
	public boolean isProductPurchased(String productId)
	{
		synchronized(purchasedProductsMap)
		{
			return purchasedProductsMap.containsKey(productId);
		}
	}

	@Override
	public void purchaseProduct(final String productId, PurchaseManager.ProductPurchaseListener purchaseListener) throws PurchaseException
	{
		Log.d(TAG, "Product purchase requested, productId: " + productId);
		
		// The lookup comes before the busy check, so an unknown id throws even while another
		// purchase is active.
		final ProductInfo productInfo = productInfoMap.get(productId);
		
		if (productInfo == null)
		{
			Log.d(TAG, "Out of product info for product id: " + productId);
			throw new PurchaseException("Out of product info for product id: " + productId);
		}
		
		// Only one purchase can be active across all products.
		if (currentPurchaseProductId != null)
		{
			Log.d(TAG, "Already processing purchase product request with product id: " + currentPurchaseProductId);
			throw new PurchaseException("Already processing purchase product request with product id: " + currentPurchaseProductId);
		}
		
		// The state is set before posting, so a second call made before the page opens is already
		// rejected.
		currentPurchaseProductId = productId;
		currentPurchaseListener = purchaseListener;
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "Product purchase. Opening GetJarPage");

				mRewardPage = new GetJarPage(mGjContext);

				// Licensable products get a user-scoped license page; the rest are sold as
				// consumables.
				if (productInfo.isLicensable())
					mRewardPage.setLicensableProduct(productId, productInfo.getName(), productInfo.getDescription(), productInfo.getCost(), License.LicenseScope.USER);
				else
					mRewardPage.setConsumableProduct(productId, productInfo.getName(), productInfo.getDescription(), productInfo.getCost());
				
				mRewardPage.showPage();
			}
		});
	}

	@Override
	public void restorePurchases(final PurchaseManager.PurchasesRestoreListener restoreListener) throws PurchaseException
	{
		Log.d(TAG, "Purchases restore requested");
		
		// Only licensable products are queried, and the set removes duplicate ids.
		Set<String> itemIdsSet = new HashSet<String>();
		for (ProductInfo productInfo : productInfoMap.values())
		{
			if (productInfo.isLicensable())
				itemIdsSet.add(productInfo.getId());
		}
		
		// With nothing to query, the listener is called at once with true and the purchased map is
		// left as it was.
		if (itemIdsSet.isEmpty())
		{
			Log.d(TAG, "No licensable products to restore");

			if (restoreListener != null)
				restoreListener.onRestoreFinished(true);
		}
		else
		{			
			GetUnmanagedProductLicensesListener licensingListener = new GetUnmanagedProductLicensesListener()
			{
				@Override
				public void getUnmanagedProductLicensesEvent(List<License> resultList)
				{
					Log.d(TAG, "Received purchases restore response");
					
					synchronized(purchasedProductsMap)
					{
						// Products missing from the response drop out. For example, querying {a,
						// b} and getting only a's license leaves just a.
						purchasedProductsMap.clear();
						for (License license : resultList)
						{
							Log.d(TAG, "Restored purchased product: "+ license.getItemId());
							purchasedProductsMap.put(license.getItemId(), license);
						}
					}
					
					Log.d(TAG, "Purchases restore completed");
					// The response is always reported as success.
					if (restoreListener != null)
						restoreListener.onRestoreFinished(true);
				}
			};
			
			String[] itemIdsArray = itemIdsSet.toArray(new String[] {});
			
			Licensing licensingHandler = new Licensing(mGjContext);
			licensingHandler.getUnmanagedProductLicensesAsync(itemIdsArray, licensingListener);
			
			Log.d(TAG, "Purchases restore request sent");
		}
	}
	
	private void authenticate()
	{
		EnsureUserAuthListener listener = new EnsureUserAuthListener()
		{
			@Override
			public void userAuthCompleted(User user)
			{	
				Log.d(TAG, "User auth completed, user: " + user);

				try
				{
					// Restore starts with no listener once auth completes; a failure only goes to
					// the log.
					restorePurchases(null);
				}
				catch (Exception ex)
				{
					Log.d(TAG, "Failed to request purchases restore at startup: " +ex);
				}
			}
		};

		UserAuth userAuth = new UserAuth(mGjContext);
		userAuth.ensureUserAsync("Choose", listener);
	}
	
	/**
	 * Because it is built with the handler, onReceiveResult runs on that handler's thread.
	 */
	private class RewardsReceiver extends ResultReceiver
	{
		public RewardsReceiver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			// Every value in the bundle is examined in turn, and resultCode is not used.
			for (String key : resultData.keySet())
			{
				Object obj = resultData.get(key);

				if (obj instanceof PurchaseSucceededResponse)
				{
					PurchaseSucceededResponse purchaseSucceeded = (PurchaseSucceededResponse)obj;
					String productId = purchaseSucceeded.getProductId();
					long amount = purchaseSucceeded.getAmount();
					
					Log.d(TAG, "Received product purchase response, productId: " + productId);
					if (currentPurchaseProductId == null || currentPurchaseListener == null)
					{
						Log.e(TAG, "Purchase succeeded, but there is no active purchase request");
						// The break stops at the first mismatch, leaving any active request
						// untouched and later values unread.
						break;
					}
					else if (!productId.equals(currentPurchaseProductId))
					{
						Log.e(TAG, "Purchase succeeded with error, product id: " + productId + ", expected: " + currentPurchaseProductId);
						break;
					}
					else
					{
						Log.d(TAG, "Purchase succeeded, product id: " + productId);
						// The state is cleared before calling so the listener can start a new
						// purchase.
						PurchaseManager.ProductPurchaseListener tempListener = currentPurchaseListener;
						
						currentPurchaseProductId = null;
						currentPurchaseListener = null;
						
						tempListener.onPurchaseFinished(productId, getPriceDescription(amount), true);
					}
				}
				else if (obj instanceof Response)
				{
					// Any other Response counts as the page closing without a purchase. If a
					// success already cleared the state earlier in this bundle, this only logs a
					// warning.
					if (currentPurchaseProductId != null && currentPurchaseListener != null)
					{
						Log.d(TAG, "GetJarPage closed, active purchase product id: " + currentPurchaseProductId);
						PurchaseManager.ProductPurchaseListener tempListener = currentPurchaseListener;
						
						String productId = currentPurchaseProductId;
						
						currentPurchaseProductId = null;
						currentPurchaseListener = null;
						
						tempListener.onPurchaseFinished(productId, null, false);
					}
					else
					{
						Log.w(TAG, "GetJarPage closed, but there is no active purchase request");
					}
				}
			}
		}
	}
	
	/**
	 * For example, an amount of 50 gives "50 GOLD".
	 */
	private String getPriceDescription(long amount)
	{	
		return amount + " GOLD";
	}
}
