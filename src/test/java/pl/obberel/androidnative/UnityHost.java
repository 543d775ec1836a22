package pl.obberel.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does Unity's part for the plug-in under Robolectric, and calls the bridge from a
 * file of calls, one a line: a public method of AndroidNativeBridge with its string arguments,
 * or stop, start, destroy for the activity's lifecycle.
 * mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	/** Starts the game's activity as Android does, with store as the Play Store's billing service. */
	public static ActivityController<AndroidNativeBridge> start(PlayStoreBilling store)
	{
		ShadowLog.stream = System.out;
		UnityPlayer.mMessages.clear();
		AchievementData.mList.clear();
		ProductData.mList.clear();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStoreBilling"), store);
		return Robolectric.buildActivity(AndroidNativeBridge.class).create().start().resume();
	}

	/** Calls the bridge's public method words[0] with the other words as its arguments. */
	public static void call(String... words) throws Exception
	{
		for (Method method : AndroidNativeBridge.class.getMethods())
		{
			if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1)
			{
				method.invoke(AndroidNativeBridge.mInstance, (Object[]) Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	/** How many times UnityNative got method with message. */
	public static long sent(String method, String message)
	{
		return UnityPlayer.mMessages.stream().filter(("UnityNative " + method + " " + message)::equals).count();
	}

	public static boolean logged(String message)
	{
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception
	{
		ActivityController<AndroidNativeBridge> game = start(new PlayStoreBilling(RuntimeEnvironment.getApplication()));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
			{
				continue;
			}
			System.out.println("> " + line.trim());
			switch (words[0])
			{
				case "stop":
					game.pause().stop();
					break;
				case "start":
					game.restart().resume();
					break;
				case "destroy":
					game.pause().stop().destroy();
					break;
				default:
					try
					{
						call(words);
					}
					catch (InvocationTargetException e)
					{
						System.out.println("exception " + e.getCause());
					}
			}
			idle();
			ShadowActivity.IntentForResult screen;
			while ((screen = shadowOf(game.get()).getNextStartedActivityForResult()) != null)
			{
				System.out.println("screen " + screen.intent.getAction() + " " + screen.intent.getExtras() + " requestCode " + screen.requestCode);
			}
		}
	}
}
