// Stand-in for Play services' GoogleApiClient: one signed-in player, whose connection succeeds
// a moment later on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connecting always succeeds on a later turn of the main looper, and the failure listener is
 * ignored. Only the last callbacks added are kept, whereas Play services keeps every one.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context)
		{
		}

		public Builder addApi(Object api)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ConnectionCallbacks mCallbacks = null;
	private boolean mConnecting = false;
	private boolean mConnected = false;

	public void connect()
	{
		if (mConnecting || mConnected)
		{
			return;
		}
		mConnecting = true;
		mHandler.post(() -> {
			if (mConnecting)
			{
				mConnecting = false;
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public void reconnect()
	{
		disconnect();
		connect();
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}
}
