package pl.obberel.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases owned and the products' details, by product id.
 */
public class Inventory
{
	final Map<String, Purchase> mPurchases = new HashMap<>();
	final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuDetails.get(sku);
	}
}
