/*
 * Tracks registered product IDs in one static list shared by all callers, each with a flag that
 * marks a pending consume. Every lookup scans the list in order and acts on the first matching or
 * first flagged entry.
 */
package pl.obberel.androidnative;

import java.util.ArrayList;

public class ProductData
{
	public String	mId = "";
	public boolean	mConsume = false;
	
	public ProductData(String id){
		mId = id;
	}
	
	/**
	 * Insertion order decides which pending entry GetConsume returns first; duplicates are
	 * prevented only by InAppBilling.RegisterProduct.
	 */
	public static ArrayList<ProductData> mList = new ArrayList<ProductData>();
	
	public static void Add(String id){
		mList.add(new ProductData(id));
	}
	
	/**
	 * An unknown ID is ignored.
	 */
	public static void Consume(String id){
		for (ProductData data: mList){
			if (data.mId.equals(id)){
				data.mConsume = true;
				return;
			}
		}
	}
	
	public static void Consumed(String id){
		for (ProductData data: mList){
			if (data.mId.equals(id)){
				data.mConsume = false;
				return;
			}
		}	
	}
	
	public static boolean NeedConsume(){
		for (ProductData data: mList){
			if (data.mConsume)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null when nothing is pending.
	 */
	public static ProductData GetConsume(){
		for (ProductData data: mList){
			if (data.mConsume)
				return data;
		}
		return null;
	}
}
