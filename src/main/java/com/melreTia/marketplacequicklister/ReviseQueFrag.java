/*
 * Shows the queue of products waiting for a price and quantity revision, loads their images in the
 * background, counts down to a stored trigger time and, on request, submits the whole queue as one
 * tab-separated feed to the marketplace web service. onCreateView reads the queue from
 * ReviseBuffer into listBuffer, which the image loader, the feed builder and the submit task all
 * share. A click first loads the account from SettingsHandler into amazonUser, then builds the
 * feed and starts ReviseProducts, which signs and posts it off the UI thread. When a submission id
 * comes back, the queue is copied into LastBuffer and cleared, a repeating alarm for
 * QListerService is set, and the stored trigger time is erased.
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
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ReviseQueFrag extends Fragment implements View.OnClickListener
{
	HistoryAdapter adapter;
	Button revise;
	TextView tvCounter, tvEmpty;
	ListView listQueR;
	AmazonUser amazonUser;
	/**
	 * The queue read in onCreateView; the same vector gets its images, supplies the feed rows and
	 * is later marked with the submission id and copied to LastBuffer.
	 */
	Vector<ProductDetails> listBuffer;
	/**
	 * Opened in onCreateView and opened again in ReviseProducts.onPostExecute before the queue is
	 * deleted.
	 */
	ReviseBuffer buffer;
	/**
	 * Set only when the queue is not null, which is also the only case in which the revise button
	 * stays visible.
	 */
	ConnectionDetector detector;
		
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{	
		View view=inflater.inflate(R.layout.queued_list, container, false);
		
		tvCounter=(TextView)view.findViewById(R.id.tvCountDown);
		tvEmpty=(TextView) view.findViewById(R.id.tvListEmpty);
		revise=(Button)view.findViewById(R.id.imgListNow);
		revise.setText("Revise Now");
		listQueR=(ListView)view.findViewById(R.id.listQueue);
		
		
		buffer=new ReviseBuffer(getActivity());
		
		try 
		{
			buffer.open();
			
			listBuffer=buffer.readBuffer();
			
			// A null result from readBuffer is treated as an empty queue: only the empty-state
			// text is shown, and no timer, detector or image load is started.
			if(listBuffer==null)
			{
				tvCounter.setVisibility(View.GONE);
				listQueR.setVisibility(View.GONE);
				revise.setVisibility(View.GONE);
				tvEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("You have no product in the queue to revise.");
			}
			else
			{
				detector=new ConnectionDetector(getActivity());
				
				// Without a connection neither the countdown nor the image load starts, so the
				// list is left without an adapter.
				if(!detector.isConnectingToInternet())
				
				Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
				else
				{
					// Time left is the stored trigger time minus the current elapsed-realtime
					// clock, both in milliseconds; for example, a stored 5,000,000 and a clock of
					// 1,400,000 give 3,600,000 ms, one hour. A missing key reads as 0.
					int shrTIme=getActivity().getSharedPreferences("reviseTime", Context.MODE_PRIVATE).getInt("triggerTime", 0)-(int)SystemClock.elapsedRealtime();
					// Ticks once a second, and each tick rewrites tvCounter with the remaining
					// time.
					MyTimer tim=new MyTimer(shrTIme, 1000);
					tim.start();
					
					Log.i("Title",listBuffer.get(0).getTitle());
					
					// The task fills in bitmaps on the very objects held in listBuffer, so the
					// adapter and the later feed work with the same products.
					new LoadBufferProducts().execute(listBuffer);
				}
			}
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();
		}

		revise.setOnClickListener(this);
		
		return view;
	}
    /**
     * Counts down to the queue's trigger time and, at zero, switches the screen to the same
     * empty-queue state shown after a revise.
     */
    public class MyTimer extends CountDownTimer
    {
        public MyTimer(long millisInFuture, long countDownInterval) 
        {
            super(millisInFuture, countDownInterval);
            tvCounter.setText("changed by the constructor");
        }
        /**
         * Only the views change here; the stored queue and listBuffer are left as they are.
         */
        public void onFinish() 
        {
            tvCounter.setVisibility(View.GONE);
            listQueR.setVisibility(View.GONE);
            revise.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText("You have no product in the queue to revise.");
        }
        public void onTick(long millisUntilFinished)
        {
        	// Splits the remaining time into zero-padded fields, e.g. 3725000 ms gives 3725 s and
        	// 62 min, shown as "01:02:05". Hours are not wrapped, so 100 hours or more shows three
        	// digits.
        	long timeInSecond=millisUntilFinished/1000;
        	long timeInMinute=timeInSecond/60;
        	String sec, min,hr;
        	
        	if((timeInSecond % 60)<10)
              sec="0"+timeInSecond%60;
        	else
        	  sec=String.valueOf(timeInSecond%60);
        	
        	if((timeInMinute/60)<10)
        	  hr="0"+String.valueOf(timeInMinute/60);
        	else
        	  hr=String.valueOf(timeInMinute/60);
        	
        	if((timeInMinute % 60)<10)
        	  min="0"+String.valueOf(timeInMinute%60);
        	else
      		  min=String.valueOf(timeInMinute%60);

             tvCounter.setText(hr+":"+min+":"+sec);
        }
    }
    /**
     * Only the revise button is given this listener, so v is not checked. The empty state is shown
     * as soon as the task starts, and ReviseProducts.onPostExecute shows the list again if no
     * submission id is returned.
     */
    @Override
	public void onClick(View v) 
    {
    	if(detector.isConnectingToInternet())
    	{
			prepareForMwsCall();
			
			tvCounter.setVisibility(View.GONE);
			listQueR.setVisibility(View.GONE);
			revise.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText("You have no product in the queue to revise.");
    	}
    	else
    	{
    		Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
    	}
	}
    /**
     * The order matters: amazonUser has to be loaded before ReviseProducts starts, because its
     * doInBackground reads the endpoint, keys and marketplace from it.
     */
    private void prepareForMwsCall() 
    {
    	String flatFile;
    	
    	amazonUser=getAmazonUser();
    	flatFile=createFeedForListing(listBuffer);
    	new ReviseProducts().execute(flatFile);
    }
    /**
     * If opening or reading the settings store throws SQLiteException, the error is logged and
     * null is returned.
     */
    private AmazonUser getAmazonUser()
	{
		AmazonUser user=null;
		SettingsHandler setting;
		
		try 
		{
			setting=new SettingsHandler(getActivity());
			setting.open();
			
			user=setting.getUserDetails();
			Log.i("UserAccessKey", user.getAccesskey());
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();
		}
		
		return user;
	}
	static final String ALGORITHM="HmacSHA256";
    /**
     * Charset used by urlEncode for percent-encoding.
     */
    static final String CHARACTER_ENCODING="UTF-8";

	/**
	 * Adjusts URLEncoder output to the style used by signed AWS query strings: a space becomes %20
	 * instead of +, * becomes %2A and ~ stays literal. For example, "a b*~" first gives "a+b*%7E"
	 * and then "a%20b%2A~". A null value is encoded as the empty string.
	 */
	private static String urlEncode(String rawValue) 
	{
		String value = null;
		String encoded = null;

		if (rawValue == null)
		      value = "";
		else
		      value = rawValue;
		
		try 
		{
			encoded = URLEncoder.encode(value, CHARACTER_ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} 
		catch (UnsupportedEncodingException e) 
		{
			System.err.println("Unknown encoding: " + CHARACTER_ENCODING);
			e.printStackTrace();
		}

		return encoded;
	}
	
	/**
	 * Produces a UTC time such as yyyy-MM-ddTHH:mm:ssZ. doInBackground calls it once so that the
	 * signature and the Timestamp parameter carry the same string.
	 */
	private String getTimeStamp()
	{
		String timeStamp; 
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		
		df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		String nowAsString = df.format(new Date());

		timeStamp=nowAsString;
	
		return timeStamp;
	}
	
	/**
	 * Writes a header row and then one tab-separated row per product; for example, sku A1, price
	 * 9.99 and quantity 3 add "A1\t9.99\t3\n". An empty vector yields the header row alone.
	 */
	private String createFeedForListing(Vector<ProductDetails> listingProducts)
	{
		String uploadFeed;
		
		StringBuilder flatFileBuilder=new StringBuilder();
		  
		flatFileBuilder.append("sku").append("\t").append("price").append("\t").append("quantity").append("\n");
		
		for(ProductDetails product: listingProducts)
		{
			flatFileBuilder.append(product.getSku()).append("\t").append(product.getPrice()).append("\t").append(product.getQuantity()).append("\n");
		}
		uploadFeed=flatFileBuilder.toString();
		
		return uploadFeed;
	}
	/**
	 * Reads the stream to its end through an MD5 digest and returns the 16-byte hash as Base64,
	 * which is 24 characters. The stream is left open.
	 */
	public static String computeContentMD5HeaderValue(InputStream fis) throws IOException,  NoSuchAlgorithmException 
    {
        DigestInputStream dis = new DigestInputStream(fis, MessageDigest.getInstance("MD5"));
        byte[] buffer = new byte[8192];
        
        while(dis.read(buffer) > 0);
        
        String md5Content = new String(Base64.encodeBase64(dis.getMessageDigest().digest()));
 
        return md5Content;
    }
	/**
	 * Posts the feed text passed as its only parameter and returns the raw response body, or null
	 * when the request throws one of the caught exceptions.
	 */
	private class ReviseProducts extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			dialog=new ProgressDialog(getActivity());
			dialog.setMessage("Please Wait.. Processing your request..");
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(String s) 
		{
			String responseCode;
		
			responseCode=ListingParser.parse(s);
			
			// Every queued product gets the one feed's submission id and a Pending status before
			// the result is checked.
			for(ProductDetails productDetails:listBuffer)
			{
				productDetails.setFeedSubmissionId(responseCode);
				productDetails.setStatus("Pending");
			}
			
			dialog.dismiss();
			
			// Without a submission id the feed was not taken, so the queue is kept and shown again.
			if(responseCode==null)
			{
				Toast.makeText(getActivity(), "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
				tvCounter.setVisibility(View.VISIBLE);
				listQueR.setVisibility(View.VISIBLE);
				revise.setVisibility(View.VISIBLE);
				tvEmpty.setVisibility(View.GONE);
				return;
			}
			
			LastBuffer listHandler=new LastBuffer(getActivity());
			
			try 
			{
				listHandler.open();
				
				// The revise queue is cleared only after LastBuffer reports inserted rows, so a
				// failed copy leaves the queue in place.
				if(listHandler.insert( listBuffer)>0)
				{
					buffer.open();
					buffer.delete();
					
					Intent intent = new Intent(getActivity(), QListerService.class);
					PendingIntent pintent = PendingIntent.getService(getActivity(), 0, intent, 0);
					AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
					// Wakes the device to start QListerService roughly ten minutes (600*1000 ms)
					// from now and then about every ten minutes; inexact repeating lets the system
					// shift the times.
					alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600*1000,600*1000  ,  pintent);
							
					SharedPreferences shrListingTime=getActivity().getSharedPreferences("reviseTime", Context.MODE_PRIVATE);
				    SharedPreferences.Editor myEditor=shrListingTime.edit();
				    // Clearing reviseTime removes triggerTime, so the next onCreateView reads it
				    // as 0.
				    myEditor.clear();
				    myEditor.commit();
				}
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
			AmazonSignatureHelper signatureHelper;
			StringBuilder urlBuilder;
			String timeStamp, listingSignature, md5CheckSum, s = null;
			 
			signatureHelper=new AmazonSignatureHelper();
			timeStamp=getTimeStamp();
			
			// Signed with the same timestamp and feed type that are placed in the URL below.
			listingSignature=signatureHelper.getListingSign(amazonUser, timeStamp,"_POST_FLAT_FILE_PRICEANDQUANTITYONLY_UPDATE_DATA_");
			
			urlBuilder=new StringBuilder();

			// Each query value goes through urlEncode; the account fields come from amazonUser,
			// which prepareForMwsCall filled in.
			urlBuilder.append(amazonUser.getMwsEndPoint()+"/?");
			urlBuilder.append("AWSAccessKeyId="+urlEncode(amazonUser.getAccesskey())+"&");
			urlBuilder.append("Action="+urlEncode("SubmitFeed")+"&");
			urlBuilder.append("Merchant="+urlEncode(amazonUser.getMarchantId())+"&");
			urlBuilder.append("SignatureVersion="+urlEncode("2")+"&");
			urlBuilder.append("Timestamp="+urlEncode(timeStamp)+"&");
			urlBuilder.append("Version="+urlEncode("2009-01-01")+"&");
			urlBuilder.append("Signature="+urlEncode(listingSignature)+"&");
			urlBuilder.append("SignatureMethod="+urlEncode("HmacSHA256")+"&");
			urlBuilder.append("FeedType="+urlEncode("_POST_FLAT_FILE_PRICEANDQUANTITYONLY_UPDATE_DATA_")+"&");
			urlBuilder.append("MarketplaceIdList.Id.1="+urlEncode(amazonUser.getMarketPlace())+"&");
			urlBuilder.append("PurgeAndReplace="+ urlEncode("false") );
				
			Log.i("Url",urlBuilder.toString());
				
			// Content-MD5 must be computed over exactly the bytes sent as the request body: the
			// ISO-8859-1 bytes that StringEntity sends.
			InputStream is=new ByteArrayInputStream(params[0].getBytes(Charset.forName("ISO-8859-1")));
				
			try 
			{
					md5CheckSum = computeContentMD5HeaderValue(is);
						
					Log.i("Content-MD5",md5CheckSum);
						
					HttpClient client = new DefaultHttpClient();
					
					HttpPost post = new HttpPost(urlBuilder.toString());
						
					// StringEntity without a charset argument encodes as ISO-8859-1, which matches
					// the bytes hashed above.
					post.setEntity(new StringEntity( params[0]));
					post.setHeader("Content-MD5",md5CheckSum);
					// Declares the same charset as the hashed and sent bytes, together with the
					// tab-separated format of the feed.
					post.setHeader("Content-Type","text/tab-separated-values; charset=iso-8859-1"); 
						
					HttpResponse response = client.execute(post);
					HttpEntity entity = response.getEntity();
						
					// The body is read as a string for ListingParser; s stays null if any of the
					// exceptions below is caught.
					s=EntityUtils.toString(entity);
					Log.i("Result",s);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
				catch (NoSuchAlgorithmException e) 
				{
					e.printStackTrace();
				}
				catch(NullPointerException e)
				{
					Toast.makeText(getActivity(), "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
				}
			return s;
		}
	}
	/**
	 * Downloads and decodes an image on the calling thread, so it is only called from
	 * LoadBufferProducts.doInBackground. It returns null on IOException or when BitmapFactory
	 * cannot decode the data.
	 */
	private Bitmap getImageBitmap(String tempVal)
	{
		Bitmap bitmap=null;
		
		try 
		{
			URL url = new URL(tempVal);
			InputStream is = url.openStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * Fetches each queued product's image off the UI thread behind a progress dialog, then binds
	 * the list to a HistoryAdapter.
	 */
	private class LoadBufferProducts extends AsyncTask<Vector<ProductDetails>, Void, Vector<ProductDetails>>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
		    dialog=new ProgressDialog(getActivity());
			dialog.setMessage("Please Wait");
			dialog.show();
		}
		@Override
		protected void onPostExecute(Vector<ProductDetails> buffer) 
		{
			super.onPostExecute(buffer);

			dialog.dismiss();	
			
			// The vector passed in here is the same listBuffer instance that was given to execute.
			adapter=new HistoryAdapter(getActivity(), buffer);
			listQueR.setAdapter(adapter);
			listQueR.setFocusable(false);
		}
		@Override
		protected Vector<ProductDetails> doInBackground(Vector<ProductDetails>... params)
		{
			// Images are fetched one at a time in queue order; a failed download leaves that
			// product's image null.
			for(int i=0; i<params[0].size(); i++)
			{
				params[0].get(i).setImage(getImageBitmap(params[0].get(i).getImageUrl()));  // Setting image to bitmap to be set to the image view 
				
				Log.i("URL",params[0].get(i).getImageUrl());
			}
			return params[0];
		}
	}
}
