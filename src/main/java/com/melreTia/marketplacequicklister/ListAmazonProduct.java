/*
 * Turns a JSON array of product records, passed in the launching intent under "data", into a list
 * the user picks from. onCreate checks connectivity and, when online, hands the string to
 * ParseJson. ParseJson shows a progress dialog, parses each record and downloads its image on a
 * background thread. It then inflates the layout, toolbar and RecyclerView on the UI thread and
 * binds the parsed products through ListAmazonAdapter. The layout is set only after parsing
 * finishes, so the view fields stay null until then. The toolbar's home action returns to
 * DrawerActivity.
 */
package com.melreTia.marketplacequicklister;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.melreTia.adapters.ListAmazonAdapter;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.ProductDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAmazonProduct extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    String json;
    ArrayList<ProductDetails> listProduct;
    ListAmazonAdapter amazonProduct;
    ConnectionDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector=new ConnectionDetector(this);
                // When offline the activity only shows a toast: no layout is set and no parsing
                // starts.
                if(!detector.isConnectingToInternet()){
                    Toast.makeText(this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                }
                else {
                    json = getIntent().getExtras().getString("data");
                    new ParseJson().execute(json);
                }

    }


    public void requestProductForListing(ProductDetails product, boolean isContain, int position) {




    }

    /**
     * Fetches and decodes the image at the given URL, blocking until done, so it must run off the
     * UI thread, as it does from ParseJson. It returns null when the URL is malformed or the read
     * fails, since MalformedURLException is an IOException. BitmapFactory also gives null for data
     * it cannot decode.
     */
    private Bitmap getImageBitmap(String tempVal) {
        Bitmap bitmap=null;
        try {
            URL aURL = new URL(tempVal);

            InputStream in = aURL.openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Parses the JSON on a worker thread and builds the screen on the UI thread. The parsed list
     * is kept in the activity's listProduct field, and onPostExecute passes that field to the
     * adapter.
     */
    private class ParseJson extends AsyncTask<String, Void, ArrayList<ProductDetails>> {

        ProgressDialog dialog;
        // set when the data could not be read; reported on the UI thread
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ListAmazonProduct.this);
            dialog.setMessage("Please Wait. Collecting the product details.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<ProductDetails> productDetails) {
            super.onPostExecute(productDetails);
            dialog.dismiss();
            // failed is set only on the background step's NullPointerException path; in that case
            // the user is told and the activity closes before any layout is set.
            if (failed) {
                Toast.makeText(ListAmazonProduct.this, "Please try again!!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            setContentView(R.layout.list_amazon_product_details);
            toolbar = (Toolbar) findViewById(R.id.toolbarListProduct);
            toolbar.setTitle("Select Your Product");
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.back);
            setSupportActionBar(toolbar);
            recyclerView = (RecyclerView) findViewById(R.id.recyclerviewListProduct);
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(ListAmazonProduct.this);
            recyclerView.setLayoutManager(mLayoutManager);
            amazonProduct=new ListAmazonAdapter(ListAmazonProduct.this,listProduct);
            recyclerView.setAdapter(amazonProduct);
        }

        @Override
        protected ArrayList<ProductDetails> doInBackground(String... params) {
            try {
                JSONArray jArr=new JSONArray(params[0]);
                // The list is created before the loop, so records read before a failure are
                // already held in the field.
                listProduct=new ArrayList<ProductDetails>();
                for (int i=0;i<jArr.length();i++){
                    ProductDetails details=new ProductDetails();
                    JSONObject jObj=jArr.getJSONObject(i);
                    details.setAsin(jObj.getString("asin"));
                    details.setTitle(jObj.getString("title"));
                    // Each image is downloaded here, one record at a time, so the parsing time
                    // grows with the number of records.
                    details.setImage(getImageBitmap(jObj.getString("imgUrl")));
                    details.setBinding(jObj.getString("binding"));
                    details.setCurrency(jObj.getString("currency"));
                    details.setImageUrl(jObj.getString("imgUrl"));
                    details.setManufacturer(jObj.getString("mafc"));
                    details.setPrice(jObj.getString("price"));
                    details.setProductGroup(jObj.getString("group"));
                    // A sales rank of "0" leaves the rank unset on the product.
                    if(!jObj.getString("sRank").equals("0"))
                    {
                        details.setSalesRank(jObj.getString("sRank"));
                    }
                    // Records priced "0" are parsed but dropped; e.g. of three records priced
                    // "12.50", "0" and "3", the list ends with two.
                    if(!jObj.getString("price").equals("0"))
                    {
                        listProduct.add(details);
                    }
                }
                return listProduct;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (NullPointerException ex)
            {
                failed = true;
            }
            return null;
        }
    }

    private AmazonUser showData() {
        SettingsHandler handler = new SettingsHandler(this);
        AmazonUser user=null;
        try {
            handler.open();
            user = handler.getData();
        } catch (SQLiteException e) {

        }
        return user;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's back icon arrives as android.R.id.home; it navigates up to
            // DrawerActivity and then finishes this activity.
            case android.R.id.home:
                Intent upIntent = new Intent(this, DrawerActivity.class);

                NavUtils.navigateUpTo(this, upIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
