/*
 * Checks calls that reach Unity through the bridge: UnityHost.call invokes Test and the two path
 * getters by name, and a score that is not a number throws back to the caller.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pl.obberel.androidnative.UnityHost.sent;

import com.android.vending.billing.PlayStoreBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	private AndroidNativeBridge mBridge;

	@Before
	public void start()
	{
		mBridge = UnityHost.start(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();
	}

	@Test
	public void testAndPathsReachUnity() throws Exception
	{
		UnityHost.call("Test", "hello");
		UnityHost.call("GetInternalPath");
		UnityHost.call("GetExternalPath");

		assertEquals(1, sent("onMessage", "hello"));
		// One message per call, in call order, so messages 1 and 2 are the internal and external
		// path replies.
		assertEquals(3, UnityPlayer.mMessages.size());
		for (String message : UnityPlayer.mMessages.subList(1, 3))
		{
			// Messages read "UnityNative method argument". Splitting into at most three parts
			// keeps the whole path as part 2 even if it contains spaces.
			assertTrue(message, new File(message.split(" ", 3)[2]).isDirectory());
		}
		assertTrue(UnityPlayer.mMessages.get(1).startsWith("UnityNative onInternalPath "));
		assertTrue(UnityPlayer.mMessages.get(2).startsWith("UnityNative onExternalPath "));
	}

	@Test
	public void scoreThatIsNotANumberThrows()
	{
		assertThrows(NumberFormatException.class, () -> mBridge.SubmitScore("high_score", "ten"));
	}
}
