package com.melreTia.parsers;

import com.melreTia.helpers.ErrorReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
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
		if (doc == null) {
			report.setType("Error");
			return report;
		}
		NodeList errors = doc.getElementsByTagNameNS("*", "Error");
		if (errors.getLength() == 0) {
			report.setType("Success");
			return report;
		}
		NodeList types = ((Element) errors.item(0)).getElementsByTagNameNS("*", "Type");
		report.setType(types.getLength() == 0 ? "Error" : types.item(0).getTextContent().trim());
		return report;
	}
}
