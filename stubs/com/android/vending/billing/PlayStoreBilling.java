// Stand-in for the Play Store's in-app billing service, version 3. It serves the products of
// stubs/play-console.properties, as the Play Games stand-in loaded it, and answers unpaid: the
// player cancels every buy screen, so nothing is ever bought or owned. sign() is the payment, and
// it never pays here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.GamesResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Purchases are kept only in this object's map, so they are lost with it, and getBuyIntent records
 * one only when sign() gives a signature, which this class never does.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub
{
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Properties mCatalogue = GamesResult.CATALOGUE;
	/** Owned purchases by token: purchase data and signature. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();

	public PlayStoreBilling(Context context)
	{
		mContext = context;
	}

	/** The player's payment for a purchase: its signature, or null when the player does not pay. */
	protected String sign(String purchaseData)
	{
		return null;
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			String price = mCatalogue.getProperty("product." + sku);
			if (price != null)
			{
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":" + JSONObject.quote(price) + "}");
			}
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mCatalogue.containsKey("product." + sku))
		{
			return response(ITEM_UNAVAILABLE);
		}
		String token = UUID.randomUUID().toString();
		String data;
		try
		{
			data = new JSONObject().put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		String signature = sign(data);
		if (signature == null)
		{
			// The real service returns OK with a buy screen and reports a cancel later in the
			// activity result, but this stub answers the cancel at once and shows no screen.
			return response(USER_CANCELED);
		}
		mOwned.put(token, new String[] { data, signature });
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : mOwned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
