/*
 * Settings screen that collects a seller's access key, merchant id, secret key, markup price,
 * launch quantity and marketplace, checks them against the marketplace service, then posts them to
 * a backend and saves them locally. On submit, onClick validates the fields and calls
 * checkUserData, which signs a ListMarketplaceParticipations request and starts LoadXmlFile. Its
 * response goes to ParseXMl, and only a "Success" report leads to storeDataAndProceed, which fills
 * the amazonUser field and starts SendDataToServer. That task's onPostExecute replaces the stored
 * settings row and moves the drawer on. The spinner callbacks set the marketplace fields from four
 * resource arrays indexed by the same position, so those arrays must stay aligned entry for entry.
 */
package com.melreTia.marketplacequicklister;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonSignatureHelper;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.DialogManager;
import com.melreTia.helpers.ErrorReport;
import com.melreTia.parsers.ParticipationsResultParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listeners itself, so this fragment handles the submit button and the spinner.
 * The fields keep the values captured in onClick, so the async tasks can still read them after
 * onClick has returned.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    EditText etAccessKey, etMarchantId, etSecretKey, etMarkupPrice, etLaunchQnt;

    Spinner spnCountry;

    /**
     * Parallel arrays loaded from resources: entry i of each describes the same marketplace, and
     * index 0 is the no-selection item that onItemSelected treats as empty.
     */
    String[] countryList, marketplaceIds, mwsEndpoints, awsEndPoints;
    String country,  marketPlaceId, mwsEndpoint, awsEndpoint;
    /**
     * Spinner index of the last real marketplace choice. It is saved as the market position so
     * onCreateView can restore the spinner, and it stays unchanged when item 0 is picked.
     */
    int position;

    TextView tvName, tvMessge;

    String accesskey, secretekey, marchantId, markupPrice, launchQnt;
    //getting from Prefernces
    String userName,emailId, amazonUserId, postalCode ;

    /**
     * Filled by updateAmazonUser and inserted by SendDataToServer.onPostExecute. The local
     * variable of the same name in onCreateView shadows it, so the loaded row never lands here.
     */
    AmazonUser amazonUser;

    ArrayAdapter<String> adapter;

    Button btnSubmit;

    String errorTitle, errorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //instantiating Arrays
        countryList = getActivity().getResources().getStringArray(R.array.country_arrays);
        marketplaceIds = getActivity().getResources().getStringArray(R.array.marketplace_id_array);
        mwsEndpoints = getActivity().getResources().getStringArray(R.array.mws_endpointArray);
        awsEndPoints = getActivity().getResources().getStringArray(R.array.aws_endpointArray);

        //instantiating amazonuser object here to use it for enter data to the database
        amazonUser = new AmazonUser();

        // Each spinner row uses the spinner_item layout, with the country name placed in its
        // tvSpinnerItem text view.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, R.id.tvSpinnerItem, countryList);

        View view = inflater.inflate(R.layout.setting_layout, container, false);
        // Inflate the layout for this fragment
        instantiate(view);
        // The adapter can only be attached after instantiate has looked up spnCountry; before that
        // call the field is null.
        spnCountry.setAdapter(adapter);


        //Get the Amazon user data from the database
        AmazonUser amazonUser = showData();
        getName();

        //Set all the data on their respective fields when need we retrieved them
        if (amazonUser != null){
            etAccessKey.setText(amazonUser.getAccesskey());
            etMarchantId.setText(amazonUser.getMarchantId());
            etSecretKey.setText(amazonUser.getSecretekey());
            etMarkupPrice.setText(amazonUser.getMarkupPrice());
            etLaunchQnt.setText(amazonUser.getLaunchQnt());
            // The market position is stored as text and parsed back to a spinner index, so "3"
            // selects the fourth entry. Text that is not a number would throw here.
            int pos = Integer.valueOf(amazonUser.getMarketPos());
            spnCountry.setSelection(pos);
            etMarkupPrice.setText(amazonUser.getMarkupPrice());
            etLaunchQnt.setText(amazonUser.getLaunchQnt());
            tvMessge.setVisibility(View.GONE);

        }else {
            tvMessge.setVisibility(View.VISIBLE);
            tvMessge.setText("Please Provide The Details First.");
        }


        spnCountry.setOnItemSelectedListener(this );

        //Adding Onclick event to the submit button
        btnSubmit.setOnClickListener(this);

        return view;
    }

    private void getName() {
        // The display name comes from the "amazonUserDetails" preferences and falls back to "n/a"
        // when the key is missing.
        SharedPreferences shrUserDetails = getActivity().getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        tvName.setText(shrUserDetails.getString("keyName", "n/a"));
    }

    private AmazonUser showData() {
        SettingsHandler hlprSetting = new SettingsHandler(getActivity());
        AmazonUser amazonUser = null;
        try {
            hlprSetting.open();
            amazonUser = hlprSetting.getData();
        } catch (SQLiteException exception){

        }
        return  amazonUser;
    }

    private void instantiate(View view) {
        etAccessKey = (EditText) view.findViewById(R.id.etAccessKey);
        etMarchantId = (EditText) view.findViewById(R.id.etMarchantId);
        etSecretKey = (EditText) view.findViewById(R.id.etSecretKey);
        etMarkupPrice = (EditText) view.findViewById(R.id.etMarkupPrice);
        etLaunchQnt = (EditText) view.findViewById(R.id.etLaunchQnt);
        spnCountry = (Spinner) view.findViewById(R.id.spnCountry);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmitSettings);
        tvName = (TextView) view.findViewById(R.id.tvUserName);
        tvMessge = (TextView) view.findViewById(R.id.tvMessage);
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is handled; clicks from any other view do nothing.
        switch (v.getId()){
            case R.id.btnSubmitSettings:
                //Here before loading the Url we need to check for the confirm if the internet connection
                // is available or not.
                //Connection Decetcor
                ConnectionDetector detector = new ConnectionDetector(getActivity());
                //Loading the Url if the internet is available else show notification

                // internet available
                if (detector.isConnectingToInternet()){

                    accesskey = etAccessKey.getText().toString();
                    marchantId = etMarchantId.getText().toString();
                    secretekey = etSecretKey.getText().toString();
                    markupPrice = etMarkupPrice.getText().toString();

                    // An empty markup or quantity becomes "0", so the values stored later are
                    // always numeric strings.
                    if (markupPrice.equals(""))
                        markupPrice = "0";

                    launchQnt = etLaunchQnt.getText().toString();
                    if (launchQnt.equals(""))
                        launchQnt = "0";

                    // The checks run in order and only the first empty field is flagged. For
                    // example, if the access key and secret key are both empty, only the access
                    // key shows an error.
                    if (accesskey.equals("")){
                        etAccessKey.setError("Accesskey Field Can Not Be Empty");

                    }else if (marchantId.equals("")){
                        etMarchantId.setError("MarchantId/SellerId Field Can Not Be Empty");

                    }else if (secretekey.equals("")){
                        etSecretKey.setError("Secretkey Field Can Not Be Empty");

                    } else if (country.equals("")){

                        //show alert
                        errorTitle = "Marketplace is not Found";
                        errorMessage = "Please select the Marketplace.";
                        DialogManager.showAlertDialog(getActivity(), errorTitle, errorMessage, false);

                    } else {

                        // Verification runs asynchronously, so the preference writes below happen
                        // at once, whatever the server later answers.
                        checkUserData(accesskey,marchantId,secretekey,marketPlaceId,mwsEndpoint);
                        SharedPreferences shrPriceAndQnt = getActivity().getSharedPreferences("priceAndQnt", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shrPriceAndQnt.edit();
                        // Quantity is stored as an int under keyQnt: "5" becomes 5, and "0" or an
                        // empty field stores 0.
                        if (!etLaunchQnt.getText().toString().equals("0") && !etLaunchQnt.getText().toString().equals(""))
                            editor.putInt("keyQnt",Integer.valueOf(etLaunchQnt.getText().toString()));
                        else
                            editor.putInt("keyQnt",0);
                        // Markup is stored as a float under keyPrice, so "2.5" becomes 2.5f, and
                        // "0" or an empty field stores 0.
                        if (!etMarkupPrice.getText().toString().equals("0") && !etMarkupPrice.getText().toString().equals(""))
                            editor.putFloat("keyPrice", Float.valueOf(etMarkupPrice.getText().toString()));
                        else
                            editor.putFloat("keyPrice",0);
                        // commit writes the preferences synchronously before onClick returns.
                        editor.commit();

                    }

                }else {
                    Toast.makeText(getActivity(), "Please connect to internet",  Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    private void checkUserData(String accesskey, String marchantId, String secretekey, String marketPlaceId, String mwsEndpoint) {
        // The same timestamp must be passed to the signer and to the request, because the
        // signature covers it.
        String time = getTimeStamp();
        String action = "ListMarketplaceParticipations";
        AmazonSignatureHelper helper = new AmazonSignatureHelper();
        String signature = helper.getVerifSign(accesskey, marchantId, secretekey, mwsEndpoint, action, time);
        // LoadXmlFile reads these by index 0 to 8: key, action, seller id, signature version,
        // timestamp, API version, signature, signature method and endpoint. Reordering them would
        // send wrong form fields.
        new LoadXmlFile().execute(accesskey, action, marchantId, "2", time, "2011-07-01", signature, "HmacSHA256",  mwsEndpoint );

    }

    private String getTimeStamp(){
        //getting the formatted time to get the correct signature
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String nowAsString = df.format(new Date());
        return nowAsString;
    }



    /**
     * Copies the values captured in onClick and by the spinner into amazonUser. It must run after
     * onClick has set accesskey and the other fields, as it does through the ParseXMl success
     * path.
     */
    private void updateAmazonUser(){

        getUserDataFromAmazon();
        amazonUser.setName(userName);
        amazonUser.setEmailId(emailId);
        amazonUser.setAmazonUserId(amazonUserId);
        amazonUser.setAccesskey(accesskey);
        amazonUser.setSecretekey(secretekey);
        amazonUser.setMarchantId(marchantId);
        amazonUser.setMarketPos(String.valueOf(position));
        amazonUser.setMarketPlace(marketPlaceId);
        amazonUser.setMwsEndPoint(mwsEndpoint);
        amazonUser.setAwsEndPoint(awsEndpoint);
        amazonUser.setMarkupPrice(markupPrice);
        amazonUser.setLaunchQnt(launchQnt);

    }

    private void getUserDataFromAmazon(){

        // Any missing key falls back to "N/A".
        SharedPreferences shr = getActivity().getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
        userName = shr.getString("keyName", "N/A");
        emailId = shr.getString("keyEmail", "N/A");
        amazonUserId = shr.getString("keyuserId", "N/A");
        postalCode = shr.getString("keyPostCode", "N/A");
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Item 0 is the placeholder, so all four marketplace values are cleared; this.position
        // keeps its previous index.
        if (position == 0){
            //check if there is no country selected
            country = "";
            marketPlaceId = "";
            mwsEndpoint = "";
            awsEndpoint = "";
        }else {
            country = countryList[position];
            marketPlaceId = marketplaceIds[position];
            mwsEndpoint = mwsEndpoints[position];
            awsEndpoint = awsEndPoints[position];
            this.position = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //check if there is no country selected
        country = "";
        marketPlaceId = "";
        mwsEndpoint = "";
        awsEndpoint = "";
    }


    /**
     * Reached only from ParseXMl after a "Success" report, which keeps unverified details from
     * being sent or saved.
     */
    private void storeDataAndProceed() {
        updateAmazonUser();
        new SendDataToServer().execute(amazonUser);
    }

    private class ParseXMl extends AsyncTask<String, Void, ErrorReport>{

        @Override
        protected ErrorReport doInBackground(String... params) {
            // The raw response text is turned into an ErrorReport off the main thread.
            ErrorReport report = ParticipationsResultParser.parse(params[0]);
            return report ;
        }

        @Override
        protected void onPostExecute(ErrorReport errorReport) {

            // Any type other than "Success" shows a toast and leaves both the backend and the
            // local database untouched.
            if (errorReport.getType().equals("Success"))
                storeDataAndProceed();
                else
                Toast.makeText(getActivity(),"Please Provide The Correct Details.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads line by line and adds "\n" after each line, so the result ends with a newline. On an
     * IOException the text read so far is returned, and the stream is closed in finally either
     * way.
     */
    private static String convertStreamToString(InputStream is) {
        //to convert the InputStream
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append((line + "\n"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    /**
     * Posts the signed form to the chosen endpoint and hands the XML reply to ParseXMl. A null
     * result means the request failed.
     */
    private class LoadXmlFile extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;
        ArrayList<NameValuePair> postData;

        @Override
        protected String doInBackground(String... params) {

            // The pairs are sent as a UTF-8 form body, in the order the caller's arguments define.
            postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("AWSAccessKeyId", params[0]) );
            postData.add(new BasicNameValuePair("Action", params[1]) );
            postData.add(new BasicNameValuePair("SellerId", params[2]) );
            postData.add(new BasicNameValuePair("SignatureVersion", params[3]) );
            postData.add(new BasicNameValuePair("Timestamp", params[4]) );
            postData.add(new BasicNameValuePair("Version", params[5]) );
            postData.add(new BasicNameValuePair("Signature", params[6]) );
            postData.add(new BasicNameValuePair("SignatureMethod", params[7]) );



            String result = null;
            try {


                HttpClient client = new DefaultHttpClient();

                // params[8] is the endpoint chosen through the spinner, with the Sellers API path
                // and version appended.
                HttpPost post = new HttpPost(params[8]+"/Sellers/2011-07-01");

                //set post data
                post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
                HttpResponse response = client.execute(post);
                // Get the response
                InputStream is = response.getEntity().getContent();
                result = convertStreamToString(is);
                Log.i(  "Status" , result );


            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Please Wait.");
            dialog.setMessage("Verifying Your Details.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // A null result stops the chain with a toast; any text, even an error reply, goes on
            // to ParseXMl to decide.
            if (s == null) {
                Toast.makeText(getActivity(),"Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
                return;
            }
            new ParseXMl().execute(s);
        }
    }


    /**
     * Sends the verified details to the backend as JSON and, on any non-null reply, replaces the
     * local settings with amazonUser. The reply's content is not inspected.
     */
    private class SendDataToServer extends AsyncTask<AmazonUser, Void, String>{

        ProgressDialog dialog;
        String url;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Please Wait.");
            dialog.setMessage("Verifying Your Details.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            if (s == null) {
                Toast.makeText(getActivity(),"Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
                return;
            }


            SettingsHandler handler = new SettingsHandler(getActivity());

            try {
                handler.open();
                // The table is cleared before the insert, so the new details replace earlier ones
                // instead of sitting beside them.
                handler.clearTableForNewData();
                long rows = handler.insert(amazonUser);
                // A positive value from insert counts as a successful write, and only then does
                // the drawer switch to PlaceOrderFragment.
                if (rows>0){
                    Toast.makeText(getActivity(),"Thank You. Now you can proceed.", Toast.LENGTH_SHORT).show();
                    ((DrawerActivity)getActivity()).makeTranSaction(new PlaceOrderFragment(), 2 );
                }else {
                    Toast.makeText(getActivity(),"Something Went Wrong. Please Try Again", Toast.LENGTH_SHORT).show();
                }


            } catch (SQLiteException e){
                e.printStackTrace();
            }catch (NullPointerException e){
                Toast.makeText(getActivity(),"Please try again!!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(AmazonUser... params) {

            String result = null;

            AmazonUser user = params[0];
            try {
                // The backend base comes from the "backend.url" system property, with a built-in
                // default, and the script path is appended.
                URL myUrl = new URL(System.getProperty("backend.url", "https://203.0.113.10") + "/fortest/app/amazon/usersetting.php");

                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                connection.setUseCaches(false);
                // Both timeouts are 10 seconds. A SocketTimeoutException is caught without logging
                // and leaves result null.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host", "api-host.example");
                connection.connect();

                JSONObject jsonParam = new JSONObject();

                // The JSON keys, spellings included, are the field names the backend script
                // receives.
                jsonParam.put("email_id", user.getEmailId());
                jsonParam.put("access_key", user.getAccesskey());
                jsonParam.put("marchant_id", user.getMarchantId() );
                jsonParam.put("secret_key", user.getSecretekey() );
                jsonParam.put("market_place", user.getMarketPlace() );
                jsonParam.put("lauch_quanity", user.getLaunchQnt() );
                jsonParam.put("markup_price", user.getMarkupPrice() );

                OutputStream os = connection.getOutputStream();
                // getBytes uses the platform default charset for the JSON body.
                os.write(jsonParam.toString().getBytes());

                os.close();

                // read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops line breaks, so a multi-line reply is joined into one string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                result = response.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException ex){

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

}
