// Stand-in for the Unity engine's UnityPlayer: only what the plug-in calls. Each message is printed
// on one line and kept in mMessages, where the game would receive it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** "gameObject method message", one entry per message. */
	public static final List<String> mMessages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		String line = gameObject + " " + method + " " + message.replace("\n", "\\n");
		System.out.println(line);
		mMessages.add(line);
	}
}
