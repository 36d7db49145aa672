package com.melreTia.parsers;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the FeedSubmissionId out of a SubmitFeed response.
 */
public class ListingParser {

	/**
	 * Returns the submission id, or null when the response is null, is not XML, is an
	 * ErrorResponse or carries no FeedSubmissionId.
	 */
	public static String parse(String xml) {
		Document doc = new ProductXmlPullParser().getDomElement(xml);
		if (doc == null || doc.getDocumentElement() == null) {
			return null;
		}
		String id = null;
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			String name = localName(all.item(i));
			if ("Error".equals(name) || "ErrorResponse".equals(name)) {
				return null;
			}
			if (id == null && "FeedSubmissionId".equals(name)) {
				id = all.item(i).getTextContent().trim();
			}
		}
		if (id == null || id.equals("")) {
			return null;
		}
		return id;
	}

	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		String nodeName = node.getNodeName();
		return nodeName.substring(nodeName.indexOf(':') + 1);
	}
}
