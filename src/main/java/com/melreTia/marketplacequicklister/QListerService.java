/*
 * Checks pending feed submissions and then syncs the local product buffer with the back end, as a
 * started service that cannot be bound. onStartCommand reads the feed ids awaiting a check from
 * LastBuffer and loads the stored user. GetFeedStatus asks the user's MWS endpoint for each feed's
 * result; for each finished report it marks the feed in the buffer, posts a notification and drops
 * the SKUs listed as failed. updateData then sends the remaining buffer rows through
 * SendDataTOServer, which updates the product table, clears the buffer on success and stops the
 * service. When offline, the service schedules itself again five minutes later instead.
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
import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonSignatureHelper;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.ProductDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QListerService extends Service {

    /**
     * Feed submission ids awaiting a status check; GetFeedStatus pairs its results with these by
     * index.
     */
    ArrayList<String> productList;
    AmazonUser amazonUser;
    String responseString;
    /**
     * Opened in getProductList, which onStartCommand calls before any other use, so every later
     * use assumes it is set.
     */
    LastBuffer buffer;
    ArrayList<String> errorSku;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        ConnectionDetector detector;
        detector = new ConnectionDetector(this);
        // START_NOT_STICKY keeps the system from restarting the service itself, so the alarm set
        // in startQlisterAgain is the only retry.
        if (!detector.isConnectingToInternet()) {
            startQlisterAgain();
            return Service.START_NOT_STICKY;
        }


        Log.i("Qlister Service", "Service Started");
        productList = getProductList();
        // With no feed ids to check or no saved user, the run ends without any network call.
        if (productList == null || productList.size() == 0) {
            stopSelf();
        } else {
            amazonUser = getAmazonUser();
            if (amazonUser == null) {
                stopSelf();
            } else {
                new GetFeedStatus().execute(productList);
            }
        }


        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts every buffered product to the back end, then records them in the product table on the
     * UI thread; the result is the response body, or null on any failure.
     */
    private class SendDataTOServer extends AsyncTask<Vector<ProductDetails>, Void, String> {
        Vector<ProductDetails> productDetailsList;
        String emilId;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (productDetailsList != null) {
                Log.i("SKU", productDetailsList.get(0).getSku());
                ProductListHandler dataHandler = new ProductListHandler(QListerService.this);
                dataHandler.open();

                // The local table is updated even when the send failed; a zero count with a reply
                // leaves the buffer in place and raises no notice.
                long i = dataHandler.update(productDetailsList);
                // The rows leave the buffer only once the back end has taken them; otherwise they
                // are sent again with the next report.
                if (i > 0 && s != null) {

                    buffer.open();
                    buffer.deleteAll();
                } else if (s == null) {
                    // Uses notification id 8, the same id as the offline notice, so each replaces
                    // the other.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(QListerService.this);
                    builder.setContentTitle("Could not Connect to Server. Please Try Again.");
                    builder.setContentText("You inventory need to be updated");
                    builder.setSmallIcon(R.drawable.app_icon);
                    builder.setAutoCancel(true);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(8, builder.build());
                }
            }
            stopSelf();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SharedPreferences sharedPreferences = getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
            // Read on the UI thread before doInBackground starts; "N/A" is sent when no email is
            // saved.
            emilId = sharedPreferences.getString("keyEmail", "N/A");
        }

        @Override
        protected String doInBackground(Vector<ProductDetails>... params) {
            productDetailsList = params[0];
            URL url;
            try {
                url = new URL(System.getProperty("backend.url", "https://203.0.113.10") + "/api/productdetail.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Connect and read are each capped at 10 seconds, and a timeout returns null like
                // the other failures.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.connect();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email_id", emilId);
                JSONArray jsonArray = new JSONArray();
                for (ProductDetails products : productDetailsList) {
                    JSONObject details = new JSONObject();
                    details.put("sku", products.getSku());
                    details.put("asin", products.getAsin());
                    details.put("title", products.getTitle());
                    details.put("image_url", products.getImageUrl());
                    details.put("currency", products.getCurrency());
                    details.put("price", products.getPrice());
                    details.put("quantity", products.getQuantity());
                    details.put("sales_rank", products.getSalesRank());
                    details.put("feedSubmissionId", products.getFeedSubmissionId());
                    details.put("status", products.getStatus());
                    jsonArray.put(details);
                }
                // The array goes in as its string form, so "product" arrives as JSON text inside
                // the outer object, not as a nested array.
                jsonObject.put("product", jsonArray.toString());

                OutputStream os = conn.getOutputStream();
                os.write(jsonObject.toString().getBytes());
                os.close();


                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so a multi-line reply is joined into one string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String result = response.toString();
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fetches the GetFeedSubmissionResult report for each feed id. Results come back in feed-id
     * order, or as null if any request fails.
     */
    private class GetFeedStatus extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
        String timeStamp;
        String signature;
        ArrayList<String> reslutData;
        ArrayList<NameValuePair> postData;
        ArrayList<String> feedIds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Taken once on the UI thread, so every request in this run is signed with the same
            // timestamp.
            timeStamp = getTimeStamp();
            reslutData = new ArrayList<>();

        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            super.onPostExecute(strings);

            // A null list skips the reports, but updateData still runs, so buffered rows are sent
            // anyway.
            if (strings != null) {
                for (int j = 0; j < strings.size(); j++) {

                    // Reports still in progress are left untouched, so their feed ids stay pending
                    // for the next run.
                    if (!strings.get(j).contains("FeedProcessingResultNotReady")) {

                        buffer.open();
                        buffer.updateStatus(feedIds.get(j));


                        // Ids start at 10, so they never clash with notification 8. E.g. ready
                        // reports at positions 0 and 2 get ids 10 and 12, and the distinct request
                        // codes keep their pending intents from overwriting each other's extras.
                        showNotification(strings.get(j), j + 10);

                        String delim = "\n";
                        String[] dataarray = strings.get(j).split(delim);
                        errorSku = new ArrayList<>();

                        // report lines after the header rows hold the failed SKUs
                        if (dataarray.length > 4) {

                            for (int i = 0; i < dataarray.length; i++) {
                                if (i > 4) {

                                    delim = "\t";
                                    String[] errosarray = dataarray[i].split(delim);
                                    // A tab-separated line needs at least 4 fields; field 1 is the
                                    // SKU removed from the buffer for this feed, and field 3 is
                                    // only logged.
                                    if (errosarray.length > 3) {
                                        Log.i(errosarray[3], errosarray[1]);
                                        buffer.open();
                                        buffer.deleteProduct(errosarray[1], feedIds.get(j));
                                    }
                                }
                            }
                        }


                    }
                }
            }
            updateData();
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... params) {

            feedIds = params[0];
            AmazonSignatureHelper signatureHelper = new AmazonSignatureHelper();

            for (String feedId : feedIds) {
                // The signature covers the user's credentials, the shared timestamp and this feed
                // id, so it must agree with the parameters posted below.
                signature = signatureHelper.getFeedSign(amazonUser, timeStamp, feedId);

                postData = new ArrayList<NameValuePair>();

                postData.add(new BasicNameValuePair("AWSAccessKeyId", amazonUser.getAccesskey()));
                postData.add(new BasicNameValuePair("Action", "GetFeedSubmissionResult"));
                postData.add(new BasicNameValuePair("Merchant", amazonUser.getMarchantId()));
                postData.add(new BasicNameValuePair("SignatureVersion", "2"));
                postData.add(new BasicNameValuePair("Timestamp", timeStamp));
                postData.add(new BasicNameValuePair("Version", "2009-01-01"));
                postData.add(new BasicNameValuePair("Signature", signature));
                postData.add(new BasicNameValuePair("SignatureMethod", "HmacSHA256"));
                postData.add(new BasicNameValuePair("FeedSubmissionId", feedId));
                // A new client and POST for each feed id; parameters are form-encoded as UTF-8,
                // and the whole body is read into one string.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(amazonUser.getMwsEndPoint());
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    String res = EntityUtils.toString(httpResponse.getEntity());
                    reslutData.add(res);
                } catch (SocketTimeoutException e) {
                    // A timeout ends the whole batch with null, the same as the other I/O errors
                    // below.
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A missing result would shift every later one onto the wrong feed id.
                    return null;
                }

            }


            return reslutData;
        }


    }

    private void updateData() {
        buffer.open();
        // Reopens the buffer before reading; a null list means nothing to send, and the service
        // stops.
        Vector<ProductDetails> productDetailsList = buffer.getProductList();
        if (productDetailsList != null) {
            new SendDataTOServer().execute(productDetailsList);
        } else {
            stopSelf();
        }
    }


    private String getTimeStamp() {
        // Formats a UTC time with a literal Z; the time zone must be set here, or local time would
        // be labelled as UTC.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String nowAsString = df.format(new Date());
        return nowAsString;
    }

    /**
     * Posts a notification that opens ShowResult with the full report text under "details";
     * requestCode is both the pending intent code and the notification id.
     */
    private void showNotification(String data, int requestCode) {


        Log.i("Data:", data);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Amazon report is ready");
        Intent intent = new Intent(QListerService.this, ShowResult.class);
        intent.putExtra("details", data);

        PendingIntent pi = PendingIntent.getActivity(QListerService.this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentText("Click here for details..");
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) QListerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify(requestCode, notification);
        intent.removeExtra("details");
    }

    private ArrayList<String> getProductList() {
        // Creates the buffer that the rest of the service uses and returns the feed ids still
        // awaiting a status check.
        buffer = new LastBuffer(this);
        buffer.open();
        productList = buffer.getProductListForStatusCheck();
        return productList;
    }

    /**
     * Returns the saved user details, or null when none exist or the read throws SQLiteException.
     */
    private AmazonUser getAmazonUser() {
        AmazonUser amazonUser = null;
        try {
            SettingsHandler settingsHandler = new SettingsHandler(this);
            settingsHandler.open();
            amazonUser = settingsHandler.getUserDetails();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return amazonUser;
    }

    public void startQlisterAgain() {
        Intent intentId = new Intent(this, QListerService.class);
        // Request code 0 with no flags means repeated calls reuse one pending intent, so a new
        // alarm replaces an earlier one.
        PendingIntent pintent = PendingIntent.getService(this, 0, intentId, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 300000 ms is five minutes of elapsed time, counted through sleep, and the alarm wakes
        // the device.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 300000, pintent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Please Connect to internet.");
        builder.setContentText("You inventory need to be updated");
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) QListerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify(8, notification);
        stopSelf();
    }
}
