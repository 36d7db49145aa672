package com.melreTia.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Makes the SignatureVersion 2 (HmacSHA256) signatures for the MWS calls. Each method signs
 * exactly the parameters its caller posts, less Signature itself, so the timestamp passed in must
 * be the one that is posted. The marketplace id is taken from getMarketPlace(). A null value is
 * signed as "", as the callers' urlEncode methods send it.
 */
public class AmazonSignatureHelper {

	static final String ALGORITHM = "HmacSHA256";
	static final String CHARACTER_ENCODING = "UTF-8";
	static final String PRODUCTS_PATH = "/Products/2011-10-01";
	static final String SELLERS_PATH = "/Sellers/2011-07-01";
	static final String FEEDS_PATH = "/";

	/**
	 * ListMatchingProducts for the given query, as CollectProductData posts it.
	 */
	public String getProductSign(AmazonUser user, String time, String code) {
		Map<String, String> params = common(user.getAccesskey(), "ListMatchingProducts", "SellerId",
				user.getMarchantId(), time, "2011-10-01");
		params.put("MarketplaceId", user.getMarketPlace());
		params.put("Query", code);
		return sign(params, user.getSecretekey(), user.getMwsEndPoint(), PRODUCTS_PATH);
	}

	/**
	 * GetLowestOfferListingsForASIN for new items, excluding the seller's own offers. The ASINs
	 * are numbered from 1 in list order, as ASINList.ASIN.1, .2 and so on.
	 */
	public String getPriceSign(AmazonUser user, ArrayList<String> asins, String time) {
		Map<String, String> params = common(user.getAccesskey(), "GetLowestOfferListingsForASIN", "SellerId",
				user.getMarchantId(), time, "2011-10-01");
		params.put("MarketplaceId", user.getMarketPlace());
		params.put("ItemCondition", "new");
		params.put("ExcludeMe", "true");
		for (int i = 0; i < asins.size(); i++) {
			params.put("ASINList.ASIN." + (i + 1), asins.get(i));
		}
		return sign(params, user.getSecretekey(), user.getMwsEndPoint(), PRODUCTS_PATH);
	}

	/**
	 * GetFeedSubmissionResult for one feed submission id, as QListerService posts it.
	 */
	public String getFeedSign(AmazonUser user, String time, String feedId) {
		Map<String, String> params = common(user.getAccesskey(), "GetFeedSubmissionResult", "Merchant",
				user.getMarchantId(), time, "2009-01-01");
		params.put("FeedSubmissionId", feedId);
		return sign(params, user.getSecretekey(), user.getMwsEndPoint(), FEEDS_PATH);
	}

	/**
	 * SubmitFeed of the given feed type for the user's marketplace, without purge and replace.
	 */
	public String getListingSign(AmazonUser user, String time, String feedType) {
		Map<String, String> params = common(user.getAccesskey(), "SubmitFeed", "Merchant",
				user.getMarchantId(), time, "2009-01-01");
		params.put("FeedType", feedType);
		params.put("MarketplaceIdList.Id.1", user.getMarketPlace());
		params.put("PurgeAndReplace", "false");
		return sign(params, user.getSecretekey(), user.getMwsEndPoint(), FEEDS_PATH);
	}

	/**
	 * The Sellers API call used to check the credentials typed into the settings screen.
	 */
	public String getVerifSign(String accessKey, String sellerId, String secretKey,
			String mwsEndpoint, String action, String time) {
		Map<String, String> params = common(accessKey, action, "SellerId",
				sellerId, time, "2011-07-01");
		return sign(params, secretKey, mwsEndpoint, SELLERS_PATH);
	}

	// the parameters every call posts, sorted by name; sellerName is SellerId or Merchant
	private static Map<String, String> common(String accessKey, String action, String sellerName,
			String sellerId, String time, String version) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("AWSAccessKeyId", accessKey);
		params.put("Action", action);
		params.put(sellerName, sellerId);
		params.put("SignatureVersion", "2");
		params.put("Timestamp", time);
		params.put("Version", version);
		params.put("SignatureMethod", ALGORITHM);
		return params;
	}

	/**
	 * Base64 HmacSHA256 over "POST\n" + host + "\n" + path + "\n" + the sorted, encoded
	 * parameters.
	 */
	private String sign(Map<String, String> sortedParams, String secretKey, String endpoint,
			String path) {
		return hmac(secretKey, "POST\n" + getHost(endpoint) + "\n" + path + "\n"
				+ canonicalize(sortedParams));
	}

	/**
	 * Base64 HmacSHA256 of data with the key; "" when the key cannot be used (for example an
	 * empty secret key).
	 */
	static String hmac(String secretKey, String data) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(
					(secretKey == null ? "" : secretKey).getBytes(CHARACTER_ENCODING), ALGORITHM));
			return new String(Base64.encodeBase64(mac.doFinal(data.getBytes(CHARACTER_ENCODING))));
		} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException
				| IllegalArgumentException e) {
			// SecretKeySpec refuses an empty key with IllegalArgumentException
			e.printStackTrace();
		}
		return "";
	}

	// name=value pairs joined with "&", in the map's (sorted) order
	static String canonicalize(Map<String, String> sortedParams) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			buffer.append(urlEncode(entry.getKey())).append("=")
					.append(urlEncode(entry.getValue()));
		}
		return buffer.toString();
	}

	/**
	 * The lower-case host of an endpoint such as "https://mws.amazonservices.com", without scheme,
	 * port or path.
	 */
	private static String getHost(String endpoint) {
		String host = endpoint == null ? null : URI.create(endpoint.trim()).getHost();
		return host == null ? "" : host.toLowerCase(Locale.US);
	}

	// RFC 3986 percent-encoding; null is encoded as ""
	static String urlEncode(String rawValue) {
		String value = (rawValue == null) ? "" : rawValue;
		String encoded = null;
		try {
			encoded = URLEncoder.encode(value, CHARACTER_ENCODING)
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
}
