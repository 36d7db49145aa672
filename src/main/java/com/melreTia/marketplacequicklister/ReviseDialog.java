/*
 * A dialog for changing one product's price and quantity: it shows the product's image, SKU, sales
 * rank, currency, title, quantity and price, and lets the user edit the last two. The reload
 * button signs a lowest-offer price request with the stored seller account and runs RefreshPrice
 * in the background, which puts the returned price in the price field. The revise button checks
 * both values and saves the change to the ReviseBuffer, replacing any queued entry with the same
 * SKU if the user agrees. On a successful save it schedules ReviseProductService one hour later,
 * unless the "reviseTime" preferences already record that interval.
 */
package com.melreTia.marketplacequicklister;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreTia.databases.ReviseBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonSignatureHelper;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.ProductDetails;
import com.melreTia.helpers.ProductPrice;
import com.melreTia.parsers.LowestPriceParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReviseDialog extends Dialog{
	Context myContext;
    TextView tvSlRank,tvSku,tvCurrency,tvTitle;
    EditText etQnt,etPrice;
    ImageButton imgPrice;
    ImageView imgProduct;
    Button imgRevise;
    ProductDetails details;
    ConnectionDetector detector;
    AmazonUser amazonUser;
    ReviseBuffer buffer;
    /**
     * Row id from the last buffer insert or replace; a value above zero leads to scheduling the
     * service and closing the dialog.
     */
    long row;
    Double priceRevise,quantityRevise;
    String revisePrice,reviseQnt;

	public ReviseDialog(Context context,ProductDetails productDetails) {
		super(context);
		myContext=context;
		details=productDetails;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector=new ConnectionDetector(myContext);
        setContentView(R.layout.activity_revise);
        
        imgProduct=(ImageView) findViewById(R.id.imgReviseProduct);
        tvSlRank=(TextView) findViewById(R.id.tvHisSlRank);
        tvSku=(TextView) findViewById(R.id.tvHSku);
        tvCurrency=(TextView) findViewById(R.id.tvrCurency);
        tvTitle=(TextView) findViewById(R.id.tvTitle);
        etQnt=(EditText) findViewById(R.id.etHQnt);
        etPrice=(EditText) findViewById(R.id.etHPrice);
        etPrice.setFocusable(true);
		etPrice.requestFocus();
		etPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(8,2)});
        imgPrice=(ImageButton) findViewById(R.id.imgRelodPrice);
        imgRevise=(Button) findViewById(R.id.ibRevise);
        imgProduct.setImageBitmap(details.getImage());
        tvSku.setText(details.getSku());
        // An empty sales rank hides its text view rather than showing a blank label.
        if(!details.getSalesRank().equals("") ){
        tvSlRank.setText(details.getSalesRank());
		  }
		else{
			tvSlRank.setVisibility(View.GONE);
		 }
        
      tvCurrency.setText(details.getCurrency());
      etQnt.setText(details.getQuantity());
      etPrice.setText(details.getPrice());
      tvTitle.setText(details.getTitle());
      
      imgPrice.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no connection the user only gets a toast and no request is built.
			if(!detector.isConnectingToInternet()){
				 Toast.makeText(myContext,"Please connect to internet",Toast.LENGTH_SHORT).show();
			}
			else{
				AmazonUser user=null;
				SettingsHandler handler=new SettingsHandler(myContext);
	   	         
	   	         // If the settings database throws, user stays null and the message is only
	   	         // printed.
	   	         try{
	   	        	handler.open();
	   	      	user=handler.getUserDetails(); 
	   	         }
	   	        catch(SQLiteException e){
	   	         	System.out.println(e.getMessage());
	   	         }   	        
	   	        AmazonSignatureHelper helper=new AmazonSignatureHelper();
	   	        String time=getTimeStamp();
	           ArrayList<String> asins=new ArrayList<String>();
	           asins.add(details.getAsin());
	           // The one time string is passed to the signer and also sent as the Timestamp
	           // parameter, so the signature covers the timestamp actually sent.
	           String sign=helper.getPriceSign(user,asins,time);
	           // Argument order must match the indexes read in doInBackground: access key, seller
	           // id, timestamp, signature, marketplace id, ASIN, endpoint.
	           new RefreshPrice().execute(user.getAccesskey(),user.getMarchantId(),time,sign,user.getMarketPlace(),details.getAsin(),user.getMwsEndPoint());
			}
		}
	});
      
    imgRevise.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String sku=tvSku.getText().toString();
			revisePrice=etPrice.getText().toString();
			reviseQnt=etQnt.getText().toString();
			
			// A parse failure here is ignored on purpose: the parse of revisePrice below fails
			// again and the outer catch shows the toast.
			try{
				priceRevise=Double.parseDouble(revisePrice);
				quantityRevise=Double.parseDouble(reviseQnt);
			}
			catch(NumberFormatException e){
				
			}
	    	try{
	    	DecimalFormat dec=new DecimalFormat("0.00");
	    	double price2=Double.parseDouble(revisePrice);
	    	
	    	// An empty or zero price is rejected; for example "0.00" parses to 0.0 and sets the
	    	// error on the price field.
	    	if((etPrice.getText().toString().equals(""))||(priceRevise==0)){
	    		etPrice.setError("Please Enter a Valid Price");
	    		etPrice.setFocusable(true);
	    		etPrice.requestFocus();
			}else{
				
	    	// A quantity of "0" is rejected the same way, with focus moved to the quantity field.
	    	if((etQnt.getText().toString().equals(""))||(Double.parseDouble(reviseQnt)==0)){
	    		etQnt.setError("Quantity Should More Than 0");
	    		etQnt.setFocusable(true);
	    		etQnt.requestFocus();
			}else{
				// Compares the raw strings, so changing a price of "10" to "10.00" counts as a
				// change even though the value is the same.
				if((details.getPrice()).equals(revisePrice) && (details.getQuantity()).equals(reviseQnt)){
					Toast.makeText(myContext, " Quantity and Price  is not changed.Please Change either one to continue revise", Toast.LENGTH_LONG).show();
				}
				else{
			Log.i("price", String.valueOf(price2));
			Double.parseDouble(reviseQnt);
			Log.i("Quantity", reviseQnt);
			//Add to revise buffer
							details.setRevisePrice(revisePrice);
							details.setReviseQnt(reviseQnt);
							// The stored price is reformatted to two decimals, so an entry of
							// "5.5" is saved as "5.50".
							details.setPrice(dec.format(price2));
							details.setQuantity(reviseQnt);
							amazonUser=showData();				  
							buffer=new ReviseBuffer(myContext);
							buffer.open();
							//check if the same sku is present in the queue
							if(buffer.check(sku)){
							//alert user for same sku
								AlertDialog.Builder builder=new AlertDialog.Builder(myContext);
								builder.setTitle("Warning!");
								builder.setIcon(R.drawable.warning_icon);
								builder.setMessage("You have one product in the Queue with the same SKU. Do you want to replace the revise item? ");
								builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
		    							// Runs only when the user taps YES: the queued entry for
		    							// this SKU is overwritten, and this dialog closes itself.
		    							row=buffer.replaceSKU(sku,details);
		    							Toast.makeText(myContext, "Product has been added to Revise Queue", Toast.LENGTH_SHORT).show();
		    							dismiss();
									}
								});
								builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								AlertDialog alert=builder.create();
	    						alert.show();
							}
							else{
							 // With no queued entry for the SKU, a new buffer row is inserted and
							 // its id decides whether scheduling follows.
							 row=buffer.insert(details);
							}
							if(row>0){
								// 1*60*60*1000 = 3,600,000 ms, one hour until the revise service
								// runs.
								int timeInterval=1*60*60*1000 ;
								//Buffer entry is successful. Schedule the revise service
								SharedPreferences shr=myContext.getSharedPreferences("reviseTime", Context.MODE_PRIVATE);
								// The default of 0 never equals the interval, so the first save
								// always schedules; later saves skip scheduling while "timeSet"
								// holds 3,600,000.
								int shrTIme=shr.getInt("timeSet", 0);
								Log.i("Time Interval", String.valueOf(shrTIme));
								if(shrTIme!=timeInterval){
									Intent intent=new Intent(myContext.getApplicationContext(),ReviseProductService.class);
									
									// Request code 0 and flags 0 identify the service
									// PendingIntent.
									PendingIntent pintent=PendingIntent.getService(myContext, 0, intent, 0);
									AlarmManager alarmMgr=(AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
									
									// The sum is narrowed to int only where it is stored under
									// "triggerTime"; readers subtract the narrowed clock, so the
									// difference stays right after 24.8 days of uptime.
									long ellaspedTime=SystemClock.elapsedRealtime()+timeInterval;
									// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the
									// device, so changing the wall clock does not shift the run.
									alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,ellaspedTime,pintent);
									SharedPreferences.Editor editor=myContext.getSharedPreferences("reviseTime", Context.MODE_PRIVATE).edit();
									editor.putInt("timeSet",timeInterval);
									editor.putInt("triggerTime",(int) ellaspedTime);
									editor.apply();
								}
								Toast.makeText(myContext, "Product has been added to Revise Queue", Toast.LENGTH_SHORT).show();
								dismiss();
							}
						}
	    	}
			}
	    	}
	    	catch(NumberFormatException e){
	        	// Any parse failure in the checks above ends here, with focus put back on the
	        	// price field.
	        	Toast.makeText(myContext,"Please Enter Valid Price Or Quantity",Toast.LENGTH_SHORT).show();
	        	etPrice.setFocusable(true);
	        	etPrice.requestFocus();
		 }
	    	catch (SQLiteException e) {
			e.printStackTrace();
			
		    }
	    	catch(NullPointerException e){
	    		Toast.makeText(myContext, "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
	    	}
			}
		});
    }

	
	
	
	/**
	 * Builds the current time as an ISO 8601 string in GMT to use as the request timestamp that is
	 * also signed.
	 */
	private String getTimeStamp() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String nowAsString = df.format(new Date());
		return nowAsString;
	}

	/**
	 * Posts a GetLowestOfferListingsForASIN request for one ASIN and returns the ListingPrice from
	 * the first Price element, or null on failure.
	 */
	private class RefreshPrice extends AsyncTask<String,Void,String>{
		
		ArrayList<NameValuePair> postData;
		ProgressDialog dialog;
		// set when the response could not be read; reported on the UI thread
		boolean failed;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(myContext);
			dialog.setTitle("Please Wait");
			dialog.setMessage("Fetching Latest Price..");
			dialog.show();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// On failure result is null, and a TextView shows null as empty text, so the old price
			// is cleared.
			etPrice.setText(result);
			if(failed){
				Toast.makeText(myContext, "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// These pairs become the form-encoded UTF-8 body; Signature must be the value computed
			// over the same parameters and timestamp.
			postData=new ArrayList<NameValuePair>();
	   		postData.add(new BasicNameValuePair("AWSAccessKeyId",params[0]));
	    	postData.add(new BasicNameValuePair("Action","GetLowestOfferListingsForASIN"));
	    	postData.add(new BasicNameValuePair("SellerId",params[1]));
	    	postData.add(new BasicNameValuePair("SignatureVersion","2"));
	    	postData.add(new BasicNameValuePair("Timestamp",params[2]));
	    	postData.add(new BasicNameValuePair("Version","2011-10-01"));
	    	postData.add(new BasicNameValuePair("Signature",params[3]));
	    	postData.add(new BasicNameValuePair("SignatureMethod","HmacSHA256"));
	    	postData.add(new BasicNameValuePair("MarketplaceId",params[4]));
	    	postData.add(new BasicNameValuePair("ItemCondition","new"));
	    	postData.add(new BasicNameValuePair("ExcludeMe","true"));
	    	postData.add(new BasicNameValuePair("ASINList.ASIN.1",params[5]));
	    	Log.i("Params",params[1]+params[2]+"\n"+params[4]+params[5]+params[6]);
			HttpClient client=new DefaultHttpClient();
			// The seller's endpoint from params[6] is joined with the Products API path, whose
			// version matches the Version parameter.
			HttpPost post=new HttpPost(params[6]+"/Products/2011-10-01");
			String priceStr=null;
			try {
							// executing POST request
							post.setEntity(new UrlEncodedFormEntity(postData,"UTF-8"));
							HttpResponse response=client.execute(post);
							HttpEntity entity=response.getEntity();
							String responseString=EntityUtils.toString(entity);
							LowestPriceParser parser=new LowestPriceParser();
							Document doc=parser.getDomElement(responseString);
							// Only the first Price element is read; a response with none gives a
							// null item, and the NullPointerException catch below sets failed.
							Element lstPrice=(Element) doc.getElementsByTagName("Price").item(0);
							ProductPrice pPrice=parser.getValue(lstPrice, "ListingPrice");
							priceStr=pPrice.getPrice();
							Log.i("Price", priceStr);
						} 
					catch (SocketTimeoutException e) {
						failed=true;
						return priceStr;
						
					}
					 catch (IOException e) {
							e.printStackTrace();
							failed=true;
						
					}
						catch (NullPointerException e) {
							failed=true;
				}
			
			return priceStr;
		}
		
	}
	
	/**
	 * Loads the account from the settings database with getData; an SQLiteException is swallowed
	 * and null is returned.
	 */
	private AmazonUser showData() {
		SettingsHandler handler=new SettingsHandler(myContext);
		AmazonUser user=null;
		try{
			handler.open();
			user=handler.getData(); 
		}
		catch(SQLiteException e){
		}
		return user;
	}

}
