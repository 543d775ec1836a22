/*
 * Binds the Play Store billing service, checks that it supports in-app items at API version 3, and
 * then runs inventory queries, purchases and consumes against that service. Call startSetup first
 * and wait for a successful result. Until then, getService throws, because mService is set only
 * when isBillingSupported answers 0. It is cleared again on a disconnect or on dispose. A purchase
 * takes two steps: launchPurchaseFlow saves the request code and listener and starts the buy
 * screen, and the activity must forward its result to handleActivityResult for the listener to
 * hear. Signed purchase data passes through verify before a Purchase is built.
 */
package pl.obberel.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3. Each listener is called later on the
 * main looper, never from inside the call that was given it. A purchase counts only when its
 * signature verifies with the game's public key.
 */
public class IabHelper
{
	/** The service's success response. IabHelper's own responses are negative. */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Codes IabHelper gives itself for failures the service never reported: a binder error, an
	 * unreadable or missing reply, a failed signature, a buy screen that could not start, a
	 * cancel, or a setup that could not bind or got no interface.
	 */
	public static final int ERROR_REMOTE = -1001;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_VERIFICATION_FAILED = -1003;
	public static final int ERROR_SEND_INTENT_FAILED = -1004;
	public static final int ERROR_USER_CANCELLED = -1005;
	public static final int ERROR_SETUP_FAILED = -1006;

	/**
	 * Passed as apiVersion on every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase info, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper whatever thread builds the helper, so posted queries, consumes and
	 * listener calls run there in the order they were posted.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Also marks the current setup. dispose and a failed bind set it to null, and a connection
	 * callback that no longer matches it returns early.
	 */
	private ServiceConnection mConnection = null;
	private IInAppBillingService mService = null;

	/** The purchase flow in progress, which handleActivityResult ends. */
	private int mPurchaseRequestCode = 0;
	/**
	 * Set from the start of the buy screen until handleActivityResult takes it, so one result ends
	 * one flow. A second launch replaces the first one's listener and code.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		// The application context lets the helper outlive the activity that created it.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
		{
			Log.d(TAG, message);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Binding the billing service");
		// Each startSetup makes a new connection and replaces mConnection, so callbacks from an
		// earlier connection are ignored.
		mConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// A disposed helper reports nothing.
				if (mConnection != this)
				{
					return;
				}

				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// A null interface counts as a setup failure without calling the service.
					// Otherwise the service's answer is the result code as it stands.
					int response = service == null ? ERROR_SETUP_FAILED : service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Only a service that answered 0 is kept, so every operation after a failed
					// setup throws in getService.
					mService = response == BILLING_RESPONSE_RESULT_OK ? service : null;
					result = new IabResult(response, "Billing v3 setup");
				}
				catch (RemoteException e)
				{
					result = new IabResult(ERROR_REMOTE, "Billing v3 setup: " + e);
				}
				logDebug(result.toString());
				// Called directly inside the connection callback rather than posted.
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Operations throw until the service connects again. mConnection still matches, so
				// a later onServiceConnected on this connection reports to the setup listener
				// again.
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false nothing will connect. The failure is posted here, and the
		// connection is dropped so that dispose does not unbind it.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
		{
			mConnection = null;
			final IabResult result = new IabResult(ERROR_SETUP_FAILED, "Billing service not bound");
			logDebug(result.toString());
			mHandler.post(() -> listener.onIabSetupFinished(result));
		}
	}

	public void dispose()
	{
		logDebug("Disposing");
		// May be called more than once or before setup; only a connection that is still held is
		// unbound. Clearing the listener makes a later handleActivityResult return without calling
		// anyone.
		if (mConnection != null)
		{
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService getService(String operation)
	{
		// Throws in the caller before anything is posted, so callers of the async operations get
		// an exception, not a listener result.
		if (mService == null)
		{
			throw new IllegalStateException("Billing is not set up: " + operation);
		}
		logDebug(operation);
		return mService;
	}

	private static int getResponse(Bundle bundle)
	{
		// The service leaves the code out on success, and may give it as a long.
		Object response = bundle == null ? ERROR_BAD_RESPONSE : bundle.get("RESPONSE_CODE");
		// Example: a missing key gives 0, a Long 1 gives 1, and a null bundle gives
		// ERROR_BAD_RESPONSE. A value of any other type throws ClassCastException.
		return response == null ? BILLING_RESPONSE_RESULT_OK : ((Number) response).intValue();
	}

	/** SHA1withRSA over the purchase data, with the game's base64 X.509 public key. */
	private boolean verify(String purchaseData, String signature)
	{
		try
		{
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on every check. A bad key, a bad base64 signature or
			// null data or signature throws inside the try, and that counts as not verified, like
			// a mismatch.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			logDebug("Signature check: " + e);
		}
		Log.w(TAG, "Purchase signature not verified: " + purchaseData);
		return false;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener)
	{
		final IInAppBillingService service = getService("Querying the inventory");
		mHandler.post(() -> {
			// The inventory goes to the listener even on failure, holding whatever was read before
			// the error.
			Inventory inv = new Inventory();
			IabResult result;
			try
			{
				int response = queryPurchases(service, inv);
				// Details are fetched only after the purchases succeed, and their response then
				// replaces the purchases' response.
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
				{
					response = querySkuDetails(service, inv, skus);
				}
				result = new IabResult(response, "Inventory query");
			}
			catch (RemoteException e)
			{
				result = new IabResult(ERROR_REMOTE, "Inventory query: " + e);
			}
			catch (JSONException e)
			{
				result = new IabResult(ERROR_BAD_RESPONSE, "Inventory query: " + e);
			}
			logDebug(result.toString());
			listener.onQueryInventoryFinished(result, inv);
		});
	}

	private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException
	{
		String continuationToken = null;
		do
		{
			// Pages through the owned items, passing each reply's continuation token to the next
			// call until a reply has none. A non-zero page stops at once and keeps the purchases
			// already added.
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponse(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return response;
			}

			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++)
			{
				// The data and signature lists are paired by index. Unverified entries are dropped
				// without changing the response.
				if (verify(data.get(i), signatures.get(i)))
				{
					Purchase purchase = new Purchase(data.get(i));
					// Keyed by product id, so a later entry for the same id replaces an earlier
					// one.
					inv.mPurchases.put(purchase.getSku(), purchase);
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null);

		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		Bundle query = new Bundle();
		// The Bundle takes an ArrayList, hence the copy. A null skus throws NullPointerException
		// here when details are requested.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponse(details);
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			for (String json : details.getStringArrayList("DETAILS_LIST"))
			{
				SkuDetails sku = new SkuDetails(json);
				// Keyed by the id the service returns, so an id it does not return is absent from
				// mSkuDetails.
				inv.mSkuDetails.put(sku.mSku, sku);
			}
		}
		return response;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IInAppBillingService service = getService("Buying " + sku);
		try
		{
			Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponse(buy);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				// A refused buy intent reaches the listener without the flow being saved.
				purchaseFinished(listener, new IabResult(response, "Buy intent for " + sku), null);
				return;
			}

			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Saved before the screen starts so that handleActivityResult can match the result. If
			// starting fails, the listener is cleared again but the request code stays.
			mPurchaseRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException e)
		{
			purchaseFinished(listener, new IabResult(ERROR_REMOTE, "Buy intent: " + e), null);
		}
		catch (IntentSender.SendIntentException e)
		{
			mPurchaseListener = null;
			purchaseFinished(listener, new IabResult(ERROR_SEND_INTENT_FAILED, "Buy screen: " + e), null);
		}
	}

	/** Ends the purchase flow started with requestCode; other results are not its business. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before anything is reported, so a repeated result cannot report
		// twice.
		if (requestCode != mPurchaseRequestCode || listener == null)
		{
			return;
		}
		mPurchaseListener = null;

		// A missing data intent counts as a bad response.
		int response = data == null ? ERROR_BAD_RESPONSE : getResponse(data.getExtras());
		// A cancel wins over any response code in the data.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			purchaseFinished(listener, new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled"), null);
		}
		else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// A result code other than OK or CANCELED that carries code 0 becomes
			// ERROR_BAD_RESPONSE, so success is reported only on the path that reads purchase
			// data.
			purchaseFinished(listener, new IabResult(response == BILLING_RESPONSE_RESULT_OK ? ERROR_BAD_RESPONSE : response, "Purchase failed"), null);
		}
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// The signature is checked before the JSON is parsed, so an unverified purchase is
			// never built.
			if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
			{
				purchaseFinished(listener, new IabResult(ERROR_VERIFICATION_FAILED, "Purchase not verified"), null);
				return;
			}
			try
			{
				purchaseFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase"), new Purchase(purchaseData));
			}
			catch (JSONException e)
			{
				purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "Purchase data: " + e), null);
			}
		}
	}

	private void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase)
	{
		logDebug(result.toString());
		// Always posted, so the purchase listener runs after launchPurchaseFlow or
		// handleActivityResult has returned, even for errors found at once.
		mHandler.post(() -> listener.onIabPurchaseFinished(result, purchase));
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IInAppBillingService service = getService("Consuming " + purchase.getSku());
		mHandler.post(() -> {
			IabResult result;
			try
			{
				// The service's consume answer becomes the result code directly. The same purchase
				// object goes back to the listener to say which one it was.
				result = new IabResult(service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken), "Consume " + purchase.getSku());
			}
			catch (RemoteException e)
			{
				result = new IabResult(ERROR_REMOTE, "Consume: " + e);
			}
			logDebug(result.toString());
			listener.onConsumeFinished(purchase, result);
		});
	}
}
