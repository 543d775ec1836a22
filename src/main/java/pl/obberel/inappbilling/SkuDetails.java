/*
 * Parses one product's JSON into its id, which IabHelper uses as the inventory key, and its price
 * text. A missing field throws JSONException.
 */
package pl.obberel.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the service's JSON.
 */
public class SkuDetails
{
	final String mSku;
	private final String mPrice;

	SkuDetails(String details) throws JSONException
	{
		JSONObject json = new JSONObject(details);
		mSku = json.getString("productId");
		mPrice = json.getString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
