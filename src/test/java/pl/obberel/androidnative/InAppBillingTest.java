/*
 * Tests in-app billing through the bridge, with PlayStoreBilling bound as the Play Store service.
 * It covers the catalogue's load and refresh, unpaid and early purchases, paid purchases that are
 * owned until consumed, and purchases that fail the signature check or are cancelled. start
 * registers two products and runs init until idle. PaidStore signs each purchase with its own RSA
 * key pair, so the key passed to InAppBillingInit decides whether a purchase verifies.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.obberel.androidnative.UnityHost.idle;
import static pl.obberel.androidnative.UnityHost.logged;
import static pl.obberel.androidnative.UnityHost.sent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest
{
	/** The Play Store set to paid, for the tests alone: the player pays and the store signs each purchase. */
	static class PaidStore extends PlayStoreBilling
	{
		/**
		 * Each store makes a new key pair, so another PaidStore's public key does not verify this
		 * store's signatures.
		 */
		final KeyPair mKeys;
		/**
		 * The activity result for the last signed purchase, built in sign so that buy can deliver
		 * it as the buy screen's result.
		 */
		Intent mResult = null;

		PaidStore(Context context) throws Exception
		{
			super(context);
			mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}

		@Override
		protected String sign(String purchaseData)
		{
			try
			{
				// Signs the same UTF-8 bytes with the same algorithm that IabHelper.verify checks.
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(mKeys.getPrivate());
				signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				// Carries response code 0 and the two extras that handleActivityResult reads.
				mResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
				return signature;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		String publicKey()
		{
			// X.509 encoding in base64, the form that verify decodes.
			return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
		}
	}

	private ActivityController<AndroidNativeBridge> mGame;
	private AndroidNativeBridge mBridge;

	private void start(PlayStoreBilling store, String publicKey)
	{
		mGame = UnityHost.start(store);
		mBridge = mGame.get();
		mBridge.RegisterProduct("coins");
		mBridge.RegisterProduct("no_ads");
		mBridge.InAppBillingInit(publicKey);
		idle();
	}

	/** Buys id in the paid store: the buy screen is started and the player pays. */
	private void buy(PaidStore store, String id)
	{
		mBridge.Purchase(id);
		// The buy screen must have been started with the bridge's purchase request code, or the
		// result below would not be matched.
		assertEquals(InAppBilling.REQUEST_PURCHASE, shadowOf(mBridge).getLastIntentSenderRequest().requestCode);
		// Delivers the saved result with RESULT_OK as the player's payment.
		shadowOf(mBridge).callOnActivityResult(InAppBilling.REQUEST_PURCHASE, Activity.RESULT_OK, store.mResult);
		idle();
	}

	@Test
	public void catalogueLoadsAndRefreshes()
	{
		start(new PlayStoreBilling(RuntimeEnvironment.getApplication()), "GamePublicKey");
		mBridge.RegisterProduct("coins");
		// Registering an id a second time only logs.
		assertTrue(logged("Product already registered: coins"));
		assertEquals(1, sent("onInAppBilling", "Inited"));
		assertEquals(1, sent("onProductsPurchased", ""));
		// Details come as id|price pairs, each ending in a literal backslash and n.
		assertEquals(1, sent("onProductsDetails", "coins|0.99 EUR\\nno_ads|2.99 EUR\\n"));

		mBridge.RefreshProducts();
		idle();
		assertEquals(2, sent("onProductsPurchased", ""));

		mGame.pause().stop().destroy();
		// Destroying the activity unbinds its one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void unpaidPurchaseFailsWithTheStoreResponse()
	{
		start(new PlayStoreBilling(RuntimeEnvironment.getApplication()), "GamePublicKey");
		mBridge.Purchase("coins");
		mBridge.Purchase("no_such_product");
		idle();
		// Each failed purchase sends the store's response code as its error text, and the two
		// purchases are expected to give different codes.
		assertEquals(1, sent("onProductPurchaseError", "1"));
		assertEquals(1, sent("onProductPurchaseError", "4"));
	}

	@Test
	public void purchaseBeforeTheProductsLoadStartsInitAgain()
	{
		mGame = UnityHost.start(new PlayStoreBilling(RuntimeEnvironment.getApplication()));
		mBridge = mGame.get();
		mBridge.RegisterProduct("coins");
		mBridge.InAppBillingInit("GamePublicKey");
		// Purchase runs before idle, while the products are not loaded yet. No buy screen is
		// launched, Inited is still sent once, and three messages are sent in all.
		mBridge.Purchase("coins");
		idle();
		assertEquals(1, sent("onInAppBilling", "Inited"));
		assertFalse(logged("Product purchase lunched: coins"));
		assertEquals(3, UnityPlayer.mMessages.size());
	}

	@Test
	public void paidPurchaseIsOwnedUntilConsumed() throws Exception
	{
		PaidStore store = new PaidStore(RuntimeEnvironment.getApplication());
		start(store, store.publicKey());
		buy(store, "coins");
		assertEquals(1, sent("onProductPurchased", "coins"));
		mBridge.RefreshProducts();
		idle();
		// A refresh now lists the owned product as "coins|".
		assertEquals(1, sent("onProductsPurchased", "coins|"));

		mBridge.Consume("coins");
		idle();
		assertEquals(1, sent("onProductConsumed", "coins"));
		mBridge.RefreshProducts();
		idle();
		// After the consume, the refresh lists nothing again, which is the second empty list after
		// init's.
		assertEquals(2, sent("onProductsPurchased", ""));
	}

	@Test
	public void consumesRunOneAfterTheOther() throws Exception
	{
		PaidStore store = new PaidStore(RuntimeEnvironment.getApplication());
		start(store, store.publicKey());
		buy(store, "coins");
		buy(store, "no_ads");
		mBridge.Consume("no_ads");
		mBridge.Consume("coins");
		idle();
		int size = UnityPlayer.mMessages.size();
		// The two consume replies are expected as coins and then no_ads, not in the order Consume
		// was called.
		assertEquals("UnityNative onProductConsumed coins", UnityPlayer.mMessages.get(size - 2));
		assertEquals("UnityNative onProductConsumed no_ads", UnityPlayer.mMessages.get(size - 1));
	}

	@Test
	public void productsNotOwnedAreUnflaggedAndTheChainMovesOn()
	{
		start(new PlayStoreBilling(RuntimeEnvironment.getApplication()), "GamePublicKey");
		mBridge.Consume("coins");
		mBridge.Consume("no_ads");
		idle();
		// Consuming products that are not owned clears the consume flags and sends no
		// onProductConsumed.
		assertFalse(ProductData.NeedConsume());
		assertEquals(0, UnityPlayer.mMessages.stream().filter(m -> m.contains("onProductConsumed")).count());
	}

	@Test
	public void purchasesFailingTheSignatureCheckOrCancelledAreNotBought() throws Exception
	{
		PaidStore store = new PaidStore(RuntimeEnvironment.getApplication());
		// The bridge gets another store's key, so the signed purchase fails verification: no
		// onProductPurchased is sent and the refresh still lists nothing.
		start(store, new PaidStore(RuntimeEnvironment.getApplication()).publicKey());
		buy(store, "coins");
		assertEquals(0, sent("onProductPurchased", "coins"));
		mBridge.RefreshProducts();
		idle();
		assertEquals(2, sent("onProductsPurchased", ""));

		int size = UnityPlayer.mMessages.size();
		mBridge.Purchase("no_ads");
		shadowOf(mBridge).callOnActivityResult(InAppBilling.REQUEST_PURCHASE, Activity.RESULT_CANCELED, null);
		idle();
		// A cancelled buy screen sends nothing to Unity.
		assertEquals(size, UnityPlayer.mMessages.size());
	}
}
