package pl.obberel.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase whose signature IabHelper has verified, read from the service's purchase data.
 */
public class Purchase
{
	private final String mSku;
	final String mToken;

	Purchase(String purchaseData) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		mSku = json.getString("productId");
		mToken = json.getString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}
}
