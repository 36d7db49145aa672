package com.melreTia.parsers;

import org.w3c.dom.Document;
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
		if (doc == null || doc.getElementsByTagNameNS("*", "Error").getLength() > 0) {
			return null;
		}
		NodeList ids = doc.getElementsByTagNameNS("*", "FeedSubmissionId");
		return ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
	}
}
