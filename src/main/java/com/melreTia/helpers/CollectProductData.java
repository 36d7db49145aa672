/*
 * Runs a two-step product search for a code or name and then opens a list screen.
 * prepairDataforHttpCall takes a GMT timestamp and a signature, then starts GetMatchingProducts.
 * That task posts a ListMatchingProducts form to the MWS endpoint and turns the reply into a JSON
 * array with ProductParser. If products come back, LoadPrice posts GetLowestOfferListingsForASIN
 * for their asin values, adds price and currency to each object and hands the array as a string to
 * ListAmazonProduct. Both requests reuse the time and helper fields set in prepairDataforHttpCall,
 * so that method must run first on each instance.
 */
package com.melreTia.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.melreTia.marketplacequicklister.ListAmazonProduct;
import com.melreTia.marketplacequicklister.R;
import com.melreTia.parsers.LowestPriceParser;
import com.melreTia.parsers.ProductParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CollectProductData {

	// for collecting further product detail from amazon
	// using user amazon profile details
	AmazonUser user;
	/**
	 * Created for each search and reused by LoadPrice to sign the price request.
	 */
	AmazonSignatureHelper helper;
	Context myContext;
	/**
	 * Both signatures and both posted Timestamp values use this one string, so what is signed and
	 * what is sent agree.
	 */
	String time;

	public CollectProductData(Context context, AmazonUser amazonUser) {
		myContext = context;
		user = amazonUser;
	}

	/**
	 * Must be called where an AsyncTask may be started, the UI thread, because the tasks show a
	 * ProgressDialog and run onPostExecute there.
	 */
	public void prepairDataforHttpCall(String code) {
		time = getTimeStamp();
		// SignatureHelper class object for generating signature key
		helper = new AmazonSignatureHelper();
		// The code is signed here with the same time that is later posted, and it is sent
		// unchanged as the Query value.
		String signature = helper.getProductSign(user, time, code);
		Log.i("Signature", signature);
		
		// data filled in array for making url to http call
		new GetMatchingProducts().execute(new String[] { user.getAccesskey(),
				user.getMarketPlace(), user.getMarchantId(), time, signature,
				code, user.getMwsEndPoint() });
	}

	// time stamp for creating signature
	@SuppressLint("SimpleDateFormat")
	private String getTimeStamp() {
		// Seconds precision in GMT with no zone suffix; for example, 14:05:09 local time in a
		// GMT+2 zone is written as T12:05:09.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String nowAsString = df.format(new Date());
		return nowAsString;
	}

	// AsyncTask for getting Products
	// Matching to barcode or product name
	private class GetMatchingProducts extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		ArrayList<NameValuePair> postData;
		// set when the search failed unexpectedly; reported on the UI thread
		boolean failed;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(myContext);
			dialog.setTitle("Please Wait");
			dialog.setMessage("Searching For Products");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// params holds, by index: 0 access key, 1 marketplace, 2 marchant id, 3 timestamp, 4
			// signature, 5 search code, 6 MWS endpoint, in the order prepairDataforHttpCall builds
			// them.
			postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("AWSAccessKeyId", params[0]));
			postData.add(new BasicNameValuePair("Action",
					"ListMatchingProducts"));
			postData.add(new BasicNameValuePair("SellerId", params[2]));
			postData.add(new BasicNameValuePair("SignatureVersion", "2"));
			postData.add(new BasicNameValuePair("Timestamp", params[3]));
			postData.add(new BasicNameValuePair("Version", "2011-10-01"));
			postData.add(new BasicNameValuePair("Signature", params[4]));
			postData.add(new BasicNameValuePair("SignatureMethod", "HmacSHA256"));
			postData.add(new BasicNameValuePair("MarketplaceId", params[1]));
			postData.add(new BasicNameValuePair("Query", params[5]));

			HttpClient client = new DefaultHttpClient();
			// The endpoint plus the Products path, whose version matches the Version parameter
			// above.
			HttpPost post = new HttpPost(params[6] + "/Products/2011-10-01");
			try {
				post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
				// The body is returned whatever the HTTP status; only an exception leads to null.
				HttpResponse response = client.execute(post);
				String status = EntityUtils.toString(response.getEntity());
				Log.i("Status", status);
				return status;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (failed) {
				Toast.makeText(myContext, "Please try again!!", Toast.LENGTH_LONG).show();
			}
			// Parsing runs even when result is null. A null array from the parser shows the
			// no-product dialog, and any other array starts LoadPrice with the array as text.
			JSONArray products = ProductParser.parse(result);
			if (products == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
				builder.setTitle("Sorry");
				builder.setIcon(R.drawable.error);
				builder.setCancelable(false);
				builder.setMessage(
						"No product found in your market place for the given details.")
						.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				new LoadPrice().execute(new String[] { products.toString() });
			}
		}
	}

	// getting lowest price using AsyncTask
	private class LoadPrice extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		/**
		 * The product array, updated in place with prices and returned as text.
		 */
		JSONArray jArr;
		ArrayList<String> asins;
		ArrayList<NameValuePair> postData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(myContext);
			dialog.setTitle("Please Wait...");
			dialog.setMessage("Fetching Product Price..");
			dialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			try {
				// Collects each product's asin in array order; a product without an asin makes
				// getString throw JSONException, and the task then ends with null.
				asins = new ArrayList<String>();
				jArr = new JSONArray(params[0]);
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject json = jArr.getJSONObject(i);
					asins.add(json.getString("asin"));
				}
				// Reuses the search's timestamp, so the same time is both signed and posted.
				String sign = helper.getPriceSign(user, asins, time);
				postData = new ArrayList<NameValuePair>();
				postData
						.add(new BasicNameValuePair("AWSAccessKeyId", user
								.getAccesskey()));
				postData.add(new BasicNameValuePair("Action",
						"GetLowestOfferListingsForASIN"));
				postData.add(new BasicNameValuePair("SellerId", user
						.getMarchantId()));
				postData.add(new BasicNameValuePair("SignatureVersion", "2"));
				postData.add(new BasicNameValuePair("Timestamp", time));
				postData.add(new BasicNameValuePair("Version", "2011-10-01"));
				postData.add(new BasicNameValuePair("Signature", sign));
				postData.add(new BasicNameValuePair("SignatureMethod",
						"HmacSHA256"));
				postData.add(new BasicNameValuePair("MarketplaceId", user
						.getMarketPlace()));
				postData.add(new BasicNameValuePair("ItemCondition", "new"));
				postData.add(new BasicNameValuePair("ExcludeMe", "true"));

				// Numbering starts at 1, so three products give ASINList.ASIN.1 to
				// ASINList.ASIN.3.
				for (int i = 0; i < asins.size(); i++) {
					postData.add(new BasicNameValuePair("ASINList.ASIN."
							+ (i + 1), asins.get(i))); 
				}
				HttpClient client = new DefaultHttpClient();

				HttpPost post = new HttpPost(user.getMwsEndPoint()
						+ "/Products/2011-10-01");

				post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
				String result = EntityUtils
						.toString(client.execute(post).getEntity());
				LowestPriceParser parser = new LowestPriceParser();
				org.w3c.dom.Document xmldoc = parser.getDomElement(result);
				NodeList nl = xmldoc.getElementsByTagName("LowestOfferListings");
				// The i-th LowestOfferListings element is written into the i-th product, matching
				// by position only. If there are more elements than products, getJSONObject throws
				// and the task returns null.
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					JSONObject json = jArr.getJSONObject(i);
					// An element with no children means no offers were listed, which is recorded
					// as price 0 and currency N/A.
					if (e.hasChildNodes()) {
						ProductPrice productPrice = parser.getValue(e,
								"ListingPrice");
						json.put("price", productPrice.getPrice());
						json.put("currency", productPrice.getCurrency());
					} else {
						json.put("price", "0");
						json.put("currency", "N/A");
					}
				}
				return jArr.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
				e.printStackTrace();
			}

			// Every caught exception ends here with null, which onPostExecute reports with a
			// toast.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A failed price lookup leaves the search screen as it is.
			if (result == null) {
				Toast.makeText(myContext, "Please try again!!", Toast.LENGTH_LONG).show();
				return;
			}
			// display data in list view format
			Intent intent = new Intent(myContext, ListAmazonProduct.class);
			intent.putExtra("data", result);
			myContext.startActivity(intent);
		}
	}
}
