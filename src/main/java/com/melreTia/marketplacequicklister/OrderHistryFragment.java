/*
 * Shows the user's listing history in a RecyclerView, starting from rows in the local product
 * table and extending them page by page from the back end. onCreateView uses the list layout only
 * when the table reports data. PrepareHeader then reads the rows and downloads each image off the
 * UI thread before it builds the adapter. When the list is scrolled to its end, onLoadMore sends
 * the user's email and the current row count through LoadHistoryItems, and the rows it gets back
 * are appended to the same listingProduct the adapter shows. listingProduct, adapter and size are
 * shared between these tasks, so a scroll load relies on PrepareHeader having finished first.
 */
package com.melreTia.marketplacequicklister;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.melreTia.adapters.EndlessScrollListener;
import com.melreTia.adapters.HistoryInventoryAdapter;
import com.melreTia.databases.ProductListHandler;
import com.melreTia.helpers.ConnectionDetector;
import com.melreTia.helpers.ProductDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistryFragment extends Fragment implements View.OnClickListener {

    /**
     * Rows the adapter shows. PrepareHeader assigns this list, and LoadHistoryItems only appends
     * to it in place, so the adapter built on it sees new rows after notifyDataSetChanged.
     */
    ArrayList<ProductDetails> listingProduct;
    private RecyclerView recyclerView;
    ProductListHandler dataHandler;
    Button btnHistory;
    boolean checkData;
    HistoryInventoryAdapter adapter;
    ConnectionDetector detector;
    /**
     * Row count sent with the last page request, as text; onPostExecute compares the returned
     * list's size with it to tell whether anything new arrived.
     */
    String size;
    public OrderHistryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        detector = new ConnectionDetector(getActivity());
        View view;
        ProductListHandler productHandler = new ProductListHandler(getActivity());
        productHandler.open();
        // With local data the list and its scroll loader are set up; otherwise only the
        // empty-state layout is inflated and no task runs.
        checkData = productHandler.checkData();
        if (checkData) {
            view = inflater.inflate(R.layout.order_inventory, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerviewInventory);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            // onLoadMore reads adapter, so it depends on PrepareHeader's onPostExecute having
            // already set it.
            recyclerView.addOnScrollListener(new EndlessScrollListener(llm) {
                @Override
                public void onLoadMore(int current_page) {
                    String email;
                    SharedPreferences sharedPreferences;
                    sharedPreferences = getActivity().getSharedPreferences("amazonUserDetails", Context.MODE_PRIVATE);
                    email = sharedPreferences.getString("keyEmail", "n/a");
                    int count;
                    count = adapter.getItemCount();
                    // Fewer than 10 rows means no request is made at all; e.g. 7 rows only shows a
                    // toast, while 12 rows sends "12" as list_size.
                    if (count < 10) {
                        Toast.makeText(getActivity(), "No History Found.", Toast.LENGTH_SHORT).show();

                    } else if (detector.isConnectingToInternet()) {
                        size = String.valueOf(count);
                        new LoadHistoryItems().execute(new String[]{email, size});

                    } else {

                        Toast.makeText(getActivity(), "Please Connect To Internet", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            new PrepareHeader().execute();

        } else {


            view = inflater.inflate(R.layout.empty_product_text, container, false);
        }
        return view;
    }

    /**
     * Downloads each product's image over the network, one row at a time, so it must run on a
     * background thread, as PrepareHeader does.
     */
    private void prepareData(ArrayList<ProductDetails> listingProduct) {
        for (ProductDetails product : listingProduct) {
            product.setImage(getImageBitmap(product.getImageUrl()));
        }
    }

    /**
     * Decodes the whole response stream into a Bitmap. On an IOException the trace is printed and
     * null is returned, so the product simply has no image and no error reaches the caller.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();

            bm = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {


        }
    }

    /**
     * Loads the first rows from the local table behind a progress dialog and attaches the adapter
     * once the rows and their images are ready.
     */
    private class PrepareHeader extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Please Wait.");
            dialog.setMessage("Fetching Listing History.");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            adapter = new HistoryInventoryAdapter(getActivity(), listingProduct);
            recyclerView.setAdapter(adapter);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Opens its own handler on the background thread; on SQLiteException listingProduct
            // keeps its earlier value, and the adapter is still built from it.
            dataHandler = new ProductListHandler(getActivity());
            try {

                dataHandler.open();
                listingProduct = dataHandler.getProductList();
                prepareData(listingProduct);
            } catch (SQLiteException e) {

                e.printStackTrace();
            }


            return null;
        }
    }

    /**
     * Fetches more history rows from the back end and merges them into listingProduct; failed is
     * set only on a NullPointerException, so network and JSON errors return null without the
     * toast.
     */
    private class LoadHistoryItems extends AsyncTask<String, Void, ArrayList<ProductDetails>> {
        ProgressDialog dialog;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Please Wait...");
            dialog.show();


        }

        @Override
        protected void onPostExecute(ArrayList<ProductDetails> productDetailsList) {
            super.onPostExecute(productDetailsList);
            dialog.dismiss();
            if (failed)
                Toast.makeText(getActivity(), "Could not Connect to Server. Please Try Again.", Toast.LENGTH_LONG).show();
            if (productDetailsList != null)
                listingProduct.addAll(productDetailsList.subList(listingProduct.size(), productDetailsList.size()));
            adapter.notifyDataSetChanged();
            // A returned list the same size as the count sent means nothing new arrived; e.g. with
            // size "10" the "1" answer returns the same 10 rows, so this toast shows.
            if (productDetailsList != null && productDetailsList.size() == Integer.valueOf(size)) {
                Toast.makeText(getActivity(), "No History Available", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected ArrayList<ProductDetails> doInBackground(String... params) {
            try {
                // The base address comes from the "backend.url" system property, with a fixed
                // default; only the connect phase has a time limit, 3 seconds.
                URL url = new URL(System.getProperty("backend.url", "https://203.0.113.10") + "/api/productdata.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("email_id", params[0]);
                jsonObject.put("list_size", params[1]);
                OutputStream os = connection.getOutputStream();
                os.write(jsonObject.toString().getBytes());
                os.close();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                //print result
                String result = response.toString();
                Log.i("reslut", result);
                // A body of exactly "1" means there are no further rows; any other body is parsed
                // as a JSON array of products.
                if (result.equals("1")) {

                    return listingProduct;
                } else {
                    // Parsed into a copy; onPostExecute adds the new rows to the adapter's list.
                    ArrayList<ProductDetails> loaded = new ArrayList<>(listingProduct);
                    try {
                        JSONArray array = new JSONArray(result);
                        Log.i("Result", array.toString());
                        // Rows parsed before a JSONException stay in loaded, so a partly bad array
                        // still adds its good leading rows.
                        parseJsonArray(array, loaded);
                        Log.i("1st Title", listingProduct.get(0).getImageUrl());
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }

                    return loaded;
                }
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (final NullPointerException e) {
                failed = true;
            }

            return null;
        }

    }

    /**
     * Builds a ProductDetails for each element, downloads its image on the spot and appends it to
     * the given list. Every key must be present with the spelling used here, or getString throws
     * JSONException and the loop stops at that element.
     */
    private void parseJsonArray(JSONArray array, ArrayList<ProductDetails> listingProduct) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ProductDetails product = new ProductDetails();
            product.setAsin(obj.getString("asin"));
            product.setTitle(obj.getString("produt_title"));
            product.setSku(obj.getString("sku"));
            product.setQuantity(obj.getString("qunatity"));
            product.setSalesRank(obj.getString("sales_rank"));
            product.setCurrency(obj.getString("currency"));
            product.setPrice(obj.getString("price"));
            product.setImageUrl(obj.getString("image_url"));
            product.setImage(getImageBitmap(product.getImageUrl()));

            listingProduct.add(product);


        }
    }
}
