package com.melreTia.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Signs Product Advertising API GET requests (HmacSHA256) and returns the full request URL. The
 * key pair below is a placeholder, not a working key: put the real one in before use.
 */
public class SignedRequestsHelper {

	static final String AWS_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	static final String REQUEST_URI = "/onca/xml";
	static final String REQUEST_METHOD = "GET";

	/**
	 * Adds AWSAccessKeyId and the current Timestamp to a copy of params and returns
	 * "http://" + endpoint + "/onca/xml?" + the sorted, encoded query + "&Signature=...". The
	 * endpoint is a bare host such as "webservices.amazon.com". The given map is not changed.
	 */
	public String sign(Map<String, String> params, String endpoint) {
		SortedMap<String, String> sortedParams = new TreeMap<String, String>(params);
		sortedParams.put("AWSAccessKeyId", AWS_ACCESS_KEY_ID);
		sortedParams.put("Timestamp", timestamp());

		String canonicalQS = AmazonSignatureHelper.canonicalize(sortedParams);
		String toSign = REQUEST_METHOD + "\n" + endpoint + "\n" + REQUEST_URI + "\n"
				+ canonicalQS;
		String sig = AmazonSignatureHelper.urlEncode(AmazonSignatureHelper.hmac(AWS_SECRET_KEY, toSign));
		return "http://" + endpoint + REQUEST_URI + "?" + canonicalQS + "&Signature=" + sig;
	}

	// ISO-8601 in UTC, e.g. 2015-06-01T10:00:00Z
	private String timestamp() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date());
	}
}
