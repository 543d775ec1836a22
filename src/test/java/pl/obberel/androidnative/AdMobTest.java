/*
 * Drives the bridge's interstitial under Robolectric. Showing before a load only logs, idling lets
 * the first load finish, and a shown ad starts loading the next one, which the second loaded
 * message confirms.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.obberel.androidnative.UnityHost.idle;
import static pl.obberel.androidnative.UnityHost.logged;
import static pl.obberel.androidnative.UnityHost.sent;

import com.android.vending.billing.PlayStoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest
{
	@Test
	public void interstitialShowsOnceLoadedAndLoadsTheNext()
	{
		AndroidNativeBridge bridge = UnityHost.start(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();

		bridge.AdMobInterstitialInit("interstitial_unit");
		bridge.AdMobInterstitialShow();
		assertTrue(logged("Interstitial not show because is not loaded"));

		// The loaded message appears only after idling, so the load finishes in tasks on the main
		// looper.
		idle();
		assertEquals(1, sent("onAdMob", "InterstitialLoaded"));

		bridge.AdMobInterstitialShow();
		idle();
		assertTrue(logged("Interstitial show"));
		assertEquals(2, sent("onAdMob", "InterstitialLoaded"));
	}
}
