// Stand-in for Play services' PendingResult: the result reaches its callback later on the main
// looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
	}
}
