/*
 * Connects Google Play in-app billing to a Unity game. Unity calls the public methods, and results
 * go back through UnitySendMessage to the "UnityNative" object. Init builds an IabHelper and
 * starts asynchronous setup; when setup succeeds it queries inventory for every registered id,
 * reports owned products and prices, and only then allows purchases. Consumption runs one item at
 * a time: ProductData holds the queued ids, and the mConsuming flag, read under a lock, keeps a
 * single query-then-consume chain going, each completion calling Consume again. The host activity
 * must forward onActivityResult so purchase results arrive.
 */
package pl.obberel.androidnative;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.obberel.inappbilling.IabHelper;
import pl.obberel.inappbilling.IabResult;
import pl.obberel.inappbilling.Inventory;
import pl.obberel.inappbilling.Purchase;
import pl.obberel.inappbilling.SkuDetails;

public class InAppBilling {
	/**
	 * Replaced on every Init and set to null by onDestroy.
	 */
	private IabHelper mHelper = null;
	/**
	 * Becomes true only after the first successful inventory load; until then Purchase re-runs
	 * Init instead of buying.
	 */
	private boolean mLoaded = false;
	private String mPublicKey = "";
	/**
	 * Registered ids in registration order, without duplicates; these are the skus every inventory
	 * query asks about.
	 */
	private ArrayList<String> mProducts = new ArrayList<String>();

	/**
	 * True while a consume chain is in flight, so further Consume calls return early.
	 */
	private boolean mConsuming = false;
	private final ReentrantLock mConsumingLock = new ReentrantLock();

	/**
	 * Passed to launchPurchaseFlow so the later activity result can be routed back through
	 * handleActivityResult.
	 */
	protected static final int REQUEST_PURCHASE = 10001;

	/**
	 * The no-argument Init reuses the stored key, which starts as an empty string.
	 */
	public void Init(String publicKey) {
		mPublicKey = publicKey;
		Init();
	}

	public void Init() {
		// Disposes the previous helper so a second Init does not leave two helpers bound.
		if (mHelper != null) {
			mHelper.dispose();
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(UnityPlayer.currentActivity, mPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		try
		{
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result) 
				{
					// A failed setup sends nothing to Unity and leaves mLoaded false.
					if (result != null && result.isSuccess()) {
						Log.d("UnityNative", "In-app Billing was init successfully");
						UnityPlayer.UnitySendMessage("UnityNative","onInAppBilling", "Inited");
						LoadProducts();
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.d("UnityNative", "In-app Billing error: " + ex.getMessage());
		}
	}

	public void RegisterProduct(String productId)
	{
		// A repeated registration only logs, so the id is queried once.
		if (mProducts.indexOf(productId) == -1){
			mProducts.add(productId);
			ProductData.Add(productId);
			Log.d("UnityNative", "Product registered: " + productId);
		}
		else{
			Log.d("UnityNative", "Product already registered: " + productId);
		}
		
	}
	
	private void LoadProducts()
	{
		try
		{
			// Passing true also fetches sku details, which the loop reads through getSkuDetails.
			mHelper.queryInventoryAsync(true, mProducts, new IabHelper.QueryInventoryFinishedListener() 
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{
					if (result != null && inv != null && result.isSuccess()) 
					{
						StringBuilder products = new StringBuilder();
						StringBuilder details = new StringBuilder();
						// Example: with ids a and b, where only a is owned and both have prices,
						// products becomes "a|" and details becomes "a|price\nb|price\n", each
						// entry keeping a trailing separator.
						for (String str : mProducts)
						{
							if (inv.hasPurchase(str)){
								Log.d("UnityNative", "Product purchased: " + str);
								products.append(str);
								products.append('|');
							}
							SkuDetails sku = inv.getSkuDetails(str);
							if (sku != null){
								details.append(str);
								details.append('|');
								details.append(sku.getPrice());
								details.append('\n');
							}
						}
						Log.d("UnityNative", "Products purchased loaded: " + mProducts.size());
						UnityPlayer.UnitySendMessage("UnityNative","onProductsPurchased", products.toString());
						UnityPlayer.UnitySendMessage("UnityNative","onProductsDetails", details.toString());
						mLoaded = true;
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.d("UnityNative", "Products load error: " + ex.getMessage());
		}
	}
	
	public void RefreshProducts()
	{
		try
		{
			// Passing false checks ownership only, so no price message is sent.
			mHelper.queryInventoryAsync(false, mProducts, new IabHelper.QueryInventoryFinishedListener() 
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{
					if (result != null && inv != null && result.isSuccess()) 
					{
						StringBuilder products = new StringBuilder();
						for (String str : mProducts)
						{
							if (inv.hasPurchase(str)){
								Log.d("UnityNative", "Product purchased: " + str);
								products.append(str);
								products.append('|');
							}
						}
						Log.d("UnityNative", "Products purchased refreshed");
						UnityPlayer.UnitySendMessage("UnityNative","onProductsPurchased", products.toString());
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.d("UnityNative", "Products refresh error: " + ex.getMessage());
		}
	}

	public void Purchase(String productId)
	{
		// Before loading finishes, the request is dropped after re-initialising; the caller must
		// ask again once products have loaded.
		if (!mLoaded)
			Init();
		else
		{
			Log.d("UnityNative", "Product purchase lunched: " + productId);
			try
			{
				mHelper.launchPurchaseFlow(AndroidNativeBridge.mInstance, productId, 
						REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener()
				{
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (result != null)
						{
							if (result.isSuccess() && info != null){
								Log.d("UnityNative", "Product purchased: " + info.getSku());
								UnityPlayer.UnitySendMessage("UnityNative","onProductPurchased", info.getSku());
							}
							else if (result.getResponse() != IabHelper.ERROR_USER_CANCELLED){
								Log.d("UnityNative", "Purchase error: " + Integer.toString(result.getResponse()));
								UnityPlayer.UnitySendMessage("UnityNative","onProductPurchaseError", Integer.toString(result.getResponse()));								
							}
						}
					}
				}, "");
			}
			catch (Exception ex)
			{
				Log.d("UnityNative", "Purchase error: " + ex.getMessage());
			}
		}
	}
	
	public void Consume(String productId){
		Log.d("UnityNative", "Product consume: " + productId);
		// The id is queued first, so if a chain is already running it picks this id up on a later
		// pass.
		ProductData.Consume(productId);
		Consume();
	}
	
	// Consumes the marked products one at a time; each finished consume starts the next one.
	private void Consume(){
		boolean dontConsume = true;
		
		mConsumingLock.lock();
		try {
			dontConsume = mConsuming || !ProductData.NeedConsume();
		}
		finally {
			mConsumingLock.unlock();
		}
		
		if (dontConsume) return;
		
		// Set before the asynchronous query starts, so calls made while it runs see the chain as
		// busy.
		mConsuming = true;
		try
		{
			// Inventory is queried again so consumeAsync receives the current Purchase object for
			// the id.
			mHelper.queryInventoryAsync(false, mProducts, new IabHelper.QueryInventoryFinishedListener() 
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{
					if (result != null && inv != null && result.isSuccess()) 
					{
						final ProductData consumeData = ProductData.GetConsume();
						if (consumeData != null)
						{
							// An id the store does not report as owned is still marked consumed,
							// so it cannot block the rest of the queue.
							if (inv.hasPurchase(consumeData.mId)){
								mHelper.consumeAsync(inv.getPurchase(consumeData.mId), new IabHelper.OnConsumeFinishedListener()
								{
									public void onConsumeFinished(Purchase info, IabResult consumeResult) {
										if (info != null && consumeResult != null && consumeResult.isSuccess()) 
										{
											Log.d("UnityNative", "Product consumed: " + info.getSku());
											UnityPlayer.UnitySendMessage("UnityNative","onProductConsumed", info.getSku());
										}
										
										mConsumingLock.lock();
										try {
											// Marked consumed even when the consume failed, so a
											// failed item is dropped rather than retried.
											ProductData.Consumed(info.getSku());
											mConsuming = false;
										}
										finally{
											mConsumingLock.unlock();
										}
										// Starts the next item; the chain ends when NeedConsume
										// returns false.
										Consume();
									}
								});
							}
							else{
								mConsumingLock.lock();
								try {
									ProductData.Consumed(consumeData.mId);
									mConsuming = false;
								}
								finally{
									mConsumingLock.unlock();
								}
								Consume();
							}
						}
					}
					else
					{
						// On a failed query the flag is cleared but queued ids stay, so the next
						// Consume call tries them again.
						mConsumingLock.lock();
						try {
							mConsuming = false;
						}
						finally{
							mConsumingLock.unlock();
						}
					}
				}
			});
		}
		catch (Exception ex)
		{
			mConsumingLock.lock();
			try {
				mConsuming = false;
			}
			finally{
				mConsumingLock.unlock();
			}
			Log.d("UnityNative", "Products consume error: " + ex.getMessage());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Purchase listeners only fire once the helper sees this result.
		if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy(){
		if (mHelper != null) mHelper.dispose();
		// Cleared so the next Init does not dispose the same helper twice.
		mHelper = null;
	}
}
