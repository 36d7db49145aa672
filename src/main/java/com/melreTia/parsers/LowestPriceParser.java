package com.melreTia.parsers;

import com.melreTia.helpers.ProductPrice;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads GetLowestOfferListingsForASIN responses. Callers walk the document themselves and ask
 * for the price held under one element.
 */
public class LowestPriceParser {

	/**
	 * Returns the parsed document, or null when the text is null or is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml.trim())));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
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

	// first descendant whose local name is name, with or without a namespace prefix
	private static Element firstElement(Element parent, String name) {
		NodeList all = parent.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Node node = all.item(i);
			if (name.equals(localName(node))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		String nodeName = node.getNodeName();
		return nodeName.substring(nodeName.indexOf(':') + 1);
	}
}
