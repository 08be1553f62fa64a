/*
 * Relays each payment status broadcast it receives by copying the incoming extras onto a new
 * PURCHASE_UPDATED_INTENT broadcast. Only receivers holding PAYMENT_INFO_BROADCAST_PERMISSION get
 * that broadcast, which is the permission FortumoPurchaseManager registers its update receiver
 * with.
 */
package com.valletra.hoh3.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FortumoPaymentStatusReceiver extends BroadcastReceiver
{
	private static final String TAG = "FortumoPaymentStatusReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		Log.d(TAG, "onReceive, extras: " + extras);
		
		Intent newIntent = new Intent(FortumoPurchaseManager.PURCHASE_UPDATED_INTENT);
		newIntent.putExtras(extras);
		context.sendBroadcast(newIntent, FortumoPurchaseManager.PAYMENT_INFO_BROADCAST_PERMISSION);
	}
}
