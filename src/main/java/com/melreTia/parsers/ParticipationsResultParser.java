package com.melreTia.parsers;

import com.melreTia.helpers.ErrorReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a ListMarketplaceParticipations response into an ErrorReport.
 */
public class ParticipationsResultParser {

	/**
	 * Type "Success" when the response holds no Error element, otherwise the first Error's Type
	 * ("Error" if it has none). A null or unparsable response gives type "Error". Never null.
	 */
	public static ErrorReport parse(String xml) {
		ErrorReport report = new ErrorReport();
		Document doc = new ProductXmlPullParser().getDomElement(xml);
		if (doc == null || doc.getDocumentElement() == null) {
			report.setType("Error");
			return report;
		}
		Element error = null;
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength() && error == null; i++) {
			if ("Error".equals(localName(all.item(i)))) {
				error = (Element) all.item(i);
			}
		}
		if (error == null) {
			report.setType("Success");
			return report;
		}
		String type = "";
		for (Node child = error.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && "Type".equals(localName(child))) {
				type = child.getTextContent().trim();
				break;
			}
		}
		// an Error never reports success, even if its Type text were "Success"
		report.setType(type.equals("") || type.equals("Success") ? "Error" : type);
		return report;
	}

	private static String localName(Node node) {
		if (node.getLocalName() != null) {
			return node.getLocalName();
		}
		String nodeName = node.getNodeName();
		return nodeName.substring(nodeName.indexOf(':') + 1);
	}
}
