// Part of the Play Games stand-in: the result of each games call, and the game's Play Console
// catalogue (stubs/play-console.properties) that the calls are checked against.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GamesResult implements Leaderboards.SubmitScoreResult, Leaderboards.LoadPlayerScoreResult,
		Achievements.UpdateAchievementResult, Achievements.LoadAchievementsResult
{
	/** The answer for an id that the catalogue lacks. */
	public static final int STATUS_UNKNOWN_ID = 3001;

	/** Read once for the run, and shared with the Play Store billing stand-in. */
	public static final Properties CATALOGUE = new Properties();

	static
	{
		try (InputStream in = GamesResult.class.getResourceAsStream("/play-console.properties"))
		{
			CATALOGUE.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void checkConnected(GoogleApiClient client)
	{
		if (client == null || !client.isConnected())
		{
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	public int mStatusCode;
	public String mAchievementId = null;
	public Leaderboards.LeaderboardScore mScore = null;
	public final List<Achievement> mAchievements = new ArrayList<>();

	public GamesResult(boolean known)
	{
		mStatusCode = known ? GamesStatusCodes.STATUS_OK : STATUS_UNKNOWN_ID;
	}

	public Status getStatus()
	{
		return new Status(mStatusCode);
	}

	public String getAchievementId()
	{
		return mAchievementId;
	}

	public Leaderboards.LeaderboardScore getScore()
	{
		return mScore;
	}

	public List<Achievement> getAchievements()
	{
		return mAchievements;
	}
}
