package com.melreTia.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a ListMatchingProducts response into a JSON array with one object per Product, in
 * response order. Each object holds the strings asin, title, imgUrl, binding, mafc
 * (manufacturer), group (product group) and sRank; a missing value is "", and sRank is "0" when
 * the product has no sales rank.
 */
public class ProductParser {

	/**
	 * Returns null when the response is null, is not XML, is an ErrorResponse or holds no
	 * Product.
	 */
	public static JSONArray parse(String xml) {
		Document doc = new ProductXmlPullParser().getDomElement(xml);
		if (doc == null || doc.getElementsByTagNameNS("*", "Error").getLength() > 0) {
			return null;
		}
		JSONArray products = new JSONArray();
		NodeList all = doc.getElementsByTagNameNS("*", "Product");
		try {
			for (int i = 0; i < all.getLength(); i++) {
				products.put(parseProduct((Element) all.item(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return products.length() == 0 ? null : products;
	}

	private static JSONObject parseProduct(Element product) throws JSONException {
		// The product's own Identifiers, attributes and rankings come before its Relationships.
		Element identifiers = firstElement(product, "Identifiers");
		Element attributes = firstElement(product, "ItemAttributes");
		Element rankings = firstElement(product, "SalesRankings");
		Element smallImage = (attributes == null) ? null : firstElement(attributes, "SmallImage");

		JSONObject json = new JSONObject();
		json.put("asin", getText(identifiers, "ASIN"));
		json.put("title", getText(attributes, "Title"));
		json.put("imgUrl", getText(smallImage, "URL"));
		json.put("binding", getText(attributes, "Binding"));
		json.put("mafc", getText(attributes, "Manufacturer"));
		json.put("group", getText(attributes, "ProductGroup"));
		String rank = getText(rankings, "Rank");
		json.put("sRank", rank.equals("") ? "0" : rank);
		return json;
	}

	// trimmed text of the first descendant called name, "" when parent or element is missing
	private static String getText(Element parent, String name) {
		if (parent == null) {
			return "";
		}
		Element element = firstElement(parent, name);
		if (element == null) {
			return "";
		}
		return element.getTextContent().trim();
	}

	// first descendant called name, in any namespace
	private static Element firstElement(Element parent, String name) {
		return (Element) parent.getElementsByTagNameNS("*", name).item(0);
	}
}
