/*
 * Tests the Google Play games side of the bridge under Robolectric: sign-in across the activity
 * lifecycle, the sign-in screen's result, the leaderboard and achievement screens and calls, and
 * AchievementData's step bookkeeping. Each test starts from a fresh activity that connected and
 * idled in connect, so message counts include that first connection.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.obberel.androidnative.UnityHost.idle;
import static pl.obberel.androidnative.UnityHost.logged;
import static pl.obberel.androidnative.UnityHost.sent;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest
{
	private ActivityController<AndroidNativeBridge> mGame;
	private AndroidNativeBridge mBridge;

	@Before
	public void connect()
	{
		mGame = UnityHost.start(new PlayStoreBilling(RuntimeEnvironment.getApplication()));
		mBridge = mGame.get();
		mBridge.GooglePlayConnect();
		// Idling lets the connection finish, so each test begins signed in with Connected sent
		// once.
		idle();
	}

	private void assertScreen(String action, int requestCode)
	{
		// Takes the oldest screen not yet taken, so checks must follow the order in which screens
		// were started.
		ShadowActivity.IntentForResult screen = shadowOf(mBridge).getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		assertEquals(requestCode, screen.requestCode);
	}

	@Test
	public void signInLastsUntilStopAndComesBackOnStart()
	{
		assertEquals(1, sent("onGooglePlay", "Connected"));
		assertEquals(1, sent("onGooglePlay", "AchievementsLoaded"));

		mGame.pause().stop();
		// Stopping disconnects the client but keeps it, while GooglePlayDisconnect sets it to
		// null.
		assertFalse(mBridge.GetGooglePlay().mClient.isConnected());
		mGame.restart().resume();
		idle();
		assertEquals(2, sent("onGooglePlay", "Connected"));

		mBridge.GooglePlayDisconnect();
		assertNull(mBridge.GetGooglePlay().mClient);
	}

	@Test
	public void signInScreenResultConnectsOnlyWhenOk()
	{
		mGame.pause().stop();
		// The resolution result connects even while the activity is stopped: OK gives the second
		// Connected, and CANCELED sends Disconnected without idling.
		shadowOf(mBridge).callOnActivityResult(GooglePlay.REQUEST_CODE_RESOLUTION, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, sent("onGooglePlay", "Connected"));

		shadowOf(mBridge).callOnActivityResult(GooglePlay.REQUEST_CODE_RESOLUTION, Activity.RESULT_CANCELED, null);
		assertEquals(1, sent("onGooglePlay", "Disconnected"));
	}

	@Test
	public void leaderboardsShowAndKeepTheScore()
	{
		mBridge.ShowLeaderboards();
		// Both leaderboard screens share one request code, which differs from the achievements
		// screen's.
		assertScreen("com.google.android.gms.games.SHOW_LEADERBOARDS", 1002);
		mBridge.ShowLeaderboard("high_score");
		assertScreen("com.google.android.gms.games.SHOW_LEADERBOARD", 1002);

		mBridge.SubmitScore("high_score", "120");
		// The second submit is expected to log "Score not submitted", while high_score still loads
		// back as 120.
		mBridge.SubmitScore("no_such_board", "5");
		idle();
		mBridge.LoadScore("high_score");
		idle();
		assertTrue(logged("Score loaded: 120"));
		assertTrue(logged("Score not submitted"));
	}

	@Test
	public void achievementsReachTheirTargets()
	{
		mBridge.ShowAchievements();
		assertScreen("com.google.android.gms.games.SHOW_ACHIEVEMENTS", 1001);

		// The target is two steps above the current count, so the log shows the new total out of
		// 10 and an increment of 2 in brackets.
		int steps = AchievementData.Get("collector").mCurrentSteps + 2;
		mBridge.SetAchievement("collector", Integer.toString(steps));
		mBridge.SubmitAchievements();
		idle();
		assertTrue(logged("Achievement incremented: collector (" + steps + "/10)[2]"));

		mBridge.SubmitAchievement("first_win", "1");
		mBridge.RevealAchievement("collector");
		mBridge.SubmitAchievement("no_such_achievement", "1");
		idle();
		assertEquals(1, AchievementData.Get("first_win").mCurrentSteps);
		assertTrue(logged("Achievement revealed"));
		assertTrue(logged("Achievement not found: no_such_achievement"));
	}

	@Test
	public void submitWhileAnIncrementIsInFlightWaitsForItsResult()
	{
		int steps = AchievementData.Get("collector").mCurrentSteps;
		mBridge.SubmitAchievement("collector", Integer.toString(steps + 1));
		// Two targets set before submitting, one step apart, are expected to go out as two
		// increments of 1, not as one increment of 2.
		mBridge.SubmitAchievement("collector", Integer.toString(steps + 2));
		mBridge.SubmitAchievements();
		idle();
		assertTrue(logged("Achievement incremented: collector (" + (steps + 1) + "/10)[1]"));
		assertTrue(logged("Achievement incremented: collector (" + (steps + 2) + "/10)[1]"));
	}

	@Test
	public void achievementDataHandsOutAndConfirmsIncrements()
	{
		AchievementData.Add("rule", 3, 10);
		// Adding an id twice keeps the first entry, so current steps stay 3.
		AchievementData.Add("rule", 9, 10);
		AchievementData ach = AchievementData.Get("rule");
		assertEquals(3, ach.mCurrentSteps);

		ach.mSteps = 7;
		// The increment handed out is the target minus the current count: 7 - 3 = 4.
		assertEquals(4, ach.GetIncrement());
		ach.mSteps = 9;
		// Confirms the 4 handed out, not the target set afterwards: current becomes 7 although
		// mSteps is now 9.
		AchievementData.SetIncremented("rule");
		assertEquals(7, ach.mCurrentSteps);

		// The next increment is 9 - 7 = 2.
		assertEquals(2, ach.GetIncrement());
		// NotIncremented withdraws the pending 2, so the following SetIncremented adds nothing and
		// current stays 7.
		AchievementData.NotIncremented("rule");
		AchievementData.SetIncremented("rule");
		assertEquals(7, ach.mCurrentSteps);
	}
}
