/*
 * Sells and restores products through the Fortumo SDK, where each product id maps to a Fortumo
 * service id and secret. purchaseProduct records one pending request per product and starts
 * FortumoPaymentActivity with that product's payment data. Status broadcasts arrive under
 * PURCHASE_UPDATED_INTENT at handlePurchaseUpdate, which maps the service id back to a product id,
 * drops the request on any non-pending status, closes the payment screen and tells the listener.
 * restorePurchases asks for each product's non-consumable status on a new thread and swaps in the
 * purchased set that isProductPurchased reads under the same lock. Status updates reach this
 * object only after init registers the receiver, and dispose undoes that registration.
 */
package com.valletra.hoh3.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.fortumo.android.Fortumo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FortumoPurchaseManager extends BasePurchaseManager
{
	/**
	 * Action shared with FortumoPaymentStatusReceiver, which rebroadcasts Fortumo status extras
	 * under it.
	 */
	public final static String PURCHASE_UPDATED_INTENT = "com.alawar.hoh3.intents.PURCHASE_UPDATED_INTENT";
	/**
	 * Used both as the SDK broadcast permission and as the sender permission on the receiver
	 * registration, so both sides must use the same string.
	 */
	public final static String PAYMENT_INFO_BROADCAST_PERMISSION = "com.alawar.hoh3free.PAYMENT_INFO_BROADCAST_PERMISSION";
	
	private static final String TAG = "FortumoPurchaseManager";
	
	/**
	 * Used for SDK calls, receiver registration, starting the payment activity and broadcasts,
	 * including from the restore thread.
	 */
	private Context context;
	/**
	 * Filled once in the constructor and only read afterwards; getProductId scans its values to
	 * turn a service id back into a product id.
	 */
	private Map<String, ProductInfo> productInfoMap = new HashMap<String, ProductInfo>();
	/**
	 * Holds at most one pending request per product id: purchaseProduct adds the entry, a
	 * non-pending status removes it, and dispose clears them all.
	 */
	private Map<String, PurchaseRequestData> purchaseRequestMap = new HashMap<String, PurchaseRequestData>();
	/**
	 * Non-null while a restore is running, which blocks a second restore; the worker thread clears
	 * it when it finishes.
	 */
	private RestoreRequestData restoreRequestData;
	/**
	 * Written by the restore thread and read from callers, so every access locks on this map
	 * itself.
	 */
	private Map<String, ProductInfo> purchasedProductsMap = new HashMap<String, ProductInfo>();
	
	/**
	 * Registered in init; its onReceive hands every matching broadcast to handlePurchaseUpdate.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "BroadcastReceiver::onReceive, intent: " + PURCHASE_UPDATED_INTENT);
			handlePurchaseUpdate(context, intent);
		}
	};
	
	public static class ProductInfo
	{
		public String productId;
		public String productName;
		public String productTitle;
		public String serviceId;
		public String inAppSecret;
	}
	
	/**
	 * If two entries share a productId, the later one replaces the earlier in the map.
	 */
	public FortumoPurchaseManager(Context context, List<ProductInfo> productInfoList)
	{
		this.context = context;
		
		productInfoMap.clear();
		
		for (ProductInfo productInfo : productInfoList)
			productInfoMap.put(productInfo.productId, productInfo);		
	}
	
	@Override
	public void init()
	{
		Fortumo.setLoggingEnabled(true);
		// Asks the SDK to broadcast payment status under the shared permission.
		Fortumo.enablePaymentBroadcast(context, PAYMENT_INFO_BROADCAST_PERMISSION);
		
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(PURCHASE_UPDATED_INTENT);
		// Only senders holding the permission can reach updateReceiver, and the null scheduler
		// means onReceive runs on the main thread.
		context.registerReceiver(updateReceiver, filter, PAYMENT_INFO_BROADCAST_PERMISSION, null);
		
		// The start-up restore has no listener, and any PurchaseException it raises is logged so
		// that init still completes.
		try
		{
			restorePurchases(null);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Initial purchases restore failed: " + ex);
		}
	}

	@Override
	public void dispose()
	{
		// Pending listeners are dropped without a callback; a restore thread still running finds
		// restoreRequestData null and stores its result without notifying anyone.
		purchaseRequestMap.clear();
		restoreRequestData = null;

		// Android throws if the receiver was never registered, so dispose expects init to have run
		// first.
		context.unregisterReceiver(updateReceiver);

		Fortumo.disablePaymentBroadcast(context);
		Fortumo.setLoggingEnabled(false);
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
	public void purchaseProduct(String productId, PurchaseManager.ProductPurchaseListener purchaseListener) throws PurchaseException
	{
		Log.d(TAG, "User requested purchase, productId: " + productId);
		
		// A second purchase of the same product is rejected until a non-pending status for it
		// arrives.
		if (purchaseRequestMap.containsKey(productId))
		{
			Log.e(TAG, String.format("Already purchasing product with id %s ", productId));
			throw new PurchaseException(String.format("Already purchasing product with id %s ", productId));
		}
		
		PurchaseRequestData requestData = new PurchaseRequestData();
		requestData.listener = purchaseListener;
		
		purchaseRequestMap.put(productId, requestData);
		
		/// Lookup product info by product id
        ProductInfo productInfo = productInfoMap.get(productId);
        // An id that was not in the constructor's list ends in a PurchaseException.
        if (productInfo == null)
        {
        	Log.e(TAG, String.format("Not found product info for productId %s ", productId));
			throw new PurchaseException(String.format("Not found product info for productId %s ", productId));
        }
        
        Log.d(TAG, "showing FortumoPaymentActivity");
        
        // These extras carry the product's Fortumo service id, secret, name and title plus a
        // paymentRequested flag to FortumoPaymentActivity.
        Bundle paymentInfoMap = new Bundle();
        paymentInfoMap.putBoolean("paymentRequested", true);
        paymentInfoMap.putString("service_id", productInfo.serviceId);
        paymentInfoMap.putString("inapp_secret", productInfo.inAppSecret);
        paymentInfoMap.putString("product_name", productInfo.productName);
        paymentInfoMap.putString("product_title", productInfo.productTitle);
        
        Intent intent = new Intent(context, FortumoPaymentActivity.class);
        intent.putExtras(paymentInfoMap);
		
        // Returns right away; the outcome comes later through handlePurchaseUpdate.
        context.startActivity(intent);
	}
	
	@Override
	public void restorePurchases(PurchaseManager.PurchasesRestoreListener restoreListener) throws PurchaseException
	{
		Log.d(TAG, "Products restore requested");
		
		// Only one restore can run at a time, and the restore started by init counts, so an early
		// call here can throw.
		if (restoreRequestData != null)
		{
			Log.e(TAG, "Already processing purchases restore");
			throw new PurchaseException("Already processing purchases restore");
		}
		
		RestoreRequestData requestData = new RestoreRequestData();
		requestData.listener = restoreListener;
		
		restoreRequestData = requestData;
		
		// The per-product status queries run on this new thread, so the method returns before
		// results exist and the listener is called from that thread.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				handlePurchasesRestore();
			}
		};
		thread.start();
		
		Log.d(TAG, "Purchases restore thread started");
	}
	
	private void handlePurchaseUpdate(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Bundle.getInt yields 0 when the key is missing, and 0 is treated as NOT_SENT, which
		// counts as a failure.
		int billingStatus = extras.getInt("billing_status");
		String serviceId = extras.getString("service_id");
		
		Log.d(TAG, String.format("::handlePurchaseUpdate New status: %s, serviceId: %s", getStatusDescription(billingStatus), serviceId));
		
		// A service id that matches no product is only logged, and any pending request for that
		// product stays in place.
		String productId = getProductId(serviceId);
		if (productId == null)
		{
			Log.e(TAG, "::handlePurchaseUpdate cannot detemine corresponding product id");
		}
		else
		{
			Log.d(TAG, "::handlePurchaseUpdate ProductId: " + productId);
			
			/// 1 = pending, 2 = billed, 3 = failed, 0 = not sent, 4 = use alternative method
			if (billingStatus != 1)
			{
				// Status 1 (pending) keeps the request. Any other status removes it, including
				// values outside 0–4, which then match neither branch below.
				PurchaseRequestData requestData = purchaseRequestMap.remove(productId);
				if (requestData == null)
				{
					Log.e(TAG, "::handlePurchaseUpdate Cannot find request data for the given product id: " + productId);
				}
				else
				{
					if (billingStatus == 2)
					{
						Log.d(TAG, "::handlePurchaseUpdate Purchase succeeded, product id: " + productId);
						
						// The payment screen is closed before the listener runs, on success and
						// failure alike.
						closeFortumoActivity();
						
						// The listener may be null, and no price text is passed.
						if (requestData.listener != null)
							requestData.listener.onPurchaseFinished(productId, null, true);
					}
					else if (billingStatus == 3 || billingStatus == 0 || billingStatus == 4)
					{
						// Statuses 3, 0 and 4 are all reported to the listener as a failed
						// purchase.
						Log.d(TAG, "::handlePurchaseUpdate Purchase failed, product id: " + productId);
						
						closeFortumoActivity();
						
						if (requestData.listener != null)
							requestData.listener.onPurchaseFinished(productId, null, false);
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the restore thread. The list is built without the lock, and the map is then replaced
	 * under it, so readers see either the old set or the complete new one.
	 */
	private void handlePurchasesRestore()
	{
		Log.d(TAG, "::handlePurchasesRestore begin");
		
		List<ProductInfo> restoredProducts = new ArrayList<ProductInfo>();
		
		for (ProductInfo productInfo : productInfoMap.values())
		{
		    Log.d(TAG, "::handlePurchasesRestore Restoring product with id: " + productInfo.productId);
		    
		    /// 2 = billed
		    if (Fortumo.getNonConsumablePaymentStatus(context, productInfo.serviceId, productInfo.inAppSecret, productInfo.productName) == 2)
		    {
		    	// Only status 2 counts as purchased, so a product restored earlier drops out if a
		    	// query now returns anything else.
		    	Log.d(TAG, String.format("::handlePurchasesRestore Product restored (productId: %s)", productInfo.productId));
		    	
		    	restoredProducts.add(productInfo);
		    }
		}
		
		synchronized(purchasedProductsMap)
		{
			purchasedProductsMap.clear();
			for (ProductInfo productInfo : restoredProducts)
				purchasedProductsMap.put(productInfo.productId, productInfo);		
		}
		
		Log.d(TAG, "::handlePurchasesRestore Products restore completed");
		
		// This is null when dispose ran during the restore; the new set is still kept.
		if (restoreRequestData == null)
		{
			Log.e(TAG, "::handlePurchasesRestore restoreRequestData is null");
		}
		else
		{
    		/// Temporarily keep restore data on stack, to make sure that it won't become null inside listener while being used here
    		RestoreRequestData tempRequestData = restoreRequestData;
    		// The field is cleared before the listener runs so the listener can start another
    		// restore without a PurchaseException.
    		restoreRequestData = null;
    		
    		// Success is the only result this path reports.
    		if (tempRequestData.listener != null)
    			tempRequestData.listener.onRestoreFinished(true);
		}
	}
	
	/**
	 * Returns the first product whose serviceId equals the given one, or null; a null argument
	 * matches nothing.
	 */
	private String getProductId(String serviceId)
	{
		for (ProductInfo productInfo : productInfoMap.values())
		{
			if (productInfo.serviceId.equals(serviceId))
				return productInfo.productId;
		}
		
		return null;
	}
	
	/**
	 * Sends a fixed action with no extras and no permission.
	 */
	private void closeFortumoActivity()
	{
		Intent intent = new Intent("com.alawar.hoh3.intents.FORTUMO_ACTIVITY_FINISH_INTENT");
    	context.sendBroadcast(intent);
	}
	
	/**
	 * Used only for log text: for example 4 gives USE_ALTERNATIVE_METHOD and 7 gives UNKNOWN.
	 */
	private String getStatusDescription(int statusId)
	{
		String desc = "UNKNOWN";
		switch (statusId)
		{
		case 1:
			desc = "PENDING";
			break;
		case 2:
			desc = "BILLED";
			break;
		case 3:
			desc = "FAILED";
			break;
		case 0:
			desc = "NOT_SENT";
			break;
		case 4:
			desc = "USE_ALTERNATIVE_METHOD";
			break;
		}
		return desc;
	}
	
	/**
	 * The pending purchase's listener, kept per product id in purchaseRequestMap.
	 */
	private static class PurchaseRequestData
	{
		public PurchaseManager.ProductPurchaseListener listener;
	}
	
	/**
	 * The running restore's listener; the object's presence marks a restore in progress.
	 */
	private static class RestoreRequestData
	{
		public PurchaseManager.PurchasesRestoreListener listener;
	}
}
