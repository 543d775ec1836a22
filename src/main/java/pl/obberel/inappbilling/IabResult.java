package pl.obberel.inappbilling;

/**
 * The outcome of a billing call: the service's response code (0 is success), or one of
 * IabHelper's own negative codes.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString()
	{
		return mMessage + " (response " + mResponse + ")";
	}
}
