/*
 * Stand-in for the outside EndlessRecyclerOnScrollListener, which no registry serves: asks for
 * more items once a RecyclerView is scrolled to its last item. onLoadMore gets the count of the
 * items already loaded, which callers use as the start offset of the next page.
 */
package lib.external;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	final LinearLayoutManager _layoutManager;
	int _loadedCount;
	boolean _loading;

	public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
		_layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int loadedCount);

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int totalItemCount = _layoutManager.getItemCount();
		// A request is over once the list grows; while the list does not grow, nothing more is asked.
		if (_loading && totalItemCount > _loadedCount)
			_loading = false;
		if (!_loading && totalItemCount > 0 && _layoutManager.findLastVisibleItemPosition() + 1 >= totalItemCount) {
			_loading = true;
			_loadedCount = totalItemCount;
			onLoadMore(totalItemCount);
		}
	}
}
