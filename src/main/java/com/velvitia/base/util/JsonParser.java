/*
 * Fills caller-supplied lists from a flat JSON object in which each section has a count key plus
 * per-index keys formed by appending the index to a prefix. For example, "total_count" = 2 reads
 * icon_0, title_0, uri_0, icon_1, title_1 and uri_1. Each parser clears its lists before appending
 * in index order, so an absent or null count leaves them empty. A JSONException, such as a missing
 * per-index key, stops the parse and is printed, and items added before it stay in the list.
 * optInt and optString read single values with a fallback.
 */
package com.velvitia.base.util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvitia.base.popup.ListItem;
import com.velvitia.base.popup.ReviewItem;
import com.velvitia.base.popup.WeightedListItem;

public class JsonParser {
	/**
	 * MODE_DEFAULT is what parsePbItems returns when "pb_type" is absent or the parse fails.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALTERNATE = 1;

	/**
	 * Items are read from icon_i, title_i and uri_i for i from 0 to total_count - 1. A count of
	 * zero or less adds nothing.
	 */
	public static void parseItems(JSONObject jsonObj, List<ListItem> adItemList) {
		ListItem item;
		try {
			adItemList.clear();
			if (!jsonObj.isNull("total_count")) {
				int totalAdCount = jsonObj.getInt("total_count");
				for (int i = 0; i < totalAdCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("icon_" + i);
					item.title = jsonObj.getString("title_" + i);
					item.uri = jsonObj.getString("uri_" + i);
					adItemList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These keys have no underscore before the index ("ma_icon0", "ma_weight0"). A weight that
	 * cannot be read as an int throws and ends the parse.
	 */
	public static void parseWeightedMaItems(JSONObject jsonObj, List<WeightedListItem> maItemList) {
		WeightedListItem item;
		try {
			maItemList.clear();

			if (!jsonObj.isNull("ma_count")) {
				int maCount = jsonObj.getInt("ma_count");
				for (int i = 0; i < maCount; i++) {
					item = new WeightedListItem();
					item.icon = jsonObj.getString("ma_icon" + i);
					item.title = jsonObj.getString("ma_title" + i);
					item.uri = jsonObj.getString("ma_uri" + i);
					item.weight = jsonObj.getInt("ma_weight" + i);
					maItemList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pb_type is read only after every item has parsed, so a failing item makes this return
	 * MODE_DEFAULT even when "pb_type" is present.
	 */
	public static int parsePbItems(JSONObject jsonObj, List<ListItem> pbItemList) {
		int pbType = MODE_DEFAULT;
		ListItem item;
		try {
			pbItemList.clear();

			if (!jsonObj.isNull("pb_count")) {
				int pbCount = jsonObj.getInt("pb_count");
				for (int i = 0; i < pbCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("pbicon_" + i);
					item.title = jsonObj.getString("pbtitle_" + i);
					item.uri = jsonObj.getString("pburi_" + i);
					pbItemList.add(item);
				}
			}

			if (!jsonObj.isNull("pb_type")) {
				pbType = jsonObj.getInt("pb_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pbType;
	}

	/**
	 * Same scheme as parseItems, with the prefixes spbicon_, spbtitle_ and spburi_.
	 */
	public static void parseSpbItems(JSONObject jsonObj, List<ListItem> spbItemList) {
		ListItem item;
		try {
			spbItemList.clear();

			if (!jsonObj.isNull("spb_count")) {
				int spbCount = jsonObj.getInt("spb_count");
				for (int i = 0; i < spbCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("spbicon_" + i);
					item.title = jsonObj.getString("spbtitle_" + i);
					item.uri = jsonObj.getString("spburi_" + i);
					spbItemList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each review needs both reviewtitle_i and reviewurl_i. A missing one stops the loop, and
	 * earlier reviews are kept.
	 */
	public static void parseReviews(JSONObject jsonObj, List<ReviewItem> reviewList) {
		ReviewItem item;
		try {
			reviewList.clear();

			if (!jsonObj.isNull("review_count")) {
				int reviewCount = jsonObj.getInt("review_count");
				for (int i = 0; i < reviewCount; i++) {
					item = new ReviewItem();
					item.title = jsonObj.getString("reviewtitle_" + i);
					item.url = jsonObj.getString("reviewurl_" + i);
					reviewList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three lists are cleared first and parsed inside one try block. A failure in the first
	 * section therefore leaves the pb and review lists empty even when their keys are valid.
	 * Unlike parsePbItems, "pb_type" is not read here.
	 */
	public static void parseAllSections(JSONObject jsonObj, List<ListItem> adItemList, List<ListItem> pbItemList, List<ReviewItem> reviewList) {
		ListItem item;
		try {
			adItemList.clear();
			pbItemList.clear();
			reviewList.clear();

			if (!jsonObj.isNull("total_count")) {
				final int totalCount = jsonObj.getInt("total_count");
				for (int i = 0; i < totalCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("icon_" + i);
					item.title = jsonObj.getString("title_" + i);
					item.uri = jsonObj.getString("uri_" + i);
					adItemList.add(item);
				}
			}

			if (!jsonObj.isNull("pb_count")) {
				int pbCount = jsonObj.getInt("pb_count");
				for (int i = 0; i < pbCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("pbicon_" + i);
					item.title = jsonObj.getString("pbtitle_" + i);
					item.uri = jsonObj.getString("pburi_" + i);
					pbItemList.add(item);
				}
			}

			if (!jsonObj.isNull("review_count")) {
				final int reviewCount = jsonObj.getInt("review_count");

				ReviewItem reviewItem;
				for (int i = 0; i < reviewCount; i++) {
					reviewItem = new ReviewItem();
					reviewItem.title = jsonObj.getString("reviewtitle_" + i);
					reviewItem.url = jsonObj.getString("reviewurl_" + i);
					reviewList.add(reviewItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same keys as parseWeightedMaItems but reads no weight.
	 */
	public static void parseMaItems(JSONObject jsonObj, List<ListItem> maItemList) {
		ListItem item;
		try {
			maItemList.clear();

			if (!jsonObj.isNull("ma_count")) {
				int maCount = jsonObj.getInt("ma_count");
				for (int i = 0; i < maCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("ma_icon" + i);
					item.title = jsonObj.getString("ma_title" + i);
					item.uri = jsonObj.getString("ma_uri" + i);
					maItemList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects "pb_icon0" style keys, while parsePbItems reads "pbicon_0". "pb_type" is not read
	 * here.
	 */
	public static void parsePbItemsAlt(JSONObject jsonObj, List<ListItem> pbItemList) {
		ListItem item;
		try {
			pbItemList.clear();

			if (!jsonObj.isNull("pb_count")) {
				int pbCount = jsonObj.getInt("pb_count");
				for (int i = 0; i < pbCount; i++) {
					item = new ListItem();
					item.icon = jsonObj.getString("pb_icon" + i);
					item.title = jsonObj.getString("pb_title" + i);
					item.uri = jsonObj.getString("pb_uri" + i);
					pbItemList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns defaultValue for an absent or JSON null key. org.json also converts numeric strings,
	 * and a value it cannot convert prints the exception and yields the default.
	 */
	public static int optInt(JSONObject jsonObj, String name, int defaultValue) {
		int retValue = defaultValue;
		try {
			if (!jsonObj.isNull(name)) {
				retValue = jsonObj.getInt(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retValue;
	}
	
	/**
	 * Returns "" for an absent or JSON null key. getString converts non-string values to their
	 * text form.
	 */
	public static String optString(JSONObject jsonObj, String name) {
		String retValue = "";
		try {
			if (!jsonObj.isNull(name)) {
				retValue = jsonObj.getString(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retValue;
	}
}
