/*
 * Wraps a Play Games client to connect, show leaderboard and achievement screens, submit scores,
 * and send achievement progress. Connection state reaches Unity as "onGooglePlay" messages:
 * Unavailable, Connected, Disconnected and AchievementsLoaded. Most public calls first go through
 * IsConnected, which starts a connection when none is live. Because connecting is asynchronous, an
 * action requested before onConnected fires is dropped rather than queued. Only one achievement
 * increment is in flight at a time. A flag guarded by a ReentrantLock enforces this, and each
 * result callback clears the flag and calls SubmitAchievements to send the next pending increment.
 * The activity's onStop disconnects the client and remembers whether it was connected, and onStart
 * restores that connection.
 */
package pl.obberel.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.locks.ReentrantLock;

public class GooglePlay implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
{
	/**
	 * Request codes passed to startActivityForResult. Only the resolution code is checked in
	 * onActivityResult; results from the leaderboard and achievement screens are ignored.
	 */
	protected static final int REQUEST_CODE_RESOLUTION = 901;
	protected static final int REQUEST_ACHIEVEMENTS = 1001;
	protected static final int REQUEST_LEADERBOARDS = 1002;

	public GoogleApiClient mClient = null;
	public ConnectionResult mConnectionToResolve = null;

	/**
	 * Set once achievements have loaded and never reset, not even by Disconnect. After that,
	 * LoadAchivements only resends AchievementsLoaded.
	 */
	private boolean mLoaded = false;
	/**
	 * True while an incrementImmediate request awaits its result. It is read and written only
	 * while the lock below is held.
	 */
	private boolean mAchievementIncrementing = false;
	private final ReentrantLock mAchievementIncrementingLock = new ReentrantLock();

	/**
	 * Captured in onStop so that onStart reconnects only a session that was live when the activity
	 * stopped.
	 */
	public boolean mReconnect = false;

	public GooglePlay()
	{
	}

	public void Connect()
	{
		// Checked on every call. When services are missing, mClient stays null and Unity gets
		// "Unavailable".
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity) != ConnectionResult.SUCCESS)
		{
			Log.d("UnityNative", "Google Play services unavailable");
			UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Unavailable");
		}
		else
		{
			Log.d("UnityNative", "Google Play services available");
			// The client is built once and reused. Disconnect nulls it, so the next Connect builds
			// a fresh one registered to this object.
			if (mClient == null)
			{
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(AndroidNativeBridge.mInstance);
				builder.addApi(Games.API);
				builder.addConnectionCallbacks(this);
				builder.addOnConnectionFailedListener(this);

				mClient = builder.build();
			}

			// Asynchronous: the outcome arrives later at onConnected or onConnectionFailed.
			mClient.connect();
		}
	}

	public void Disconnect()
	{
		if (mClient != null)
		{
			mClient.disconnect();
		}

		// With the client gone, the next IsConnected calls Connect again, so any later Unity call
		// restarts a connection.
		mClient = null;

		Log.d("UnityNative", "GooglePlay disconnected");
	}

	/**
	 * Reports whether the client can be used right now, and starts connecting as a side effect
	 * when it cannot.
	 */
	public boolean IsConnected()
	{
		if (mClient == null)
		{
			Connect();
		}
		else if (!mClient.isConnected())
		{
			mClient.connect();
		}

		// Connect() leaves the client unset when Play services are unavailable
		return mClient != null && mClient.isConnected();
	}

	public void ShowLeaderboards()
	{
		if (IsConnected())
		{
			AndroidNativeBridge.mInstance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mClient), REQUEST_LEADERBOARDS);
		}
	}

	public void ShowLeaderboard(String id)
	{
		if (IsConnected())
		{
			AndroidNativeBridge.mInstance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mClient, id), REQUEST_LEADERBOARDS);
		}
	}

	public void SubmitScore(String id, int score)
	{
		if (IsConnected())
		{
			Log.d("UnityNative", "Score submit: " + score);

			try
			{
				// The outcome is only logged; Unity is not told whether the score was accepted.
				Games.Leaderboards.submitScoreImmediate(mClient, id, score).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
				{
					@Override
					public void onResult(Leaderboards.SubmitScoreResult submitScoreResult)
					{
						if (submitScoreResult != null && submitScoreResult.getStatus() != null && submitScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
						{
							Log.d("UnityNative", "Score submitted");
						}
						else
						{
							Log.d("UnityNative", "Score not submitted");
						}
					}
				});
			}
			catch (Exception ex)
			{
				Log.d("UnityNative", "Score submit error: " + ex.getMessage());
			}
		}
	}

	public void LoadScore(final String leaderboardId)
	{
		if (IsConnected())
		{
			try
			{
				// Reads the player's all-time public score. The raw value is only logged and is
				// not sent to Unity.
				Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mClient, leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
				{
					@Override
					public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult)
					{
						if (loadPlayerScoreResult != null && loadPlayerScoreResult.getScore() != null && loadPlayerScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
						{
							Log.d("UnityNative", "Score loaded: " + loadPlayerScoreResult.getScore().getRawScore());
						}
					}
				});
			}
			catch (Exception ex)
			{
				Log.d("UnityNative", "Score load error: " + ex.getMessage());
			}
		}
	}

	public void ShowAchievements()
	{
		if (IsConnected())
		{
			AndroidNativeBridge.mInstance.startActivityForResult(Games.Achievements.getAchievementsIntent(mClient), REQUEST_ACHIEVEMENTS);
		}
	}

	public void SetAchievement(String id, int steps)
	{
		// Only records the target in AchievementData, without a network call. Ids absent from
		// AchievementData, for example before achievements have loaded, are ignored. Example:
		// target 7 with 4 current steps and 10 total logs "(7/10)[3]".
		AchievementData ach = AchievementData.Get(id);
		if (ach != null)
		{
			ach.mSteps = steps;

			int needIncrement = ach.mSteps - ach.mCurrentSteps;
			Log.d("UnityNative", "Achievement set: " + id + " (" + ach.mSteps + "/" + ach.mTotalSteps + ")" + (needIncrement != 0 ? "[" + needIncrement + "]" : ""));
		}
	}

	/**
	 * Sends only the first achievement that has a pending increment, and nothing while another
	 * increment is in flight. The result callback calls this again, so pending achievements go out
	 * one per round trip until none is left.
	 */
	public void SubmitAchievements()
	{
		mAchievementIncrementingLock.lock();
		try
		{
			if (mAchievementIncrementing)
			{
				return;
			}

			for (AchievementData ach : AchievementData.mList)
			{
				// A positive count from GetIncrement marks the achievement as pending. The loop
				// stops after the first pending one is sent.
				int steps = ach.GetIncrement();
				if (steps > 0)
				{
					IncrementAchievement(ach.mId, steps);
					break;
				}
			}
		}
		finally
		{
			mAchievementIncrementingLock.unlock();
		}
	}

	public void SubmitAchievement(String id, int steps)
	{
		// Records the target and sends its increment at once if nothing is in flight. Otherwise
		// the target stays recorded, and the SubmitAchievements chain started by the running
		// request's callback sends it later.
		AchievementData ach = AchievementData.Get(id);
		if (ach == null)
		{
			return;
		}
		ach.mSteps = steps;

		boolean incrementAchievement = true;

		// The lock is held until IncrementAchievement has set the flag, so the check and the set
		// are one step.
		mAchievementIncrementingLock.lock();
		try
		{
			incrementAchievement = !mAchievementIncrementing;

			if (incrementAchievement)
			{
				int numSteps = ach.GetIncrement();
				if (numSteps > 0)
				{
					IncrementAchievement(id, numSteps);
				}
			}
		}
		finally
		{
			mAchievementIncrementingLock.unlock();
		}
	}

	private void IncrementAchievement(final String id, int numSteps)
	{
		// Returns before setting the flag, so a disconnected client leaves the steps recorded and
		// blocks no later submit.
		if (!IsConnected())
		{
			return;
		}

		// Set before the request, under the callers' lock, so that submits made before the result
		// arrives do not start a second increment.
		mAchievementIncrementing = true;

		try
		{
			Games.Achievements.incrementImmediate(mClient, id, numSteps).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
			{
				@Override
				public void onResult(Achievements.UpdateAchievementResult updateAchievementResult)
				{
					if (updateAchievementResult != null && updateAchievementResult.getStatus() != null)
					{
						int statusCode = updateAchievementResult.getStatus().getStatusCode();
						switch (statusCode)
						{
						// OK and UNLOCKED both count as applied. Reconnect-required and every
						// other code mark the steps as not incremented, and reconnect-required
						// also reconnects the client.
						case GamesStatusCodes.STATUS_OK:
							AchievementData.SetIncremented(updateAchievementResult.getAchievementId());
							break;

						case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED:
							AchievementData.SetIncremented(updateAchievementResult.getAchievementId());
							break;

						case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
							AchievementData.NotIncremented(updateAchievementResult.getAchievementId());

							mClient.reconnect();
							break;

						default:
							AchievementData.NotIncremented(updateAchievementResult.getAchievementId());
							break;
						}
					}

					// The flag must be cleared before SubmitAchievements runs, otherwise that call
					// would see a request still in flight and the chain would stop. A null result
					// still reaches this point.
					mAchievementIncrementingLock.lock();
					try
					{
						mAchievementIncrementing = false;
					}
					finally
					{
						mAchievementIncrementingLock.unlock();
					}

					SubmitAchievements();
				}
			});
		}
		catch (Exception ex)
		{
			// Clears the flag when the request could not even be issued, so later submits are not
			// blocked.
			mAchievementIncrementingLock.lock();
			try
			{
				mAchievementIncrementing = false;
			}
			finally
			{
				mAchievementIncrementingLock.unlock();
			}

			Log.d("UnityNative", "Achievement increment error: " + ex.getMessage());
		}
	}

	public void RevealAchievement(String id)
	{
		if (IsConnected())
		{
			try
			{
				Games.Achievements.revealImmediate(mClient, id).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
				{
					@Override
					public void onResult(Achievements.UpdateAchievementResult updateAchievementResult)
					{
						if (updateAchievementResult != null && updateAchievementResult.getStatus() != null && updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
						{
							Log.d("UnityNative", "Achievement revealed");
						}
					}
				});
			}
			catch (Exception ex)
			{
				Log.d("UnityNative", "Achievement reveal error: " + ex.getMessage());
			}
		}
	}

	public void LoadAchivements()
	{
		// Runs from onConnected. The load is forced, so server values, not cached ones, fill
		// AchievementData with current and total steps.
		if (!IsConnected())
		{
			return;
		}

		if (mLoaded)
		{
			UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "AchievementsLoaded");
		}
		else
		{
			try
			{
				Games.Achievements.load(mClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
				{
					@Override
					public void onResult(Achievements.LoadAchievementsResult loadAchievementResult)
					{
						// A failed load leaves mLoaded false and sends Unity nothing, so the next
						// onConnected tries again.
						if (loadAchievementResult == null || loadAchievementResult.getStatus() == null || loadAchievementResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
						{
							return;
						}

						for (Achievement achievement : loadAchievementResult.getAchievements())
						{
							AchievementData.Add(achievement.getAchievementId(), achievement.getCurrentSteps(), achievement.getTotalSteps());
						}

						mLoaded = true;

						Log.d("UnityNative", "Achievements loaded");
						UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "AchievementsLoaded");
					}
				});
			}
			catch (Exception ex)
			{
				Log.d("UnityNative", "Achievements load error: " + ex.getMessage());
			}
		}
	}

	/*
	 * Connection callbacks
	 */

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d("UnityNative", "GooglePlay connected");
		UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Connected");

		LoadAchivements();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d("UnityNative", "GooglePlay suspended");
		UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// A resolvable failure opens the system resolution screen. Its answer returns through the
		// bridge's onActivityResult with REQUEST_CODE_RESOLUTION.
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(AndroidNativeBridge.mInstance, REQUEST_CODE_RESOLUTION);
			}
			catch (IntentSender.SendIntentException e)
			{
				Log.d("UnityNative", "GooglePlay onConnectionFailed: " + e.getMessage());
			}
		}
		else
		{
			UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
		}

		if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		{
			mClient.reconnect();
		}

		Log.d("UnityNative", "GooglePlay connection failed: " + result.getErrorCode() + "|" + (result.hasResolution() ? "1" : "0"));
	}

	/*
	 * Life callbacks
	 */

	public void onStart()
	{
		// A client that was disconnected when the activity stopped is not reconnected here.
		if (mClient != null && mReconnect)
		{
			Log.d("UnityNative", "Reconnection on start");
			mClient.connect();
		}
	}

	public void onStop()
	{
		if (mClient != null)
		{
			// Read before disconnect, because disconnect changes what isConnected reports.
			mReconnect = mClient.isConnected();
			mClient.disconnect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_RESOLUTION)
		{
			Log.d("UnityNative", "Request code resolution: " + resultCode);

			// After the user resolves the problem, connect again unless an attempt is already
			// running. A cancelled resolution is reported to Unity as Disconnected.
			if (resultCode == Activity.RESULT_OK)
			{
				if (!mClient.isConnecting() && !mClient.isConnected())
				{
					mClient.connect();
				}
			}
			else
			{
				UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
			}
		}
	}
}
