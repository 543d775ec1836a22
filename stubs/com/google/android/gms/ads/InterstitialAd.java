// Stand-in for AdMob's InterstitialAd: the ad network fills each request a moment later on the
// main looper, and the player closes a shown ad at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId = null;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		mHandler.post(() -> {
			mLoaded = true;
			mListener.onAdLoaded();
		});
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		mLoaded = false;
		Log.d("Ads", "Interstitial shown: " + mAdUnitId);
		mHandler.post(mListener::onAdClosed);
	}
}
