package com.melreTia.parsers;

import com.melreTia.helpers.ProductPrice;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads GetLowestOfferListingsForASIN responses. Callers walk the document themselves and ask
 * for the price held under one element.
 */
public class LowestPriceParser {

	/**
	 * Returns the parsed document, or null when the text is null or is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		return new ProductXmlPullParser().getDomElement(xml);
	}

	/**
	 * The Amount and CurrencyCode of the first element named tag (such as "ListingPrice") under
	 * e. Returns null when there is no such element; a missing Amount or CurrencyCode reads "".
	 */
	public ProductPrice getValue(Element e, String tag) {
		Element priceElement = firstElement(e, tag);
		if (priceElement == null) {
			return null;
		}
		ProductPrice productPrice = new ProductPrice();
		productPrice.setPrice(getText(priceElement, "Amount"));
		productPrice.setCurrency(getText(priceElement, "CurrencyCode"));
		return productPrice;
	}

	private static String getText(Element parent, String name) {
		Element child = firstElement(parent, name);
		if (child == null) {
			return "";
		}
		return child.getTextContent().trim();
	}

	// first descendant called name, in any namespace
	private static Element firstElement(Element parent, String name) {
		return (Element) parent.getElementsByTagNameNS("*", name).item(0);
	}
}
