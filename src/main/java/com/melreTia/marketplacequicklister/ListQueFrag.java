/*
 * Shows the products waiting in the local listing queue and submits them as one flat-file feed to
 * the MWS SubmitFeed action. onCreateView reads the queue from ProductBuffer and starts a
 * countdown to the stored trigger time. It then loads product images in LoadBufferProducts before
 * binding HistoryAdapter. Pressing the list button loads the seller's credentials into amazonUser,
 * builds a tab-separated feed and posts it in ListWithFlatFile with a signature and a Content-MD5
 * header. When a submission id comes back, the products move to LastBuffer marked Pending, the
 * queue is deleted, a repeating QListerService alarm is set and the stored trigger time is
 * cleared.
 */
package com.melreTia.marketplacequicklister;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreTia.adapters.HistoryAdapter;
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
import java.net.URL;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ListQueFrag extends Fragment implements View.OnClickListener {
    TextView tvCounter,tvEmpty;
    Button list;
    ListView listQue;
    HistoryAdapter adapter;
    Vector<ProductDetails> listBuffer;
    AmazonUser amazonUser;
    ProductBuffer buffer;
    ConnectionDetector detector;


    /**
     * These are the charset used by urlEncode and the algorithm name sent as the SignatureMethod
     * query parameter.
     */
    static final String CHARACTER_ENCODING = "UTF-8";
    static final String ALGORITHM = "HmacSHA256";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.queued_list, container, false);
        tvCounter = (TextView) view.findViewById(R.id.tvCountDown);
        tvEmpty=(TextView)view.findViewById(R.id.tvListEmpty);
        list = (Button) view.findViewById(R.id.imgListNow);
        listQue = (ListView) view.findViewById(R.id.listQueue);
        buffer=new ProductBuffer(getActivity());
        try {
            buffer.open();
            listBuffer=buffer.readBuffer();
            // A null result from readBuffer is how this code learns the queue is empty; the screen
            // then shows only the empty message.
            if(listBuffer==null){
                tvCounter.setVisibility(View.GONE);
                listQue.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("You have no product in the queue for listing.");
            }
            else{
                // The detector is kept in a field because onClick checks connectivity again before
                // submitting.
                detector=new ConnectionDetector(getActivity());
                if(!detector.isConnectingToInternet())
                {
                    Toast.makeText(getActivity(), "Please connect to internet",Toast.LENGTH_SHORT).show();
                }
                else{

                    Log.i("hello","hello");
                    tvCounter.setVisibility(View.VISIBLE);
                    listQue.setVisibility(View.VISIBLE);
                    list.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                    SharedPreferences shr=getActivity().getSharedPreferences("listingTime", Context.MODE_PRIVATE);
                    // The remaining countdown is the stored trigger time minus the uptime clock,
                    // both in milliseconds. E.g. a triggerTime of 5,000,000 with an
                    // elapsedRealtime of 4,400,000 gives 600,000 ms, a ten-minute countdown. The
                    // key defaults to 0 when absent, which gives a negative value. The subtraction
                    // is done in int, so the clock value is cast first.
                    int shrTIme=shr.getInt("triggerTime",0)-(int) SystemClock.elapsedRealtime();
                    Log.i("Triggertime", String.valueOf(shrTIme));
                    Log.i("ElaspedTime", String.valueOf(SystemClock.elapsedRealtime()));
                    MyTimer tim = new MyTimer(shrTIme,1000);
                    tim.start();
                    Log.i("Title",listBuffer.get(0).getTitle());
                    Log.i("Price",listBuffer.get(0).getPrice());
                    // Images are fetched in the background before the adapter is set, so the list
                    // stays empty until LoadBufferProducts finishes.
                    new LoadBufferProducts().execute(listBuffer);
                }


            }

        }
        catch(SQLiteException ex)
        {
            ex.printStackTrace();
        }

        list.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The queue views are hidden right after the submission task starts. If no submission id
        // comes back, ListWithFlatFile calls updateUI to show them again.
        if(detector.isConnectingToInternet()){
            prepareForMwsCall();
            tvCounter.setVisibility(View.GONE);
            listQue.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("You have no product in the queue for listing.");
        }
        else{
            Toast.makeText(getActivity(), "Please connect to internet",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * amazonUser must be set before the task starts, because doInBackground reads it for the
     * endpoint, keys and signature.
     */
    private void prepareForMwsCall() {
        amazonUser = getAmazonUser();
        String flatFile = createFeedForListing(listBuffer);
        new ListWithFlatFile().execute(flatFile);

    }

    /**
     * Shows the queue again, reversing what onClick and MyTimer.onFinish hide.
     */
    public void updateUI(){
        tvCounter.setVisibility(View.VISIBLE);
        listQue.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

    }

    /**
     * Reads the stream to its end through a DigestInputStream, so every byte updates the MD5, then
     * Base64-encodes the 16-byte digest into a 24-character value. The stream is consumed but not
     * closed here.
     */
    public static String computeContentMD5HeaderValue(InputStream fis)
            throws IOException, NoSuchAlgorithmException {
        DigestInputStream dis = new DigestInputStream(fis, MessageDigest.getInstance("MD5"));
        byte[] buffer = new byte[8192];
        // Read stream to EOF as normal...
        while (dis.read(buffer) > 0);

        String md5Content = new String(Base64.encodeBase64(dis.getMessageDigest().digest()));
        return md5Content;
    }

    /**
     * Builds the tab-separated feed: a template line, then the column row written twice by the
     * loop, then one row per product. Each product row fills only the first six columns; e.g. sku
     * "S1", price "9.99", quantity 2 and ASIN "X1" give S1, 9.99, 2, X1, ASIN and New separated by
     * tabs.
     */
    private String createFeedForListing(Vector<ProductDetails> listingProducts) {
        StringBuilder flatFileBuilder = new StringBuilder();
        flatFileBuilder.append("TemplateType=Offer").append("\t").append("Version=2014.0723\n");
        for (int i = 0; i < 2; i++) {
            flatFileBuilder.append("sku").append("\t").append("price").append("\t").append("quantity")
                    .append("\t")
                    .append("product-id").append("\t").append("product-id-type").append("\t")
                    .append("condition-type").append("\t")
                    .append("condition-note").append("\t").append("ASIN-hint").append("\t")
                    .append("title").append("\t")
                    .append("product-tax-code").append("\t").append("operation-type").append("\t")
                    .append("sale-price").append("\t")
                    .append("sale-start-date").append("\t").append("sale-end-date").append("\t")
                    .append("leadtime-to-ship").append("\t")
                    .append("launch-date").append("\t").append("is-giftwrap-available").append("\t")
                    .append("is-gift-message-available")
                    .append("\t").append("fulfillment-center-id").append("\n");
        }

        for (ProductDetails product : listingProducts) {
            flatFileBuilder.append(product.getSku()).append("\t")
                    .append(product.getPrice()).append("\t")
                    .append(product.getQuantity()).append("\t").append(product.getAsin()).append("\t")
                    .append("ASIN").append("\t")
                    .append("New").append("\n");
        }
        return flatFileBuilder.toString();
    }

    /**
     * Reads the stored seller credentials; the result stays null if the settings database throws
     * SQLiteException.
     */
    private AmazonUser getAmazonUser() {
        AmazonUser userDetails = null;
        try {
            SettingsHandler handler = new SettingsHandler(getActivity());
            handler.open();
            userDetails = handler.getUserDetails();
            Log.i("UserAccessKey", userDetails.getAccesskey());
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return userDetails;
    }

    /**
     * Percent-encodes a query value. URLEncoder's form encoding is adjusted so a space becomes
     * %20, '*' becomes %2A and '~' stays literal. E.g. "a b*~" comes out of URLEncoder as
     * "a+b*%7E" and leaves here as "a%20b%2A~". A null input encodes as the empty string.
     */
    private static String urlEncode(String rawValue) {
        String value = (rawValue == null) ? "" : rawValue;
        String encoded = null;

        try {
            encoded = URLEncoder.encode(value, CHARACTER_ENCODING)
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            System.err.println("Unknown encoding: " + CHARACTER_ENCODING);
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Gives the current time in UTC to the second, in the pattern yyyy-MM-dd'T'HH:mm:ss'Z' with T
     * and Z as literal letters.
     */
    private String getTimeStamp() {

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String nowAsString = df.format(new Date());
        return nowAsString;
    }

    /**
     * Posts the feed on a worker thread, then on the UI thread records the result and moves the
     * queue into the submitted store.
     */
    private class ListWithFlatFile extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Please Wait.. Processing Your Request.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String s) {

           // ListingParser turns the response body into the feed submission id, and a null id
           // counts as a failed submission below. The id and the Pending status are set on every
           // queued product before that null check.
           String responseCode= ListingParser.parse(s);
            for (ProductDetails productDetails:listBuffer)
            {
                productDetails.setFeedSubmissionId(responseCode);
                productDetails.setStatus("Pending");
            }
            dialog.dismiss();
            // Without a submission id the feed was not taken, so the queue is kept and shown again.
            if (responseCode == null) {
                Toast.makeText(getActivity(), "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
                updateUI();
                return;
            }
            LastBuffer listHandler=new LastBuffer(getActivity());
            try {
                listHandler.open();
                // The queue is deleted and the status alarm set only when LastBuffer reports
                // inserted rows; otherwise the products stay in ProductBuffer.
                if (listHandler.insert(listBuffer)>0){
                    buffer.open();
                    buffer.delete();
                    Intent i = new Intent(getActivity(), QListerService.class);
                    // Request code 0 and flags 0 give a matching PendingIntent on each submission,
                    // so AlarmManager replaces any earlier QListerService alarm rather than adding
                    // another.
                    PendingIntent pintent = PendingIntent.getService(getActivity(), 0, i, 0);
                    AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // The first run comes about 600,000 ms (ten minutes) from now on the uptime
                    // clock, then roughly every ten minutes. The system may batch these inexact
                    // alarms, and the wakeup type fires them even while the device sleeps.
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() +
                                    600000,600000, pintent);
                    SharedPreferences shr=getActivity().getSharedPreferences("listingTime", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=shr.edit();
                    // Clearing listingTime removes triggerTime, so the next countdown computes
                    // from the default of 0.
                    editor.clear();
                    editor.commit();
                }
            }
            catch (SQLiteException e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            AmazonSignatureHelper signatureHelper = new AmazonSignatureHelper();

            // The timestamp is taken once because the same value must go into both the signature
            // and the Timestamp parameter.
            String timeStamp = getTimeStamp();

            String listingSignature = signatureHelper.getListingSign(amazonUser, timeStamp, "_POST_FLAT_FILE_LISTINGS_DATA_");

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(amazonUser.getMwsEndPoint()+"/?");

            urlBuilder.append("AWSAccessKeyId=" + urlEncode(amazonUser.getAccesskey()) + "&");

            urlBuilder.append("Action=" + urlEncode("SubmitFeed") + "&");

            urlBuilder.append("Merchant=" + urlEncode(amazonUser.getMarchantId()) + "&");

            urlBuilder.append("SignatureVersion=" + urlEncode("2") + "&");

            urlBuilder.append("Timestamp=" + urlEncode(timeStamp) + "&");

            urlBuilder.append("Version=" + urlEncode("2009-01-01") + "&");

            urlBuilder.append("Signature=" + urlEncode(listingSignature) + "&");

            urlBuilder.append("SignatureMethod=" + urlEncode(ALGORITHM) + "&");

            urlBuilder.append("FeedType=" + urlEncode("_POST_FLAT_FILE_LISTINGS_DATA_") + "&");

            urlBuilder.append("MarketplaceIdList.Id.1=" + urlEncode(amazonUser.getMarketPlace()) + "&");

            urlBuilder.append("PurgeAndReplace=" + urlEncode("false"));

            Log.i("Url", urlBuilder.toString());
            // The Content-MD5 value is computed over the same feed text that is sent as the
            // request body, as the ISO-8859-1 bytes that StringEntity sends.
            InputStream is = new ByteArrayInputStream(params[0].getBytes(Charset.forName("ISO-8859-1")));
            try {
                // Returns the raw response body for onPostExecute to parse. A socket timeout, any
                // other I/O failure or a missing MD5 algorithm ends with null.
                String md5CheckSum = computeContentMD5HeaderValue(is);
                Log.i("Content-MD5", md5CheckSum);
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(urlBuilder.toString());
                post.setEntity(new StringEntity(params[0]));
                post.setHeader("Content-MD5", md5CheckSum);
                post.setHeader("Content-Type", "text/tab-separated-values; charset=iso-8859-1");
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                String s = EntityUtils.toString(entity);
                Log.i("Result", s);
                return s;
            }
            catch (SocketTimeoutException e)
            {
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }catch (NullPointerException ex){
                Toast.makeText(getActivity(), "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
            }
            return null;
        }
    }

    /**
     * Counts down to the next listing time on the UI thread, and its callbacks change the
     * fragment's views directly.
     */
    public class MyTimer extends CountDownTimer {

        public MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // This placeholder text shows until the first onTick replaces it.
            tvCounter.setText("changed by the constructor");
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the queue view gives way to the empty message, the same
            // view onClick shows after a submission.
            tvCounter.setVisibility(View.GONE);
            listQue.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("You have no product in the queue for listing.");
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Splits the remaining milliseconds into two-digit fields. E.g. 3,725,000 ms is 3725 s
            // and 62 min, giving hour 1, minute 2 and second 5, shown as "01:02:05". Hours above
            // 99 print with more digits, and hours are never rolled into days.
            long timeInSecond = millisUntilFinished / 1000;
            long timeInMinute = timeInSecond / 60;
            String second;
            if (timeInSecond % 60 < 10) {
                second = "0" + timeInSecond % 60;
            } else {
                second = String.valueOf(timeInSecond % 60);
            }
            String hour;
            if (timeInMinute / 60 < 10) {
                hour = "0" + String.valueOf(timeInMinute / 60);
            } else {
                hour = String.valueOf(timeInMinute / 60);
            }
            String minute;
            if (timeInMinute % 60 < 10) {
                minute = "0" + String.valueOf(timeInMinute % 60);
            } else {
                minute = String.valueOf(timeInMinute % 60);
            }
            tvCounter.setText(hour + ":" + minute + ":" + second);
        }
    }


    /**
     * Downloads each queued product's image on a worker thread and sets it on the same
     * ProductDetails objects. It returns the same vector for the adapter.
     */
    private class LoadBufferProducts extends AsyncTask<Vector<ProductDetails>, Void, Vector<ProductDetails>> {
        ProgressDialog dialog;

        @Override
        protected void onPostExecute(Vector<ProductDetails> buffer) {
            super.onPostExecute(buffer);
            dialog.dismiss();
            adapter = new HistoryAdapter(getActivity(), buffer);
            listQue.setAdapter(adapter);
            listQue.setFocusable(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Please Wait");
            dialog.show();

        }

        @Override
        protected Vector<ProductDetails> doInBackground(Vector<ProductDetails>... params) {
            // Images are fetched one at a time; a failed download leaves that product's image null
            // while the rest continue.
            for (int i = 0; i < params[0].size(); i++) {
                params[0].get(i).setImage(getImageBitmap(params[0].get(i).getImageUrl()));
                Log.i("URL", params[0].get(i).getImageUrl());
            }

            return params[0];
        }
    }

    /**
     * Fetches and decodes the image at the given URL, blocking until done, so it must be called
     * off the UI thread. It returns null on a malformed URL or a read failure, or when
     * BitmapFactory cannot decode the data.
     */
    private Bitmap getImageBitmap(String tempVal) {
        Bitmap bitmap = null;
        try {
            URL aURL = new URL(tempVal);

            InputStream is = aURL.openStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
