/*
 * Uploads the products queued in ProductBuffer as one tab-separated listing feed, then moves them
 * to LastBuffer to be tracked. onStartCommand first checks connectivity. When offline it schedules
 * itself to run again with a growing delay and posts a notification. When online it reads the
 * queue, fills the fields amazonUser and flatFile, and starts ListWithFlatFile. That task signs
 * and posts the feed off the main thread, and its onPostExecute uses the returned submission id to
 * stamp the products and hand them over. The fields are written on the main thread before the task
 * starts, and the task's callbacks read them back.
 */
package com.melreTia.marketplacequicklister;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melreTia.databases.LastBuffer;
import com.melreTia.databases.ProductBuffer;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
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

public class SubmitFeedService extends Service {

    /**
     * Set in onStartCommand before any task is started, then read by the tasks' callbacks to stamp
     * and move the same products that went into the feed.
     */
    Vector<ProductDetails> listingProducts;
    AmazonUser amazonUser;
    ProductBuffer buffer;
    /**
     * Written by createFeedForListing and read in doInBackground, so the feed must be built before
     * ListWithFlatFile is executed.
     */
    String flatFile;
    static final String ALGORITHM = "HmacSHA256";
    /**
     * Used by urlEncode, so every query value is percent-encoded as UTF-8.
     */
    static final String CHARACTER_ENCODING = "UTF-8";


    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SubmitFeed", "service started");
        ConnectionDetector detector = new ConnectionDetector(this);

        // Offline path: retry later with a longer wait and tell the user that products are still
        // queued.
        if (!detector.isConnectingToInternet()) {

            SharedPreferences shrTime = getSharedPreferences("listingTime", MODE_PRIVATE);
            // Backoff trace: with no stored value the wait is 300000 ms (5 minutes), and each
            // offline start stores the wait plus 300000. So successive offline starts wait 5, 10
            // and then 15 minutes until a connected start clears the preference.
            int timeInterval = shrTime.getInt("ketTime", 60000 * 5);
            Intent intentId = new Intent(this, SubmitFeedService.class);
            // The same intent, request code 0 and flags 0 give back the same PendingIntent, so
            // this alarm replaces any retry alarm set earlier instead of adding another.
            PendingIntent pintent = PendingIntent.getService(this, 0, intentId, 0);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeInterval, pintent);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("Please Connect to internet.");
            builder.setContentText("You Have products waiting to be listed.");
            builder.setSmallIcon(R.drawable.app_icon);
            builder.setAutoCancel(true);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = builder.build();
            // Id 2 is shared with the failure notification in onPostExecute, so whichever is
            // posted later replaces the other.
            manager.notify(2, notification);
            SharedPreferences sharedPreferences = getSharedPreferences("listingTime", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("ketTime", timeInterval + (60000 * 5));
            editor.commit();
            stopSelf();

        } else {

            // Clearing listingTime resets the backoff, so the next offline start waits the default
            // 5 minutes again.
            SharedPreferences shrListingTime = getSharedPreferences("listingTime", MODE_PRIVATE);
            SharedPreferences.Editor editor1 = shrListingTime.edit();
            editor1.clear();
            editor1.commit();
            buffer = new ProductBuffer(this);
            buffer.open();
            // A null result ends the service without uploading. An empty but non-null vector still
            // goes on and submits a feed that holds only the header lines.
            listingProducts = buffer.readBuffer();
            if (listingProducts != null) {

                // Order matters: doInBackground reads both amazonUser and flatFile, so both are
                // set before execute is called.
                amazonUser = getAmazonUser();
                createFeedForListing(listingProducts);
                ListWithFlatFile sendData = new ListWithFlatFile();
                sendData.execute();
            } else {
                stopSelf();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service, so later
        // runs depend on the alarms set here and in onPostExecute.
        return START_NOT_STICKY;
    }

    /**
     * Returns null when opening or reading the settings database throws SQLiteException.
     */
    private AmazonUser getAmazonUser() {

        AmazonUser amazonUser = null;
        try {
            SettingsHandler settingsHandler = new SettingsHandler(this);
            settingsHandler.open();
            amazonUser = settingsHandler.getUserDetails();
            Log.i("UserAccessKey", amazonUser.getAccesskey());

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return amazonUser;
    }

    /**
     * Reads the stream to its end through a DigestInputStream, so the digest covers every byte.
     * The 16-byte MD5 is then Base64-encoded into a 24-character header value. The stream is
     * consumed and cannot be read again.
     */
    public static String computeContentMD5HeaderValue(InputStream fis)
            throws IOException, NoSuchAlgorithmException {
        DigestInputStream dis = new DigestInputStream(fis,
                MessageDigest.getInstance("MD5"));
        byte[] buffer = new byte[8192];
        while (dis.read(buffer) > 0)
            ;
        String md5Content = new String(Base64.encodeBase64(dis
                .getMessageDigest().digest()));
        return md5Content;
    }

    /**
     * Turns URLEncoder's form encoding into strict percent-encoding. For example, "a b*~" becomes
     * "a+b*%7E" and then "a%20b%2A~". Null input is encoded as an empty string, and the result is
     * null if UTF-8 is rejected.
     */
    private static String urlEncode(String rawValue) {
        String value = (rawValue == null) ? "" : rawValue;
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
     * Formats the current instant as UTC in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern. The value is
     * created once per request because the same string goes to the signer and to the Timestamp
     * parameter.
     */
    private String getTimeStamp() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String nowAsString = df.format(new Date());
        return nowAsString;
    }

    /**
     * Posts flatFile as a feed in the background. The result is handled back on the main thread.
     */
    private class ListWithFlatFile extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        /**
         * Runs on the main thread with the response body from doInBackground, which is null when
         * the request failed.
         */
        @Override
        protected void onPostExecute(String s) {
            String responseCode = ListingParser.parse(s);
            // Without a submission id the feed was not taken, so the products stay queued.
            if (responseCode == null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(SubmitFeedService.this);
                builder.setContentTitle("Could not Connect to Server. Please Try Again.");
                builder.setContentText("You Have products waiting to be listed.");
                builder.setSmallIcon(R.drawable.app_icon);
                builder.setAutoCancel(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, builder.build());
                stopSelf();
                return;
            }
            // Every product in this run gets the same submission id and starts as Pending.
            for (ProductDetails details : listingProducts) {
                details.setFeedSubmissionId(responseCode);
                details.setStatus("Pending");
            }
            LastBuffer listHandler = new LastBuffer(SubmitFeedService.this);
            try {
                listHandler.open();
                // The queue is deleted only after at least one row was inserted into LastBuffer.
                // If the insert fails or throws, the products stay in ProductBuffer and go into
                // the feed again on the next connected start.
                if (listHandler.insert(listingProducts) > 0) {
                    buffer.open();
                    buffer.delete();
                    Intent intent = new Intent(SubmitFeedService.this, QListerService.class);
                    PendingIntent pintent = PendingIntent.getService(SubmitFeedService.this, 0, intent, 0);
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Starts QListerService after 900000 ms (15 minutes) and then about every 15
                    // minutes. Reusing request code 0 replaces any earlier repeating alarm for the
                    // same intent.
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 15, 1000 * 60 * 15, pintent);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            // Reached whether or not the move succeeded, so each run ends the service once the
            // result is handled.
            stopSelf();
        }

        /**
         * Builds a signed query-string request and sends the feed as the POST body. Returns the
         * raw response text, or null on IOException or when MD5 is unavailable.
         */
        @Override
        protected String doInBackground(Void... params) {
            AmazonSignatureHelper signature = new AmazonSignatureHelper();
            String timestamp = getTimeStamp();

            // The timestamp and feed type given to the signer are the same values placed in the
            // query below.
            String listingSitgn = signature.getListingSign(amazonUser, timestamp, "_POST_FLAT_FILE_LISTINGS_DATA_");
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(amazonUser.getMwsEndPoint() + "/?");
            urlBuilder.append("AWSAccessKeyId=" + urlEncode(amazonUser.getAccesskey()) + "&");
            urlBuilder.append("Action=" + urlEncode("SubmitFeed") + "&");
            urlBuilder.append("Merchant=" + urlEncode(amazonUser.getMarchantId()) + "&");
            urlBuilder.append("SignatureVersion=" + urlEncode("2") + "&");
            urlBuilder.append("Timestamp=" + urlEncode(timestamp) + "&");
            urlBuilder.append("Version=" + urlEncode("2009-01-01") + "&");
            urlBuilder.append("Signature=" + urlEncode(listingSitgn) + "&");
            urlBuilder.append("SignatureMethod=" + urlEncode("HmacSHA256") + "&");
            urlBuilder.append("FeedType=" + urlEncode("_POST_FLAT_FILE_LISTINGS_DATA_") + "&");
            urlBuilder.append("MarketplaceIdList.Id.1=" + urlEncode(amazonUser.getMarketPlace()) + "&");
            urlBuilder.append("PurgeAndReplace=" + urlEncode("false"));

            Log.i("Url", urlBuilder.toString());

            // The MD5 is taken over these bytes; the body sent must be byte-identical for the
            // Content-MD5 header to match, and StringEntity sends the text as ISO-8859-1.
            InputStream is = new ByteArrayInputStream(flatFile.getBytes(Charset.forName("ISO-8859-1")));

            try {

                // This call consumes the stream, so the body is posted from flatFile itself rather
                // than from this stream.
                String md5CheckSum = computeContentMD5HeaderValue(is);
                Log.i("Content-MD5", md5CheckSum);

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(urlBuilder.toString());
                StringEntity entity = new StringEntity(flatFile);

                post.setEntity(entity);
                post.setHeader("Content-MD5", md5CheckSum);
                // The declared charset matches the ISO-8859-1 bytes that the checksum was taken
                // over.
                post.setHeader("Content-Type", "text/tab-separated-values; charset=iso-8859-1");
                HttpResponse response = client.execute(post);
                HttpEntity responseEntity = response.getEntity();
                String result = EntityUtils.toString(responseEntity);
                Log.i("Result", result);

                return result;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Posts the products as JSON, together with the stored email, to a fixed URL. Its callback
     * then moves the queue to LastBuffer on a 10-minute polling schedule.
     */
    private class SendDataTOServer extends AsyncTask<Vector<ProductDetails>, Void, String> {
        /**
         * Filled in onPreExecute on the main thread before doInBackground reads it.
         */
        String emilId;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            LastBuffer listHandler = new LastBuffer(SubmitFeedService.this);
            try {
                listHandler.open();
                if (listHandler.insert(listingProducts) > 0) {
                    buffer.open();
                    buffer.delete();
                    Intent intent = new Intent(SubmitFeedService.this, QListerService.class);
                    PendingIntent pintent = PendingIntent.getService(SubmitFeedService.this, 0, intent, 0);
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // 600000 ms (10 minutes) for the first start and for each repeat.
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 10, 1000 * 60 * 10, pintent);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences sharedPreferences = getSharedPreferences("amazonUserDetails", MODE_PRIVATE);
            // When no email has been stored, the literal "N/A" is sent.
            emilId = sharedPreferences.getString("keyEmail", "N/A");

        }

        @Override
        protected String doInBackground(Vector<ProductDetails>... params) {


            // Only the first vector passed to execute is used.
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
                    jsonObject.put("feedSubmissionId", details.getFeedSubmissionId());
                    jsonObject.put("status", details.getStatus());
                    productArray.put(jsonObject);
                }
                // The array is stored as its JSON text, so the server receives "product" as a
                // string rather than as a nested array.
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


    }

    /**
     * Writes the template line and then the column header row twice, as the second and third lines
     * of the feed. After that it writes one row per product that fills only the first six of the
     * nineteen columns. For example, sku A1, price 9.99, quantity 3 and asin X give
     * "A1\t9.99\t3\tX\tASIN\tNew\n".
     */
    private void createFeedForListing(Vector<ProductDetails> listingProducts) {

        StringBuilder flatFileBuilder = new StringBuilder();
        flatFileBuilder.append("TemplateType=Offer").append("\t");
        flatFileBuilder.append("Version=2014.0723").append("\n");
        for (int count = 0; count < 2; count++) {
            flatFileBuilder.append("sku").append("\t");
            flatFileBuilder.append("price").append("\t");
            flatFileBuilder.append("quantity").append("\t");
            flatFileBuilder.append("product-id").append("\t");
            flatFileBuilder.append("product-id-type").append("\t");
            flatFileBuilder.append("condition-type").append("\t");
            flatFileBuilder.append("condition-note").append("\t");
            flatFileBuilder.append("ASIN-hint").append("\t");
            flatFileBuilder.append("title").append("\t");
            flatFileBuilder.append("product-tax-code").append("\t");
            flatFileBuilder.append("operation-type").append("\t");
            flatFileBuilder.append("sale-price").append("\t");
            flatFileBuilder.append("sale-start-date").append("\t");
            flatFileBuilder.append("sale-end-date").append("\t");
            flatFileBuilder.append("leadtime-to-ship").append("\t");
            flatFileBuilder.append("launch-date").append("\t");
            flatFileBuilder.append("is-giftwrap-available").append("\t");
            flatFileBuilder.append("is-gift-message-available").append("\t");
            flatFileBuilder.append("fulfillment-center-id").append("\n");
        }
        for (ProductDetails details : listingProducts) {

            flatFileBuilder.append(details.getSku()).append("\t");
            flatFileBuilder.append(details.getPrice()).append("\t");
            flatFileBuilder.append(details.getQuantity()).append("\t");
            flatFileBuilder.append(details.getAsin()).append("\t");
            flatFileBuilder.append("ASIN").append("\t");
            flatFileBuilder.append("New").append("\n");
        }
        // Stored in a field rather than returned because doInBackground reads it later on another
        // thread.
        flatFile = flatFileBuilder.toString();
    }
}
