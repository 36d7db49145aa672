/*
 * Lists looked-up products in a RecyclerView, and a tap opens a dialog where the user confirms
 * price, quantity and SKU before the product is saved to a local listing queue. The dialog is
 * pre-filled from the tapped product and from defaults saved in the "priceAndQnt" preferences.
 * Pressing add validates price, then quantity, then SKU, writes the accepted values back into the
 * product and inserts it through ProductBuffer. After a successful insert, a one-hour alarm for
 * SubmitFeedService is set unless the "listingTime" preferences already record that interval.
 */
package com.melreTia.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreTia.databases.ProductBuffer;
import com.melreTia.helpers.ProductDetails;
import com.melreTia.marketplacequicklister.DecimalDigitsInputFilter;
import com.melreTia.marketplacequicklister.R;
import com.melreTia.marketplacequicklister.SubmitFeedService;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ListAmazonAdapter extends RecyclerView.Adapter<ListAmazonAdapter.ViewHolder> {

	private final TypedValue mTypedValue = new TypedValue();
	private int mBackground;
	private List<ProductDetails> mlist;
	Context mContext;
	/**
	 * Holds the price field's text at the moment add is pressed; it is a single field for every
	 * dialog this adapter opens and is reset each time one opens.
	 */
	String price;
	Double reviceQuantity, receivePrice;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ProductDetails mBoundProduct;
		public final View mView;
		ImageView img;
		TextView tvS, tvTitle, tvPrice, tvSRank, tvCurrency;

		public ViewHolder(View view) {

			super(view);
			mView = view;
			img = (ImageView) view.findViewById(R.id.imgListProduct);
			tvS = (TextView) view.findViewById(R.id.textView);
			tvTitle = (TextView) view.findViewById(R.id.tvTitleList);
			tvPrice = (TextView) view.findViewById(R.id.tvListPrice);
			tvCurrency = (TextView) view.findViewById(R.id.tvListCrrncy);
			tvSRank = (TextView) view.findViewById(R.id.tvSLRankList);

		}

	}

	public ListAmazonAdapter(Context context, List<ProductDetails> items) {

		// The resolved selectable background's resource id is applied to every row that
		// onCreateViewHolder inflates.
		context.getTheme()
				.resolveAttribute(android.support.design.R.attr.selectableItemBackground,
						mTypedValue, true);
		mBackground = mTypedValue.resourceId;

		this.mlist = items;
		this.mContext = context;
	}

	@Override
	public ListAmazonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.listamazon_item, parent, false);
		view.setBackgroundResource(mBackground);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		final ProductDetails pd = mlist.get(position);

		holder.mBoundProduct = mlist.get(position);
		holder.tvTitle.setText(pd.getTitle());
		holder.tvPrice.setText(pd.getPrice());
		holder.tvSRank.setText(pd.getSalesRank());
		holder.tvCurrency.setText(pd.getCurrency());
		holder.img.setImageBitmap(pd.getImage());

		// Each bind installs a new listener capturing this row's product, so a recycled row opens
		// the dialog for what it now shows.
		holder.mView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences spQntPrice = mContext
						.getSharedPreferences("priceAndQnt",
								Context.MODE_PRIVATE);
				// Both default to 0 when nothing is saved, so the quantity field shows "0" and the
				// price gets no markup.
				int qnt = spQntPrice.getInt("keyQnt", 0);
				float markupPrice = spQntPrice.getFloat("keyPrice", 0);

				final Dialog queDialog = new Dialog(mContext);

				queDialog.getWindow();
				// Window features must be requested before setContentView, or the platform throws.
				queDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				queDialog.setContentView(R.layout.add_to_queue);


				ImageView imgP = (ImageView) queDialog.findViewById(R.id.imgQueProduct);
				imgP.setImageBitmap(pd.getImage());

				TextView tvTitle = (TextView) queDialog.findViewById(R.id.tvTitleQueue);
				tvTitle.setText(pd.getTitle());

				TextView tvSalesRank = (TextView) queDialog.findViewById(R.id.tvQueSRank);
				// An empty sales rank hides its field instead of showing a blank.
				if (pd.getSalesRank().equals("")) {

					tvSalesRank.setVisibility(View.GONE);

				} else {

					tvSalesRank.setText(pd.getSalesRank());

				}

				TextView tvAsin = (TextView) queDialog.findViewById(R.id.tvQueAsin);
				tvAsin.setText(pd.getAsin());

				final TextView tvCurrency = (TextView) queDialog.findViewById(R.id.tvQueCrncy);
				final EditText etPrice = (EditText) queDialog.findViewById(R.id.etQuePrice);
				etPrice.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(8, 2) });

				if (pd.getPrice().equals("")) {

					tvCurrency.setVisibility(View.GONE);
					// Submitted unchanged, "Not Available" fails to parse and leads to the invalid
					// price toast.
					etPrice.setText("Not Available");

				} else {

					tvCurrency.setText(pd.getCurrency());
					float pdPrice = Float.parseFloat(pd.getPrice());
					// The saved markup is added to the looked-up price; for example, 10.00 with
					// markup 1.5 gives 11.5.
					pdPrice += markupPrice;

					// Locale.US keeps a dot as the decimal separator, so 11.5 shows as "11.50" and
					// parses back with Double.parseDouble.
					etPrice.setText(String.format(Locale.US, "%.2f", pdPrice));
				}

				final EditText etQnt = (EditText) queDialog.findViewById(R.id.etQueQnt);
				etQnt.setText(String.valueOf(qnt));

				final EditText etSKU = (EditText) queDialog.findViewById(R.id.etQueSku);
				price = "";
				etPrice.setFocusable(true);
				etPrice.requestFocus();

				Button imgAdd = (Button) queDialog.findViewById(R.id.imgAddToQue);
				imgAdd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sku = etSKU.getText().toString();

						price = etPrice.getText().toString();
						String qnt = etQnt.getText().toString();
						
						try{
							
							reviceQuantity = Double.parseDouble(qnt);
							receivePrice = Double.parseDouble(price);
							
						}catch(NumberFormatException nfe){
						}

						try{

							// A blank or non-numeric price throws here and is handled by the
							// NumberFormatException branch below; a parsed price of 0 reaches the
							// error branch.
							double viaEbePrice = Double.parseDouble(price);

						if (price.equals("") || viaEbePrice == 0) {

							// Each failing check clears the other two fields' errors, so only the
							// first failing field (price, quantity, SKU in that order) shows a
							// message and takes focus.
							etQnt.setError(null);
							etSKU.setError(null);
							etPrice.setError("Please Enter a Valid Price");
							etPrice.setFocusable(true);
							etPrice.requestFocus();

						} else {

							// Quantity is parsed as a double, so "2.5" passes this check and is
							// stored as that text.
							if (qnt.equals("") || Double.parseDouble(qnt) == 0) {
								
								etSKU.setError(null);
								etQnt.setError("Quantity Should More Than 0");
								etPrice.setError(null);
								etQnt.setFocusable(true);
								etQnt.requestFocus();

							} else {

								if (sku.equals("")) {
									
									etQnt.setError(null);
									etPrice.setError(null);
									etSKU.setError("SKU Field can not be empty.");
									etSKU.setFocusable(true);
									etSKU.requestFocus();

								} else {
									
									// The price is normalised to two decimals before it is stored,
									// so "12.5" becomes "12.50"; the quantity is saved as typed.
									DecimalFormat decimalForm = new DecimalFormat("0.00");
									double amzonPriceDecimal = Double.valueOf(price.trim());							
									Double amzonQuantityDecimal = Double.parseDouble(qnt);

									Log.i("Price", decimalForm.format(amzonPriceDecimal));
									// These setters change the product object held in mlist
									// itself, so the row keeps the new values even if the insert
									// below fails.
									pd.setPrice(decimalForm.format(amzonPriceDecimal));
									Log.i("Quantity", qnt);
									pd.setSku(sku);
									pd.setQuantity(qnt);

									ProductBuffer pb = new ProductBuffer(mContext);
									pb.open();
									// Only a positive result from insert shows the confirmation
									// and closes the dialog; otherwise the dialog stays open with
									// no message.
									if (pb.insert(pd) > 0) {

										final int timeInterval = 3600000;
										
										SharedPreferences shr = mContext.getSharedPreferences("listingTime", Context.MODE_PRIVATE);

										int shrTIme = shr.getInt("timeSet", 0);

										Log.i("Time Interval", String.valueOf(shrTIme));

										// Once an alarm is set, timeSet is saved as 3600000, so
										// later inserts skip scheduling for as long as that value
										// stays stored.
										if (shrTIme != timeInterval) {

											Intent intent = new Intent(mContext, SubmitFeedService.class);

											PendingIntent pintent = PendingIntent.getService(mContext, 0, intent, 0);

											AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

											// The alarm counts time since boot, so wall-clock
											// changes do not move it; at 5,000,000 ms uptime it
											// fires at 8,600,000 ms, and the WAKEUP type wakes a
											// sleeping device.
											final long triggerTime = SystemClock.elapsedRealtime() + timeInterval;

											alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pintent);

											SharedPreferences shrListingTime = mContext.getSharedPreferences("listingTime", Context.MODE_PRIVATE);
											
											SharedPreferences.Editor editor = shrListingTime.edit();
											editor.putInt("timeSet", timeInterval);
											// Stored narrowed to int; readers subtract the narrowed clock, so the difference stays right.
											editor.putInt("triggerTime", (int) triggerTime);
											editor.apply();

										}
										
										Toast.makeText(mContext, "Product has been added to Listing Queue", Toast.LENGTH_SHORT).show();
										queDialog.dismiss();
									}

								}
							}
						}
						
						}catch(NumberFormatException ex){
							
							Toast.makeText(mContext, "Please Enter A Valid Price or Quantity", Toast.LENGTH_SHORT).show();
							etPrice.setFocusable(true);
							etPrice.requestFocus();
							etQnt.setError(null);
							etSKU.setError(null);
							
						}catch (SQLiteException exp) {
							
							// A database error only prints the stack trace, and the dialog stays
							// open.
							exp.printStackTrace();
									
						}catch(NullPointerException npe){}
						

					}
				});

				queDialog.show();
				Window window = queDialog.getWindow();
				// After show(), the window is stretched to the parent's full width and sized to
				// its content's height.
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

			}
		});

	}

	@Override
	public int getItemCount() {

		return mlist.size();
	}

}
