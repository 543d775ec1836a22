/*
 * Wraps a single interstitial ad. Init creates it once with the ad unit id, attaches a listener
 * and starts loading. The listener tells Unity when an ad has loaded and requests a new ad after a
 * failed load or after the ad is closed, so another ad starts loading each time. Show displays the
 * ad only if one is loaded and otherwise just logs.
 */
package pl.obberel.androidnative;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class AdMob
{
    private InterstitialAd mInterstitial = null;

    public void Init(final String id)
    {
        // Only the first Init creates the ad; the id passed to later calls is ignored.
        if (mInterstitial == null)
        {
            Log.d("UnityNative", "Interstitial init");

            mInterstitial = new InterstitialAd(UnityPlayer.currentActivity);
            mInterstitial.setAdUnitId(id);
            mInterstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Log.d("UnityNative", "Interstitial loaded");
                    UnityPlayer.UnitySendMessage("UnityNative", "onAdMob", "InterstitialLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    // Each failed load starts another request straight away, without the request
                    // log line.
                    RequestAd(false);
                }

                @Override
                public void onAdClosed()
                {
                    // Loading the next ad on close means a later Show can find one ready.
                    RequestAd(true);
                }
            });

            RequestAd(true);
        }
    }

    private void RequestAd(boolean log)
    {
        if (log)
        {
            Log.d("UnityNative", "Interstitial request");
        }
        mInterstitial.loadAd(new AdRequest.Builder().build()); 
    }

    public void Show()
    {
        // Expects Init to have run, since it reads the interstitial created there.
        if (mInterstitial.isLoaded())
        {
            mInterstitial.show();

            Log.d("UnityNative", "Interstitial show");
        }
        else
        {
            Log.d("UnityNative", "Interstitial not show because is not loaded");
        }
    }
}
