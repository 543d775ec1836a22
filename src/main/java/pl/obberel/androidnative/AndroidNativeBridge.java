/*
 * Acts as the Unity activity and the entry point for calls from Unity, turning each call into a
 * call on one of three helper objects. The activity stores itself in a static field during
 * onCreate. Helpers are created the first time they are needed. Lifecycle events go only to
 * helpers that already exist. Text arguments such as scores are parsed to int here. Results go
 * back to Unity asynchronously through UnitySendMessage to the "UnityNative" object rather than as
 * return values.
 */
package pl.obberel.androidnative;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidNativeBridge extends UnityPlayerActivity
{
	/**
	 * Set in onCreate. GooglePlay uses it to build its client and to launch leaderboard,
	 * achievement and resolution screens, so those calls need onCreate to have run first.
	 */
	public static AndroidNativeBridge mInstance = null;
	
	/**
	 * Each helper stays null until its getter first runs, so a feature that is never used receives
	 * no lifecycle callbacks.
	 */
	private AdMob mAdMob = null;
	private GooglePlay mGooglePlay = null;
	private InAppBilling mInAppBilling = null;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		mInstance = this;
	}

	@Override
	protected void onStart()
	{
		// NoClassDefFoundError is caught so the activity still starts when the Play games classes
		// are missing at runtime; super.onStart runs either way.
		try
		{
			if (mGooglePlay != null)
			{
				mGooglePlay.onStart();
			}
		}
		catch(java.lang.NoClassDefFoundError ex)
		{
			Log.d("UnityNative", "onStart: " + ex.getMessage());
		}

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		try
		{
			if (mGooglePlay != null)
			{
				mGooglePlay.onStop();
			}
		}
		catch(java.lang.NoClassDefFoundError ex)
		{
			Log.d("UnityNative", "onStop: " + ex.getMessage());
		}

		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Both helpers see every result and filter by request code themselves. An exception
			// from the first helper skips the second helper and super.onActivityResult.
			try
			{
				if (mGooglePlay != null)
				{
					mGooglePlay.onActivityResult(requestCode, resultCode, data);
				}

				if (mInAppBilling != null)
				{
					mInAppBilling.onActivityResult(requestCode, resultCode, data);
				}

				super.onActivityResult(requestCode, resultCode, data);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				Log.d("AndroidNative", "Error: " + ex.getMessage());
			}
		}
		catch(java.lang.NoClassDefFoundError e)
		{
			Log.e("AndroidNative", e.getMessage());
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy()
	{
		// Only billing needs teardown here; GooglePlay is already disconnected by onStop.
		if (mInAppBilling != null)
		{
			mInAppBilling.onDestroy();
		}

		super.onDestroy();
	}

	/**
	 * Creates the helper on the first call and returns that same instance on every later call.
	 */
	public AdMob GetAdMob()
	{
		if (mAdMob == null)
		{
			mAdMob = new AdMob();
		}

		return mAdMob;
	}

	public GooglePlay GetGooglePlay()
	{
		if (mGooglePlay == null)
		{
			mGooglePlay = new GooglePlay();
		}

		return mGooglePlay;
	}

	public InAppBilling GetInAppBilling()
	{
		if (mInAppBilling == null)
		{
			mInAppBilling = new InAppBilling();
		}

		return mInAppBilling;
	}

	public void InAppBillingInit(String publicKey)
	{
		GetInAppBilling().Init(publicKey);
	}

	public void RegisterProduct(String id)
	{
		GetInAppBilling().RegisterProduct(id);
	}

	public void RefreshProducts()
	{
		GetInAppBilling().RefreshProducts();
	}

	public void Purchase(String id)
	{
		GetInAppBilling().Purchase(id);
	}

	public void Consume(String id)
	{
		GetInAppBilling().Consume(id);
	}

	public void GooglePlayConnect()
	{
		GetGooglePlay().Connect();
	}

	public void GooglePlayDisconnect()
	{
		GetGooglePlay().Disconnect();
	}

	public void ShowLeaderboards()
	{
		GetGooglePlay().ShowLeaderboards();
	}

	public void ShowLeaderboard(String id)
	{
		GetGooglePlay().ShowLeaderboard(id);
	}

	public void SubmitScore(String id, String score)
	{
		// Integer.parseInt turns "1500" into 1500 and throws NumberFormatException for text such
		// as "12.5" or an empty string, before GooglePlay is reached.
		GetGooglePlay().SubmitScore(id, Integer.parseInt(score));
	}

	public void LoadScore(String id)
	{
		GetGooglePlay().LoadScore(id);
	}

	public void ShowAchievements()
	{
		GetGooglePlay().ShowAchievements();
	}

	public void SetAchievement(String id, String steps)
	{
		GetGooglePlay().SetAchievement(id, Integer.parseInt(steps));
	}

	public void SubmitAchievement(String id, String steps)
	{
		GetGooglePlay().SubmitAchievement(id, Integer.parseInt(steps));
	}

	public void SubmitAchievements()
	{
		GetGooglePlay().SubmitAchievements();
	}

	public void RevealAchievement(String id)
	{
		GetGooglePlay().RevealAchievement(id);
	}

	public void AdMobInterstitialInit(String id)
	{
		GetAdMob().Init(id);
	}

	public void AdMobInterstitialShow()
	{
		GetAdMob().Show();
	}

	public void GetInternalPath()
	{
		// The path reaches Unity through the onInternalPath message, not as a return value.
		UnityPlayer.UnitySendMessage("UnityNative", "onInternalPath", UnityPlayer.currentActivity.getFilesDir().getAbsolutePath());
	}

	public void GetExternalPath()
	{
		// getExternalFilesDir(null) returns null when shared storage is unavailable, and
		// getAbsolutePath then throws before any message is sent.
		UnityPlayer.UnitySendMessage("UnityNative", "onExternalPath", UnityPlayer.currentActivity.getExternalFilesDir(null).getAbsolutePath());
	}

	public void Test(String test)
	{
		Log.d("UnityNative", "Test: " + test);
		// Echoes the text back to Unity's onMessage, which allows a round trip between the two
		// sides to be checked.
		UnityPlayer.UnitySendMessage("UnityNative", "onMessage", test);
	}
}
