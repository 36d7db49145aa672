package com.melreTia.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the last item comes into view. After that it waits until the
 * adapter holds more items than before, so a load that adds nothing is not asked for again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

	// item count seen when loading last finished
	private int previousTotal = 0;
	// true while waiting for the items of a requested page
	private boolean loading = true;
	// the first page is the one already shown
	private int currentPage = 1;
	private LinearLayoutManager layoutManager;

	public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
		this.layoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		int visibleItemCount = layoutManager.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && visibleItemCount + firstVisibleItem >= totalItemCount) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage);
		}
	}

	/**
	 * Called on the UI thread with the number of the page to load next, starting at 2.
	 */
	public abstract void onLoadMore(int currentPage);
}
