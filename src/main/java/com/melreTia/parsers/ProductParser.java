package com.melreTia.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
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
		if (doc == null || doc.getDocumentElement() == null
				|| "ErrorResponse".equals(localName(doc.getDocumentElement()))) {
			return null;
		}
		JSONArray products = new JSONArray();
		NodeList all = doc.getElementsByTagName("*");
		try {
			for (int i = 0; i < all.getLength(); i++) {
				Node node = all.item(i);
				if ("Product".equals(localName(node))) {
					products.put(parseProduct((Element) node));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		if (products.length() == 0) {
			return null;
		}
		return products;
	}

	private static JSONObject parseProduct(Element product) throws JSONException {
		// The ASIN and rank are read from the product's own Identifiers and SalesRankings, and
		// the attributes from its AttributeSets, so nothing is taken from Relationships.
		Element identifiers = childElement(product, "Identifiers");
		Element attributes = childElement(product, "AttributeSets");
		if (attributes != null && firstElement(attributes, "ItemAttributes") != null) {
			attributes = firstElement(attributes, "ItemAttributes");
		}
		Element rankings = childElement(product, "SalesRankings");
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

	private static Element childElement(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(child))) {
				return (Element) child;
			}
		}
		return null;
	}

	private static Element firstElement(Element parent, String name) {
		NodeList all = parent.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (name.equals(localName(all.item(i)))) {
				return (Element) all.item(i);
			}
		}
		return null;
	}

	// the name without any namespace prefix, so "ns2:Title" and "Title" both give "Title"
	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		String nodeName = node.getNodeName();
		return nodeName.substring(nodeName.indexOf(':') + 1);
	}
}
