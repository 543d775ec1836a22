// Stand-in for Play Games' achievements: the player's steps on each achievement of the catalogue,
// kept in memory for the run.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesResult;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Steps live only in this object for the run, and load ignores forceReload. revealImmediate
 * changes nothing, and an achievement whose catalogue total is not positive is treated as unknown.
 */
public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
		String getAchievementId();
	}

	public interface LoadAchievementsResult extends Result
	{
		List<Achievement> getAchievements();
	}

	private final Map<String, Integer> mSteps = new HashMap<>();

	/** The achievement's total steps, or 0 when the catalogue lacks it. */
	private static int totalSteps(String id)
	{
		return Integer.parseInt(GamesResult.CATALOGUE.getProperty("achievement." + id, "0"));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		GamesResult.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps)
	{
		GamesResult.checkConnected(client);
		int total = totalSteps(id);
		GamesResult result = new GamesResult(total > 0);
		result.mAchievementId = id;
		int before = mSteps.getOrDefault(id, 0);
		if (total > 0)
		{
			mSteps.put(id, Math.min(total, before + numSteps));
			if (before < total && before + numSteps >= total)
			{
				result.mStatusCode = GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED;
			}
		}
		return new PendingResult<>(result);
	}

	public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id)
	{
		GamesResult.checkConnected(client);
		GamesResult result = new GamesResult(totalSteps(id) > 0);
		result.mAchievementId = id;
		return new PendingResult<>(result);
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		GamesResult.checkConnected(client);
		GamesResult result = new GamesResult(true);
		for (String key : GamesResult.CATALOGUE.stringPropertyNames())
		{
			if (key.startsWith("achievement."))
			{
				String id = key.substring("achievement.".length());
				result.mAchievements.add(new Achievement(id, mSteps.getOrDefault(id, 0), totalSteps(id)));
			}
		}
		return new PendingResult<>(result);
	}
}
