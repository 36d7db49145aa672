package com.melreTia.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Signs Product Advertising API GET requests (HmacSHA256) and returns the full request URL. The
 * key pair below is a placeholder, not a working key: put the real one in before use.
 */
public class SignedRequestsHelper {

	static final String AWS_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	static final String ALGORITHM = "HmacSHA256";
	static final String CHARACTER_ENCODING = "UTF-8";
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

		String canonicalQS = canonicalize(sortedParams);
		String toSign = REQUEST_METHOD + "\n" + endpoint + "\n" + REQUEST_URI + "\n"
				+ canonicalQS;
		String sig = percentEncodeRfc3986(hmac(toSign));
		return "http://" + endpoint + REQUEST_URI + "?" + canonicalQS + "&Signature=" + sig;
	}

	// Base64 HmacSHA256 of the string with the secret key, "" if the key cannot be used
	private String hmac(String stringToSign) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(AWS_SECRET_KEY.getBytes(CHARACTER_ENCODING), ALGORITHM));
			byte[] rawHmac = mac.doFinal(stringToSign.getBytes(CHARACTER_ENCODING));
			return new String(Base64.encodeBase64(rawHmac));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	// ISO-8601 in UTC, e.g. 2015-06-01T10:00:00Z
	private String timestamp() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date());
	}

	private String canonicalize(SortedMap<String, String> sortedParams) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			buffer.append(percentEncodeRfc3986(entry.getKey())).append("=")
					.append(percentEncodeRfc3986(entry.getValue()));
		}
		return buffer.toString();
	}

	// space as %20, '*' as %2A and '~' left literal; null is encoded as ""
	private String percentEncodeRfc3986(String s) {
		String value = (s == null) ? "" : s;
		String out;
		try {
			out = URLEncoder.encode(value, CHARACTER_ENCODING)
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			out = value;
		}
		return out;
	}
}
