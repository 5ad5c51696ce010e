/*
 * Stand-in for the outside EndlessScrollListener, which no registry serves: asks for more items
 * once a list or grid is scrolled to its last item. onLoadMore gets the count of the items already
 * loaded, which callers use as the start offset of the next page.
 */
package lib.external;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	int _loadedCount;
	boolean _loading;
	Object _loadedAdapter;

	public abstract void onLoadMore(int loadedCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A request is over once the list grows; while the list does not grow, nothing more is asked.
		// A list of another count, or another adapter on the view, is a new list, whose paging starts over.
		if (_loading && (totalItemCount != _loadedCount || view.getAdapter() != _loadedAdapter))
			_loading = false;
		if (!_loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			_loading = true;
			_loadedCount = totalItemCount;
			_loadedAdapter = view.getAdapter();
			onLoadMore(totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
