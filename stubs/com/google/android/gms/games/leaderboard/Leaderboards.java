// Stand-in for Play Games' leaderboards: the player's best score on each leaderboard of the
// catalogue, kept in memory for the run.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Only each leaderboard's best score is kept, in memory. loadCurrentPlayerLeaderboardScore ignores
 * span and collection, which Play Games uses to pick the time span and the public or social list.
 */
public class Leaderboards
{
	public interface SubmitScoreResult extends Result
	{
	}

	public interface LoadPlayerScoreResult extends Result
	{
		LeaderboardScore getScore();
	}

	public static class LeaderboardScore
	{
		private final long mRawScore;

		LeaderboardScore(long rawScore)
		{
			mRawScore = rawScore;
		}

		public long getRawScore()
		{
			return mRawScore;
		}
	}

	private final Map<String, Long> mBestScores = new HashMap<>();

	private static boolean known(String leaderboardId)
	{
		return GamesResult.CATALOGUE.containsKey("leaderboard." + leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		GamesResult.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		GamesResult.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		GamesResult.checkConnected(client);
		boolean known = known(leaderboardId);
		if (known)
		{
			mBestScores.merge(leaderboardId, score, Math::max);
		}
		return new PendingResult<>(new GamesResult(known));
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int collection)
	{
		GamesResult.checkConnected(client);
		GamesResult result = new GamesResult(known(leaderboardId));
		Long best = mBestScores.get(leaderboardId);
		result.mScore = best == null ? null : new LeaderboardScore(best);
		return new PendingResult<>(result);
	}
}
