/*
 * Keeps a static registry of achievements with their server progress, the step count the game
 * wants, and the amount of one increment waiting for a server result. GetIncrement works out the
 * missing steps and stores them on the entry. SetIncremented then adds them to the current steps
 * once the server confirms, and NotIncremented discards them. Add ignores ids already present, and
 * Get finds an entry by a linear search on the id.
 */
package pl.obberel.androidnative;

import android.util.Log;

import java.util.ArrayList;

public class AchievementData
{
    /**
     * Shared registry; GooglePlay fills it after loading achievements and scans it in order when
     * submitting, with no locking in this class.
     */
    public static ArrayList<AchievementData> mList = new ArrayList<>();

    public String mId = "";
    /**
     * Target step count set by the game; mCurrentSteps is the last count known to be on the
     * server.
     */
    public int mSteps = 0;
    public int mCurrentSteps = 0;
    public int mTotalSteps = 0;

    /**
     * Amount requested by the last GetIncrement, kept until SetIncremented adds it or
     * NotIncremented clears it.
     */
    private int mIncrementingSteps = 0;

    public AchievementData(String id, int currentSteps, int totalSteps)
    {
        this.mId = id;
        this.mCurrentSteps = currentSteps;
        this.mTotalSteps = totalSteps;

        Log.d("UnityNative", "Achievement registered: " + id + " (" + currentSteps + "/" + totalSteps +")");
    }

    /**
     * With mSteps 7 and mCurrentSteps 5 this stores and returns 2; when mSteps is at or below
     * mCurrentSteps it returns 0 and leaves the stored amount unchanged.
     */
    public int GetIncrement()
    {
        if (mSteps > mCurrentSteps)
        {
            mIncrementingSteps = mSteps - mCurrentSteps;
            return mIncrementingSteps;
        }

        return 0;
    }

    public static void SetIncremented(String id)
    {
        AchievementData ach = Get(id);
        if (ach == null)
        {
            return;
        }

        // Confirmed steps are added, for example 5 + 2 = 7, and then zeroed so a repeated
        // confirmation adds nothing.
        ach.mCurrentSteps += ach.mIncrementingSteps;

        Log.d("UnityNative", "Achievement incremented: " + id + " (" + ach.mCurrentSteps + "/" + ach.mTotalSteps + ")[" + ach.mIncrementingSteps + "]");

        ach.mIncrementingSteps = 0;
    }

    public static void NotIncremented(String id)
    {
        AchievementData ach = Get(id);
        if (ach == null)
        {
            return;
        }

        ach.mIncrementingSteps = 0;

        Log.d("UnityNative", "Achievement not incremented: " + id + " (" + ach.mCurrentSteps + "/" + ach.mTotalSteps + ")");
    }

    public static void Add(String id, int currentSteps, int totalSteps)
    {
        // Looks up without logging, since a new id is expected to be missing; a duplicate id keeps
        // the first entry and its counts.
        if (Get(id, false) != null)
        {
            return;
        }

        mList.add(new AchievementData(id, currentSteps, totalSteps));
    }

    public static AchievementData Get(String id)
    {
        return Get(id, true);
    }

    public static AchievementData Get(String id, boolean log)
    {
        for (AchievementData achievement : mList)
        {
            // A null id never matches, so Get returns null for it.
            if (achievement.mId.equals(id))
            {
                return achievement;
            }
        }

        if (log)
        {
            Log.d("UnityNative", "Achievement not found: " + id);
        }

        return null;
    }
}
