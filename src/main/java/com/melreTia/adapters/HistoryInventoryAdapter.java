/*
 * Feeds a RecyclerView with product history rows built from the history_header layout, and opens a
 * ReviseDialog for a product when its row is tapped. The constructor resolves the theme's
 * selectable background once, and onCreateViewHolder applies it to each new row. The ViewHolder
 * looks up its five child views once. After that, onBindViewHolder only copies product fields into
 * them and installs the click handler.
 */
package com.melreTia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreTia.helpers.ProductDetails;
import com.melreTia.marketplacequicklister.R;
import com.melreTia.marketplacequicklister.ReviseDialog;

import java.util.List;

public class HistoryInventoryAdapter extends RecyclerView.Adapter<HistoryInventoryAdapter.ViewHolder>{

	List<ProductDetails> myItems;

	private final TypedValue mTypedValue = new TypedValue();
	private int mBackground;
	private List<ProductDetails> mlist;
	Context mContext;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ProductDetails mBoundProduct;
		public final View mView;
		ImageView imgProduct;
		TextView tvTitle, tvPrice, tvCrr, tvQnt;

		public ViewHolder(View view) {

			super(view);
			mView = view;
			imgProduct = (ImageView) mView.findViewById(R.id.imgProduct);
			tvTitle = (TextView) mView.findViewById(R.id.tvHistryTitle);
			tvPrice = (TextView) mView.findViewById(R.id.tvHisPrice);
			tvCrr = (TextView) mView.findViewById(R.id.tvHisCrrnc);
			tvQnt = (TextView) mView.findViewById(R.id.tvHisQntity);

		}

	}

	public HistoryInventoryAdapter(Context context, List<ProductDetails> items) {

		// resolveAttribute with resolveRefs true leaves the drawable's resource id in mTypedValue,
		// and every row reuses that id for touch feedback.
		context.getTheme()
				.resolveAttribute(android.support.design.R.attr.selectableItemBackground,
						mTypedValue, true);
		mBackground = mTypedValue.resourceId;

		this.mlist = items;
		this.mContext = context;
	}

	@Override
	public HistoryInventoryAdapter.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {

		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.history_header, parent, false);
		view.setBackgroundResource(mBackground);
		return new HistoryInventoryAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(HistoryInventoryAdapter.ViewHolder holder,
			int position) {
		final ProductDetails pd = mlist.get(position);

		holder.mBoundProduct = mlist.get(position);
		holder.imgProduct.setImageBitmap(pd.getImage());
		holder.tvTitle.setText(pd.getTitle());
		holder.tvPrice.setText(pd.getPrice());
		holder.tvQnt.setText(pd.getQuantity());
		holder.tvCrr.setText(pd.getCurrency());

		// The listener is replaced on every bind and captures this position's product, so a
		// recycled row always opens the dialog for the item it currently shows.
		holder.mView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ReviseDialog rd = new ReviseDialog(mContext, pd);
				rd.getWindow();
				// The title bar is removed before show(), so the dialog opens without one.
				rd.requestWindowFeature(Window.FEATURE_NO_TITLE);
				rd.show();

			}
		});

	}

	@Override
	public int getItemCount() {

		return mlist.size();
	}

}
