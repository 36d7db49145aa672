/*
 * Shows a list of past products as rows with picture, title, price, currency and quantity, read
 * directly from the list passed in. A row is inflated only when none is recycled, and its child
 * views are cached in a ViewHolder kept as the view's tag. Every getView call refills the five
 * views from the product at that position.
 */
package com.melreTia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreTia.helpers.ProductDetails;
import com.melreTia.marketplacequicklister.R;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

	List<ProductDetails> myItems;
	Context myContext;
	

	public HistoryAdapter(Context activity, List<ProductDetails> titles) {
		this.myContext = activity;
		this.myItems = titles;
	}

	@Override
	public int getCount() {
		
		return myItems.size();
	}

	@Override
	public Object getItem(int pos) {

		return myItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		
		return pos;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (view == null) {
			
			LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means layout parameters declared on the row's root
			// element are not applied.
			view = inflater.inflate(R.layout.history_header, null);
			holder = new ViewHolder();
			
			holder.imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
			holder.tvTitle = (TextView) view.findViewById(R.id.tvHistryTitle);
			holder.tvPrice = (TextView) view.findViewById(R.id.tvHisPrice);
			holder.tvCrr = (TextView) view.findViewById(R.id.tvHisCrrnc);
			holder.tvQnt = (TextView) view.findViewById(R.id.tvHisQntity);
			
			// store the holder with the view.
			view.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) view.getTag();
		}
		
		ProductDetails prd = myItems.get(position);
		
		// All five views are set on every call, so a recycled row never keeps data from the
		// product it showed before.
		holder.imgProduct.setImageBitmap(prd.getImage());
		holder.tvTitle.setText(prd.getTitle());
		holder.tvPrice.setText(prd.getPrice());
		holder.tvQnt.setText(prd.getQuantity());
		holder.tvCrr.setText(prd.getCurrency());
		return view;
	}

	class ViewHolder {
		
		ImageView imgProduct;
		TextView tvTitle, tvPrice, tvCrr, tvQnt;
	}

}
