/*
 * Queues nothing itself: it takes the products waiting in the revise buffer and submits their SKU,
 * price and quantity as one tab-separated feed to the marketplace web service. onStartCommand
 * checks connectivity, reads the buffer, fills the shared fields amazonUser and flatFile, and only
 * then starts ReviseProducts, because the task reads those fields. The task signs and POSTs the
 * feed. On success it stamps each product with the returned submission id, moves the products into
 * LastBuffer, empties the revise buffer and schedules QListerService. When offline, it notifies
 * the user and re-arms itself with a growing delay kept in shared preferences.
 */
package com.melreTia.marketplacequicklister;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melreTia.databases.LastBuffer;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonSignatureHelper;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.ProductDetails;
import com.melreTia.parsers.ListingParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviseProductService extends Service {

	/**
	 * Opened in onStartCommand and opened again in the task's onPostExecute before its rows are
	 * deleted.
	 */
	ReviseBuffer buffer;
	AmazonUser amazonUser;
	Vector<ProductDetails> listingProducts;
	String flatFile;

	/**
	 * Sent as the SignatureMethod query value.
	 */
	static final String ALGORITHM = "HmacSHA256";
	static final String CHARACTER_ENCODING = "UTF-8";

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed; restarts
	 * come only from the alarms set here and in the task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("ReviseService", "service started");

		ConnectionDetector connectionDetector = new ConnectionDetector(this);
		if (!connectionDetector.isConnectingToInternet()) {

			SharedPreferences shr = getSharedPreferences("reviseTime", MODE_PRIVATE);
			// Back-off delay in milliseconds, 300000 (five minutes) when unset.
			int timeInterval = shr.getInt("timeSet", 300000);
			
			Intent intentId = new Intent(this, ReviseProductService.class);
			// Request code 0 with the same intent matches any earlier alarm for this service, so
			// setting it replaces that alarm rather than adding another.
			PendingIntent pintent = PendingIntent
					.getService(this, 0, intentId, 0);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + timeInterval, pintent);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);

			builder.setContentTitle("Please Connect to internet.");
			builder.setContentText("You have products waiting to be revised.");
			builder.setSmallIcon(R.drawable.app_icon);
			builder.setAutoCancel(true);

			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			// Id 2 is shared with the failure notice in ReviseProducts, so each replaces the other
			// instead of stacking.
			manager.notify(2, notification);

			SharedPreferences sharedPreferences = getSharedPreferences(
					"reviseTime", MODE_PRIVATE);
			android.content.SharedPreferences.Editor editor = sharedPreferences
					.edit();

			// Grows the delay by five minutes per offline attempt: 300000 ms is used first and
			// 600000 is stored, then 600000 is used and 900000 is stored, and so on.
			editor.putInt("timeSet", 300000+timeInterval);
			editor.commit();

			stopSelf();
		} else {
			
			SharedPreferences shared = getSharedPreferences("reviseTime", MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			// Clearing the preferences resets the back-off, so the next offline run starts again
			// from 300000 ms.
			editor.clear();
			editor.commit();
			
			buffer = new ReviseBuffer(this);
			buffer.open();

			// A null result means nothing to revise, and the service stops without contacting the
			// server.
			listingProducts = buffer.readBuffer();

			if (listingProducts != null) {
				amazonUser = getAmazonUser();

				createFeedForListing(listingProducts);
				Log.i("FlatFile", flatFile);

				// Runs after createFeedForListing because the task reads flatFile, amazonUser and
				// listingProducts from the fields.
				new ReviseProducts().execute();
			} else {
				stopSelf();
			}

			
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returns null when reading the settings database throws SQLiteException.
	 */
	private AmazonUser getAmazonUser() {
		AmazonUser acUser = null;
		try {
			SettingsHandler handler = new SettingsHandler(this);
			handler.open();
			acUser = handler.getUserDetails();
			Log.i("UserAccessKey", acUser.getAccesskey());
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return acUser;
	}

	/**
	 * Builds a header row and then one row per product, with columns separated by tabs and rows
	 * ending in newlines. For a product with SKU A1, price 9.99 and quantity 3, the row is
	 * "A1\t9.99\t3\n". Each value is appended in its string form.
	 */
	private void createFeedForListing(Vector<ProductDetails> listingProducts) {

		StringBuilder flatFileBuilder = new StringBuilder();

		flatFileBuilder.append("sku").append("\t").append("price").append("\t")
				.append("quantity").append("\n");

		for (ProductDetails product : listingProducts) {

			flatFileBuilder.append(product.getSku()).append("\t")
					.append(product.getPrice()).append("\t")
					.append(product.getQuantity()).append("\n");
		}

		flatFile = flatFileBuilder.toString();

	}

	/**
	 * Does the network work off the main thread and returns the raw response body, or null on
	 * failure. onPostExecute then runs on the main thread and decides whether the queued products
	 * move on.
	 */
	private class ReviseProducts extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			AmazonSignatureHelper signatureHelper = new AmazonSignatureHelper();

			// The same timestamp string goes into the signature and the Timestamp parameter, so
			// the server can recompute a matching signature.
			String timeStamp = getTimeStamp();
			String listingSign = signatureHelper.getListingSign(amazonUser,
					timeStamp, "_POST_FLAT_FILE_PRICEANDQUANTITYONLY_UPDATE_DATA_");

			StringBuilder urlBuilder = new StringBuilder();
			// Every parameter value goes through urlEncode, so the encoded query matches the
			// encoding the signature is expected to use.
			urlBuilder.append(amazonUser.getMwsEndPoint() + "/?");
			urlBuilder.append("AWSAccessKeyId="
					+ ReviseProductService.urlEncode(amazonUser.getAccesskey())
					+ "&");
			urlBuilder.append("Action="
					+ ReviseProductService.urlEncode("SubmitFeed") + "&");
			urlBuilder.append("Merchant="
					+ ReviseProductService.urlEncode(amazonUser.getMarchantId())
					+ "&");
			urlBuilder.append("SignatureVersion="
					+ ReviseProductService.urlEncode("2") + "&");
			urlBuilder.append("Timestamp="
					+ ReviseProductService.urlEncode(timeStamp) + "&");
			urlBuilder.append("Version="
					+ ReviseProductService.urlEncode("2009-01-01") + "&");
			urlBuilder.append("Signature="
					+ ReviseProductService.urlEncode(listingSign) + "&");
			urlBuilder.append("SignatureMethod="
					+ ReviseProductService.urlEncode(ALGORITHM) + "&");
			urlBuilder.append("FeedType="
					+ ReviseProductService.urlEncode("_POST_FLAT_FILE_PRICEANDQUANTITYONLY_UPDATE_DATA_")
					+ "&");

			urlBuilder.append("MarketplaceIdList.Id.1="
					+ ReviseProductService.urlEncode(amazonUser.getMarketPlace())
					+ "&");
			urlBuilder.append("PurgeAndReplace="
					+ ReviseProductService.urlEncode("false"));

			Log.i("Url", urlBuilder.toString());

			// The Content-MD5 header is taken over these bytes of flatFile, the ISO-8859-1 bytes
			// that StringEntity sends.
			InputStream is = new ByteArrayInputStream(flatFile.getBytes(Charset.forName("ISO-8859-1")));

			try {
				// Reading the stream consumes it; the bytes actually sent come from a separate
				// StringEntity built on flatFile.
				String md5CheckSum = computeContentMD5HeaderValue(is);
				Log.i("Content-MD5", md5CheckSum);

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urlBuilder.toString());
				post.setEntity(new StringEntity(flatFile));
				post.setHeader("Content-MD5", md5CheckSum);
				post.setHeader("Content-Type", "text/tab-separated-values; charset=iso-8859-1");
				HttpResponse response = client.execute(post);

				HttpEntity entity = response.getEntity();

				String res = EntityUtils.toString(entity);
				Log.i("Result", res);
				return res;

			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			String responseCode = ListingParser.parse(result);
			// Without a submission id the feed was not taken, so the products stay queued.
			if (responseCode == null) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						ReviseProductService.this);
				builder.setContentTitle("Could not Connect to Server. Please Try Again.");
				builder.setContentText("You have products waiting to be revised.");
				builder.setSmallIcon(R.drawable.app_icon);
				builder.setAutoCancel(true);
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, builder.build());
				stopSelf();
				return;
			}

			for (ProductDetails product : listingProducts) {

				// All products in the batch share the one submission id, since they went out in a
				// single feed.
				product.setFeedSubmissionId(responseCode);
				product.setStatus("Pending");
			}

			LastBuffer listHandler = new LastBuffer(
					ReviseProductService.this);
			try {
				listHandler.open();
				long rowsAffected = listHandler.insert(listingProducts);
				// The revise buffer is emptied only when the insert reports at least one row.
				// Otherwise the products stay queued for the next run.
				if (rowsAffected > 0) {

					buffer.open();
					buffer.delete();// to delete all products in the buffer
					
					Intent intent = new Intent(ReviseProductService.this, QListerService.class);
					PendingIntent pintent = PendingIntent
							.getService(ReviseProductService.this, 0, intent, 0);
					AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Fires QListerService about every 15 minutes (900000 ms), first after 15
					// minutes. Reusing request code 0 replaces any earlier schedule for it.
					alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime()
									+ (15 * (60 * 1000)), (15 * (60 * 1000)),
							pintent);
				}

			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			// Reached on success and after a SQLiteException alike, so the service stops once the
			// task ends.
			stopSelf();

		}

	}

	/**
	 * Formats the current time in GMT as yyyy-MM-dd'T'HH:mm:ss'Z', the form used for both the
	 * signature and the query.
	 */
	private String getTimeStamp() {

		SimpleDateFormat simpledateformat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String nowAsString = simpledateformat.format(new Date());

		return nowAsString;
	}

	/**
	 * URLEncoder does form encoding, which writes a space as "+", leaves "*" as is and escapes
	 * "~". The three replacements turn that into strict percent-encoding. For example, "a b*~"
	 * becomes "a%20b%2A~". A null value is treated as "". The method returns null only if UTF-8
	 * were unsupported, and Java requires every platform to support it.
	 */
	private static String urlEncode(String value) {
		if (value == null) {
			value = "";
		}

		String encoded = null;

		try {
			encoded = URLEncoder.encode(value, CHARACTER_ENCODING)
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			System.err.println("Unknown encoding: " + CHARACTER_ENCODING);
			e.printStackTrace();
		}

		return encoded;
	}

	/**
	 * The DigestInputStream updates the MD5 digest with every byte read, so the 16-byte hash is
	 * ready once the loop ends. Base64 of 16 bytes is always 24 characters, ending in "==". The
	 * caller's stream is read to its end.
	 */
	public static String computeContentMD5HeaderValue(InputStream fis)
			throws IOException, NoSuchAlgorithmException {
		DigestInputStream dis = new DigestInputStream(fis,
				MessageDigest.getInstance("MD5"));

		byte[] buffer = new byte[8192];

		// read the whole stream so the digest covers all of it
		while (dis.read(buffer) > 0)
			;

		String md5Content = new String(
				org.apache.commons.codec.binary.Base64.encodeBase64(dis
						.getMessageDigest().digest()));

		return md5Content;
	}

	/**
	 * Posts the given products as JSON and then moves listingProducts from the revise buffer into
	 * LastBuffer, in the same way as ReviseProducts but with a 10-minute QListerService interval.
	 */
	private class SendDataTOServer extends
			AsyncTask<Vector<ProductDetails>, Void, String> {

		String emilId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SharedPreferences sharedPreferences = getSharedPreferences(
					"amazonUserDetails", Context.MODE_PRIVATE);
			// Falls back to "N/A" when no email is stored.
			emilId = sharedPreferences.getString("keyEmail", "N/A");

		}

		@Override
		protected String doInBackground(Vector<ProductDetails>... params) {

			Vector<ProductDetails> product = params[0];
			String url = "http://203.0.113.10/fortest/coinclocks/amazon/productdetail.php";
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);

			JSONObject jObj = new JSONObject();

			try {
				jObj.put("email_id", emilId);

				JSONArray productArray = new JSONArray();

				for (ProductDetails details : product) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("sku", details.getSku());
					jsonObject.put("asin", details.getAsin());
					jsonObject.put("title", details.getTitle());
					jsonObject.put("image_url", details.getImageUrl());
					jsonObject.put("currency", details.getCurrency());
					jsonObject.put("price", details.getPrice());
					jsonObject.put("quantity", details.getQuantity());
					jsonObject.put("sales_rank", details.getSalesRank());
					jsonObject.put("feedSubmissionId",
							details.getFeedSubmissionId());
					jsonObject.put("status", details.getStatus());

					productArray.put(jsonObject);

				}
				// The product list is stored as the text of the JSON array, not as a nested array,
				// so the body carries it as a quoted string.
				jObj.put("product", productArray.toString());

				StringEntity sEntity = new StringEntity(jObj.toString());
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				request.setEntity(sEntity);
				HttpResponse response = client.execute(request);

				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				return result;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				return null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The server's reply is not examined; the move into LastBuffer runs whether or not the
			// POST succeeded.
			super.onPostExecute(result);

			LastBuffer listHandler = new LastBuffer(
					ReviseProductService.this);
			try {
				listHandler.open();
				long rowsAffected = listHandler.insert(listingProducts);
				if (rowsAffected > 0) {

					buffer.open();
					buffer.delete();// to delete all products in the buffer
					
					Intent intent = new Intent(ReviseProductService.this, QListerService.class);
					PendingIntent pintent = PendingIntent
							.getService(ReviseProductService.this, 0, intent, 0);
					AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime()
									+ (10 * (60 * 1000)), (10 * (60 * 1000)),
							pintent);
				}

			} catch (SQLiteException e) {
				e.printStackTrace();
			}

		}

	}	
	
}
