/*
 * Builds the query parameters for an ItemLookup request, with Condition fixed to All, and returns
 * whatever SignedRequestsHelper.sign produces for them and the given endpoint.
 */
package com.melreTia.helpers;

import java.util.HashMap;

public class AwsSignatureHelper {

	HashMap<String, String> parameters;

	public String getSignature(String awsAssociateTag, String responseGroup,
			String searchIndex, String service, String version, String idType,
			String data, String awsEndPoint) {
		// A new map is made on each call, so parameters from a previous lookup never carry over
		// into the next one.
		parameters = new HashMap<String, String>();
		parameters.put("AssociateTag", awsAssociateTag);
		parameters.put("Condition", "All");
		parameters.put("IdType", idType);
		parameters.put("ItemId", data);
		parameters.put("Operation", "ItemLookup");
		parameters.put("ResponseGroup", responseGroup);
		parameters.put("SearchIndex", searchIndex);
		parameters.put("Service", service);
		parameters.put("Version", version);

		SignedRequestsHelper helper = new SignedRequestsHelper();
		String url = helper.sign(parameters, awsEndPoint);
		return url;
	}

}
